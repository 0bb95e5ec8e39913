package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.util.Consumer;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

/** The native player screen: ExoPlayer playback with its own controls, loader and error views. */
public final class NativePlaybackActivity extends Activity {
    public static volatile JSONObject finishedFilm;
    public static WeakReference live;
    public static volatile boolean openAccounts;
    public static volatile JSONObject reportProblem;
    public static final ConcurrentHashMap SESSIONS = new ConcurrentHashMap<>();
    /**
     * 17 steps, symmetric around 0 at index 8.
     */
    public static final int[] AUDIO_DELAYS = {-500, -400, -300, -250, -200, -150, -100, -50, 0, 50, 100, 150, 200, 250,
            300, 400, 500};
    /**
     * 17 steps, symmetric around 0 at index 8.
     */
    public static final int[] SUBTITLE_SHIFTS = {-5000, -4000, -3000, -2000, -1500, -1000, -500, -250, 0, 250, 500,
            1000, 1500, 2000, 3000, 4000, 5000};
    public boolean active;
    public boolean audioBadged;
    public volatile long audioDelayUs;
    public int audioGaps;
    public boolean audioPicked;
    public boolean autoChosen;
    public int autoSwitches;
    public HorizontalScrollView badgeScroll;
    public LinearLayout badges;
    public long checkStartedAt;
    public boolean checkingLine;
    public int cleanWindows;
    public TextView clock;
    public long controlSeen;
    public View controlsGap;
    public LinearLayout controlsRow;
    public String decoderInitRetried;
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
    public int fallbacks;
    public volatile long firstByteAt;
    public volatile long firstRequestAt;
    public ImageView flash;
    public FormatHolder folds;
    public long foundMs;
    public boolean framed;
    public int generation;
    public boolean halfFolded;
    public boolean heroDropped;
    public boolean holdForMode;
    public ImageLoader images;
    public boolean inPip;
    public boolean keepSubtitleShift;
    public boolean keptAlive;
    public long lastCheckpoint;
    public long lastLinkRefresh;
    public long lastNetworkRetry;
    public long lastSave;
    public boolean leftPip;
    public Library library;
    public boolean lightSound;
    public LineCheck lineCheck;
    public double lineNeed;
    public boolean lineNotedThisFilm;
    public FrameLayout loader;
    public ImageView loaderBackdrop;
    public LinearLayout loaderButtons;
    public LinearLayout loaderContent;
    public ImageView loaderLogo;
    public TextView loaderOverline;
    public LinearLayout loaderPick;
    public boolean loaderQuiet;
    public View loaderShimmer;
    public TextView loaderSources;
    public TextView loaderStatus;
    public TextView loaderSub;
    public TextView loaderTitle;
    public long measureFrom;
    public boolean measuredFps;
    public volatile boolean measuringFps;
    public PlayerSession media;
    public long memoryPeak;
    public int memoryWarning;
    public Meta meta;
    public DisplayManager.DisplayListener modeListener;
    public int networkRetries;
    public JSONObject nextCard;
    public boolean nextLooked;
    public boolean nextWarmed;
    public String noPictureRetried;
    public TextView note;
    public volatile String originalLanguage;
    public FrameLayout osd;
    public LinearLayout osdBottom;
    public TextView osdSub;
    public TextView osdTitle;
    public FrameLayout osdTop;
    public boolean osdUp;
    public IntroDb.Span outroFit;
    public SidePanel panel;
    public View panelOpener;
    public boolean passthrough;
    public boolean pendingRecovery;
    public boolean pipAllowed;
    public ImageView playButton;
    public IconDrawable playIcon;
    public ExoPlayerImpl player;
    public long playingSince;
    public long positionMs;
    public CatalogClient prefs;
    public boolean readyDuringHold;
    public boolean rejectingFormat;
    public TextView remaining;
    public long resolveStarted;
    public StreamResolver resolver;
    public FrameLayout root;
    public boolean scrubResume;
    public IntroDb.Segments segments;
    public Session session;
    public String sessionKey;
    public ValueAnimator shimmerAnim;
    public long shownAt;
    public View shutter;
    public boolean sideways;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public TextView skipText;
    public long sleepAt;
    public boolean sleepAtEnd;
    public FrameLayout sleepCard;
    public LinearLayout sleepKeep;
    public long sliceAt;
    public long sliceBytes;
    public LinearLayout sourceChips;
    public RingView spinner;
    public int stallsSince;
    public boolean started;
    public TextView stats;
    public int stopsToLoad;
    public boolean struggleOffered;
    public long struggleSettleUntil;
    public String subtitleShiftFor;
    public volatile long subtitleShiftUs;
    public SubtitleView subtitles;
    public SurfaceView surface;
    public boolean tabletop;
    public Future task;
    public Exception telemetryError;
    public TimelineView timeline;
    public LinearLayout titleDetails;
    public double titleMbps;
    public ServiceId titleService;
    public PlayerTouch touch;
    public ImageView touchExit;
    public boolean touchUi;
    public boolean turnedByHand;
    public FrameLayout upNext;
    public TextView upNextCount;
    public boolean upNextDismissed;
    public LinearLayout upNextPlay;
    public int upNextSeconds;
    public boolean upNextShown;
    public ImageView upNextThumb;
    public TextView upNextTitle;
    public UprightHold upright;
    public FrameLayout video;
    public AspectRatioFrameLayout videoFrame;
    public long watchAt;
    public long watchedMs;
    public long watchedTick;
    public int worstDrops;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ExecutorService lookups = Executors.newSingleThreadExecutor();
    public int stage = 1;
    public boolean playWhenReady = true;
    public long lastDecoderRetry = -600000L;
    public String playbackId = UUID.randomUUID().toString();
    public long resolvedUnder = -1L;
    public int findingGen = -1;
    public long scrubTarget = -1L;
    public String device = "TV";
    public float speed = 1.0F;
    public final AudioFx audioFx = new AudioFx();
    public int resizeMode = 0;
    public long outroFor = -1L;
    public String skipShowing = "";
    public final HashSet skipDone = new HashSet<>();
    public int modeRequested = -1;
    public float sessionFps = -1.0F;
    public final ArrayList frameTimes = new ArrayList<>();
    public String heroArt = "";
    /**
     * osdUp is cleared at once, but the view is only set to GONE after the 400 ms fade ends.
     */
    public final Runnable hideOsd = () -> {
        osdUp = false;
        osd.animate().alpha(0f).setDuration(400L).withEndAction(() -> osd.setVisibility(View.GONE)).start();
    };
    /**
     * A negative scrubTarget means no seek is pending; it is reset after the seek so the same
     * target is not applied twice.
     */
    public final Runnable commitScrub = () -> {
        if (player != null && scrubTarget >= 0L) {
            player.seekTo(scrubTarget);
            scrubTarget = -1L;
        }
    };
    /**
     * Reposts itself every second, so it keeps running until it is removed from the handler.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                positionMs = player.getCurrentPosition();
            }
            if (clock != null) {
                clock.setText(clockFormat.format(new Date()));
            }
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Half-folded is true if any folding feature reports HALF_OPENED, and is reset to false on
     * every update.
     */
    public final Consumer<WindowLayoutInfo> foldListener = info -> {
        boolean half = false;
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (feature instanceof FoldingFeature
                    && ((FoldingFeature) feature).getState() == FoldingFeature.State.HALF_OPENED) {
                half = true;
            }
        }
        halfFolded = half;
    };
    public final Runnable idleExit = () -> finish();
    public final Runnable lockTick = new Runnable() {
        @Override
        public void run() {
            if (player != null && endsAt != null) {
                // getDuration is negative while the duration is unknown, so left is not positive
                // and the label keeps its old text. With 30 minutes left at 9:10 it shows 9:40 PM.
                long left = player.getDuration() - player.getCurrentPosition();
                if (left > 0L) {
                    endsAt.setText(endsFormat.format(new Date(System.currentTimeMillis() + left)));
                }
            }
            handler.postDelayed(this, 1000L);
        }
    };
    public final ArrayList pillLabels = new ArrayList<>();
    public final Rect insets = new Rect();
    /**
     * SimpleDateFormat is not thread-safe; these are used only from runnables on the main-thread
     * handler.
     */
    public final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
    public final SimpleDateFormat endsFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    public final ArrayDeque panelStack = new ArrayDeque<>();
    public String filter = "all";
    public int[] hiddenCounts = new int[2];
    public int dropBaseline = -1;
    public final ArrayDeque rebuffers = new ArrayDeque<>();
    public final AtomicLong loadedBytes = new AtomicLong();
    /** Counts the bytes the player loads and times the first request and first byte. */
    public final TransferListener speedProbe = new TransferListener() {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            // Only the first request and first byte are stamped; later transfers leave them
            // unchanged while they are non-zero.
            if (firstRequestAt == 0L) {
                firstRequestAt = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            if (firstByteAt == 0L) {
                firstByteAt = SystemClock.elapsedRealtime();
            }
            loadedBytes.addAndGet(bytesTransferred);
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    };
    public volatile FilmLine filmLine = new FilmLine();
    public boolean titleSteady = true;
    /**
     * Polls every 250 ms until the check is full, ample, off or gone, and stops as soon as
     * checkingLine is false.
     */
    public final Runnable lineTick = new Runnable() {
        @Override
        public void run() {
            if (!checkingLine) {
                return;
            }
            LineCheck check = lineCheck;
            if (check == null || check.full || check.ample || check.off) {
                finishLineCheck();
            } else {
                handler.postDelayed(this, 250L);
            }
        }
    };
    public final Runnable onControl = () -> controlSeen = SystemClock.elapsedRealtime();
    public final Runnable hideNote = () -> {
        if (note != null) {
            note.setVisibility(View.GONE);
        }
    };
    public final Runnable sleepExit = () -> finish();
    public long holdFrom = -1L;

    /** Pauses and flags the playing video when its format breaks the playback preferences. */
    final void enforceFormat() {
        ExoPlayerImpl player = this.player;
        // The rejectingFormat flag makes this a one-shot check; once set, later format changes are
        // ignored here.
        if (player != null && !rejectingFormat) {
            player.verifyApplicationThread();
            Format videoFormat = player.videoFormat;
            if (videoFormat != null) {
                PlaybackPreferences preferences = prefs.playbackPreferences();
                String sampleMimeType = videoFormat.sampleMimeType;
                boolean hdr;
                if ("video/dolby-vision".equals(sampleMimeType)) {
                    hdr = true;
                } else {
                    ColorInfo colorInfo = videoFormat.colorInfo;
                    // 6 = PQ (ST 2084), 7 = HLG
                    hdr = colorInfo != null && (colorInfo.colorTransfer == 6 || colorInfo.colorTransfer == 7);
                }
                int maxResolution = preferences.maxResolution;
                String reason;
                if (videoFormat.height > maxResolution) {
                    reason = "height_limit";
                } else if (videoFormat.width > Math.ceil(maxResolution * 256.0 / 135.0)) {
                    reason = "width_limit";
                } else if (!preferences.allowHdr && hdr) {
                    reason = "hdr_disabled";
                } else if (sampleMimeType != null) {
                    String codecMode = preferences.codecMode;
                    // The HEVC-only mode also accepts Dolby Vision streams. A format with no MIME
                    // type skips the codec check entirely.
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
                if (!reason.isEmpty()) {
                    Telemetry.count("play.rejected.format");
                    rejectingFormat = true;
                    ExoPlayerImpl rejected = this.player;
                    // Records whether playback should resume later: true if the rejected player
                    // was playing, or if this is still the first stage.
                    playWhenReady = rejected.getPlayWhenReady() || stage == 1;
                    this.player.pause();
                    // Logged on a later turn of the main loop, and only if the same player is
                    // still current, so a replaced player leaves no stale message.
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
        // Guarded so a second call is a no-op. State is cleared and the polling tick removed
        // before any work, so lineTick cannot call back in.
        if (checkingLine) {
            LineCheck check = lineCheck;
            checkingLine = false;
            lineCheck = null;
            handler.removeCallbacks(lineTick);
            double mbps;
            if (check != null) {
                mbps = check.mbps();
            } else {
                mbps = 0.0;
            }
            boolean steady = check == null || check.steady();
            if (check != null && check.thorough) {
                List settled = check.settled();
                int steadyCount = check.steadyCount;
                double settledMedian;
                // The settled median needs at least steadyCount samples, and uses only the last
                // steadyCount of them. With 10 settled samples and steadyCount 4, samples 6 to 9
                // are sorted and their median taken.
                if (settled.size() < steadyCount) {
                    settledMedian = 0.0;
                } else {
                    ArrayList tail = new ArrayList(settled.subList(settled.size() - steadyCount, settled.size()));
                    Collections.sort(tail);
                    settledMedian = LineCheck.median(tail);
                }
                // A thorough check can only raise the estimate, never lower it below the plain
                // reading.
                mbps = Math.max(mbps, settledMedian);
                if (suitedVersion(playingSource(), mbps, steady) == null) {
                    Telemetry.count("play.line.thoroughKept");
                }
            }
            SourceEngine.Source source = playingSource();
            if (mbps > 0.0) {
                titleMbps = mbps;
                titleSteady = steady;
                titleService = source != null ? source.service : null;
                // The last argument is true when the check was not turned off and it either
                // filled, found ample speed, or had fewer than 2 settled samples.
                if (prefs.noteLine(mbps, steady,
                        check != null && !check.off
                        && (check.full || check.ample || check.settled().size() < 2))) {
                    lineNotedThisFilm = true;
                }
                long checkMs = SystemClock.elapsedRealtime() - checkStartedAt;
                // The check is non-null here, because mbps is only positive when a check existed.
                // Each slice is 250 ms, so 12 slices print as 3.00 s.
                Log.i("DalneviaPlayer",
                        String.format(Locale.US,
                        "connection %.1f Mbps%s, %.2f s from the first byte (%d ms waiting for it)",
                        mbps, steady ? "" : " (unsteady)", check.slices.size() * 250L / 1000.0,
                        firstByteAt - firstRequestAt));
                Telemetry.time(checkMs, "play.lineCheck");
                // Timed only when both moments were recorded and the first byte came after the
                // request.
                if (firstRequestAt > 0L && firstByteAt > firstRequestAt) {
                    Telemetry.time(firstByteAt - firstRequestAt, "play.firstByte");
                }
                Telemetry.count(steady ? "play.line.steady" : "play.line.unsteady");
                // Bucket edges are 10, 25, 50, 100 and 200 Mbps; 30 Mbps counts as
                // play.line.25to50.
                Telemetry.count("play.line."
                        .concat(mbps < 10.0 ? "under10"
                        : mbps < 25.0 ? "10to25"
                        : mbps < 50.0 ? "25to50" : mbps < 100.0 ? "50to100" : mbps < 200.0 ? "100to200" : "over200"));
            }
            SourceEngine.Source better;
            if (mbps > 0.0) {
                better = suitedVersion(source, mbps, steady);
            } else {
                better = null;
            }
            boolean sharper;
            // Early in playback, look for a sharper cached version from the same service that fits the line.
            if (better == null && mbps > 0.0 && (stage == 1
                    || shownAt > 0L && SystemClock.elapsedRealtime() - shownAt < 20000L)) {
                // Skipped when the viewer picked the source by hand, or once an automatic switch
                // has already happened.
                if (source != null && (session.chosen == null || autoChosen)
                        && autoSwitches <= 0) {
                    long duration;
                    if (player != null) {
                        duration = player.getDuration();
                    } else {
                        duration = 0L;
                    }
                    double runtimeMinutes;
                    // Player duration is in ms and item.duration is in seconds: 5,400,000 ms and
                    // 5400 s both give 90 minutes. With neither known, no search is made.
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
                    if (runtimeMinutes > 0.0) {
                        PlaybackPreferences preferences = prefs.playbackPreferences().forRuntime(runtimeMinutes)
                                .withConnection(mbps, steady);
                        long sizeBytes = (long) source.sizeBytes;
                        String description = source.description;
                        PlaybackPreferences.Rank rank = preferences.rank(sizeBytes, description);
                        int resolution = PlaybackPreferences.resolution(description);
                        Iterator iterator = session.sources.iterator();
                        // The current source's own score is the bar, so a candidate must score
                        // strictly higher to be chosen.
                        int bestScore = rank.score;
                        better = null;
                        while (iterator.hasNext()) {
                            SourceEngine.Source candidate = (SourceEngine.Source) iterator.next();
                            // A candidate must be a different source that is compatible, cached
                            // and from the same service. It must also have a positive size and no
                            // recent failure.
                            if (candidate != source && candidate.compatible && candidate.cached
                                    && candidate.service == source.service) {
                                double candidateSize = candidate.sizeBytes;
                                if (!(candidateSize <= 0.0) && !SourceEngine.failedRecently(session.item, candidate)) {
                                    String candidateDescription = candidate.description;
                                    // It must also be strictly higher in resolution, fit the
                                    // preferences, and not be a pre-release unless the current
                                    // source is one.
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
                // The flag is true only when this search found the source. A source from
                // suitedVersion counts as "lighter" or "another".
                sharper = better != null;
            } else {
                sharper = false;
            }
            if (better == null) {
                if (mbps > 0.0) {
                    Telemetry.count("play.line.kept");
                }
            } else {
                Telemetry.count(sharper ? "play.line.better" : "play.line.lighter");
                Log.i("DalneviaPlayer",
                        new StringBuilder("for this connection: ").append(sharper ? "a sharper" : "another")
                        .append(" version, ").append(better.quality)
                        .append(String.format(Locale.US, " %.1f GB", Double.valueOf(better.sizeBytes / 1E09)))
                        .toString());
                swapUnderFilm(better,
                        sharper
                        ? "4K".equals(better.quality) ? "Switching to 4K\u2026" : "Switching to a sharper source\u2026"
                        : "Switching to a source that suits your connection\u2026");
            }
        }
    }

    /** Stops playback when the stream is far shorter than the title's runtime (a clip, not the film). */
    final boolean rejectClip() {
        // Requires player to be set; there is no null check before this call.
        long duration = player.getDuration();
        // Only checked in the first stage, or in stage 2 while the line check is still running,
        // and only when the duration is known.
        if ((stage == 1 || stage == 2 && checkingLine) && !rejectingFormat
                && duration != C.TIME_UNSET) {
            // A minimum of 0 never rejects, which is the result when the flag is off or no runtime
            // can be found.
            long minimum = 0L;
            if (duration > 0L && Control.flag("clipCheck")) {
                JSONObject card = session.card;
                double share = Control.tune("clipShare", 0.5, 0.1, 0.9);
                long filmMinutes = Control.tune("clipFilmMinutes", 0L, 0L, 90L);
                int runtime = card.optInt("episode".equals(card.optString("type")) ? "episodeRuntime" : "runtime");
                if (runtime > 0) {
                    // Runtime is in minutes: 120 minutes with a share of 0.5 gives a minimum of
                    // 3,600,000 ms (60 minutes).
                    minimum = (long) (runtime * 60000L * share);
                } else if (!"episode".equals(card.optString("type"))) {
                    minimum = filmMinutes * 60000L;
                } else {
                    int showRuntime = card.optInt("runtime");
                    if (card.optInt("season") > 0 && showRuntime > 0) {
                        // An episode without its own runtime uses a quarter of the show's runtime,
                        // capped at 8 minutes. This applies only when a season is set. A 60-minute
                        // show gives 15 minutes, capped to 480,000 ms.
                        minimum = Math.min((long) (showRuntime * 60000L * 0.25), 480000L);
                    }
                }
                if (duration < minimum) {
                    rejectingFormat = true;
                    ExoPlayerImpl rejected = player;
                    rejected.pause();
                    // Rounds to whole minutes but never shows less than 1; a 20-second stream
                    // reports 1 min.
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
                    // True tells the caller that playback was paused and the stream rejected.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives a display label for the audio MIME type; unknown or missing types give an empty
     * string.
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
     * 1, 2, 6 and 8 channels get names; any other positive count gives "N ch", and 0 or less gives
     * an empty string.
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
            // A new SimpleDateFormat per call, since the class is not thread-safe. Integer
            // division drops partial days, and any parse failure, including a null date, returns
            // -1.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return (System.currentTimeMillis() - format.parse(date).getTime()) / 86400000L;
        } catch (Exception e) {
            return -1L;
        }
    }
}
