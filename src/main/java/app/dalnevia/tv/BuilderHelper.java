/*
 * Wraps two API 31 calls for use behind a version check: immediate foreground service notification
 * behavior, and disabled seamless resizing for picture-in-picture parameters.
 */
package app.dalnevia.tv;

import android.app.Notification;
import android.app.PictureInPictureParams;

import androidx.annotation.RequiresApi;

/** Calls that need API 31, kept in their own class. */
public abstract class BuilderHelper {

    @RequiresApi(31)
    public static void setForegroundServiceBehavior(Notification.Builder notification) {
        notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    @RequiresApi(31)
    public static void disableSeamlessResize(PictureInPictureParams.Builder params) {
        params.setSeamlessResizeEnabled(false);
    }
}
