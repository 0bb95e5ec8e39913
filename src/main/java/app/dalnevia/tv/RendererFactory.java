package app.dalnevia.tv;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Renderers factory for playback.
 *
 * <ul>
 *   <li><b>Audio.</b> When audio is decoded in the app, the sink uses the default audio
 *       capabilities and a processor chain with {@link StereoMix}. The built sink is wrapped
 *       in {@link CatalogClient}.</li>
 *   <li><b>Video.</b> The stock {@link MediaCodecVideoRenderer} is replaced with a
 *       {@link Main10VideoRenderer}, which is also published through {@code videoGuard}.</li>
 * </ul>
 */
public final class RendererFactory extends DefaultRenderersFactory {
	public final NativePlaybackActivity activity;

	public final AtomicReference videoGuard;

	public final boolean decodeAudio;

	public RendererFactory(NativePlaybackActivity activity, NativePlaybackActivity context,
			AtomicReference videoGuard, boolean decodeAudio) {
		// The base factory gets the context argument, while the activity field keeps the other
		// one.
		super(context);
		this.activity = activity;
		this.videoGuard = videoGuard;
		this.decodeAudio = decodeAudio;
	}

	@Override
	public final AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
			boolean enableAudioTrackPlaybackParams) {
		// Without app decoding, the builder takes the context so it can read capabilities from the
		// device. With app decoding, fixed default capabilities are used instead.
		DefaultAudioSink.Builder builder = decodeAudio
				? new DefaultAudioSink.Builder() : new DefaultAudioSink.Builder(context);
		if (decodeAudio) {
			// Decoded audio goes through the stereo mix; see StereoMix.
			builder.setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
					.setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain(new AudioProcessor[] {new StereoMix()}));
		}
		return new CatalogClient(3, this, builder.build());
	}

	@Override
	public final void buildVideoRenderers(Context context, int extensionRendererMode,
			MediaCodecSelector selector, boolean enableDecoderFallback, Handler handler,
			VideoRendererEventListener componentListener, long joiningTimeMs, ArrayList list) {
		super.buildVideoRenderers(context, extensionRendererMode, selector, enableDecoderFallback, handler,
				componentListener, joiningTimeMs, list);
		for (int n = 0; n < list.size(); n++) {
			// Only an exact MediaCodecVideoRenderer matches, so subclasses are kept. Only the
			// first match is replaced.
			if (((BaseRenderer) list.get(n)).getClass() != MediaCodecVideoRenderer.class) continue;
			Main10VideoRenderer renderer = new Main10VideoRenderer(context, getCodecAdapterFactory(),
					selector, joiningTimeMs, enableDecoderFallback, handler, componentListener);
			// The guard is set before the list entry is swapped, so it always holds the renderer
			// that ends up in the list.
			videoGuard.set(renderer);
			list.set(n, renderer);
			break;
		}
	}
}
