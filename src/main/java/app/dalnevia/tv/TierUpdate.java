/*
 * Estimates a device performance tier from one session's frame counts and recent input-lag
 * samples, and stores it in the "dalnevia_tier" preferences. It smooths jank ratio and median lag
 * against their stored values. It then maps them to a tier, and moves the stored "measured" tier
 * at most one step toward it per day.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Arrays;

public final class TierUpdate implements Runnable {
    public final int frames;
    public final int janky;

    public TierUpdate(int frames, int janky) {
        this.frames = frames;
        this.janky = janky;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int medianLag;
        int count;
        // Locking BrewData.class guards lags and lagN while the samples are copied and the count
        // reset. Only the first 32 samples are used.
        synchronized (BrewData.class) {
            count = Math.min(BrewData.lagN, 32);
            if (count == 0) {
                medianLag = -1;
            } else {
                int[] lags = Arrays.copyOf(BrewData.lags, count);
                Arrays.sort(lags);
                BrewData.lagN = 0;
                // The median is the upper middle: count 5 reads index 2, count 4 reads index 2.
                medianLag = lags[count / 2];
            }
        }
        Context context = DalneviaApp.context;
        // Sessions under 300 frames are dropped. Lag samples are still consumed by the reset
        // above.
        if (context == null || frames < 300) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("dalnevia_tier", Context.MODE_PRIVATE);
        float jank = (float) janky / frames;
        if (sharedPreferences.contains("jank")) {
            // An exponential average weights the new value 0.3 and the stored one 0.7. Example:
            // new 0.2 with stored 0.1 gives 0.13.
            jank = (jank * 0.3f) + (sharedPreferences.getFloat("jank", 0.0f) * 0.7f);
        }
        float lag = medianLag;
        // With no new samples the stored lag is reused, or -1 if none is stored.
        if (medianLag < 0) {
            lag = sharedPreferences.getFloat("lag", -1.0f);
        } else if (sharedPreferences.contains("lag")) {
            lag = (lag * 0.3f) + (sharedPreferences.getFloat("lag", 0.0f) * 0.7f);
        }
        // Jank above 0.4 gives tier 2, above 0.15 gives tier 1, otherwise 0. Lag over 150 raises
        // it by one. Jank under 0.05 with a known lag under 80 lowers it by one, so tier ranges
        // from -1 to 3. Example: jank 0.03 and lag 60 give -1.
        int tier = 2;
        if (jank <= 0.4f) {
            tier = jank > 0.15f ? 1 : 0;
        }
        if (lag > 150.0f) {
            tier++;
        }
        if (jank < 0.05f && lag >= 0.0f && lag < 80.0f) {
            tier--;
        }
        int measured = sharedPreferences.getInt("measured", 0);
        long now = System.currentTimeMillis();
        long movedAt = sharedPreferences.getLong("movedAt", 0L);
        SharedPreferences.Editor editor = sharedPreferences.edit().putFloat("jank", jank);
        if (lag >= 0.0f) {
            editor.putFloat("lag", lag);
        }
        // Move the stored tier by at most one step per day
        if (tier != measured && (now < movedAt || now - movedAt >= DateUtils.DAY_IN_MILLIS)) {
            // signum moves the stored tier one step toward the computed tier. Example: measured 0
            // with tier 3 stores 1.
            editor.putInt("measured", Integer.signum(tier - measured) + measured).putLong("movedAt", now);
        }
        editor.apply();
    }
}
