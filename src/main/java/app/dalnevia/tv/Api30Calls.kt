/*
 * Wraps three Android 11 platform calls: thermal headroom with a zero-second forecast, and the
 * last 30 or 50 exit records of a package's processes.
 */
package app.dalnevia.tv

import android.app.ActivityManager
import android.os.PowerManager

object Api30Calls {
  fun thermalHeadroom(powerManager: PowerManager): Float = powerManager.getThermalHeadroom(0)

  fun exitReasons30(activityManager: ActivityManager, packageName: String): List<*> = activityManager.getHistoricalProcessExitReasons(packageName, 0, 30)

  fun exitReasons50(activityManager: ActivityManager, packageName: String): List<*> = activityManager.getHistoricalProcessExitReasons(packageName, 0, 50)
}
