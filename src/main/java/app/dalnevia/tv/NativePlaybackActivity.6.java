package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The full-screen player: video surface, on-screen controls, loader, error and
 * sleep-timer screens, and the side panel.
 */
public final class NativePlaybackActivity extends Activity {

    /** The player currently on screen; a newer touch player finishes it. */
    public static WeakReference<NativePlaybackActivity> live;

    /** Same-process handoff slots, keyed by the "session" extra of the launching Intent. */
    public static final ConcurrentHashMap<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Volatile so a new delay written here is seen by code reading it on another thread without
     * locking.
     */
    public volatile long audioDelayUs;
    public HorizontalScrollView badgeScroll;
    public LinearLayout badges;
    public TextView clock;
    public long controlSeen;
    public View controlsGap;
    public LinearLayout controlsRow;
    public TextView elapsed;
    public TextView endsAt;
    public LinearLayout episodesButton;
    public ImageView errorBackdrop;
    public LinearLayout errorBox;
    public LinearLayout errorButtons;
    public TextView errorMessage;
    public TextView errorTitle;
    public FrameLayout errorView;
    public ImageView flash;
    public ImageLoader images;
    public Library library;
    public FrameLayout loader;
    public ImageView loaderBackdrop;
    public LinearLayout loaderButtons;
    public LinearLayout loaderContent;
    public ImageView loaderLogo;
    public TextView loaderOverline;
    public LinearLayout loaderPick;
    public View loaderShimmer;
    public TextView loaderSources;
    public TextView loaderStatus;
    public TextView loaderSub;
    public TextView loaderTitle;
    public PlayerSession media;
    public Meta meta;
    public TextView note;
    public FrameLayout osd;
    public LinearLayout osdBottom;
    public TextView osdSub;
    public TextView osdTitle;
    public FrameLayout osdTop;
    public SidePanel panel;
    public boolean pipAllowed;
    public ImageView playButton;
    public IconDrawable playIcon;
    public long positionMs;
    public CatalogClient prefs;
    public TextView remaining;
    public FrameLayout root;
    public Session session;
    public String sessionKey;
    public ValueAnimator shimmerAnim;
    /** Opaque cover over the surface until the first frame shows. */
    public View shutter;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public TextView skipText;
    public FrameLayout sleepCard;
    public LinearLayout sleepKeep;
    public RingView spinner;
    public TextView stats;
    public SubtitleView subtitles;
    public SurfaceView surface;
    public TimelineView timeline;
    public LinearLayout titleDetails;
    public PlayerTouch touch;
    public ImageView touchExit;
    public boolean touchUi;
    public FrameLayout upNext;
    public TextView upNextCount;
    public LinearLayout upNextPlay;
    public ImageView upNextThumb;
    public TextView upNextTitle;
    public FrameLayout video;
    /** Container whose aspect ratio tracks the video stream. */
    public AspectRatioFrameLayout videoFrame;
    /**
     * A single thread runs lookups one at a time in submission order: peakFallback, then
     * announceResume, then lookLocal.
     */
    public final ExecutorService lookups = Executors.newSingleThreadExecutor();
    /** "TV", "tablet" or "phone"; also used in the sleep card's text. */
    public String device = "TV";
    /**
     * Control listeners may fire off the main thread, so every change is moved onto the UI thread
     * before applyControls touches views.
     */
    public final Runnable onControl = () -> runOnUiThread(this::applyControls);

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Everything that is not a TV gets the touch layout.
        String kind = Recs.of(this);
        // Any kind other than "tv" gets the touch layout. Such a device is treated as a phone
        // unless the kind is "tablet".
        boolean tv = "tv".equals(kind);
        touchUi = !tv;
        if (!tv) {
            device = !"tablet".equals(kind) ? "phone" : "tablet";
        }
        // A TV is held in landscape, while touch devices follow the sensor within the user's
        // rotation setting.
        setRequestedOrientation(touchUi
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (touchUi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Let the window draw into the display cutout.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive mode hides the status and navigation bars, and a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The key comes from the launching Intent and must match an entry put into SESSIONS in
        // this same process. A static map starts empty in a new process, so a restored activity
        // with no matching entry closes at once.
        String id = getIntent().getStringExtra("session");
        sessionKey = id;
        session = id == null ? null : SESSIONS.get(id);
        // This finishes and returns before any view, executor task or listener is set up, so
        // nothing else in onCreate runs without a session.
        if (session == null) {
            finish();
            return;
        }
        Ui.init(this);
        prefs = new CatalogClient(this);
        try {
            // The preference holds milliseconds and the field holds microseconds. For example
            // "120" becomes 120000. The 1000L makes the product a long so large values cannot
            // overflow int. Text that does not parse leaves the delay at 0.
            audioDelayUs = Integer.parseInt(prefs.getString("audio_delay", "0")) * 1000L;
        } catch (NumberFormatException ignored) {
        }
        // Queued before the views exist, so peakFallback runs on the lookups thread while the
        // layout is still being built.
        lookups.execute(this::peakFallback);
        library = Library.get(this);
        meta = new Meta(this);
        images = new ImageLoader(new CatalogClient(this, 0));
        // After recreation the saved position wins over the session's start point, so rotating or
        // restoring does not jump back to where playback began.
        positionMs = saved != null ? saved.getLong("position", session.startAtMs) : session.startAtMs;

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // === Video ===
        video = new FrameLayout(this);
        videoFrame = new AspectRatioFrameLayout(this, null);
        surface = new SurfaceView(this);
        // From API 34 the surface lives as long as the view is attached to the window, not only
        // while it is visible.
        if (Build.VERSION.SDK_INT >= 34) {
            surface.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
        }
        videoFrame.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        // Added after the surface so it draws on top and hides the surface until it is removed or
        // hidden.
        shutter = new View(this);
        shutter.setBackgroundColor(Color.BLACK);
        videoFrame.addView(shutter, new FrameLayout.LayoutParams(-1, -1));
        // Captions sit inside the aspect-fitted frame, so their positions follow the picture.
        subtitles = new SubtitleView(this, null);
        videoFrame.addView(subtitles, new FrameLayout.LayoutParams(-1, -1));
        video.addView(videoFrame, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        applySubtitleStyle();

        spinner = new RingView(this);
        spinner.setVisibility(View.GONE);
        root.addView(spinner, new FrameLayout.LayoutParams(
                Ui.dp(this, 64), Ui.dp(this, 64), Gravity.CENTER));

        flash = new ImageView(this);
        flash.setBackground(Ui.round(Ui.dp(this, 48), 0x99000000));
        // The 18 + 8 dp padding on every side of a 96 dp box leaves a 44 dp area for the glyph.
        flash.setPadding(Ui.dp(this, 18 + 8), Ui.dp(this, 18 + 8),
                Ui.dp(this, 18 + 8), Ui.dp(this, 18 + 8));
        flash.setAlpha(0f);
        root.addView(flash, new FrameLayout.LayoutParams(
                Ui.dp(this, 96), Ui.dp(this, 96), Gravity.CENTER));

        // === On-screen display: title band ===
        osd = new FrameLayout(this);
        osd.setVisibility(View.GONE);
        root.addView(osd, new FrameLayout.LayoutParams(-1, -1));
        osdTop = new FrameLayout(this);
        osdTop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x66000000, 0x00000000}));
        // On a phone the call below replaces this padding completely.
        osdTop.setPadding(Ui.dp(this, touchUi ? 68 : 48), Ui.dp(this, 30),
                Ui.dp(this, 48), Ui.dp(this, 40));
        if ("phone".equals(device)) {
            osdTop.setPadding(Ui.dp(this, 68), Ui.dp(this, 10),
                    Ui.dp(this, 20), Ui.dp(this, 18));
        }
        osd.addView(osdTop, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout osdTitleCol = Ui.column(this);
        osdTitle = Ui.line(this, "", 24, Ui.display, 0xFFF4F6FB);
        osdSub = Ui.line(this, "", 14, Ui.medium, 0xB8E2E8F6);
        osdSub.setPadding(0, Ui.dp(this, 6), 0, 0);

        // On touch the badges are moved into a horizontal scroller below. On a TV they sit
        // straight under the subtitle line.
        badges = Ui.row(this, 16);
        badges.setPadding(0, Ui.dp(this, 10), 0, 0);
        osdTitleCol.addView(osdTitle);
        if (touchUi) {
            // On touch the badges scroll sideways on one row.
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(badges, new FrameLayout.LayoutParams(-2, -2));
            this.badgeScroll = hs;
            titleDetails = Ui.column(this);
            titleDetails.addView(osdSub);
            titleDetails.addView(hs, new LinearLayout.LayoutParams(-1, -2));
            osdTitleCol.addView(titleDetails, new LinearLayout.LayoutParams(-1, -2));
        } else {
            osdTitleCol.addView(osdSub);
            osdTitleCol.addView(badges);
        }
        osdTop.addView(osdTitleCol, new FrameLayout.LayoutParams(
                Ui.dp(this, 640), -2, Gravity.START));

        LinearLayout topRight = Ui.column(this);
        topRight.setGravity(Gravity.END);
        clock = Ui.text(this, "", 22, Ui.semibold, 0xFFF4F6FB);
        endsAt = Ui.text(this, "", 13, Ui.medium, 0x7AE2E8F6);
        endsAt.setPadding(0, Ui.dp(this, 6), 0, 0);
        topRight.addView(clock);
        topRight.addView(endsAt);
        osdTop.addView(topRight, new FrameLayout.LayoutParams(-2, -2, Gravity.END));

        // === On-screen display: transport ===
        osdBottom = Ui.column(this);
        osdBottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF2000000, 0xB3000000, 0x00000000}));
        osdBottom.setPadding(Ui.dp(this, 38), Ui.dp(this, 70),
                Ui.dp(this, 38), Ui.dp(this, 30));
        if ("phone".equals(device)) {
            osdBottom.setPadding(Ui.dp(this, 20), Ui.dp(this, 18),
                    Ui.dp(this, 20), Ui.dp(this, 6));
        }
        osdBottom.setClipChildren(false);
        osdBottom.setClipToPadding(false);
        osd.addView(osdBottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        timeline = new TimelineView(this);
        // The timeline needs its id before the focus loop below, which points every transport
        // button's up-focus at it.
        timeline.setId(View.generateViewId());
        osdBottom.addView(timeline, new LinearLayout.LayoutParams(-1,
                Ui.dp(this, "phone".equals(device) ? 44 : 58)));

        LinearLayout timeLabels = Ui.row(this, 16);
        timeLabels.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), 0);
        elapsed = Ui.text(this, "0:00", 14, Ui.semibold, 0xFFF4F6FB);
        remaining = Ui.text(this, "", 14, Ui.semibold, 0xB8E2E8F6);
        remaining.setGravity(Gravity.END);
        timeLabels.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1));
        timeLabels.addView(remaining, new LinearLayout.LayoutParams(0, -2, 1));
        osdBottom.addView(timeLabels);

        // Seek and play on the left, the panel pills on the right. On touch the
        // two groups are separate rows split by a stretching gap.
        LinearLayout controls = Ui.row(this, 16);
        controls.setPadding(Ui.dp(this, 4), Ui.dp(this, "phone".equals(device) ? 6 : 12),
                Ui.dp(this, 4), Ui.dp(this, "phone".equals(device) ? 2 : 6));
        controls.setClipChildren(false);
        controls.setClipToPadding(false);
        osdBottom.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        // On a TV both names point at the one row, so every button lands in it. On touch they are
        // replaced by two nested rows.
        LinearLayout controlsLeft = controls;
        LinearLayout controlsRight = controls;
        if (touchUi) {
            controlsLeft = Ui.row(this, 16);
            controlsRight = Ui.row(this, 16);
            controlsLeft.setClipChildren(false);
            controlsRight.setClipChildren(false);
            controls.addView(controlsLeft, new LinearLayout.LayoutParams(-2, -2));
            controlsGap = new View(this);
            // Width 0 with weight 1 takes all free space, pushing the right-hand group to the far
            // edge.
            controls.addView(controlsGap, new LinearLayout.LayoutParams(0, 1, 1));
            controls.addView(controlsRight, new LinearLayout.LayoutParams(-2, -2));
            controlsRow = controls;
        }

        // The seek glyphs print the configured step in seconds.
        String step = Integer.toString(prefs.seekStepMs() / 1000);
        IconDrawable back = new IconDrawable(3, 0xFFF4F6FB);
        back.label = step;
        // The label is set after construction, so the drawable is invalidated to redraw with it.
        back.invalidateSelf();
        IconDrawable fwd = new IconDrawable(4, 0xFFF4F6FB);
        fwd.label = step;
        fwd.invalidateSelf();
        playIcon = new IconDrawable(2, 0xFFF4F6FB);
        circle(controlsLeft, back, 52, "Back " + step + " seconds",
                () -> seekBy(-prefs.seekStepMs()));
        playButton = circle(controlsLeft, playIcon, 62, "Play or pause", this::togglePause);
        circle(controlsLeft, fwd, 52, "Forward " + step + " seconds",
                () -> seekBy(prefs.seekStepMs()));
        // On a TV the right-hand pills share the row, so this weighted gap pushes them to the far
        // edge.
        if (!this.touchUi) {
            // An elastic gap parks the panel pills on the right margin.
            controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }

        pill(controlsRight, 5, "Audio",
                () -> panel.show(SidePanel.SHEET_AUDIO));
        pill(controlsRight, 6, "Subtitles",
                () -> panel.show(SidePanel.SHEET_SUBTITLES));
        pill(controlsRight, 7, "Sources",
                () -> panel.show(SidePanel.SHEET_STREAMS));
        episodesButton = pill(controlsRight, 15, "Episodes",
                () -> panel.show(SidePanel.SHEET_EPISODES));
        pill(controlsRight, 9, "More",
                () -> panel.show(SidePanel.SHEET_MENU));
        if (touchUi) {
            circle(controlsRight, new IconDrawable(16, 0xFFF4F6FB),
                    52, "Lock the screen", this::toggleLock);
        }
        if (touchUi) {
            circle(controlsRight, new IconDrawable(17, 0xFFF4F6FB),
                    52, "Rotate the screen", this::cycleRotation);
        }

        // Up from the transport reaches the timeline; down from it reaches play.
        for (int i = 0; i < controls.getChildCount(); i++) {
            controls.getChildAt(i).setNextFocusUpId(timeline.getId());
        }
        // The play button gets its id only after creation, and the timeline's down-focus needs
        // that id.
        playButton.setId(View.generateViewId());
        timeline.setNextFocusDownId(playButton.getId());
        // When the timeline gives up focus, it moves to the Episodes pill if one exists.
        timeline.onFocusLost = () -> { if (episodesButton != null) episodesButton.requestFocus(); };

        // === Up Next ===
        upNext = new FrameLayout(this);
        upNext.setVisibility(View.GONE);
        // A phone stacks the card: poster and text in one row, actions under them.
        boolean phoneUp = "phone".equals(device);
        LinearLayout card = phoneUp ? Ui.column(this) : Ui.row(this, 16);
        // Off a phone the poster row is the card itself, so poster and text sit side by side in
        // one row.
        LinearLayout posterRow = phoneUp ? Ui.row(this, 16) : card;
        // Keeps the stroke at least one pixel wide even if the dp conversion comes out as zero.
        int cardStroke = Math.max(1, Ui.dp(this, 1));
        GradientDrawable cardBg = Ui.round(Ui.dp(this, 16), 0xEB0E121F);
        cardBg.setStroke(cardStroke, 0x1FFFFFFF);
        card.setBackground(cardBg);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                Ui.dp(this, phoneUp ? 12 : 20), Ui.dp(this, 12));
        upNext.addView(card, new FrameLayout.LayoutParams(-2, -2));

        FrameLayout thumbBox = new FrameLayout(this);
        thumbBox.setBackground(Ui.round(Ui.dp(this, 10), 0xFF151B2B));
        thumbBox.setClipToOutline(true);
        upNextThumb = new ImageView(this);
        upNextThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbBox.addView(upNextThumb, new FrameLayout.LayoutParams(-1, -1));
        posterRow.addView(thumbBox, new LinearLayout.LayoutParams(
                Ui.dp(this, phoneUp ? 100 : 200), Ui.dp(this, phoneUp ? 56 : 112)));

        LinearLayout upText = Ui.column(this);
        upText.setPadding(Ui.dp(this, phoneUp ? 12 : 18), 0, 0, 0);
        upNextCount = Ui.line(this, "UP NEXT", 11, Ui.bold, 0xFF3CE6D3);
        upNextCount.setLetterSpacing(0.16f);
        upNextTitle = Ui.text(this, "", 16, Ui.semibold, 0xFFF4F6FB);
        upNextTitle.setMaxLines(2);
        upNextTitle.setEllipsize(TextUtils.TruncateAt.END);
        upNextTitle.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));

        LinearLayout upBtns = Ui.row(this, 16);
        upBtns.setClipChildren(false);
        // The card is dismissed before the jump, so it is gone before the next item starts.
        upNextPlay = button(upBtns, "Play now", 1, true, () -> {
            dismissUpNext();
            jumpToUpNext();
        });
        button(upBtns, "Hide", 0, false, this::dismissUpNext);
        upText.addView(upNextCount);
        upText.addView(upNextTitle);
        posterRow.addView(upText, new LinearLayout.LayoutParams(
                Ui.dp(this, phoneUp ? 190 : 300), -2));
        // On a phone the buttons go in their own row under the poster. Elsewhere they sit under
        // the title in the text column.
        if (phoneUp) {
            card.addView(posterRow);
            card.addView(upBtns);
        } else {
            upText.addView(upBtns);
        }
        FrameLayout.LayoutParams upP = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.BOTTOM);
        upP.setMargins(0, 0, Ui.dp(this, phoneUp ? 12 : 48),
                Ui.dp(this, phoneUp ? 16 : 48));
        root.addView(upNext, upP);

        // === Skip Intro ===
        skip = new FrameLayout(this);
        skip.setVisibility(View.GONE);
        // Lets the focus ring draw outside the button's bounds.
        skip.setClipChildren(false);   // the focus ring rides outside the glass
        LinearLayout skipRow = Ui.row(this, 16);
        skipRow.setClipChildren(false);
        skipButton = button(skipRow, "Skip Intro", 8, true, this::confirmSkip);
        // The cast expects the tag left by button() to be the button's label view.
        skipText = (TextView) skipButton.getTag();
        skip.addView(skipRow, new FrameLayout.LayoutParams(-2, -2));
        FrameLayout.LayoutParams skipP = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.BOTTOM);
        skipP.setMargins(0, 0, Ui.dp(this, 36), Ui.dp(this, 52));
        root.addView(skip, skipP);

        // === The stats panel ===
        stats = Ui.text(this, "", 12, Ui.medium, 0xFFF4F6FB);
        stats.setLineSpacing(Ui.dp(this, 3), 1.0f);
        stats.setBackground(Ui.round(Ui.dp(this, 12), 0xD0070A12));
        stats.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 14));
        stats.setVisibility(View.GONE);
        FrameLayout.LayoutParams statsP = new FrameLayout.LayoutParams(-2, -2,
                Gravity.START | Gravity.TOP);
        if ("phone".equals(device)) {
            statsP.setMargins(Ui.dp(this, 16), Ui.dp(this, 64), 0, 0);
        } else {
            statsP.setMargins(Ui.dp(this, 48), Ui.dp(this, 110), 0, 0);
        }
        root.addView(stats, statsP);

        // === Notices ===
        note = Ui.text(this, "", 14, Ui.semibold, 0xFFF4F6FB);
        note.setBackground(Ui.round(Ui.dp(this, 16), 0xD0070A12));
        note.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        note.setMaxWidth(Ui.dp(this, 420));
        note.setVisibility(View.GONE);
        FrameLayout.LayoutParams noteP = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.TOP);
        noteP.setMargins(0, Ui.dp(this, touchUi ? 64 : 110), Ui.dp(this, touchUi ? 24 : 48), 0);
        root.addView(note, noteP);

        // === Loader ===
        loader = new FrameLayout(this);
        loader.setBackgroundColor(0xFF05070D);
        // Root children stack in the order they are added. The loader covers the video, the OSD,
        // Up Next, Skip, stats and notices. The error screen, sleep card and side panel are added
        // later and draw above it.
        root.addView(loader, new FrameLayout.LayoutParams(-1, -1));

        loaderBackdrop = new ImageView(this);
        loaderBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts transparent, so the loader shows only its dark background until the backdrop is
        // shown.
        loaderBackdrop.setAlpha(0f);
        loader.addView(loaderBackdrop, new FrameLayout.LayoutParams(-1, -1));

        // Veils keep the backdrop from competing with the text over it.
        View veil = new View(this);
        GradientDrawable.Orientation lr = GradientDrawable.Orientation.LEFT_RIGHT;
        veil.setBackground(new GradientDrawable(lr,
                new int[]{0xF805070D, 0xC005070D, 0x4005070D, 0x1005070D}));
        loader.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        View loaderFade = new View(this);
        loaderFade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFF05070D, 0x8005070D, 0x0005070D}));
        loader.addView(loaderFade, new FrameLayout.LayoutParams(-1, Ui.dp(this, 320), Gravity.BOTTOM));

        loaderContent = Ui.column(this);
        loaderContent.setPadding(Ui.dp(this, 64), 0, Ui.dp(this, 64), Ui.dp(this, 64));
        if (touchUi) {
            loaderContent.setPadding(Ui.dp(this, 24), Ui.dp(this, 24),
                    Ui.dp(this, 24), Ui.dp(this, 24));
            // Scrolls instead of clipping on short screens.
            loaderContent.setGravity(Gravity.BOTTOM);
            // With fillViewport and bottom gravity, short content rests at the bottom of the
            // screen and tall content scrolls instead of being cut off.
            ScrollView sv = new ScrollView(this);
            sv.setFillViewport(true);
            sv.addView(loaderContent, new FrameLayout.LayoutParams(-1, -2));
            loader.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        } else {
            loader.addView(loaderContent, new FrameLayout.LayoutParams(
                    Ui.dp(this, 640), -2, Gravity.START | Gravity.BOTTOM));
        }

        loaderOverline = Ui.line(this, "", 12, Ui.bold, 0xFF3CE6D3);
        loaderOverline.setLetterSpacing(0.18f);
        loaderContent.addView(loaderOverline);

        // The logo and the title share one slot; the logo starts transparent.
        FrameLayout emblem = new FrameLayout(this);
        loaderLogo = new ImageView(this);
        loaderLogo.setScaleType(ImageView.ScaleType.FIT_START);
        loaderLogo.setAdjustViewBounds(true);
        loaderLogo.setMaxHeight(Ui.dp(this, 110));
        loaderLogo.setMaxWidth(Ui.dp(this, 400));
        // Starts transparent, so the title shows in the shared slot until the logo is shown.
        loaderLogo.setAlpha(0f);
        emblem.addView(loaderLogo, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM));
        loaderTitle = Ui.text(this, "", touchUi ? 30 : 38, Ui.displayBold, 0xFFF4F6FB);
        loaderTitle.setMaxLines(2);
        loaderTitle.setEllipsize(TextUtils.TruncateAt.END);
        emblem.addView(loaderTitle, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        LinearLayout.LayoutParams emblemP = new LinearLayout.LayoutParams(-1, Ui.dp(this, 110));
        emblemP.topMargin = Ui.dp(this, 14);
        loaderContent.addView(emblem, emblemP);

        loaderSub = Ui.line(this, "", 15, Ui.medium, 0xB8E2E8F6);
        loaderSub.setPadding(0, Ui.dp(this, 12), 0, 0);
        loaderContent.addView(loaderSub);

        LinearLayout stateRow = Ui.row(this, 16);
        stateRow.setPadding(0, Ui.dp(this, 30), 0, 0);
        stateRow.addView(new RingView(this), new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
        loaderStatus = Ui.line(this, "", 16, Ui.medium, 0xFFF4F6FB);
        loaderStatus.setPadding(Ui.dp(this, 14), 0, 0, 0);
        stateRow.addView(loaderStatus, new LinearLayout.LayoutParams(0, -2, 1));
        loaderContent.addView(stateRow);

        // A thin track with a shimmer sliding across it.
        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(Ui.dp(this, 2), 0x1AFFFFFF));
        track.setClipChildren(true);
        loaderShimmer = new View(this);
        GradientDrawable shimmerBg = new GradientDrawable(lr, Ui.GRADIENT);
        shimmerBg.setCornerRadius(Ui.dp(this, 2));
        loaderShimmer.setBackground(shimmerBg);
        track.addView(loaderShimmer, new FrameLayout.LayoutParams(Ui.dp(this, 150), -1));
        LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(
                touchUi ? -1 : Ui.dp(this, 420), Ui.dp(this, 3));
        barP.topMargin = Ui.dp(this, 16);
        loaderContent.addView(track, barP);

        loaderSources = Ui.line(this, "", 13, Ui.medium, 0x7AE2E8F6);
        loaderSources.setPadding(0, Ui.dp(this, 12), 0, 0);
        loaderContent.addView(loaderSources);

        loaderButtons = Ui.row(this, 16);
        loaderButtons.setPadding(0, Ui.dp(this, 26), 0, 0);
        loaderButtons.setClipChildren(false);
        loaderContent.addView(loaderButtons);
        loaderPick = button(loaderButtons, "Choose a source", 7, true,
                () -> panel.show(SidePanel.SHEET_STREAMS));
        button(loaderButtons, "Cancel", 0, false, this::finish);

        // The 150 dp bar starts fully off the track's left edge and stops with its left side at
        // 420 dp, the track's width on a TV. The animator is only set up here, not started.
        shimmerAnim = ValueAnimator.ofFloat(-Ui.dp(this, 150), Ui.dp(this, 420));
        shimmerAnim.setDuration(1300);
        shimmerAnim.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shimmerAnim.addUpdateListener(a -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loaderShimmer.getLayoutParams();
            // The animated value is a boxed Float, so it is unboxed to float before truncating to
            // int pixels.
            lp.leftMargin = (int) (float) a.getAnimatedValue();
            loaderShimmer.setLayoutParams(lp);
        });

        // === Error screen ===
        errorView = new FrameLayout(this);
        errorView.setBackgroundColor(0xFF05070D);
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(-1, -1));
        errorBackdrop = new ImageView(this);
        errorBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        errorBackdrop.setAlpha(0.18f);
        errorView.addView(errorBackdrop, new FrameLayout.LayoutParams(-1, -1));

        errorBox = Ui.column(this);
        // Both branches below replace this padding with their own.
        errorBox.setPadding(Ui.dp(this, 96), 0, Ui.dp(this, 96), 0);
        if (touchUi) {
            errorBox.setPadding(Ui.dp(this, 64), Ui.dp(this, 20),
                    Ui.dp(this, 64), Ui.dp(this, 20));
            if ("phone".equals(device)) {
                errorBox.setPadding(Ui.dp(this, 32), Ui.dp(this, 20),
                        Ui.dp(this, 32), Ui.dp(this, 20));
            }
            errorBox.setGravity(Gravity.CENTER_VERTICAL);
            ScrollView sv = new ScrollView(this);
            sv.setFillViewport(true);
            sv.addView(errorBox, new FrameLayout.LayoutParams(-1, -2));
            errorView.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        } else {
            errorBox.setPadding(Ui.dp(this, 96), 0, Ui.dp(this, 40), 0);
            errorView.addView(errorBox, new FrameLayout.LayoutParams(Ui.dp(this, 880), -2,
                    Gravity.START | Gravity.CENTER_VERTICAL));
        }

        ImageView errorBadge = new ImageView(this);
        errorBadge.setImageDrawable(new IconDrawable(11, 0xFF3CE6D3));
        errorBadge.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        errorBadge.setBackground(Ui.round(Ui.dp(this, 18), 0x1AFFFFFF));
        errorBox.addView(errorBadge, new LinearLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60)));

        errorTitle = Ui.text(this, "", "phone".equals(device) ? 26 : 32, Ui.display, 0xFFF4F6FB);
        errorTitle.setPadding(0, Ui.dp(this, "phone".equals(device) ? 16 : 24), 0, 0);
        errorBox.addView(errorTitle);

        errorMessage = Ui.text(this, "", 16, Ui.regular, 0xB8E2E8F6);
        errorMessage.setLineSpacing(Ui.dp(this, 4), 1.0f);
        errorMessage.setPadding(0, Ui.dp(this, 12), 0, 0);
        if (!touchUi) errorMessage.setMaxWidth(Ui.dp(this, 628));
        errorBox.addView(errorMessage, new LinearLayout.LayoutParams(touchUi ? -1 : -2, -2));

        errorButtons = Ui.row(this, 16);
        errorButtons.setPadding(0, Ui.dp(this, 30), 0, 0);
        errorButtons.setClipChildren(false);
        errorBox.addView(errorButtons);

        // === Sleep timer warning ===
        sleepCard = new FrameLayout(this);
        sleepCard.setVisibility(View.GONE);
        sleepCard.setBackgroundColor(0xB3000000);
        LinearLayout sleepBox = Ui.column(this);
        // Keeps the border at least one pixel wide even if the dp conversion comes out as zero.
        int sleepStroke = Math.max(1, Ui.dp(this, 1));
        GradientDrawable sleepBg = Ui.round(Ui.dp(this, 20), 0xF20E121F);
        sleepBg.setStroke(sleepStroke, 0x1FFFFFFF);
        sleepBox.setBackground(sleepBg);
        sleepBox.setPadding(Ui.dp(this, 36), Ui.dp(this, 30), Ui.dp(this, 36), Ui.dp(this, 30));
        TextView sleepHeader = Ui.line(this, "SLEEP TIMER", 11, Ui.bold, 0xFF3CE6D3);
        sleepHeader.setLetterSpacing(0.16f);
        TextView sleepTitle = Ui.text(this, "Paused for the night", 26, Ui.display, 0xFFF4F6FB);
        sleepTitle.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 6));
        // The device word is built into the text once, for example "so your phone can go to
        // sleep".
        TextView sleepBody = Ui.text(this,
                "Your place is saved. The player closes in a minute so your "
                        + device + " can go to sleep.",
                15, Ui.medium, 0xB8E2E8F6);
        sleepBody.setMaxWidth(Ui.dp(this, 460));
        sleepBody.setPadding(0, 0, 0, Ui.dp(this, 22));
        LinearLayout sleepBtns = Ui.row(this, 16);
        sleepBtns.setClipChildren(false);
        sleepKeep = button(sleepBtns, "Keep watching", 1, true,
                () -> setSleepCard(false));
        button(sleepBtns, "Close", 0, false, this::finish);
        sleepBox.addView(sleepHeader);
        sleepBox.addView(sleepTitle);
        sleepBox.addView(sleepBody);
        sleepBox.addView(sleepBtns);
        sleepCard.addView(sleepBox, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(sleepCard, new FrameLayout.LayoutParams(-1, -1));

        panel = new SidePanel(this, touchUi);
        // Added last so the side panel sits above every other layer, including the loader and
        // error screen.
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        if (touchUi) {
            // A back button in the top-left corner of the OSD.
            FrameLayout osdHost = osd;
            ImageView exit = new ImageView(this);
            int side = Ui.dp(this, 48);
            int margin = Ui.dp(this, 8);
            int icon = Ui.dp(this, 14);
            exit.setImageDrawable(new IconDrawable(14, 0xFFF4F6FB));
            exit.setPadding(icon, icon, icon, icon);
            exit.setBackground(Ui.round(side, 0x66000000));
            exit.setContentDescription("Back");
            KeptFile.pressable(exit, side);
            exit.setOnClickListener(v -> onBackPressed());
            FrameLayout.LayoutParams lpb = new FrameLayout.LayoutParams(side, side, Gravity.START | Gravity.TOP);
            lpb.setMargins(margin, margin, margin, margin);
            osdHost.addView(exit, lpb);
            // Keep the button inside the safe area on every inset pass.
            exit.setOnApplyWindowInsetsListener((v, insets) -> {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.setMargins(margin + insets.getSystemWindowInsetLeft(),
                        margin + insets.getSystemWindowInsetTop(), margin, margin);
                v.setLayoutParams(lp);
                return insets;
            });
            // Asks for an inset pass now, so the button is placed before the first change arrives.
            exit.requestApplyInsets();
            touchExit = exit;
            exit.setOnClickListener(v -> finish());
            // Runs after every layout change, such as a rotation or window resize, to refit the
            // touch layout.
            root.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> fitTouchLayout());
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                padForInsets(insets);
                return insets;
            });
            touch = new PlayerTouch(this, root, new PlayerTouch.Host() {
                @Override public boolean touchControls() { return true; }
                @Override public boolean osdVisible() { return osdHost.getVisibility() == View.VISIBLE; }
                @Override public void raiseChrome(boolean within) { showOsd(); }
                @Override public void toggleOsd() {
                    if (osdVisible()) hideOsd();
                    else showOsd();
                }
                @Override public void togglePauseKey() { togglePause(); }
                @Override public void skip(int dir) { seekBy(dir * prefs.seekStepMs()); }
                @Override public void cycleAspect() { cycleRotation(); }
                @Override public void keepAlive() { showOsd(); }
            });
            timeline.setOnTouchListener(touch::timelineTouch);

            // One player at a time: a newer one finishes the one before it.
            NativePlaybackActivity prior = live == null ? null : live.get();
            if (prior != null && prior != this && !prior.isFinishing()) prior.finish();
            live = new WeakReference<>(this);

            // Picture-in-picture needs API 26 or later and the device feature.
            pipAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE);
            // Created only on the touch path, so media stays null on a TV after onCreate.
            media = new PlayerSession(this, sessionKey, this::snack);
        }

        bindTitle();
        // The serial is read before the listener is registered, so changes at or before this
        // serial count as already shown.
        controlSeen = Control.serial();   // everything before this is already painted
        Control.listen(onControl);
        lookups.execute(this::announceResume);
        lookups.execute(this::lookLocal);
    }

}
