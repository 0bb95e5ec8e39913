package app.dalnevia.tv;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The application. In the main process it sets up crash notes, telemetry, the early startup sound,
 * the control and web fix listeners and an early WebView start; the stage process gets none of
 * that.
 */
public class DalneviaApp extends Application {

    /** Set in onCreate; null before. */
    public static volatile DalneviaApp context;

    /** Memory trims to run when the system asks for memory back. */
    public static final CopyOnWriteArrayList<Runnable> kept = new CopyOnWriteArrayList<>();

    /** Opened once the launch screen has lifted, or at once outside the main process. */
    public static final CountDownLatch started = new CountDownLatch(1);

    /** Daemon threads named name. Safe from static initialisers. */
    public static ThreadFactory quiet(String name) {
        return new ScrapersThreadFactory(0, name);
    }

    /**
     * Holds background start-up work until the app has started, at most 10 s, so a process
     * without the launch screen never waits for good. Never call it on the main thread.
     */
    public static void awaitStart() {
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        if (!getPackageName().equals(processName())) {
            // The stage process only draws; it records nothing and waits for nothing.
            started.countDown();
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        Telemetry.appContext = this;
        // Starts waiting for the app to come to the front right away, so the sound can play
        // before the activity is up.
        StartupSound.early = new StartupSound(this, true, false);
        Control.listen(new WebFixListener(this));
        WebFix.later(new WebFixTask(this, false), 0);
        Telemetry.run(new MetaTasks(9));
        Telemetry.run(new MetaTasks(3));
        startWebEarly();
    }

    /** Loads the WebView on a background thread while the launch screen shows. */
    private void startWebEarly() {
        ThreadFactory threads = quiet("dalnevia-web-start");
        WebViewStartUpConfig config = new WebViewStartUpConfig.Builder(task -> threads.newThread(() -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                Log.w("DalneviaWeb", "the web engine couldn't start early", e);
            }
        }).start()).build();
        try {
            WebViewCompat.startUpWebView(this, config,
                    new WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException>() {
                        @Override public void onResult(WebViewStartUpResult result) {}

                        @Override public void onError(WebViewStartupException e) {
                            new DispatchRunnable(15, null, e).run();
                        }
                    });
        } catch (RuntimeException | LinkageError e) {
            Log.w("DalneviaWeb", "the web engine couldn't start early", e);
        }
    }

    private String processName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return getProcessName();
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] raw = new byte[256];
            int n = Math.max(0, in.read(raw));
            int end = 0;
            while (end < n && raw[end] != 0) end++;
            return new String(raw, 0, end, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return getPackageName();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Hiding the UI alone frees nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            new MetaTasks(4).run();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        new MetaTasks(4).run();
    }
}
