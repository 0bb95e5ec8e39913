package app.dalnevia.tv;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (README, "Run the app"): starts the app with the stubs/ servers on the
 * data folder named by -Dstart.data and reads one line at a time from standard input:
 *   method {json}   handed to the Bridge as the page's request(id, method, argsJson)
 *   key NAME        presses a key on the top screen (KEYCODE_NAME, e.g. key DPAD_CENTER)
 *   click TEXT      clicks the view or dialog button that shows TEXT
 *   png FILE        saves the top screen as a PNG
 *   wait SECONDS    lets the app run that long before the next line
 * It prints every resolve and event the app sends to the page, and the texts the native screen
 * shows, until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String folder = System.getProperty("start.data", "");
        // A TV: the leanback feature is what tells the app's TV form from a phone's.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        // Robolectric has no Android key store; the account store keeps its key in this one.
        AppHost.installKeyStore();
        AppHost app = AppHost.start(folder.isEmpty() ? null : new File(folder));
        run(1000);
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            try {
                if (word.equals("key")) key(app, rest);
                else if (word.equals("click")) System.out.println(click(rest) ? "clicked " + rest : "no view shows " + rest);
                else if (word.equals("png")) png(rest);
                else if (word.equals("wait")) run((long) (Double.parseDouble(rest) * 1000));
                else app.call(word, rest.isEmpty() ? "{}" : rest);
            } catch (AppHost.Refused refused) {
                // Printed below with the rest of what the page received.
            } catch (Exception | AssertionError failed) {
                System.out.println("! " + failed);
            }
            run(500);
            show(app);
        }
        app.stop();
    }

    /** Lets the app run for ms of real time, its clock moving with it, so that delayed work runs. */
    private static void run(long ms) throws InterruptedException {
        for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            launch();
            Thread.sleep(20);
        }
    }

    /** Starts the app's own activities that the app asked for, as Android does. */
    private static void launch() {
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (asked == null || asked.getComponent() == null) return;
        try {
            Class<?> screen = Class.forName(asked.getComponent().getClassName());
            if (Activity.class.isAssignableFrom(screen) && screen != MainActivity.class) {
                Robolectric.buildActivity(screen.asSubclass(Activity.class), asked).setup();
                System.out.println("started " + screen.getSimpleName());
            }
        } catch (ClassNotFoundException notOurs) {
            System.out.println("asked for " + asked);
        }
    }

    private static void show(AppHost app) {
        for (String js : app.sentSinceLast()) System.out.println("page <- " + js.substring(js.indexOf("__dalnevia.") + 11));
        StringBuilder texts = new StringBuilder();
        Activity top = top();
        if (top != null) texts(top.getWindow().getDecorView(), texts);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        System.out.println("screen " + (top == null ? "-" : top.getClass().getSimpleName()) + ":" + texts);
    }

    private static Activity top() {
        NativePlaybackActivity player = NativePlaybackActivity.live == null ? null : NativePlaybackActivity.live.get();
        return player != null && !player.isFinishing() ? player : MainActivity.live;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static void key(AppHost app, String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase(java.util.Locale.ROOT));
        Activity top = top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static boolean click(String text) {
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) return true;
        Activity top = top();
        return top != null && click(top.getWindow().getDecorView(), text);
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.isClickable()) return at.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void png(String file) throws Exception {
        View screen = top().getWindow().getDecorView();
        int w = Math.max(1, screen.getWidth()), h = Math.max(1, screen.getHeight());
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + w + "x" + h + ")");
    }
}
