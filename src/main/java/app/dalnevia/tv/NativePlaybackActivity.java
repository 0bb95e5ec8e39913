package app.dalnevia.tv;

import static androidx.media3.common.C.TRACK_TYPE_AUDIO;
import static androidx.media3.common.C.TRACK_TYPE_TEXT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import app.dalnevia.tv.SourceEngine.Source;
import com.google.common.collect.ImmutableList;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full-screen player: video surface, on-screen controls, loader, error and
 * sleep-timer screens, and the side panel.
 */
public final class NativePlaybackActivity extends Activity {
    /**
     * Set by saveProgress when a film, not an episode, is saved at or past 92% of its length while
     * no end-of-film sleep timer is set; static and volatile, so it outlives this activity and a
     * write is seen by any thread that reads it.
     */
    public static volatile JSONObject finishedFilm;

    /**
     * The one live player: onCreate finishes any earlier instance that is still open and points
     * this at itself, onDestroy clears it only while it still points here, and open and offerPick
     * read it to reach the current player.
     */
    public static WeakReference<NativePlaybackActivity> live;
    public static volatile boolean openAccounts;
    /**
     * reportProblem(String) fills this with a JSON report of the title key, the title words, the
     * source's origin, the stream's quality, service and size, and what the viewer said, then
     * finishes the activity.
     */
    public static volatile JSONObject reportProblem;

    /** Same-process handoff slots, keyed by the "session" extra of the launching Intent. */
    public static final ConcurrentHashMap<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Audio delay choices in milliseconds, -500 to +500 with 0 in the middle; audioSyncPanel marks
     * the entry equal to audioDelayUs / 1000, so a stored delay that is not in this list leaves no
     * row marked.
     */
    public static final int[] AUDIO_DELAYS = {-500, -400, -300, -250, -200, -150, -100, -50, 0, 50, 100, 150, 200, 250,
            300, 400, 500};
    /**
     * Subtitle shift choices in milliseconds, up to five seconds either way with 0 in the middle;
     * subtitleTimingPanel compares each with subtitleShiftUs / 1000 to mark the current one.
     */
    public static final int[] SUBTITLE_SHIFTS = {-5000, -4000, -3000, -2000, -1500, -1000, -500, -250, 0, 250, 500,
            1000, 1500, 2000, 3000, 4000, 5000};
    /**
     * True from onStart until onStop or onDestroy; resolve and play return early while it is
     * false, and the delayed retries in playbackFailed check it before they re-prepare, so a
     * stopped activity never restarts a stream by itself.
     */
    public boolean active;
    public boolean audioBadged;

    /**
     * Loaded in onCreate from the "audio_delay" preference, which is stored in milliseconds and
     * multiplied by 1000 here; volatile, so a write is seen by any thread that reads it.
     */
    public volatile long audioDelayUs;
    /**
     * Reset to 0 by play for each new stream; reported as "sound ran dry" in playSummary and as
     * audioGaps in playbackState.
     */
    public int audioGaps;
    public boolean audioPicked;
    /**
     * True when the playing source was picked without the viewer, as by swapUnderFilm or a link
     * refresh; fail, moveOn, suitedVersion and finishLineCheck only move playback on by themselves
     * when nothing was chosen or this is true.
     */
    public boolean autoChosen;
    /**
     * Lighter-source swaps made by offerLighter for this title, at most two; finishLineCheck looks
     * for a sharper version only while this is still 0, and playEpisode puts it back to 0.
     */
    public int autoSwitches;
    public HorizontalScrollView badgeScroll;
    public LinearLayout badges;
    /**
     * Elapsed-realtime start of the connection check, set in play; finishLineCheck reports how
     * long the check took from it.
     */
    public long checkStartedAt;
    /**
     * True while a LineCheck runs; finishLineCheck and releasePlayer clear it, and rejectClip
     * still checks for clips during stage 2 while it is set.
     */
    public boolean checkingLine;
    public int cleanWindows;
    public TextView clock;
    public long controlSeen;
    public View controlsGap;
    public LinearLayout controlsRow;
    /**
     * URL that already had its decoder-init retry in playbackFailed, so each URL gets that retry
     * once.
     */
    public String decoderInitRetried;
    /**
     * Whether Dolby Vision reaches the display; updateBadges and updateStats use it to tell a full
     * Dolby Vision picture from its HDR10 base layer.
     */
    public volatile boolean dolbyVisionOutput;
    public int dropStrikes;
    public long dropWindowAt;
    public TextView elapsed;
    public TextView endsAt;
    public LinearLayout episodesButton;
    public ImageView errorBackdrop;
    public LinearLayout errorBox;
    public LinearLayout errorButtons;
    public boolean errorFixable;
    public TextView errorMessage;
    public TextView errorTitle;
    public FrameLayout errorView;
    /**
     * Automatic fallbacks made for this title, compared with the tuned "fallbacks" limit (default
     * 2, range 0 to 6) in fail and moveOn; onFirstReady, playEpisode and the retry shortcut in
     * showError put it back to 0.
     */
    public int fallbacks;
    /**
     * Elapsed-realtime times of the stream's first request and first byte, both reset to 0 by
     * play; finishLineCheck logs the wait between them and times it only when both are set and in
     * order.
     */
    public volatile long firstByteAt;
    public volatile long firstRequestAt;
    public ImageView flash;
    public WindowInfoTrackerCallbackAdapter folds;
    public long foundMs;
    /**
     * True once a frame is on screen; play and releaseModeHold clear it, notePicture needs it set,
     * and loadHero only marks heroDropped while it is false.
     */
    public boolean framed;
    /**
     * Bumped by cancelWork; every job captures it before starting and drops its posted results
     * once it has moved on.
     */
    public int generation;
    public boolean halfFolded;
    /**
     * Set when the loader backdrop arrived before the first frame; showLoader and showError then
     * request the artwork again through loadHero.
     */
    public boolean heroDropped;
    /**
     * True while playback is held paused with audio off for a display mode switch; set by
     * switchFrameRate, cleared by releaseModeHold, releasePlayer or the six-second timeout in
     * switchFrameRate.
     */
    public boolean holdForMode;
    public ImageLoader images;
    public boolean inPip;
    /**
     * Lets play keep subtitleShiftUs across a URL change; set after a link refresh in
     * playbackFailed, and cleared by play and resolve so it covers only the next start.
     */
    public boolean keepSubtitleShift;
    /** Playback was paused behind the lock screen rather than torn down. */
    public boolean keptAlive;
    public long lastCheckpoint;
    /**
     * Elapsed-realtime time of the last fresh-link attempt; playbackFailed allows another only
     * after the tuned "freshLinkMs" gap, ten minutes by default, and treats 0 as never tried.
     */
    public long lastLinkRefresh;
    /**
     * networkRetries counts network retries and goes back to 0 once two minutes pass after this
     * time, so a link that settles gets its retry budget back.
     */
    public long lastNetworkRetry;
    public long lastSave;
    /**
     * Set when picture-in-picture ends and cleared in onResume; onStop on a touch device finishes
     * the activity while it is still set or picture-in-picture is on.
     */
    public boolean leftPip;
    public Library library;
    public boolean lightSound;
    public LineCheck lineCheck;
    /**
     * Highest average rate, with a two-fold margin, among the cached compatible sources of the
     * playing service, computed in play when a check starts; it stays 0 when the runtime is
     * unknown.
     */
    public double lineNeed;
    /**
     * True once this film's connection reading went into the stored history, so learnFilmLine
     * replaces that entry instead of adding another.
     */
    public boolean lineNotedThisFilm;
    public FrameLayout loader;
    public ImageView loaderBackdrop;
    public LinearLayout loaderButtons;
    public LinearLayout loaderContent;
    public ImageView loaderLogo;
    public TextView loaderOverline;
    public LinearLayout loaderPick;
    /**
     * True while the loader is in its quiet state; dispatchKeyEvent wakes it on any key, and
     * quietLoader passes the state to the focused loader button.
     */
    public boolean loaderQuiet;
    public View loaderShimmer;
    public TextView loaderSources;
    public TextView loaderStatus;
    public TextView loaderSub;
    public TextView loaderTitle;
    /**
     * Position where frame-rate measurement began; finishMeasure copies it to holdFrom so a
     * display mode switch resumes from there.
     */
    public long measureFrom;
    public boolean measuredFps;
    public volatile boolean measuringFps;
    /**
     * Media session and notification; created in onCreate only on touch devices, so TV code finds
     * it null and every use is guarded.
     */
    public PlayerSession media;
    public long memoryPeak;
    /**
     * Highest trim level seen below TRIM_MEMORY_UI_HIDDEN, reset to 0 by play; playSummary turns
     * it into a low-memory note.
     */
    public int memoryWarning;
    public Meta meta;
    public DisplayManager.DisplayListener modeListener;
    public int networkRetries;
    /**
     * Card of the next episode, filled by lookUpNext's background task; playNext, the media-next
     * key and the Up Next card do nothing while it is null.
     */
    public JSONObject nextCard;
    /**
     * nextLooked stops a second next-episode lookup and nextWarmed a second prewarm of its
     * sources; playEpisode resets both for the new episode.
     */
    public boolean nextLooked;
    public boolean nextWarmed;
    /**
     * URL that already had its one no-picture restart in playbackFailed.
     */
    public String noPictureRetried;
    public TextView note;
    public volatile String originalLanguage;
    public FrameLayout osd;
    public LinearLayout osdBottom;
    public TextView osdSub;
    public TextView osdTitle;
    public FrameLayout osdTop;
    /**
     * Whether the on-screen controls are meant to be up; setOsd sets it before it animates, so
     * checks made during the fade see the new value.
     */
    public boolean osdUp;
    /**
     * The outro span moved to fit this file's duration by fitOutro, or null when the known outro
     * belongs to another cut.
     */
    public IntroDb.Span outroFit;
    public SidePanel panel;
    /** The control that had focus when the side panel opened. */
    public View panelOpener;
    /**
     * True while compressed audio goes to the output untouched; sound effects are then left out of
     * the summaries and the audio panel explains they don't work. releasePlayer clears it.
     */
    public boolean passthrough;
    /**
     * Set by every retry or fallback; livePlay reports it as recovered when the new stream shows a
     * frame and then clears it.
     */
    public boolean pendingRecovery;
    public boolean pipAllowed;
    public ImageView playButton;
    public IconDrawable playIcon;
    public ExoPlayer player;
    public long playingSince;
    /**
     * Position to start the next player at: play seeks there when it is positive, releasePlayer
     * and the retry paths store the current position here, and onSaveInstanceState falls back to
     * it when no player exists.
     */
    public long positionMs;
    public CatalogClient prefs;
    /**
     * Set when the player became ready during a mode hold; releaseModeHold then runs the
     * onFirstReady that was held back, if the screen is still loading.
     */
    public boolean readyDuringHold;
    /**
     * Set when enforceFormat or rejectClip paused the player; stops a second rejection of the same
     * stream and keeps releasePlayer from overwriting playWhenReady. play clears it.
     */
    public boolean rejectingFormat;
    public TextView remaining;
    public long resolveStarted;
    public StreamResolver resolver;
    public FrameLayout root;
    /**
     * Whether playback was running when scrubbing began; commitScrub resumes playback when it is
     * true.
     */
    public boolean scrubResume;
    public IntroDb.Segments segments;
    public Session session;
    public String sessionKey;
    public ValueAnimator shimmerAnim;
    public long shownAt;
    /** Opaque cover over the surface until the first frame shows. */
    public View shutter;
    /**
     * sideways asks applyTurn for sensor landscape; onFirstReady sets it on a phone unless the
     * viewer already turned the device by hand.
     */
    public boolean sideways;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public TextView skipText;
    /**
     * Elapsed-realtime deadline of the sleep timer, 0 when off; sleepAtEnd instead sleeps when the
     * title ends, and sleepNow clears both.
     */
    public long sleepAt;
    public boolean sleepAtEnd;
    public FrameLayout sleepCard;
    public LinearLayout sleepKeep;
    public long sliceAt;
    public long sliceBytes;
    public LinearLayout sourceChips;
    public RingView spinner;
    public int stallsSince;
    /**
     * saveProgress writes nothing until this is true; playEpisode clears it, and playbackFailed
     * uses it to tell a failure before the start from one after.
     */
    public boolean started;
    public TextView stats;
    /**
     * Rebuffer stops counted for this stream; reset by play, shown in playSummary, and noteQuit
     * skips titles that had any.
     */
    public int stopsToLoad;
    /**
     * Set once offerLighter has run, so the struggle offer is not repeated for this title;
     * playEpisode clears it.
     */
    public boolean struggleOffered;
    /**
     * Elapsed-realtime time before which struggle checks wait; settleStruggle only ever moves it
     * later.
     */
    public long struggleSettleUntil;
    /**
     * URL the current subtitle shift belongs to; play drops the shift when a different URL starts,
     * unless keepSubtitleShift is set.
     */
    public String subtitleShiftFor;

    /** How far subtitles are shifted, microseconds. */
    public volatile long subtitleShiftUs;
    public SubtitleView subtitles;
    public SurfaceView surface;
    public boolean tabletop;
    /**
     * Future of the current worker job; cancelWork cancels it with interruption and clears it.
     */
    public Future<?> task;
    /**
     * Last error to describe in telemetry; playbackDetails reads its cause chain, and livePlay
     * clears it once a frame shows.
     */
    public Exception telemetryError;
    public TimelineView timeline;
    public LinearLayout titleDetails;
    /**
     * Connection speed measured for this title in Mbps; 0 means unmeasured, which makes play start
     * a check. playEpisode resets it, and offerLighter lowers it after loading trouble.
     */
    public double titleMbps;
    /**
     * Service the measurement was taken against; play checks the line again when a source of a
     * different service starts.
     */
    public ServiceId titleService;
    public PlayerTouch touch;
    public ImageView touchExit;
    public boolean touchUi;
    public boolean turnedByHand;
    public FrameLayout upNext;
    public TextView upNextCount;
    /**
     * Set when the viewer hides Up Next; showUpNext and updateTime then leave the card down for
     * this episode.
     */
    public boolean upNextDismissed;
    public LinearLayout upNextPlay;
    /**
     * Seconds left on the Up Next countdown, set to 15 by showUpNext.
     */
    public int upNextSeconds;
    public boolean upNextShown;
    public ImageView upNextThumb;
    public TextView upNextTitle;
    public UprightHold upright;
    public FrameLayout video;
    /** Container whose aspect ratio tracks the video stream. */
    public AspectRatioFrameLayout videoFrame;
    /**
     * Elapsed-realtime time set by livePlay to the tuned "watchMinutes", five minutes by default,
     * after the start; releasePlayer zeroes it.
     */
    public long watchAt;
    /**
     * Play time banked by tallyWatched in milliseconds; watchedTick is the time of the last tick,
     * or 0 after a final tally.
     */
    public long watchedMs;
    public long watchedTick;
    public int worstDrops;
    /**
     * Main-thread handler for every post in this class; onStop and onDestroy remove all of its
     * callbacks at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread for source searches, swaps and the next-episode lookup, so these run one at a
     * time in order; onDestroy shuts it down with interruption.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A single thread runs lookups one at a time in submission order: the Dolby Vision check, then
     * the note of a play cut short, then the original language.
     */
    public final ExecutorService lookups = Executors.newSingleThreadExecutor();
    /** 1 while loading, 2 while playing. */
    public int stage = 1;
    public boolean playWhenReady = true;
    /**
     * Starts ten minutes in the past so the first decoder retry passes the 600000 ms gap in
     * playbackFailed even when the clock reads under ten minutes since boot.
     */
    public long lastDecoderRetry = -600000L;
    /**
     * A new random id for each episode, made again in playEpisode; sent as playbackId with every
     * telemetry state.
     */
    public String playbackId = UUID.randomUUID().toString();
    /**
     * Control.serial() at the last search; showError retries once when the serial has changed
     * since, and -1 means no search has run yet, which skips that retry.
     */
    public long resolvedUnder = -1L;
    public int findingGen = -1;
    // Dragged position while scrubbing; -1 when not scrubbing.
    public long scrubTarget = -1L;
    /** "TV", "tablet" or "phone"; also used in the sleep card's text. */
    public String device = "TV";
    /**
     * Playback speed carried into each new player; updateTime divides the remaining time by it,
     * taking no less than 0.25.
     */
    public float speed = 1.0F;
    public final AudioFx audioFx = new AudioFx();
    public int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Duration for which outroFit was fitted, -1 before any fit; updateTime's auto-skip trusts the
     * segments only when the outro's listed end is within a minute of it.
     */
    public long outroFor = -1L;
          // -1: no scrub in progress
    public String skipShowing = "";
    /**
     * Keys of auto-skips already done, as kind plus span start, and of bubbles dismissed with
     * Back, prefixed with "hide:"; loadSegments clears it for each title.
     */
    public final HashSet<String> skipDone = new HashSet<>();
    /**
     * Display mode id asked of the window, -1 when none; finish sets the preferred mode back to 0
     * when one was asked.
     */
    public int modeRequested = -1;
    /**
     * Frame rate measured from frame times, -1 until a measurement gives a positive result.
     */
    public float sessionFps = -1.0F;
    /**
     * Frame timestamps gathered during measurement; guarded by synchronizing on the list itself.
     */
    public final ArrayList frameTimes = new ArrayList<>();
    /**
     * Image URL for the loader and error backdrops, chosen in bindTitle; empty skips loading them.
     */
    public String heroArt = "";
    /**
     * bumpOsd posts this six seconds out while the player is playing.
     */
    public final Runnable hideOsd = new PlayerTask(this, 22);
    public final Runnable commitScrub = this::commitScrub;
    /**
     * Re-posts itself every half second until its callbacks are removed in onStop or onDestroy.
     */
    public final Runnable tick = new PlaybackTicker(this, 2);
    /**
     * Receives fold layout changes; watchFolds adds it in onStart and removes it in onStop on
     * touch devices.
     */
    public final FoldListener foldListener = new FoldListener(0, this);

    // Closes a kept-alive player that has sat paused too long.
    public final Runnable idleExit =
            () -> {
                // mediaChanged posts this 30 minutes out whenever a kept-alive player is paused;
                // onStart removes it when the viewer comes back.
                if (this.keptAlive && this.player != null && !this.player.getPlayWhenReady()) finish();
            };
    /**
     * Posted by mediaChanged while a kept-alive player plays behind the lock screen; onStart
     * removes it.
     */
    public final Runnable lockTick = new PlaybackTicker(this, 3);
    /**
     * Labels of the control pills, collected only in the touch layout.
     */
    public final ArrayList<TextView> pillLabels = new ArrayList<>();
    /**
     * Window insets; say uses the left or right value to keep notices clear of them.
     */
    public final Rect insets = new Rect();
    /**
     * Both formats take the default locale when the activity is created, so a locale change later
     * keeps the old one.
     */
    public final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
    public final SimpleDateFormat endsFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /** Back actions of the nested panels; empty at the root. */
    public final ArrayDeque<Runnable> panelStack = new ArrayDeque<>();
    /**
     * Source list filter: "all", "4k", "1080" or "ready", matching the chip keys; fillSources
     * treats any other value as all.
     */
    public String filter = "all";
    /**
     * Counts fillSources reports as hidden: [0] theater recordings and fakes, [1] releases the
     * streaming service blocked.
     */
    public int[] hiddenCounts = new int[2];
    /**
     * -1 until a frame-drop baseline is taken; settleStruggle and playEpisode put it back to -1.
     */
    public int dropBaseline = -1;
    /**
     * Times of recent rebuffers; offerLighter reports its size and clears it after a swap, as does
     * playEpisode.
     */
    public final ArrayDeque<Long> rebuffers = new ArrayDeque<>();
    public final AtomicLong loadedBytes = new AtomicLong();
    /**
     * Transfer listener set on the HTTP source in play, so every stream read goes through it.
     */
    public final TransferTimer speedProbe = new TransferTimer(this);
    /**
     * Per-second loading readings across the film, guarded by synchronizing on the object;
     * playEpisode replaces it for each episode after learnFilmLine has read it.
     */
    public volatile FilmLine filmLine = new FilmLine();
    // False once the connection figure is only an estimate rather than a measured one.
    public boolean titleSteady = true;
    /**
     * play posts it 50 ms after a check starts; finishLineCheck and releasePlayer remove it.
     */
    public final PlaybackTicker lineTick = new PlaybackTicker(this, 1);
    /**
     * Control listeners may fire off the main thread, so every change is moved onto the UI thread
     * before ControlTask touches views.
     */
    public final Control.ChangeListener onControl = (control, booted) -> runOnUiThread(new ControlTask(this, false, 0));
    public final Runnable hideNote = new PlayerTask(this, 25);
    /**
     * sleepNow posts this a minute out; keepWatching removes it.
     */
    public final Runnable sleepExit = new PlayerTask(this, 26);
    /**
     * Where to resume after a mode hold, -1 for the current position; releaseModeHold resets it.
     */
    public long holdFrom = -1L;

    /** Pauses and flags the playing video when its format breaks the playback preferences. */
    final void enforceFormat() {
        // Checks the live video format against the playback preferences and pauses the player with
        // a logged reason when the height, width, HDR or codec rule is broken.
        ExoPlayer player = this.player;
        // Runs at most once per stream: rejectingFormat stays set until play starts the next one.
        if (player != null && !rejectingFormat) {
            Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                PlaybackPreferences preferences = prefs.playbackPreferences();
                String sampleMimeType = videoFormat.sampleMimeType;
                boolean hdr;
                // Dolby Vision, and PQ or HLG transfers, all count as HDR here.
                if ("video/dolby-vision".equals(sampleMimeType)) {
                    hdr = true;
                } else {
                    ColorInfo colorInfo = videoFormat.colorInfo;
                    // 6 = PQ (ST 2084), 7 = HLG
                    hdr = colorInfo != null && (colorInfo.colorTransfer == 6 || colorInfo.colorTransfer == 7);
                }
                // Height is checked first, then width, then HDR, then codec; the first broken rule
                // names the reason.
                int maxResolution = preferences.maxResolution;
                String reason;
                if (videoFormat.height > maxResolution) {
                    reason = "height_limit";
                } else if (videoFormat.width > Math.ceil(maxResolution * 256.0 / 135.0)) {
                    reason = "width_limit";
                } else if (!preferences.allowHdr && hdr) {
                    reason = "hdr_disabled";
                } else if (sampleMimeType != null) {
                    // "hevc_only" also accepts Dolby Vision, "avc_only" accepts only AVC, and any
                    // other mode rejects nothing, as does a missing MIME type.
                    String codecMode = preferences.codecMode;
                    if ("hevc_only".equals(codecMode) && !sampleMimeType.equals("video/hevc")
                            && !sampleMimeType.equals("video/dolby-vision")) {
                        reason = "hevc_only";
                    } else if ("avc_only".equals(codecMode) && !sampleMimeType.equals("video/avc")) {
                        reason = "avc_only";
                    } else {
                        reason = "";
                    }
                } else {
                    reason = "";
                }
                // An empty reason means the format passed and nothing changes.
                if (!reason.isEmpty()) {
                    Telemetry.count("play.rejected.format");
                    rejectingFormat = true;
                    ExoPlayer rejected = this.player;
                    // While loading (stage 1) the player is remembered as meant to play, so a
                    // later start plays even though playback never began.
                    playWhenReady = rejected.getPlayWhenReady() || stage == 1;
                    this.player.pause();
                    // The log line is posted and written only if the same player is still current
                    // by then.
                    handler.post(() -> {
                        if (this.player == rejected) {
                            Log.w("DalneviaPlayer", "video format rejected: " + reason);
                        }
                    });
                }
            }
        }
    }

    /** Ends the connection check and, when it helps, moves playback to a version that suits the line. */
    final void finishLineCheck() {
        // Ends a connection check: clears its state first so a second call does nothing and no
        // more ticks run, settles on a rate, records it for the title and, when a version fits the
        // line better, swaps to it under the film.
        if (checkingLine) {
            LineCheck check = lineCheck;
            checkingLine = false;
            lineCheck = null;
            handler.removeCallbacks(lineTick);
            double mbps;
            if (check != null) {
                // Without a check the rate is 0, which skips every note and switch below.
                mbps = check.mbps();
            } else {
                mbps = 0.0;
            }
            boolean steady = check == null || check.steady();
            // A thorough check also takes the median of its last steadyCount settled readings and
            // keeps the larger figure: settled 40, 42, 50, 55 with steadyCount 3 gives 42, 50, 55
            // and a median of 50.
            if (check != null && check.thorough) {
                List settled = check.settled();
                int steadyCount = check.steadyCount;
                double settledMedian;
                // Fewer settled readings than steadyCount contribute 0, so the plain rate stands.
                if (settled.size() < steadyCount) {
                    settledMedian = 0.0;
                } else {
                    ArrayList tail = new ArrayList(settled.subList(settled.size() - steadyCount, settled.size()));
                    Collections.sort(tail);
                    settledMedian = LineCheck.median(tail);
                }
                mbps = Math.max(mbps, settledMedian);
                // Only counts that the thorough figure found no better version; the real search
                // comes below.
                if (suitedVersion(playingSource(), mbps, steady) == null) {
                    Telemetry.count("play.line.thoroughKept");
                }
            }
            SourceEngine.Source source = playingSource();
            // A positive reading becomes the title's connection figure, tied to the playing
            // service so play measures again when another service plays.
            if (mbps > 0.0) {
                titleMbps = mbps;
                titleSteady = steady;
                titleService = source != null ? source.service : null;
                // The last argument is true only for a check that was not off and was full, ample,
                // or had fewer than two settled readings.
                if (prefs.noteLine(mbps, steady,
                        check != null && !check.off
                        && (check.full || check.ample || check.settled().size() < 2))) {
                    lineNotedThisFilm = true;
                }
                long checkMs = SystemClock.elapsedRealtime() - checkStartedAt;
                Log.i("DalneviaPlayer",
                        String.format(Locale.US,
                        "connection %.1f Mbps%s, %.2f s from the first byte (%d ms waiting for it)",
                        mbps, steady ? "" : " (unsteady)", check.slices.size() * 250L / 1000.0,
                        firstByteAt - firstRequestAt));
                Telemetry.time(checkMs, "play.lineCheck");
                if (firstRequestAt > 0L && firstByteAt > firstRequestAt) {
                    Telemetry.time(firstByteAt - firstRequestAt, "play.firstByte");
                }
                Telemetry.count(steady ? "play.line.steady" : "play.line.unsteady");
                // Bucketed for counting: 37.5 Mbps lands in "25to50", 200 in "over200".
                Telemetry.count("play.line."
                        .concat(mbps < 10.0 ? "under10"
                        : mbps < 25.0 ? "10to25"
                        : mbps < 50.0 ? "25to50" : mbps < 100.0 ? "50to100" : mbps < 200.0 ? "100to200" : "over200"));
            }
            SourceEngine.Source better;
            if (mbps > 0.0) {
                // suitedVersion returns a same-service cached version only when the playing one
                // doesn't fit this rate.
                better = suitedVersion(source, mbps, steady);
            } else {
                better = null;
            }
            boolean sharper;
            // Early in playback, look for a sharper cached version from the same service that fits the line.
            if (better == null && mbps > 0.0 && (stage == 1
                    || shownAt > 0L && SystemClock.elapsedRealtime() - shownAt < 20000L)) {
                // Only when the source was not chosen by hand and no lighter swap has been made
                // yet, so this never undoes offerLighter.
                if (source != null && (session.chosen == null || autoChosen)
                        && autoSwitches <= 0) {
                    long duration;
                    if (player != null) {
                        duration = player.getDuration();
                    } else {
                        duration = 0L;
                    }
                    double runtimeMinutes;
                    // Runtime in minutes from the player, else from the catalog's seconds:
                    // 7,200,000 ms gives 120, as does a catalog duration of 7200.
                    if (duration > 0L) {
                        runtimeMinutes = duration / 60000.0;
                    } else {
                        CatalogItem item = session.item;
                        if (item != null) {
                            double itemDuration = item.duration;
                            if (itemDuration > 0.0) {
                                runtimeMinutes = itemDuration / 60.0;
                            } else {
                                runtimeMinutes = 0.0;
                            }
                        } else {
                            runtimeMinutes = 0.0;
                        }
                    }
                    // Without a runtime the preferences can't be sized, so no candidate is
                    // considered.
                    if (runtimeMinutes > 0.0) {
                        PlaybackPreferences preferences = prefs.playbackPreferences().forRuntime(runtimeMinutes)
                                .withConnection(mbps, steady);
                        long sizeBytes = (long) source.sizeBytes;
                        String description = source.description;
                        PlaybackPreferences.Rank rank = preferences.rank(sizeBytes, description);
                        // A candidate must beat the current resolution, be cached, compatible, of
                        // the same service, of known size, not failed lately, fit the preferences,
                        // and not be a pre-release replacing a release; the highest score above
                        // the current rank wins.
                        int resolution = PlaybackPreferences.resolution(description);
                        Iterator iterator = session.sources.iterator();
                        int bestScore = rank.score;
                        better = null;
                        while (iterator.hasNext()) {
                            SourceEngine.Source candidate = (SourceEngine.Source) iterator.next();
                            if (candidate != source && candidate.compatible && candidate.cached
                                    && candidate.service == source.service) {
                                double candidateSize = candidate.sizeBytes;
                                if (!(candidateSize <= 0.0) && !SourceEngine.failedRecently(session.item, candidate)) {
                                    String candidateDescription = candidate.description;
                                    if (PlaybackPreferences.resolution(candidateDescription) > resolution) {
                                        long candidateBytes = (long) candidateSize;
                                        if (!preferences.fits(candidateBytes, candidateDescription)) {
                                            continue;
                                        }
                                        PlaybackPreferences.Rank candidateRank =
                                                preferences.rank(candidateBytes, candidateDescription);
                                        if (candidateRank.preRelease && !rank.preRelease) {
                                            continue;
                                        }
                                        int candidateScore = candidateRank.score;
                                        if (candidateScore > bestScore) {
                                            bestScore = candidateScore;
                                            better = candidate;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        better = null;
                    }
                } else {
                    better = null;
                }
                // sharper is true only when this loop found the version; one from suitedVersion is
                // treated as lighter.
                sharper = better != null;
            } else {
                sharper = false;
            }
            if (better == null) {
                if (mbps > 0.0) {
                    Telemetry.count("play.line.kept");
                }
            } else {
                // Counted by direction, then logged with its quality and size in GB.
                Telemetry.count(sharper ? "play.line.better" : "play.line.lighter");
                Log.i("DalneviaPlayer",
                        new StringBuilder("for this connection: ").append(sharper ? "a sharper" : "another")
                        .append(" version, ").append(better.quality)
                        .append(String.format(Locale.US, " %.1f GB", Double.valueOf(better.sizeBytes / 1E09)))
                        .toString());
                // swapUnderFilm may still decline, for example while a panel is open or playback
                // is paused.
                swapUnderFilm(better,
                        sharper
                        ? "4K".equals(better.quality) ? "Switching to 4K\u2026" : "Switching to a sharper source\u2026"
                        : "Switching to a source that suits your connection\u2026");
            }
        }
    }

    /** Stops playback when the stream is far shorter than the title's runtime (a clip, not the film). */
    final boolean rejectClip() {
        // Callers must have a player; the duration may be TIME_UNSET before the stream's length is
        // known, which skips the check.
        long duration = player.getDuration();
        // Checked only while loading or while the first line check still runs, and at most once
        // per stream.
        if ((stage == 1 || stage == 2 && checkingLine) && !rejectingFormat
                && duration != C.TIME_UNSET) {
            long minimum = 0L;
            if (duration > 0L && Control.flag("clipCheck")) {
                JSONObject card = session.card;
                // Share of the listed runtime that must be present, tuned within 0.1 to 0.9,
                // default 0.5.
                double share = Control.tune("clipShare", 0.5, 0.1, 0.9);
                long filmMinutes = Control.tune("clipFilmMinutes", 0L, 0L, 90L);
                int runtime = card.optInt("episode".equals(card.optString("type")) ? "episodeRuntime" : "runtime");
                // With a listed runtime the minimum is that share of it: runtime 100 and share 0.5
                // give 3,000,000 ms, so a 40-minute stream is stopped.
                if (runtime > 0) {
                    minimum = (long) (runtime * 60000L * share);
                } else if (!"episode".equals(card.optString("type"))) {
                    minimum = filmMinutes * 60000L;
                } else {
                    // An episode without its own runtime uses a quarter of the show runtime,
                    // capped at eight minutes, and only for a positive season: runtime 44 gives
                    // 660,000 ms, capped to 480,000.
                    int showRuntime = card.optInt("runtime");
                    if (card.optInt("season") > 0 && showRuntime > 0) {
                        minimum = Math.min((long) (showRuntime * 60000L * 0.25), 480000L);
                    }
                }
                if (duration < minimum) {
                    rejectingFormat = true;
                    ExoPlayer rejected = player;
                    rejected.pause();
                    // Rounded minutes, at least 1, so a 25-second clip reads "only 1 min".
                    long minutes = Math.max(1L, Math.round(duration / 60000.0));
                    String kind;
                    if (isEpisode()) {
                        kind = "episode";
                    } else {
                        kind = "film";
                    }
                    Telemetry.count("play.rejected.clip");
                    Recs.push(this, "errors",
                            osdTitle.getText() + ": only " + minutes + " min, not the full " + kind);
                    handler.post(() -> {
                        if (player == rejected) {
                            Log.w("DalneviaPlayer", "only " + minutes + " min of the " + kind + " available");
                        }
                    });
                    // True tells the caller playback was stopped.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Display name for an audio MIME type; an unknown or missing type gives "", which callers skip
     * or count as other.
     */
    public static String audioCodec(Format format) {
        String sampleMimeType = format.sampleMimeType;
        if (sampleMimeType == null) {
            sampleMimeType = "";
        }
        switch (sampleMimeType) {
            case "audio/eac3-joc":
                return "DOLBY ATMOS";
            case "audio/vnd.dts":
                return "DTS";
            case "audio/mp4a-latm":
                return "AAC";
            case "audio/ac3":
                return "DOLBY DIGITAL";
            case "audio/eac3":
                return "DOLBY DIGITAL+";
            case "audio/flac":
                return "FLAC";
            case "audio/mpeg":
                return "MP3";
            case "audio/opus":
                return "OPUS";
            case "audio/vnd.dts.hd":
                return "DTS-HD";
            case "audio/true-hd":
                return "DOLBY TRUEHD";
            default:
                return "";
        }
    }

    /**
     * Channel layout label: 1 is Mono, 2 Stereo, 6 is 5.1, 8 is 7.1, any other positive count "N
     * ch", and 0 or less "".
     */
    public static String channels(int count) {
        if (count != 1) {
            if (count != 2) {
                if (count != 6) {
                    if (count != 8) {
                        return count > 0 ? count + " ch" : "";
                    }
                    return "7.1";
                }
                return "5.1";
            }
            return "Stereo";
        }
        return "Mono";
    }

    /** Whole days since a yyyy-MM-dd date, or -1 when it can't be read. */
    public static long daysSince(String date) {
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The difference is divided as longs, truncating toward zero: 36 hours ago gives 1,
            // and a date less than a day ahead also gives 0. Any parse failure gives -1.
            return (System.currentTimeMillis() - format.parse(date).getTime()) / 86400000L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Joins the non-empty parts: (" · ", "2019", "", "2h 1m") gives "2019 · 2h 1m"; all empty or
     * null gives "".
     */
    public static  String join(String sep, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(sep);
            out.append(part);
        }
        return out.toString();
    }

    /**
     * A date in yyyy-MM-dd becomes a spelled-out English date; anything that doesn't parse is
     * returned as given.
     */
    public static  String longDate(String iso) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
            return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(d);
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Classifies where a source came from for telemetry: the two providers checked first get their
     * own labels, a provider starting "Your " is "library", a label matching an addon in the plain
     * or debrid list is "addon", and the rest, including an empty provider, is "index". No source
     * or provider gives null.
     */
    public static  String origin(SourceEngine.Source s) {
        if (s == null || s.provider == null) return null;
        String p = s.provider;
        if (p.equals("Torrentio")) return "torrentio";
        if (p.equals("EZTV")) return "eztv";
        if (p.startsWith("Your ")) return "library";

        ReentrantLock gate = SourceEngine.RD_GATE;
        if (!p.isEmpty()) {
            boolean[] debrid = {false, true};
            for (boolean d : debrid) {
                ArrayList<SourceEngine.Addon> list = SourceEngine.addons(d);
                for (SourceEngine.Addon a : list) {
                    if (a.label.equals(p)) return "addon";
                }
            }
        }
        return "index";
    }

    /**
     * Minutes as "2h 15m" from 135, "45m" from 45 and "2h 0m" from 120; 0 or less gives "".
     */
    public static  String runtime(int m) {
        if (m <= 0) return "";
        return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
    }

    /**
     * Season 0 holds specials.
     */
    public static  String seasonName(int number) {
        return number == 0 ? "Specials" : "Season " + number;
    }

    /** Signed offset such as {@code +120 ms} or {@code −1.5 s}; "None" at zero. */
    public static  String offsetLabel(int ms, boolean subtitles) {
        // Subtitles show seconds, whole when possible: 1500 gives "+1.5 s" and -2000 gives "−2 s";
        // audio shows milliseconds, 250 giving "+250 ms". The minus is the typographic sign, one
        // character, which syncDetail relies on.
        int a = Math.abs(ms);
        String magnitude = subtitles
                ? (a % 1000 == 0 ? Integer.toString(a / 1000) : java.lang.Double.toString(a / 1000.0)) + " s"
                : a + " ms";

        return ms == 0 ? "None" : (ms < 0 ? "\u2212" : "+") + magnitude;
    }

    /**
     * Readable error text with credentials masked: bearer tokens, http, https, magnet and file
     * addresses, and key or token assignments are hidden, then the text is cut to 420 characters
     * with an ellipsis. A missing or blank message gives a generic connection line.
     */
    public static  String safeMessage(Throwable ex) {
        String text = ex.getMessage();
        if (text == null || text.trim().isEmpty()) {
            return "The connection couldn’t be completed. Check your network and try again.";
        }
        text = text.replaceAll("(?i)Bearer\\s+[^\\s,;]+", "Bearer [hidden]");
        
        // Addresses are masked before the key patterns, so a query string goes with its address.
        text = text.replaceAll("(?i)(?:https?://|magnet:|file://)\\S+", "[address hidden]");
        text = text.replaceAll("(?i)(authorization|access_token|refresh_token|api[_-]?key|token)\\s*[:=]\\s*[^\\s,;]+", "$1=[hidden]");
        return text.length() > 420 ? text.substring(0, 420) + "…" : text;
    }

    /**
     * offsetLabel's sign is dropped and said in words: -250 for sound gives "Sound 250 ms
     * earlier", 1500 for subtitles "Subtitles 1.5 s later"; 0 gives the in-sync text.
     */
    public static  String syncDetail(int value, boolean subtitles) {
        if (value == 0) return subtitles ? "As in the file" : "In sync";
        return (subtitles ? "Subtitles " : "Sound ") + offsetLabel(value, subtitles).substring(1)
                + (value < 0 ? " earlier" : " later");
    }

    /**
     * Loader summary of the sources: 12 compatible, 3 of them 4K or 8K and 5 cached, give "12
     * sources found · 3 in 4K · 5 ready to stream"; none compatible yet gives a count with
     * "checking compatibility", and an empty list "".
     */
    public static  String versionsLine(List<SourceEngine.Source> sources) {
        int found = 0, uhd = 0, instant = 0;
        for (SourceEngine.Source v : sources) {
            if (!v.compatible) continue;
            found++;
            if ("4K".equals(v.quality) || "8K".equals(v.quality)) uhd++;
            if (v.cached) instant++;
        }
        if (found == 0) return sources.isEmpty() ? ""
                : sources.size() + (sources.size() == 1 ? " source" : " sources") + " found · checking compatibility";
        return found + (found == 1 ? " source" : " sources") + " found"
                + (uhd > 0 ? " · " + uhd + " in 4K" : "")
                + (instant > 0 ? " · " + instant + " ready to stream" : "");
    }

    /**
     * Short codec name; Dolby Vision shows as HEVC, and an unlisted type drops "video/" and is
     * upper-cased, so "video/mpeg2" gives "MPEG2". null gives "".
     */
    public static  String videoCodec(String mime) {
        if (mime == null) return "";
        switch (mime) {
            case MimeTypes.VIDEO_H265: return "HEVC";
            case MimeTypes.VIDEO_DOLBY_VISION: return "HEVC";
            case MimeTypes.VIDEO_AV1: return "AV1";
            case MimeTypes.VIDEO_H264: return "H.264";
            case MimeTypes.VIDEO_VP9: return "VP9";
            default: return mime.replace("video/", "").toUpperCase(Locale.US);
        }
    }

    /** Frame rate label; the NTSC rates keep their fractions. */
    public static  String fpsLabel(float fps) {
        // The three fractional broadcast rates match within 0.01; otherwise a rate within 0.01 of
        // a whole number gives the integer (25.0 gives "25") and others get two decimals, 47.952
        // giving "47.95".
        if (Math.abs(fps - 23.976f) < 0.01f) return "23.976";
        if (Math.abs(fps - 29.97f) < 0.01f) return "29.97";
        if (Math.abs(fps - 59.94f) < 0.01f) return "59.94";
        return Math.abs(fps - Math.round(fps)) < 0.01f
                ? Integer.toString(Math.round(fps)) : String.format(Locale.US, "%.2f", fps);
    }

    /**
     * True while a player activity exists and is not finishing.
     */
    public static  boolean open() {
        WeakReference<NativePlaybackActivity> ref = live;
        NativePlaybackActivity a = ref == null ? null : ref.get();
        return a != null && !a.isFinishing();
    }

    /**
     * Runs on the worker after a control change: drops the releases the new rules block from the
     * shown sources and, when any went, gives the live player the shorter list to pick from.
     */
    public static void offerPick(List<SourceEngine.Source> shown) {
        // Keeps the sources whose names are not blocked under the new rules.
        ArrayList<SourceEngine.Source> kept = new ArrayList<>();
        for (SourceEngine.Source s : shown) if (!SourceEngine.blockedName(s.name)) kept.add(s);
        NativePlaybackActivity a = live == null ? null : live.get();
        // Nothing to do without a live player or when no source was dropped.
        if (a == null || kept.size() == shown.size()) return;
        a.handler.post(() -> {
            // Only while the same list is still the session's.
            if (!a.active || a.session.sources != shown) return;
            a.session.sources = Collections.unmodifiableList(kept);
            // Rebuilds the picker only if it is open, leading with it while still loading.
            if (a.panel.open) a.sourcesPanel(a.session.sources, a.stage == 1);
        });
    }

    /**
     * Next aired episode after current in the same run: specials only follow specials and regular
     * seasons only regular ones, in listed order. The last episode, an unaired next one, or no
     * match gives null, while a missing "aired" counts as aired; a season block without "episodes"
     * throws.
     */
    public static @Nullable  JSONObject nextEpisode(JSONObject meta, JSONObject current) throws JSONException {
        JSONArray seasons = meta.optJSONArray("seasons");
        if (seasons == null) return null;
        
        ArrayList<JSONObject> order = new ArrayList<>();
        boolean specials = current.optInt("season") == 0;
        for (int s = 0; s < seasons.length(); s++) {
            JSONObject block = seasons.getJSONObject(s);
            if ((block.optInt("number") == 0) != specials) continue;
            JSONArray list = block.getJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) order.add(list.getJSONObject(e));
        }
        // Stops one short of the end, since the last episode has no next.
        for (int position = 0; position < order.size() - 1; position++) {
            JSONObject row = order.get(position);
            if (row.optInt("season") != current.optInt("season")
                    || row.optInt("episode") != current.optInt("episode")) continue;
            JSONObject next = order.get(position + 1);
            return next.optBoolean("aired", true) ? next : null;
        }
        return null;
    }

    /** Centres the view, or with a positive roof centres it within the top {@code roof} pixels. */
    public static  void inPicture(View tile, int roof) {
        // With roof 400 and a 100-pixel tall tile the top margin is 150; this uses the layout
        // height, so it centres only a tile with a fixed height.
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) tile.getLayoutParams();
        if (roof > 0) {
            box.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            box.topMargin = (roof - box.height) / 2;
        } else {
            box.gravity = Gravity.CENTER;
            box.topMargin = 0;
        }
        tile.setLayoutParams(box);
    }

    /** Rebuilds the voice boost / stable volume effect; false when the device refused it. */
    public final boolean applyAudioFx() {
        // Returns true when no player exists or nothing needed building; false only when the
        // device refused the effect.
        ExoPlayer player = this.player;
        boolean applied = true;
        if (player != null) {
            int sessionId = player.getAudioSessionId();
            boolean voice = prefs.getBoolean("voice_boost", false);
            boolean stable = prefs.getBoolean("stable_volume", false);
            AudioFx fx = this.audioFx;
            // The old effect is released every time, so turning both switches off removes it.
            fx.release();
            // Effects are built only from Android 9, with a real audio session and at least one
            // switch on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (sessionId > 0 && (voice || stable)) {
                    try {
                        AudioEffect effect = AudioFx.build(sessionId, voice, stable);
                        fx.fx = effect;
                        effect.setEnabled(true);
                        fx.voice = voice;
                        fx.stable = stable;
                    } catch (Throwable e) {
                        Log.w("DalneviaPlayer", "audio effect refused: " + e);
                        fx.release();
                        applied = false;
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Applies the subtitle style and size settings to the subtitle view; both settings fall back
     * to defaults when missing.
     */
    public final void applySubtitleStyle() {
        if (subtitles == null) return;
        String style = prefs.getString("subtitle_style", "outline");
        // Only the "box" style gets a background colour; the edge type follows the style name,
        // none for any other value.
        int background = style.equals("box") ? -1291845632 : 0;
        int edge = style.equals("outline") ? CaptionStyleCompat.EDGE_TYPE_OUTLINE
                : style.equals("shadow") ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW : CaptionStyleCompat.EDGE_TYPE_NONE;
        subtitles.setStyle(new CaptionStyleCompat(-1, background, 0, edge, -436207616, Ui.semibold));
        String size = prefs.getString("subtitle_size", "medium");
        float scale;
        switch (size) {
            case "xlarge": scale = 1.45F; break;
            case "large": scale = 1.2F; break;
            case "small": scale = 0.85F; break;
            default: scale = 1.0F; break;
        }
        // Embedded styles and sizes from the file are ignored so these settings win.
        subtitles.setApplyEmbeddedStyles(false);
        subtitles.setApplyEmbeddedFontSizes(false);
        // Text size is a fraction of the view height: "large" gives 1.2 × 0.0533, about 0.064.
        subtitles.setFractionalTextSize(scale * 0.0533F);
    }

    /**
     * A half-folded device follows the user's rotation, sideways forces landscape by sensor, an
     * upright hold forces portrait, and otherwise any orientation is allowed; the checks run in
     * that order.
     */
    public final void applyTurn() {
        int orientation;
        if (halfFolded) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else if (sideways) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            UprightHold hold = this.upright;
            orientation = hold != null && hold.held
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Lists the audio delays with the current one marked; each row hands its delay to a SleepTask.
     */
    public final void audioSyncPanel() {
        Telemetry.count("player.menu.audioSync");
        // Current delay in milliseconds, for matching a row.
        int current = (int) (audioDelayUs / 1000L);
        panel.begin(osdTitle.getText().toString(), "Audio sync",
                "When voices don't match lips. Kept for everything you watch on this device.");
        for (int delay : AUDIO_DELAYS) {
            panel.option(offsetLabel(delay, false), syncDetail(delay, false), delay == current,
                    new SleepTask(this, delay, 2));
        }
        openPanel();
    }

    /**
     * Writes the current card's names into the controls, the recent list, the media session and
     * the loader, and picks the backdrop art.
     */
    public final void bindTitle() {
        JSONObject card = session.card;
        boolean episode = isEpisode();
        // Episodes show the show's name, falling back to the card title; the code reads like
        // "S2:E5".
        String name = episode ? card.optString("show", card.optString("title")) : card.optString("title");
        String code = episode ? "S" + card.optInt("season") + ":E" + card.optInt("episode") : "";
        osdTitle.setText(name);

        String profile = library.profile();
        String id = titleId();
        String words = titleWords();
        // Moves this title to the end of the profile's recent list, which holds eight at most.
        synchronized (Recent.class) {
            if (id != null && words != null && !words.isEmpty()) {
                Iterator rows = Recent.titles.descendingIterator();
                int others = 0;
                while (rows.hasNext()) {
                    JSONObject row = (JSONObject) rows.next();
                    // Walks newest to oldest: this title's old row goes, and once seven other rows
                    // of this profile are counted the rest go too, so with the new row at most
                    // eight remain. The id test comes first, so a removed duplicate is not
                    // counted.
                    if (profile.equals(row.optString("profile")) && (id.equals(row.optString("id")) || ++others >= 8)) {
                        rows.remove();
                    }
                }
                Recent.titles.addLast(Recent.of("profile", profile, "id", id, "title", words));
                Recent.dirty = true;
            }
        }

        osdSub.setText(episode ? code + "  ·  " + card.optString("title")
                : join(" · ", card.optString("year"), runtime(card.optInt("runtime"))));

        PlayerSession media = this.media;
        if (media != null) {
            String line = episode ? code.replace(":", " · ") + " · " + card.optString("title") : card.optString("year");
            media.title = name == null ? "" : name;
            media.subtitle = line == null ? "" : line;
            media.lastDuration = -2L;
            media.update();
            if (media.shown) {
                Notification notification = media.notification();
                // Id 7 is also the id mediaChanged posts under when the service is refused, so the
                // shown notification is replaced.
                media.notifications.notify(7, notification);
            }
        }

        // Overline reads "S2  ·  E5" for an episode, "MOVIE" otherwise.
        loaderOverline.setText(episode ? code.replace(":", "  ·  ") : "MOVIE");
        loaderTitle.setText(name);
        loaderTitle.setVisibility(View.VISIBLE);
        loaderSub.setText(episode ? card.optString("title")
                : join(" · ", card.optString("year"), runtime(card.optInt("runtime"))));
        // The logo stays hidden until its image is set, and is hidden again if the load fails,
        // leaving the title text.
        loaderLogo.setAlpha(0.0F);
        String logo = card.optString("logo");
        if (!logo.isEmpty()) {
            images.request(loaderLogo, Collections.singletonList(logo), false, applied -> loaderLogo.setAlpha(applied ? 1.0F : 0.0F));
        }
        // An episode with a still prefers the backdrop; heroArt then falls back to the still when
        // no backdrop exists.
        String art = episode && !card.optString("still").isEmpty()
                ? card.optString("backdrop", card.optString("still")) : card.optString("backdrop");
        heroArt = art.isEmpty() ? card.optString("still") : art;
        loadHero();
        episodesButton.setVisibility(episode ? View.VISIBLE : View.GONE);
    }

    /** Restarts the countdown that hides the on-screen controls while playing. */
    public final void bumpOsd() {
        handler.removeCallbacks(hideOsd);
        ExoPlayer player = this.player;
        // Paused controls stay up, since no hide is scheduled.
        if (player != null && player.isPlaying()) {
            handler.postDelayed(hideOsd, 6000L);
        }
    }

    /**
     * Adds a focusable text button, with an icon when icon is not 0, to row; its tag holds the
     * label view, which is how skipText is reached later.
     */
    public final LinearLayout button(LinearLayout row, String label, int icon, boolean primary, Runnable action) {
        LinearLayout button = Ui.row(this, Gravity.CENTER);
        button.setPadding(Ui.dp(this, 22.0F), 0, Ui.dp(this, 24.0F), 0);
        button.setFocusable(true);
        IconDrawable glyph;
        if (icon == 0) {
            glyph = null;
        } else {
            glyph = new IconDrawable(icon, -723205);
        }
        if (glyph != null) {
            ImageView image = new ImageView(this);
            image.setImageDrawable(glyph);
            button.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 20.0F), Ui.dp(this, 20.0F)));
        }
        TextView text = Ui.line(this, label, 16.0F, Ui.semibold, -723205);
        if (glyph != null) {
            text.setPadding(Ui.dp(this, 10.0F), 0, 0, 0);
        }
        button.addView(text);
        GradientDrawable focusedBg = Ui.round(Ui.dp(this, 10.0F), -723205);
        GradientDrawable restingBg = Ui.round(Ui.dp(this, 10.0F), primary ? 872415231 : 536870911);
        button.setBackground(restingBg);
        // Focus swaps the background and flips the icon and text colours.
        button.setOnFocusChangeListener((v, focused) -> {
            v.setBackground(focused ? focusedBg : restingBg);
            if (glyph != null) glyph.setTint(focused ? -16777216 : -723205);
            text.setTextColor(focused ? -16777216 : -723205);
        });
        button.setOnClickListener(v -> action.run());
        if (touchUi) {
            KeptFile.pressable(button, Ui.dp(this, 10.0F));
        }
        button.setTag(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 50.0F));
        params.rightMargin = Ui.dp(this, 12.0F);
        row.addView(button, params);
        return button;
    }

    /**
     * Drops a pending scrub without seeking; the timeline and labels return to the real position.
     * The pending commit is removed even when no scrub is in progress.
     */
    public final void cancelScrub() {
        handler.removeCallbacks(commitScrub);
        if (scrubTarget < 0L) return;
        scrubTarget = -1L;
        timeline.scrub(-1L);
        updateTime();
    }

    /** Invalidates pending work and stops any running source lookup. */
    public final void cancelWork() {
        // Bumping first makes results already posted by the old job fail their generation check.
        generation++;
        StreamResolver current = this.resolver;
        if (current != null) {
            current.cancelled = true;
            SourceEngine engine = current.engine;
            if (engine != null) {
                engine.cancel();
            }
            this.resolver = null;
        }
        Future<?> pending = this.task;
        if (pending != null) {
            // Cancelling with interruption interrupts the worker thread if the job is running.
            pending.cancel(true);
            this.task = null;
        }
    }

    /** Small pill; its tag holds the key and the focused, selected and resting backgrounds. */
    public final TextView chip(String label, String key, Runnable action) {
        // Makes a filter chip; key is null for chips that never show as selected.
        TextView chip = Ui.line(this, label, 12.0F, Ui.semibold, -1193088778);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui.dp(this, 11.0F), 0, Ui.dp(this, 11.0F), 0);
        chip.setFocusable(true);
        // Tag order is key, focused, selected, resting background, as paintChip reads it.
        chip.setTag(new Object[]{key, Ui.round(Ui.dp(this, 17.0F), -723205), Ui.round(Ui.dp(this, 17.0F), 738197503),
                Ui.round(Ui.dp(this, 17.0F), 318767103)});
        paintChip(chip, false);
        chip.setOnFocusChangeListener((v, focused) -> paintChip(chip, focused));
        chip.setOnClickListener(v -> action.run());
        if (touchUi) {
            KeptFile.pressable(chip, Ui.dp(this, 17.0F));
        }
        return chip;
    }

    /**
     * size is in dp; 60 and above get a larger icon inset. A click also restarts the controls'
     * hide timer.
     */
    public final ImageView circle(LinearLayout row, IconDrawable icon, int size, String description, Runnable action) {
        ImageView circle = new ImageView(this);
        circle.setImageDrawable(icon);
        circle.setContentDescription(description);
        int inset = size >= 60 ? Ui.dp(this, 18.0F) : Ui.dp(this, 14.0F);
        circle.setPadding(inset, inset, inset, inset);
        circle.setFocusable(true);
        float diameter = size;
        GradientDrawable focusedBg = Ui.round(Ui.dp(this, diameter), -723205);
        GradientDrawable restingBg = Ui.round(Ui.dp(this, diameter), 654311423);
        circle.setBackground(restingBg);
        circle.setOnFocusChangeListener((v, focused) -> {
            v.setBackground(focused ? focusedBg : restingBg);
            icon.setTint(focused ? -16777216 : -723205);
        });
        circle.setOnClickListener(v -> {
            bumpOsd();
            action.run();
        });
        if (touchUi) {
            KeptFile.pressable(circle, Ui.dp(this, diameter));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, diameter), Ui.dp(this, diameter));
        params.rightMargin = Ui.dp(this, 14.0F);
        row.addView(circle, params);
        return circle;
    }

    /** Seeks to the pending scrub position, resuming if playback was running when scrubbing began. */
    public final void commitScrub() {
        handler.removeCallbacks(commitScrub);
        long target = this.scrubTarget;
        if (target < 0L) return;
        this.scrubTarget = -1L;
        timeline.scrub(-1L);
        ExoPlayer player = this.player;
        if (player != null) {
            player.seekTo(target);
            // Resumes if playback ran when the scrub began or runs now.
            player.setPlayWhenReady(scrubResume || player.getPlayWhenReady());
        }
        updateTime();
        bumpOsd();
    }

    /**
     * Key handling in a fixed order: sleep card, Back, media keys, menu, info, captions, then the
     * loader and the playing screen. Keys handled here return true so the views don't see them.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        if (e.getAction() != KeyEvent.ACTION_DOWN) {
            // BACK is handled on key-down only; its key-up is swallowed.
            return k == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
        }
        // A sleep card owns the screen: BACK leaves, play resumes.
        if (sleepCard.getVisibility() == View.VISIBLE) {
            if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
            if (k != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    && k != KeyEvent.KEYCODE_MEDIA_PLAY) return super.dispatchKeyEvent(e);
            keepWatching();
            return true;
        }
        // Back unwinds one layer at a time: nested panel, panel, skip bubble, loading or error
        // screen, scrub, Up Next, stats, controls, then the player itself.
        if (k == KeyEvent.KEYCODE_BACK) {
            if (panel.open) {
                if (!panelStack.isEmpty()) panelStack.pop().run();
                else panel.close();
            } else if (!skipShowing.isEmpty() && skip.getVisibility() == View.VISIBLE
                    && skipButton.hasFocus() && !osdUp) {
                IntroDb.Span s = skipSpan();
                // Remembers the dismissal so updateTime keeps this bubble down.
                if (s != null) skipDone.add("hide:" + skipShowing + s.start);
                hideSkip();
            } else if (stage == 1 || stage == 3) {
                // Stage 1 is loading and stage 3 is the error screen; Back closes the player from
                // either.
                finish();
            } else if (scrubTarget >= 0) {
                cancelScrub();      // abort the scrub preview, keep current position
            } else if (upNext.getVisibility() == View.VISIBLE && upNext.hasFocus()) {
                upNextDismissed = true;
                hideUpNext();
            } else if (stats.getVisibility() == View.VISIBLE) {
                stats.setVisibility(View.GONE);
            } else if (osdUp && !touchUi) {
                setOsd(false);
            } else {
                // noteQuit records an early exit before the player goes.
                noteQuit();
                finish();
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_SPACE || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (stage == 2 && player != null) {
                togglePlay();
                if (!player.getPlayWhenReady()) setOsd(true);   // paused: show the bars
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MENU) {
            if (stage == 2 && !panel.open) morePanel();
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (nextCard != null) playNext();
            return true;
        }
        if (k == KeyEvent.KEYCODE_INFO) {
            stats.setVisibility(stats.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
            updateStats();
            return true;
        }
        if (k == KeyEvent.KEYCODE_CAPTIONS) {
            ExoPlayer p = player;
            if (p != null) {
                // Toggles from the player's own disabled set; setText also saves the choice as the
                // "subtitles" setting.
                boolean off = p.getTrackSelectionParameters()
                        .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                setText(player, null, !off);
                say(off ? "Subtitles on" : "Subtitles off");
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (stage == 2) {
                // Rewind and fast-forward jump three seek steps, 30 s with a 10-second step.
                seekBy(-prefs.seekStepMs() * 3L);
                setOsd(true);
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (stage == 2) {
                seekBy(prefs.seekStepMs() * 3L);
                setOsd(true);
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (stage == 2 && player != null) player.play();
            return true;
        }
        // Explicit pause: paused player + bars up so the play button is on screen.
        if (k == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (stage == 2 && player != null) { player.pause(); setOsd(true); }
            return true;
        }
        // While the loader is up, any other key brings its buttons forward.
        if (stage == 1 && !panel.open && loader.getVisibility() == View.VISIBLE
                && (loaderQuiet || !loader.hasFocus())) {
            // Child 0 is "Choose a source" when it shows, else child 1, the cancel button.
            if (!loader.hasFocus())
                loaderButtons.getChildAt(loaderPick.getVisibility() == View.VISIBLE ? 0 : 1)
                        .requestFocus();
            quietLoader(false);
            return true;
        }
        if (stage == 2 && !panel.open) {
            boolean navCross = k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN;
            boolean center = k == KeyEvent.KEYCODE_DPAD_CENTER
                    || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (upNext.getVisibility() == View.VISIBLE && upNext.hasFocus()) {
                return super.dispatchKeyEvent(e);   // Up Next handles its own keys
            }
            if (center && skip.getVisibility() == View.VISIBLE && skipButton.hasFocus()) {
                return super.dispatchKeyEvent(e);
            }
            if (!osdUp) {
                if (center) {
                    if (e.getRepeatCount() == 0) { setOsd(true); playButton.requestFocus(); }
                    return true;            // first OK reveals the bar only
                }
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // The opening left/right press already scrubs.
                    setOsd(true);
                    timeline.requestFocus();
                    scrubStep(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, e.getRepeatCount());
                    return true;
                }
                if (!navCross) return super.dispatchKeyEvent(e);
                setOsd(true);
                playButton.requestFocus();  // bar reveals and gets focus, no seek
                return true;
            }
            bumpOsd();
            // With the timeline focused, left and right scrub, OK commits a pending scrub or
            // toggles play, and up reaches the skip bubble.
            if (timeline.isFocused()) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    scrubStep(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, e.getRepeatCount());
                    return true;
                }
                if (center) {
                    if (scrubTarget >= 0) commitScrub();   // apply the pending seek
                    else togglePlay();
                    return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up reaches an intro/credits bubble if it is on screen.
                    if (skip.getVisibility() == View.VISIBLE && !skipShowing.isEmpty()) skipButton.requestFocus();
                    return true;
                }
            }
            return super.dispatchKeyEvent(e);
        }
        return super.dispatchKeyEvent(e);
    }

    // Episode picker for one season; focus lands on the episode after the one playing.
    public final void episodes(JSONObject meta, int focusSeason, JSONObject progress) {
        // Lists only aired episodes of focusSeason; with several seasons a first row opens the
        // season chooser.
        JSONArray seasons = meta.optJSONArray("seasons");
        View focus = null;
        JSONArray eps = null;
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject s = seasons.optJSONObject(i);
            // The last season with that number wins.
            if (s != null && s.optInt("number") == focusSeason) eps = s.optJSONArray("episodes");
        }
        // A season not found shows no panel.
        if (eps == null) return;
        JSONObject cur = session.card;
        panel.begin("Episodes", meta.optString("title"), seasonName(focusSeason));
        if (seasons.length() > 1) {
            panel.option(seasonName(focusSeason), "Choose another season", null,
                    new PlaybackTask(this, meta, focusSeason, progress, 1));
        }
        boolean passed = false;                // first aired past current = Up next
        for (int i = 0; i < eps.length(); i++) {
            JSONObject ep = eps.optJSONObject(i);
            if (ep == null) continue;
            if (!ep.optBoolean("aired", true)) continue;  // unaired episodes are not listed
            boolean current = ep.optInt("season") == cur.optInt("season")
                    && ep.optInt("episode") == cur.optInt("episode");
            // Up next is the first aired episode after the current one; passed is set only after
            // this row's test, so the current row is never its own next.
            boolean upNext = passed && focus == null;
            passed |= current;
            JSONObject bk = progress.optJSONObject(ep.optString("id"));
            boolean watched = bk != null && bk.optBoolean("watched");
            // Progress positions are in seconds; 754.2 becomes 754200 ms. Watched episodes resume
            // from 0.
            long resume = bk != null && !watched
                    ? (long) (bk.optDouble("position") * 1000) : 0;
            String title = ep.optString("title");
            String ord = "Episode " + ep.optInt("episode");
            if (!title.isEmpty() && !title.equalsIgnoreCase(ord)) {
                ord = ep.optInt("episode") + ".  " + title;
            }
            // The subtitle goes by precedence: now playing, up next, watched, resume, runtime.
            // Under a minute of progress shows the runtime, yet playEpisode still gets that
            // resume.
            View row = panel.option(ord,
                    current ? "Now playing" : upNext ? "Up next" : watched ? "Watched"
                            : resume > 60000L ? "Resume from ".concat(TimelineView.clock(resume))
                            : runtime(ep.optInt("runtime")),
                    current, current ? panel::close       // already on it: confirm just closes
                            : () -> playEpisode(ep, resume, false));
            if (upNext) focus = row;
        }
        openPanel();
        if (focus != null) focus.requestFocus();
    }

    // Why nothing could be played. Dates are compared lexically (yyyy-MM-dd).
    public final void explainNoSources(SourceEngine.NoSourcesException ex, JSONObject meta) {
        // Picks the explanation by comparing yyyy-MM-dd strings, which sort like the dates; the
        // first matching case returns.
        JSONObject cur = session.card;
        String norm = isEpisode() ? cur.optString("show", cur.optString("title"))
                : cur.optString("title");
        // Today's date string, in the same form as the release dates.
        String today = Imdb.day(0);
        String cal = meta != null && !meta.optString("released").isEmpty()
                ? meta.optString("released") : cur.optString("released");
        String theater = meta == null ? "" : meta.optString("theatrical");
        String stream = meta == null ? "" : meta.optString("streaming");
        boolean tvShow = isEpisode();
        // horizon: a streaming date still ahead.
        boolean horizon = !stream.isEmpty() && stream.compareTo(today) > 0;
        // A film opening in theaters ahead, before any streaming date, gets the theater notice.
        if (!tvShow && !theater.isEmpty() && theater.compareTo(today) > 0
                && (stream.isEmpty() || theater.compareTo(stream) < 0)) {
            Telemetry.nothing("notOut", null);
            showError("Not out yet",
                    norm + " opens in theaters on " + longDate(theater)
                            + ".\n\nDALNEVIA doesn't play recordings made in theaters, so it won't be watchable here until its home release"
                            + (horizon ? " \u2014 streaming from " + longDate(stream) + "."
                                    : ", usually a few weeks to a few months after it opens.")
                            + " Add it to My List to keep an eye on it.",
                    true, false, false);
            return;
        }
        // A future streaming date that comes no later than the theatrical one gets the streaming
        // notice.
        if (!tvShow && horizon && (theater.isEmpty() || stream.compareTo(theater) <= 0)) {
            Telemetry.nothing("notOut", "movie");
            showError("Not out yet",
                    norm + " starts streaming on " + longDate(stream)
                            + ". New films are usually ready to watch on DALNEVIA within an hour or so of their release, so check back then.",
                    true, false, false);
            return;
        }
        // Any other future release date for a film.
        if (!tvShow && !cal.isEmpty() && cal.compareTo(today) > 0) {
            Telemetry.nothing("notOut", "movie");
            showError("Not out yet",
                    norm + " comes out on " + longDate(cal)
                            + ". New films are usually ready to watch on DALNEVIA within an hour or so of their release, so check back then.",
                    true, false, false);
            return;
        }
        // Streaming began today or yesterday and no theater copies were turned away: the title may
        // still be arriving.
        if (!tvShow && !stream.isEmpty() && daysSince(stream) >= 0 && daysSince(stream) <= 1
                && ex.lowQuality == 0) {
            Telemetry.nothing("newRelease", "movie");
            showError("Just released",
                    daysSince(stream) == 0
                            ? norm + " started streaming today and is still on its way to DALNEVIA."
                            + " New films are usually ready to watch within an hour or so of their release, so check back soon."
                            : norm + " started streaming yesterday and isn't ready yet."
                            + " Most films are ready within an hour or so of their release, but now and then one"
                            + " takes longer, so check back a little later.",
                    true, true, true);
            return;
        }
        // From here the theatrical date, when known, stands for the release date.
        if (!theater.isEmpty()) cal = theater;
        // Released to theaters within the last 120 days and not streaming yet.
        boolean inTheaters = !tvShow && !cal.isEmpty() && daysSince(cal) >= 0 && daysSince(cal) <= 120
                && (stream.isEmpty() || horizon);
        // Not a low-quality or theatrical case: blocked sources, a troubled service, an unaired or
        // new episode, or plain no sources, in that order.
        if (ex.lowQuality <= 0 && !inTheaters) {
            ArrayList<ServiceId> services = new SyncState(this).enabledServices();
            boolean realDebrid = services.contains(ServiceId.REAL_DEBRID);
            boolean others = services.contains(ServiceId.TORBOX) || services.contains(ServiceId.PREMIUMIZE);
            // Refusals by the service come first; the wording depends on which services are
            // enabled.
            if (ex.refused > 0) {
                Telemetry.nothing("refused", null);
                showError("No playable source right now",
                        "The sources found for " + norm + " were blocked by "
                                + (realDebrid
                                ? "Real-Debrid, which since May 2026 blocks many popular releases from streaming."
                                : "your streaming service.") + "\n\n"
                                + (others
                                ? "Your other services didn't have one ready either. New sources turn up all the time, so try again later."
                                : "Adding TorBox in Settings \u203a Accounts gives DALNEVIA far more to choose from."),
                        true, true, true);
                return;
            }
            // A service that reported trouble in the last two minutes is named as the cause.
            for (ServiceId id : services) {
                // One service maps to a fixed host, the others through DebridServices.host;
                // LAST_TROUBLE is read under the policy's class lock.
                String host = id == ServiceId.REAL_DEBRID ? "api.real-debrid.com" : DebridServices.host(id);
                boolean troubled;
                synchronized (SourceRequestPolicy.class) {
                    Long last = SourceRequestPolicy.LAST_TROUBLE.get(host);
                    troubled = last != null && System.currentTimeMillis() - last < 120000L;
                }
                if (!troubled) continue;
                Telemetry.nothing("serviceDown", null);
                // The wait shown is the host's cooldown, at least 30 seconds.
                showError(id.label.concat(" isn\u2019t answering"),
                        SourceRequestPolicy.busy(Math.max(30, SourceRequestPolicy.cooldown(host)), id.label,
                                SourceRequestPolicy.cooldown(host) == 0 || SourceRequestPolicy.troubled(host)),
                        true, true, true);
                return;
            }
            // Episodes use the air date, falling back to the release date; only its first ten
            // characters, the day, are compared.
            String air = tvShow ? cur.optString("airDate", cur.optString("released")) : "";
            if (!air.isEmpty() && air.length() >= 10) {
                String day = air.substring(0, 10);
                String cNow = cur.optString("show", cur.optString("title"));
                String tag = cur.optInt("season") > 0 && cur.optInt("episode") > 0
                        ? " season " + cur.optInt("season") + " episode " + cur.optInt("episode") : " episode";
                // A day ahead of today, or an episode marked not aired, is not out yet; the same
                // day but unaired reads as airing later today.
                if (day.compareTo(today) > 0 || cur.has("aired") && !cur.optBoolean("aired")) {
                    Telemetry.nothing("notOut", "episode");
                    boolean when = day.compareTo(today) > 0;
                    showError("Not out yet",
                            cNow + tag + (when ? " airs on " + longDate(day) : " airs later today")
                                    + ". New episodes are usually ready to watch on DALNEVIA within 30 minutes to an hour after they air, so check back then.",
                            true, false, false);
                    return;
                }
                long days = daysSince(day);
                // Aired within the last two days: still arriving.
                if (days >= 0 && days <= 2) {
                    Telemetry.nothing("newEpisode", "episode");
                    showError("Just aired",
                            days == 0
                                    ? cNow + tag
                                    + " aired today and is still on its way to DALNEVIA. New episodes are usually ready to watch within 30 minutes to an hour of airing, so check back soon."
                                    : cNow + tag + " aired " + (days == 1 ? "yesterday" : "on " + longDate(day))
                                    + " and isn't ready yet. Most episodes are ready within an hour of airing, but now and then one takes longer, so check back a little later.",
                            true, true, true);
                    return;
                }
            }
            Telemetry.nothing("none", tvShow ? "episode" : "movie");
            Control.soon();
            // The hint depends on the enabled services.
            showError("No sources found",
                    "Nothing ready to stream turned up for " + norm
                            + ". This happens with rare, older or very new titles, or when a service is having trouble.\n\n"
                            + (!services.contains(ServiceId.TORBOX)
                            ? "Connecting TorBox in Settings \u203a Accounts often finds more. "
                            : services.size() < 3
                            ? "For rare titles, another service under Settings \u203a Accounts \u203a Other services may find more. "
                            : "")
                            + "You can also try again later.",
                    true, true, true);
            return;
        }
        // Reached for low-quality copies or a film still in theaters: a theatrical date 30 days
        // ago with no streaming date and no low-quality copies gives the "still in theaters"
        // wording. The last line depends on whether a streaming date is known.
        String nextDoor = horizon ? "It starts streaming " + longDate(stream) + " \u2014 check back then."
                : "Good-quality sources usually turn up a few weeks after a film leaves theaters, so check back soon.";
        Telemetry.nothing(ex.lowQuality > 0 ? "lowQuality" : "theater", null);
        showError("Not available in high quality yet",
                "A high-quality source for " + norm + " isn't available to stream yet"
                        + (inTheaters ? " \u2014 it's still in theaters (since " + longDate(cal) + ")." : ".")
                        + (ex.lowQuality > 0
                        ? "\n\nThe only copies so far were recorded in a theater, and they look and sound poor, so DALNEVIA doesn't show them."
                        : "")
                        + "\n\n" + nextDoor,
                true, false, false);
    }

    /**
     * Handles a failed search: records the error, explains a no-sources result, falls back to
     * another source when allowed, or shows an error screen matching the failure.
     */
    public final void fail(Exception telemetryError) {
        Throwable e = telemetryError;
        this.telemetryError = telemetryError;
        // Unwrap to the cause that says what went wrong, stopping at the failures this screen explains itself.
        for (int depth = 0; depth < 6 && e.getCause() != null && !(e instanceof DebridServices.Failure)
                && !(e instanceof SourceEngine.AvailabilityException) && !(e instanceof SourceEngine.RateLimitException)
                && !(e instanceof SourceEngine.AccountException) && !(e instanceof SourceEngine.NoSourcesException);
                depth++) {
            // At most six levels are unwrapped.
            e = e.getCause();
        }
        Recs.push(this, "errors", osdTitle.getText() + ": " + e.getClass().getSimpleName() + " " + safeMessage(e));
        Telemetry.count("play.failed.".concat(e.getClass().getSimpleName()));
        boolean noSourcesFound = e instanceof SourceEngine.NoSourcesException;
        if (!noSourcesFound) {
            Telemetry.error("start", e.getClass().getSimpleName());
        }
        if (noSourcesFound) {
            SourceEngine.NoSourcesException noSources = (SourceEngine.NoSourcesException) e;
            JSONObject card = this.session.card;
            JSONObject release = card.optJSONObject("release");
            String imdb = card.optString("imdb");
            // Only for a film with no release data and an id of the form tt followed by digits.
            if (release == null && !isEpisode() && imdb.matches("tt[0-9]+")) {
                // Look the release up first, so the explanation can say whether the film is out yet.
                Thread thread = new Thread(() -> {
                    JSONObject found = Meta.release(imdb);
                    if (found != null) {
                        try {
                            // Stored on the card so later explanations skip the lookup.
                            card.put("release", found);
                        } catch (JSONException ignored) {
                        }
                    }
                    runOnUiThread(() -> explainNoSources(noSources, found));
                }, "dalnevia-release");
                // A daemon thread, so it doesn't keep the process alive.
                thread.setDaemon(true);
                thread.start();
            } else {
                explainNoSources(noSources, release);
            }
            return;
        }
        boolean account = e instanceof SourceEngine.AccountException;
        boolean stopsService = account || e instanceof SourceEngine.RateLimitException
                || e instanceof DebridServices.Failure && ((DebridServices.Failure) e).stopService;
        // Falls back only for an automatic pick that isn't an account or rate-limit stop;
        // fallbacks is compared before it is incremented, so with the default limit of 2 the third
        // failure ends here.
        if (autoChosen && this.session.chosen != null && !stopsService
                && fallbacks++ < Control.tune("fallbacks", 2L, 0L, 6L)) {
            Session session = this.session;
            // Marks the failed source so the next search skips it.
            SourceEngine.markFailed(session.item, session.chosen);
            Telemetry.count("play.fallback.find");
            Recent.note("switch", "after trouble");
            pendingRecovery = true;
            resolve(null, "That source didn\u2019t open \u2014 trying another\u2026", false);
            return;
        }
        String message = safeMessage(e);
        if (!account) {
            Control.soon();
        }
        if (account) {
            Telemetry.failure("find", "account", null, null, playbackDetails());
            // Account trouble: not retryable; its own button is moved to the front and focused.
            showError("Your streaming account needs attention", message, false, false, false);
            View view = button(errorButtons, "Open Accounts", 0, true,
                    new PlayerCommand(this, 29));
            errorButtons.removeView(view);
            errorButtons.addView(view, 0);
            view.requestFocus();
        } else if (e instanceof SourceEngine.RateLimitException) {
            SourceEngine.RateLimitException rateLimit = (SourceEngine.RateLimitException) e;
            boolean troubled = rateLimit.troubled;
            Telemetry.count(troubled ? "play.serviceNotAnswering"
                    : "play.serviceBusy.".concat(SourceRequestPolicy.bucket(rateLimit.retryAfterSeconds)));
            String kind = troubled ? "notAnswering" : "busy";
            LinkedHashMap details = playbackDetails();
            String service = rateLimit.service;
            Telemetry.failure("find", kind, service, null, details);
            // Busy or not answering service: retryable and fixable, without a source picker.
            showError(service + (troubled ? " isn\u2019t answering" : " is busy"), message, true, false, true);
        } else if (e instanceof SourceEngine.AvailabilityException) {
            Telemetry.failure("find", "unavailable", null, null, playbackDetails());
            showError("That source isn\u2019t available", message, false, true, false);
        } else {
            Telemetry.failure("find", e.getClass().getSimpleName(), null, null, playbackDetails());
            showError("Couldn\u2019t start playback", message, true, true, true);
        }
    }

    /**
     * Redraws the source list under the current filter: playable rows first, then up to 12 rows
     * that won't play here, then notes for an empty result and for hidden releases; focuses the
     * first playable row when the panel is open.
     */
    public final void fillSources(List<SourceEngine.Source> list) {
        this.panel.list.removeAllViews();
        if (sourceChips != null) {
            // Chips are repainted so the selected filter shows.
            for (int i = 0; i < sourceChips.getChildCount(); i++) {
                paintChip((TextView) sourceChips.getChildAt(i), sourceChips.getChildAt(i).hasFocus());
            }
        }
        ArrayList<SourceEngine.Source> incompatible = new ArrayList<>();
        View first = null;
        int shownCount = 0;
        for (SourceEngine.Source source : list) {
            String filter = this.filter;
            boolean shown;
            switch (filter) {
                // "4k" also shows 8K; unknown keys show everything.
                case "4k":
                    shown = "4K".equals(source.quality) || "8K".equals(source.quality);
                    break;
                case "1080":
                    shown = "1080p".equals(source.quality);
                    break;
                case "ready":
                    shown = source.cached;
                    break;
                default:
                    shown = true;
                    break;
            }
            if (!shown) {
                continue;
            }
            if (!source.compatible) {
                incompatible.add(source);
                continue;
            }
            View row = sourceRow(source);
            SidePanel panel = this.panel;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = panel.dp(6.0F);
            panel.list.addView(row, params);
            if (first == null) {
                first = row;
            }
            shownCount++;
        }
        if (!incompatible.isEmpty()) {
            this.panel.section("Won\u2019t play on this " + device + " \u00b7 " + incompatible.size());
            // Only the first 12 are listed; the section header carries the full count.
            for (SourceEngine.Source source : incompatible.subList(0, Math.min(12, incompatible.size()))) {
                SidePanel panel = this.panel;
                LinearLayout row = sourceRow(source);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = panel.dp(6.0F);
                panel.list.addView(row, params);
            }
        }
        if (shownCount == 0 && incompatible.isEmpty()) {
            String empty;
            if (!list.isEmpty()) {
                empty = "No sources match this filter.";
            } else {
                int[] hiddenCounts = this.hiddenCounts;
                // An empty list with hidden releases reads as nothing playable yet.
                empty = hiddenCounts[0] + hiddenCounts[1] > 0 ? "Nothing playable yet."
                        : "No sources were found. Try again in a moment.";
            }
            TextView note = Ui.text(this, empty, 15.0F, Ui.regular, -1193088778);
            note.setPadding(Ui.dp(this, 14.0F), Ui.dp(this, 16.0F), Ui.dp(this, 14.0F), Ui.dp(this, 16.0F));
            this.panel.list.addView(note);
        }
        String hidden = join("  \u00b7  ",
                this.hiddenCounts[0] > 0
                        ? this.hiddenCounts[0]
                                + (this.hiddenCounts[0] == 1 ? " theater recording or fake" : " theater recordings and fakes")
                        : "",
                this.hiddenCounts[1] > 0 ? this.hiddenCounts[1] + " blocked by the streaming service" : "");
        if (!hidden.isEmpty()) {
            TextView note = Ui.text(this, "Hidden: ".concat(hidden), 12.0F, Ui.regular, 2061691126);
            note.setPadding(Ui.dp(this, 14.0F), Ui.dp(this, 14.0F), Ui.dp(this, 14.0F), Ui.dp(this, 8.0F));
            this.panel.list.addView(note);
        }
        if (first != null && this.panel.open) {
            first.requestFocus();
        }
    }

    /**
     * True when switching the stream now would disturb the viewer: no player, a panel,
     * picture-in-picture, kept alive, scrubbing, or paused while playing; swapUnderFilm declines
     * then.
     */
    public final boolean filmInUse() {
        ExoPlayer player = this.player;
        return player == null || panel.open || inPip || keptAlive || scrubTarget >= 0L
                || stage == 2 && !player.getPlayWhenReady();
    }

    /**
     * Opens the source picker: known sources show at once unless refresh is asked; otherwise a
     * full search runs on the worker, with a panel over paused playback or the loader when loading
     * or refreshing.
     */
    public final void findVersions(boolean refresh) {
        if (!refresh && !session.sources.isEmpty()) {
            sourcesPanel(session.sources, false);
            return;
        }
        if (!refresh && stage == 2) {
            panel.begin("Sources", "Finding sources\u2026", "Checking your services for every available source");
            openPanel();
            if (player != null) {
                player.pause();
            }
        } else {
            // Refresh or a search while loading tears the player down and shows the loader.
            releasePlayer();
            showLoader("Finding every available source\u2026");
            loaderPick.setVisibility(View.GONE);
        }
        cancelWork();
        // Captured after cancelWork bumped the counter, so only this search's results match.
        int generation = this.generation;
        resolvedUnder = Control.serial();
        StreamResolver resolver = new StreamResolver(new CatalogClient(this, 0));
        this.resolver = resolver;
        // Results from an older search are dropped once the generation has moved on.
        resolver.sourcesListener = sources -> handler.post(() -> {
            if (this.generation == generation) {
                fillSources(sources);
            }
        });
        task = worker.submit(() -> {
            try {
                List sources = resolver.every(session.item);
                handler.post(() -> {
                    if (this.generation == generation) {
                        // Results replace the session's list, and the picker leads when this was a
                        // refresh.
                        session.sources = sources;
                        sourcesPanel(sources, refresh);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (this.generation == generation) {
                        fail(e);
                    }
                });
            }
        });
    }

    /**
     * The teardown runs once; later calls only repeat super.finish. 0 lets the system choose the
     * display mode again.
     */
    @Override
    public final void finish() {
        if (!isFinishing()) {
            stopModeWait();
            cancelWork();
            releasePlayer();
            if (modeRequested > 0) {
                modeRequested = -1;
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.preferredDisplayModeId = 0;
                getWindow().setAttributes(attributes);
            }
        }
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Ends frame-rate measurement once: stores a positive measured rate, then either asks for a
     * matching display mode, leaving the hold to the mode watcher, or releases the hold now.
     */
    public final void finishMeasure() {
        if (!measuringFps) {
            return;
        }
        measuringFps = false;
        measuredFps = true;
        float measure;
        synchronized (frameTimes) {
            measure = Recs.measure(frameTimes);
            if (measure > 0.0F) {
                sessionFps = measure;
            }
        }
        if (player == null) {
            return;
        }
        Log.i("DalneviaPlayer", "measured frame rate: " + (measure > 0.0F ? fpsLabel(measure) : "unknown"));
        holdFrom = measureFrom;
        // Frame-rate matching only on TV and when the "match_frame_rate" setting is on, which is
        // the default.
        if (measure > 0.0F && !touchUi && prefs.getBoolean("match_frame_rate", true)) {
            int modeRequested = this.modeRequested;
            switchFrameRate(measure);
            // A new mode was asked for: the hold is released once the switch lands.
            if (this.modeRequested != modeRequested) {
                return;
            }
        }
        releaseModeHold(player);
    }

    /**
     * On touch, stacks the error buttons full width when their natural widths plus 12 dp each
     * exceed the row; needs a laid-out root, so a width of 0 leaves them as they are.
     */
    public final void fitErrorButtons() {
        if (touchUi && errorButtons != null && root.getWidth() != 0) {
            View parent = (View) errorButtons.getParent();
            int available = root.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int needed = 0;
            for (int i = 0; i < errorButtons.getChildCount(); i++) {
                View child = errorButtons.getChildAt(i);
                child.measure(0, 0);
                needed += Ui.dp(this, 12.0F) + child.getMeasuredWidth();
            }
            // Stack the buttons when they don't fit side by side.
            boolean vertical = needed > available;
            errorButtons.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < errorButtons.getChildCount(); i++) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) errorButtons.getChildAt(i)
                        .getLayoutParams();
                layoutParams.width = vertical ? -1 : -2;
                layoutParams.rightMargin = vertical ? 0 : Ui.dp(this, 12.0F);
                layoutParams.bottomMargin = vertical ? Ui.dp(this, 10.0F) : 0;
            }
            errorButtons.requestLayout();
        }
    }

    /**
     * Places recap, intro and outro marks on the timeline, fitting the outro to this file's
     * length; runs again only when the duration changes, and a duration of 0 or less clears the
     * outro mark.
     */
    public final void fitOutro(long outroFor) {
        IntroDb.Segments segments = this.segments;
        if (segments != null && (outroFor <= 0L || outroFor != this.outroFor)) {
            if (outroFor > 0L) {
                this.outroFor = outroFor;
                IntroDb.Span outro = segments.outro;
                if (outro != null) {
                    long end = outro.end;
                    // shift compares the file's length with the outro's end: 120,000 ms longer
                    // moves the span 120 s later, within a minute either way leaves it, and over a
                    // minute shorter drops it.
                    long shift = outroFor - end;
                    // An outro ending well past this file's length belongs to another cut.
                    if (shift >= -60000L) {
                        if (shift > 60000L) {
                            outro = new IntroDb.Span(outro.start + shift, end + shift);
                        }
                    } else {
                        outro = null;
                    }
                }
                outroFit = outro;
            }
            IntroDb.Span recap = segments.recap;
            IntroDb.Span intro = segments.intro;
            IntroDb.Span outro = outroFor > 0L ? outroFit : null;
            TimelineView timeline = this.timeline;
            timeline.marks = new IntroDb.Span[]{recap, intro, outro};
            timeline.invalidate();
        }
    }

    /**
     * Clears skipShowing at once and fades the bubble out; focus returns to play only if the
     * bubble had it and the controls are up.
     */
    public final void hideSkip() {
        skipShowing = "";
        View skip = this.skip;
        if (skip != null && skip.getVisibility() == View.VISIBLE) {
            boolean hasFocus = skipButton.hasFocus();
            this.skip.animate().alpha(0.0F).setDuration(200L)
                    .withEndAction(() -> this.skip.setVisibility(View.GONE)).start();
            if (hasFocus && osdUp) {
                playButton.requestFocus();
            }
        }
    }

    /**
     * Fades Up Next out and, while playing with the controls up, gives focus back to play.
     */
    public final void hideUpNext() {
        if (upNext.getVisibility() != View.VISIBLE) {
            return;
        }
        upNext.animate().alpha(0.0F).setDuration(200L)
                .withEndAction(() -> upNext.setVisibility(View.GONE)).start();
        if (stage == 2 && osdUp) {
            playButton.requestFocus();
        }
    }

    public final boolean isEpisode() {
        return "episode".equals(session.card.optString("type"));
    }

    /**
     * The "keep_awake" setting "always" keeps the screen on in every stage; otherwise loading
     * keeps it on, playing only while meant to play and not ended, and the error screen lets it
     * sleep.
     */
    public final void keepScreenOn() {
        if (!"always".equals(prefs.getString("keep_awake", "playing"))) {
            int stage = this.stage;
            if (stage != 1) {
                if (stage != 2) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
                ExoPlayer player = this.player;
                if (player == null || !player.getPlayWhenReady()
                        || this.player.getPlaybackState() == Player.STATE_ENDED) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Undoes sleepNow: cancels the timed exit, fades the card, and plays on, or starts the next
     * episode if this one had ended.
     */
    public final void keepWatching() {
        Telemetry.count("player.sleep.keptWatching");
        handler.removeCallbacks(sleepExit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sleepCard.animate().alpha(0.0F).setDuration(250L)
                .withEndAction(() -> sleepCard.setVisibility(View.GONE)).start();
        ExoPlayer player = this.player;
        if (player != null) {
            if (player.getPlaybackState() == Player.STATE_ENDED && nextCard != null) {
                playNext();
                return;
            }
            this.player.play();
        }
        playButton.requestFocus();
    }

    /**
     * Records the connection seen over the whole film once at least ten per-second readings exist.
     */
    public final void learnFilmLine() {
        FilmLine filmLine = this.filmLine;
        if (filmLine == null) {
            return;
        }
        boolean enough;
        synchronized (filmLine) {
            enough = filmLine.seconds.size() >= 10;
        }
        if (!enough) {
            return;
        }
        double mbps = filmLine.mbps();
        // Steady when the lower quartile of the per-second readings stays near the average.
        boolean steady;
        synchronized (filmLine) {
            if (filmLine.seconds.isEmpty()) {
                steady = true;
            } else {
                List<Double> sorted = new ArrayList<>(filmLine.seconds);
                Collections.sort(sorted);
                // Steady when the reading at the lower quartile, index (n − 1) / 4, is at least
                // 60% of the mean: ten readings use the third smallest, and a 50 Mbps mean needs
                // it at 30 or more.
                steady = sorted.get((sorted.size() - 1) / 4) >= filmLine.mbps() * 0.6;
            }
        }
        if (lineNotedThisFilm) {
            // Replace this film's earlier reading, keeping up to two older ones behind it.
            CatalogClient prefs = this.prefs;
            if (mbps > 0.0 && Double.isFinite(mbps)) {
                SharedPreferences credentials = (SharedPreferences) prefs.credentials;
                // The stored list is comma-separated, newest first; this film's earlier reading at
                // index 0 is replaced and at most two older positive ones follow, so three at most
                // remain.
                String[] readings = credentials.getString("line_mbps", "").split(",");
                StringBuilder builder = new StringBuilder(String.format(Locale.US, "%.1f", Double.valueOf(mbps)));
                for (int i = 1; i < readings.length && i < 3; i++) {
                    if (CatalogClient.reading(readings[i]) > 0.0) {
                        builder.append(',');
                        builder.append(readings[i]);
                    }
                }
                credentials.edit().putString("line_mbps", builder.toString()).putBoolean("line_steady", steady)
                        .apply();
            }
        } else {
            // First reading for this film: noteLine decides whether it was stored.
            lineNotedThisFilm = this.prefs.noteLine(mbps, steady, false);
        }
        String unsteady = steady ? "" : " (unsteady)";
        int size;
        synchronized (filmLine) {
            size = filmLine.seconds.size();
        }
        Log.i("DalneviaPlayer",
                String.format(Locale.US, "over the film: %.1f Mbps%s, from %d s of loading", mbps, unsteady,
                        Integer.valueOf(size)));
        Telemetry.count("play.lineFilm."
                + (mbps < 10.0 ? "under10"
                : mbps < 25.0 ? "10to25"
                : mbps < 50.0 ? "25to50" : mbps < 100.0 ? "50to100" : mbps < 200.0 ? "100to200" : "over200"));
    }

    /**
     * Raise distance in pixels for overlays when the controls are up; on a phone it is capped at
     * the controls' height once that is known.
     */
    public final int lift(int i) {
        int height = osdBottom.getHeight();
        return "phone".equals(device) && height > 0 ? Math.min(Ui.dp(this, i), height) : Ui.dp(this, i);
    }

    /**
     * Reports the start of playback with its source, picture and timing, then starts the watch
     * clock.
     */
    public final void livePlay(long elapsedMs) {
        SourceEngine.Source source = playingSource();
        ExoPlayer player = this.player;
        Format format = player == null ? null : player.getVideoFormat();
        Map<String, Object> state = playbackState();
        boolean firstFrame = false;
        if (this.player != null) {
            DecoderCounters counters = this.player.getVideoDecoderCounters();
            if (counters != null) {
                counters.ensureUpdated();
                // A frame counts only if the decoder rendered at least one buffer and the player
                // has no error.
                firstFrame = counters.renderedOutputBufferCount > 0 && this.player.getPlayerError() == null;
            }
        }
        state.put("firstFrameRendered", firstFrame);
        state.put("recovered", pendingRecovery && firstFrame);
        if (session.pressedAt > 0L) {
            state.put("sincePressMs", SystemClock.elapsedRealtime() - session.pressedAt);
        }
        String kind = isEpisode() ? "episode" : "movie";
        String service = source == null ? null : source.service.id;
        String from = origin(source);
        long foundMs = this.foundMs;
        int height = format == null ? 0 : format.height;
        boolean hdr = false;
        if (format != null) {
            if ("video/dolby-vision".equals(format.sampleMimeType)) {
                hdr = true;
            } else {
                ColorInfo colorInfo = format.colorInfo;
                if (colorInfo != null) {
                    int colorTransfer = colorInfo.colorTransfer;
                    hdr = colorTransfer == C.COLOR_TRANSFER_ST2084 || colorTransfer == C.COLOR_TRANSFER_HLG;
                }
            }
        }
        boolean pickedByHand = session.chosen != null && !autoChosen;
        int fallbacks = this.fallbacks;
        double[] edges = Telemetry.EDGES;
        long now = System.currentTimeMillis();
        boolean isHdr = hdr;
        HashMap<String, Object> details = new HashMap<>(state);
        // The report runs through Telemetry.run with a copy of the details, so it doesn't read
        // this activity's state later.
        Telemetry.run(() -> Telemetry.playStarted(kind, service, from, height, elapsedMs, now, foundMs, isHdr,
                pickedByHand, fallbacks, details));
        if (firstFrame) {
            // A shown frame closes the recovery and clears the error kept for reporting.
            pendingRecovery = false;
            telemetryError = null;
        }
        long since = playingSince = SystemClock.elapsedRealtime();
        stallsSince = 0;
        // Watch threshold: the tuned "watchMinutes" (default 5, range 1 to 60) after this moment.
        watchAt = Control.tune("watchMinutes", 5L, 1L, 60L) * 60000L + since;
    }

    /**
     * Both backdrops load the same art; the loader's stays hidden until loaded, and heroDropped is
     * set when it arrived before the first frame.
     */
    public final void loadHero() {
        heroDropped = false;
        loaderBackdrop.setAlpha(0f);
        if (heroArt.isEmpty()) return;

        images.request(errorBackdrop, Collections.singletonList(heroArt), true, null);
        images.request(loaderBackdrop, Collections.singletonList(heroArt), true, applied -> {
            if (applied && !framed) heroDropped = true;
        });
    }

    /**
     * Clears the previous title's skip segments and marks, then looks the new ones up on the
     * lookups thread, after any tasks already queued there.
     */
    public final void loadSegments() {
        segments = null;
        timeline.marks = new IntroDb.Span[0];
        timeline.invalidate();
        skipDone.clear();
        hideSkip();
        JSONObject card = session.card;
        boolean episode = isEpisode();

        lookups.execute(new IntroLookup(this, card, episode));
    }

    /**
     * Looks up the next episode once per episode, on the worker thread; films skip it.
     */
    public final void lookUpNext() {
        if (nextLooked || !isEpisode()) return;
        nextLooked = true;
        JSONObject card = session.card;
        worker.execute(new EpisodeTask(this, card, 0));
    }

    // Pushes the live metadata to every surface that shows it and, the first time playback is
    // under way, brings the playback service up.
    public final void mediaChanged() {
        PlayerSession current = media;
        if (current == null) return;
        // First time during playback: shows the session, hands the notification to the service
        // through static fields, and starts it as a foreground service from Android 8.
        if (stage == 2 && player != null && !current.shown) {
            current.shown = true;
            current.update();
            NativePlaybackActivity activity = current.activity;
            Notification first = current.notification();
            PlaybackService.last = first;
            PlaybackService.pending = first;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(new Intent(activity, PlaybackService.class));
                } else {
                    activity.startService(new Intent(activity, PlaybackService.class));
                }
            } catch (RuntimeException blocked) {
                // Without the service, the notification is at least posted directly.
                Log.w("DalneviaPlayer", "playback service refused: " + blocked);
                NotificationManager shade =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                shade.notify(7, first);
                // The static hand-off is cleared when the service could not start.
                PlaybackService.last = null;
                PlaybackService.pending = null;
            }
        }
        media.update();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && media != null && player != null) {
            try {
                // Keeps the picture-in-picture actions and aspect in step; a rejection is ignored.
                setPictureInPictureParams(pipParams());
            } catch (RuntimeException stale) {
            }
        }
        if (keptAlive) {
            handler.removeCallbacks(idleExit);
            if (player != null && !player.getPlayWhenReady()) {
                // A paused kept-alive player closes after 30 minutes.
                handler.postDelayed(idleExit, 30 * 60_000L);
            }
            handler.removeCallbacks(lockTick);
            if (player != null && player.getPlayWhenReady()) handler.post(lockTick);
        }
    }

    /**
     * Builds the More options panel; each row's current value is read now, so it is rebuilt each
     * time it opens.
     */
    public final void morePanel() {
        Telemetry.count("player.menu.more");
        panel.begin(osdTitle.getText().toString(), "More options", null);
        // Speed label: 1.0 reads Normal, 2.0 reads "2×", 1.5 reads "1.5×".
        panel.option(
                "Speed",
                speed == 1f
                        ? "Normal"
                        : (speed == (int) speed
                                        ? Integer.toString((int) speed)
                                        : Float.toString(speed))
                                + "\u00d7",
                null,
                new PlayerTask(this, 0));
        panel.option(
                "Picture size",
                resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT
                        ? "Fit"
                        : resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                ? "Fill"
                                : "Stretch",
                null,
                new PlayerTask(this, 6));
        panel.option(
                "Sleep timer",
                (sleepAt > 0 || sleepAtEnd) ? sleepLabel() : "Off",
                null,
                new PlayerTask(this, 9));
        // The volume button choice is TV only; touch players always use adjustable volume in play.
        if (!touchUi) {
            panel.option(
                    "Volume buttons",
                    "surround".equals(prefs.volumeButtons())
                            ? "Surround sound untouched"
                            : "Always work",
                    null,
                    new PlayerTask(this, 12));
        }
        panel.option(
                "Start from the beginning",
                null,
                null,
                () -> {
                    if (player != null) player.seekTo(0);
                });
        panel.option(
                stats.getVisibility() == View.VISIBLE ? "Hide playback info" : "Playback info",
                "Format, HDR, decoder and stream details",
                null,
                () -> stats.setVisibility(stats.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        panel.option("Report a problem", "It runs a quick check and gives you a code", null, () -> reportProblem(null));
        panel.option("Close player", null, null, () -> finish());
        openPanel();
    }

    /**
     * Gives up on the current stream: reports why, marks its resolved source failed, releases the
     * player, then falls back to another automatic pick within the fallback limit or shows the
     * error.
     */
    public final void moveOn(String bucket, String toast, String headline, String detail) {

        SourceEngine.Source shown = playingSource();
        // Phase is play after start, fallback after a fallback, start otherwise.
        String phase = stage == 2 ? "play" : fallbacks > 0 ? "fallback" : "start";
        if ("unsupported_hevc_main10".equals(bucket)) {
            Map<String, Object> capability = playbackDetails();
            capability.put("capability", "no_advertised_hevc_main10_decoder");
            capability.put("decoderInitializationPrevented", true);
            capability.put("attempt", fallbacks + 1);
            capability.put("automaticSelection", session.chosen == null || autoChosen);
            String service = shown == null ? null : shown.service.id;
            String provider = origin(shown);
            long now = System.currentTimeMillis();
            HashMap<String, Object> copy = new HashMap<>(capability);
            Telemetry.run(() -> Telemetry.capability(now, phase, service, provider, copy));
        } else {
            Map<String, Object> cause = playbackDetails();
            String tail = session.url == null ? null : Uri.parse(session.url).getLastPathSegment();
            // Container guessed from the URL's last path segment.
            String path = tail == null ? "" : tail.toLowerCase(Locale.ROOT);
            cause.put(
                    "container",
                    path.endsWith(".mkv")
                            ? "mkv"
                            : path.endsWith(".mp4") || path.endsWith(".m4v")
                                    ? "mp4"
                                    : path.endsWith(".ts") || path.endsWith(".m2ts") ? "ts" : "other");
            // A clip report adds the stream's length and the listed runtime.
            if ("clip".equals(bucket) && player != null) {
                cause.put("mediaDurationMs", player.getDuration());
                JSONObject card = session.card;
                boolean tv = "episode".equals(card.optString("type"));
                cause.put(
                        "listedRuntimeMinutes",
                        card.optInt(tv ? "episodeRuntime" : "runtime"));
            }
            Telemetry.failure(phase, bucket, shown == null ? null : shown.service.id, origin(shown), cause);
        }

        Control.soon();
        // Marks the resolved source behind this URL as failed, so it is not picked again soon.
        CatalogItem item = session.item;
        String url = session.url;
        // Only a resolved entry for this same item is marked; the key is the item plus the source
        // hash.
        synchronized (SourceEngine.class) {
            SourceEngine.ResolvedSource resolved = SourceEngine.RESOLVED.get(url);
            if (resolved != null && resolved.item.equals(item.key())) {
                SourceEngine.FAILED.put(resolved.item + ":" + resolved.hash, System.currentTimeMillis());
                SourceEngine.pruneFailures();
            }
        }
        releasePlayer();
        // Only an automatic pick falls back to another source; a source the viewer chose ends in the error.
        if (session.chosen == null || autoChosen) {
            // Same limit as fail: with the default 2, the third failure shows the error.
            if (fallbacks++ < Control.tune("fallbacks", 2L, 0L, 6L)) {
                pendingRecovery = true;
                Telemetry.count("play.fallback");
                Recent.note("switch", "after trouble");
                resolve(null, toast, false);
                return;
            }
        }
        showError(headline, detail, true, true, true);
    }

    /**
     * Shrinks the video to the space left of the open panel, pinned at its left edge: width 1920,
     * panel 400 and margins of 32 give (1920 − 400 − 64) / 1920, about 0.76; closing scales back
     * to 1.
     */
    public final void moveVideo(boolean open) {
        int width = root.getWidth();
        int margin = Ui.dp(this, 16f);
        float scale = open && width > 0
                ? (width - panel.width - margin * 2f) / width
                : 1f;
        video.setPivotX(0f);
        video.setPivotY(video.getHeight() / 2f);
        // Slower devices get shorter animations.
        boolean quiet = panel.lowRate();
        video.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationX(scale < 1f ? margin : 0f)
                .setDuration(quiet ? (open ? 150 : 130) : (open ? 280L : 200L))
                .setInterpolator(new DecelerateInterpolator(2.2f))
                .start();
    }

    /**
     * Times press to picture once: pressedAt is zeroed after reporting.
     */
    public final void notePicture() {
        if (!framed || stage != 2 || session.pressedAt == 0) return;
        Telemetry.time(SystemClock.elapsedRealtime() - session.pressedAt, "play.toPicture");
        session.pressedAt = 0L;
    }

    // A long film left between 30 seconds and 5 minutes in is recorded with the library.
    public final void noteQuit() {
        if (!isEpisode() && stage == 2) {
            // Skipped for titles that stopped to load, were offered a lighter source, or started
            // from a saved position.
            if (player != null && stopsToLoad <= 0 && !struggleOffered && session.startAtMs <= 0L) {
                long position = player.getCurrentPosition();
                long duration = player.getDuration();
                if (position >= 30_000L && position < 300_000L && duration > 1_800_000L) {
                    Library shelf = library;
                    String id = session.card.optString("id");
                    shelf.writer.post(() -> shelf.quitEarly(id));
                }
            }
        }
    }

    /**
     * Called when playback struggles, from loading stops or from dropped frames; swaps to a
     * lighter cached version on its own up to twice, otherwise opens a panel with the choices.
     */
    public final void offerLighter(boolean loading) {

        struggleOffered = true;
        Telemetry.count(loading ? "play.struggle.loading" : "play.struggle.frames");

        SourceEngine.Source chosen = playingSource();
        if (loading) {

            // Loading trouble: the title's line figure drops to the source's average rate, or
            // halves with no figure, and is marked unsteady.
            double ceiling = sourceMbps(chosen);
            if (ceiling > 0) titleMbps = titleMbps > 0 ? Math.min(titleMbps, ceiling) : ceiling;
            else titleMbps *= 0.5; // no source figure either: spend half
            titleSteady = false;
            if (chosen != null && titleService == null) titleService = chosen.service;
        } else if (chosen != null) {

            String tier =
                    PlaybackPreferences.decodeKey(
                            PlaybackPreferences.resolution(chosen.quality.replace("4K", "2160p")),
                            PlaybackPreferences.codec(chosen.codec));
            double ceiling = sourceMbps(chosen);
            // Remembers the lowest rate this device failed to decode for this resolution and codec.
            if (ceiling > 0 && Double.isFinite(ceiling)) {
                HashMap<String, Double> limits = prefs.decodeLimits();
                Double known = limits.get(tier);
                limits.put(tier, known != null ? Math.min(known, ceiling) : ceiling);
                SharedPreferences credentials = (SharedPreferences) prefs.credentials;
                // The store holds the time and the limits per tier as JSON.
                credentials.edit().putLong("decode_limits_at", System.currentTimeMillis()).apply();
                credentials.edit().putString("decode_limits", new JSONObject(limits).toString()).apply();
            }
        }
        Format videoFormat = player.getVideoFormat();
        // Over 1440 lines counts as 4K.
        boolean wants4K = videoFormat != null && videoFormat.height > 1440;
        SourceEngine.Source current = playingSource();
        double size = current == null ? 0 : current.sizeBytes;
        // Duration in milliseconds, turned into minutes for forRuntime.
        double minutes = player == null ? 0 : player.getDuration();
        PlaybackPreferences base =
                new PlaybackPreferences(2160, "prefer_hevc", true)
                        .forRuntime(minutes > 0 ? minutes / 60_000.0 : 0)
                        .withConnection(titleMbps, titleSteady);

        // Same preferences as base, plus this device's decode limits, for scoring.
        PlaybackPreferences ladder =
                new PlaybackPreferences(
                        base.maxResolution,
                        base.allowHdr,
                        base.codecMode,
                        base.trueHdPlayable,
                        base.minutes,
                        base.connectionMbps,
                        base.connectionSteady,
                        prefs.decodeLimits());
        SourceEngine.Source lighter = null;
        int best = Integer.MIN_VALUE;
        for (SourceEngine.Source e : session.sources) {
            if (!e.compatible || !e.cached || e == current) continue;
            if (SourceEngine.failedRecently(session.item, e)) continue;
            double esize = e.sizeBytes;
            // Smaller means under 60% of the current size: a 20 GB file needs one under 12 GB.
            boolean smaller = size > 0 && esize > 0 && esize < size * 0.6;
            String eq = e.quality;
            // At 4K a smaller 4K or a 1080p steps down; below it, a smaller 1080p or 720p.
            boolean gradeOk =
                    wants4K
                            ? "4K".equals(eq) && smaller || "1080p".equals(eq) && (smaller || size <= 0)
                            : smaller && ("1080p".equals(eq) || "720p".equals(eq));
            if (!gradeOk) continue;
            // Scored as a description built from quality, codec and an HDR mark.
            int s = ladder.score((long) esize, eq.replace("4K", "2160p") + " " + e.codec + (e.hdr.contains("HDR") ? " HDR" : ""));
            if (s > best) {
                best = s;
                lighter = e;
            }
        }
        Log.i(
                "DalneviaPlayer",
                "struggling: "
                        + (loading ? rebuffers.size() + " stops to load" : "dropped frames")
                        + (wants4K ? " at 4K" : "")
                        + ", lighter version "
                        + (lighter != null ? lighter.quality : "none"));
        if (lighter != null && autoSwitches < 2) {

            autoSwitches++;
            Telemetry.count("play.struggle.wentLighter");
            // After the second swap no more offers are made.
            struggleOffered = autoSwitches >= 2;
            dropStrikes = 0;
            rebuffers.clear();
            swapUnderFilm(lighter, "Switching to " + (wants4K && "4K".equals(lighter.quality) ? "a lighter 4K source" : wants4K ? "1080p" : "a lighter source") + " for smoother playback\u2026");
            return;
        }
        // No swap: the viewer chooses.
        panel.begin(
                osdTitle.getText().toString(),
                "Smoother playback?",
                loading
                        ? "This source keeps stopping to load. Your internet can't keep up with it right now."
                        : "This " + device + " can't keep up with this source, so the picture is skipping.");
        if (lighter != null) {
            SourceEngine.Source pick = lighter;
            boolean down4K = wants4K && "4K".equals(pick.quality);
            String codec = "Unknown".equals(pick.codec) ? "" : pick.codec;
            double gb = pick.sizeBytes;
            String facts =
                    join(
                            "  \u00b7  ",
                            codec,
                            gb > 0 ? String.format(Locale.US, "%.1f GB", gb / 1e9) : "",
                            "Ready on " + pick.serviceName);
            String label =
                    down4K
                            ? "Switch to a lighter 4K source"
                            : (wants4K ? "Switch to 1080p" : "Switch to a lighter source");
            panel.option(label, facts, null,
                    () -> swapUnderFilm(pick, label));
        }
        panel.option("Choose another source", "Every source found, with sizes", null, () -> findVersions(false));
        panel.option(
                "Keep watching this source",
                null,
                null,
                panel::close);
        openPanel();
    }

    /**
     * Rotation and resizing on touch devices push struggle detection eight seconds out.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (touchUi) {
            settleStruggle(8000L);
        }
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Everything that is not a TV gets the touch layout.
        String kind = Recs.of(this);
        boolean tv = "tv".equals(kind);
        touchUi = !tv;
        if (!tv) {
            device = !"tablet".equals(kind) ? "phone" : "tablet";
        }
        // Touch devices follow the user's rotation; TV is held in landscape.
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
        // Kept on while loading; keepScreenOn adjusts it later.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The session was handed over in SESSIONS by key; without it the activity closes at once
        // and builds nothing.
        String id = getIntent().getStringExtra("session");
        sessionKey = id;
        session = id == null ? null : SESSIONS.get(id);
        if (session == null) {
            finish();
            return;
        }
        Ui.init(this);
        prefs = new CatalogClient(this);
        try {
            // A malformed stored delay leaves it at 0.
            audioDelayUs = Integer.parseInt(prefs.getString("audio_delay", "0")) * 1000L;
        } catch (NumberFormatException ignored) {
        }
        // Queued before the views exist, so the Dolby Vision check runs on the lookups thread while the
        // layout is still being built.
        lookups.execute(new PlayerTask(this, 28));
        library = Library.get(this);
        meta = new Meta(this);
        images = new ImageLoader(new CatalogClient(this, 0));
        // A saved position from a recreate wins over the session's start.
        positionMs = saved != null ? saved.getLong("position", session.startAtMs) : session.startAtMs;

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // === Video ===
        video = new FrameLayout(this);
        videoFrame = new AspectRatioFrameLayout(this, null);
        surface = new SurfaceView(this);
        // From Android 14 the surface lives while the view is attached, not only while visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            surface.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
        }
        videoFrame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Covers the surface until a frame shows; play and releasePlayer put it back.
        shutter = new View(this);
        shutter.setBackgroundColor(Color.BLACK);
        videoFrame.addView(shutter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Captions sit inside the aspect-fitted frame, so their positions follow the picture.
        subtitles = new SubtitleView(this, null);
        videoFrame.addView(subtitles, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        video.addView(videoFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        applySubtitleStyle();

        spinner = new RingView(this);
        spinner.setVisibility(View.GONE);
        root.addView(spinner, new FrameLayout.LayoutParams(
                Ui.dp(this, 64), Ui.dp(this, 64), Gravity.CENTER));

        flash = new ImageView(this);
        flash.setBackground(Ui.round(Ui.dp(this, 48), 0x99000000));
        flash.setPadding(Ui.dp(this, 18 + 8), Ui.dp(this, 18 + 8),
                Ui.dp(this, 18 + 8), Ui.dp(this, 18 + 8));
        flash.setAlpha(0f);
        root.addView(flash, new FrameLayout.LayoutParams(
                Ui.dp(this, 96), Ui.dp(this, 96), Gravity.CENTER));

        // === On-screen display: title band ===
        osd = new FrameLayout(this);
        osd.setVisibility(View.GONE);
        root.addView(osd, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        osdTop = new FrameLayout(this);
        osdTop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x66000000, 0x00000000}));
        // Touch leaves room on the left for the back button.
        osdTop.setPadding(Ui.dp(this, touchUi ? 68 : 48), Ui.dp(this, 30),
                Ui.dp(this, 48), Ui.dp(this, 40));
        if ("phone".equals(device)) {
            osdTop.setPadding(Ui.dp(this, 68), Ui.dp(this, 10),
                    Ui.dp(this, 20), Ui.dp(this, 18));
        }
        osd.addView(osdTop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout osdTitleCol = Ui.column(this);
        osdTitle = Ui.line(this, "", 24, Ui.display, 0xFFF4F6FB);
        osdSub = Ui.line(this, "", 14, Ui.medium, 0xB8E2E8F6);
        osdSub.setPadding(0, Ui.dp(this, 6), 0, 0);

        badges = Ui.row(this, Gravity.CENTER_VERTICAL);
        badges.setPadding(0, Ui.dp(this, 10), 0, 0);
        osdTitleCol.addView(osdTitle);
        if (touchUi) {
            // On touch the badges scroll sideways on one row.
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(badges, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            this.badgeScroll = hs;
            titleDetails = Ui.column(this);
            titleDetails.addView(osdSub);
            titleDetails.addView(hs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            osdTitleCol.addView(titleDetails, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
        osdTop.addView(topRight, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END));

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
        osd.addView(osdBottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // An id is needed for the focus links set below.
        timeline = new TimelineView(this);
        timeline.setId(View.generateViewId());
        osdBottom.addView(timeline, new LinearLayout.LayoutParams(-1,
                Ui.dp(this, "phone".equals(device) ? 44 : 58)));

        LinearLayout timeLabels = Ui.row(this, Gravity.CENTER_VERTICAL);
        timeLabels.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), 0);
        elapsed = Ui.text(this, "0:00", 14, Ui.semibold, 0xFFF4F6FB);
        remaining = Ui.text(this, "", 14, Ui.semibold, 0xB8E2E8F6);
        remaining.setGravity(Gravity.END);
        timeLabels.addView(elapsed, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        timeLabels.addView(remaining, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        osdBottom.addView(timeLabels);

        // Seek and play on the left, the panel pills on the right. On touch the
        // two groups are separate rows split by a stretching gap.
        LinearLayout controls = Ui.row(this, Gravity.CENTER_VERTICAL);
        controls.setPadding(Ui.dp(this, 4), Ui.dp(this, "phone".equals(device) ? 6 : 12),
                Ui.dp(this, 4), Ui.dp(this, "phone".equals(device) ? 2 : 6));
        controls.setClipChildren(false);
        controls.setClipToPadding(false);
        osdBottom.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout controlsLeft = controls;
        LinearLayout controlsRight = controls;
        if (touchUi) {
            controlsLeft = Ui.row(this, Gravity.CENTER_VERTICAL);
            controlsRight = Ui.row(this, Gravity.CENTER_VERTICAL);
            controlsLeft.setClipChildren(false);
            controlsRight.setClipChildren(false);
            controls.addView(controlsLeft, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            controlsGap = new View(this);
            controls.addView(controlsGap, new LinearLayout.LayoutParams(0, 1, 1));
            controls.addView(controlsRight, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            controlsRow = controls;
        }

        // The seek glyphs print the configured step in seconds.
        String step = Integer.toString(prefs.seekStepMs() / 1000);
        IconDrawable back = new IconDrawable(3, 0xFFF4F6FB);
        back.label = step;
        back.invalidateSelf();
        IconDrawable fwd = new IconDrawable(4, 0xFFF4F6FB);
        fwd.label = step;
        fwd.invalidateSelf();
        playIcon = new IconDrawable(2, 0xFFF4F6FB);
        circle(controlsLeft, back, 52, "Back " + step + " seconds",
                () -> seekBy(-prefs.seekStepMs()));
        playButton = circle(controlsLeft, playIcon, 62, "Play or pause", this::togglePlay);
        circle(controlsLeft, fwd, 52, "Forward " + step + " seconds",
                () -> seekBy(prefs.seekStepMs()));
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
                    52, "Lock the screen", new PlayerCommand(this, 27));
        }
        if (touchUi) {
            circle(controlsRight, new IconDrawable(17, 0xFFF4F6FB),
                    52, "Rotate the screen", new PlayerCommand(this, 28));
        }

        // Up from the transport reaches the timeline; down from it reaches play.
        for (int i = 0; i < controls.getChildCount(); i++) {
            controls.getChildAt(i).setNextFocusUpId(timeline.getId());
        }
        playButton.setId(View.generateViewId());
        timeline.setNextFocusDownId(playButton.getId());
        // Focus leaving the timeline goes to the Episodes pill.
        timeline.onFocusLost = () -> { if (episodesButton != null) episodesButton.requestFocus(); };

        // === Up Next ===
        upNext = new FrameLayout(this);
        upNext.setVisibility(View.GONE);
        // A phone stacks the card: poster and text in one row, actions under them.
        boolean phoneUp = "phone".equals(device);
        LinearLayout card = phoneUp ? Ui.column(this) : Ui.row(this, Gravity.CENTER_VERTICAL);
        LinearLayout posterRow = phoneUp ? Ui.row(this, Gravity.CENTER_VERTICAL) : card;
        int cardStroke = Math.max(1, Ui.dp(this, 1));
        GradientDrawable cardBg = Ui.round(Ui.dp(this, 16), 0xEB0E121F);
        cardBg.setStroke(cardStroke, 0x1FFFFFFF);
        card.setBackground(cardBg);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                Ui.dp(this, phoneUp ? 12 : 20), Ui.dp(this, 12));
        upNext.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout thumbBox = new FrameLayout(this);
        thumbBox.setBackground(Ui.round(Ui.dp(this, 10), 0xFF151B2B));
        thumbBox.setClipToOutline(true);
        upNextThumb = new ImageView(this);
        upNextThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbBox.addView(upNextThumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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

        LinearLayout upBtns = Ui.row(this, Gravity.CENTER_VERTICAL);
        upBtns.setClipChildren(false);
        // Play now runs the same command as Hide, then plays the next episode.
        upNextPlay = button(upBtns, "Play now", 1, true, () -> {
            new PlayerCommand(this, 17).run();
            playNext();
        });
        button(upBtns, "Hide", 0, false, new PlayerCommand(this, 17));
        upText.addView(upNextCount);
        upText.addView(upNextTitle);
        posterRow.addView(upText, new LinearLayout.LayoutParams(
                Ui.dp(this, phoneUp ? 190 : 300), -2));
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
        skip.setClipChildren(false);   // the focus ring rides outside the glass
        LinearLayout skipRow = Ui.row(this, Gravity.CENTER_VERTICAL);
        skipRow.setClipChildren(false);
        // Its tag is the label view, so skipText can change between Skip Intro and Skip Recap.
        skipButton = button(skipRow, "Skip Intro", 8, true, new PlayerCommand(this, 14));
        skipText = (TextView) skipButton.getTag();
        skip.addView(skipRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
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
        root.addView(loader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loaderBackdrop = new ImageView(this);
        loaderBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loaderBackdrop.setAlpha(0f);
        loader.addView(loaderBackdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Veils keep the backdrop from competing with the text over it.
        View veil = new View(this);
        GradientDrawable.Orientation lr = GradientDrawable.Orientation.LEFT_RIGHT;
        veil.setBackground(new GradientDrawable(lr,
                new int[]{0xF805070D, 0xC005070D, 0x4005070D, 0x1005070D}));
        loader.addView(veil, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View loaderFade = new View(this);
        loaderFade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFF05070D, 0x8005070D, 0x0005070D}));
        loader.addView(loaderFade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 320), Gravity.BOTTOM));

        loaderContent = Ui.column(this);
        loaderContent.setPadding(Ui.dp(this, 64), 0, Ui.dp(this, 64), Ui.dp(this, 64));
        if (touchUi) {
            loaderContent.setPadding(Ui.dp(this, 24), Ui.dp(this, 24),
                    Ui.dp(this, 24), Ui.dp(this, 24));
            // Scrolls instead of clipping on short screens.
            loaderContent.setGravity(Gravity.BOTTOM);
            ScrollView sv = new ScrollView(this);
            sv.setFillViewport(true);
            sv.addView(loaderContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            loader.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
        loaderLogo.setAlpha(0f);
        emblem.addView(loaderLogo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        loaderTitle = Ui.text(this, "", touchUi ? 30 : 38, Ui.displayBold, 0xFFF4F6FB);
        loaderTitle.setMaxLines(2);
        loaderTitle.setEllipsize(TextUtils.TruncateAt.END);
        emblem.addView(loaderTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        LinearLayout.LayoutParams emblemP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 110));
        emblemP.topMargin = Ui.dp(this, 14);
        loaderContent.addView(emblem, emblemP);

        loaderSub = Ui.line(this, "", 15, Ui.medium, 0xB8E2E8F6);
        loaderSub.setPadding(0, Ui.dp(this, 12), 0, 0);
        loaderContent.addView(loaderSub);

        LinearLayout stateRow = Ui.row(this, Gravity.CENTER_VERTICAL);
        stateRow.setPadding(0, Ui.dp(this, 30), 0, 0);
        stateRow.addView(new RingView(this), new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
        loaderStatus = Ui.line(this, "", 16, Ui.medium, 0xFFF4F6FB);
        loaderStatus.setPadding(Ui.dp(this, 14), 0, 0, 0);
        stateRow.addView(loaderStatus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        loaderContent.addView(stateRow);

        // A thin track with a shimmer sliding across it.
        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(Ui.dp(this, 2), 0x1AFFFFFF));
        track.setClipChildren(true);
        loaderShimmer = new View(this);
        GradientDrawable shimmerBg = new GradientDrawable(lr, Ui.GRADIENT);
        shimmerBg.setCornerRadius(Ui.dp(this, 2));
        loaderShimmer.setBackground(shimmerBg);
        track.addView(loaderShimmer, new FrameLayout.LayoutParams(Ui.dp(this, 150), FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(
                touchUi ? -1 : Ui.dp(this, 420), Ui.dp(this, 3));
        barP.topMargin = Ui.dp(this, 16);
        loaderContent.addView(track, barP);

        loaderSources = Ui.line(this, "", 13, Ui.medium, 0x7AE2E8F6);
        loaderSources.setPadding(0, Ui.dp(this, 12), 0, 0);
        loaderContent.addView(loaderSources);

        loaderButtons = Ui.row(this, Gravity.CENTER_VERTICAL);
        loaderButtons.setPadding(0, Ui.dp(this, 26), 0, 0);
        loaderButtons.setClipChildren(false);
        loaderContent.addView(loaderButtons);
        loaderPick = button(loaderButtons, "Choose a source", 7, true,
                () -> panel.show(SidePanel.SHEET_STREAMS));
        button(loaderButtons, "Cancel", 0, false, this::finish);

        // The shimmer slides from fully left of the 420 dp track to its right end over 1.3 s,
        // moving its left margin each frame.
        shimmerAnim = ValueAnimator.ofFloat(-Ui.dp(this, 150), Ui.dp(this, 420));
        shimmerAnim.setDuration(1300);
        shimmerAnim.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shimmerAnim.addUpdateListener(a -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loaderShimmer.getLayoutParams();
            lp.leftMargin = (int) (float) a.getAnimatedValue();
            loaderShimmer.setLayoutParams(lp);
        });

        // === Error screen ===
        errorView = new FrameLayout(this);
        errorView.setBackgroundColor(0xFF05070D);
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorBackdrop = new ImageView(this);
        errorBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        errorBackdrop.setAlpha(0.18f);
        errorView.addView(errorBackdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        errorBox = Ui.column(this);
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
            sv.addView(errorBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            errorView.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
        errorBox.addView(errorMessage, new LinearLayout.LayoutParams(touchUi ? -1 : -2, LinearLayout.LayoutParams.WRAP_CONTENT));

        errorButtons = Ui.row(this, Gravity.CENTER_VERTICAL);
        errorButtons.setPadding(0, Ui.dp(this, 30), 0, 0);
        errorButtons.setClipChildren(false);
        errorBox.addView(errorButtons);

        // === Sleep timer warning ===
        sleepCard = new FrameLayout(this);
        sleepCard.setVisibility(View.GONE);
        sleepCard.setBackgroundColor(0xB3000000);
        LinearLayout sleepBox = Ui.column(this);
        int sleepStroke = Math.max(1, Ui.dp(this, 1));
        GradientDrawable sleepBg = Ui.round(Ui.dp(this, 20), 0xF20E121F);
        sleepBg.setStroke(sleepStroke, 0x1FFFFFFF);
        sleepBox.setBackground(sleepBg);
        sleepBox.setPadding(Ui.dp(this, 36), Ui.dp(this, 30), Ui.dp(this, 36), Ui.dp(this, 30));
        TextView sleepHeader = Ui.line(this, "SLEEP TIMER", 11, Ui.bold, 0xFF3CE6D3);
        sleepHeader.setLetterSpacing(0.16f);
        TextView sleepTitle = Ui.text(this, "Paused for the night", 26, Ui.display, 0xFFF4F6FB);
        sleepTitle.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 6));
        TextView sleepBody = Ui.text(this,
                "Your place is saved. The player closes in a minute so your "
                        + device + " can go to sleep.",
                15, Ui.medium, 0xB8E2E8F6);
        sleepBody.setMaxWidth(Ui.dp(this, 460));
        sleepBody.setPadding(0, 0, 0, Ui.dp(this, 22));
        LinearLayout sleepBtns = Ui.row(this, Gravity.CENTER_VERTICAL);
        sleepBtns.setClipChildren(false);
        sleepKeep = button(sleepBtns, "Keep watching", 1, true,
                this::keepWatching);
        button(sleepBtns, "Close", 0, false, this::finish);
        sleepBox.addView(sleepHeader);
        sleepBox.addView(sleepTitle);
        sleepBox.addView(sleepBody);
        sleepBox.addView(sleepBtns);
        sleepCard.addView(sleepBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(sleepCard, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added last, so the side panel draws over everything else.
        panel = new SidePanel(this, touchUi);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (touchUi) {
            // A back button in the top-left corner of the OSD.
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
            osd.addView(exit, lpb);
            // Keep the button inside the safe area on every inset pass.
            exit.setOnApplyWindowInsetsListener((v, insets) -> {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.setMargins(margin + insets.getSystemWindowInsetLeft(),
                        margin + insets.getSystemWindowInsetTop(), margin, margin);
                v.setLayoutParams(lp);
                return insets;
            });
            exit.requestApplyInsets();
            touchExit = exit;
            // This listener replaces the one set above, so the back button calls finish.
            exit.setOnClickListener(v -> finish());
            root.addOnLayoutChangeListener(new LayoutChangeListener(this));
            root.setOnApplyWindowInsetsListener(new SafeInsetsListener(this, 1));
            touch = new PlayerTouch(this, root, new PlaybackTouchHost(this, 1));
            timeline.setOnTouchListener(new PlayerTouchScrubListener(touch));

            // Picture-in-picture needs Android 8 and the device feature.
            pipAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE);
            media = new PlayerSession(this, sessionKey, new PlaybackTouchHost(this, 0));
        }
        // One player at a time: a newer one finishes the one before it.
        NativePlaybackActivity prior = live == null ? null : live.get();
        if (prior != null && prior != this && !prior.isFinishing()) prior.finish();
        live = new WeakReference<>(this);

        // bindTitle needs the views and the media session built above.
        bindTitle();
        controlSeen = Control.serial();   // everything before this is already painted
        Control.listen(onControl);
        // These run on the lookups thread after the task queued earlier in onCreate.
        lookups.execute(new PlayerTask(this, 27));
        lookups.execute(new PlayerTask(this, 29));
    }

    /**
     * Tears down in order: stops callbacks and animation, detaches from Control, releases the
     * media session, drops the live reference, stops work and the player, shuts the threads, and
     * closes the image loader.
     */
    @Override
    public final void onDestroy() {
        active = false;
        handler.removeCallbacksAndMessages(null);
        ValueAnimator shimmerAnim = this.shimmerAnim;
        if (shimmerAnim != null) {
            shimmerAnim.cancel();
        }
        Control.listeners.remove(onControl);
        PlayerSession media = this.media;
        if (media != null) {
            media.hide();
            try {
                media.activity.unregisterReceiver(media.buttons);
            } catch (IllegalArgumentException e) {
                // The receiver was never registered.
            }
            MediaSession session = media.session;
            session.setActive(false);
            session.release();
            this.media = null;
        }
        WeakReference<NativePlaybackActivity> live = NativePlaybackActivity.live;
        if (live != null && live.get() == this) {
            NativePlaybackActivity.live = null;
        }
        cancelWork();
        stopModeWait();
        releasePlayer();
        worker.shutdownNow();
        lookups.shutdownNow();
        ImageLoader images = this.images;
        if (images != null) {
            images.closed = true;
            images.workers.shutdownNow();
            images.heroes.shutdownNow();
            images.main.removeCallbacksAndMessages(null);
            for (HttpURLConnection connection : images.connections) {
                connection.disconnect();
            }
            images.connections.clear();
            images.jobs.clear();
            images.cache.evictAll();
        }
        if (isFinishing()) {
            String sessionKey = this.sessionKey;
            // The handoff slot goes only when finishing, so a recreated activity can still find
            // its session.
            if (sessionKey != null) {
                SESSIONS.remove(sessionKey);
            }
        }
        super.onDestroy();
    }

    /**
     * Runs when the first stream becomes ready: reports timings, moves to stage 2, fades the
     * loader and shows the controls.
     */
    public final void onFirstReady() {
        long elapsed = SystemClock.elapsedRealtime() - resolveStarted;
        Log.i("DalneviaPlayer", "playback ready after " + elapsed + " ms");
        Telemetry.time(elapsed, "play.start");
        NativePlaybackActivity.Session session = this.session;
        // Counted once per session, even across retries.
        if (!session.counted) {
            session.counted = true;
            try {
                tallyStart();
            } catch (RuntimeException e) {
                // Counting must never stop playback.
            }
        }
        try {
            livePlay(elapsed);
        } catch (RuntimeException e) {
            // Reporting must never stop playback.
        }
        stage = 2;
        if (shownAt == 0L) {
            shownAt = SystemClock.elapsedRealtime();
        }
        notePicture();
        // On a phone, playback turns to landscape unless the viewer turned it by hand or it is in
        // picture-in-picture.
        if ("phone".equals(device) && !turnedByHand && !sideways && !inPip) {
            sideways = true;
            applyTurn();
        }
        mediaChanged();
        settleStruggle(15000L);
        if (loader.getVisibility() == View.VISIBLE) {
            shimmerAnim.cancel();
            loader.animate().alpha(0.0F).setDuration(450L)
                    .withEndAction(() -> loader.setVisibility(View.GONE)).start();
        }
        // A successful start resets the fallback budget.
        fallbacks = 0;
        spinner.setVisibility(View.GONE);
        setOsd(true);
        playButton.requestFocus();
        bumpOsd();
        lookUpNext();
        keepScreenOn();
    }

    @Override
    public final void onPause() {
        // Progress is saved whenever the activity leaves the foreground.
        saveProgress();
        super.onPause();
    }

    /**
     * Entering hides every overlay and makes Up Next invisible while keeping its state; leaving
     * marks leftPip and shows Up Next again if it was up.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        View touchExit = this.touchExit;
        if (touchExit != null) {
            touchExit.setVisibility(inPip ? View.GONE : View.VISIBLE);
        }
        this.inPip = inPip;
        settleStruggle(8000L);
        dropStrikes = 0;
        if (inPip) {
            Telemetry.count("player.pip");
            leftPip = false;
            setOsd(false);
            panel.close();
            stats.setVisibility(View.GONE);
            hideSkip();
            upNext.setAlpha(0.0F);
        } else {
            leftPip = true;
            if (upNext.getVisibility() == View.VISIBLE) {
                upNext.setAlpha(1.0F);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        leftPip = false;
    }

    /**
     * Stored under "position", which onCreate reads on recreate.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        ExoPlayer player = this.player;
        bundle.putLong("position", player != null ? player.getCurrentPosition() : positionMs);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Starts the ticker and then either wakes a kept-alive player or starts loading: a known URL
     * plays, a pick request opens the source search, and otherwise a search for the best source
     * runs.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.session == null) {
            return;
        }
        active = true;
        if (touchUi) {
            watchFolds(true);
        }
        UprightHold upright = this.upright;
        if (upright != null) {
            if (upright.held && upright.canDetectOrientation()) {
                upright.enable();
            } else {
                upright.disable();
            }
        }
        Handler handler = this.handler;
        handler.post(tick);
        if (keptAlive) {
            // Back from the lock screen: turn the picture on again and carry on.
            keptAlive = false;
            handler.removeCallbacks(idleExit);
            handler.removeCallbacks(lockTick);
            ExoPlayer player = this.player;
            if (player != null) {
                TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();
                // The video track comes back.
                player.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build());
            }
            settleStruggle(8000L);
            updateTime();
            setOsd(true);
            bumpOsd();
            return;
        }
        loadSegments();
        NativePlaybackActivity.Session session = this.session;
        if (session.url != null) {
            // A direct URL has no search time, so foundMs is 0.
            resolveStarted = SystemClock.elapsedRealtime();
            foundMs = 0L;
            showLoader(null);
            play();
        } else if (session.pick) {
            session.pick = false;
            findVersions(true);
        } else {
            resolve(null, "Finding the best source for your " + device + "\u2026", false);
        }
    }

    /**
     * Two paths: a touch player locked mid-film keeps its player paused with video off, anything
     * else is torn down and saved.
     */
    @Override
    public final void onStop() {
        OrientationEventListener upright = this.upright;
        if (upright != null) {
            upright.disable();
        }
        boolean touchUi = this.touchUi;
        Handler handler = this.handler;
        if (touchUi && !isFinishing() && this.player != null && stage == 2
                && !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            // The screen was locked mid-film: pause and drop the video track instead of
            // tearing playback down.
            keptAlive = true;
            Telemetry.count("player.lockScreen");
            this.player.pause();
            saveProgress();
            Library library = this.library;
            Handler writer = library.writer;
            Runnable writeProgress = library.writeProgress;
            writer.removeCallbacks(writeProgress);
            writer.post(writeProgress);
            watchFolds(false);
            panel.close();
            handler.removeCallbacks(tick);
            handler.removeCallbacks(hideOsd);
            ExoPlayer player = this.player;
            TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();
            player.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            mediaChanged();
            super.onStop();
            return;
        }
        // Captured before teardown; a touch player that was in or just left picture-in-picture
        // closes after stopping.
        boolean finishAfter = this.touchUi && !isFinishing() && (leftPip || inPip);
        active = false;
        session.pressedAt = 0L;
        if (this.touchUi) {
            watchFolds(false);
        }
        stopModeWait();
        saveProgress();
        learnFilmLine();
        Library library = this.library;
        Handler writer = library.writer;
        Runnable writeProgress = library.writeProgress;
        writer.removeCallbacks(writeProgress);
        writer.post(writeProgress);
        Sync.get(this).kick(2500L);
        cancelWork();
        releasePlayer();
        panel.close();
        handler.removeCallbacksAndMessages(null);
        note.animate().cancel();
        note.setVisibility(View.GONE);
        shimmerAnim.cancel();
        PlayerSession media = this.media;
        if (media != null) {
            media.hide();
        }
        super.onStop();
        if (finishAfter) {
            finish();
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        // Levels below TRIM_MEMORY_UI_HIDDEN are the running-process ones; the highest seen is
        // kept for the summary. From RUNNING_LOW on, cached images are dropped.
        super.onTrimMemory(level);
        if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            memoryWarning = Math.max(memoryWarning, level);
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            ImageLoader images = this.images;
            if (images != null) {
                images.cache.evictAll();
            }
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        int sdk = Build.VERSION.SDK_INT;
        // From Android 12 on, auto-enter in the params does this instead.
        if (sdk >= 26 && sdk < 31 && pipAllowed && stage == 2) {
            ExoPlayer player = this.player;
            // Only while meant to play; a refusal is ignored.
            if (player != null && player.getPlayWhenReady()) {
                try {
                    enterPictureInPictureMode(pipParams());
                } catch (RuntimeException e) {
                    // The system may refuse picture-in-picture.
                }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky fullscreen.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Shows the side panel filled by the caller: remembers the focused control, blocks focus
     * behind it, sizes the sheet to its content, animates it in or resizes it, and focuses a row.
     */
    public final void openPanel() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && osd.findFocus() == currentFocus) {
            panelOpener = currentFocus;
        }
        osd.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        upNext.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        boolean playing = stage == 2;
        SidePanel panel = this.panel;
        // Closing clears nested back actions, lets focus back behind, returns focus to the opener
        // and restarts the hide timer.
        panel.onClose = () -> {
            panelStack.clear();
            osd.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            upNext.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (panelOpener != null) {
                panelOpener.requestFocus();
            }
            bumpOsd();
        };
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View sheet = panel.panel;
        // room is the row width at the 380 dp maximum; measuring stops once a row reaches it.
        int room = panel.dp(380.0F) - sheet.getPaddingLeft() - sheet.getPaddingRight();
        // Size the sheet to its widest row, within bounds.
        int widest = 0;
        ViewGroup list = panel.list;
        for (int i = 0; i < list.getChildCount() && widest < room; i++) {
            View child = list.getChildAt(i);
            int childWidth;
            if (child.getVisibility() == View.GONE) {
                childWidth = 0;
            } else {
                child.measure(unspecified, unspecified);
                childWidth = child.getMeasuredWidth();
            }
            widest = Math.max(widest, childWidth);
        }
        ViewGroup header = panel.header;
        // Header child 0 is skipped, as is the subtitle text.
        for (int i = 1; i < header.getChildCount() && widest < room; i++) {
            if (header.getChildAt(i) != panel.sub) {
                View child = header.getChildAt(i);
                int childWidth;
                if (child.getVisibility() == View.GONE) {
                    childWidth = 0;
                } else {
                    child.measure(unspecified, unspecified);
                    childWidth = child.getMeasuredWidth();
                }
                widest = Math.max(widest, childWidth);
            }
        }
        // Clamped between 280 and 380 dp: rows 200 dp wide plus padding under 280 still get 280.
        panel.width = Math.max(panel.dp(280.0F),
                Math.min(panel.dp(380.0F), sheet.getPaddingLeft() + widest + sheet.getPaddingRight()));
        ValueAnimator resize = panel.resize;
        if (resize != null) {
            resize.cancel();
        }
        int width = sheet.getLayoutParams().width;
        boolean lowRate = panel.lowRate();
        if (!panel.open) {
            sheet.getLayoutParams().width = panel.width;
            sheet.requestLayout();
            panel.open = true;
            panel.setVisibility(View.VISIBLE);
            // Slower devices fade in from 28 dp; others slide in from the full width.
            sheet.setAlpha(lowRate ? 0.0F : 1.0F);
            sheet.setTranslationX(lowRate ? panel.dp(28.0F) : panel.width);
            sheet.animate().translationX(0.0F).alpha(1.0F).setDuration(lowRate ? 160L : 280L)
                    .setInterpolator(new DecelerateInterpolator(lowRate ? 1.6F : 2.2F)).start();
            View scrim = panel.scrim;
            scrim.animate().cancel();
            scrim.setAlpha(0.0F);
            // The scrim darkens only when not playing, so playback stays visible.
            if (!playing) {
                scrim.animate().alpha(1.0F).setDuration(220L).start();
            }
        } else {
            int newWidth = panel.width;
            // An open panel changes width at once on slow devices, by a 220 ms animation
            // elsewhere.
            if (newWidth != width && lowRate) {
                sheet.getLayoutParams().width = newWidth;
                sheet.requestLayout();
            } else if (newWidth != width) {
                panel.resize = ValueAnimator.ofInt(sheet.getLayoutParams().width, panel.width).setDuration(220L);
                panel.resize.addUpdateListener(animation -> {
                    panel.panel.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                    panel.panel.requestLayout();
                });
                panel.resize.start();
            }
        }
        panel.scroll.scrollTo(0, 0);
        // Focus the selected row, else the first focusable row, else the header's buttons.
        boolean focused = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A row tagged Boolean.TRUE is the selected one.
            if (child.isFocusable() && child.getTag() == Boolean.TRUE) {
                child.requestFocus();
                focused = true;
                break;
            }
        }
        if (!focused) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).isFocusable()) {
                    list.getChildAt(i).requestFocus();
                    focused = true;
                    break;
                }
            }
        }
        if (!focused) {
            // Then header children from index 3 on, such as filter chips, until one takes focus.
            for (int i = 3; i < header.getChildCount() && !header.getChildAt(i).requestFocus(); i++) {}
        }
        // While playing the controls hide and the video shrinks beside the panel.
        if (playing) {
            setOsd(false);
            moveVideo(true);
        }
        handler.removeCallbacks(hideOsd);
    }

    /** Tag holds the chip's filter, then its focused, selected and plain backgrounds. */
    public final void paintChip(TextView view, boolean focused) {
        Object[] tag = (Object[]) view.getTag();
        Object chipFilter = tag[0];
        // A chip with a null key, like Refresh, is never selected.
        boolean selected = chipFilter != null && chipFilter.equals(filter);
        view.setBackground((Drawable) tag[focused ? 1 : selected ? 2 : 3]);
        view.setTextColor(focused ? -16315886 : selected ? -723205 : -1193088778);
    }

    /**
     * Adds a rounded icon-and-label pill to row; clicks restart the hide timer.
     */
    public final LinearLayout pill(LinearLayout row, int icon, String label, Runnable action) {
        LinearLayout pill = Ui.row(this, Gravity.CENTER_VERTICAL);
        pill.setPadding(Ui.dp(this, 16.0F), 0, Ui.dp(this, 18.0F), 0);
        pill.setFocusable(true);
        pill.setContentDescription(label);
        IconDrawable iconDrawable = new IconDrawable(icon, -723205);
        ImageView iconView = new ImageView(this);
        iconView.setImageDrawable(iconDrawable);
        pill.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(this, 20.0F), Ui.dp(this, 20.0F)));
        TextView text = Ui.line(this, label, 14.0F, Ui.semibold, -723205);
        text.setPadding(Ui.dp(this, 9.0F), 0, 0, 0);
        pill.addView(text);
        if (touchUi) {
            pillLabels.add(text);
        }
        GradientDrawable focusedBackground = Ui.round(Ui.dp(this, 22.0F), -723205);
        GradientDrawable plainBackground = Ui.round(Ui.dp(this, 22.0F), 536870911);
        pill.setBackground(plainBackground);
        pill.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(hasFocus ? focusedBackground : plainBackground);
            iconDrawable.setTint(hasFocus ? -16315886 : -723205);
            text.setTextColor(hasFocus ? -16315886 : -723205);
        });
        pill.setOnClickListener(v -> {
            bumpOsd();
            action.run();
        });
        if (touchUi) {
            KeptFile.pressable(pill, Ui.dp(this, 22.0F));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44.0F));
        params.leftMargin = Ui.dp(this, 10.0F);
        row.addView(pill, params);
        return pill;
    }

    /**
     * Builds picture-in-picture settings: back, play or pause, and forward actions, the video's
     * aspect, the visible surface as the source hint, and auto-enter from Android 12 while
     * playing.
     */
    public final PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // media exists on touch devices, the only ones where pipAllowed can be true.
        PlayerSession media = this.media;
        ArrayList<RemoteAction> actions = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            boolean playing = media.host.playing();
            NativePlaybackActivity activity = media.activity;
            String back = "Back " + media.host.step() / 1000L + " seconds";
            actions.add(new RemoteAction(Icon.createWithResource(activity, R.drawable.ic_media_back),
                    back, back, media.button(1)));
            actions.add(new RemoteAction(Icon.createWithResource(activity,
                    playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play), playing ? "Pause" : "Play",
                    playing ? "Pause" : "Play", media.button(2)));
            String forward = "Forward " + media.host.step() / 1000L + " seconds";
            actions.add(new RemoteAction(Icon.createWithResource(activity, R.drawable.ic_media_forward),
                    forward, forward, media.button(3)));
        }
        PictureInPictureParams.Builder params = builder.setActions(actions);
        ExoPlayer player = this.player;
        VideoSize videoSize = player != null ? player.getVideoSize() : VideoSize.UNKNOWN;
        int width = videoSize.width;
        if (width > 0) {
            int height = videoSize.height;
            if (height > 0) {
                // The system only accepts aspect ratios between 1:2.39 and 2.39:1.
                float ratio = Math.max(0.42016804F, Math.min(2.38F, width * videoSize.pixelWidthHeightRatio / height));
                // A 3840 × 1600 picture with square pixels gives 2.4, clamped to 2.38 and sent as
                // 2380/1000.
                params.setAspectRatio(new Rational(Math.round(ratio * 1000.0F), 1000));
                Rect rect = new Rect();
                View surface = this.surface;
                if (surface != null && surface.getGlobalVisibleRect(rect)) {
                    params.setSourceRectHint(rect);
                }
            }
        }
        if (sdk >= 31) {
            ExoPlayer current = this.player;
            boolean autoEnter = pipAllowed && stage == 2 && current != null && current.getPlayWhenReady();
            params.setAutoEnterEnabled(autoEnter);
        }
        return params.build();
    }

    /**
     * Builds a fresh player for session.url and starts it: HTTP and buffering settings from tuned
     * values, renderers, track preferences from settings, listeners, the start position, an
     * optional connection check, and a watchdog for a missing picture. Does nothing when inactive
     * or without a URL.
     */
    public final void play() {
        boolean checkLine = false;
        if (active && this.session.url != null) {
            // Any previous player is released first, storing its position.
            releasePlayer();
            // a subtitle shift belongs to one stream; a new URL starts from zero unless asked to keep it
            if (!this.session.url.equals(subtitleShiftFor)) {
                if (!keepSubtitleShift) {
                    subtitleShiftUs = 0L;
                }
                subtitleShiftFor = this.session.url;
            }
            keepSubtitleShift = false;
            rejectingFormat = false;
            androidx.media3.common.util.Log.setLogLevel(Integer.MAX_VALUE);
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            httpFactory.setUserAgent("DALNEVIA/2.8.6");
            httpFactory.setConnectTimeoutMs((int) Control.tune("connectMs", 20000L, 5000L, 60000L));
            httpFactory.setReadTimeoutMs((int) Control.tune("readMs", 30000L, 8000L, 120000L));
            httpFactory.setAllowCrossProtocolRedirects(true);
            HashMap headers = this.session.headers;
            httpFactory.setDefaultRequestProperties(headers);
            httpFactory.setTransferListener(speedProbe);
            boolean lowMemory = DeviceCapabilities.lowMemory(this);
            // buffer cap: 64 or 160 MB, never more than half the heap
            long targetBufferBytes = Math.min((lowMemory ? 64L : 160L) << 20, Runtime.getRuntime().maxMemory() / 2L);
            int bufferForPlaybackMs = (int) Control.tune("bufferStartMs", 1200L, 500L, 10000L);
            int bufferAfterRebufferMs = (int) Control.tune("bufferRebufferMs", 2500L, 500L, 15000L);
            // minBufferMs is raised to at least both start thresholds, and maxBufferMs to at least
            // minBufferMs, so the builder's ordering asserts hold for any tuned values.
            int minBufferMs = (int) Math.max(Math.max(bufferForPlaybackMs, bufferAfterRebufferMs),
                    Control.tune("bufferMinMs", 30000L, 15000L, 120000L));
            int maxBufferMs = (int) Math.max(minBufferMs, Control.tune("bufferMaxMs", 60000L, 15000L, 180000L));
            // With a 256 MB heap, the 160 MB cap becomes 128 MB.
            DefaultLoadControl control = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs)
                    .setTargetBufferBytes((int) targetBufferBytes).build();
            boolean adjustableVolume;
            // adjustableVolume is true on touch devices or when set to "adjustable", and is passed
            // to RendererFactory.
            if (!"adjustable".equals(prefs.volumeButtons()) && !touchUi) {
                adjustableVolume = false;
            } else {
                adjustableVolume = true;
            }
            lightSound = adjustableVolume && lowMemory;
            AtomicReference reference = new AtomicReference<>();
            DefaultRenderersFactory renderersFactory = new RendererFactory(this, this, reference, adjustableVolume);
            renderersFactory.setEnableDecoderFallback(true);
            renderersFactory.setExtensionRendererMode(1);
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);
            // The builder may only be changed before build, and build can run only once.
            builder.setLoadControl(control);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this,
                    new MediaResponseGuard.Factory(httpFactory)), new DefaultExtractorsFactory());
            mediaSourceFactory.setSubtitleParserFactory(new CatalogClient(this, 5));
            builder.setMediaSourceFactory(mediaSourceFactory);
            builder.setSeekBackIncrementMs(prefs.seekStepMs());
            builder.setSeekForwardIncrementMs(prefs.seekStepMs());
            ExoPlayer impl = builder.build();
            this.player = impl;
            int frameRateStrategy;
            if (touchUi) {
                frameRateStrategy = 0;
            } else {
                frameRateStrategy = Integer.MIN_VALUE;
            }
            impl.setVideoChangeFrameRateStrategy(frameRateStrategy);
            // Content type 3 is a movie.
            this.player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            ExoPlayer player = this.player;
            player.setHandleAudioBecomingNoisy(true);
            applyAudioFx();
            TrackSelectionParameters trackSelectionParameters = this.player.getTrackSelectionParameters();
            TrackSelectionParameters.Builder parametersBuilder = trackSelectionParameters.buildUpon();
            // Preferred languages default to English; subtitles follow the "subtitles" setting, on
            // by default.
            String audioLanguage = prefs.getString("audio_language", "en");
            if (audioLanguage == null) {
                parametersBuilder.setPreferredAudioLanguages(new String[0]);
            } else {
                parametersBuilder.setPreferredAudioLanguages(new String[]{audioLanguage});
            }
            String subtitleLanguage = prefs.getString("subtitle_language", "en");
            if (subtitleLanguage == null) {
                parametersBuilder.setPreferredTextLanguages(new String[0]);
            } else {
                parametersBuilder.setPreferredTextLanguages(new String[]{subtitleLanguage});
            }
            parametersBuilder.setTrackTypeDisabled(3, !prefs.getBoolean("subtitles", true));
            parametersBuilder.setIgnoredTextSelectionFlags(1);
            // Viewport limits are lifted, so only the size cap below limits tracks.
            parametersBuilder.setViewportSize(Integer.MAX_VALUE, Integer.MAX_VALUE, true);
            int maxResolution = prefs.playbackPreferences().maxResolution;
            // width allowed for the height cap, at 256:135
            parametersBuilder.setMaxVideoSize((int) Math.ceil(maxResolution * 256.0 / 135.0), maxResolution);
            this.player.setTrackSelectionParameters(parametersBuilder.build());
            this.player.setPlaybackSpeed(speed);
            videoFrame.setResizeMode(resizeMode);
            // The shutter covers the surface until the new stream shows a frame.
            shutter.setVisibility(View.VISIBLE);
            this.player.setVideoSurfaceView(surface);
            // Per-stream counters start again for the new player.
            loadedBytes.set(0L);
            FilmLine line = this.filmLine;
            synchronized (line) {
                line.lastAt = -1L;
            }
            firstRequestAt = 0L;
            firstByteAt = 0L;
            cleanWindows = 0;
            audioPicked = false;
            framed = false;
            stopsToLoad = 0;
            memoryWarning = 0;
            audioGaps = 0;
            worstDrops = 0;
            lastCheckpoint = 0L;
            memoryPeak = 0L;
            FpsFrameListener frameListener = new FpsFrameListener(this);
            // Per-frame video metadata goes to the frame listener.
            this.player.setVideoFrameMetadataListener(frameListener);
            AudioEventListener analyticsListener = new AudioEventListener(this);
            this.player.addAnalyticsListener(analyticsListener);
            ExoPlayer player3 = this.player;
            PlayerEventListener playerListener = new PlayerEventListener(this, player3, reference);
            player3.addListener(playerListener);
            // setMediaItem then seekTo before prepare, so loading starts at the saved position.
            this.player.setMediaItem(MediaItem.fromUri(this.session.url));
            long positionMs = this.positionMs;
            if (positionMs > 0L) {
                this.player.seekTo(positionMs);
            }
            SourceEngine.Source source = playingSource();
            // measure the line unless it is already known for the service now playing
            if (titleMbps > 0.0) {
                ServiceId titleService = this.titleService;
                if (titleService != null && (source == null || source.service != titleService)) {
                    checkLine = true;
                }
            } else {
                checkLine = true;
            }
            checkingLine = checkLine;
            if (checkLine) {
                lineCheck = new LineCheck();
                lineNeed = 0.0;
                Session session = this.session;
                CatalogItem item = session.item;
                double minutes;
                double duration;
                if (item != null && (duration = item.duration) > 0.0) {
                    minutes = duration / 60.0;
                } else {
                    minutes = 0.0;
                }
                // Example: a cached 20 GB file of a 120-minute title averages 20e9 × 8 / 7200 s ≈
                // 22.2 Mbps, so the line needs 44.4 with the margin; lineNeed keeps the highest
                // such figure.
                if (minutes > 0.0) {
                    for (SourceEngine.Source candidate : session.sources) {
                        if (candidate.compatible && candidate.cached) {
                            double sizeBytes = candidate.sizeBytes;
                            if (sizeBytes > 0.0 && (source == null || candidate.service == source.service)) {
                                // average bitrate in Mbps, with a 2x margin
                                lineNeed = Math.max(lineNeed, sizeBytes * 8.0 / (minutes * 60.0) / 1E06 / 0.5);
                            }
                        }
                    }
                }
                checkStartedAt = SystemClock.elapsedRealtime();
                sliceBytes = 0L;
                sliceAt = 0L;
                // First tick 50 ms later.
                handler.postDelayed(lineTick, 50L);
            }
            this.player.prepare();
            // Plays at once unless a rejected or paused player left playWhenReady false.
            this.player.setPlayWhenReady(playWhenReady);
            loaderStatus.setText("Starting playback\u2026");
            ExoPlayer player4 = this.player;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // The watchdog fires after the tuned "noPictureMs" (default 25 s) and gets a longer
            // allowance, at least as long, for a stream still loading.
            long noPictureMs = Control.tune("noPictureMs", 25000L, 10000L, 120000L);
            long noPictureLoadingMs = Math.max(noPictureMs, Control.tune("noPictureLoadingMs", 60000L, 20000L, 300000L));
            handler.postDelayed(new FirstPictureWatchdog(this, player4, elapsedRealtime, noPictureLoadingMs), noPictureMs);
        }
    }

    /**
     * Switches to another episode in the same activity: releases the player, optionally saves the
     * old one as watched, resets every per-title state, and searches sources for the new card.
     */
    public final void playEpisode(JSONObject card, long positionMs, boolean saveFinished) {
        ExoPlayer player = this.player;
        long duration;
        if (player != null) {
            duration = player.getDuration();
        } else {
            duration = 0L;
        }
        JSONObject previousCard = this.session.card;
        releasePlayer();
        // saveFinished records the left episode as watched to its end, e.g. a 2,640,000 ms episode
        // saved at 2640 of 2640 seconds.
        if (saveFinished && duration > 0L) {
            // the episode being left counts as watched to its end
            Library library = this.library;
            double seconds = duration / 1000.0;
            library.saveProgress(previousCard, seconds, seconds);
        }
        hideUpNext();
        Session session = this.session;
        session.card = card;
        session.item = Playable.toItem(card);
        session.url = null;
        session.chosen = null;
        session.sources = Collections.emptyList();
        this.session.pressedAt = SystemClock.elapsedRealtime();
        this.session.counted = false;
        playbackId = UUID.randomUUID().toString();
        this.positionMs = positionMs;
        playWhenReady = true;
        started = false;
        fallbacks = 0;
        nextCard = null;
        nextLooked = false;
        nextWarmed = false;
        upNextShown = false;
        upNextDismissed = false;
        // The old film's line readings are learned before filmLine is replaced.
        learnFilmLine();
        filmLine = new FilmLine();
        lineNotedThisFilm = false;
        struggleOffered = false;
        autoSwitches = 0;
        shownAt = 0L;
        dropStrikes = 0;
        dropBaseline = -1;
        rebuffers.clear();
        cleanWindows = 0;
        titleMbps = 0.0;
        titleService = null;
        bindTitle();
        loadSegments();
        resolve(null,
                TextHelpers.INSTANCE.appendTwo(new StringBuilder("Finding the best source for your "), device,
                "\u2026"), false);
    }

    /**
     * Counts and plays the next episode from the start, marking the current one watched.
     */
    public final void playNext() {
        if (nextCard != null) {
            Telemetry.count("player.upNext.played");
            playEpisode(nextCard, 0L, true);
        }
    }

    /**
     * One-line summary of the session written to the plays history by releasePlayer: title,
     * formats, effects, source, display rate, drops, stalls, line, memory and switches.
     */
    public final String playSummary() {
        StringBuilder builder = new StringBuilder(osdTitle.getText());
        ExoPlayer player = this.player;
        Format videoFormat = player.getVideoFormat();
        if (videoFormat != null) {
            builder.append(" | ");
            builder.append(videoFormat.width);
            builder.append('x');
            builder.append(videoFormat.height);
            builder.append(' ');
            builder.append(videoCodec(videoFormat.sampleMimeType));
            float frameRate = videoFormat.frameRate;
            // Frame rate with three decimals, e.g. " 23.976 fps".
            builder.append(frameRate > 0.0F ? String.format(Locale.US, " %.3f fps", Float.valueOf(frameRate)) : "");
        }
        Format audioFormat = player.getAudioFormat();
        if (audioFormat != null) {
            builder.append(" | ");
            builder.append(audioCodec(audioFormat));
            builder.append(' ');
            builder.append(audioFormat.channelCount);
            builder.append("ch");
            builder.append(passthrough ? " passthrough" : "");
        }
        if (!audioFx.label().isEmpty() && !passthrough) {
            builder.append(" | ");
            builder.append(audioFx.label());
        }
        SourceEngine.Source source = playingSource();
        if (source != null) {
            builder.append(" | ");
            builder.append(source.quality);
            double sizeBytes = source.sizeBytes;
            builder.append(sizeBytes > 0.0 ? String.format(Locale.US, " %.1f GB", Double.valueOf(sizeBytes / 1E09)) : "");
            builder.append(' ');
            builder.append(source.serviceName);
        }
        Locale locale = Locale.US;
        builder.append(String.format(locale, " | display %.3f Hz",
                Float.valueOf(getWindowManager().getDefaultDisplay().getMode().getRefreshRate())));
        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();
        if (videoDecoderCounters != null) {
            synchronized (videoDecoderCounters) {}
            builder.append(" | dropped ");
            builder.append(videoDecoderCounters.droppedBufferCount);
            builder.append('/');
            builder.append(videoDecoderCounters.renderedOutputBufferCount + videoDecoderCounters.droppedBufferCount);
        }
        if (worstDrops > 0) {
            builder.append(" (worst 10 s: ");
            builder.append(worstDrops);
            builder.append(')');
        }
        if (audioGaps > 0) {
            builder.append(" | sound ran dry x");
            builder.append(audioGaps);
        }
        builder.append(" | stops ");
        builder.append(stopsToLoad);
        double titleMbps = this.titleMbps;
        if (titleMbps > 0.0) {
            builder.append(String.format(locale, " | line %.0f Mbps%s", Double.valueOf(titleMbps),
                    titleSteady ? "" : " unsteady"));
        }
        builder.append(" | memory ");
        // Shifted by 20 bits to show megabytes: 335,544,320 bytes reads 320.
        builder.append(memoryPeak >> 20);
        builder.append('/');
        builder.append(Runtime.getRuntime().maxMemory() >> 20);
        builder.append(" MB");
        int memoryWarning = this.memoryWarning;
        if (memoryWarning > 0) {
            builder.append(memoryWarning >= 15 ? " | TV critically low on memory"
                    : memoryWarning >= 10 ? " | TV low on memory" : " | TV memory getting low");
        }
        if (autoSwitches > 0) {
            builder.append(" | switched lighter x");
            builder.append(autoSwitches);
        } else if (struggleOffered) {
            builder.append(" | offered lighter");
        }
        return builder.toString();
    }

    /**
     * Decides what to do after a player error, in order: skip an unsupported 10-bit HEVC source,
     * retry a network error, re-prepare after a decode error, restart after no picture, re-prepare
     * after a decoder init failure, refresh an expired link, or give up through moveOn.
     */
    public final void playbackFailed(PlaybackException err, boolean h265) {
        telemetryError = err;
        if (h265) {
            Telemetry.count("play.sourceSkipped.unsupportedMain10");
            moveOn("unsupported_hevc_main10",
                    "That source won\u2019t play on this " + device + "; trying another\u2026",
                    "This source won\u2019t play on this " + device,
                    "This source uses a video format this " + device
                            + " can\u2019t play. Choose another source.");
            return;
        }
        Telemetry.count("play.error." + err.getErrorCodeName());
        Telemetry.error("play", err.getErrorCodeName());
        Recs.push(this, "errors", osdTitle.getText() + ": playback " + err.getErrorCodeName()
                + " " + (err.getCause() == null ? "" : err.getCause().getClass().getSimpleName())
                + (err.getMessage() == null ? "" : " " + err.getMessage()));
        int code = err.errorCode;
        // Reset the retry budget once the connection had two quiet minutes.
        boolean network = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        long now = SystemClock.elapsedRealtime();
        if (now - lastNetworkRetry > 2 * 60_000) networkRetries = 0;
        if (network) lastNetworkRetry = now;
        // Flaky links recover on retry; replaying from near where it died beats
        // handing the source back to the picker.
        if (network && networkRetries++ < Control.tune("netRetries", 2, 0, 5)
                && player != null) {
            Telemetry.count("play.networkRetry");
            pendingRecovery = true;
            Telemetry.recovery("retrying", playbackDetails());
            positionMs = player.getCurrentPosition();
            spinner.setVisibility(View.VISIBLE);
            ExoPlayer p = player;
            // Backoff grows with the retry count: with the default 1.5 s, the first waits 1.5 s
            // and the second 3 s. The retry only runs if the same player is still current and the
            // activity active.
            handler.postDelayed(() -> { if (active && player == p) p.prepare(); },
                    (long) networkRetries * Control.tune("netRetryMs", 1500, 250, 10000));
            return;
        }
        // A decoding failure after start: re-prepare once, shortly after, at most
        // once every ten minutes.
        if (code == PlaybackException.ERROR_CODE_DECODING_FAILED && started
                && (err.getMessage() == null || !err.getMessage().startsWith("No picture after"))
                && player != null && now - lastDecoderRetry > 600_000 && Control.flag("decoderRetry")) {
            // Skips watchdog failures, which have their own path, and needs the decoderRetry flag.
            lastDecoderRetry = now;
            Telemetry.count("play.decoderRetry");
            pendingRecovery = true;
            Telemetry.recovery("retrying", playbackDetails());
            positionMs = player.getCurrentPosition();
            spinner.setVisibility(View.VISIBLE);
            ExoPlayer pr = player;
            handler.postDelayed(() -> { if (active && player == pr) pr.prepare(); }, 300);
            return;
        }
        // No picture: release the player and start again behind the loader.
        // Once per URL.
        if (err.getMessage() != null && err.getMessage().startsWith("No picture after")
                && player != null && session.url != null && !session.url.equals(noPictureRetried)
                && Control.flag("noPictureRetry")) {
            noPictureRetried = session.url;
            Telemetry.count("play.noPictureRetry");
            pendingRecovery = true;
            Telemetry.recovery("retrying", playbackDetails());
            releasePlayer();
            showLoader("Starting the picture again\u2026");
            handler.postDelayed(() -> {
                if (active && player == null) resolve(session.chosen, "Starting the picture again\u2026", autoChosen);
            }, 600);
            return;
        }
        // Decoder init failed before the first start: one clean re-prepare
        // before presenting the error screen. Once per URL.
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && !started
                && player != null && session.url != null && !session.url.equals(decoderInitRetried)
                && Control.flag("decoderInitRetry")) {
            decoderInitRetried = session.url;
            Telemetry.count("play.decoderInitRetry");
            pendingRecovery = true;
            Telemetry.recovery("retrying", playbackDetails());
            spinner.setVisibility(View.VISIBLE);
            ExoPlayer p = player;
            handler.postDelayed(() -> { if (active && player == p) p.prepare(); }, 700);
            return;
        }
        // 401/403/404/410 against a resolver link is expiry, not a dead source:
        // mint a new one and resume from where the old one died.
        boolean badServer = code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION
                || code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        Source playing = playingSource();
        int httpStatus = 0;
        var httpCause = (HttpDataSource.InvalidResponseCodeException) BrewData.findCause(err,
                HttpDataSource.InvalidResponseCodeException.class);
        if (httpCause != null) httpStatus = httpCause.responseCode;
        // After playback started any bad status qualifies; before, only 401, 403, 404 or 410.
        if (badServer && (started || httpStatus == 401 || httpStatus == 403
                || httpStatus == 404 || httpStatus == 410)
                && playing != null && Control.flag("freshLink")) {
            long refreshEvery = Control.tune("freshLinkMs", 600_000, 60_000, 3_600_000);
            if (lastLinkRefresh == 0 || now - lastLinkRefresh > refreshEvery) {
                lastLinkRefresh = now;
                Telemetry.count("play.freshLink");
                pendingRecovery = true;
                Telemetry.recovery("reconnecting", playbackDetails());
                // resolve sets autoChosen from its argument, so the earlier automatic state is
                // restored afterwards; keepSubtitleShift is set after resolve, which clears it.
                boolean stayAuto = session.chosen == null || autoChosen;
                resolve(playing, "Reconnecting\u2026", true);
                this.autoChosen = stayAuto;
                keepSubtitleShift = true;
                return;
            }
        }
        // The no-picture watchdog's message is reported as noPicture.
        String why = err.getMessage() != null && err.getMessage().startsWith("No picture after")
                ? "noPicture" : err.getErrorCodeName();
        String detail;
        var restriction = BrewData.findCause(err, MediaResponseGuard.NonMediaResponse.class);
        if (restriction != null) {
            detail = "This source returned an error page instead of video. Try another source.";
        } else {
            detail = badServer
                    ? "The streaming server did not accept this playback request. Try another source, or try again."
                    : network
                    ? "The connection to the stream was interrupted. Try another source, or try again."
                    : code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                            || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                    ? "This source did not provide a supported media file. Try another source."
                    : "The stream couldn\u2019t be decoded on this " + device
                    + ". Try another source, or try again.";
        }
        moveOn(why, "That source didn\u2019t play \u2014 trying another\u2026",
                "This source didn\u2019t play", detail);
    }

    /**
     * Telemetry snapshot of the session and, with a player, its buffer, position, state, formats
     * and frame counts; negative values are clamped to 0.
     */
    public final LinkedHashMap<String, Object> playbackState() {
        LinkedHashMap<String, Object> state = new LinkedHashMap<>();
        state.put("playbackId", playbackId);
        state.put("fallbacks", fallbacks);
        state.put("networkRetries", networkRetries);
        state.put("recoveryAttempted", pendingRecovery);
        state.put("audioGaps", audioGaps);
        if (player != null) {
            state.put("bufferedMs", Math.max(0L, player.getTotalBufferedDuration()));
            state.put("positionMs", Math.max(0L, player.getCurrentPosition()));
            state.put("playerState", player.getPlaybackState());
            Format videoFormat = player.getVideoFormat();
            Format audioFormat = player.getAudioFormat();
            if (videoFormat != null) {
                state.put("videoMime", videoFormat.sampleMimeType);
                state.put("height", Math.max(0, videoFormat.height));
            }
            if (audioFormat != null) {
                state.put("audioMime", audioFormat.sampleMimeType);
                state.put("audioChannels", Math.max(0, audioFormat.channelCount));
            }
            DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null) {
                counters.ensureUpdated();
                state.put("droppedFrames", counters.droppedBufferCount);
                state.put("renderedFrames", counters.renderedOutputBufferCount);
            }
        }
        return state;
    }

    /**
     * Adds error details to playbackState: codes, up to five cause names tagged for a few known
     * messages, failing format and decoder, codec error data, HTTP status and service failure.
     * Text fields are kept only when they match strict patterns, so nothing free-form is sent.
     */
    public final LinkedHashMap<String, Object> playbackDetails() {
        LinkedHashMap<String, Object> d = playbackState();
        if (telemetryError != null) {
            if (telemetryError instanceof PlaybackException playback)
                d.put("errorCode", playback.errorCode);
            if (telemetryError instanceof FormatPolicyRejection rejection)
                d.put("formatRejectionReason", rejection.reason);
            java.util.ArrayList<String> causes = new java.util.ArrayList<>();
            Throwable cursor = telemetryError;
            while (cursor != null && causes.size() < 5) {
                // Class names are cut to letters, digits, _ and $, at most 64 characters.
                String name = cursor.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
                if (name.length() > 64) name = name.substring(0, 64);
                String message = String.valueOf(cursor.getMessage()).toLowerCase(java.util.Locale.ROOT);
                causes.add(name + (message.contains("bad_decrypt") ? ":BAD_DECRYPT"
                        : message.contains("connection reset") ? ":CONNECTION_RESET"
                        : cursor instanceof java.io.EOFException
                                || message.contains("unexpected end of stream")
                                ? ":UNEXPECTED_EOF" : ""));
                cursor = cursor.getCause();
            }
            d.put("causes", causes);
            if (telemetryError instanceof ExoPlaybackException renderer
                    && renderer.rendererFormat != null) {
                var format = renderer.rendererFormat;
                if (format.sampleMimeType != null
                        && format.sampleMimeType.matches("[a-zA-Z0-9.+/-]{1,80}")) {
                    d.put("failedVideoMime", format.sampleMimeType);
                }
                d.put("failedWidth", Math.max(0, Math.min(32768, format.width)));
                d.put("failedHeight", Math.max(0, Math.min(32768, format.height)));
                if (format.codecs != null && format.codecs.matches("[a-zA-Z0-9., _-]{1,120}")) {
                    d.put("failedCodecs", format.codecs);
                }
            }
            var decoder = (MediaCodecDecoderException) BrewData.findCause(
                    telemetryError, MediaCodecDecoderException.class);
            var codecInfo = decoder == null ? null : decoder.codecInfo;
            if (codecInfo != null && codecInfo.name != null
                    && codecInfo.name.matches("[a-zA-Z0-9._-]{1,120}")) {
                d.put("decoderName", codecInfo.name);
            }
            var codec = (MediaCodec.CodecException) BrewData.findCause(
                    telemetryError, MediaCodec.CodecException.class);
            if (codec != null) {
                d.put("codecErrorCode", codec.getErrorCode());
                d.put("codecRecoverable", codec.isRecoverable());
                d.put("codecTransient", codec.isTransient());
                String diagnostic = codec.getDiagnosticInfo();
                if (diagnostic != null && diagnostic.matches(
                        "android\\.media\\.MediaCodec\\.error_(?:neg_)?[0-9]{1,10}")) {
                    d.put("codecDiagnosticInfo", diagnostic);
                }
            }
            var response = (MediaResponseGuard.NonMediaResponse) BrewData.findCause(
                    telemetryError, MediaResponseGuard.NonMediaResponse.class);
            if (response != null) d.put("mediaResponseKind", response.kind);
            var http = (HttpDataSource.InvalidResponseCodeException) BrewData.findCause(
                    telemetryError, HttpDataSource.InvalidResponseCodeException.class);
            if (http != null) d.put("httpStatus", http.responseCode);
            var debrid = (DebridServices.Failure) BrewData.findCause(
                    telemetryError, DebridServices.Failure.class);
            if (debrid != null) {
                d.put("errorService", debrid.service.id);
                d.put("retrySeconds", debrid.retrySeconds);
                d.put("serviceRested", debrid.troubled);
                // A service failure's status overrides the HTTP one above.
                if (debrid.httpStatus > 0) d.put("httpStatus", debrid.httpStatus);
            }
        }
        return d;
    }

    /**
     * The source behind the playing URL, matched by hash; before a URL resolves or without a
     * match, the chosen source, which may be null.
     */
    public final Source playingSource() {
        // Match the playing URL's hash to a source of the session.
        String playingHash = session.url == null ? null
                : SourceEngine.resolvedHash(session.url);
        if (playingHash != null) {
            for (Source s : session.sources) {
                if (playingHash.equals(SourceEngine.scopedHash(s.service, s.hash))) return s;
            }
        }
        // Nothing matched: fall back to the chosen source.
        return session.chosen;
    }

    // Tell the focused loader button whether the loader is quiet.
    public final void quietLoader(boolean quiet) {
        loaderQuiet = quiet;
        var focused = loaderButtons.findFocus();
        if (focused != null && focused.getOnFocusChangeListener() != null)
            focused.getOnFocusChangeListener().onFocusChange(focused, !quiet);
    }

    /**
     * Ends a display-mode hold for the given player: audio back on, seek to where the hold began,
     * restore playWhenReady, and run onFirstReady if readiness came during the hold. A different
     * or missing player leaves everything.
     */
    public final void releaseModeHold(ExoPlayer current) {
        if (!holdForMode || player != current) return;
        holdForMode = false;
        stopModeWait();
        if (!active || player != current) return;
        setAudioEnabled(true);
        // framed is cleared so the first frame after the switch counts again.
        framed = false;
        current.seekTo(holdFrom < 0 ? current.getCurrentPosition() : holdFrom);
        holdFrom = -1;
        current.setPlayWhenReady(playWhenReady);
        if (readyDuringHold && stage == 1) onFirstReady();
        readyDuringHold = false;
    }

    /**
     * Stops and frees the player after saving progress and history; clears the line check and any
     * mode hold even without a player.
     */
    public final void releasePlayer() {
        cancelScrub();
        checkingLine = false;
        lineCheck = null;
        handler.removeCallbacks(lineTick);
        if (holdForMode || measuringFps) {
            measuringFps = false;
            holdForMode = false;
            readyDuringHold = false;
            stopModeWait();
        }
        watchAt = 0;
        if (player == null) return;
        saveProgress();
        tallyWatched(true);
        if (stage == 2) {
            try {
                Recs.push(this, "plays", playSummary());
                Recs.checkpoint(this, null);
            } catch (RuntimeException ignored) { }
        } else {
            Recs.checkpoint(this, null);
        }
        // Remember where and whether it was playing.
        positionMs = player.getCurrentPosition();
        // A rejected stream keeps the playWhenReady it stored when rejecting.
        if (!rejectingFormat) {
            playWhenReady = player.getPlayWhenReady() || stage == 1;
        }
        player.clearVideoSurfaceHolder(surface == null ? null : surface.getHolder());
        subtitles.setCues(Collections.emptyList());
        shutter.setVisibility(View.VISIBLE);
        var dying = player;
        // The field is cleared before release, so callbacks during release see no player.
        player = null;
        dying.release();
        audioFx.release();
        passthrough = false;
    }

    /**
     * Builds the report for the "Report a problem" flow and closes the player; a JSON error leaves
     * reportProblem as it was.
     */
    public final void reportProblem(String said) {
        Source source = playingSource();
        try {
            JSONObject report = new JSONObject().put("game", titleId()).put("title", titleWords())
                    .put("source", origin(source)).put("said", said);
            String stream = source == null ? null
                    : source.quality + " \u00b7 " + source.serviceName
                            + (source.sizeBytes > 0.0
                                    ? String.format(Locale.US, " \u00b7 %.1f GB", source.sizeBytes / 1E09) : "");
            reportProblem = report.put("stream", stream);
        } catch (JSONException ignored) { }
        Telemetry.count("player.report");
        finish();
    }

    /**
     * Starts a search for a stream: releases the player, cancels other work, shows the loader, and
     * on the worker asks a new StreamResolver for a URL; sources found along the way and the final
     * URL are stored in the session only while the generation still matches.
     */
    public final void resolve(Source chosen, String message, boolean autoChosen) {
        if (!active) return;
        releasePlayer();
        cancelWork();
        session.url = null;
        session.chosen = chosen;
        this.autoChosen = autoChosen;
        keepSubtitleShift = false;
        showLoader(message);
        int generation = this.generation;
        // findingGen marks which generation this search belongs to.
        findingGen = generation;
        resolvedUnder = Control.serial();
        StreamResolver resolver = new StreamResolver(new CatalogClient(this, 0));
        this.resolver = resolver;
        resolver.sourcesListener = sources -> handler.post(() -> {
            if (active && this.generation == generation) session.sources = sources;
        });
        boolean resuming = positionMs > 0;
        resolveStarted = SystemClock.elapsedRealtime();
        // Counted as a swap, a hand pick, a resume or an automatic start.
        Telemetry.count(autoChosen ? "play.ask.swap"
                : chosen != null ? "play.ask.chosen" : resuming ? "play.ask.resume" : "play.ask.auto");
        if (autoChosen || chosen != null) {
            Recent.note("switch", autoChosen ? "by itself" : "by hand");
        }
        task = worker.submit(() -> {
            String url = resolver.resolve(session.card, chosen, autoChosen);
            handler.post(() -> {
                if (!active || this.generation != generation || url == null) return;
                session.url = url;
            });
        });
    }

    // Natural width of the controls row, leaving out the gap view.
    public final int rowWidth() {
        int width = 0;
        for (int i = 0; i < controlsRow.getChildCount(); i++) {
            View child = controlsRow.getChildAt(i);
            if (child == controlsGap) continue;
            child.measure(0, 0);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            width += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }
        return controlsRow.getPaddingLeft() + width + controlsRow.getPaddingRight();
    }

    /**
     * Saves position and duration in seconds to the library; an ended stream saves its full
     * length.
     */
    public final void saveProgress() {
        lastSave = SystemClock.elapsedRealtime();
        if (!started || player == null) return;
        long duration = player.getDuration();
        if (duration <= 0) return;
        long position = player.getPlaybackState() == Player.STATE_ENDED
                ? duration : player.getCurrentPosition();
        library.saveProgress(session.card, position / 1000.0, duration / 1000.0);
        // A film watched past 92% counts as finished.
        if (!isEpisode() && !sleepAtEnd && position >= duration * 0.92) {
            // A 100-minute film counts as finished from 92 minutes on.
            finishedFilm = session.card;
        }
    }

    /**
     * Shows a notice on the side away from an open panel; it stays at least 10.5 s, longer for
     * long text: 150 characters stay 13 s.
     */
    public final void say(String text) {
        if (inPip) return;
        note.animate().cancel();
        note.setText(text);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) note.getLayoutParams();
        boolean left = panel != null && panel.open;
        int margin = Ui.dp(this, touchUi ? 24.0F : 48.0F);
        int inset = (left ? insets.left : insets.right) + margin;
        int want = (left ? Gravity.START : Gravity.END) | Gravity.TOP;
        if (lp.gravity != want) {
            lp.gravity = want;
            lp.setMargins(left ? inset : 0, lp.topMargin, left ? 0 : inset, 0);
            note.setLayoutParams(lp);
        }
        note.bringToFront();
        note.setAlpha(0);
        note.setVisibility(View.VISIBLE);
        note.animate().alpha(1).setDuration(250).start();
        handler.removeCallbacks(hideNote);
        long hold = Math.max(10500, text.length() * 60L + 4000);
        handler.postDelayed(hideNote, hold);
    }

    /**
     * Moves the pending scrub target by one step, faster on held keys: after 4 repeats at least 30
     * s, after 12 at least 60 s, after 24 at least 120 s. The target stays between 0 and one
     * second before the end, and one seek happens 1.1 s after the last press.
     */
    public final void scrubStep(int dir, int count) {
        if (player == null || !player.isCurrentMediaItemSeekable() || player.getDuration() <= 0) return;
        if (scrubTarget < 0) {
            scrubTarget = player.getCurrentPosition();
            scrubResume = player.getPlayWhenReady();
        }
        long base = prefs.seekStepMs();
        if (count > 24) base = Math.max(base, 120000);
        else if (count > 12) base = Math.max(base, 60000);
        else if (count > 4) base = Math.max(base, 30000);
        scrubTarget = Math.max(0, Math.min(player.getDuration() - 1000, scrubTarget + dir * base));
        timeline.scrub(scrubTarget);
        updateTime();
        handler.removeCallbacks(commitScrub);
        handler.postDelayed(commitScrub, 1100); // 1.1s after the last press: one seek
        bumpOsd();
    }

    /**
     * Seeks relative to the current position, kept at least 0 and, when the length is known, half
     * a second before the end.
     */
    public final void seekBy(long deltaMs) {
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        long seek = Math.max(0, player.getCurrentPosition() + deltaMs);
        if (duration > 0) seek = Math.min(seek, duration - 500);
        player.seekTo(seek);
        updateTime();
    }

    /**
     * Sets or clears the audio override on target, but only if target is still the current player.
     */
    public final void setAudio(ExoPlayer target, TrackSelectionOverride option) {
        if (player != target) return; // the player was replaced in the meantime
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) target.getTrackSelectionParameters()).buildUpon();
        params.clearOverridesOfType(TRACK_TYPE_AUDIO);
        if (option != null) params.setOverrideForType(option);
        target.setTrackSelectionParameters(params.build());
    }

    /**
     * Turns the audio track type on or off; used to silence playback during a mode hold.
     */
    public final void setAudioEnabled(boolean enabled) {
        ExoPlayer exo = player;
        if (exo == null) return;
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) exo.getTrackSelectionParameters()).buildUpon();
        params.setTrackTypeDisabled(TRACK_TYPE_AUDIO, !enabled);
        exo.setTrackSelectionParameters(params.build());
    }

    /**
     * Shows or hides the controls, lifting subtitles, Up Next and the skip bubble above them;
     * showing is refused while a panel or picture-in-picture is up.
     */
    public final void setOsd(boolean on) {
        if (on && (panel.open || inPip)) return;
        osdUp = on;
        if (on) {
            if (osd.getVisibility() != View.VISIBLE) {
                osd.setAlpha(0);
                osd.setVisibility(View.VISIBLE);
                updateTime();
            }
            osd.animate().alpha(1).setDuration(220).start();
            if (subtitles != null)
                subtitles.animate().translationY(tabletop ? 0 : -lift(150)).setDuration(220).start();
            if (upNext.getVisibility() == View.VISIBLE)
                upNext.animate().translationY(tabletop ? 0 : -lift(230)).setDuration(220).start();
            if (skip.getVisibility() == View.VISIBLE) skip.animate().translationY(-lift(180)).setDuration(220).start();
            bumpOsd();
        } else {
            handler.removeCallbacks(hideOsd);
            if (osd.getVisibility() == View.VISIBLE)
                osd.animate().alpha(0).setDuration(260).withEndAction(new PlayerTask(this, 21)).start();
            // With the controls hidden, focus goes to the skip button while it is showing.
            if (stage == 2 && !skipShowing.isEmpty() && !panel.open && !upNext.hasFocus())
                skipButton.requestFocus();
            if (subtitles != null)
                subtitles.animate().translationY(0).setDuration(260).start();
            upNext.animate().translationY(0).setDuration(220).start();
            skip.animate().translationY(0).setDuration(220).start();
        }
    }

    /**
     * minutes > 0 sets a deadline, atEnd sleeps at the end, both off clears it. Labels: 30 reads
     * "30 minutes", 60 "1 hour", and anything longer "1½ hours".
     */
    public final void setSleep(int minutes, boolean atEnd) {
        Telemetry.count("player.sleep." + (minutes > 0 ? minutes + "min" : atEnd ? "atEnd" : "off"));
        sleepAt = minutes > 0 ? (long) minutes * 60000 + SystemClock.elapsedRealtime() : 0L;
        sleepAtEnd = atEnd;
        panel.close();
        updateTime();
        say(minutes > 0
            ? "Sleep timer: " + (minutes < 60 ? minutes + " minutes" : minutes == 60 ? "1 hour" : "1½ hours")
            : atEnd ? "Sleep timer: at the end" : "Sleep timer off");
    }

    /**
     * Saves one effect switch and rebuilds the effect; if the device refuses, both switches go
     * off. The audio panel is rebuilt at the same scroll place.
     */
    public final void setSoundFx(String key, boolean on) {
        prefs.putBoolean(key, on);
        if (!applyAudioFx()) {
            prefs.putBoolean("voice_boost", false);
            prefs.putBoolean("stable_volume", false);
            say("This " + device + " doesn't allow sound effects");
        }
        int[] at = panel.place();
        trackPanel(1);
        panel.restore(at);
    }

    /**
     * Sets or clears the subtitle override, turns text on or off, and stores the on/off choice as
     * the "subtitles" setting.
     */
    public final void setText(ExoPlayer target, TrackSelectionOverride option, boolean disable) {
        if (player != target) return;
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) target.getTrackSelectionParameters()).buildUpon();
        params.clearOverridesOfType(TRACK_TYPE_TEXT).setTrackTypeDisabled(TRACK_TYPE_TEXT, disable);
        if (option != null) params.setOverrideForType(option);
        target.setTrackSelectionParameters(params.build());
        prefs.putBoolean("subtitles", !disable);
    }

    /**
     * Saves the volume button mode; a change rebuilds the player from the current position, since
     * the renderer setup depends on it.
     */
    public final void setVolumeMode(String mode) {
        boolean unchanged = mode.equals(prefs.volumeButtons());
        prefs.putString("volume_buttons", mode);
        panel.close();
        if (unchanged || player == null || session.url == null) return;
        positionMs = player.getCurrentPosition();
        playWhenReady = player.getPlayWhenReady();
        play();
        say("adjustable".equals(mode) ? "The volume buttons now work" : "Surround sound goes to your TV or sound system untouched");
    }

    /**
     * Pushes the struggle wait to at least holdMs from now and drops the frame-drop baseline so
     * counting starts fresh.
     */
    public final void settleStruggle(long holdMs) {
        struggleSettleUntil = Math.max(struggleSettleUntil, SystemClock.elapsedRealtime() + holdMs);
        dropBaseline = -1;
    }

    /**
     * Shows the error screen with retry, source and report buttons; when the rules changed since
     * the last search and both retryable and fixable are set, it retries once instead.
     */
    public final void showError(String title, String message, boolean retryable, boolean chooseAlternate, boolean fixable) {
        // resolvedUnder is set by each search, so a retry updates it and the same change doesn't
        // trigger again.
        if (retryable && fixable && active && resolvedUnder >= 0 && resolvedUnder != Control.serial()) {
            Telemetry.count("play.retriedForFix");
            fallbacks = 0;
            // A hand pick is retried as is; an automatic one searches again.
            resolve(autoChosen ? null : session.chosen, "Trying again…", false);
            return;
        }
        errorFixable = retryable && fixable;
        session.pressedAt = 0;
        // Counted by title letters and digits, e.g. "No sources found" becomes "nosourcesfound".
        Telemetry.count("play.said." + title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", ""));
        stage = 3;
        keepScreenOn();
        cancelWork();
        releasePlayer();
        shimmerAnim.cancel();
        loader.animate().cancel();
        loader.setVisibility(View.GONE);
        if (heroDropped) loadHero();
        setOsd(false);
        hideUpNext();
        panel.close();
        errorTitle.setText(title);
        errorMessage.setText(message);
        errorButtons.removeAllViews();
        LinearLayout initial = null;
        if (retryable) initial = button(errorButtons, "Try again", 12, true, new PlayerCommand(this, 11));
        if (chooseAlternate) {
            LinearLayout alternate = button(errorButtons, "Choose a source", 7, !retryable, new PlayerCommand(this, 12));
            if (initial == null) initial = alternate;
        }
        LinearLayout backButton = button(errorButtons, "Back", 14, false, new PlayerTask(this, 20));
        button(errorButtons, "Report a problem", 11, false, new DispatchRunnable(27, this, title));
        fitErrorButtons();
        errorView.setAlpha(0);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().alpha(1).setDuration(300).start();
        (initial == null ? backButton : initial).requestFocus();
    }

    /**
     * Moves to stage 1 and brings the loader forward with the message, the source summary and the
     * pick button when no URL is known yet.
     */
    public final void showLoader(String message) {
        stage = 1;
        setOsd(false);
        hideUpNext();
        errorView.setVisibility(View.GONE);
        loader.animate().cancel();
        loader.setAlpha(1);
        loader.setVisibility(View.VISIBLE);
        loaderStatus.setText(message == null ? "Starting playback…" : message);
        loaderSources.setText(session.sources.isEmpty() ? "" : versionsLine(session.sources));
        loaderPick.setVisibility(session.url != null ? View.GONE : View.VISIBLE);
        if (!shimmerAnim.isStarted()) shimmerAnim.start();
        if (heroDropped) loadHero();
        handler.post(new PlayerCommand(this, 2));
        keepScreenOn();
    }

    /**
     * Shows the Up Next card for nextCard unless dismissed; with countdown and autoplay on, a
     * 15-second count starts ticking each second.
     */
    public final void showUpNext(boolean countdown) {
        if (nextCard == null || upNextDismissed) return;
        Telemetry.count("player.upNext.shown");
        upNextShown = true;
        boolean ticking = countdown && prefs.getBoolean("autoplay_next", true);
        upNextSeconds = 15;
        upNextCount.setText(ticking ? "UP NEXT IN " + upNextSeconds : "UP NEXT");
        upNext.setTranslationY(osdUp ? -lift(230) : 0);
        upNext.setAlpha(0);
        upNext.setVisibility(View.VISIBLE);
        upNext.animate().alpha(inPip ? 0 : 1).setDuration(300).start();
        if (!osdUp && !panel.open) upNextPlay.requestFocus();
        if (ticking) handler.postDelayed(new PlaybackTicker(this, 4), 1000);
    }

    /**
     * Lays out the right-hand control group (child 2 after the left group and the gap) for a row
     * width: compact tiles share the width up to 48 dp each with gaps up to 4 dp; otherwise pills
     * wrap and circles are 52 dp. At density 1, 300 px and 5 tiles give 48 px tiles and gaps of
     * min(4, 60 / 4) = 4.
     */
    public final void sizeExtras(int row, boolean compact) {
        LinearLayout tools = (LinearLayout) controlsRow.getChildAt(2);
        int tiles = 0;
        for (int i = 0; i < tools.getChildCount(); i++) if (tools.getChildAt(i).getVisibility() != View.GONE) tiles++;
        int width = row - controlsRow.getPaddingLeft() - controlsRow.getPaddingRight();
        int tile = Math.min(Ui.dp(this, 48.0F), width / Math.max(1, tiles)); // keep the visible tiles inside the row
        int gap = tiles > 1 ? Math.max(0, Math.min(Ui.dp(this, 4.0F), (width - tiles * tile) / (tiles - 1))) : 0;
        for (int i = 0; i < tools.getChildCount(); i++) {
            View child = tools.getChildAt(i);
            // Pills are LinearLayouts; circles are ImageViews.
            boolean phone = child instanceof LinearLayout;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.width = compact ? tile : phone ? LinearLayout.LayoutParams.WRAP_CONTENT : Ui.dp(this, 52.0F);
            lp.height = compact ? Ui.dp(this, 48.0F) : Ui.dp(this, phone ? 44.0F : 52.0F);
            lp.leftMargin = compact ? (i == 0 ? 0 : gap) : phone ? Ui.dp(this, 10.0F) : 0;
            lp.rightMargin = compact || phone ? 0 : Ui.dp(this, 14.0F);
            if (phone) {
                child.setPadding(compact ? 0 : Ui.dp(this, 16.0F), 0, compact ? 0 : Ui.dp(this, 18.0F), 0);
                ((LinearLayout) child).setGravity(compact ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            }
            child.setLayoutParams(lp);
        }
    }

    /**
     * The span of the bubble showing, recap or intro, or null.
     */
    public final IntroDb.Span skipSpan() {
        return segments == null || skipShowing.isEmpty() ? null : "recap".equals(skipShowing) ? segments.recap : segments.intro;
    }

    /**
     * Minutes left rounded to the nearest, at least 1: 90 seconds left reads "Sleep in 2 min".
     */
    public final String sleepLabel() {
        if (sleepAtEnd) return isEpisode() ? "Sleep after this episode" : "Sleep after this movie";
        if (sleepAt <= 0) return "";
        long left = Math.max(1, Math.round((sleepAt - SystemClock.elapsedRealtime()) / 60000.0));
        return "Sleep in " + left + " min";
    }

    /**
     * Fires the sleep timer: pauses, saves, clears overlays, lets the screen sleep, shows the card
     * and closes after a minute unless the viewer keeps watching.
     */
    public final void sleepNow() {
        Telemetry.count("player.sleep.fell");
        sleepAt = 0;
        sleepAtEnd = false;
        if (player != null) player.pause();
        saveProgress();
        panel.close();
        hideUpNext();
        hideSkip();
        setOsd(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sleepCard.setAlpha(0);
        sleepCard.setVisibility(View.VISIBLE);
        sleepCard.animate().alpha(1).setDuration(400).start();
        sleepKeep.requestFocus();
        handler.removeCallbacks(sleepExit);
        handler.postDelayed(sleepExit, 60000);
    }

    /**
     * Average rate of a source over the stream's length: 10 GB over two hours is 10e9 × 8 / 7200 /
     * 1e6 ≈ 11.1 Mbps; unknown size or length gives -1.
     */
    public final double sourceMbps(SourceEngine.Source source) {
        long duration = player != null ? player.getDuration() : 0;
        return source == null || source.sizeBytes <= 0 || duration <= 0 ? -1 : source.sizeBytes * 8.0 / (duration / 1000.0) / 1e6;
    }

    /**
     * One source row: a quality badge, the details, the size and service, and a
     * mark for the playing or instantly ready source.
     */
    public final LinearLayout sourceRow(final SourceEngine.Source source) {
        LinearLayout row = Ui.row(this, Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        // Rows that won't play can't take focus and are dimmed.
        row.setFocusable(source.compatible);
        row.setAlpha(source.compatible ? 1.0f : 0.45f);

        String quality = source.quality;
        boolean bigPicture = "4K".equals(quality) || "8K".equals(quality);
        // "Unknown" quality reads SD; "1080p" reads 1080.
        TextView badge = Ui.text(
                this,
                "Unknown".equals(quality) ? "SD" : quality.replace("p", ""),
                bigPicture ? 16 : 14,
                Ui.displayBold,
                bigPicture ? 0xFF070A12 : 0xFFF4F6FB);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable badgeBackground;
        if (bigPicture) {
            badgeBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, Ui.GRADIENT);
            badgeBackground.setCornerRadius(Ui.dp(this, 10));
        } else {
            badgeBackground = Ui.round(Ui.dp(this, 10), 0x24FFFFFF);
        }
        badge.setBackground(badgeBackground);
        row.addView(badge, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 48)));

        LinearLayout column = Ui.column(this);
        column.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        String hdr = source.hdr.contains("unknown") ? "" : source.hdr;
        String codec = "Unknown".equals(source.codec) ? "" : source.codec;
        String audio =
                source.audio == null || source.audio.equalsIgnoreCase("unspecified") ? "" : source.audio;
        String language =
                source.language == null || source.language.equalsIgnoreCase("unspecified") ? "" : source.language;
        String line = join("  \u00b7  ", hdr, codec, audio, language);
        TextView info =
                Ui.line(this, line.isEmpty() ? "Standard" : line, 14, Ui.semibold, 0xFFF4F6FB);
        TextView movieName =
                Ui.line(this, source.name, 11.5f, Ui.regular, 0x7AE2E8F6);
        movieName.setPadding(0, Ui.dp(this, 4), 0, 0);
        // Unverified sizes end in "est.".
        String size =
                source.sizeBytes > 0
                        ? String.format(Locale.US, "%.1f GB%s", source.sizeBytes / 1e9, source.sizeVerified ? "" : " est.")
                        : "Size unknown";
        TextView subtitle = Ui.line(
                this,
                source.compatible ? size + "  \u00b7  " + source.serviceName + "  \u00b7  " + source.provider : source.compatibilityReason,
                11.5f,
                Ui.medium,
                source.compatible ? 0xB8E2E8F6 : 0xFFFF8DA2);
        subtitle.setPadding(0, Ui.dp(this, 4), 0, 0);
        column.addView(info);
        column.addView(movieName);
        column.addView(subtitle);
        row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        IconDrawable bolt = new IconDrawable(13, 0xFF3CE6D3);
        // The playing mark matches the resolved URL's hash, as playingSource does.
        if (session.url != null && SourceEngine.scopedHash(source.service, source.hash).equals(SourceEngine.resolvedHash(session.url))) {
            row.addView(Ui.tag(this, "PLAYING", true));
        } else if (source.cached && source.compatible) {
            ImageView lightning = new ImageView(this);
            lightning.setImageDrawable(bolt);
            lightning.setContentDescription("Ready to stream instantly");
            row.addView(lightning, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        }

        GradientDrawable selectedBackground = Ui.round(Ui.dp(this, 12), 0xFFF4F6FB);
        GradientDrawable unselectedBackground = Ui.round(Ui.dp(this, 12), 0x0FFFFFFF);
        row.setBackground(unselectedBackground);
        if (touchUi && source.compatible) KeptFile.pressable(row, Ui.dp(this, 12));
        row.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View changedRow, boolean selected) {
                        row.setBackground(selected ? selectedBackground : unselectedBackground);
                        int color = selected ? 0xFF070A12 : 0xFFF4F6FB;
                        info.setTextColor(color);
                        movieName.setTextColor(selected ? 0xD6070A12 : 0x7AE2E8F6);
                        subtitle.setTextColor(selected ? 0xD6070A12 : 0xB8E2E8F6);
                        bolt.setTint(selected ? 0xFF070A12 : 0xFF3CE6D3);
                        if (!bigPicture) badge.setTextColor(color);
                        row.invalidate();
                    }
                });
        row.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View picked) {
                        // Selecting a playable row starts a search for that exact source.
                        if (!source.compatible) return;
                        Telemetry.count("player.menu.picked." + (source.cached ? "cached" : "download"));
                        panel.close();
                        resolve(source, "Opening this source\u2026", false);
                    }
                });
        return row;
    }

    /** The source list: best first, filterable. */
    public final void sourcesPanel(final List<SourceEngine.Source> all, boolean leadPicker) {
        Telemetry.count(leadPicker ? "player.menu.sourcesFirst" : "player.menu.sources");
        int playable = 0;
        for (SourceEngine.Source source : all) if (source.compatible) playable++;
        panel.begin(
                osdTitle.getText().toString(),
                "Choose a source",
                all.isEmpty() ? "Nothing playable found" : playable + " of " + all.size() + " play on this " + device + " \u00b7 best first");
        // Drop anything an earlier picker added below the panel's three header lines.
        ViewGroup header = panel.header;
        while (header.getChildCount() > 3) header.removeViewAt(3);

        LinearLayout chips = Ui.row(this, Gravity.CENTER_VERTICAL);
        chips.setClipChildren(false);
        // Each filter chip redraws the same list.
        for (String[] spec : new String[][] {{"all", "All"}, {"4k", "4K"}, {"1080", "1080p"}, {"ready", "Ready now"}}) {
            TextView chip = chip(spec[1], spec[0], () -> fillSources(all));
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 32));
            placement.rightMargin = Ui.dp(this, 6);
            chips.addView(chip, placement);
        }
        // Refresh is offered only when the picker is not leading.
        if (!leadPicker) {
            TextView again = chip("Refresh", null, () -> findVersions(true));
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 32));
            placement.rightMargin = Ui.dp(this, 6);
            chips.addView(again, placement);
        }
        LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        placement.topMargin = panel.dp(14);
        panel.header.addView(chips, placement);
        sourceChips = chips;
        fillSources(all);
        openPanel();
    }

    /**
     * Stops listening for display changes; an unregister failure is ignored.
     */
    public final void stopModeWait() {
        if (modeListener == null) return;
        try {
            getSystemService(DisplayManager.class).unregisterDisplayListener(modeListener);
        } catch (Exception ignored) {
        }
        modeListener = null;
    }

    /** Opens a nested panel; Back restores the parent's scroll place and rebuilds it. */
    public final void sub(Runnable build, Runnable onBack) {
        int[] saved = panel.place();
        build.run();
        panelStack.push(
                () -> {
                    panel.restore(saved);
                    onBack.run();
                });
    }

    /**
     * Each row carries its shift and the current one to a LiveJob.
     */
    public final void subtitleTimingPanel() {
        Telemetry.count("player.menu.subtitleTiming");
        int current = (int) (subtitleShiftUs / 1000);
        panel.begin(
                osdTitle.getText().toString(),
                "Subtitle timing",
                "When subtitles come too early or late. The last few seconds play again with the new timing.");
        for (int shift : SUBTITLE_SHIFTS) {
            panel.option(offsetLabel(shift, true), syncDetail(shift, true), shift == current, new LiveJob(this, shift, current, 1));
        }
        openPanel();
    }

    /**
     * A cached source of the same service that fits the playback preferences
     * better than the current one, or null when the current one fits or was
     * picked by hand.
     */
    public final SourceEngine.Source suitedVersion(SourceEngine.Source current, double downloadMbps, boolean impaired) {
        // Returns null when the playing file fits the connection-sized preferences; otherwise the
        // highest ranked cached, compatible source of the same service that beats its score.
        if (current != null && (session.chosen == null || autoChosen)) {
            long playerDurationMs = player != null ? player.getDuration() : 0;
            // Runtime from the player in minutes, else from the catalog's seconds, else 0.
            double runtimeMinutes =
                    playerDurationMs > 0
                            ? playerDurationMs / 60000.0
                            : session.item != null && session.item.duration > 0 ? session.item.duration / 60.0 : 0;
            PlaybackPreferences preferences =
                    prefs
                            .playbackPreferences()
                            .forRuntime(runtimeMinutes)
                            .withConnection(downloadMbps, impaired);
            long currentSize = (long) current.sizeBytes;
            if (preferences.fits(currentSize, current.description)) return null;
            // The playing file does not fit: take the best-ranked cached one of the same service.
            PlaybackPreferences.Rank cur = preferences.rank(currentSize, current.description);
            SourceEngine.Source best = null;
            int bestScore = cur.score;
            for (SourceEngine.Source s : session.sources) {
                if (s == current || !s.compatible || !s.cached || s.service != current.service) continue;
                if (SourceEngine.failedRecently(session.item, s)) continue;
                PlaybackPreferences.Rank r = preferences.rank((long) s.sizeBytes, s.description);
                // A pre-release never replaces a release that is not one.
                if (r.preRelease && !cur.preRelease) continue;
                if (r.score > bestScore) {
                    best = s;
                    bestScore = r.score;
                }
            }
            return best;
        }
        return null;
    }

    /**
     * Changes the stream under a running film without the loader: declines while another search
     * runs or the viewer is busy, otherwise resolves next on the worker and, if nothing changed,
     * loads its URL into the same player with its position kept.
     */
    public final void swapUnderFilm(final SourceEngine.Source next, final String reason) {
        if (resolver != null || filmInUse()) {
            Telemetry.count("play.line.left");
            return;
        }
        cancelWork();
        final int swapFor = generation;
        final ExoPlayer pinned = player;
        final StreamResolver finder = new StreamResolver(new CatalogClient(this, 0));
        final long bidAt = SystemClock.elapsedRealtime();
        resolver = finder;
        Telemetry.count("play.ask.swap");
        // Resolve off the main thread, then swap the stream in if nothing changed meanwhile.
        task = worker.submit(() -> {
            String url = null;
            try {
                url = finder.resolve(next);
            } catch (Exception e) {
                Log.w("DalneviaPlayer", "Swap failed (" + reason + ")", e);
            }
            final String resolved = url;
            handler.post(() -> {
                if (resolver == finder) resolver = null;
                // Dropped if the search failed, other work began, or the player was replaced.
                if (resolved == null || generation != swapFor || player != pinned) return;
                Log.i("DalneviaPlayer", "Swapped stream (" + reason + ") in " + (SystemClock.elapsedRealtime() - bidAt) + " ms");
                session.url = resolved;
                autoChosen = true;
                pinned.setMediaItem(MediaItem.fromUri(resolved), false);
                pinned.prepare();
            });
        });
    }

    /** Asks the display for a mode whose refresh rate is a whole multiple of the film's frame rate. */
    public final void switchFrameRate(float fps) {
        if (player == null) return;
        Display screen = getWindowManager().getDefaultDisplay();
        Display.Mode[] modes = screen.getSupportedModes();
        Display.Mode active = screen.getMode();
        int[] widths = new int[modes.length];
        int[] heights = new int[modes.length];
        float[] rates = new float[modes.length];
        int activeIndex = -1;
        for (int i = 0; i < modes.length; i++) {
            widths[i] = modes[i].getPhysicalWidth();
            heights[i] = modes[i].getPhysicalHeight();
            rates[i] = modes[i].getRefreshRate();
            if (modes[i].getModeId() == active.getModeId()) activeIndex = i;
        }
        int best = -1;
        // Only for rates from 10 to 121 fps, and only when the active mode is found.
        if (!(fps < 10) && !(fps > 121) && activeIndex >= 0 && activeIndex < modes.length) {
            int activeMultiple = Recs.multiple(rates[activeIndex], fps);
            // The current mode already shows each frame once or twice: keep it.
            if (activeMultiple < 1 || activeMultiple > 2) {
                int bestMultiple = Integer.MAX_VALUE;
                for (int i = 0; i < modes.length; i++) {
                    // Only modes with the active mode's physical size are considered; the smallest
                    // multiple of at least 1 wins, as Recs.multiple reports it.
                    if (widths[i] != widths[activeIndex] || heights[i] != heights[activeIndex]) continue;
                    int multiple = Recs.multiple(rates[i], fps);
                    if (multiple >= 1 && multiple < bestMultiple) {
                        bestMultiple = multiple;
                        best = i;
                    }
                }
                if (best == activeIndex) best = -1;
            }
        }
        if (best < 0 || modes[best].getModeId() == modeRequested) return;
        modeRequested = modes[best].getModeId();
        Log.i(
                "DalneviaPlayer",
                String.format(
                        Locale.US,
                        "%.3f fps: switching display %.3f Hz \u2192 %.3f Hz",
                        fps,
                        active.getRefreshRate(),
                        rates[best]));
        ExoPlayer held = this.player;
        // The hold starts once; a second request keeps the original start position.
        if (!holdForMode) {
            holdForMode = true;
            readyDuringHold = false;
            holdFrom = held.getCurrentPosition();
        }
        held.setPlayWhenReady(false);
        setAudioEnabled(false);
        // While loading, the status line says what is happening.
        if (stage == 1) {
            loaderStatus.setText(
                    String.format(
                            Locale.US,
                            "Matching your " + device + " to %s frames per second\u2026",
                            fpsLabel(fps)));
        }
        DisplayManager displays = getSystemService(DisplayManager.class);
        stopModeWait();
        DisplayModeWatcher listener = new DisplayModeWatcher(this, screen, held);
        modeListener = listener;
        displays.registerDisplayListener(listener, handler);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredDisplayModeId = modeRequested;
        getWindow().setAttributes(attributes);
        // Stop waiting for the mode change after six seconds.
        handler.postDelayed(
                () -> {
                    if (!holdForMode || player != held) return;
                    stopModeWait();
                    holdForMode = false;
                    setAudioEnabled(true);
                    held.setPlayWhenReady(true);
                },
                6000);
    }

    /**
     * Counts a started play by kind, weekday and hour, service, provider, size, picture, codec,
     * HDR, frame rate, sound and channels.
     */
    public final void tallyStart() {
        Telemetry.count(isEpisode() ? "play.started.episode" : "play.started.movie");
        Calendar when = Calendar.getInstance();
        Telemetry.count("when." + when.get(Calendar.DAY_OF_WEEK) + "." + when.get(Calendar.HOUR_OF_DAY));
        if (fallbacks > 0) Telemetry.count("play.startedAfterFallback");
        SourceEngine.Source line = playingSource();
        if (line != null) {
            Telemetry.count("play.service." + line.service.id);
            String launch = line.provider;
            if (launch != null && !launch.isEmpty()) {
                Telemetry.count("play.provider." + launch.replaceAll("[^A-Za-z0-9]+", ""));
            }
            double bytes = line.sizeBytes;
            if (bytes > 0)
                Telemetry.count(
                        "play.size."
                                + (bytes < 2e9
                                        ? "under2GB"
                                        : bytes < 5e9
                                                ? "2to5GB"
                                                : bytes < 15e9
                                                        ? "5to15GB"
                                                        : bytes < 30e9 ? "15to30GB" : "over30GB"));
        }
        Format vf = player.getVideoFormat();
        if (vf != null) {
            int lines = vf.height;
            Telemetry.count(
                    "play.picture." + (lines > 1440 ? "4K" : lines > 800 ? "1080p" : lines > 600 ? "720p" : "SD"));
            String codec = vf.sampleMimeType;
            Telemetry.count("play.codec." + videoCodec(codec).replace(".", ""));
            boolean dv = "video/dolby-vision".equals(codec);
            int xfer = vf.colorInfo == null ? -1 : vf.colorInfo.colorTransfer;
            Telemetry.count(
                    "play.hdr." + (dv ? "DolbyVision" : xfer == C.COLOR_TRANSFER_ST2084 ? "HDR10" : xfer == C.COLOR_TRANSFER_HLG ? "HLG" : "SDR"));
            float rate = vf.frameRate;
            if (rate > 0) {
                // Frame-rate keys drop trailing zeros and use _ for the point: 23.976 gives
                // "23_976", 25 gives "25", 24.5 gives "24_5".
                Telemetry.count(
                        "play.fps."
                                + String.format(Locale.US, "%.3f", rate)
                                        .replaceAll("\\.?0+$", "")
                                        .replace('.', '_'));
            }
        }

        Format audioFormat = player.getAudioFormat();
        if (audioFormat != null) {
            String name = audioCodec(audioFormat);
            Telemetry.count("play.sound." + (name.isEmpty() ? "other" : name.replaceAll("[^A-Z0-9]+", "")));
            Telemetry.count("play.channels." + channels(audioFormat.channelCount).replace(".", "_").replace(" ", ""));
        }
    }

    /**
     * Banks play time between calls, at most 2 s per call, and reports whole seconds once 60 s
     * have built up, or at the end when at least 1 s has; the leftover under a second is kept, so
     * 61500 ms reports 61 s and keeps 500.
     */
    public final void tallyWatched(boolean finished) {
        long now = SystemClock.elapsedRealtime();
        if ((player != null && player.isPlaying()) && watchedTick > 0) {
            // Cap one tick's credit.
            watchedMs += Math.min(2000, now - watchedTick);
        }
        watchedTick = finished ? 0 : now;
        if (watchedMs < 60000 && (!finished || watchedMs < 1000)) return;
        Format spoke =
                (player != null ? player.getVideoFormat() : null);
        boolean fourK = spoke != null && spoke.height > 1440;
        boolean hdr =
                (spoke != null
                        && ("video/dolby-vision".equals(spoke.sampleMimeType) || spoke.colorInfo != null
                                && (spoke.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084 || spoke.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG)));
        long watchedSeconds = watchedMs / 1000;
        boolean episode = isEpisode();
        if (watchedSeconds > 0) {
            Telemetry.add(watchedSeconds, "watch.seconds");
            Telemetry.add(watchedSeconds, episode ? "watch.episodeSeconds" : "watch.movieSeconds");
            if (fourK) Telemetry.add(watchedSeconds, "watch.4kSeconds");
            if (hdr) Telemetry.add(watchedSeconds, "watch.hdrSeconds");
            // Hour of day of the seconds watched.
            Telemetry.add(
                    watchedSeconds,
                    String.format(
                            Locale.US,
                            "watch.hour.%02d",
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        }

        watchedMs %= 1000;
    }

    /** Key of what is playing: "movie:", "series:" or "episode:" with the IMDb id, plus season and episode. */
    public final String titleId() {
        JSONObject card = session.card;
        return (isEpisode() ? "episode:" : "series".equals(card.optString("type")) ? "series:" : "movie:")
                + card.optString("imdb")
                + (isEpisode() ? ":" + card.optInt("season") + ":" + card.optInt("episode") : "");
    }

    /** The title as shown, with season and episode for an episode. */
    public final String titleWords() {
        JSONObject card = session.card;
        return String.valueOf(osdTitle.getText())
                + (isEpisode() ? " \u00b7 S" + card.optInt("season") + ":E" + card.optInt("episode") : "");
    }

    /** Play or pause, restarting a finished film, and flash the matching icon. */
    public final void togglePlay() {
        if (player == null) return;
        // State 4 is ended here; seeking to 0 first restarts the film.
        if (player.getPlaybackState() == 4) {
            player.seekTo(0L);
        }
        boolean playWhenReady = player.getPlayWhenReady();
        player.setPlayWhenReady(!playWhenReady);
        int icon = playWhenReady ? 2 : 1;
        flash.setImageDrawable(new IconDrawable(icon, 0xFFF4F6FB));
        flash.animate().cancel();
        flash.setAlpha(1.0f);
        flash.setScaleX(0.85f);
        flash.setScaleY(0.85f);
        flash.animate().scaleX(1.15f).scaleY(1.15f).alpha(0.0f).setDuration(650L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Side panel listing the playable audio or subtitle tracks, plus the related sound,
     * timing and appearance settings. */
    public final void trackPanel(int trackType) {
        Telemetry.count(trackType == C.TRACK_TYPE_AUDIO ? "player.menu.audio" : "player.menu.subtitles");
        ExoPlayer player = this.player;
        if (player == null) {
            return;
        }
        boolean subtitles = trackType == C.TRACK_TYPE_TEXT;
        boolean textDisabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        panel.begin(osdTitle.getText().toString(), subtitles ? "Subtitles" : "Audio", null);
        // title, detail, selected, override, format
        List<Object[]> rows = new ArrayList<>();
        boolean anySelected = false;
        for (Tracks.Group group : this.player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                // Only tracks the device can handle are listed.
                if (group.getTrackSupport(index) != C.FORMAT_HANDLED) {
                    continue;
                }
                Format format = group.getTrackFormat(index);
                // A subtitle track counts as selected only while text is on.
                boolean selected = group.isTrackSelected(index) && (!subtitles || !textDisabled);
                anySelected |= selected;
                String language = format.language;
                String displayLanguage;
                // "und" or empty languages read "Unknown language" for subtitles and "Original"
                // for audio.
                if (language != null && !language.isEmpty() && !language.equals("und")) {
                    displayLanguage = Locale.forLanguageTag(language).getDisplayLanguage();
                } else if (subtitles) {
                    displayLanguage = "Unknown language";
                } else {
                    displayLanguage = "Original";
                }
                if (!displayLanguage.isEmpty()) {
                    language = displayLanguage;
                }
                // Lowercase display names get a capital first letter.
                String title = Character.toUpperCase(language.charAt(0)) + language.substring(1);
                List<String> details = new ArrayList<>();
                if (format.label != null && !format.label.isEmpty()) {
                    details.add(format.label);
                }
                if (subtitles) {
                    if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
                        details.add("Forced");
                    }
                    if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
                        details.add("SDH");
                    }
                } else {
                    String codec = audioCodec(format);
                    if (!codec.isEmpty()) {
                        // Codec names are title-cased, keeping DTS and AAC upper: "DOLBY DIGITAL+"
                        // reads "Dolby digital+".
                        details.add((codec.charAt(0) + codec.substring(1).toLowerCase(Locale.US))
                                .replace("Dts", "DTS").replace("Aac", "AAC"));
                    }
                    String layout = channels(format.channelCount);
                    if (!layout.isEmpty()) {
                        details.add(layout);
                    }
                }
                rows.add(new Object[]{title, String.join(" \u00b7 ", details), selected,
                        new TrackSelectionOverride(group.getMediaTrackGroup(), ImmutableList.of(index)),
                        format});
            }
        }
        if (subtitles) {
            panel.option("Off", null, textDisabled || !anySelected,
                    () -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()));
        } else {
            // Automatic clears the audio override and marks itself when no track is selected.
            panel.option("Automatic", "Best match for your language", !anySelected,
                    () -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .build()));
        }
        for (Object[] row : rows) {
            TrackSelectionOverride override = (TrackSelectionOverride) row[3];
            Format format = (Format) row[4];
            panel.option((String) row[0], (String) row[1], (Boolean) row[2], () -> {
                TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(override.getType(), false)
                        .setOverrideForType(override);
                // Picking a track also makes its language the preferred one, so the next stream
                // starts with it.
                if (subtitles) {
                    builder.setPreferredTextLanguage(format.language);
                } else {
                    builder.setPreferredAudioLanguage(format.language);
                }
                player.setTrackSelectionParameters(builder.build());
            });
        }
        String note;
        if (rows.isEmpty()) {
            note = subtitles ? "This source has no subtitle tracks." : "Only one audio track is available.";
        } else {
            note = null;
        }
        if (!subtitles && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean voiceBoost = prefs.getBoolean("voice_boost", false);
            boolean stableVolume = prefs.getBoolean("stable_volume", false);
            panel.section("Sound");
            panel.option("Voice boost", "Clearer speech over music and effects", voiceBoost, () -> {
                setSoundFx("voice_boost", !voiceBoost);
            });
            panel.option("Stable volume", "Quiet scenes lifted, loud ones held down", stableVolume, () -> {
                setSoundFx("stable_volume", !stableVolume);
            });
            if (passthrough) {
                note = (note == null ? "" : note.concat(" "))
                        + "Voice boost and Stable volume don't work while Dolby or DTS sound goes straight to your TV. To use them, set More options \u203a Volume buttons to Always work.";
            }
        }
        if (note != null) {
            TextView sub = panel.sub;
            sub.setText(note);
            sub.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (!subtitles) {
            panel.section("Timing");
            // The delay is kept in microseconds and shown in milliseconds, e.g. 120000 µs is 120
            // ms.
            panel.option("Audio sync", syncDetail((int) (audioDelayUs / 1000L), false), null,
                    new PlayerTask(this, 7));
        }
        if (subtitles) {
            panel.section("Appearance");
            String size = prefs.getString("subtitle_size", "medium");
            String style = prefs.getString("subtitle_style", "outline");
            String sizeLabel;
            switch (size) {
                case "xlarge":
                    sizeLabel = "Extra large";
                    break;
                case "large":
                    sizeLabel = "Large";
                    break;
                case "small":
                    sizeLabel = "Small";
                    break;
                default:
                    sizeLabel = "Medium";
                    break;
            }
            // Size cycles small, medium, large, extra large, back to small.
            panel.option("Size", sizeLabel, null, () -> {
                String next;
                switch (size) {
                    case "small":
                        next = "medium";
                        break;
                    case "large":
                        next = "xlarge";
                        break;
                    case "xlarge":
                        next = "small";
                        break;
                    default:
                        next = "large";
                        break;
                }
                prefs.putString("subtitle_size", next);
                trackPanel(trackType);
            });
            panel.option("Style",
                    !style.equals("shadow") ? !style.equals("box") ? "Outline" : "Dark box" : "Drop shadow", null,
                    () -> {
                        // Style cycles outline, drop shadow, dark box.
                        String next = style.equals("shadow") ? "box" : style.equals("box") ? "outline" : "shadow";
                        prefs.putString("subtitle_style", next);
                        trackPanel(trackType);
                    });
            panel.option("Timing", syncDetail((int) (subtitleShiftUs / 1000L), true), null,
                    new PlayerTask(this, 8));
        }
        openPanel();
    }

    /** Rebuilds the row of format badges (resolution, HDR, codecs, channels, service). */
    public final void updateBadges() {
        if (player == null) {
            return;
        }
        badges.removeAllViews();
        Format videoFormat = player.getVideoFormat();
        Format audioFormat = player.getAudioFormat();
        audioBadged = audioFormat != null;
        List<String> labels = new ArrayList<>();
        if (videoFormat != null) {
            int height = videoFormat.height;
            if (height > 0) {
                int width;
                String resolution;
                // 1920 × 800 reads HD 1080 by its width, 1280 × 720 HD 720, 720 × 576 "576p", and
                // 3840 × 1600 4K.
                if (height < 2000 && (width = videoFormat.width) < 3800) {
                    resolution = height < 1000 && width < 1900
                            ? height >= 700 ? "HD 720" : videoFormat.height + "p"
                            : "HD 1080";
                } else {
                    resolution = "4K";
                }
                labels.add(resolution);
            }
        }
        if (videoFormat != null) {
            ColorInfo colorInfo = videoFormat.colorInfo;
            boolean pq = colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084;
            // Dolby Vision shows as such only when it reaches the display; otherwise it and PQ
            // show as HDR10.
            if (MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType) && dolbyVisionOutput) {
                labels.add("DOLBY VISION");
            } else if (!pq && !MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType)) {
                if (colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG) {
                    labels.add("HLG");
                }
            } else {
                labels.add("HDR10");
            }
            String codec = videoCodec(videoFormat.sampleMimeType);
            if (!codec.isEmpty()) {
                labels.add(codec);
            }
        }
        if (audioFormat != null) {
            String codec = audioCodec(audioFormat);
            if (!codec.isEmpty()) {
                labels.add(codec);
            }
            String layout = channels(audioFormat.channelCount);
            // Stereo is not badged.
            if (!layout.isEmpty() && !layout.equals("Stereo")) {
                labels.add(layout);
            }
        }
        SourceEngine.Source chosen = session.chosen;
        if (chosen != null) {
            labels.add(chosen.serviceName.toUpperCase(Locale.US));
        }
        for (int i = 0; i < labels.size(); i++) {
            // Only a leading 4K badge gets the highlighted style.
            TextView view = Ui.tag(this, labels.get(i), i == 0 && labels.get(0).equals("4K"));
            if (touchUi) {
                view.setSingleLine(true);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dp(this, 8.0F);
            badges.addView(view, params);
        }
    }

    /** Fills the playback info overlay. */
    public final void updateStats() {
        ExoPlayer player = this.player;
        if (player == null) {
            stats.setText("No active stream");
            return;
        }
        Format videoFormat = player.getVideoFormat();
        Format audioFormat = this.player.getAudioFormat();
        StringBuilder builder = new StringBuilder("PLAYBACK INFO\n");
        String sent = "SDR";
        String picture;
        if (videoFormat != null) {
            builder.append("Video  ");
            builder.append(videoFormat.width);
            builder.append("\u00d7");
            builder.append(videoFormat.height);
            builder.append(" \u00b7 ");
            builder.append(videoCodec(videoFormat.sampleMimeType));
            if (videoFormat.frameRate > 0.0F) {
                builder.append(" \u00b7 ");
                // Frame rate without trailing zeros: 24.000 reads "24 fps", 23.976 stays.
                builder.append(String.format(Locale.US, "%.3f fps", videoFormat.frameRate)
                        .replaceAll("\\.?0+ fps", " fps"));
            }
            if (videoFormat.bitrate > 0) {
                builder.append(" \u00b7 ");
                builder.append(String.format(Locale.US, "%.1f Mbps", videoFormat.bitrate / 1E06));
            }
            boolean dolbyVision = MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType);
            ColorInfo colorInfo = videoFormat.colorInfo;
            int transfer = colorInfo == null ? -1 : colorInfo.colorTransfer;
            int space = colorInfo == null ? -1 : colorInfo.colorSpace;
            String gamut;
            if (space == C.COLOR_SPACE_BT2020) {
                gamut = "BT.2020";
            } else if (space == C.COLOR_SPACE_BT709) {
                gamut = "BT.709";
            } else if (space == C.COLOR_SPACE_BT601) {
                gamut = "BT.601";
            } else {
                gamut = "";
            }
            if (dolbyVision) {
                picture = dolbyVisionOutput ? "Dolby Vision" : "HDR10 (Dolby Vision base layer)";
            } else if (transfer == C.COLOR_TRANSFER_ST2084) {
                picture = "HDR10 (PQ" + (gamut.isEmpty() ? "" : " \u00b7 ".concat(gamut)) + ")";
            } else if (transfer == C.COLOR_TRANSFER_HLG) {
                picture = "HLG" + (gamut.isEmpty() ? "" : " (" + gamut + ")");
            } else {
                picture = "SDR" + (gamut.isEmpty() ? "" : " (" + gamut + ")");
            }
            builder.append("\nPicture  ");
            builder.append(picture);
        } else {
            picture = "";
        }
        if (audioFormat != null) {
            builder.append("\nAudio  ");
            builder.append(audioCodec(audioFormat));
            builder.append(" \u00b7 ");
            builder.append(channels(audioFormat.channelCount));
            builder.append(audioFormat.language == null ? "" : " \u00b7 " + audioFormat.language);
            builder.append(audioFormat.sampleRate > 0 ? " \u00b7 " + audioFormat.sampleRate / 1000 + " kHz" : "");
            builder.append(passthrough ? " \u00b7 passthrough" : "");
        }
        if (!audioFx.label().isEmpty() && !passthrough) {
            builder.append("\nSound effects  ");
            builder.append(audioFx.label());
        }
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (audioFormat != null && !passthrough && audioManager != null && !audioManager.isVolumeFixed()) {
            builder.append("\nDevice volume  ");
            builder.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            builder.append(" of ");
            builder.append(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        List<String> hdrTypes = new ArrayList<>();
        for (int type : getWindowManager().getDefaultDisplay().getHdrCapabilities().getSupportedHdrTypes()) {
            hdrTypes.add(type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION ? "Dolby Vision"
                    : type == Display.HdrCapabilities.HDR_TYPE_HDR10 ? "HDR10"
                    : type == Display.HdrCapabilities.HDR_TYPE_HLG ? "HLG"
                    : type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS ? "HDR10+"
                    : "type " + type);
        }
        boolean hdrOut = picture.startsWith("HDR") || picture.startsWith("Dolby") || picture.startsWith("HLG");
        if (hdrOut) {
            // Sent to TV is the picture label without its bracket.
            sent = picture.replaceAll(" \\(.*", "");
        }
        // SDR with HDR turned off in Settings says so.
        String sentLabel = !hdrOut && !prefs.playbackPreferences().allowHdr ? sent + " (HDR is off in Settings)" : sent;
        builder.append("\nSent to TV  ");
        builder.append(sentLabel);
        Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
        builder.append("\nDisplay mode  ");
        builder.append(mode.getPhysicalWidth());
        builder.append("\u00d7");
        builder.append(mode.getPhysicalHeight());
        builder.append(String.format(Locale.US, " @ %.3f Hz", mode.getRefreshRate()));
        builder.append("\nTV supports  ");
        builder.append(hdrTypes.isEmpty() ? "SDR only" : String.join(", ", hdrTypes));
        DecoderCounters videoDecoderCounters = this.player.getVideoDecoderCounters();
        if (videoDecoderCounters != null) {
            builder.append("\nFrames  ");
            builder.append(videoDecoderCounters.renderedOutputBufferCount);
            builder.append(" shown \u00b7 ");
            builder.append(videoDecoderCounters.droppedBufferCount);
            builder.append(" dropped");
        }
        builder.append("\nBuffer  ");
        // Buffered seconds ahead of the position, rounded down.
        builder.append((this.player.getBufferedPosition() - this.player.getCurrentPosition()) / 1000L);
        builder.append(" s ahead");
        SourceEngine.Source source = playingSource();
        long duration = this.player.getDuration();
        String average;
        if (source != null && source.sizeBytes > 0.0 && duration > 0L) {
            average = String.format(Locale.US, "%.0f Mbps average",
                    source.sizeBytes * 8.0 / (duration / 1000.0) / 1E06);
        } else {
            average = "";
        }
        double titleMbps = this.titleMbps;
        String connection = titleMbps > 0.0
                ? String.format(Locale.US, "about %.0f Mbps%s, measured as it started", titleMbps,
                        titleSteady ? "" : " (unsteady)")
                : checkingLine ? "measuring\u2026" : "not measured";
        builder.append("\nConnection  ");
        builder.append(connection);
        builder.append(!average.isEmpty() ? "  \u00b7  this source ".concat(average) : "");
        if (session.chosen != null) {
            builder.append("\nSource  ");
            builder.append(session.chosen.serviceName);
            builder.append(" \u00b7 ");
            builder.append(session.chosen.provider);
        }
        stats.setText(builder.toString());
    }

    // Periodic refresh of the OSD clock and timeline, Up Next, next-episode warmup and the skip button.
    public final void updateTime() {
        boolean osdShown = osd.getVisibility() == View.VISIBLE;
        Date now = new Date();
        if (osdShown) {
            clock.setText(clockFormat.format(now));
        }
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        long shownPos = scrubTarget;
        if (shownPos < 0L) {
            shownPos = player.getCurrentPosition();
        }
        if (osdShown) {
            // The timeline always shows the real position; the labels follow the scrub target.
            timeline.set(player.getCurrentPosition(), player.getBufferedPosition(), Math.max(0L, duration));
            elapsed.setText(TimelineView.clock(shownPos));
        }
        if (duration > 0L) {
            if (osdShown) {
                remaining.setText("\u2212".concat(TimelineView.clock(duration - shownPos)));
                // Ends-at divides the remaining time by the speed: 60 minutes left at 1.5× ends in
                // 40 minutes.
                long endTime = now.getTime()
                        + (long) ((duration - player.getCurrentPosition()) / Math.max(0.25f, speed));
                endsAt.setText("Ends at " + endsFormat.format(new Date(endTime)));
            }
            long pos = player.getCurrentPosition();
            fitOutro(duration);
            IntroDb.Span outro = outroFit;
            // Only trust an outro that starts past 60% of the runtime.
            boolean inOutro = outro != null && outro.start > duration * 0.6 && pos >= outro.start;
            // Up Next appears once, in the outro or under 25 s from the end, and only while
            // playing.
            if (isEpisode() && nextCard != null && !upNextShown && !upNextDismissed
                    && (inOutro || duration - pos < 25000L) && player.isPlaying()) {
                showUpNext(true);
            }
            // The next episode is looked up past the halfway point.
            if (isEpisode() && !nextLooked && pos > duration * 0.5) {
                lookUpNext();
            }
            boolean nearOutro = outro != null && outro.start > duration * 0.6 && pos > outro.start - 90000L;
            JSONObject next = nextCard;
            // Its sources are warmed in the last 150 s or within 90 s before a trusted outro.
            if (next != null && !nextWarmed && (duration - pos < 150000L || nearOutro)) {
                nextWarmed = true;
                SourceEngine.prewarm(this, Playable.toItem(next), result -> {
                });
            }
            String skipMode = prefs.getString("skip_segments", "button");
            IntroDb.Span span = null;
            String kind = "";
            if (segments != null && !"off".equals(skipMode) && stage == 2 && scrubTarget < 0L
                    && sleepCard.getVisibility() != View.VISIBLE) {
                IntroDb.Span recap = segments.recap;
                IntroDb.Span intro = segments.intro;
                // A span stops offering its skip in its last 1.5 s.
                if (recap != null && pos >= recap.start && pos < recap.end && pos < recap.end - 1500L) {
                    span = recap;
                    kind = "recap";
                } else if (intro != null && pos >= intro.start && pos < intro.end && pos < intro.end - 1500L) {
                    span = intro;
                    kind = "intro";
                }
            }
            boolean autoSkipped = false;
            if (span != null && "auto".equals(skipMode)) {
                IntroDb.Span segOutro;
                // Auto-skip runs once per span, and only when the segment data matches this cut.
                if ((segments == null || (segOutro = segments.outro) == null || outroFor <= 0L
                        || Math.abs(outroFor - segOutro.end) <= 60000L)
                        && player != null && skipDone.add(kind + span.start)) {
                    player.seekTo(span.end);
                    say("recap".equals(kind) ? "Skipped the recap" : "Skipped the intro");
                    autoSkipped = true;
                }
            }
            if (!autoSkipped) {
                // A bubble dismissed with Back stays hidden for that span.
                if (span != null && skipDone.contains("hide:" + kind + span.start)) {
                    kind = "";
                }
                if (!kind.equals(skipShowing)) {
                    if (kind.isEmpty()) {
                        hideSkip();
                    } else if (!inPip) {
                        skipShowing = kind;
                        skipText.setText("recap".equals(kind) ? "Skip Recap" : "Skip Intro");
                        skip.setTranslationY(osdUp ? -lift(180) : 0.0f);
                        if (skip.getVisibility() != View.VISIBLE) {
                            skip.setAlpha(0.0f);
                            skip.setVisibility(View.VISIBLE);
                            skip.animate().alpha(1.0f).setDuration(250L).start();
                        }
                        if (!osdUp && !panel.open && !upNext.hasFocus()) {
                            skipButton.requestFocus();
                        }
                    }
                }
            }
            if (osdShown) {
                String sleep = sleepLabel();
                if (!sleep.isEmpty()) {
                    endsAt.setText(endsAt.getText() + "  \u00b7  " + sleep);
                }
            }
        } else if (osdShown) {
            remaining.setText("Live");
            endsAt.setText("");
        }
    }

    // Starts or stops listening for fold/hinge layout changes; devices without support only log.
    public final void watchFolds(boolean watch) {
        try {
            if (folds == null) {
                folds = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.Companion.getOrCreate(this));
            }
            if (watch) {
                folds.addWindowLayoutInfoListener(this, handler::post, foldListener);
            } else {
                folds.removeWindowLayoutInfoListener(foldListener);
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w("DalneviaPlayer", "folds unavailable: " + e);
        }
    }

    /** Told when an ImageLoader request ends; applied is true when the image was set. */
    public interface RequestCompletion {
        void onComplete(boolean applied);
    }

    // What a watch started with: the stream, its sources and the one chosen, and the catalog card.
    public static final class Session {
        /**
         * Resolved stream URL, or null while a search is needed.
         */
        public String url;
        /**
         * Request headers for the stream, set on the HTTP source in play.
         */
        public HashMap<String, String> headers;
        /**
         * Start position in ms from the launcher; noteQuit skips titles that had one.
         */
        public long startAtMs;
        /**
         * Sources found so far; offerPick swaps in a filtered list and compares by identity.
         */
        public List<SourceEngine.Source> sources;
        /**
         * Source picked by hand or by a fallback, null for an automatic start.
         */
        public SourceEngine.Source chosen;
        public CatalogItem item;
        public JSONObject card;
        /**
         * pick asks onStart to open the source search first; counted marks the start as counted.
         */
        public boolean pick, counted;
        /**
         * Elapsed-realtime of the press that started this play; notePicture times the first
         * picture from it and zeroes it.
         */
        public long pressedAt;
    }

    // The loading spinner: a faint ring track with a rotating gradient arc.
    public static final class RingView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF oval = new RectF();
        public final ValueAnimator spin = ValueAnimator.ofFloat(0, 360);
        public SweepGradient sweep;
        public float angle;

        public RingView(NativePlaybackActivity host) {
            super(host);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            spin.setDuration(900);   // one turn
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.addUpdateListener(a -> {
                angle = (Float) a.getAnimatedValue();
                invalidate();
            });
        }

        @Override
        public void onSizeChanged(int w, int h, int ow, int oh) {
            // The arc's gradient, centred on the view: from transparent into the arc's colours.
            float cx = w / 2f, cy = h / 2f;
            sweep = new SweepGradient(cx, cy,
                    new int[]{ 0x003CE6D3, 0xFF3CE6D3, 0xFF6C8CFF, 0xFFA06BFF },
                    new float[]{ 0f, 0.35f, 0.70f, 1f });
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            // Stroke is an eleventh of the width, at least 3 px: 44 px wide gives 4.
            float stroke = Math.max(3f, w / 11f);
            paint.setStrokeWidth(stroke);
            float inset = stroke;
            oval.set(inset, inset, w - inset, getHeight() - inset);
            // The track: white at 15%.
            paint.setShader(null);
            paint.setColor(0x26FFFFFF);
            canvas.drawOval(oval, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(sweep);
            canvas.save();
            canvas.rotate(angle, w / 2f, getHeight() / 2);
            // 300° arc rotated by the animated angle.
            canvas.drawArc(oval, 0, 300, false, paint);
            canvas.restore();
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            // Only spin while visible.
            if (visible) { if (!spin.isStarted()) spin.start(); }
            else spin.cancel();
        }
    }

    /**
     * A decoded format exceeds the user's playback settings; {@link #reason} says which.
     */
    public static final class FormatPolicyRejection extends PlaybackException {
        public final String reason;

        public FormatPolicyRejection(String reason) {
            super("The decoded format exceeds your playback settings.", null,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
            // reason is also sent in playbackDetails as formatRejectionReason.
            this.reason = reason;
        }
    }
}
