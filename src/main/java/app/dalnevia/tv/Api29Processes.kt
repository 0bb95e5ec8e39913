package app.dalnevia.tv

import android.app.Notification
import android.webkit.WebViewRenderProcess

object Api29Processes {
  fun startPlaybackForeground(service: PlaybackService, notification: Notification) {
      // Type 2 is media playback; id 7 keeps this notification apart from sign-in's id 8.
      service.startForeground(7, notification, 2)
  }

  fun startSignInForeground(service: SignInService, notification: Notification) {
      // Type 1 is data sync.
      service.startForeground(8, notification, 1)
  }

  fun terminate(process: WebViewRenderProcess) {
      process.terminate()
  }
}
