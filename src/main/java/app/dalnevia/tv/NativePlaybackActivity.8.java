package app.dalnevia.tv;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource$Factory;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer$Builder;
import androidx.media3.exoplayer.ExoPlayer$Builder$$ExternalSyntheticLambda0;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda3;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters$Builder;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

/** Player screen built on Media3 ExoPlayer. */
public final class NativePlaybackActivity extends Activity {
    public boolean active;
    public int audioGaps;
    public boolean audioPicked;
    public int autoSwitches;
    public long checkStartedAt;
    public boolean checkingLine;
    public int cleanWindows;
    public int dropStrikes;
    public int fallbacks;
    public volatile long firstByteAt;
    public volatile long firstRequestAt;
    public boolean framed;
    public boolean keepSubtitleShift;
    public long lastCheckpoint;
    public Library library;
    public boolean lightSound;
    public LineCheck lineCheck;
    public double lineNeed;
    public boolean lineNotedThisFilm;
    public TextView loaderStatus;
    public long memoryPeak;
    public int memoryWarning;
    public JSONObject nextCard;
    public boolean nextLooked;
    public boolean nextWarmed;
    public TextView osdTitle;
    public boolean passthrough;
    public ExoPlayerImpl player;
    public long positionMs;
    public CatalogClient prefs;
    public boolean rejectingFormat;
    public NativePlaybackActivity$Session session;
    public long shownAt;
    public View shutter;
    public long sliceAt;
    public long sliceBytes;
    public boolean started;
    public int stopsToLoad;
    public boolean struggleOffered;
    public String subtitleShiftFor;
    public volatile long subtitleShiftUs;
    public SurfaceView surface;
    public double titleMbps;
    public ServiceId titleService;
    public boolean touchUi;
    public boolean upNextDismissed;
    public boolean upNextShown;
    public AspectRatioFrameLayout videoFrame;
    public int worstDrops;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean playWhenReady = true;
    public String playbackId = UUID.randomUUID().toString();
    public String device = "TV";
    public float speed = 1.0F;
    public final AudioFx audioFx = new AudioFx();
    public int resizeMode = 0;
    public int dropBaseline = -1;
    public final ArrayDeque rebuffers = new ArrayDeque<>();
    public final AtomicLong loadedBytes = new AtomicLong();
    public final NativePlaybackActivity$10 speedProbe = new NativePlaybackActivity$10(this);
    public volatile FilmLine filmLine = new FilmLine();
    public boolean titleSteady = true;
    public final TrailerActivity$5 lineTick = new TrailerActivity$5(this, 1);

    public final void play() {
        boolean checkLine = false;
        // Does nothing unless the screen is active and a URL has been resolved. Any previous
        // player is released first, so each call builds a fresh one.
        if (active && this.session.url != null) {
            releasePlayer();
            // a subtitle shift belongs to one stream; a new URL starts from zero unless asked to keep it
            if (!this.session.url.equals(subtitleShiftFor)) {
                if (!keepSubtitleShift) {
                    subtitleShiftUs = 0L;
                }
                subtitleShiftFor = this.session.url;
            }
            // The keep flag is one-shot and only survives a single start.
            keepSubtitleShift = false;
            rejectingFormat = false;
            // Media3 logging is silenced for this process, because no level reaches
            // Integer.MAX_VALUE.
            synchronized (androidx.media3.common.util.Log.lock) {
                androidx.media3.common.util.Log.logLevel = Integer.MAX_VALUE;
            }
            DefaultHttpDataSource$Factory httpFactory = new DefaultHttpDataSource$Factory();
            httpFactory.userAgent = "DALNEVIA/2.8.6";
            httpFactory.connectTimeoutMs = (int) Control.tune("connectMs", 20000L, 5000L, 60000L);
            httpFactory.readTimeoutMs = (int) Control.tune("readMs", 30000L, 8000L, 120000L);
            httpFactory.allowCrossProtocolRedirects = true;
            HashMap headers = this.session.headers;
            FormatHolder defaultRequestProperties = httpFactory.defaultRequestProperties;
            // Request headers are replaced as a whole, so headers from the previous session never
            // carry over.
            synchronized (defaultRequestProperties) {
                defaultRequestProperties.format = null;
                ((HashMap) defaultRequestProperties.drmSession).clear();
                ((HashMap) defaultRequestProperties.drmSession).putAll(headers);
            }
            httpFactory.transferListener = speedProbe;
            boolean lowMemory = DeviceCapabilities.lowMemory(this);
            // buffer cap: 64 or 160 MB, never more than half the heap
            long targetBufferBytes = Math.min((lowMemory ? 64L : 160L) << 20, Runtime.getRuntime().maxMemory() / 2L);
            int bufferForPlaybackMs = (int) Control.tune("bufferStartMs", 1200L, 500L, 10000L);
            int bufferAfterRebufferMs = (int) Control.tune("bufferRebufferMs", 2500L, 500L, 15000L);
            // minBufferMs is raised to at least both start thresholds, and maxBufferMs to at least
            // minBufferMs, so the ordering asserts below hold for any tuned values.
            int minBufferMs = (int) Math.max(Math.max(bufferForPlaybackMs, bufferAfterRebufferMs),
                    Control.tune("bufferMinMs", 30000L, 15000L, 120000L));
            int maxBufferMs = (int) Math.max(minBufferMs, Control.tune("bufferMaxMs", 60000L, 15000L, 180000L));
            DefaultLoadControl.assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
            DefaultLoadControl.assertGreaterOrEqual(bufferAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
            DefaultLoadControl.assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
            DefaultLoadControl.assertGreaterOrEqual(minBufferMs, bufferAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            DefaultLoadControl.assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
            DefaultAllocator allocator = new DefaultAllocator();
            DefaultLoadControl control = new DefaultLoadControl(allocator, minBufferMs, maxBufferMs,
                    bufferForPlaybackMs, bufferAfterRebufferMs, (int) targetBufferBytes);
            boolean adjustableVolume;
            // Volume is adjustable when the preference says "adjustable" or on a touch UI. Light
            // sound applies only when that combines with low memory.
            if (!"adjustable".equals(prefs.volumeButtons()) && !touchUi) {
                adjustableVolume = false;
            } else {
                adjustableVolume = true;
            }
            lightSound = adjustableVolume && lowMemory;
            AtomicReference reference = new AtomicReference<>();
            DefaultRenderersFactory renderersFactory = new NativePlaybackActivity$5(this, this, reference, adjustableVolume);
            renderersFactory.enableDecoderFallback = true;
            renderersFactory.extensionRendererMode = 1;
            ExoPlayer$Builder builder = new ExoPlayer$Builder(this, renderersFactory);
            // The builder may only be changed before build. Each change is guarded, and
            // buildCalled is set before ExoPlayerImpl is created so the builder cannot be reused.
            androidx.media3.common.util.Log.checkState(!builder.buildCalled);
            builder.loadControlSupplier = new ExoPlayer$Builder$$ExternalSyntheticLambda0(0, control);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(new FormatHolder(this,
                    new ExoPlayerImplInternal$$ExternalSyntheticLambda3(22, httpFactory)), new DefaultExtractorsFactory());
            mediaSourceFactory.setSubtitleParserFactory$1(new CatalogClient(this, 5));
            androidx.media3.common.util.Log.checkState(!builder.buildCalled);
            builder.mediaSourceFactorySupplier = new ExoPlayer$Builder$$ExternalSyntheticLambda0(2, mediaSourceFactory);
            // A non-positive seek step throws here, before any player exists.
            androidx.media3.common.util.Log.checkArgument(prefs.seekStepMs() > 0L);
            androidx.media3.common.util.Log.checkState(!builder.buildCalled);
            androidx.media3.common.util.Log.checkArgument(prefs.seekStepMs() > 0L);
            androidx.media3.common.util.Log.checkState(!builder.buildCalled);
            androidx.media3.common.util.Log.checkState(!builder.buildCalled);
            builder.buildCalled = true;
            int sdkInt = Util.SDK_INT;
            ExoPlayerImpl impl = new ExoPlayerImpl(builder);
            this.player = impl;
            int frameRateStrategy;
            // Touch devices get Media3's seamless-only frame-rate switching (0). Otherwise the
            // strategy is OFF (Integer.MIN_VALUE).
            if (touchUi) {
                frameRateStrategy = 0;
            } else {
                frameRateStrategy = Integer.MIN_VALUE;
            }
            impl.verifyApplicationThread();
            // The renderer message is sent only when the strategy actually changes.
            if (impl.videoChangeFrameRateStrategy != frameRateStrategy) {
                impl.videoChangeFrameRateStrategy = frameRateStrategy;
                impl.sendRendererMessage(2, 5, frameRateStrategy);
            }
            this.player.setAudioAttributes(new AudioAttributes(3));
            ExoPlayerImpl player = this.player;
            player.verifyApplicationThread();
            // Pausing on audio-becoming-noisy is only enabled on a player that has not been
            // released.
            if (!player.playerReleased) {
                player.audioBecomingNoisyManager.setEnabled(true);
            }
            applyAudioFx();
            DefaultTrackSelector$Parameters trackSelectionParameters = this.player.getTrackSelectionParameters();
            DefaultTrackSelector$Parameters$Builder parametersBuilder = new DefaultTrackSelector$Parameters$Builder(trackSelectionParameters);
            String audioLanguage = prefs.getString("audio_language", "en");
            // A null language preference clears the preference instead of passing a null entry.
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
            // Track type 3 is text. Subtitles stay enabled unless the preference turns them off.
            parametersBuilder.setTrackTypeDisabled(3, !prefs.getBoolean("subtitles", true));
            // Ignoring SELECTION_FLAG_DEFAULT (1) means a stream's "default" subtitle flag alone
            // does not select a text track.
            parametersBuilder.ignoredTextSelectionFlags = 1;
            // The viewport is unbounded, so only the height and width caps below limit video size.
            parametersBuilder.setViewportSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
            int maxResolution = prefs.playbackPreferences().maxResolution;
            // width allowed for the height cap, at 256:135
            parametersBuilder.maxVideoWidth = (int) Math.ceil(maxResolution * 256.0 / 135.0);
            parametersBuilder.maxVideoHeight = maxResolution;
            this.player.setTrackSelectionParameters(new DefaultTrackSelector$Parameters(parametersBuilder));
            this.player.setPlaybackSpeed(speed);
            videoFrame.setResizeMode(resizeMode);
            shutter.setVisibility(0);
            this.player.setVideoSurfaceView(surface);
            // Per-start counters are reset here so the summary and checks describe only this
            // stream.
            loadedBytes.set(0L);
            FilmLine line = this.filmLine;
            // filmLine is read from other threads, so the reset happens under its lock.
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
            ExoPlayerImpl player1 = this.player;
            NativePlaybackActivity$$ExternalSyntheticLambda61 frameListener = new NativePlaybackActivity$$ExternalSyntheticLambda61(this);
            player1.verifyApplicationThread();
            // Message type 7 delivers per-frame video metadata to the frame listener.
            PlayerMessage message = player1.createMessageInternal(player1.frameMetadataListener);
            message.setType(7);
            message.setPayload(frameListener);
            message.send();
            ExoPlayerImpl player2 = this.player;
            NativePlaybackActivity$6 analyticsListener = new NativePlaybackActivity$6(this);
            DefaultAnalyticsCollector analyticsCollector = player2.analyticsCollector;
            analyticsCollector.listeners.add(analyticsListener);
            ExoPlayerImpl player3 = this.player;
            NativePlaybackActivity$7 playerListener = new NativePlaybackActivity$7(this, player3, reference);
            player3.listeners.add(playerListener);
            this.player.setMediaItem(MediaItem.fromUri(this.session.url));
            long positionMs = this.positionMs;
            // The resume seek is only issued for a positive position, and it is issued before
            // prepare.
            if (positionMs > 0L) {
                this.player.seekTo(positionMs);
            }
            SourceEngine$Source source = playingSource();
            // measure the line unless it is already known for the service now playing
            if (titleMbps > 0.0) {
                ServiceId titleService = this.titleService;
                // If a line speed is known but its service is unknown, no new check is made.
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
                NativePlaybackActivity$Session session = this.session;
                CatalogItem item = session.item;
                double minutes;
                double duration;
                // Without a positive duration, lineNeed stays 0.
                if (item != null && (duration = item.duration) > 0.0) {
                    minutes = duration / 60.0;
                } else {
                    minutes = 0.0;
                }
                if (minutes > 0.0) {
                    for (SourceEngine$Source candidate : (List<SourceEngine$Source>) session.sources) {
                        // Only compatible, cached sources with a known size count. When a source
                        // is playing, only sources from its service count, and the largest need
                        // wins.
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
                // The line check starts 50 ms after setup.
                handler.postDelayed(lineTick, 50L);
            }
            this.player.prepare();
            this.player.setPlayWhenReady(playWhenReady);
            loaderStatus.setText("Starting playback\u2026");
            ExoPlayerImpl player4 = this.player;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long noPictureMs = Control.tune("noPictureMs", 25000L, 10000L, 120000L);
            long noPictureLoadingMs = Math.max(noPictureMs, Control.tune("noPictureLoadingMs", 60000L, 20000L, 300000L));
            // The no-picture check fires after noPictureMs. It carries the start time and a longer
            // allowance, which is never below noPictureMs, for while loading continues.
            handler.postDelayed(new NativePlaybackActivity$8(this, player4, elapsedRealtime, noPictureLoadingMs), noPictureMs);
        }
    }

    public final void playEpisode(JSONObject card, long positionMs, boolean saveFinished) {
        // The duration is read before releasePlayer. Without a player it counts as 0, and an
        // unknown duration (C.TIME_UNSET is negative) also fails the check below.
        ExoPlayerImpl player = this.player;
        long duration;
        if (player != null) {
            duration = player.getDuration();
        } else {
            duration = 0L;
        }
        // The outgoing card is captured before the session is overwritten, so progress is saved
        // against the episode being left.
        JSONObject previousCard = this.session.card;
        releasePlayer();
        if (saveFinished && duration > 0L) {
            // the episode being left counts as watched to its end
            Library library = this.library;
            double seconds = duration / 1000.0;
            library.saveProgress(previousCard, seconds, seconds);
        }
        hideUpNext();
        NativePlaybackActivity$Session session = this.session;
        session.card = card;
        session.item = Playable.toItem(card);
        NativePlaybackActivity$Session session1 = this.session;
        // With the URL cleared, play() does nothing until resolve supplies a source for the new
        // card.
        session1.url = null;
        session1.chosen = null;
        session1.sources = Collections.emptyList();
        this.session.pressedAt = SystemClock.elapsedRealtime();
        this.session.counted = false;
        // Each episode gets its own playback id.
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
        // The line learned from the film being left is taken before filmLine is replaced.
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
        // Clearing the measured speed forces a line check on the next start.
        titleMbps = 0.0;
        titleService = null;
        bindTitle();
        loadSegments();
        resolve(null,
                Checks$$ExternalSyntheticOutline6.m(new StringBuilder("Finding the best source for your "), device,
                "\u2026"), false);
    }

    public final void playNext() {
        // Without a looked-up next card this does nothing. The next episode starts from 0 and the
        // current one is saved as finished.
        if (nextCard != null) {
            Telemetry.count("player.upNext.played");
            playEpisode(nextCard, 0L, true);
        }
    }

    /**
     * One-line status text. It assumes a player exists and must run on its application thread.
     */
    public final String playSummary() {
        StringBuilder builder = new StringBuilder(osdTitle.getText());
        ExoPlayerImpl player = this.player;
        player.verifyApplicationThread();
        Format videoFormat = player.videoFormat;
        if (videoFormat != null) {
            builder.append(" | ");
            builder.append(videoFormat.width);
            builder.append('x');
            builder.append(videoFormat.height);
            builder.append(' ');
            builder.append(videoCodec(videoFormat.sampleMimeType));
            float frameRate = videoFormat.frameRate;
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            builder.append(frameRate > 0.0F ? String.format(Locale.US, " %.3f fps", Float.valueOf(frameRate)) : "");
        }
        ExoPlayerImpl player1 = this.player;
        player1.verifyApplicationThread();
        Format audioFormat = player1.audioFormat;
        if (audioFormat != null) {
            builder.append(" | ");
            builder.append(audioCodec(audioFormat));
            builder.append(' ');
            builder.append(audioFormat.channelCount);
            builder.append("ch");
            builder.append(passthrough ? " passthrough" : "");
        }
        // The effects label is hidden in passthrough.
        if (!audioFx.label().isEmpty() && !passthrough) {
            builder.append(" | ");
            builder.append(audioFx.label());
        }
        SourceEngine$Source source = playingSource();
        if (source != null) {
            builder.append(" | ");
            builder.append(source.quality);
            double sizeBytes = source.sizeBytes;
            // Sizes use decimal GB (1e9 bytes) and are omitted when unknown.
            builder.append(sizeBytes > 0.0 ? String.format(Locale.US, " %.1f GB", Double.valueOf(sizeBytes / 1E09)) : "");
            builder.append(' ');
            builder.append(source.serviceName);
        }
        Locale locale = Locale.US;
        builder.append(String.format(locale, " | display %.3f Hz",
                Float.valueOf(getWindowManager().getDefaultDisplay().getMode().getRefreshRate())));
        ExoPlayerImpl player2 = this.player;
        player2.verifyApplicationThread();
        DecoderCounters videoDecoderCounters = player2.videoDecoderCounters;
        if (videoDecoderCounters != null) {
            synchronized (videoDecoderCounters) {}
            builder.append(" | dropped ");
            builder.append(videoDecoderCounters.droppedBufferCount);
            builder.append('/');
            // The total is rendered plus dropped buffers.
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
        // Shifting by 20 gives MiB. For example, 268,435,456 >> 20 = 256.
        builder.append(memoryPeak >> 20);
        builder.append('/');
        builder.append(Runtime.getRuntime().maxMemory() >> 20);
        builder.append(" MB");
        int memoryWarning = this.memoryWarning;
        if (memoryWarning > 0) {
            // Warning levels: 15 and above is critical, 10–14 is low, and anything positive below
            // 10 is "getting low".
            builder.append(memoryWarning >= 15 ? " | TV critically low on memory"
                    : memoryWarning >= 10 ? " | TV low on memory" : " | TV memory getting low");
        }
        // An automatic switch takes precedence over a mere offer, so only one of the two is shown.
        if (autoSwitches > 0) {
            builder.append(" | switched lighter x");
            builder.append(autoSwitches);
        } else if (struggleOffered) {
            builder.append(" | offered lighter");
        }
        return builder.toString();
    }
}
