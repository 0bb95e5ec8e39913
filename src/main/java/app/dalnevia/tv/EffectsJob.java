/*
 * Runs one effects pass on an Effects object: on first use it stamps the start time and resets the
 * held bookkeeping, then picks a color list from the show JSON and launches fireworks at the
 * effects clock. Kinds other than 0 also schedule the show's cross entries.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

// Kind 0 sets off fireworks in the show's firework colors; any other kind falls back
// to the palette's gradient and also starts each "cross" entry 1.5 s after the last.
record EffectsJob(int kind, long seed) implements LaunchScene.Job {

    @Override
    public void run(Effects effects) {
        // Kind 0 passes this still-null array on when the show has no fireworks object.
        JSONArray array = null;
        final long now = SystemClock.uptimeMillis();
        // A negative start marks Effects not yet begun, so only the first job sets it and clears
        // heldFor; if already held, the held span counts from now.
        if (effects.started < 0L) {
            effects.started = now;
            effects.heldFor = 0L;
            if (effects.held) {
                effects.heldAt = now;
            }
        }
        if (kind == 0) {
            final JSONObject fireworks = effects.r.art.show.optJSONObject("fireworks");
            final long clock = effects.clock(now);
            final int[] colors = Effects.colors(fireworks != null ? fireworks.optJSONArray("colors") : array);
            effects.fireworks(clock, seed, colors);
            return;
        }
        final long clock = effects.clock(now);
        final JSONObject show = effects.r.art.show;
        final JSONObject fireworks = show.optJSONObject("fireworks");
        final JSONObject palette = show.optJSONObject("palette");
        // Firework colors win over the palette gradient; with neither, the array stays null.
        if (fireworks != null) {
            array = fireworks.optJSONArray("colors");
        } else if (palette != null) {
            array = palette.optJSONArray("grad");
        }
        final int[] colors = Effects.colors(array);
        effects.fireworks(clock, seed, colors);
        final JSONArray cross = show.optJSONArray("cross");
        // Entry i starts i * 1500 ms after the clock, so the third entry (i = 2) starts at clock +
        // 3000.
        for (int i = 0; cross != null && i < cross.length(); i++) {
            effects.cross(cross.optJSONObject(i), i * 1500L + clock);
        }
    }

}
