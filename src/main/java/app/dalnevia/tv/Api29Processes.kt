/*
 * Starts the playback and sign-in services in the foreground, each with the service type its work
 * needs on API 29 and later, and ends a WebView render process.
 */
package app.dalnevia.tv

import android.app.Notification
import android.content.pm.ServiceInfo
import android.webkit.WebViewRenderProcess

object Api29Processes {
  fun startPlaybackForeground(service: PlaybackService, notification: Notification) {
      // Id 7 keeps this notification apart from sign-in's id 8.
      service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
  }

  fun startSignInForeground(service: SignInService, notification: Notification) {
      service.startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
  }

  fun terminate(process: WebViewRenderProcess) {
      process.terminate()
  }
}
