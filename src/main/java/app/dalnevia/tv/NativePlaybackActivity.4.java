package app.dalnevia.tv;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayerImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {
    public boolean autoChosen;
    public LinearLayout errorButtons;
    public int fallbacks;
    public long foundMs;
    /**
     * Captured by background work; a result is applied only while this still matches.
     */
    public int generation;
    public boolean inPip;
    public boolean keptAlive;
    public boolean lineNotedThisFilm;
    public LinearLayout loaderPick;
    public long measureFrom;
    public boolean measuredFps;
    public volatile boolean measuringFps;
    public JSONObject nextCard;
    public LinearLayout osdBottom;
    public TextView osdTitle;
    public boolean osdUp;
    public IntroDb.Span outroFit;
    public SidePanel panel;
    public boolean pendingRecovery;
    public ImageView playButton;
    public ExoPlayerImpl player;
    public long playingSince;
    public CatalogClient prefs;
    public StreamResolver resolver;
    public FrameLayout root;
    public IntroDb.Segments segments;
    public Session session;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public FrameLayout sleepCard;
    public LinearLayout sourceChips;
    public int stallsSince;
    public Future<?> task;
    public Exception telemetryError;
    public TimelineView timeline;
    public boolean touchUi;
    public FrameLayout upNext;
    public long watchAt;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 1 while loading, 2 while playing. */
    public int stage = 1;
    public long resolvedUnder = -1L;
    public long scrubTarget = -1L;
    public String device = "TV";
    public long outroFor = -1L;
    public String skipShowing = "";
    public int modeRequested = -1;
    public float sessionFps = -1.0F;
    public final ArrayList frameTimes = new ArrayList<>();
    public String filter = "all";
    /**
     * Index 0 counts theater recordings and fakes, index 1 sources blocked by the streaming
     * service.
     */
    public int[] hiddenCounts = new int[2];
    /**
     * Its seconds list is read and written under the FilmLine's own lock.
     */
    public volatile FilmLine filmLine = new FilmLine();
    public final Runnable sleepExit = this::finish;
    public long holdFrom = -1L;

    public final void fail(Exception telemetryError) {
        Throwable e = telemetryError;
        this.telemetryError = telemetryError;
        // Unwrap to the cause that says what went wrong, stopping at the failures this screen explains itself.
        for (int depth = 0; depth < 6 && e.getCause() != null && !(e instanceof DebridServices.Failure)
                && !(e instanceof SourceEngine.AvailabilityException) && !(e instanceof SourceEngine.RateLimitException)
                && !(e instanceof SourceEngine.AccountException) && !(e instanceof SourceEngine.NoSourcesException);
                depth++) {
            e = e.getCause();
        }
        Recs.push(this, "errors", osdTitle.getText() + ": " + e.getClass().getSimpleName() + " " + safeMessage(e));
        Telemetry.count("play.failed.".concat(e.getClass().getSimpleName()));
        boolean noSourcesFound = e instanceof SourceEngine.NoSourcesException;
        // A search that found nothing isn't sent as an error; the viewer gets an explanation
        // instead.
        if (!noSourcesFound) {
            Telemetry.error("start", e.getClass().getSimpleName());
        }
        if (noSourcesFound) {
            SourceEngine.NoSourcesException noSources = (SourceEngine.NoSourcesException) e;
            JSONObject card = this.session.card;
            JSONObject release = card.optJSONObject("release");
            String imdb = card.optString("imdb");
            // Only films with an imdb value of tt followed by digits and no known release are
            // looked up; episodes skip this.
            if (release == null && !isEpisode() && imdb.matches("tt[0-9]+")) {
                // Look the release up first, so the explanation can say whether the film is out yet.
                Thread thread = new Thread(() -> {
                    JSONObject found = Meta.release(imdb);
                    if (found != null) {
                        try {
                            // Stored on the card so a later failure for the same title skips the
                            // lookup.
                            card.put("release", found);
                        } catch (JSONException ignored) {
                        }
                    }
                    runOnUiThread(() -> explainNoSources(noSources, found));
                }, "dalnevia-release");
                thread.setDaemon(true);
                thread.start();
            } else {
                explainNoSources(noSources, release);
            }
            return;
        }
        boolean account = e instanceof SourceEngine.AccountException;
        // Account trouble, a busy or silent service, and debrid failures flagged stopService are
        // never retried with another source; they go straight to an error.
        boolean stopsService = account || e instanceof SourceEngine.RateLimitException
                || e instanceof DebridServices.Failure && ((DebridServices.Failure) e).stopService;
        if (autoChosen && this.session.chosen != null && !stopsService
                && fallbacks++ < Control.tune("fallbacks", 2L, 0L, 6L)) {
            Session session = this.session;
            // Marked as failed before resolving again so the next automatic pick passes over this
            // source.
            SourceEngine.markFailed(session.item, session.chosen);
            Telemetry.count("play.fallback.find");
            Recent.note("switch", "after trouble");
            // Read when playback starts, to report whether this fallback recovered.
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
            showError("Your streaming account needs attention", message, false, false, false);
            View view = button(errorButtons, "Open Accounts", 0, true,
                    () -> startActivity(new Intent(this, AccountsActivity.class)));
            // Moved to the front so the accounts button comes first and takes focus.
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
            showError(service + (troubled ? " isn\u2019t answering" : " is busy"), message, true, false, true);
        } else if (e instanceof SourceEngine.AvailabilityException) {
            Telemetry.failure("find", "unavailable", null, null, playbackDetails());
            showError("That source isn\u2019t available", message, false, true, false);
        } else {
            Telemetry.failure("find", e.getClass().getSimpleName(), null, null, playbackDetails());
            showError("Couldn\u2019t start playback", message, true, true, true);
        }
    }

    public final void fillSources(List<SourceEngine.Source> list) {
        this.panel.list.removeAllViews();
        // Chips are repainted so the highlight matches the current filter.
        if (sourceChips != null) {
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
                case "4k":
                    // The 4K filter also lets 8K through.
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = panel.dp(6.0F);
            panel.list.addView(row, params);
            if (first == null) {
                first = row;
            }
            shownCount++;
        }
        if (!incompatible.isEmpty()) {
            this.panel.section("Won\u2019t play on this " + device + " \u00b7 " + incompatible.size());
            // At most 12 unplayable rows are listed, though the header counts all of them.
            for (SourceEngine.Source source : incompatible.subList(0, Math.min(12, incompatible.size()))) {
                SidePanel panel = this.panel;
                LinearLayout row = sourceRow(source);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = panel.dp(6.0F);
                panel.list.addView(row, params);
            }
        }
        if (shownCount == 0 && incompatible.isEmpty()) {
            String empty;
            // A non-empty list with nothing shown means the filter hid everything; with an empty
            // list, any hidden counts mean sources exist but none can play.
            if (!list.isEmpty()) {
                empty = "No sources match this filter.";
            } else {
                int[] hiddenCounts = this.hiddenCounts;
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
        // Focus moves only when the panel is open, so results arriving in the background don't
        // pull focus away from the player.
        if (first != null && this.panel.open) {
            first.requestFocus();
        }
    }

    public final boolean filmInUse() {
        ExoPlayerImpl player = this.player;
        // Also true when there is no player, or while scrubbing (scrubTarget is -1 otherwise).
        return player == null || panel.open || inPip || keptAlive || scrubTarget >= 0L
                || stage == 2 && !player.getPlayWhenReady();
    }

    public final void findVersions(boolean refresh) {
        // Sources already found for this session are reused unless a refresh is asked for.
        if (!refresh && !session.sources.isEmpty()) {
            sourcesPanel(session.sources, false);
            return;
        }
        // While playing, the player is kept and paused behind the panel; otherwise it is released
        // and the full-screen loader shown.
        if (!refresh && stage == 2) {
            panel.begin("Sources", "Finding sources\u2026", "Checking your services for every available source");
            openPanel();
            if (player != null) {
                player.pause();
            }
        } else {
            releasePlayer();
            showLoader("Finding every available source\u2026");
            loaderPick.setVisibility(View.GONE);
        }
        cancelWork();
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
                        // Kept on the session so reopening the panel skips the search.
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

    @Override
    public final void finish() {
        // Cleanup runs only on the first call, so a second finish doesn't release or reset
        // anything twice.
        if (!isFinishing()) {
            stopModeWait();
            cancelWork();
            releasePlayer();
            if (modeRequested > 0) {
                modeRequested = -1;
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // 0 asks for no preferred display mode, undoing any frame-rate switch made for
                // this film.
                attributes.preferredDisplayModeId = 0;
                getWindow().setAttributes(attributes);
            }
        }
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public final void finishMeasure() {
        // Runs once per measurement; later calls return early.
        if (!measuringFps) {
            return;
        }
        measuringFps = false;
        measuredFps = true;
        float measure;
        // frameTimes is shared with the code recording frames, so it is read under its lock.
        synchronized (frameTimes) {
            measure = Recs.measure(frameTimes);
            // A failed measurement (0 or less) leaves the previous sessionFps in place.
            if (measure > 0.0F) {
                sessionFps = measure;
            }
        }
        if (player == null) {
            return;
        }
        Log.i("DalneviaPlayer", "measured frame rate: " + (measure > 0.0F ? fpsLabel(measure) : "unknown"));
        holdFrom = measureFrom;
        // Frame-rate matching is skipped on touch devices and when the setting is off.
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

    public final void fitErrorButtons() {
        // Width is 0 before the first layout, so nothing is fitted until then.
        if (touchUi && errorButtons != null && root.getWidth() != 0) {
            View parent = (View) errorButtons.getParent();
            int available = root.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int needed = 0;
            for (int i = 0; i < errorButtons.getChildCount(); i++) {
                View child = errorButtons.getChildAt(i);
                // measure(0, 0) asks for each button's natural width; every button is counted with
                // its 12 dp gap.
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

    public final void fitOutro(long outroFor) {
        IntroDb.Segments segments = this.segments;
        // Runs again only when the length is unknown or differs from the one last fitted.
        if (segments != null && (outroFor <= 0L || outroFor != this.outroFor)) {
            if (outroFor > 0L) {
                this.outroFor = outroFor;
                IntroDb.Span outro = segments.outro;
                if (outro != null) {
                    long end = outro.end;
                    long shift = outroFor - end;
                    // An outro ending well past this file's length belongs to another cut.
                    if (shift >= -60000L) {
                        // Example: an outro ending at 2,580,000 ms in a 2,700,000 ms file gives a
                        // shift of 120,000, so the span moves 120 s later; a shift within a minute
                        // either way leaves it as it is.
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
            // With no known length only recap and intro are drawn; outroFit and this.outroFor keep
            // their last values.
            IntroDb.Span outro = outroFor > 0L ? outroFit : null;
            TimelineView timeline = this.timeline;
            timeline.marks = new IntroDb.Span[]{recap, intro, outro};
            timeline.invalidate();
        }
    }

    public final void hideSkip() {
        skipShowing = "";
        View skip = this.skip;
        if (skip != null && skip.getVisibility() == View.VISIBLE) {
            // Focus is read before the fade, and moved to the play button only when the skip
            // button held it and the controls are up.
            boolean hasFocus = skipButton.hasFocus();
            this.skip.animate().alpha(0.0F).setDuration(200L)
                    .withEndAction(() -> this.skip.setVisibility(View.GONE)).start();
            if (hasFocus && osdUp) {
                playButton.requestFocus();
            }
        }
    }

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

    public final void keepScreenOn() {
        // With "always" the screen stays on in every state; otherwise it stays on while loading,
        // and while playing only when playback is meant to run and hasn't ended.
        if (!"always".equals(prefs.getString("keep_awake", "playing"))) {
            int stage = this.stage;
            if (stage != 1) {
                if (stage != 2) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
                ExoPlayerImpl player = this.player;
                if (player == null || !player.getPlayWhenReady()
                        || this.player.getPlaybackState() == Player.STATE_ENDED) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void keepWatching() {
        Telemetry.count("player.sleep.keptWatching");
        // Cancels the pending exit so the sleep timer no longer closes the screen.
        handler.removeCallbacks(sleepExit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sleepCard.animate().alpha(0.0F).setDuration(250L)
                .withEndAction(() -> sleepCard.setVisibility(View.GONE)).start();
        ExoPlayerImpl player = this.player;
        if (player != null) {
            // When the film has ended and a next one is queued, continuing moves on to it instead
            // of resuming.
            if (player.getPlaybackState() == Player.STATE_ENDED && nextCard != null) {
                playNext();
                return;
            }
            this.player.play();
        }
        playButton.requestFocus();
    }

    public final void learnFilmLine() {
        FilmLine filmLine = this.filmLine;
        if (filmLine == null) {
            return;
        }
        boolean enough;
        synchronized (filmLine) {
            // Fewer than 10 per-second readings are too few to judge the line, so nothing is
            // stored.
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
                // Index (size - 1) / 4 is the lower-quartile reading: with 10 readings the third
                // lowest must reach 60% of the mean, for example 12 Mbps against a mean of 20.
                steady = sorted.get((sorted.size() - 1) / 4) >= filmLine.mbps() * 0.6;
            }
        }
        if (lineNotedThisFilm) {
            // Replace this film's earlier reading, keeping up to two older ones behind it.
            CatalogClient prefs = this.prefs;
            if (mbps > 0.0 && Double.isFinite(mbps)) {
                SharedPreferences credentials = (SharedPreferences) prefs.credentials;
                String[] readings = credentials.getString("line_mbps", "").split(",");
                // Locale.US keeps a dot as the decimal mark so the comma-separated list splits
                // cleanly. Example: stored "18.2,22.0,9.5,30.1" and a new 20.4 become
                // "20.4,22.0,9.5"; older readings that aren't positive are dropped.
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
            // noteLine's result decides whether later calls for this film overwrite the first
            // entry instead of adding one.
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

    public final int lift(int i) {
        int height = osdBottom.getHeight();
        // On phones the lift is capped at the control bar's height once that has been laid out.
        return "phone".equals(device) && height > 0 ? Math.min(Ui.dp(this, i), height) : Ui.dp(this, i);
    }

    public final void livePlay(long elapsedMs) {
        SourceEngine.Source source = playingSource();
        ExoPlayerImpl player = this.player;
        Format format = player == null ? null : player.getVideoFormat();
        Map<String, Object> state = playbackState();
        boolean firstFrame = false;
        if (this.player != null) {
            DecoderCounters counters = this.player.getVideoDecoderCounters();
            if (counters != null) {
                counters.ensureUpdated();
                // ensureUpdated refreshes the counters before they are read; a frame counts as
                // shown only if one was rendered and the player holds no error.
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
            // Dolby Vision, or a PQ or HLG transfer, counts as HDR.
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
        // The state map is copied so the telemetry task sees the values as they were at this
        // moment.
        HashMap<String, Object> details = new HashMap<>(state);
        Telemetry.run(() -> Telemetry.playStarted(kind, service, from, height, elapsedMs, now, foundMs, isHdr,
                pickedByHand, fallbacks, details));
        // The recovery flag and stored error stay set until a frame has actually appeared.
        if (firstFrame) {
            pendingRecovery = false;
            telemetryError = null;
        }
        long since = playingSince = SystemClock.elapsedRealtime();
        stallsSince = 0;
        // With the default of 5 minutes, watchAt falls 300,000 ms after playback started.
        watchAt = Control.tune("watchMinutes", 5L, 1L, 60L) * 60000L + since;
    }
}
