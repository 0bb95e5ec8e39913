package app.dalnevia.tv;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;

/**
 * Audio facts reported by the player.
 *
 * <ul>
 *   <li><b>Passthrough.</b> Set when the initialized audio track uses a non-PCM encoding.</li>
 *   <li><b>Underruns.</b> Counted as audio gaps.</li>
 * </ul>
 */
public final class AudioEventListener implements AnalyticsListener {
	public final NativePlaybackActivity activity;

	public AudioEventListener(NativePlaybackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig format) {
		// This is recomputed on every track initialization, so it reflects the latest track.
		activity.passthrough = !Util.isEncodingLinearPcm(format.encoding);
	}

	@Override
	public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
		// This counter is only ever increased here.
		activity.audioGaps++;
	}
}
