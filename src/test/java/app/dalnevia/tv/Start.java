package app.dalnevia.tv;


import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command's host (README, "Run the app"): starts the app in the form named by -Dstart.form
 * (tv, phone or tablet) with the stubs/ servers on the data folder named by -Dstart.data and reads
 * one line at a time from standard input:
 *   method {json}   handed to the Bridge as the page's request(id, method, argsJson)
 *   key NAME        presses a key on the top screen (KEYCODE_NAME, e.g. key DPAD_CENTER)
 *   click TEXT      clicks the view or dialog button that shows TEXT
 *   say [TEXT]      answers the speech recognizer with TEXT heard, or alone cancels it
 *   png FILE        saves the top screen, with its showing dialogs, as a PNG
 *   wait SECONDS    lets the app run that long before the next line
 *   notification T  presses the action titled T on one of the app's notifications, as the shade does
 *   home            leaves the app as HOME does; open brings it back from the launcher
 *   screen off|on   turns the display off or on
 * It prints every resolve and event the app sends to the page, and the texts the native screen
 * shows, until the input ends; then it closes the app's screens so that the app's work stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static AppHost app;
    /** The app's own activities started over MainActivity, oldest first, until each is destroyed. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The speech recognizer's request while it listens. */
    private static Intent listening;
    /** The stage views whose surface the window system has made, with their holder. */
    private static final Map<StageView, SurfaceHolder> surfaced = new LinkedHashMap<>();
    /** The app's own services while they run (started and not yet destroyed), with their newest start id. */
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final Map<Class<? extends Service>, Integer> startIds = new LinkedHashMap<>();
    /** The shade as last printed: a line for each of the app's notifications, by id. */
    private static final Map<Integer, String> shade = new LinkedHashMap<>();
    /** Whether the app's task is behind the home screen (home until open), the screen in picture-in-picture if any. */
    private static boolean away;
    private static Activity pip;
    /** Whether the display is off (screen off until screen on). */
    private static boolean dark;

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("start.data", "");
        String form = System.getProperty("start.form", "tv");
        if (!AppHost.DISPLAYS.containsKey(form)) throw new IllegalArgumentException("FORM is tv, phone or tablet, not " + form);
        // A TV has the leanback feature, which tells the app's TV form from the others; a phone and
        // a tablet have a touchscreen and picture-in-picture instead.
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        boolean tv = form.equals("tv");
        device.setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        device.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv);
        device.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, !tv);
        // Robolectric has no Android key store; the account store keeps its key in this one.
        AppHost.installKeyStore();
        app = AppHost.startWithOwnStage(folder.isEmpty() ? null : new File(folder), form);
        run(1000);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            try {
                if (word.equals("key")) key(rest);
                else if (word.equals("click")) System.out.println(click(rest) ? "clicked " + rest : "no view shows " + rest);
                else if (word.equals("say")) say(rest);
                else if (word.equals("png")) png(rest);
                else if (word.equals("wait")) run((long) (Double.parseDouble(rest) * 1000));
                else if (word.equals("notification")) notification(rest);
                else if (word.equals("home")) home();
                else if (word.equals("open")) open();
                else if (word.equals("screen") && (rest.equals("on") || rest.equals("off"))) screen(rest.equals("on"));
                else app.call(word, rest.isEmpty() ? "{}" : rest);
            } catch (AppHost.Refused refused) {
                // Printed below with the rest of what the page received.
            } catch (Exception | AssertionError failed) {
                System.out.println("! " + failed);
            }
            run(500);
            show();
        }
        close();
        app.stop();
    }

    /** Lets the app run for ms of real time, its clock moving with it, so that delayed work runs. */
    private static void run(long ms) throws InterruptedException {
        for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            launch();
            finished();
            surfaces();
            services();
            shade();
            Thread.sleep(20);
        }
    }

    /**
     * Starts what the app asked for, as Android does: its own activity over the top one, which
     * pauses before and stops after; the speech recognizer over the top screen, which pauses.
     */
    private static void launch() {
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (asked == null) return;
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(asked.getAction())) {
            controller(top()).pause();
            listening = asked;
            System.out.println("listening (say TEXT, or say alone to cancel)");
            return;
        }
        if (asked.getComponent() == null) return;
        try {
            Class<?> screen = Class.forName(asked.getComponent().getClassName());
            if (Activity.class.isAssignableFrom(screen) && screen != MainActivity.class) {
                ActivityController<? extends Activity> below = controller(top());
                below.pause();
                started.add(Robolectric.buildActivity(screen.asSubclass(Activity.class), asked).setup());
                below.stop();
                System.out.println("started " + screen.getSimpleName());
            }
        } catch (ClassNotFoundException notOurs) {
            System.out.println("asked for " + asked);
        }
    }

    /**
     * An activity that finished goes as Android lets it go: it pauses, the screen below it
     * restarts and resumes, and it stops and is destroyed.
     */
    private static void finished() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> gone = started.get(i);
            if (!gone.get().isFinishing()) continue;
            if (i == started.size() - 1 && !away && !dark) {
                gone.pause();
                (i > 0 ? started.get(i - 1) : app.screen).restart().resume();
                gone.stop();
            } else if (gone.get() == pip && !dark) {
                // Closed in picture-in-picture: it stops, and the app stays behind.
                gone.stop();
            }
            if (gone.get() == pip) pip = null;
            started.remove(i);
            gone.destroy();
            System.out.println("finished " + gone.get().getClass().getSimpleName());
        }
    }

    /** The app's screens close from the top, as when its task is closed, so that what they started stops. */
    private static void close() throws InterruptedException {
        if (listening != null) say("");
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).get().finish();
        app.main.finish();
        // The top screen pauses and stops unless it already has: behind the home screen or with
        // the display off (paused only, in picture-in-picture).
        boolean front = !away && !dark;
        for (int i = started.size() - 1; i >= 0; i--) {
            if (i == started.size() - 1 && front) started.get(i).pause();
            if (i == started.size() - 1 && (front || started.get(i).get() == pip && !dark)) started.get(i).stop();
            started.get(i).destroy();
        }
        if (started.isEmpty() && front) app.screen.pause().stop();
        app.screen.destroy();
        started.clear();
        run(500);
        for (Class<? extends Service> kind : new ArrayList<>(services.keySet())) stopService(kind);
    }

    /**
     * Runs the app's own services as Android does: the first start creates one, and each start
     * reaches its onStartCommand with the next start id; stopService or its own stopSelf destroys it.
     */
    private static void services() {
        org.robolectric.shadows.ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent asked; (asked = android.getNextStartedService()) != null; ) {
            Class<? extends Service> kind = ownService(asked);
            // The stage is only bound (Robolectric's real bound services run it), but its binds
            // are listed with the starts.
            if (kind == null || kind == StageService.class) continue;
            ServiceController<? extends Service> one = services.get(kind);
            if (one == null) {
                services.put(kind, one = Robolectric.buildService(kind, asked).create());
                System.out.println("service " + kind.getSimpleName() + " started");
            }
            one.withIntent(asked).startCommand(0, startIds.merge(kind, 1, Integer::sum));
        }
        for (Intent asked; (asked = android.getNextStoppedService()) != null; ) stopService(ownService(asked));
        for (Class<? extends Service> kind : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(kind).get()).isStoppedBySelf()) stopService(kind);
        }
    }

    /** The app's own service class that an intent names, or null. */
    private static Class<? extends Service> ownService(Intent intent) {
        try {
            Class<?> kind = intent.getComponent() == null ? Object.class : Class.forName(intent.getComponent().getClassName());
            return Service.class.isAssignableFrom(kind) ? kind.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException notOurs) {
            return null;
        }
    }

    /** Destroys a running service, as Android does once it is stopped. */
    private static void stopService(Class<? extends Service> kind) {
        ServiceController<? extends Service> one = services.remove(kind);
        if (one == null) return;
        startIds.remove(kind);
        one.destroy();
        System.out.println("service " + kind.getSimpleName() + " stopped");
    }

    /**
     * Prints the app's notifications as the shade shows them, each when it is posted or changes
     * (id, title | text, and its actions' titles), and when it goes.
     */
    private static void shade() {
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification shown = posted.getNotification();
            StringBuilder line = new StringBuilder("notification " + posted.getId() + ": ")
                    .append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                line.append(" [").append(action.title).append(']');
            }
            now.put(posted.getId(), line.toString());
        }
        for (Map.Entry<Integer, String> one : now.entrySet()) {
            if (!one.getValue().equals(shade.get(one.getKey()))) System.out.println(one.getValue());
        }
        for (Integer id : shade.keySet()) if (!now.containsKey(id)) System.out.println("notification " + id + " gone");
        shade.clear();
        shade.putAll(now);
    }

    /** Presses the action with that title on one of the app's notifications as the shade does: sends its PendingIntent. */
    private static void notification(String title) throws PendingIntent.CanceledException {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (Notification.Action action : actions == null ? new Notification.Action[0] : actions) {
                if (!title.contentEquals(action.title)) continue;
                action.actionIntent.send();
                System.out.println("pressed " + title);
                return;
            }
        }
        System.out.println("no notification shows " + title);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * HOME, as Android takes it: the top screen hears onUserLeaveHint; if the picture-in-picture
     * params it set have auto-enter on, it goes into picture-in-picture and pauses, else it pauses
     * and stops.
     */
    private static void home() {
        if (away || dark) {
            System.out.println(dark ? "the display is off" : "the app isn't in front");
            return;
        }
        Activity top = top();
        ActivityController<? extends Activity> screen = controller(top);
        screen.userLeaving();
        PictureInPictureParams params = AppHost.PipParams.SET.get(top);
        away = true;
        if (params != null && params.isAutoEnterEnabled()) {
            pip = top;
            pictureInPicture(top, true);
            screen.pause();
            System.out.println("home: " + top.getClass().getSimpleName() + " in picture-in-picture");
        } else {
            screen.pause().stop();
            System.out.println("home: " + top.getClass().getSimpleName() + " stopped");
        }
    }

    /**
     * The app opened again: the screen in picture-in-picture leaves it and resumes, or the top
     * screen, stopped, restarts and resumes.
     */
    private static void open() {
        if (!away || dark) {
            System.out.println(dark ? "the display is off" : "the app is in front");
            return;
        }
        away = false;
        Activity back = pip != null ? pip : top();
        if (pip != null) {
            pip = null;
            pictureInPicture(back, false);
            controller(back).resume();
        } else {
            controller(back).restart().resume();
        }
        System.out.println("opened " + back.getClass().getSimpleName());
    }

    /** Tells a screen it entered or left picture-in-picture, as ActivityThread does when its windowing mode changes. */
    private static void pictureInPicture(Activity screen, boolean on) {
        ReflectionHelpers.setField(Shadow.extract(screen), "isInPictureInPictureMode", on);
        ReflectionHelpers.callInstanceMethod(screen, "dispatchPictureInPictureModeChanged", ClassParameter.from(boolean.class, on),
                ClassParameter.from(Configuration.class, new Configuration(screen.getResources().getConfiguration())));
    }

    /**
     * The display going off or on, as the power key does: off, PowerManager.isInteractive() turns
     * false and the screen shown (in front or in picture-in-picture) pauses and stops; on, it turns
     * true and that screen starts again, and resumes unless in picture-in-picture (no lock screen).
     */
    private static void screen(boolean on) {
        if (on != dark) return;
        dark = !on;
        shadowOf((PowerManager) app.main.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        Activity shown = pip != null ? pip : away ? null : top();
        System.out.println("display " + (on ? "on" : "off"));
        if (shown == null) return;
        ActivityController<? extends Activity> screen = controller(shown);
        if (!on && pip == null) screen.pause();
        if (!on) screen.stop();
        if (on) screen.restart();
        if (on && pip == null) screen.resume();
    }

    private static ActivityController<? extends Activity> controller(Activity screen) {
        for (ActivityController<? extends Activity> one : started) if (one.get() == screen) return one;
        return app.screen;
    }

    /**
     * Gives each stage view on the main screen, once laid out, the surface the window system
     * makes for it (surfaceCreated, then surfaceChanged at its fixed size), and takes it back
     * (surfaceDestroyed) when the view goes or another screen covers the main one.
     */
    private static void surfaces() {
        List<StageView> shown = new ArrayList<>();
        if (top() == app.main) stageViews(app.main.getWindow().getDecorView(), shown);
        for (StageView view : shown) {
            if (view.getWidth() == 0 || surfaced.containsKey(view)) continue;
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            Surface surface = new Surface(new SurfaceTexture(false));
            // Robolectric's holder has no surface; this one hands out the view's.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface")
                            ? surface : method.invoke(fake, args));
            surfaced.put(view, holder);
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.bufW, view.bufH);
            }
        }
        for (StageView view : new ArrayList<>(surfaced.keySet())) {
            if (shown.contains(view)) continue;
            SurfaceHolder holder = surfaced.remove(view);
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) callback.surfaceDestroyed(holder);
            holder.getSurface().release();
        }
    }

    private static void stageViews(View view, List<StageView> out) {
        if (view instanceof StageView && view.isShown()) out.add((StageView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) stageViews(group.getChildAt(i), out);
        }
    }

    /** Answers the speech recognizer as it does: RESULT_OK with the words heard, or a cancel. */
    private static void say(String text) {
        if (listening == null) {
            System.out.println("nothing is listening");
            return;
        }
        ArrayList<String> heard = new ArrayList<>(List.of(text));
        shadowOf(app.main).receiveResult(listening, text.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text.isEmpty() ? null : new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        listening = null;
        controller(top()).resume();
    }

    private static void show() {
        for (String js : app.sentSinceLast()) System.out.println("page <- " + js.substring(js.indexOf("__dalnevia.") + 11));
        StringBuilder texts = new StringBuilder();
        Activity top = top();
        texts(top.getWindow().getDecorView(), texts);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        System.out.println("screen " + top.getClass().getSimpleName() + ":" + texts);
    }

    /** The app's activity on top: the newest one started over MainActivity that isn't finishing, else MainActivity. */
    private static Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) if (!started.get(i).get().isFinishing()) return started.get(i).get();
        return app.main;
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

    private static void key(String name) {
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
        Activity top = top();
        View screen = top.getWindow().getDecorView();
        int w = Math.max(1, screen.getWidth()), h = Math.max(1, screen.getHeight());
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        // The top screen's dialogs lie above it, where the window system puts their windows.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || owner(dialog.getContext()) != top) continue;
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams at = dialog.getWindow().getAttributes();
            if ((at.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(Math.round(at.dimAmount * 255), 0, 0, 0));
            Rect place = new Rect();
            Gravity.apply(at.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, w, h), at.x, at.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + w + "x" + h + ")");
    }

    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }
}
