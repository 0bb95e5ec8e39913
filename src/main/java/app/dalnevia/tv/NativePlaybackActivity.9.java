package app.dalnevia.tv;
import android.app.Activity;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.ui.SubtitleView;

import app.dalnevia.tv.SourceEngine.Source;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONException;
import org.json.JSONObject;

// Native player: resolves a stream and plays it with ExoPlayer on a SurfaceView.
public final class NativePlaybackActivity extends Activity {
	public static volatile JSONObject finishedFilm;
	public static volatile JSONObject reportProblem;
	public boolean active;
	public int audioGaps;
	public boolean autoChosen;
	public boolean checkingLine;
	public View controlsGap;
	public LinearLayout controlsRow;
	public String decoderInitRetried;
	public int fallbacks;
	public boolean framed;
	public int generation;
	public boolean holdForMode;
	public boolean keepSubtitleShift;
	public long lastLinkRefresh;
	public long lastNetworkRetry;
	public long lastSave;
	public Library library;
	public LineCheck lineCheck;
	public LinearLayout loaderButtons;
	public boolean loaderQuiet;
	public volatile boolean measuringFps;
	public int networkRetries;
	public String noPictureRetried;
	public TextView osdTitle;
	public boolean passthrough;
	public boolean pendingRecovery;
	public ExoPlayer player;
	public long positionMs;
	public boolean readyDuringHold;
	public boolean rejectingFormat;
	public long resolveStarted;
	public StreamResolver resolver;
	public Session session;
	public View shutter;
	public boolean sleepAtEnd;
	public RingView spinner;
	public boolean started;
	public SubtitleView subtitles;
	public SurfaceView surface;
	public Future<?> task;
	public Exception telemetryError;
	public long watchAt;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ExecutorService worker = Executors.newSingleThreadExecutor();
	public int stage = 1;
	public boolean playWhenReady = true;
	public long lastDecoderRetry = -600000;
	public String playbackId = UUID.randomUUID().toString();
	public long resolvedUnder = -1;
	public int findingGen = -1;
	public String device = "TV";
	public final AudioFx audioFx = new AudioFx();
	// Ticks the running line check while one is in progress.
	public final Runnable lineTick = () -> {
		if (checkingLine && lineCheck != null) lineCheck.tick();
	};
	public long holdFrom = -1;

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
		// The quiet window is measured from the last network failure, because only network errors
		// move lastNetworkRetry.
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
			// The captured player is compared on arrival, so a player released or replaced in the
			// meantime is never re-prepared.
			ExoPlayer p = player;
			// networkRetries was already incremented, so the wait grows linearly: with the
			// defaults the first retry waits 1500 ms and the second 3000 ms, and a third failure
			// falls through.
			handler.postDelayed(() -> { if (active && player == p) p.prepare(); },
					(long) networkRetries * Control.tune("netRetryMs", 1500, 250, 10000));
			return;
		}
		// A decoding failure after start: re-prepare once, shortly after, at most
		// once every ten minutes.
		if (code == PlaybackException.ERROR_CODE_DECODING_FAILED && started
				&& (err.getMessage() == null || !err.getMessage().startsWith("No picture after"))
				&& player != null && now - lastDecoderRetry > 600_000 && Control.flag("decoderRetry")) {
			// Stamped before the posted prepare, so a repeat failure within ten minutes skips this
			// branch. "No picture after" failures are kept out of this branch so they reach the
			// one below.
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
			// Keyed by URL, so a later resolve that yields the same URL does not retry again.
			noPictureRetried = session.url;
			Telemetry.count("play.noPictureRetry");
			pendingRecovery = true;
			Telemetry.recovery("retrying", playbackDetails());
			releasePlayer();
			showLoader("Starting the picture again\u2026");
			handler.postDelayed(() -> {
				// Skipped if a player was built while this was pending.
				if (active && player == null) resolve(session.chosen, "Starting the picture again\u2026", autoChosen);
			}, 600);
			return;
		}
		// Decoder init failed before the first start: one clean re-prepare
		// before presenting the error screen. Once per URL.
		if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && !started
				&& player != null && session.url != null && !session.url.equals(decoderInitRetried)
				&& Control.flag("decoderInitRetry")) {
			// No position is saved, because playback never started.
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
		// Before the first start only an explicit 401, 403, 404 or 410 counts as expiry; once
		// started, any bad-server code does. httpStatus stays 0 when no
		// InvalidResponseCodeException is in the causes.
		if (badServer && (started || httpStatus == 401 || httpStatus == 403
				|| httpStatus == 404 || httpStatus == 410)
				&& playing != null && Control.flag("freshLink")) {
			long refreshEvery = Control.tune("freshLinkMs", 600_000, 60_000, 3_600_000);
			// Zero means no refresh yet. Otherwise at most one refresh per window (default ten
			// minutes, tunable from one minute to an hour); a second failure inside it falls
			// through to moveOn.
			if (lastLinkRefresh == 0 || now - lastLinkRefresh > refreshEvery) {
				lastLinkRefresh = now;
				Telemetry.count("play.freshLink");
				pendingRecovery = true;
				Telemetry.recovery("reconnecting", playbackDetails());
				// Read before resolve, because resolve sets session.chosen to the playing source
				// and overwrites autoChosen with true; the next line puts the earlier choice back.
				boolean stayAuto = session.chosen == null || autoChosen;
				resolve(playing, "Reconnecting\u2026", true);
				this.autoChosen = stayAuto;
				// Set after resolve, because resolve clears it.
				keepSubtitleShift = true;
				return;
			}
		}
		String why = err.getMessage() != null && err.getMessage().startsWith("No picture after")
				? "noPicture" : err.getErrorCodeName();
		String detail;
		var restriction = BrewData.findCause(err, MediaResponseGuard.NonMediaResponse.class);
		// An error page found among the causes takes priority over the error code when choosing
		// the message.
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

	public final LinkedHashMap<String, Object> playbackState() {
		LinkedHashMap<String, Object> state = new LinkedHashMap<>();
		state.put("playbackId", playbackId);
		state.put("fallbacks", fallbacks);
		state.put("networkRetries", networkRetries);
		state.put("recoveryAttempted", pendingRecovery);
		state.put("audioGaps", audioGaps);
		if (player != null) {
			// Negative values, such as unset times or Format.NO_VALUE (-1), are reported as 0.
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
				// Brings the counters up to date before they are read.
				counters.ensureUpdated();
				state.put("droppedFrames", counters.droppedBufferCount);
				state.put("renderedFrames", counters.renderedOutputBufferCount);
			}
		}
		return state;
	}

	public final LinkedHashMap<String, Object> playbackDetails() {
		LinkedHashMap<String, Object> d = playbackState();
		if (telemetryError != null) {
			if (telemetryError instanceof PlaybackException playback)
				d.put("errorCode", playback.errorCode);
			if (telemetryError instanceof FormatPolicyRejection rejection)
				d.put("formatRejectionReason", rejection.reason);
			java.util.ArrayList<String> causes = new java.util.ArrayList<>();
			Throwable cursor = telemetryError;
			// At most five causes are recorded. Class names are cut down to identifier characters
			// and 64 characters; messages are only scanned for markers and never stored. A null
			// message becomes "null", which matches none of them.
			while (cursor != null && causes.size() < 5) {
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
				// Format fields are only recorded if they fit these patterns and are clamped to
				// 0..32768.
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
				// A service status replaces the httpStatus recorded above.
				if (debrid.httpStatus > 0) d.put("httpStatus", debrid.httpStatus);
			}
		}
		return d;
	}

	public final Source playingSource() {
		// Match the playing URL's hash to a source of the session.
		String playingHash = session.url == null ? null
				: SourceEngine.resolvedHash(session.url);
		if (playingHash != null) {
			for (Source s : (List<Source>) session.sources) {
				// Hashes are scoped by service, so the same hash from two services does not match.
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

	public final void releaseModeHold(ExoPlayer current) {
		if (!holdForMode || player != current) return;
		holdForMode = false;
		stopModeWait();
		// Checked again after stopModeWait, since the activity or the player may have changed.
		if (!active || player != current) return;
		setAudioEnabled(true);
		framed = false;
		// A holdFrom of -1 means no held position; stay where the player is.
		current.seekTo(holdFrom < 0 ? current.getCurrentPosition() : holdFrom);
		holdFrom = -1;
		current.setPlayWhenReady(playWhenReady);
		// First-ready handling is deferred while the hold is on and runs here if ready arrived
		// during it.
		if (readyDuringHold && stage == 1) onFirstReady();
		readyDuringHold = false;
	}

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
		// Everything above is reset even when no player exists.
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
		if (!rejectingFormat) {
			// A player still in stage 1 never finished starting, so the rebuilt one should play.
			// While a format is being rejected, the earlier intent is kept.
			playWhenReady = player.getPlayWhenReady() || stage == 1;
		}
		player.clearVideoSurfaceHolder(surface == null ? null : surface.getHolder());
		subtitles.setCues(Collections.emptyList());
		shutter.setVisibility(View.VISIBLE);
		// The field is cleared before release, so posted callbacks that compare against player see
		// it gone.
		var dying = player;
		player = null;
		dying.release();
		audioFx.release();
		passthrough = false;
	}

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
		// The activity finishes even if the report could not be built.
		finish();
	}

	public final void resolve(Source chosen, String message, boolean autoChosen) {
		if (!active) return;
		releasePlayer();
		cancelWork();
		session.url = null;
		session.chosen = chosen;
		this.autoChosen = autoChosen;
		keepSubtitleShift = false;
		showLoader(message);
		// Captured so the posted callbacks can drop results once the generation has moved on or
		// the activity is inactive.
		int generation = this.generation;
		findingGen = generation;
		resolvedUnder = Control.serial();
		StreamResolver resolver = new StreamResolver(new CatalogClient(this, 0));
		this.resolver = resolver;
		resolver.sourcesListener = sources -> handler.post(() -> {
			if (active && this.generation == generation) session.sources = sources;
		});
		// Read after releasePlayer, which has just stored the current position.
		boolean resuming = positionMs > 0;
		resolveStarted = SystemClock.elapsedRealtime();
		Telemetry.count(autoChosen ? "play.ask.swap"
				: chosen != null ? "play.ask.chosen" : resuming ? "play.ask.resume" : "play.ask.auto");
		if (autoChosen || chosen != null) {
			Recent.note("switch", autoChosen ? "by itself" : "by hand");
		}
		task = worker.submit(() -> {
			// Runs on the worker thread; session.url is only written back on the main thread.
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
			// measure(0, 0) is UNSPECIFIED in both directions, giving each child its natural size.
			// Every child except the gap must have MarginLayoutParams.
			child.measure(0, 0);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			width += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
		}
		return controlsRow.getPaddingLeft() + width + controlsRow.getPaddingRight();
	}

	public final void saveProgress() {
		// Stamped even when nothing is saved.
		lastSave = SystemClock.elapsedRealtime();
		if (!started || player == null) return;
		long duration = player.getDuration();
		if (duration <= 0) return;
		// An ended player saves the full duration, so it is stored as fully watched.
		long position = player.getPlaybackState() == Player.STATE_ENDED
				? duration : player.getCurrentPosition();
		library.saveProgress(session.card, position / 1000.0, duration / 1000.0);
		// A film watched past 92% counts as finished.
		if (!isEpisode() && !sleepAtEnd && position >= duration * 0.92) {
			finishedFilm = session.card;
		}
	}
}
