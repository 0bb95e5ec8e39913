/*
 * Constructing an instance cuts any sound still held in active and starts a daemon thread whose
 * run asks held whether the sound may play, plays it, and records an outcome. held first settles
 * the setting, then polls for up to two seconds until the app is opened or in the foreground, then
 * checks other media, volume, ringer mode and audio focus. Playback streams the raw resource into
 * an AudioTrack and falls back to a MediaPlayer if that fails before anything is heard. Both
 * playback loops poll level, which turns close requests, focus loss, a background check and a
 * watchdog into a fade or an immediate end. Other threads share the instance through opened,
 * stopAt, playedAt and gaveUp, and report sends one diagnostic after the sound ends, only if the
 * app was opened and the wait did not give up.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Plays the startup sound on its own thread, once the app is in front, and
 * reports how it went.
 */
public final class StartupSound implements Runnable {

	/**
	 * Reported as soundId in every diagnostic.
	 */
	private static final String SOUND = "B6-early-velvet-9s";

	/**
	 * Sample rate of the PCM stream: 48000 frames a second, so 4800 frames are a tenth of a
	 * second.
	 */
	private static final int RATE = 48000;

	/**
	 * Only reported as assetDurationMs; no timing depends on it.
	 */
	private static final long LENGTH_MS = 8810L;

	// The asset's length and two seconds more.
	private static final long WATCHDOG_MS = 10810L;

	/**
	 * Poll interval: held and stream sleep half of it (10 ms) between checks, and mediaPlayer
	 * sleeps all 20 ms.
	 */
	private static final long LATENCY_MS = 20L;
	/**
	 * Window after createdAt in which held waits for the app to appear, and after which level
	 * starts its background checks.
	 */
	private static final long GAVE_UP_MS = 2000L;
	/**
	 * The MediaPlayer fallback plays nothing once it is ready later than this after creation.
	 */
	private static final long LATE_MS = 1500L;
	/**
	 * Name of the marker file whose presence makes held skip the foreground check.
	 */
	private static final String LEFT_OPEN = "left-open";

	// One sound at a time. A newer one cuts the one before it.
	public static volatile StartupSound active;

	public static StartupSound early;

	public final Context context;
	/**
	 * Base time for every delay and for most timings in the diagnostic.
	 */
	public final long createdAt = SystemClock.uptimeMillis();
	/**
	 * True when the app was not yet opened at construction; only such a sound reads the setting
	 * directly and reports processToPlayMs.
	 */
	public final boolean first;
	public final boolean eligible;

	public AudioManager audio;
	/**
	 * True only between a granted focus request and abandonFocus, so focus is given back at most
	 * once.
	 */
	public boolean focused;
	public AudioFocusRequest focusRequest;
	/**
	 * Zero until playback starts; it decides both whether the MediaPlayer fallback is allowed and
	 * which error outcome run reports.
	 */
	public volatile long playedAt;
	/**
	 * Zero until close is called, then the uptime at which the volume reaches zero.
	 */
	public volatile long stopAt;
	/**
	 * Set only by held when the wait ends with the app never opened; after that, claim fails and
	 * report stays silent.
	 */
	public volatile boolean gaveUp;
	/**
	 * Reason of the latest close, which run prefers over its own result.
	 */
	public String reason;
	public long fadeMs;
	/**
	 * Time of the last process-importance check in level, used to space those checks 250 ms apart.
	 */
	public long lookedAt;
	public long animationAt;
	public long endedAt;
	public boolean reported;
	/**
	 * Null while playing; once set, report may send and diagnostic counts the sound as closed.
	 */
	public String outcome;
	public volatile boolean opened;
	/**
	 * Becomes "player" when the MediaPlayer fallback is taken.
	 */
	public String way = "track";
	public final AudioManager.OnAudioFocusChangeListener focusListener =
		fc -> {
			// Any focus change other than a gain stops the sound at once, with no fade.
			if (fc != AudioManager.AUDIOFOCUS_GAIN)
				close(0, "focus-lost");
		};

	/**
	 * The previous active sound is closed before this one replaces it, so at most one thread keeps
	 * playing; the new thread starts only after all fields are set.
	 */
	public StartupSound(Context context, boolean eligible, boolean opened) {

		this.context = context;
		this.eligible = eligible;
		this.opened	 = opened;
		first        = !opened;

		synchronized (StartupSound.class) {
			StartupSound started = active;
			if (started != null) started.close(0, "replaced");
			active = this;
		}

		Thread thread = new Thread(this, "dalnevia-sound");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Shared by the focus request, the AudioTrack and the MediaPlayer, so all three describe the
	 * same usage.
	 */
	public static AudioAttributes attributes() {

		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
	}

	/**
	 * The marker lives in the no-backup files directory, so it is not restored onto another
	 * device.
	 */
	public static File leftOpen(Context context) {

		return new File(context.getNoBackupFilesDir(), LEFT_OPEN);
	}

	/**
	 * Sends at most once, and only after run has set outcome, the app was opened, and held did not
	 * give up.
	 */
	public final synchronized void report() {

		if (outcome == null || !opened || reported || gaveUp) return;
		reported = true;

		Telemetry.startupSound(diagnostic());
	}

	/**
	 * Timings missing because an event never happened come out as -1, or JSON null for the
	 * relative one; while still playing, playedMs is measured to now. Example: createdAt 1000 and
	 * playedAt 1350 give playAfterCreateMs 350.
	 */
	public final synchronized JSONObject diagnostic() {

		long end = endedAt == 0 ? SystemClock.uptimeMillis() : endedAt;

		return Telemetry.of(
			"soundId", SOUND,
			"outcome", outcome == null ? "playing" : outcome,
			"way", way,
			"started", playedAt != 0L,
			"completed", "complete".equals(outcome),
			"closed", outcome != null,
			"enabled", !"disabled".equals(outcome),
			"playAfterCreateMs", playedAt == 0L ? -1L : playedAt - createdAt,
			"processToPlayMs", first && playedAt != 0L
					? playedAt - Process.getStartUptimeMillis() : -1L,
			"animationAfterCreateMs",
					animationAt == 0L ? -1L : animationAt - createdAt,
			"playRelativeToAnimationMs", playedAt != 0L && animationAt != 0L
					? playedAt - animationAt : JSONObject.NULL,
			"playedMs", playedAt == 0L ? 0L : Math.max(0L, end - playedAt),
			"fadeMs", fadeMs,
			"assetDurationMs", LENGTH_MS);
	}

	/**
	 * Synchronized with held's give-up step, so either claim sees gaveUp and returns false, or it
	 * sets opened first and held keeps going. A true argument also starts a 100 ms fade with
	 * reason "ineligible".
	 */
	public final synchronized boolean claim(boolean focused) {

		if (gaveUp) return false;
		if (focused) close(100, "ineligible");
		opened = true;
		return true;
	}

	/**
	 * Every reason for not playing, after waiting for the app to come to the
	 * front. Null when the sound may play and focus is held.
	 */
	public final String held() {

		// Checked before anything else, so an ineligible sound never waits or touches audio.
		if (!eligible) return "ineligible";
		boolean on;
		// A sound made before the app was opened only reads the stored setting, with true as the
		// default.
		if (first) {
			on = context.getSharedPreferences("dalnevia_preferences", Context.MODE_PRIVATE)
					.getBoolean("startup_sound", true);
		} else {
			Context app = context.getApplicationContext();
			SharedPreferences prefs = app.getSharedPreferences("dalnevia_preferences", Context.MODE_PRIVATE);
			// One-time set-up and resets of stored settings, off the main thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// device_set_up is set even when size_mode already exists, so this set-up runs at
				// most once per install.
				if (!prefs.getBoolean("device_set_up", false)) {
					if (!prefs.contains("size_mode")) {
						DeviceCapabilities capabilities = new DeviceCapabilities(app);
						SharedPreferences.Editor edit = prefs.edit();
						// Each derived value is written only if the key is absent, so earlier user
						// choices stay.
						if (!prefs.contains("max_resolution"))
							edit.putString("max_resolution",
									capabilities.suits4k(app) ? "2160" : "1080");
						if (!prefs.contains("codec_mode"))
							edit.putString("codec_mode",
									capabilities.hevc ? "prefer_hevc" : "auto");
						if (!prefs.contains("allow_hdr"))
							edit.putBoolean("allow_hdr", capabilities.hdr10
									|| capabilities.dolbyVision || capabilities.hlg);
						edit.apply();
					}
					prefs.edit().putBoolean("device_set_up", true).apply();
				}
				// Each reset flag makes its removal run once; later values under the removed keys
				// are kept.
				if (!prefs.getBoolean("sizing_reset_270", false)) {
					SharedPreferences.Editor edit = prefs.edit();
					for (String key : CatalogClient.OLD_SIZING) edit.remove(key);
					edit.putBoolean("sizing_reset_270", true).apply();
				}
				if (!prefs.getBoolean("volume_buttons_reset_264", false))
					prefs.edit().remove("volume_buttons")
							.putBoolean("volume_buttons_reset_264", true).apply();
				if (!prefs.getBoolean("speed_memory_reset_284", false))
					prefs.edit().remove("line_mbps").remove("line_steady")
							.remove("decode_limits").remove("decode_limits_at")
							.putBoolean("speed_memory_reset_284", true).apply();
			}
			// A forced value wins, then the stored one, then the default.
			Object forced = Control.force.opt("startup_sound");
			// Example: a forced false wins over a stored true; with no stored value and no Boolean
			// default, the result is true.
			if (forced instanceof Boolean) on = (Boolean) forced;
			else if (!prefs.contains("startup_sound")) {
				Object fallback = Control.defaults.opt("startup_sound");
				on = fallback instanceof Boolean ? (Boolean) fallback
						: prefs.getBoolean("startup_sound", true);
			} else on = prefs.getBoolean("startup_sound", true);
		}

		// Waits up to two seconds for the app to be opened or come to the front.
		boolean wasLeftOpen = leftOpen(context).exists();
		boolean shown;
		// Each pass sleeps 10 ms, so the loop ends within about two seconds of createdAt at the
		// latest.
		while (true) {
			// A stop request also ends the wait, but shown is true only if the app was opened.
			if (opened || stopAt != 0L) { shown = opened; break; }
			// With the left-open marker present, only opened, a stop, or the timeout ends the
			// wait.
			if (!wasLeftOpen) {
				ActivityManager.RunningAppProcessInfo me =
						new ActivityManager.RunningAppProcessInfo();
				ActivityManager.getMyMemoryState(me);
				if (me.importance <= ActivityManager.RunningAppProcessInfo
						.IMPORTANCE_FOREGROUND) { shown = true; break; }
			}
			if (SystemClock.uptimeMillis() > createdAt + GAVE_UP_MS) { shown = false; break; }
			SystemClock.sleep(LATENCY_MS / 2);
		}

		if (!shown) {
			boolean hidden;
			// Locked against claim: if claim set opened after the loop ended, the sound goes on
			// instead of giving up.
			synchronized (this) {
				if (!opened) gaveUp = true;
				hidden = gaveUp;
			}
			if (hidden) return "background";
		}
		// The setting is applied only after the wait, so a disabled sound still reports
		// "background" when the app never showed.
		if (!on) return "disabled";
		// A close made during the wait ends here with its own reason, before any focus is
		// requested.
		if (stopAt != 0L) return reason;

		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Does not start over media that is already playing.
		if (audio != null && !audio.isMusicActive()) {
			// Does not start when the music stream is muted or at zero volume; a fixed-volume
			// device counts as audible.
			if (!audio.isStreamMute(AudioManager.STREAM_MUSIC) &&
					(audio.isVolumeFixed() ||
						audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0)) {
				boolean tv = (context.getResources().getConfiguration().uiMode
						& Configuration.UI_MODE_TYPE_MASK)
						== Configuration.UI_MODE_TYPE_TELEVISION;

				// Silent or vibrate ringer mode is honoured everywhere except on a television.
				if (!tv && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
					return "silent-mode";

				// On API 26 and later the request object is kept in focusRequest, because
				// abandonFocus needs that same object to release it.
				focused = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? audio.requestAudioFocus((focusRequest = new AudioFocusRequest.Builder(
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
								.setAudioAttributes(attributes())
								.setOnAudioFocusChangeListener(focusListener)
								.build())) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
						: audio.requestAudioFocus(focusListener,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) ==
							AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				return focused ? null : "focus-denied";
			}
			return "media-muted";
		}
		return "existing-media";
	}

	/** Stops the sound, fading it out over the given time. */
	public final synchronized void close(long milliseconds, String why) {

		// A stop already asked for is not pushed back by a later fade.
		if (stopAt != 0L && milliseconds > 0L) return;
		// A zero-length close always overrides: after close(100) at 5000 sets stopAt 5100,
		// close(0, "focus-lost") at 5050 moves stopAt to 5050 and replaces the reason.
		reason = why;
		fadeMs = milliseconds;
		stopAt = SystemClock.uptimeMillis() + milliseconds;
	}

	/** The volume to play at now, 1 until stopped and 0 once it should end. */
	public final float level() {

		long now = SystemClock.uptimeMillis();
		// stopAt is read once, before the checks below, so a close they trigger takes effect from
		// the next call on.
		long stop = stopAt;
		// Not opened two seconds on: checks at most every 250 ms whether the
		// app is still out of sight, and stops the sound if so.
		if (!opened && now > createdAt + GAVE_UP_MS && now >= lookedAt + 250L) {
			lookedAt = now;
			ActivityManager.RunningAppProcessInfo me =
					new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(me);
			if (me.importance > ActivityManager.RunningAppProcessInfo
					.IMPORTANCE_FOREGROUND) synchronized (this) {
				// Setting opened stops further checks here and lets report send the "unused"
				// outcome.
				if (!opened) { opened = true; close(100, "unused"); }
			}
		} else if (playedAt != 0L && now > playedAt + WATCHDOG_MS)
			close(0, "completion-timeout");

		// 1 means full volume until a stop is asked for.
		if (stop == 0L) return 1f;

		// Example: stopAt 5100, fadeMs 100 and now 5050 give 0.5; with no fade the level drops
		// straight to 0.
		float level = fadeMs > 0L ? (float) (stop - now) / fadeMs : 0f;
		// Focus is given up as soon as the fade begins, not when the sound ends.
		if (level < 1f) abandonFocus();

		return Math.max(0f, level);
	}

	public final void abandonFocus() {

		// Guards against releasing twice, since both level and run call this.
		if (!focused) return;

		focused = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				audio.abandonAudioFocusRequest(focusRequest);
			else audio.abandonAudioFocus(focusListener);
		} catch (RuntimeException ignored) {}
	}

	@Override
	public final void run() {

		// A refused priority change is ignored; the sound still plays.
		try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); }
		catch (RuntimeException ignored) {}

		String why;
		try {
			why = held();
			if (why == null) {
				try { stream(); } catch (IOException | RuntimeException fail) {
					// Falls back to the media player only if nothing was heard yet.
					if (playedAt != 0L) throw fail;
					way = "player"; mediaPlayer();
				}
				// Also set when mediaPlayer returns without playing because it was late; run then
				// reports close's "late" reason, which overrides this value.
				why = "complete";
			}
		} catch (IOException | RuntimeException fail) {
			// A failure after sound was heard is "media-error"; one before it names the exception
			// class, such as "prepare-error IOException".
			why = playedAt != 0L ? "media-error" : "prepare-error " +
					fail.getClass().getSimpleName();
		}
		abandonFocus();
		// Clears the slot only if no newer sound has already replaced this one.
		synchronized (StartupSound.class) {
			if (active == this) active = null;
		}

		// endedAt and outcome are set together under the lock, so diagnostic never sees one
		// without the other.
		synchronized (this) {
			endedAt = SystemClock.uptimeMillis();
			outcome = reason != null ? reason : why;
		}
		report();
	}

	/** Streams the WAV asset's PCM data to an AudioTrack, past its 44-byte header. */
	public final void stream() throws IOException {

		AudioFormat format = new AudioFormat.Builder()
				.setSampleRate(RATE)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
				.build();
		int minimum = AudioTrack.getMinBufferSize(RATE,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		// The buffer holds at least 1600 × 4 × 12 = 76800 bytes, 0.4 s at 48000 frames of 4 bytes
		// each.
		AudioTrack.Builder builder = new AudioTrack.Builder()
				.setAudioAttributes(attributes())
				.setAudioFormat(format)
				.setTransferMode(AudioTrack.MODE_STREAM)
				.setBufferSizeInBytes(Math.max(minimum, 1600 * 4 * 12));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
		AudioTrack track = builder.build();
		byte[] pcm = new byte[8192];
		long total = 0;

		try (AssetFileDescriptor file = context.getResources()
				.openRawResourceFd(R.raw.startup_sound)) {
			try (InputStream stream = file.createInputStream()) {
				if (stream.skip(44) != 44)
					throw new IOException("The sound is cut short.");
				// Frames in the data after the header, at 4 bytes per stereo 16-bit frame.
				long frames = (file.getLength() - 44) / 4;
				// off and stop bound the unwritten part of pcm; done is set once the stream has no
				// more data.
				for (int off = 0, stop = 0, done = 0; ; ) {
					float level = level();

					// A finished fade or an immediate stop leaves the loop, and finally releases
					// the track.
					if (level <= 0f) break;
					if (level < 1f) track.setVolume(level);
					// Refills only after the whole previous chunk is written; a read of -1 becomes
					// 0 and marks the end.
					if (off == stop && done == 0) {
						off = 0;
						stop = Math.max(0, stream.read(pcm));
						done = stop == 0 ? 1 : 0;
					}
					// Mode 1 is AudioTrack's non-blocking write, so a full buffer returns 0
					// instead of waiting.
					int wrote = off < stop ? track.write(pcm, off, stop - off, 1) : 0;
					if (wrote < 0)
						throw new IOException("AudioTrack " + wrote);

					off += wrote;
					total += wrote;
					// Starts once a fifth of a second is queued, or the queue is full.
					if (playedAt == 0 && (wrote == 0 || total >= 38400L)) {
						// Example: 38400 bytes are 0.2 s at 192000 bytes a second; a short file
						// starts as soon as nothing more can be written.
						track.play();
						playedAt = SystemClock.uptimeMillis();
					}

					if (wrote <= 0) {
						// Ends a tenth of a second before the last frame.
						if (done != 0 && track.getPlaybackHeadPosition() >= frames - 4800L)
							break;
						// Waits 10 ms when the buffer is full or the data has run out, then checks
						// the level and the playback position again.
						SystemClock.sleep(LATENCY_MS / 2);
					}
				}
			}
		} finally {
			// Runs even when a write or read fails, so run's fallback starts with this track
			// released.
			track.release();
		}
	}

	public final void mediaPlayer() throws IOException {

		MediaPlayer player = new MediaPlayer();
		try (AssetFileDescriptor file = context.getResources()
				.openRawResourceFd(R.raw.startup_sound)) {
			player.setAudioAttributes(attributes());
			player.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			// Preparation happens before the lateness check, so time spent preparing counts
			// towards the 1.5 s limit.
			player.prepare();

			// A sound that would start too late is stopped with reason "late" and never starts.
			if (SystemClock.uptimeMillis() > createdAt + LATE_MS) {
				close(0, "late");
				return;
			}
			player.start();
			playedAt = SystemClock.uptimeMillis();
			while (true) {
				float level = level();

				// Ends when the fade reaches zero or playback finishes by itself, checking every
				// 20 ms.
				if (level <= 0f || !player.isPlaying()) break;
				if (level < 1f) player.setVolume(level, level);
				SystemClock.sleep(LATENCY_MS);
			}
		} finally {
			player.release();
		}
	}
}
