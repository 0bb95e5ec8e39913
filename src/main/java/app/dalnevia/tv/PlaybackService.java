/*
 * Keeps a foreground media-playback notification while playback runs, reading it from two static
 * fields that callers set before starting the service. pending takes priority over last. With only
 * last present, the service shows it and stops at once, and onDestroy clears last only when
 * nothing is pending.
 */
package app.dalnevia.tv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service holding the current playback notification; stops once no notification is pending.
 */
@SuppressLint("NotificationPermission")
public final class PlaybackService extends Service {
    public static Notification pending;
    public static Notification last;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to last so an earlier notification can still be shown once.
        Notification notification = pending != null ? pending : last;
        if (notification == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The fixed id 7 means each start replaces the same notification; from Android Q on,
            // the media-playback type is declared.
            startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(7, notification);
        }
        // Without a pending notification the service stops right after showing last.
        if (pending == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        // last survives teardown only while a pending notification exists.
        if (pending == null) {
            last = null;
        }
        super.onDestroy();
    }
}
