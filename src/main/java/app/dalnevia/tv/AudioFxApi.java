/*
 * Wraps the DynamicsProcessing constructors with fixed settings for AudioFx: a two-channel
 * configuration favoring frequency resolution, a five-band equalizer, a one-band compressor and a
 * limiter, all in use and enabled.
 */
package app.dalnevia.tv;

import android.media.audiofx.DynamicsProcessing;

public abstract class AudioFxApi {
    public static void prepare() {
    }

    public static DynamicsProcessing.Config.Builder createConfigBuilder(
            boolean preEq,
            int preEqBands,
            boolean mbc,
            int mbcBands) {
        // Arguments: variant, 2 channels, the pre-EQ flag and band count, the compressor flag and
        // band count, post-EQ off with 0 bands, and the limiter on.
        return new DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                2,
                preEq,
                preEqBands,
                mbc,
                mbcBands,
                false,
                0,
                true);
    }

    public static DynamicsProcessing.Eq createEq() {
        // Five bands, so it fits the five-row table in AudioFx and the 5 pre-EQ bands in the
        // config.
        return new DynamicsProcessing.Eq(true, true, 5);
    }

    public static DynamicsProcessing.EqBand createEqBand(float cutoff, float gain) {
        return new DynamicsProcessing.EqBand(true, cutoff, gain);
    }

    public static DynamicsProcessing.Mbc createMbc() {
        return new DynamicsProcessing.Mbc(true, true, 1);
    }

    public static void setMbcBand(DynamicsProcessing.Mbc mbc, DynamicsProcessing.MbcBand band) {
        mbc.setBand(0, band);
    }

    public static DynamicsProcessing.MbcBand createMbcBand() {
        // Enabled; cutoff 20000 Hz so one band covers the whole range; attack 8 ms, release 220
        // ms, ratio 3.5, threshold -28 dB, knee 8 dB, noise gate -90 dB, expander ratio 1,
        // pre-gain 0 and post-gain 9 dB.
        return new DynamicsProcessing.MbcBand(true,
                20000,
                8,
                220,
                3.5f,
                -28,
                8,
                -90,
                1,
                0,
                9);
    }

    public static DynamicsProcessing.Limiter createLimiter() {
        // In use and enabled, link group 0, attack 1 ms, release 60 ms, ratio 10, threshold -1.5
        // dB and post-gain 0.
        return new DynamicsProcessing.Limiter(true,
                true,
                0,
                1,
                60,
                10,
                -1.5f,
                0);
    }

    public static DynamicsProcessing createDynamicsProcessing(
            int session, DynamicsProcessing.Config config) {
        // Priority 0 on the caller's audio session.
        return new DynamicsProcessing(0, session, config);
    }
}
