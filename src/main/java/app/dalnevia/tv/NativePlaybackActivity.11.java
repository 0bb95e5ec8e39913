package app.dalnevia.tv;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayerImpl;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {
    /** The one-tap subtitle timing steps either side of centre, in milliseconds. */
    public static final int[] SUBTITLE_SHIFTS = {
        -5000,
        -4000,
        -3000,
        -2000,
        -1500,
        -1000,
        -500,
        -250,
        0,
        250,
        500,
        1000,
        1500,
        2000,
        3000,
        4000,
        5000
    };

    public boolean autoChosen;

    public int fallbacks;

    public ImageView flash;

    public int generation;

    public boolean holdForMode;

    public TextView loaderStatus;

    public DisplayModeListener modeListener;

    public TextView osdTitle;

    public SidePanel panel;

    public ExoPlayerImpl player;

    public CatalogClient prefs;

    public boolean readyDuringHold;

    public StreamResolver resolver;

    public Session session;

    public LinearLayout sourceChips;

    /** How far subtitles are shifted, microseconds. */
    public volatile long subtitleShiftUs;

    public Future<?> task;

    public boolean touchUi;

    public long watchedMs;

    public long watchedTick;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public int stage = 1;

    public String device = "TV";

    public int modeRequested = -1;

    /** Back actions of the nested panels; empty at the root. */
    public final ArrayDeque<Runnable> panelStack = new ArrayDeque<>();

    public long holdFrom = -1L;

    /**
     * One source row: a quality badge, the details, the size and service, and a
     * mark for the playing or instantly ready source.
     */
    public final LinearLayout sourceRow(final SourceEngine.Source source) {
        LinearLayout row = Ui.row(this, 16);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        // Incompatible rows cannot take focus and are dimmed. The click handler still checks,
        // since a touch can reach them.
        row.setFocusable(source.compatible);
        row.setAlpha(source.compatible ? 1.0f : 0.45f);

        String quality = source.quality;
        boolean bigPicture = "4K".equals(quality) || "8K".equals(quality);
        // "Unknown" shows as SD, and other qualities lose the p, so "1080p" shows "1080".
        TextView badge = Ui.text(
                this,
                "Unknown".equals(quality) ? "SD" : quality.replace("p", ""),
                bigPicture ? 16 : 14,
                Ui.displayBold,
                bigPicture ? 0xFF070A12 : 0xFFF4F6FB);
        badge.setGravity(17);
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
        // Sizes are shown in decimal gigabytes with one place. For example, 4,700,000,000 bytes
        // shows "4.7 GB", or "4.7 GB est." when the size is not verified.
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
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        IconDrawable bolt = new IconDrawable(13, 0xFF3CE6D3);
        // A row matching the playing stream gets the PLAYING tag in place of the instant-ready
        // mark.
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
                        // 4K and 8K badges keep dark text on their gradient whether selected or
                        // not.
                        if (!bigPicture) badge.setTextColor(color);
                        row.invalidate();
                    }
                });
        row.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View picked) {
                        if (!source.compatible) return;
                        Telemetry.count("player.menu.picked." + (source.cached ? "cached" : "download"));
                        playUnderFilm(source);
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

        LinearLayout chips = Ui.row(this, 16);
        chips.setClipChildren(false);
        for (String[] spec : new String[][] {{"all", "All"}, {"4k", "4K"}, {"1080", "1080p"}, {"ready", "Ready now"}}) {
            TextView chip = chip(spec[1], spec[0], () -> fillSources(all));
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-2, Ui.dp(this, 32));
            placement.rightMargin = Ui.dp(this, 6);
            chips.addView(chip, placement);
        }
        if (!leadPicker) {
            // Refresh is offered only when the picker is not the lead picker.
            TextView again = chip("Refresh", null, () -> refreshSources());
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-2, Ui.dp(this, 32));
            placement.rightMargin = Ui.dp(this, 6);
            chips.addView(again, placement);
        }
        LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, -2);
        placement.topMargin = panel.dp(14);
        panel.header.addView(chips, placement);
        sourceChips = chips;
        fillSources(all);
        openPanel();
    }

    public final void stopModeWait() {
        if (modeListener == null) return;
        try {
            getSystemService(DisplayManager.class).unregisterDisplayListener(modeListener);
        } catch (Exception ignored) {
        }
        // The field is cleared even when unregistering threw, so a second call does nothing.
        modeListener = null;
    }

    /** Opens a nested panel; Back restores the parent's scroll place and rebuilds it. */
    public final void sub(Runnable build, Runnable onBack) {
        // The scroll place is taken before build replaces the panel's content, so Back can return
        // to it.
        int[] saved = panel.place();
        build.run();
        panelStack.push(
                () -> {
                    panel.restore(saved);
                    onBack.run();
                });
    }

    public final void subtitleTimingPanel() {
        Telemetry.count("player.menu.subtitleTiming");
        // Microseconds become whole milliseconds, truncated. For example, 1,500,000 µs marks the
        // 1500 option; a shift not in the list marks none.
        int current = (int) (subtitleShiftUs / 1000);
        panel.begin(
                osdTitle.getText().toString(),
                "Subtitle timing",
                "When subtitles come too early or late. The last few seconds play again with the new timing.");
        for (int shift : SUBTITLE_SHIFTS) {
            panel.option(offsetLabel(shift, true), syncDetail(shift, true), shift == current, () -> applySubtitleShift(shift, current));
        }
        openPanel();
    }

    /**
     * A cached source of the same service that fits the playback preferences
     * better than the current one, or null when the current one fits or was
     * picked by hand.
     */
    public final SourceEngine.Source suitedVersion(SourceEngine.Source current, double downloadMbps, boolean impaired) {
        // A source picked by hand is never replaced. Only automatic picks, or sessions with no
        // pick, are.
        if (current != null && (session.chosen == null || autoChosen)) {
            // Runtime comes from the player in milliseconds, else from the item in seconds. Either
            // 7,200,000 ms or 7,200 s gives 120 minutes. A duration that is not positive falls
            // through, ending at 0.
            long playerDurationMs = player != null ? player.getDuration() : 0;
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
            // Starting from the current file's score means only a strictly better candidate is
            // returned. With none, the result is null.
            int bestScore = cur.score;
            for (SourceEngine.Source s : session.sources) {
                // Only other cached, playable files of the very same service are candidates.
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

    public final void swapUnderFilm(final SourceEngine.Source next, final String reason) {
        // Only one resolve runs at a time. A swap asked for while one is pending is counted and
        // dropped, not queued.
        if (resolver != null || filmInUse()) {
            Telemetry.count("play.line.left");
            return;
        }
        cancelWork();
        // The generation and player are captured now so the posted result can tell whether it
        // still belongs to the same playback.
        final int swapFor = generation;
        final ExoPlayerImpl pinned = player;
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
                // The field is cleared only if no newer resolver has taken its place, so a late
                // result never clears another pending swap.
                if (resolver == finder) resolver = null;
                // The result is dropped when resolving failed, when playback restarted meanwhile
                // (the generation moved on) or when the player was replaced. Only a result for the
                // same playback reaches the pinned player.
                if (resolved == null || generation != swapFor || player != pinned) return;
                Log.i("DalneviaPlayer", "Swapped stream (" + reason + ") in " + (SystemClock.elapsedRealtime() - bidAt) + " ms");
                session.url = resolved;
                autoChosen = true;
                // Passing false keeps the current position, so the new stream continues where the
                // old one was.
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
        // Frame rates below 10 or above 121 leave the display mode alone.
        if (!(fps < 10) && !(fps > 121) && activeIndex >= 0 && activeIndex < modes.length) {
            int activeMultiple = Recs.multiple(rates[activeIndex], fps);
            // The current mode already shows each frame once or twice: keep it.
            if (activeMultiple < 1 || activeMultiple > 2) {
                int bestMultiple = Integer.MAX_VALUE;
                for (int i = 0; i < modes.length; i++) {
                    if (widths[i] != widths[activeIndex] || heights[i] != heights[activeIndex]) continue;
                    int multiple = Recs.multiple(rates[i], fps);
                    // Among modes of the active resolution, this keeps the smallest multiple of at
                    // least one, so the lowest refresh rate that fits the frame rate wins.
                    if (multiple >= 1 && multiple < bestMultiple) {
                        bestMultiple = multiple;
                        best = i;
                    }
                }
                // The best mode is the active one, so there is nothing to ask for.
                if (best == activeIndex) best = -1;
            }
        }
        // A mode that was already requested is not asked for again, so no second listener or
        // timeout is set up for it.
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
        ExoPlayerImpl held = this.player;
        // The hold position is recorded only on the first hold. A second switch during a hold
        // keeps the original position.
        if (!holdForMode) {
            holdForMode = true;
            readyDuringHold = false;
            holdFrom = held.getCurrentPosition();
        }
        held.setPlayWhenReady(false);
        setAudioEnabled(false);
        if (stage == 1) {
            loaderStatus.setText(
                    String.format(
                            Locale.US,
                            "Matching your " + device + " to %s frames per second\u2026",
                            fpsLabel(fps)));
        }
        DisplayManager displays = getSystemService(DisplayManager.class);
        // Any earlier listener is removed first, so at most one waits for a mode change.
        stopModeWait();
        DisplayModeListener listener = new DisplayModeListener(screen, held);
        modeListener = listener;
        displays.registerDisplayListener(listener, handler);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredDisplayModeId = modeRequested;
        getWindow().setAttributes(attributes);
        // Stop waiting for the mode change after six seconds.
        handler.postDelayed(
                () -> {
                    // The timeout does nothing if the hold already ended or the player was
                    // replaced. Otherwise it gives up waiting and resumes sound and playback on
                    // whatever mode is active.
                    if (!holdForMode || player != held) return;
                    stopModeWait();
                    holdForMode = false;
                    setAudioEnabled(true);
                    held.setPlayWhenReady(true);
                },
                6000);
    }

    public final void tallyStart() {
        Telemetry.count(isEpisode() ? "play.started.episode" : "play.started.movie");
        Calendar when = Calendar.getInstance();
        // Day of week runs 1 to 7 and hour 0 to 23, in the device's time zone.
        Telemetry.count("when." + when.get(Calendar.DAY_OF_WEEK) + "." + when.get(Calendar.HOUR_OF_DAY));
        if (fallbacks > 0) Telemetry.count("play.startedAfterFallback");
        SourceEngine.Source line = playingSource();
        if (line != null) {
            Telemetry.count("play.service." + line.service.id);
            String launch = line.provider;
            if (launch != null && !launch.isEmpty()) {
                // Everything but letters and digits is removed from the provider before it joins
                // the counter name.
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
            // Buckets by picture height: above 1440 lines is 4K, above 800 is 1080p, above 600 is
            // 720p, and the rest is SD.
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
                // Trailing zeros and a bare point are removed before dots become underscores. So
                // 23.976 gives "23_976", 24.000 gives "24" and 29.970 gives "29_97".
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
            // Only capital letters and digits survive in the counter name.
            Telemetry.count("play.sound." + (name.isEmpty() ? "other" : name.replaceAll("[^A-Z0-9]+", "")));
            // Dots become underscores and spaces are dropped, so the channel label fits a counter
            // name.
            Telemetry.count("play.channels." + channels(audioFormat.channelCount).replace(".", "_").replace(" ", ""));
        }
    }

    public final void tallyWatched(boolean finished) {
        long now = SystemClock.elapsedRealtime();
        // A call long after the previous one credits at most 2,000 ms, however much time passed in
        // between.
        if ((player != null && player.isPlaying()) && watchedTick > 0) {
            // Cap one tick's credit.
            watchedMs += Math.min(2000, now - watchedTick);
        }
        // After the end, the next call starts without credit instead of counting the time since
        // the last tick.
        watchedTick = finished ? 0 : now;
        // Seconds are flushed only once a full minute has built up, or at the end when at least
        // one second was watched. Shorter amounts wait for a later call.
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

        // The sub-second remainder carries over. For example, 61,700 ms flushes 61 seconds and
        // keeps 700 ms.
        watchedMs %= 1000;
    }

    /** Key of what is playing: "movie:", "series:" or "episode:" with the IMDb id, plus season and episode. */
    public final String titleId() {
        // For season 2 episode 5 of an episode this gives "episode:", the IMDb id, then ":2:5".
        // The series type is checked only when the title is not an episode.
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
        // State 4 is the ended state, so the film starts over from the beginning.
        if (player.getPlaybackState() == 4) {
            player.seekTo(0L);
        }
        boolean playWhenReady = player.getPlayWhenReady();
        player.setPlayWhenReady(!playWhenReady);
        // The icon follows the state before the toggle.
        int icon = playWhenReady ? 2 : 1;
        flash.setImageDrawable(new IconDrawable(icon, 0xFFF4F6FB));
        // Any running flash is cancelled and reset, so repeated presses restart the animation from
        // full opacity.
        flash.animate().cancel();
        flash.setAlpha(1.0f);
        flash.setScaleX(0.85f);
        flash.setScaleY(0.85f);
        flash.animate().scaleX(1.15f).scaleY(1.15f).alpha(0.0f).setDuration(650L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
