package app.dalnevia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Display;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.dalnevia.stubs.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would under Robolectric (DalneviaApp, then MainActivity from the
 * manifest's launcher entry), with the stubs/ servers answering the app's hosts, and takes the
 * page's part: requests go to the Bridge as the page's request(id, method, argsJson) does, and every
 * resolve and event the app sends to the page is recorded.
 */
public final class AppHost {
    /** Records every script the app evaluates in its WebView (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SENT.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());
    private static final String RESOLVE = "window.__dalnevia&&__dalnevia.resolve(";
    private static final String EVENT = "window.__dalnevia&&__dalnevia.event(";

    public final MainActivity main;
    /** Drives MainActivity's lifecycle as Android does. */
    final ActivityController<MainActivity> screen;
    public final Stubs stubs;
    public final File data;
    private int ids;
    private int seen;

    private AppHost(ActivityController<MainActivity> screen, Stubs stubs, File data) {
        this.main = screen.get();
        this.screen = screen;
        this.stubs = stubs;
        this.data = data;
    }

    /** Starts the stubs on the data folder (null: an empty one) and the app, page up. */
    public static AppHost start(File data) throws Exception {
        return start(data, null, false);
    }

    /** As start, but a bind of the stage reaches the given binder instead of being refused. */
    public static AppHost startWithStage(File data, android.os.IBinder stage) throws Exception {
        return start(data, stage, false);
    }

    /**
     * As start, but the app binds its own StageService as Android binds it: made on the first
     * bind, handed each bind's intent, destroyed once its last connection is unbound.
     */
    public static AppHost startWithOwnStage(File data) throws Exception {
        return startWithOwnStage(data, "tv");
    }

    /** As startWithOwnStage, on the display of a form: "tv", "phone" or "tablet" (DISPLAYS). */
    public static AppHost startWithOwnStage(File data, String form) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        return start(data, null, true, DISPLAYS.get(form));
    }

    /**
     * The forms' displays as Robolectric qualifiers: a TV's 1920x1080 landscape at xhdpi, a phone's
     * 1080x2400 portrait at xxhdpi, a tablet's 2560x1600 landscape at xhdpi (smallest width 800 dp).
     */
    static final java.util.Map<String, String> DISPLAYS = java.util.Map.of(
            "tv", "w960dp-h540dp-land-television-xhdpi",
            "phone", "w360dp-h800dp-port-xxhdpi",
            "tablet", "w1280dp-h800dp-land-xhdpi");

    private static AppHost start(File data, android.os.IBinder stage, boolean ownStage) throws Exception {
        return start(data, stage, ownStage, DISPLAYS.get("tv"));
    }

    private static AppHost start(File data, android.os.IBinder stage, boolean ownStage, String display) throws Exception {
        SENT.clear();
        // The form's display, reporting no HDR type as a display without HDR does.
        RuntimeEnvironment.setQualifiers(display);
        float none = Display.HdrCapabilities.INVALID_LUMINANCE;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, none, none, none);
        if (data == null) data = Files.createTempDirectory("dalnevia-data").toFile();
        Stubs stubs = Stubs.start(data);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        ComponentName stageService = new ComponentName(app, StageService.class);
        // Without the app's own stage or a given binder, a refused bind puts up the native launch screen.
        if (stage != null) shadowOf(app).setComponentNameAndServiceForBindService(stageService, stage);
        else if (!ownStage) shadowOf(app).declareComponentUnbindable(stageService);
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class, launcher).setup(), stubs, data);
        host.call("appReady", "{}");
        host.idle(1000);
        return host;
    }

    /** Presses the legal notice's accept button, as the user does. */
    public void acceptLegal() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    /** Sends one request as the page does and waits for its answer; throws when it is refused. */
    public Object call(String method, String args) throws Exception {
        String id = "t" + (++ids);
        main.bridge.request(id, method, args);
        String head = RESOLVE + JSONObject.quote(id) + ",";
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            idle(20);
            synchronized (SENT) {
                for (String js : SENT) {
                    if (!js.startsWith(head)) continue;
                    JSONTokener reader = new JSONTokener(js.substring(head.length(), js.length() - 1));
                    boolean ok = (Boolean) reader.nextValue();
                    reader.nextClean();
                    Object value = reader.nextValue();
                    if (!ok) throw new Refused(method, value);
                    return value;
                }
            }
        }
        throw new AssertionError(method + " got no answer");
    }

    /** The data of every event of that name sent so far, oldest first. */
    public List<Object> events(String name) throws Exception {
        String head = EVENT + JSONObject.quote(name) + ",";
        List<Object> found = new ArrayList<>();
        synchronized (SENT) {
            for (String js : SENT) {
                if (js.startsWith(head)) found.add(new JSONTokener(js.substring(head.length(), js.length() - 1)).nextValue());
            }
        }
        return found;
    }

    /** Waits up to ms for an event of that name and returns its newest data, or null. */
    public Object awaitEvent(String name, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        do {
            List<Object> found = events(name);
            if (!found.isEmpty()) return found.get(found.size() - 1);
            idle(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Lets the main thread run what was posted to it for about ms of real time. */
    public void idle(long ms) {
        long until = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < until);
    }

    /** The resolves and events sent since the last call, as the page receives them. */
    List<String> sentSinceLast() {
        synchronized (SENT) {
            List<String> news = new ArrayList<>(SENT.subList(seen, SENT.size()));
            seen = SENT.size();
            return news;
        }
    }

    public void stop() {
        stubs.stop();
    }

    /**
     * Robolectric has no Android keystore: installs an in-memory "AndroidKeyStore" (AES keys made
     * by KeyGenerator under their KeyGenParameterSpec alias) so the account vault can seal itself.
     */
    public static void installKeyStore() {
        java.security.Security.removeProvider("AndroidKeyStore");
        java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", "1", "test keystore") {
            {
                putService(new Service(this, "KeyStore", "AndroidKeyStore", KeyStoreDouble.class.getName(), null, null));
                putService(new Service(this, "KeyGenerator", "AES", KeyGenDouble.class.getName(), null, null));
            }
        });
    }

    static final java.util.Map<String, java.security.Key> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    public static final class KeyGenDouble extends javax.crypto.KeyGeneratorSpi {
        private String alias = "";

        @Override protected void engineInit(java.security.SecureRandom random) {}
        @Override protected void engineInit(int size, java.security.SecureRandom random) {}
        @Override protected void engineInit(java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random) {
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override protected javax.crypto.SecretKey engineGenerateKey() {
            byte[] raw = new byte[32];
            new java.security.SecureRandom().nextBytes(raw);
            javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class KeyStoreDouble extends java.security.KeyStoreSpi {
        @Override public java.security.Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public java.security.cert.Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public java.security.cert.Certificate engineGetCertificate(String alias) { return null; }
        @Override public java.util.Date engineGetCreationDate(String alias) { return new java.util.Date(); }
        @Override public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public java.util.Enumeration<String> engineAliases() { return java.util.Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(java.security.cert.Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    }

    /** A request the app refused (resolve with ok false). */
    public static final class Refused extends Exception {
        public final Object value;

        Refused(String method, Object value) {
            super(method + " refused: " + value);
            this.value = value;
        }
    }
}
