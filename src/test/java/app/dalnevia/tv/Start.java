package app.dalnevia.tv;


import android.app.Activity;
import android.app.ActivityClient;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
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
 *   click TEXT      clicks the view or dialog button that shows TEXT, or the view described as TEXT
 *   tap X Y [2]     taps the top screen at X Y (its pixels), or twice within the double-tap time
 *   swipe X1 Y1 X2 Y2  drags a finger across the top screen from X1 Y1 to X2 Y2
 *   say [TEXT]      answers the speech recognizer with TEXT heard, or alone cancels it
 *   nearby NAME HOST PORT  the network finds another TV's service NAME at HOST:PORT
 *   png FILE        saves the top screen, with its showing dialogs, as a PNG
 *   wait SECONDS    lets the app run that long before the next line
 *   allow installs  allows this app to install apps, as the user does in Android's settings
 *   notification T  presses the action titled T on one of the app's notifications, as the shade does
 *   home            leaves the app as HOME does; open brings it back from the launcher
 *   screen off|on   turns the display off or on
 * It prints every resolve and event the app sends to the page, and the texts the native screen
 * shows, and the services the app announces on the network, until the input ends; then it closes
 * the app's screens so that the app's work stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.Lan.class, Start.PipParams.class})
public class Start {
    /** The kind of service the app's TVs announce and browse for on the local network. */
    private static final String LINK = "_dalnevialink._tcp.";

    /**
     * The local network's service discovery (NsdManager) as the app meets it: what the app
     * announces is printed, services found on the network (nearby lines) are reported to each
     * discovery of their kind, now and when one starts later, and a resolve of one is answered
     * with its address and port. Robolectric's own part keeps the listeners.
     */
    @Implements(NsdManager.class)
    public static class Lan extends ShadowNsdManager {
        /** The other TVs' services found on the network, by name, with their address and port. */
        static final Map<String, NsdServiceInfo> FOUND = new ConcurrentHashMap<>();

        @Implementation(minSdk = 33)
        @Override
        protected void registerService(NsdServiceInfo info, int protocol, Executor executor, NsdManager.RegistrationListener listener) {
            System.out.println("announced " + info.getServiceName() + " " + info.getServiceType() + " port " + info.getPort());
            super.registerService(info, protocol, executor, listener);
        }

        @Implementation(minSdk = 33)
        @Override
        protected void discoverServices(String type, int protocol, Network network, Executor executor, NsdManager.DiscoveryListener listener) {
            super.discoverServices(type, protocol, network, executor, listener);
            for (NsdServiceInfo service : FOUND.values()) if (type.equals(service.getServiceType())) listener.onServiceFound(named(service));
        }

        @Implementation
        @Override
        protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
            NsdServiceInfo at = FOUND.get(info.getServiceName());
            if (at == null) super.resolveService(info, listener);
            else listener.onServiceResolved(at);
        }

        /** A found service as discovery reports it: its name and type, not yet its address. */
        static NsdServiceInfo named(NsdServiceInfo service) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(service.getServiceName());
            found.setServiceType(service.getServiceType());
            return found;
        }
    }

    /**
     * Keeps the picture-in-picture params each activity last set, as the window manager keeps them
     * for when the user leaves (a shadow of Start's alone); Robolectric drops them.
     */
    @Implements(Activity.class)
    public static class PipParams extends ShadowActivity {
        static final java.util.Map<Activity, PictureInPictureParams> SET = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            SET.put(realActivity, params);
        }
    }

    private static AppHost app;
    /** The app's own activities started over MainActivity, oldest first, until each is destroyed. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The speech recognizer's request while it listens. */
    private static Intent listening;
    /** The stage views whose surface the window system has made, with their holder. */
    private static final Map<StageView, SurfaceHolder> surfaced = new LinkedHashMap<>();
    /** The browser of a phone or tablet: another app's activity for any https link. */
    private static final ComponentName BROWSER = new ComponentName("com.example.browser", "com.example.browser.BrowserActivity");
    /** The app's request that opened the browser while it is open, and that request's code. */
    private static Intent browsing;
    private static int browsingFor = -1;
    /** The request codes the app's screens asked to finish (Activity.finishActivity). */
    private static final List<Integer> finishing = java.util.Collections.synchronizedList(new ArrayList<>());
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
        if (!tv) installBrowser(device);
        watchFinishActivity();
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
                else if (word.equals("nearby")) nearby(rest.split("\\s+"));
                else if (word.equals("png")) png(rest);
                else if (word.equals("tap")) tap(rest);
                else if (word.equals("swipe")) swipe(rest);
                else if (word.equals("wait")) run((long) (Double.parseDouble(rest) * 1000));
                else if (line.equals("allow installs")) allowInstalls(device);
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
            if (browsing != null && finishing.contains(browsingFor)) closeBrowser();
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
        if (browser(asked)) return;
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
        if (browsing != null) closeBrowser();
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
        // Stops go first: Robolectric keeps them apart from the starts, and the app asks for a
        // stop only with no start of its own pending (a new sign-in stops the last one's service,
        // then starts it again), so a stop seen beside a start was asked for before it.
        for (Intent asked; (asked = android.getNextStoppedService()) != null; ) stopService(ownService(asked));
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
        PictureInPictureParams params = PipParams.SET.get(top);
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

    /**
     * Installs a browser as a phone has one: another package's exported activity answering VIEW /
     * BROWSABLE https (and http) links with no data authorities, so any host, as the default.
     */
    private static void installBrowser(ShadowPackageManager device) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER.getPackageName();
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        device.installPackage(browser);
        device.addActivityIfNotPresent(BROWSER).exported = true;
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        links.addDataScheme("http");
        device.addIntentFilterForActivity(BROWSER, links);
    }

    /**
     * Opens the browser when the app's intent resolves to it: prints `browser URL` and keeps it on
     * top, the screen below pausing and stopping, until BACK or the app finishes its request.
     */
    private static boolean browser(Intent asked) {
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(asked, 0);
        if (to == null || !BROWSER.getPackageName().equals(to.activityInfo.packageName)) return false;
        ActivityController<? extends Activity> below = controller(top());
        below.pause();
        below.stop();
        browsing = asked;
        browsingFor = -1;
        // The request code it was started for, if any (startActivityForResult).
        for (org.robolectric.shadows.ShadowActivity.IntentForResult one; (one = shadowOf(app.main).getNextStartedActivityForResult()) != null; ) {
            if (one.intent.filterEquals(asked)) browsingFor = one.requestCode;
        }
        finishing.clear();
        System.out.println("browser " + asked.getData());
        return true;
    }

    /**
     * Closes the browser as BACK there does: the screen below restarts, gets the result of its
     * request (RESULT_CANCELED, as when the user backs out) and resumes.
     */
    private static void closeBrowser() {
        Intent closed = browsing;
        browsing = null;
        ActivityController<? extends Activity> below = controller(top());
        below.restart();
        if (browsingFor >= 0) shadowOf(app.main).receiveResult(closed, Activity.RESULT_CANCELED, null);
        below.resume();
        System.out.println("browser closed");
    }

    /**
     * Hands the app's finishActivity(request) to the host, as Android's activity client hands it
     * to the system, which finishes the activity started for that request; the rest goes on to
     * Robolectric's stand-in for the system.
     */
    private static void watchFinishActivity() {
        Object system = ReflectionHelpers.createDeepProxy(IActivityClientController.class);
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("finishSubActivity")) finishing.add((Integer) args[2]);
                    return method.invoke(system, args);
                }));
    }

    /** Allows this app to install apps, as the user does in Android's settings (Install unknown apps). */
    private static void allowInstalls(ShadowPackageManager device) {
        device.setCanRequestPackageInstalls(true);
        System.out.println("installs allowed");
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

    /**
     * Another TV's service NAME appears on the network at HOST:PORT: each of the app's running
     * discoveries hears of it, and a resolve of it gets that address.
     */
    private static void nearby(String[] words) throws Exception {
        // The name may have spaces (the app's are "Dalnevia" and an id); the address and port end the line.
        String name = String.join(" ", Arrays.copyOf(words, words.length - 2));
        String host = words[words.length - 2], port = words[words.length - 1];
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(LINK);
        service.setHost(InetAddress.getByName(host));
        service.setPort(Integer.parseInt(port));
        Lan.FOUND.put(name, service);
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        List<NsdManager.DiscoveryListener> browsing = ((ShadowNsdManager) Shadow.extract(nsd)).getDiscoveryListeners(LINK);
        for (NsdManager.DiscoveryListener listener : browsing) listener.onServiceFound(Lan.named(service));
        System.out.println("found " + name + " at " + host + ":" + port + (browsing.isEmpty() ? " (nothing browses yet)" : ""));
    }

    private static void show() {
        for (String js : app.sentSinceLast()) System.out.println("page <- " + js.substring(js.indexOf("__dalnevia.") + 11));
        StringBuilder texts = new StringBuilder();
        if (browsing != null) {
            System.out.println("screen browser " + browsing.getData());
            return;
        }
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

    /** The texts a view shows, and in (...) the description of one that shows an icon but no text; a faded out view shows none. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
        int before = out.length();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        if (out.length() == before && !(view instanceof TextView) && view.getContentDescription() != null) {
            out.append(" (").append(view.getContentDescription()).append(')');
        }
    }

    private static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase(java.util.Locale.ROOT));
        if (browsing != null) {
            // The browser is on top: BACK leaves it; its own keys don't reach the app.
            if (code == KeyEvent.KEYCODE_BACK) closeBrowser();
            return;
        }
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
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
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

    /**
     * Taps the top screen at "X Y" in its pixels as the touchscreen does (down, then up 50 ms
     * later); "X Y 2" taps twice, the second down 100 ms after the first up, within the
     * double-tap time. After a lone tap the double-tap time passes, so that it counts as one.
     */
    private static void tap(String at) {
        String[] n = at.split("\\s+");
        float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]);
        int times = n.length > 2 ? Integer.parseInt(n[2]) : 1;
        for (int i = 0; i < times; i++) {
            if (i > 0) later(100);
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, x, y, down);
            later(50);
            touch(MotionEvent.ACTION_UP, x, y, down);
        }
        if (times == 1) later(ViewConfiguration.getDoubleTapTimeout());
    }

    /** Drags a finger from "X1 Y1" to "X2 Y2" over 300 ms, as the touchscreen reports it: down, a move each 20 ms, up. */
    private static void swipe(String path) {
        String[] n = path.split("\\s+");
        float x1 = Float.parseFloat(n[0]), y1 = Float.parseFloat(n[1]), x2 = Float.parseFloat(n[2]), y2 = Float.parseFloat(n[3]);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, down);
        for (int i = 1; i <= 15; i++) {
            later(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 15, y1 + (y2 - y1) * i / 15, down);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, down);
    }

    /** Hands one touchscreen event, timed now, to the top screen's window, as the input system does. */
    private static void touch(int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main thread for ms of the app's clock, so the time between touch events passes. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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
