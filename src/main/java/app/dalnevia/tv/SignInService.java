package app.dalnevia.tv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/** Foreground service that keeps the process alive while a device-code
    sign-in waits for approval. Starts are counted; each delivered start
    command consumes one. */
@SuppressLint("NotificationPermission")
public final class SignInService extends Service {

    // Starts requested but not yet delivered to onStartCommand().
    public static final AtomicInteger starting = new AtomicInteger();
    // Account name shown in the notification; null once the sign-in has ended.
    public static volatile String label;

    /** Begins a sign-in and starts the service in the foreground; balanced by
        stop(). */
    public static synchronized void start(Context context, String provider) {
        // Returns before the count changes, so stop() is unaffected.
        if ("tv".equals(Recs.of(context))) return;
        label = provider;
        // Counted before the request, so a stop() in between leaves the service to onStartCommand.
        starting.incrementAndGet();
        try {
            Intent intent = new Intent(context, SignInService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException e) {
            // Undo the count for a start the OS refused.
            starting.decrementAndGet();
            Log.w("DalneviaSignIn", "sign-in service refused: " + e);
        }
    }

    /** Ends the sign-in; stops the service unless a start is still pending
        delivery. */
    public static synchronized void stop(Context context) {
        label = null;
        // With a start still pending, the service is left to stop itself once that start is
        // delivered.
        if (starting.get() == 0) context.stopService(new Intent(context, SignInService.class));
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each delivered start must reach startForeground(), even one whose
        // sign-in has already ended.
        String shown = label != null ? label : "your account";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(Ui.installChannel());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Ui.notificationBuilder(this) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_dalnevia)
                .setContentTitle("Connecting " + shown)
                .setContentText("DALNEVIA finishes as soon as the code is approved")
                .setOngoing(true);
        Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launcher activity; no intent is set when the
        // package has none.
        if (home != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, home,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // The typed overload exists from API 29; the fixed id 8 makes repeated starts update one
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(8, notification);
        // One start delivered; stop at once if the sign-in already ended.
        starting.updateAndGet(i -> i > 0 ? i - 1 : 0);
        // Stops only if no newer start has arrived since this one.
        if (label == null) stopSelf(startId);
        // The sign-in state lives in static fields, so a restart by the system would have nothing
        // to show.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }
}
