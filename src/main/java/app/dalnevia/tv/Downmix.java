package app.dalnevia.tv;

/** Gain-smoothing state for a stereo downmix. */
final class Downmix {
    final float release;
    float gain = 1;
    float[] left = new float[0], right = new float[0];

    /**
     * Example: at 48000 Hz the time constant is 12000 samples (0.25 s), so release is about
     * 0.0000833.
     */
    Downmix(int sampleRate) {
        // One-pole release coefficient with a time constant of sampleRate / 4 samples.
        release = (float) (1.0 - Math.exp(-1.0 / (sampleRate * 0.25)));
    }
}
