/*
 * Turns the plan's sky settings into ready-to-draw state once, when a FestiveSplash is built, and
 * holds the particle lists that drawFront advances every frame. Each weather entry spawns count
 * drops with random size, speed, start point, wind, sway and spin, and the drops are sorted
 * smallest first. Fireworks, glitches, beams and the countdown are read as flags and numbers. rnd
 * is unseeded, so drops and bursts differ from launch to launch.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The splash's sky effects: weather drops, fireworks, beams, the countdown
 * and the April Fools' glitches, set up from the theme's plan and drawn by
 * {@link FestiveSplash#drawFront}.
 */
public final class FestiveSplash$Weather {
    /**
     * last is the previous frame's clock, 0 before the first frame; nextBurst is the clock time of
     * the next rocket.
     */
    public long last, nextBurst;
    public final FestiveSplash splash;
    public final Random rnd = new Random();
    public final ArrayList<FestiveSplash$Weather$Drop> drops = new ArrayList<>();
    /**
     * Float arrays whose layouts are noted where drawFront creates them.
     */
    public final ArrayList<float[]> sparks = new ArrayList<>();
    public final ArrayList<float[]> rockets = new ArrayList<>();
    public final ArrayList<float[]> flashes = new ArrayList<>();
    // Per-frame quad scratch: corner positions and texture coordinates.
    public final float[] xy = new float[8], uv = new float[8];
    /** Texture coordinates of a whole quad, for the countdown's fan. */
    public final float[] fan = {0, 0, 1, 0, 1, 1, 0, 1};
    public final boolean fireworks, fool, beams;
    public final int[] colors, beamColors;
    public final int beamCount;
    public final float beamSpread, beamBase, beamAlpha;
    public final JSONObject leader;

    public FestiveSplash$Weather(FestiveSplash splash) {
        this.splash = splash;
        JSONArray arr = splash.r.plan.optJSONArray("weather");
        for (int k = 0; arr != null && k < arr.length(); k++) {
            JSONObject w = arr.optJSONObject(k);
            JSONArray pieces = w.optJSONArray("pieces");
            JSONArray sizeRange = w.optJSONArray("size");
            JSONArray timeRange = w.optJSONArray("time");
            // Optional vertical band, in percent of the screen height.
            JSONArray band = w.optJSONArray("band");
            // An entry missing pieces, size or time produces no drops at all.
            if (pieces == null || sizeRange == null || timeRange == null) continue;
            // Every drop shares the bitmap rasterized at the range's largest width, the same key
            // make used.
            int size = Math.round((float) sizeRange.optDouble(1) * splash.r.width);
            int wi = splash.r.width, ht = splash.r.height;
            String motion = w.optString("motion", "fall");
            for (int j = 0, n = w.optInt("count"); j < n; j++) {
                String pc = pieces.optString(rnd.nextInt(pieces.length()));
                Bitmap bmp = splash.sprite(size, pc);
                Art$Piece pp = splash.r.art.piece(pc);
                // Pieces that were never rasterized are skipped, so count is an upper bound.
                if (bmp == null || pp == null) continue;
                FestiveSplash$Weather$Drop drop = new FestiveSplash$Weather$Drop(this);
                drop.bmp = bmp;
                drop.motion = motion;
                // A range of [0.01, 0.03] on 1920 px gives drops of 19 to 58 px.
                drop.size = (float) (sizeRange.optDouble(0)
                        + (sizeRange.optDouble(1) - sizeRange.optDouble(0)) * rnd.nextFloat()) * wi;
                drop.dur = (float) (timeRange.optDouble(0)
                        + (timeRange.optDouble(1) - timeRange.optDouble(0)) * rnd.nextFloat());
                drop.at = rnd.nextFloat();
                drop.after = (float) w.optDouble("after", 0);
                drop.x = rnd.nextFloat() * wi;
                drop.y = band != null
                        ? (float) (band.optDouble(0)
                        + (band.optDouble(1) - band.optDouble(0)) * rnd.nextFloat()) / 100 * ht
                        : rnd.nextFloat() * ht * 0.6f;
                // Passing motions keep an authored direction, else a random one.
                drop.dir = (motion.equals("drift") || motion.equals("flutter"))
                        ? (w.optInt("dir", 0) != 0 ? w.optInt("dir") : (rnd.nextBoolean() ? 1 : -1))
                        : 1;
                drop.mirror = pp.facing * drop.dir < 0;
                // Scaled by a random -0.5 to 1.5, so most drops drift with the wind and some drift
                // against it.
                drop.wind = (float) w.optDouble("wind", 0)
                        * (rnd.nextFloat() * 2 - 0.5f) * wi;
                drop.sway = (float) w.optDouble("sway", 0) * wi
                        * (0.5f + 0.5f * rnd.nextFloat());
                // The spin value is in half-turns: 1 rocks a drop up to 72 to 180 degrees.
                drop.spin = (float) w.optDouble("spin", 0) * 180f * (0.4f + 0.6f * rnd.nextFloat());
                drop.period = 1.6f + rnd.nextFloat() * 2.2f;
                drop.phase = rnd.nextFloat() * 6.28f;
                // Each drop's alpha is 75% to 100% of the entry's "a" times 255.
                drop.alpha = Math.round((0.75f + 0.25f * rnd.nextFloat()) * ((float) w.optDouble("a", 1) * 255f));
                drops.add(drop);
            }
        }
        // Smaller (farther) drops first, so nearer ones draw over them.
        Collections.sort(drops, (a, b) -> Float.compare(a.size, b.size));
        fireworks = splash.r.plan.optBoolean("fireworks");
        fool = splash.r.plan.optBoolean("fool");
        // The show's firework palette, else plain white.
        JSONObject fw = splash.r.art.show.optJSONObject("fireworks");
        JSONArray fc = fw != null ? fw.optJSONArray("colors") : null;
        // With no palette there is a single white colour.
        colors = new int[fc == null || fc.length() == 0 ? 1 : fc.length()];
        colors[0] = 0xFFFFFFFF;
        for (int k = 0; fc != null && k < fc.length(); k++) {
            colors[k] = Art.color(fc.optString(k));
        }
        JSONObject bm = splash.r.plan.optJSONObject("beams");
        beams = bm != null;
        beamCount = bm != null ? Math.max(1, bm.optInt("count", 2)) : 0;
        beamSpread = bm != null ? (float) bm.optDouble("spread", 0.045) : 0;
        // A base of 1.02 puts the beam feet just below the bottom edge.
        beamBase = bm != null ? (float) bm.optDouble("base", 1.02) : 0;
        beamAlpha = bm != null ? (float) bm.optDouble("a", 0.55) : 0;
        // The countdown, when the plan asks for one.
        leader = splash.r.plan.optJSONObject("leader");
        JSONArray bc = bm != null ? bm.optJSONArray("colors") : null;
        beamColors = new int[bc == null || bc.length() == 0 ? 1 : bc.length()];
        // A warm white, used when the beams list no colours.
        beamColors[0] = 0xFFFFF4D6;
        for (int k = 0; bc != null && k < bc.length(); k++) {
            beamColors[k] = Art.color(bc.optString(k));
        }
    }
}
