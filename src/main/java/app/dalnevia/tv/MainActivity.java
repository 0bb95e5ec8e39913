package app.dalnevia.tv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.LongConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: hosts the page in a WebView with the Bridge, and the launch screen over
 * it (the stage process's animation, or a plain native cover when the stage can't be used) until
 * the page is up. Its members are read by many classes, so most are not private.
 */
public class MainActivity extends Activity {

    static final String TAG = "DalneviaMain";
    /** The page, served by PageClient from the assets under web/. */
    static final String URL = "https://appassets.androidplatform.net/index.html";
    /** The name the page calls the Bridge by. */
    static final String BRIDGE_NAME = "DalneviaNative";

    /** Where a slow frame spent its time, by slowWhere index. */
    public static final String[] WHERE = {"ui", "render", "delay"};

    /** The activity on screen, or null. */
    public static MainActivity live;

    /** Frame-metrics callbacks run here, off the main thread. */
    static Handler frameHandler;

    public FrameLayout root;
    public WebView web;
    public Bridge bridge;
    /** Between onResume and onPause. */
    public boolean inView;
    /** The web fix set the page was built with, or null. */
    public SyncLibrary pageFixes;
    public boolean pageUp, pageRemade, pageBroken;
    public boolean awayForPlayback, awayForVoice;
    /** Uptime the launch timing counts from. */
    public long brewStarted;
    public AlertDialog legalDialog;
    public AuthBrowser.Approval approval;
    /** A "resume" message kept until the page is up. */
    public JSONObject heldBack;
    /** Never null once onCreate has run. */
    public StartupSound sound;
    /** The stage on screen, and the same view while it is the launch screen. */
    public StageView stage, splash;
    /** The native launch screen used when the stage can't be. */
    public FrameLayout cover;
    public CoverBrew coverBrew;
    /** The holiday the launch screen shows, or null. */
    public String holiday;
    /** Lifts the launch screen; posted with a delay so the animation can play. */
    public final Runnable lift = new MainActivityTask(this, 4);
    /** Uptime from brewStarted to the page's appReady, -1 until then. */
    public long readyMs = -1L;
    public boolean replaying, revealing;
    /** Shown once the launch screen is gone. */
    public Runnable showNext;
    /** tv, tablet or phone. */
    public String form;
    /** Safe area and keyboard height, in dp. */
    public int safeTop, safeBottom, safeLeft, safeRight, safeKeyboard;
    public final AtomicInteger frames = new AtomicInteger(), janky = new AtomicInteger(),
            backFrames = new AtomicInteger(), backJanky = new AtomicInteger();
    public final AtomicIntegerArray slowWhere = new AtomicIntegerArray(3);
    public final ConcurrentHashMap<String, AtomicLongArray> byScreen = new ConcurrentHashMap<>();
    public volatile String screen = "home";
    public volatile int screenSlot;

    TvLink link;
    Control.ChangeListener controlChanges;
    Window.OnFrameMetricsAvailableListener frameListener;
    LongConsumer releases;
    /** The bridge "lifted" was last sent through. */
    Bridge liftedFor;
    /** The bridge appReady last ran for. */
    Bridge readyFor;
    /** Set by keepDrawn: the page keeps drawing while another screen is on top. */
    boolean keptDrawn;
    boolean resumedOnce;

    /** The MIME type of a served file, by its extension. */
    static String mime(String path) {
        String p = path.toLowerCase(java.util.Locale.ROOT);
        String ext = p.substring(p.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        live = this;
        synchronized (Recent.class) {
            try {
                Recent.launch = new JSONObject().put("marks", new JSONObject());
            } catch (JSONException ignored) {
            }
        }
        Ui.init(this);
        form = Recs.of(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0F1A);
        root.setOnApplyWindowInsetsListener(new SafeInsetsListener(this, 0));
        setContentView(root);

        // The sound the application started early is taken over when it is still waiting; a
        // recreated or linked-to activity keeps it quiet.
        boolean eligible = saved == null && !Intent.ACTION_VIEW.equals(getIntent().getAction());
        StartupSound early = StartupSound.early;
        StartupSound.early = null;
        sound = early != null && early.claim(!eligible) ? early : new StartupSound(this, eligible, true);

        Control.load(this);
        StageClient client = StageClient.get(this);
        client.listener = new SyncState((Object) this);
        String mode = Ui.active(this);
        brewStarted = SystemClock.uptimeMillis();
        if (useStage()) {
            startStage(mode, true, true);
            splash = stage;
        } else {
            fallbackLaunch();
        }
        client.start(mode, splash != null);
        root.post(new MainActivityTask(this, 7));
        root.post(new MainActivityTask(this, 6));

        // Control changes reach the page; a test document may replay the launch screen.
        controlChanges = (doc, surprise) -> runOnUiThread(surprise
                ? new ControlPush(this, true, false, null, doc)
                : new ControlPush(this, false, Control.takenLive, Control.notice, null));
        Control.listen(controlChanges);
        releases = new ReleaseListener(this);
        Control.releaseListeners.add(releases);
        link = new TvLink(this);
        Sync.get(this).incoming(getIntent());
        applyKeepAwake();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // dalnevia-link links; the auth browser's return only brings this activity back.
        Sync.get(this).incoming(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inView = true;
        live = this;
        if (pageBroken) {
            pageBroken = false;
            dropWeb();
            createWeb();
        }
        awayForPlayback = false;
        if (web != null) web.onResume();
        keepDrawn(false);
        JSONObject back = new JSONObject();
        try {
            JSONObject film = NativePlaybackActivity.finishedFilm;
            NativePlaybackActivity.finishedFilm = null;
            if (film != null) back.put("finished", film);
            if (NativePlaybackActivity.openAccounts) {
                NativePlaybackActivity.openAccounts = false;
                back.put("accounts", true);
            }
            JSONObject report = NativePlaybackActivity.reportProblem;
            if (report != null && pageUp) {
                NativePlaybackActivity.reportProblem = null;
                back.put("report", report);
            }
        } catch (JSONException ignored) {
        }
        if (resumedOnce || back.length() > 0) {
            if (pageUp && bridge != null) bridge.emit(back, "resume");
            else if (back.length() > 0) heldBack = back;
        }
        Sync sync = Sync.get(this);
        sync.inView = true;
        sync.post(new SyncTask(sync, 2));
        RecRows.away = false;
        Recs.away = false;
        Control.start(this, true);
        Telemetry.run(new EventJob(System.currentTimeMillis(), resumedOnce ? "resume" : null));
        Telemetry.run(new MainActivityTask(this, 10));
        if ("tv".equals(form)) {
            link.wanted = true;
            DalneviaApp.quiet("dalnevia-link").newThread(new LinkTask(link, 1)).start();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (frameHandler == null) {
                HandlerThread thread = new HandlerThread("dalnevia-frames", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                frameHandler = new Handler(thread.getLooper());
            }
            float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
            long budgetNs = (long) (1_000_000_000L / Math.max(24f, hz));
            // Frames in the first second back from another screen are counted apart.
            long backUntil = resumedOnce ? SystemClock.uptimeMillis() + 1000 : 0L;
            frameListener = new FrameStatsListener(this, budgetNs, backUntil);
            getWindow().addOnFrameMetricsAvailableListener(frameListener, frameHandler);
        }
        resumedOnce = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inView = false;
        if (web != null && !keptDrawn) web.onPause();
        Sync sync = Sync.get(this);
        sync.inView = false;
        sync.post(new SyncTask(sync, 2));
        if (frameListener != null) {
            try {
                getWindow().removeOnFrameMetricsAvailableListener(frameListener);
            } catch (RuntimeException ignored) {
            }
            frameListener = null;
        }
        Telemetry.run(new TierUpdate(frames.getAndSet(0), janky.getAndSet(0)));
    }

    @Override
    protected void onStop() {
        super.onStop();
        RecRows.away = true;
        Recs.away = true;
        Control.start(this, false);
        if (link.wanted) {
            link.wanted = false;
            DalneviaApp.quiet("dalnevia-link").newThread(new LinkTask(link, 0)).start();
        }
        if (!isFinishing()) Telemetry.run(new MainActivityTask(this, 11));
        // A normal stop: the next launch doesn't count an unclean end.
        Telemetry.run(new MetaTasks(-1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dropWeb();
        root.removeCallbacks(lift);
        if (coverBrew != null) coverBrew.stop();
        if (legalDialog != null) {
            legalDialog.dismiss();
            legalDialog = null;
        }
        Control.listeners.remove(controlChanges);
        Control.releaseListeners.remove(releases);
        StageClient client = StageClient.get(this);
        if (client.listener != null && client.listener.dir == this) client.listener = null;
        if (isFinishing()) {
            sound.close(300L, "closed");
            Telemetry.run(new MainActivityTask(this, 10));
        }
        if (live == this) live = null;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 41) {
            awayForVoice = false;
            ArrayList<String> said = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            if (bridge != null) {
                try {
                    bridge.emit(new JSONObject().put("text", said == null || said.isEmpty() ? "" : said.get(0)), "voice");
                } catch (JSONException ignored) {
                }
            }
        } else if (request == 7422) {
            // The sign-in tab closed.
            new AuthBrowserTask(this, null, 0).run();
            AuthBrowser.returned();
        }
    }

    /** Builds the WebView and its Bridge and loads the page. */
    public void createWeb() {
        if (web != null || isFinishing()) return;
        pageUp = false;
        WebView view;
        try {
            view = new WebView(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "no web engine", e);
            webMissing();
            liftNow();
            return;
        }
        view.getSettings().setJavaScriptEnabled(true);
        view.setBackgroundColor(0xFF0B0F1A);
        pageFixes = WebFix.whole(this);
        if (pageFixes != null) {
            String id = (String) pageFixes.library;
            WebFix.inUse = id;
            if (!pageFixes.moved) {
                // A set not yet proven counts its tries until a page comes up with it.
                SharedPreferences store = WebFix.store(this);
                store.edit().putString("trying", id).putInt("tries", store.getInt("tries", 0) + 1).apply();
            }
        }
        view.setWebViewClient(new PageClient(this, pageFixes));
        view.setWebChromeClient(new ConsoleLogger((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        if (Build.VERSION.SDK_INT >= 29) view.setWebViewRenderProcessClient(new RendererWatch(this));
        if (Build.VERSION.SDK_INT >= 26) {
            Api26Calls.setImportantRendererPriority(view);
            Api26Calls.disableFocusHighlight(view);
        }
        web = view;
        bridge = new Bridge(this, view);
        view.addJavascriptInterface(bridge, BRIDGE_NAME);
        root.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.loadUrl(URL);
        // The page has 12 s to say it is up.
        root.postDelayed(new LatePageCheck(this, bridge, 0), 12000);
    }

    /** Retires the WebView and its Bridge. */
    public void dropWeb() {
        WebView view = web;
        Bridge held = bridge;
        web = null;
        bridge = null;
        pageUp = false;
        if (held != null) {
            held.closed = true;
            held.stopPairing();
            held.io.shutdown();
            held.quickIo.shutdown();
            held.checkIo.shutdown();
            held.accountsIo.shutdown();
        }
        if (view != null) {
            root.removeView(view);
            view.destroy();
        }
    }

    /** The page said it is up (or failed): mark it ready and reveal it. */
    public void dismissSplash() {
        Bridge held = bridge;
        if (held != null) new BridgeUpkeep(held, 4).run();
        if (readyMs < 0) readyMs = SystemClock.uptimeMillis() - brewStarted;
        if (revealing || replaying || (splash == null && cover == null)) return;
        // The launch animation plays to its end first: 2550 ms, 900 more with a holiday.
        long wait = brewStarted + (holiday != null ? 3450 : 2550) - SystemClock.uptimeMillis();
        if (splash != null && wait > 0) {
            root.removeCallbacks(lift);
            root.postDelayed(lift, wait);
            return;
        }
        boolean[] once = new boolean[1];
        DispatchRunnable go = new DispatchRunnable(25, this, once);
        // Lifted once the page has drawn, or after a second whatever happens.
        if (web != null) web.postVisualStateCallback(1, new PageDrawnCallback(this, go));
        root.postDelayed(go, 1000);
    }

    /** Work once the page is up. */
    public void appReady() {
        Bridge held = bridge;
        if (held == null || readyFor == held) return;
        readyFor = held;
        new BridgeUpkeep(held, 5).run();
        if (!KeptFile.accepted(this)) {
            if (splash == null && cover == null) legalNotice();
            else showNext = this::legalNotice;
        }
    }

    /** Lifts the launch screen now. */
    public void liftNow() {
        root.removeCallbacks(lift);
        if (revealing) return;
        StageView st = splash;
        if (st != null) {
            revealing = true;
            // The stage animates out, then reports 103 (lifted) and 104 (dropped).
            StageClient.get(this).ask(new LiftOp(st.id), false);
            return;
        }
        FrameLayout c = cover;
        if (c != null) {
            revealing = true;
            c.animate().alpha(0f).setDuration(300).withEndAction(new DispatchRunnable(24, this, c)).start();
            return;
        }
        lifted();
    }

    /** The launch screen is gone. */
    public void lifted() {
        StageView was = splash;
        splash = null;
        revealing = false;
        replaying = false;
        root.removeCallbacks(lift);
        DalneviaApp.started.countDown();
        if (HolidayPerf.used) HolidayPerf.post(new MetaTasks(6));
        if (web != null) web.requestFocus();
        Bridge held = bridge;
        if (held != null && pageUp && liftedFor != held) {
            liftedFor = held;
            held.liftedTold = true;
            held.emit(null, "lifted");
            held.sync.lifted();
            RecRows.soon(this, false);
        }
        if (was != null && was.launch) {
            long from = brewStarted;
            // Once the next frame is up, the launch's frame gaps are read from the stage, off the
            // main thread.
            Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    Telemetry.run(new LaunchFrameReport(was, from, SystemClock.uptimeMillis()));
                }
            });
        }
    }

    /** Runs what waited for the launch screen to go. */
    public void playNext() {
        Runnable next = showNext;
        showNext = null;
        if (next != null) next.run();
    }

    /** Removes the stage view. */
    public void dropStage() {
        StageView st = stage;
        if (st == null) return;
        root.removeView(st);
        stage = null;
        if (splash == st) {
            splash = null;
            revealing = false;
        }
    }

    /** The activity's own launch screen, for when the stage can't be used. */
    public void fallbackLaunch() {
        if (cover != null) return;
        FrameLayout c = new FrameLayout(this);
        c.setBackgroundColor(0xFF0B0F1A);
        c.setClickable(true);
        TextView word = Ui.text(this, "DALNEVIA", 44, Ui.displayBold(this), 0xFFF4F6FB);
        word.setLetterSpacing(0.2f);
        c.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(c, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover = c;
        coverBrew = new CoverBrew(word);
    }

    /** Shows a stage: the launch screen when launch, else a layer for the page's effects. */
    public void startStage(String mode, boolean launch, boolean starting) {
        dropStage();
        StageClient client = StageClient.get(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        StageView st = new StageView(this, client, launch, starting, dm.widthPixels, dm.heightPixels);
        if (!launch) {
            // Effects never take input from the page.
            st.setFocusable(false);
        }
        root.addView(st, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stage = st;
        // The first launch takes the mode start() records, so a parked command sends the latest.
        client.ask(new StartOp(client, st.id, launch, starting, mode), launch);
    }

    /** Whether the stage process may draw: it hasn't failed and animations are on. */
    public boolean useStage() {
        return StageClient.usable && new CatalogClient(this).getBoolean("animation", true);
    }

    /** The watchdog: this page hasn't said it is up in time. */
    public void judge(Bridge held) {
        if (held != bridge || pageUp || isFinishing()) return;
        Log.w(TAG, "the page didn't come up in time");
        Telemetry.count("web.late");
        new BridgeUpkeep(held, 2).run();
        // Without fixes to drop the page stays; it is shown as it is.
        if (held == bridge) liftNow();
    }

    /** With keep true, the page goes on drawing while another screen covers it. */
    public void keepDrawn(boolean keep) {
        keptDrawn = keep;
    }

    public void applyKeepAwake() {
        if ("always".equals(new CatalogClient(this).getString("keep_awake", "playing"))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** A launch milestone, in ms since the process started. Any thread. */
    public void mark(String name) {
        long at = SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
        Recent.mark(at, name);
        Telemetry.time(at, "launch." + name);
    }

    /** The page shows another screen. Any thread. */
    public void screen(String name) {
        screenSlot = Recent.slot(name);
        screen = name;
    }

    /** The safe area, in dp. Any thread. */
    public JSONObject insets() {
        try {
            return new JSONObject().put("top", safeTop).put("bottom", safeBottom).put("left", safeLeft)
                    .put("right", safeRight).put("keyboard", safeKeyboard);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The page asks for an effect: play, party, fireworks, hold, avoid or stop. False when the
     *  stage can't draw it, so the page draws its own. Pool thread. */
    public Object fxFromPage(JSONObject args) {
        String kind = args.optString("kind");
        if (!kind.matches("play|party|fireworks|hold|avoid|stop") || !useStage() || Ui.active(this) == null) return false;
        root.post(new BridgeTask(this, kind, args, 6));
        return true;
    }

    public void fx(String kind, JSONObject args) {
        if (stage == null) {
            if (!useStage()) return;
            startStage(Ui.active(this), false, false);
        }
        StageClient.get(this).fx(stage.id, kind, args);
    }

    public void play(JSONObject card, double at, boolean pick) {
        if (bridge != null) new PlaybackLauncher(bridge, card, at, pick).run();
    }

    public void playTrailer(String title, JSONObject trailer) {
        if (bridge != null) new BridgeTask(bridge, title, trailer, 0).run();
    }

    public void voiceSearch() {
        new MainActivityTask(this, 1).run();
    }

    public void exitApp() {
        new MainActivityTask(this, 3).run();
    }

    /** The legal notice; the app is usable only once it is accepted. */
    void legalNotice() {
        if (legalDialog != null || isFinishing() || KeptFile.accepted(this)) return;
        float density = getResources().getDisplayMetrics().density;
        LinearLayout header = Ui.column(this);
        int pad = Ui.dp(this, 24);
        header.setPadding(pad, Ui.dp(this, 8), pad, 0);
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(true);
        TextView body = Ui.text(this, getString(R.string.legal_notice), 16, Ui.regular, 0xFFE2E8F6);
        body.setLineSpacing(0, 1.3f);
        scroll.addView(body);
        header.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.legal_title)
                .setView(header)
                .setPositiveButton(R.string.legal_accept, null)
                .setNegativeButton(R.string.legal_exit, null)
                .setCancelable(false)
                .create();
        Runnable leave = () -> {
            dialog.dismiss();
            exitApp();
        };
        dialog.setOnShowListener(new DialogShowListener(this, dialog, true, new MainActivityTask(this, 5), leave, scroll));
        dialog.setOnKeyListener(new BackKeyListener(leave));
        View decor = getWindow().getDecorView();
        LayoutSizer sizer = new LayoutSizer(dialog, this, root, density, header, scroll);
        LayoutChangeListener sizing = new LayoutChangeListener(sizer);
        root.addOnLayoutChangeListener(sizing);
        decor.addOnLayoutChangeListener(sizing);
        dialog.setOnDismissListener(new DismissCleanup(root, sizing, decor, sizer));
        legalDialog = dialog;
        dialog.show();
        root.post(sizer);
    }

    /** A plain screen for a device without a usable web engine. */
    void webMissing() {
        LinearLayout box = Ui.column(this);
        box.setGravity(Gravity.CENTER);
        box.addView(Ui.text(this, getString(R.string.web_missing), 22, Ui.semibold, 0xFFF4F6FB));
        int radius = Ui.dp(this, 10);
        box.addView(button(R.string.web_update, radius, false, "com.google.android.webview"));
        box.addView(button(R.string.web_settings, radius, true, null));
        root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    TextView button(int label, int radius, boolean settings, String pkg) {
        TextView b = Ui.text(this, getString(label), 18, Ui.semibold, 0xFFF4F6FB);
        int h = Ui.dp(this, 24), v = Ui.dp(this, 12);
        b.setPadding(h, v, h, v);
        b.setFocusable(true);
        b.setBackground(Ui.round(radius, 0x2BFFFFFF));
        b.setOnFocusChangeListener(new ButtonFocusListener(radius, b));
        b.setOnClickListener(new OpenClickListener(this, settings, pkg, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 16);
        b.setLayoutParams(lp);
        return b;
    }

    /** The native launch screen's pulse. */
    public static final class CoverBrew {
        final ObjectAnimator pulse;

        CoverBrew(View word) {
            pulse = ObjectAnimator.ofFloat(word, "alpha", 0.55f, 1f);
            pulse.setDuration(900);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.start();
        }

        public void stop() {
            pulse.cancel();
        }
    }
}
