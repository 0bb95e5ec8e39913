/*
 * Builds and owns a DynamicsProcessing effect on an audio session, with an optional voice
 * equalizer, an optional single-band compressor and a limiter that is always added. build turns
 * the two flags into the effect. The instance fields hold the current flags and effect, so release
 * can turn both off and label can describe what is active.
 */
package app.dalnevia.tv;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;

public final class AudioFx {
    public boolean voice;
    public boolean stable;
    public Object fx;

    public static AudioEffect build(
            int session, boolean voice, boolean stable) {
        AudioFxApi.prepare();
        // The pre-EQ stage gets 5 bands when voice is on, the same count as the rows below, and
        // the compressor gets 1 band when stable is on.
        DynamicsProcessing.Config config = AudioFxApi.createConfigBuilder(
                voice,
                voice ? 5 : 0,
                stable,
                stable ? 1 : 0
        ).build();
        if (voice) {
            // Each row is a band cutoff in Hz and its gain in dB: lows are cut and the speech and
            // presence range is raised.
            float[][] bands = {
                    {120, -6},
                    {450, -1.5f},
                    {1800, 2.5f},
                    {5000, 5},
                    {20000, 1}
            };
            AudioFxWindowApi.init();
            DynamicsProcessing.Eq eq = AudioFxApi.createEq();
            for (int i = 0; i < bands.length; i++) {
                AudioFxWindowApi.nextBand();
                eq.setBand(i, AudioFxApi.createEqBand(
                        bands[i][0], bands[i][1]));
            }
            config.setPreEqAllChannelsTo(eq);
        }
        if (stable) {
            DynamicsProcessing.Mbc mbc = AudioFxApi.createMbc();
            AudioFxApi.setMbcBand(mbc, AudioFxApi.createMbcBand());
            config.setMbcAllChannelsTo(mbc);
        }
        config.setLimiterAllChannelsTo(AudioFxApi.createLimiter());
        return AudioFxApi.createDynamicsProcessing(session, config);
    }

    public void release() {
        voice = false;
        stable = false;
        AudioEffect old = (AudioEffect) fx;
        if (old == null)
            return;
        // Errors from releasing are swallowed so the effect reference is still cleared afterwards.
        try {
            old.release();
        } catch (Throwable ignored) {
        }
        fx = null;
    }

    public String label() {
        if (voice && stable)
            return "Voice boost \u00b7 Stable volume";
        if (voice)
            return "Voice boost";
        if (stable)
            return "Stable volume";
        // Empty when neither stage is on.
        return "";
    }
}
