package app.dalnevia.tv;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {
    public boolean autoChosen;
    public int autoSwitches;
    public int dropStrikes;
    public ImageView errorBackdrop;
    public int fallbacks;
    public boolean framed;
    public boolean heroDropped;
    public ImageLoader images;
    public boolean keptAlive;
    public Library library;
    public ImageView loaderBackdrop;
    public PlayerSession media;
    public boolean nextLooked;
    public TextView osdTitle;
    public SidePanel panel;
    public boolean pendingRecovery;
    public ExoPlayer player;
    public CatalogClient prefs;
    public FrameLayout root;
    public IntroDb.Segments segments;
    public Session session;
    public long sleepAt;
    public boolean sleepAtEnd;
    public TextView stats;
    public int stopsToLoad;
    public boolean struggleOffered;
    public TimelineView timeline;
    public double titleMbps;
    public ServiceId titleService;
    public boolean touchUi;
    public FrameLayout video;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ExecutorService lookups = Executors.newSingleThreadExecutor();
    public int stage = 1;
    public String device = "TV";
    public float speed = 1.0f;
    public int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    public final HashSet<String> skipDone = new HashSet<>();
    public String heroArt = "";

    // Closes a kept-alive player that has sat paused too long.
    public final Runnable idleExit =
            () -> {
                // This re-checks at fire time, so a player resumed in the meantime stays open.
                if (this.keptAlive && this.player != null && !this.player.getPlayWhenReady()) finish();
            };
    public final Runnable lockTick =
            new Runnable() {
                @Override
                public void run() {
                    if (keptAlive && player != null && player.getPlayWhenReady()) {
                        // Reposts every second only while playing; once paused it stops itself
                        // until mediaChanged posts it again.
                        handler.postDelayed(this, 1000L);
                    }
                }
            };
    public final ArrayDeque<Long> rebuffers = new ArrayDeque<>();
    // False once the connection figure is only an estimate rather than a measured one.
    public boolean titleSteady = true;

    public final void loadHero() {
        heroDropped = false;
        loaderBackdrop.setAlpha(0f);
        // With no artwork nothing is requested and the loader backdrop stays transparent.
        if (heroArt.isEmpty()) return;

        images.request(errorBackdrop, Collections.singletonList(heroArt), true, null);
        images.request(loaderBackdrop, Collections.singletonList(heroArt), true, () -> {
            // Marks that the artwork arrived before the first video frame.
            if (!framed) heroDropped = true;
        });
    }

    public final void loadSegments() {
        // Old marks and skip state are cleared at once so they do not show while the lookup runs.
        segments = null;
        timeline.marks = new IntroDb.Span[0];
        timeline.invalidate();
        skipDone.clear();
        hideSkip();
        // Card and episode flag are read on the main thread before the background lookup.
        JSONObject card = session.card;
        boolean episode = isEpisode();

        lookups.execute(
                () -> {
                    String tmdb;
                    String season;
                    String number;
                    if (episode) {
                        JSONObject ids = CatalogClient.parseJson(MetaClient.get(MetaClient.movieUrl(card)));
                        tmdb = ids.optString("tmdbId");
                        season = ids.optString("season");
                        number = ids.optString("episode");
                    } else {
                        tmdb = CatalogClient.movieTmdbId(card);
                        season = number = "";
                    }

                    IntroDb.Segments found =
                            IntroDb.segments(episode, tmdb, season, number, 0);
                    // Results are applied on the main thread.
                    handler.post(
                            () -> {
                                segments = found;
                                timeline.marks = IntroDb.marks(found);
                                timeline.invalidate();
                            });
                });
    }

    public final void lookUpNext() {
        if (nextLooked || !isEpisode()) return;
        // Set before the fetch, so the lookup runs once per activity even if it fails.
        nextLooked = true;
        JSONObject card = session.card;
        worker.execute(
                () -> {
                    String meta = MetaClient.get(MetaClient.movieUrl(card));
                    // Only a successful fetch is saved.
                    if (!MetaClient.failed(meta)) prefs.saveNextUnit(card.optString("id"), meta);
                });
    }

    // Pushes the live metadata to every surface that shows it and, the first time playback is
    // under way, brings the playback service up.
    public final void mediaChanged() {
        PlayerSession current = media;
        if (current == null) return;
        // Runs once per PlayerSession, the first time playback is under way with a player.
        if (stage == 2 && player != null && !current.shown) {
            current.shown = true;
            current.update();
            NativePlaybackActivity activity = current.activity;
            Notification first = current.notification();
            // The notification is published on PlaybackService before it is started; both fields
            // are cleared again if the start is refused.
            PlaybackService.last = first;
            PlaybackService.pending = first;
            try {
                // From API 26 a service started this way must promote itself to the foreground
                // shortly after starting.
                if (Build.VERSION.SDK_INT >= 26) {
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
                PlaybackService.last = null;
                PlaybackService.pending = null;
            }
        }
        // Metadata is refreshed on every call, not only the first.
        media.update();

        if (Build.VERSION.SDK_INT >= 26 && media != null && player != null) {
            try {
                // Failures updating picture-in-picture parameters are ignored.
                setPictureInPictureParams(pipParams());
            } catch (RuntimeException stale) {
            }
        }
        if (keptAlive) {
            // Pending callbacks are removed before reposting, so repeated calls never stack
            // timers.
            handler.removeCallbacks(idleExit);
            if (player != null && !player.getPlayWhenReady()) {
                // A kept-alive player left paused closes after 30 minutes.
                handler.postDelayed(idleExit, 30 * 60_000L);
            }
            handler.removeCallbacks(lockTick);
            if (player != null && player.getPlayWhenReady()) handler.post(lockTick);
        }
    }

    public final void morePanel() {
        Telemetry.count("player.menu.more");
        panel.begin(osdTitle.getText().toString(), "More options", null);
        panel.option(
                "Speed",
                speed == 1f
                        ? "Normal"
                        : (speed == (int) speed
                                        ? Integer.toString((int) speed)
                                        : Float.toString(speed))
                                + "\u00d7",
                null,
                this::speedPanel);
        panel.option(
                "Picture size",
                resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT
                        ? "Fit"
                        : resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                ? "Fill"
                                : "Stretch",
                null,
                this::aspectPanel);
        panel.option(
                "Sleep timer",
                (sleepAt > 0 || sleepAtEnd) ? sleepLabel() : "Off",
                null,
                this::sleepPanel);
        if (!touchUi) {
            panel.option(
                    "Volume buttons",
                    "surround".equals(prefs.volumeButtons())
                            ? "Surround sound untouched"
                            : "Always work",
                    null,
                    this::volumeButtonsPanel);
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
        panel.option("Report a problem", "It runs a quick check and gives you a code", null, () -> diagnostics());
        panel.option("Close player", null, null, () -> finish());
        openPanel();
    }

    public final void moveOn(String bucket, String toast, String headline, String detail) {

        SourceEngine.Source shown = playingSource();
        // Failures are tagged by phase: during playback, after at least one fallback, or on first
        // start.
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
            // The deferred telemetry call gets its own copy of the details, captured together with
            // the timestamp.
            HashMap<String, Object> copy = new HashMap<>(capability);
            Telemetry.run(() -> Telemetry.capability(now, phase, service, provider, copy));
        } else {
            Map<String, Object> cause = playbackDetails();
            String tail = session.url == null ? null : Uri.parse(session.url).getLastPathSegment();
            // A null URL or one with no path segment leaves the container as "other".
            String path = tail == null ? "" : tail.toLowerCase(Locale.ROOT);
            cause.put(
                    "container",
                    path.endsWith(".mkv")
                            ? "mkv"
                            : path.endsWith(".mp4") || path.endsWith(".m4v")
                                    ? "mp4"
                                    : path.endsWith(".ts") || path.endsWith(".m2ts") ? "ts" : "other");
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
        // Lookup, marking and pruning run as one step with respect to any other code that locks
        // SourceEngine.class.
        synchronized (SourceEngine.class) {
            SourceEngine.ResolvedSource resolved = SourceEngine.RESOLVED.get(url);
            // A failure is only marked when the resolution behind this URL belongs to the current
            // title, so a URL shared with another item does not count against it.
            if (resolved != null && resolved.item.equals(item.key())) {
                // Failures are keyed by item and hash and stamped with the current wall-clock
                // time.
                SourceEngine.FAILED.put(resolved.item + ":" + resolved.hash, System.currentTimeMillis());
                SourceEngine.pruneFailures();
            }
        }
        releasePlayer();
        // Only an automatic pick falls back to another source; a source the viewer chose ends in the error.
        if (session.chosen == null || autoChosen) {
            // With a fallback limit of 2, the first two failures resolve another source and the
            // third shows the error, since the count is compared before it is incremented.
            if (fallbacks++ < Control.tune("fallbacks", 2L, 0L, 6L)) {
                // Marks that the next start is a recovery from a failure.
                pendingRecovery = true;
                Telemetry.count("play.fallback");
                Recent.note("switch", "after trouble");
                resolve(null, toast, false);
                return;
            }
        }
        showError(headline, detail, true, true, true);
    }

    public final void moveVideo(boolean open) {
        int width = root.getWidth();
        int margin = Ui.dp(this, 16f);
        // For example, width 1920, panel 480 and a 32 px margin give (1920 − 480 − 64) / 1920 ≈
        // 0.72. A width of 0 before layout keeps full size.
        float scale = open && width > 0
                ? (width - panel.width - margin * 2f) / width
                : 1f;
        video.setPivotX(0f);
        // Pivot at the left edge and vertical middle, so the picture shrinks toward the left and
        // is then offset by the margin.
        video.setPivotY(video.getHeight() / 2f);
        boolean quiet = panel.lowRate();
        video.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationX(scale < 1f ? margin : 0f)
                .setDuration(quiet ? (open ? 150 : 130) : (open ? 280L : 200L))
                .setInterpolator(new DecelerateInterpolator(2.2f))
                .start();
    }

    public final void notePicture() {
        // Time to picture is recorded once; pressedAt is zeroed afterwards.
        if (!framed || stage != 2 || session.pressedAt == 0) return;
        Telemetry.time(SystemClock.elapsedRealtime() - session.pressedAt, "play.toPicture");
        session.pressedAt = 0L;
    }

    // A long film left between 30 seconds and 5 minutes in is recorded with the library.
    public final void noteQuit() {
        if (!isEpisode() && stage == 2) {
            // Skipped when loading stalls were seen, a lighter source was offered, or playback
            // resumed from a saved position.
            if (player != null && stopsToLoad <= 0 && !struggleOffered && session.startAtMs <= 0L) {
                long position = player.getCurrentPosition();
                long duration = player.getDuration();
                // Between 30 s and 5 min into a title longer than 30 minutes.
                if (position >= 30_000L && position < 300_000L && duration > 1_800_000L) {
                    Library shelf = library;
                    String id = session.card.optString("id");
                    // The write runs on the library's writer.
                    shelf.writer.post(() -> shelf.quitEarly(id));
                }
            }
        }
    }

    public final void offerLighter(boolean loading) {

        struggleOffered = true;
        Telemetry.count(loading ? "play.struggle.loading" : "play.struggle.frames");

        SourceEngine.Source chosen = playingSource();
        if (loading) {

            double ceiling = sourceMbps(chosen);
            // This takes the lower of the known rate and the source's rate; for example, 40 Mbps
            // known against a 25 Mbps source gives 25. With no source figure, 40 becomes 20.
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
                // Keeps the lowest failing rate; for example, a known 30 Mbps and a new 22 Mbps
                // leaves 22.
                limits.put(tier, known != null ? Math.min(known, ceiling) : ceiling);
                SharedPreferences credentials = (SharedPreferences) prefs.credentials;
                credentials.edit().putLong("decode_limits_at", System.currentTimeMillis()).apply();
                credentials.edit().putString("decode_limits", new JSONObject(limits).toString()).apply();
            }
        }
        Format videoFormat = player.getVideoFormat();
        boolean wants4K = videoFormat != null && videoFormat.height > 1440;
        SourceEngine.Source current = playingSource();
        double size = current == null ? 0 : current.sizeBytes;
        double minutes = player == null ? 0 : player.getDuration();
        PlaybackPreferences base =
                new PlaybackPreferences(2160, "prefer_hevc", true)
                        .forRuntime(minutes > 0 ? minutes / 60_000.0 : 0)
                        .withConnection(titleMbps, titleSteady);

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
            // A source counts as smaller only below 60% of the current size; for example, against
            // 10 GB, anything under 6 GB. An unknown size on either side never counts.
            boolean smaller = size > 0 && esize > 0 && esize < size * 0.6;
            String eq = e.quality;
            // At 4K a smaller 4K or a 1080p steps down; below it, a smaller 1080p or 720p.
            boolean gradeOk =
                    wants4K
                            ? "4K".equals(eq) && smaller || "1080p".equals(eq) && (smaller || size <= 0)
                            : smaller && ("1080p".equals(eq) || "720p".equals(eq));
            if (!gradeOk) continue;
            // The score label reads like "2160p HEVC HDR", with 4K spelled as 2160p.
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
        // At most two automatic switches happen; after the second, struggleOffered stays true so
        // no further offers are raised.
        if (lighter != null && autoSwitches < 2) {

            autoSwitches++;
            Telemetry.count("play.struggle.wentLighter");
            // After the first switch, further struggles may still switch once more.
            struggleOffered = autoSwitches >= 2;
            dropStrikes = 0;
            rebuffers.clear();
            swapUnderFilm(lighter, "Switching to " + (wants4K && "4K".equals(lighter.quality) ? "a lighter 4K source" : wants4K ? "1080p" : "a lighter source") + " for smoother playback\u2026");
            return;
        }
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
        panel.option("Choose another source", "Every source found, with sizes", null, () -> changeSource());
        panel.option(
                "Keep watching this source",
                null,
                null,
                panel::close);
        openPanel();
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (touchUi) {
            settleStruggle(8000L);
        }
    }
}
