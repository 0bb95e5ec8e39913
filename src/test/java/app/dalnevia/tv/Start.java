package app.dalnevia.tv;


import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (README, "Run the app"): starts the app with the stubs/ servers on the
 * data folder named by -Dstart.data and reads one line at a time from standard input:
 *   method {json}   handed to the Bridge as the page's request(id, method, argsJson)
 *   key NAME        presses a key on the top screen (KEYCODE_NAME, e.g. key DPAD_CENTER)
 *   click TEXT      clicks the view or dialog button that shows TEXT
 *   png FILE        saves the top screen as a PNG
 * It prints every resolve and event the app sends to the page, and the texts the native screen
 * shows, until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String folder = System.getProperty("start.data", "");
        AppHost app = AppHost.start(folder.isEmpty() ? null : new File(folder));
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
                else app.call(word, rest.isEmpty() ? "{}" : rest);
            } catch (AppHost.Refused refused) {
                // Printed below with the rest of what the page received.
            } catch (Exception | AssertionError failed) {
                System.out.println("! " + failed);
            }
            app.idle(300);
            show(app);
        }
        app.stop();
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
