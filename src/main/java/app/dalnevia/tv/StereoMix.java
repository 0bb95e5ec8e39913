/*
 * Converts each input frame, as 16-bit or float PCM, to floats, sums the channels into left and
 * right using a weight matrix kept in the Downmix state, and passes the pair through a limiter
 * before writing it in the input encoding. onConfigure turns the processor on only for three to
 * eight channels and otherwise leaves audio untouched. onFlush replaces the Downmix, onReset drops
 * it, and queueInput rebuilds the matrix whenever its width no longer matches the channel count.
 */
package app.dalnevia.tv;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Downmixes three to eight channels of PCM to stereo, with a limiter. */
public final class StereoMix extends BaseAudioProcessor {

	/**
	 * Peak limit for the mixed samples, on a scale where 1 is full scale.
	 */
	private static final float CEILING = 0.891f;

	public Downmix mix;
	/**
	 * Scratch for one input frame; eight slots fit the largest accepted channel count.
	 */
	public final float[] in  = new float[8];
	/**
	 * Holds the last mixed stereo pair after each frame; queueInput's local out buffer shadows it.
	 */
	public final float[] out = new float[2];

	@Override
	public final AudioFormat onConfigure(AudioFormat format)
				throws UnhandledAudioFormatException {
		if (format.encoding != C.ENCODING_PCM_16BIT &&
			format.encoding != C.ENCODING_PCM_FLOAT)
			throw new UnhandledAudioFormatException(format);
		// Returning NOT_SET for one or two channels leaves the processor inactive, so that audio
		// passes through unchanged.
		return format.channelCount > 2 && format.channelCount <= 8
				? new AudioFormat(format.sampleRate, 2, format.encoding)
				: AudioFormat.NOT_SET;
	}

	@Override
	public final void onFlush() {
		// A new Downmix per flush clears the limiter state, so a seek does not carry reduced gain
		// across.
		mix = new Downmix(inputAudioFormat.sampleRate);
	}

	@Override
	public final void onReset() { mix = null; }

	@Override
	public final void queueInput(ByteBuffer input) {
		int channels = inputAudioFormat.channelCount;
		boolean floats = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
		// Any trailing bytes short of a whole frame are ignored.
		int frames = input.remaining() / inputAudioFormat.bytesPerFrame;
		ByteBuffer out = replaceOutputBuffer(
				frames * outputAudioFormat.bytesPerFrame);
		// Created lazily because input can arrive with no flush after a reset.
		if (mix == null) mix = new Downmix(inputAudioFormat.sampleRate);

		for (int frame = 0; frame < frames; frame++) {
			for (int channel = 0; channel < channels; channel++)
				in[channel] = floats ? input.getFloat()
						: input.getShort() * (1f / 32768f);
			// Rebuilt only when the channel count changes, not on every frame.
			if (mix.left.length != channels) {
				// Left and right weight of each input channel.
				float[][] matrix;
				switch (channels) {
					case 1:
						matrix = new float[][]{{1f, 1f}};
						break;
					case 2:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}};
						break;
					case 3:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0.7071f}};
						break;
					case 4:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0f},
								{0f, 0.7071f}};
						break;
					case 5:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0.7071f},
								{0.7071f, 0f}, {0f, 0.7071f}};
						break;
					case 6:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0.7071f},
								{0.5f, 0.5f}, {0.7071f, 0f}, {0f, 0.7071f}};
						break;
					case 7:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0.7071f},
								{0.5f, 0.5f}, {0.5f, 0.5f}, {0.7071f, 0f}, {0f, 0.7071f}};
						break;
					default:
						matrix = new float[][]{{1f, 0f}, {0f, 1f}, {0.7071f, 0.7071f},
								{0.5f, 0.5f}, {0.7071f, 0f}, {0f, 0.7071f},
								{0.7071f, 0f}, {0f, 0.7071f}};
						break;
				}
				mix.left = new float[channels];
				mix.right = new float[channels];
				// The bound on matrix.length keeps missing rows at weight zero.
				for (int channel = 0; channel < channels && channel < matrix.length; channel++) {
					mix.left[channel] = matrix[channel][0];
					mix.right[channel] = matrix[channel][1];
				}
			}
			float left = 0f, right = 0f;
			for (int channel = 0; channel < channels; channel++) {
				left  += in[channel] * mix.left[channel];
				right += in[channel] * mix.right[channel];
			}

			// The gain recovers towards 1 and is cut so no peak passes the ceiling.
			mix.gain += (1f - mix.gain) * mix.release;
			float loudest = Math.max(Math.abs(left), Math.abs(right));
			// Example: gain 1 and a peak of 1.2 cut the gain to 0.891/1.2 ≈ 0.7425, so the output
			// peaks at 0.891.
			if (mix.gain * loudest > CEILING)
				mix.gain = CEILING / loudest;
			left *= mix.gain;
			right *= mix.gain;

			this.out[0] = left;
			this.out[1] = right;
			if (floats) out.putFloat(left).putFloat(right);
			else
				out.putShort((short) Math.max(-32768, Math.min(32767,
						Math.round(left * 32767f))))
					.putShort((short) Math.max(-32768, Math.min(32767,
						Math.round(right * 32767f))));
		}
		((Buffer) out).flip();
	}
}
