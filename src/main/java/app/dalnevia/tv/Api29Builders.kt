/*
 * Wraps constructors and builder setters that need API level 29: video decoder performance points,
 * audio capture and offload settings, and window insets. Each function only forwards its
 * arguments, so every caller must check the SDK level first.
 */
package app.dalnevia.tv

import android.graphics.Insets
import android.media.AudioAttributes
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.view.WindowInsets

object Api29Builders {
  /**
   * Built from whatever size and rate the caller gives, unlike the fixed 720p60 point below.
   */
  fun performancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint = MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)

  /**
   * 1280x720 at 60 frames per second, for comparing against a decoder's supported performance
   * points.
   */
  fun performancePoint720p60(): MediaCodecInfo.VideoCapabilities.PerformancePoint = MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60)

  fun setAllowedCapturePolicy(builder: AudioAttributes.Builder) {
      // Other apps may capture this audio.
      builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL)
  }

  /**
   * True asks the builder for an offloaded track, false for ordinary playback.
   */
  fun setOffloadedPlayback(builder: AudioTrack.Builder, offload: Boolean) {
      builder.setOffloadedPlayback(offload)
  }

  /**
   * Starts with no insets set; the two setters below fill in stable and system-window insets.
   */
  fun newWindowInsetsBuilder(): WindowInsets.Builder = WindowInsets.Builder()

  fun setStableInsets(builder: WindowInsets.Builder, insets: Insets) {
      builder.setStableInsets(insets)
  }

  fun setSystemWindowInsets(builder: WindowInsets.Builder, insets: Insets) {
      builder.setSystemWindowInsets(insets)
  }

  fun noop() {}
}
