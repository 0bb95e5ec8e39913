/*
 * Builds an overlay of effects from the show JSON in r.art and animates it frame by frame. play()
 * turns the "weather", "cross", "fireworks" and "comet" entries into Piece, Crosser, Launching and
 * Comet records, fixing their random parameters up front. draw() then places each record for the
 * current show time and passes textured quads to Gl. Show time comes from clock(), which subtracts
 * held time, so started, held, heldAt and heldFor decide where every animation is. play() must run
 * first, because draw() draws nothing while started is negative; records that have finished are
 * dropped as draw() walks its lists.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Effects drawn over the artwork, as described by its show: weather pieces
 * (falling, rising, drifting, fluttering, twinkling), crossing sprites,
 * fireworks and a comet that ends in a shower of sprites.
 *
 * Time is show time: clock time minus the time spent held, so a hold freezes
 * the whole scene.
 */
public final class Effects {
    /**
     * Control points (0.42, 0, 0.58, 1): the CSS ease-in-out curve, used for glints, flaps, sinks,
     * wobbles and bobs.
     */
    public static final PathInterpolator EASE_IN_OUT = new PathInterpolator(0.42f, 0f, 0.58f, 1f);
    /**
     * The CSS ease-out curve, used wherever a flash, spark or glow should move fast at first and
     * then settle.
     */
    public static final PathInterpolator EASE_OUT = new PathInterpolator(0f, 0f, 0.58f, 1f);
    /**
     * Climbs steeply and then flattens, which gives the hop path its quick lift.
     */
    public static final PathInterpolator HOP = new PathInterpolator(0.2f, 0.7f, 0.4f, 1f);

    /** Area erased after each frame while set: four bounds and one more value, as Gl.erase takes them. */
    public float[] avoid;

    /**
     * One generator feeds every random choice, both in play() and when draw() launches fireworks.
     */
    public final Random rnd = new Random();
    public final FestiveSplash.Ready r;
    public final int width, height;
    /**
     * Width divided by 120, so 16 px on a 1920-wide screen; wind, sway and crosser lifts are
     * multiples of it and scale with the screen.
     */
    public final float rem;
    public final Bitmap flash; // fireworks burst + comet end, shared
    public Bitmap spark;       // comet particle
    public Bitmap glow;        // comet end glow

    /**
     * A negative started means play() has not run yet. heldAt marks the start of the current hold,
     * heldFor is the held time that clock() subtracts, and stopAt starts the 400ms stop fade.
     */
    public long started = -1, heldAt, heldFor, stopAt;
    public long fadeAt; // start of the current fade; 0 = none
    public boolean held, stopping;
    /**
     * A scratch matrix shared by every drawing step and by Crosser.drawSelf. Each user resets it
     * with setScale first, so no step may rely on what an earlier one left in it.
     */
    public final Matrix mx = new Matrix();

    /**
     * Kept sorted by width after play(), so list order is drawing order.
     */
    public final ArrayList<Piece> pieces = new ArrayList<>();
    public final ArrayList<Crosser> crossers = new ArrayList<>();
    public final ArrayList<Burst> bursts = new ArrayList<>();
    public final ArrayList<Comet> comets = new ArrayList<>();
    /**
     * Firework chains that still have bursts to spawn.
     */
    public final ArrayList<Launching> launching = new ArrayList<>();

    /**
     * Derives all sizes from r. The comet bitmaps exist only when the show has a comet, which is
     * also the only case in which play() adds a Comet and draw() reads spark and glow.
     */
    public Effects(FestiveSplash.Ready r) {
        this.r = r;
        width = r.width;
        height = r.height;
        rem = width / 120f;
        flash = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Opaque white at the centre, fading to clear by 70% of the radius; the outer ring stays
        // clear, so the disc has no hard edge.
        p.setShader(new RadialGradient(32, 32, 32,
                new int[]{0xFFFFFFFF, 0x8CFFFFFF, 0x00FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        new Canvas(flash).drawCircle(32, 32, 32, p);
        if (r.art.show.optJSONObject("comet") != null) {
            spark = soft(32, new int[]{0xFFFFFBE0, 0xFFF5C542, 0x00F5C542, 0x00F5C542}, new float[]{0f, 0.4f, 0.7f, 1f});
            glow = soft(128, new int[]{0xE6FFECA0, 0x73F5C542, 0x002FD47A, 0x002FD47A}, new float[]{0f, 0.35f, 0.7f, 1f});
        }
    }

    /**
     * Draws a radial-gradient disc filling a size-by-size square; the corners outside the circle
     * stay transparent.
     */
    public static Bitmap soft(int size, int[] colors, float[] stops) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setShader(new RadialGradient(size / 2f, size / 2f, size / 2f, colors, stops, Shader.TileMode.CLAMP));
        new Canvas(b).drawCircle(size / 2f, size / 2f, size / 2f, p);
        return b;
    }

    /**
     * A null or empty array yields a single white entry. Otherwise every entry goes through
     * Art.color, and the white default in slot 0 is overwritten.
     */
    public static int[] colors(JSONArray a) {
        int[] c = new int[a == null || a.length() == 0 ? 1 : a.length()];
        c[0] = 0xFFFFFFFF;
        if (a != null) for (int i = 0; i < a.length(); i++) c[i] = Art.color(a.optString(i));
        return c;
    }

    // ---- scheduling -------------------------------------------------------

    public final void play(long startMs, boolean tail) {
        // Restarts show time at startMs. If a hold is already on, heldAt moves to the start, so
        // held time from before play() is not counted.
        started = startMs;
        heldFor = 0;
        if (held) heldAt = startMs;
        JSONObject show = r.art.show;
        JSONArray weather = show.optJSONArray("weather");
        for (int n = 0; weather != null && n < weather.length(); n++) {
            JSONObject b = weather.optJSONObject(n);
            JSONArray names = b.optJSONArray("pieces"), sizes = b.optJSONArray("size"),
                    times = b.optJSONArray("time"), bands = b.optJSONArray("band");
            // A group missing its pieces, size or time array is skipped; band is optional.
            if (names == null || sizes == null || times == null) continue;
            // Sprites are looked up as "name@px" at the group's largest size, so every piece in a
            // group shares that bitmap and is scaled down when drawn.
            int target = Math.round((float) sizes.optDouble(1) * width);
            String motion = b.optString("motion", "fall");
            int count = b.optInt("count");
            for (int i = 0; i < count; i++) {
                // Each piece picks a random name. If the art or its sprite is missing, that piece
                // is skipped, so a group can end up with fewer than count pieces.
                String key = names.optString(rnd.nextInt(names.length()));
                Art.Piece src = r.art.piece(key);
                Bitmap bmp = r.sprites.get(key + "@" + target);
                if (src == null || bmp == null) continue;
                Piece p = new Piece();
                p.bmp = bmp;
                p.motion = motion;
                p.w = between(sizes) * width;
                // The height keeps the source aspect ratio of the art piece.
                p.h = p.w * src.h / src.w;
                float life = between(times);
                // In tail mode the phase is negative, so pieces start part way through a cycle and
                // the sky is already full. Otherwise starts are staggered over at most 18 s.
                float phase = tail ? -rnd.nextFloat() * life : rnd.nextFloat() * Math.min(life, 18f);
                p.dur = Math.round(life * 1000);
                p.delay = Math.round(phase * 1000);
                // The number of whole cycles that fit within 30 s after the start. For example,
                // life 10 and phase 4 give floor(2.6) = 2 cycles; phase -3 gives 3 cycles. There
                // is always at least one.
                p.times = Math.max(1, (int) Math.floor((30 - phase) / life));
                // only drift and flutter travel sideways; their direction is
                // the one given, or a random one
                p.dir = (motion.equals("drift") || motion.equals("flutter"))
                        ? (b.optInt("dir", 0) != 0 ? b.optInt("dir") : (rnd.nextBoolean() ? 1 : -1)) : 1;
                // Flips the sprite when its facing and its travel direction disagree.
                p.mirror = src.facing * p.dir < 0;
                // Fall, rise and twinkle pieces get a random column. Drift and flutter compute x
                // from k when drawn.
                if (motion.equals("fall") || motion.equals("rise") || motion.equals("twinkle"))
                    p.left = rnd.nextFloat() * width;
                // Everything except fall and rise keeps a fixed row: the band values are percent
                // of height, and the default is 4–70%.
                if (!motion.equals("fall") && !motion.equals("rise"))
                    p.top = (bands != null ? between(bands) : 4 + rnd.nextFloat() * 66) / 100f * height;
                float wind = (float) b.optDouble("wind", 0);
                // The factor runs from -0.5 to 1.5, and 120 * rem equals the width, so the
                // sideways drift over one life spans -0.5 to 1.5 times wind * width.
                p.wind = (rnd.nextFloat() * 2 - 0.5f) * wind * 120 * rem;
                p.a = (float) b.optDouble("a", 1) * (0.75f + rnd.nextFloat() * 0.25f);
                float swayPx = (float) b.optDouble("sway", 0) * 120;
                // Sway amplitude in px: sway * width scaled by a random 0.5–1.
                p.sw = (rnd.nextFloat() * 0.5f + 0.5f) * swayPx * rem;
                float spin = (float) b.optDouble("spin", 0) * 180;
                // Peak spin in degrees: spin * 180 scaled by a random 0.4–1, applied in step with
                // the sway.
                p.sp = Math.round((0.4f + rnd.nextFloat() * 0.6f) * spin);
                // One sway cycle every 3.2–7.6 s of life, with at least one per cycle.
                p.swings = Math.max(1, Math.round(life / (3.2f + rnd.nextFloat() * 4.4f)));
                p.phase = rnd.nextFloat() * 6.28f;
                pieces.add(p);
            }
        }
        // draw smaller pieces first, behind the larger ones
        Collections.sort(pieces, (x, y) -> Float.compare(x.w, y.w));
        JSONArray crossing = show.optJSONArray("cross");
        for (int i = 0; crossing != null && i < crossing.length(); i++)
            cross(crossing.optJSONObject(i), Math.round(crossing.optJSONObject(i).optDouble("at", 0) * 1000));
        JSONObject fw = show.optJSONObject("fireworks");
        // Fireworks default to a 6000 ms launch window.
        if (fw != null) fireworks(Math.round(fw.optDouble("at", 0) * 1000),
                fw.optLong("ms", 6000), colors(fw.optJSONArray("colors")));
        JSONObject c = show.optJSONObject("comet");
        if (c != null) {
            long at = Math.round(c.optDouble("at", 0) * 1000);
            Art.Piece src = r.art.piece(c.optString("piece"));
            // The head sprite is looked up at the comet size, which defaults to 0.42 of the width;
            // without its art or sprite there is no comet at all.
            int target = Math.round((float) c.optDouble("size", 0.42) * width);
            Bitmap head = r.sprites.get(c.optString("piece") + "@" + target);
            if (src != null && head != null) {
                Comet k = new Comet();
                k.head = head;
                k.at = at;
                k.ms = Math.round(c.optDouble("time", 3.2) * 1000);
                k.w = (float) c.optDouble("size", 0.42) * width;
                k.h = src.h * k.w / src.w;
                // Quadratic bezier: it starts just off the left edge at 10% height, bends through
                // a point slightly above the top edge, and ends at 72% width and 30% height.
                k.p0x = -k.w * 0.15f; k.p0y = height * 0.10f;
                k.p1x = width * 0.38f;    k.p1y = -height * 0.02f;
                k.p2x = width * 0.72f;    k.p2y = height * 0.30f;
                // 40 sparks, 6 floats each, placed along the path where the head will be when each
                // spark starts.
                for (int i = 0; i < 40; i++) {
                    // Start times run from 8% to about 96% of the flight (i = 39 gives 0.08 +
                    // 0.8775). They use the same t^1.35 easing as the head, so every spark appears
                    // under it.
                    float t = 0.08f + (i / 40f) * 0.9f, e = (float) Math.pow(t, 1.35);
                    int j = i * 6;
                    k.sparks[j] = t * k.ms;
                    k.sparks[j + 1] = k.at(e, true);
                    k.sparks[j + 2] = k.at(e, false);
                    k.sparks[j + 3] = 0.5f + rnd.nextFloat() * 0.8f;
                    k.sparks[j + 4] = (rnd.nextFloat() - 0.5f) * 30;
                    k.sparks[j + 5] = 900 + rnd.nextFloat() * 500; // lifetime
                    k.fall[i] = 26 + rnd.nextFloat() * 30;
                }
                // The shower: sprites that burst from the comet's end point and fall.
                JSONArray shower = c.optJSONArray("shower");
                int count = c.optInt("count", 40);
                k.bits = new Bitmap[count];
                k.bit = new float[count * 7];
                // Shower sprites are looked up at a square size of 5.5% of the screen height.
                int side = Math.round(0.055f * height);
                // Without a shower array, or with an empty one, bits stays all null and draw()
                // skips every slot.
                for (int i = 0; shower != null && shower.length() > 0 && i < count; i++) {
                    k.bits[i] = r.sprites.get(shower.optString(i % shower.length()) + "@" + side);
                    // Each sprite is drawn 3–5.5% of the height across.
                    float t = (0.03f + rnd.nextFloat() * 0.025f) * height;
                    // The direction is straight up plus or minus 0.85π, so the sprites fan out
                    // over almost the full circle except straight down.
                    double a = -Math.PI / 2 + (rnd.nextFloat() - 0.5f) * Math.PI * 1.7;
                    // Each sprite travels 35–90% of the screen height.
                    float dist = (0.35f + rnd.nextFloat() * 0.55f) * height;
                    int j = i * 7;
                    k.bit[j] = t;
                    k.bit[j + 1] = (float) Math.cos(a) * dist;
                    k.bit[j + 2] = (float) Math.sin(a) * dist;
                    // Life 2.2–3.3 s and total spin of up to ±450 degrees over that life.
                    k.bit[j + 3] = 2.2f + rnd.nextFloat() * 1.1f;
                    k.bit[j + 4] = (rnd.nextFloat() - 0.5f) * 900;
                }
                comets.add(k);
            }
        }
    }

    /**
     * A uniform random value between a[0] and a[1]. org.json's optDouble gives NaN for a missing
     * index, so both bounds must be present.
     */
    public final float between(JSONArray a) {
        return (float) (a.optDouble(0) + rnd.nextFloat() * (a.optDouble(1) - a.optDouble(0)));
    }

    /**
     * Adds one crosser that starts at eventMs of show time. If the art or its sprite is missing,
     * nothing is added.
     */
    public final void cross(JSONObject c, long eventMs) {
        Art.Piece src = r.art.piece(c.optString("piece"));
        float size = (float) c.optDouble("size", 0.1);
        int target = Math.round(size * width);
        Bitmap bmp = r.sprites.get(c.optString("piece") + "@" + target);
        if (src == null || bmp == null) return;
        Crosser x = new Crosser();
        x.bmp = bmp;
        x.w = (float) c.optDouble("size", 0.1) * width;
        x.h = x.w * src.h / src.w;
        x.path = c.optString("path", "sky");
        x.dir = c.optInt("dir", 1);
        // Mirrors the sprite when its facing is opposite to dir.
        x.mirror = src.facing * x.dir < 0;
        x.at = eventMs;
        x.ms = Math.round(c.optDouble("time", 10) * 1000);
        x.top = (float) c.optDouble("y", 0.14) * height;
        x.x = (float) c.optDouble("x", 0.1) * width;
        // The front sprite is 1.6 times the crosser's width. frontH stays 0 if the front art is
        // unknown, and then rise is 0 too.
        if (c.has("front")) {
            Art.Piece front = r.art.piece(c.optString("front"));
            x.front = r.sprites.get(c.optString("front") + "@" + Math.round(target * 1.6f));
            if (front != null) x.frontH = x.w * 1.6f * front.h / front.w;
            // How far above the bottom edge a peek crosser sits: lift times the front height, 0.45
            // by default.
            x.rise = x.frontH * (float) c.optDouble("lift", 0.45);
        }
        crossers.add(x);
    }

    /**
     * Bursts are spawned by draw() from at until 900 ms before at + ms.
     */
    public final void fireworks(long at, long ms, int[] colors) {
        Launching l = new Launching();
        l.until = at + ms;
        l.next = at;
        l.colors = colors;
        launching.add(l);
    }

    // ---- frame ------------------------------------------------------------

    public final long clock(long now) {
        // Clock time since started, minus past holds and minus the current hold. For example,
        // started 1000, heldFor 200, held since 5000 and now 5300 give 3800.
        return now - started - heldFor - (held ? now - heldAt : 0);
    }

    /** @return true if anything is still moving after this frame. */
    public final boolean draw(Gl gl, long now, float fade) {
        // play() has not run yet.
        if (started < 0) return false;
        long t = clock(now);
        // The scene fades out over 180ms while held and back in over 250ms
        // after fadeAt otherwise; stopping fades it out over 400ms.
        float scene = held ? 1 - Brew.clamp((now - fadeAt) / 180f)
                    : fadeAt == 0 ? 1 : Brew.clamp((now - fadeAt) / 250f);
        // Multiplying the scene factor into fade makes every alpha below follow the hold and stop
        // fades.
        if (stopping) scene *= 1 - Brew.clamp((now - stopAt) / 400f);
        fade *= scene;
        boolean moving = false;

        // Finished pieces stay in the list and are only skipped; the list is cleared once none of
        // them is still moving.
        for (Iterator<Piece> it = pieces.iterator(); it.hasNext(); ) {
            Piece p = it.next();
            long local = t - p.delay;
            // All repeat cycles are over.
            if (local >= p.times * p.dur) continue;
            moving = true;
            // A piece that has not started yet still counts as moving, so the frame loop keeps
            // running.
            if (local < 0) continue;
            // k is the position within the current cycle, from 0 to 1; a reversed direction runs
            // the cycle backwards.
            float k = (float) (local % p.dur) / p.dur;
            if (p.dir < 0) k = 1 - k;
            float x, y, a = p.a, scale = 1, sy = 1, spin = 0, dy = 0;
            // The glint rises and falls once per cycle, driving alpha, scale (0.4 to 1) and a spin
            // of up to 40 degrees.
            if (p.motion.equals("twinkle")) {
                float glint = k < 0.5f ? EASE_IN_OUT.getInterpolation(k * 2)
                        : 1 - EASE_IN_OUT.getInterpolation((k - 0.5f) * 2);
                a = p.a * glint;
                scale = 0.4f + 0.6f * glint;
                spin = glint * 40;
                x = p.left;
                y = p.top;
            } else {
                // The sway runs swings full sine cycles per life, offset by the piece's own phase.
                float sway = (float) Math.sin(p.swings * k * Math.PI * 2 + p.phase);
                boolean flutter = p.motion.equals("flutter");
                // Fall and rise sway around their column while the wind carries them. Drift and
                // flutter cross from -12% to 112% of the width, so they enter and leave fully off
                // screen.
                if (p.motion.equals("fall") || p.motion.equals("rise")) x = p.sw * sway + (p.wind * k + p.left);
                else x = (124 * k - 12) * (width / 100f);
                // Falling runs from -14% to 112% of the height, rising runs the same span in
                // reverse.
                if (p.motion.equals("fall")) y = (k * 126 - 14) * (height / 100f);
                else if (p.motion.equals("rise")) y = (112 - k * 126) * (height / 100f);
                else y = p.wind * k + p.top + (flutter ? 0 : p.sw * sway);
                if (flutter) {
                    // 640ms per flap cycle
                    float cycle = (local % 640) / 320f;
                    // local % 640 / 320 runs from 0 to 2, and folding it gives a 0→1→0 flap per
                    // cycle.
                    float flap = EASE_IN_OUT.getInterpolation(cycle > 1 ? 2 - cycle : cycle);
                    sy = 1 - flap * 0.3f;
                    // The wing squash reaches up to 30% while the piece bobs between -sw and +sw.
                    dy = -p.sw + 2 * p.sw * flap;
                } else spin = p.sp * sway;
            }
            a *= fade;
            // Near-invisible pieces are skipped before their texture is created.
            if (a <= 0.002f) continue;
            // Created on the first visible frame and cached on the piece.
            if (p.tx == null) p.tx = gl.texture(p.bmp);
            // Scales the texture to the piece width; a negative x scale mirrors it.
            float s = p.w / p.tx.w;
            float sx = (p.mirror ? -s : s) * scale;
            sy = s * sy * scale;
            float a00, a01, a10, a11;
            // The 2×2 part of the transform is scale times rotation by spin.
            if (spin != 0) {
                double rad = Math.toRadians(spin);
                float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
                a00 = sx * cos; a01 = sx * sin; a10 = -sy * sin; a11 = sy * cos;
            } else { a00 = sx; a01 = 0; a10 = 0; a11 = sy; }
            // The centre of the piece's box; the flutter offset shrinks with the twinkle scale.
            float cx = x + p.w / 2, cy = dy * scale + (p.h / 2 + y);
            // The translation puts the texture's centre (hw, hh) at (cx, cy), so rotation and
            // mirroring turn the sprite about its middle.
            float hw = p.tx.w / 2f, hh = p.tx.h / 2f;
            gl.draw(p.tx, a00, a01, a10, a11,
                    cx - a00 * hw - a10 * hh, cy - a01 * hw - a11 * hh, a);
        }
        if (!moving) pieces.clear();

        // A removal steps i back, so the next crosser is not skipped.
        for (int i = 0; i < crossers.size(); i++) {
            Crosser c = crossers.get(i);
            long local = t - c.at;
            // A crosser is dropped once its run time has passed.
            if (local >= c.ms) { crossers.remove(i--); continue; }
            moving = true;
            if (local < 0) continue;
            float k = (float) local / c.ms, x;
            float y = c.top, half = c.h / 2, lift = 0, tilt = 0, a = 1;
            switch (c.path) {
                case "peek": {
                    x = c.x;
                    // Hidden until 14%, rises over 14–30%, stays up until 68%, sinks over 68–84%,
                    // then stays hidden.
                    float sink = k < 0.14f ? 1 : k < 0.3f ? 1 - EASE_IN_OUT.getInterpolation((k - 0.14f) / 0.16f)
                            : k < 0.68f ? 0 : k < 0.84f ? EASE_IN_OUT.getInterpolation((k - 0.68f) / 0.16f) : 1;
                    // When sink is 0, the crosser's bottom sits rise px above the bottom edge;
                    // when sink is 1, it is one full height lower.
                    y = height - c.rise - c.h;
                    y += c.h * sink;
                    // Kept invisible just outside its rise and sink.
                    a = (k < 0.13f || k >= 0.85f) ? 0 : 1;
                    // The rotation pivot moves to the bottom edge, so the shake tilts the sprite
                    // about its base.
                    half = c.h;
                    long twitch = local - 2600; // a shake from 2.6s to 5.2s in
                    if (twitch >= 0 && twitch < 2600) {
                        // As s goes from 0 to 0.5, tri goes 0→1 and the tilt swings 0→-6→+6
                        // degrees. On the way back it retraces +6→-6→0.
                        float s = twitch / 2600f, tri = s < 0.5f ? s * 2 : 1 - (s - 0.5f) * 2;
                        tilt = tri < 0.5f ? -6 * EASE_IN_OUT.getInterpolation(tri * 2)
                                : -6 + 12 * EASE_IN_OUT.getInterpolation((tri - 0.5f) * 2);
                    }
                    break;
                }
                case "ground": {
                    // Rightward runs go from -w to width, leftward runs from width to -w, so the
                    // sprite enters and leaves fully off screen.
                    x = c.dir > 0 ? -c.w + (width + c.w) * k : width - (c.w + width) * k;
                    // Walks along a baseline 1.2 rem above the bottom edge.
                    y = height - c.h - rem * 1.2f;
                    // alternate() with 420 ms gives one rock every 840 ms: a half-rem lift and a
                    // tilt from -2 to +2 degrees.
                    float wob = EASE_IN_OUT.getInterpolation(alternate(local, 420));
                    lift = -0.5f * rem * wob;
                    tilt = -2 + 4 * wob;
                    break;
                }
                case "hop":
                    x = c.dir > 0 ? -c.w + (width + c.w) * k : width - (c.w + width) * k;
                    y = height - c.h - rem * 1.2f;
                    // Jumps up to 4.5 rem every 500 ms and comes down over the next 500 ms.
                    lift = -4.5f * rem * HOP.getInterpolation(alternate(local, 500));
                    break;
                case "float": {
                    x = c.dir > 0 ? -c.w + (width + c.w) * k : width - (c.w + width) * k;
                    // Bobs ±2.5 rem over 4.8 s, dimming from 0.95 to 0.6 at the low point.
                    float bob = EASE_IN_OUT.getInterpolation(alternate(local, 2400));
                    lift = (-2.5f + 5 * bob) * rem;
                    a = 0.95f - 0.35f * bob;
                    break;
                }
                case "sky": {
                    x = c.dir > 0 ? -c.w + (width + c.w) * k : width - (c.w + width) * k;
                    // Each half of the run gets its own full ease from 0 to 1.
                    float e = EASE_IN_OUT.getInterpolation(k < 0.5f ? k * 2 : (k - 0.5f) * 2);
                    // Dips from +2 rem to -2.5 rem in the first half, then comes back to +1.5 rem.
                    lift = k < 0.5f ? rem * (2 - 4.5f * e) : rem * (-2.5f + 4 * e);
                    // Noses from -5 to 0 degrees, then from 0 to +5; the sign flips for leftward
                    // runs.
                    tilt = (k < 0.5f ? -5 + 5 * e : 5 * e) * (c.dir < 0 ? -1 : 1);
                    break;
                }
                default:
                    x = c.dir > 0 ? -c.w + (width + c.w) * k : width - (c.w + width) * k;
            }
            if (c.front != null) {
                c.drawSelf(gl, x, y, lift, tilt, half, fade * a);
                // The front sprite rises from 5% below the screen into place over the first 12%
                // and sinks away over the last 12%.
                float rider = height - c.frontH
                        + c.frontH * 1.05f * (k < 0.12f ? 1 - EASE_IN_OUT.getInterpolation(k / 0.12f)
                        : k < 0.88f ? 0 : EASE_IN_OUT.getInterpolation((k - 0.88f) / 0.12f));
                // The front is scaled to 1.6 times the crosser's width and centred over c.x.
                float s = c.w * 1.6f / c.front.getWidth();
                mx.setScale(s, s);
                mx.postTranslate(c.x + (c.w - c.w * 1.6f) / 2, rider);
                // In a peek the front sprite is drawn over the crosser.
                if (c.path.equals("peek")) gl.draw(gl.texture(c.front), mx, fade);
            } else c.drawSelf(gl, x, y, lift, tilt, half, fade * a);
        }

        // fireworks: launch chains, then bursts
        for (int i = launching.size() - 1; i >= 0; i--) {
            // Iterates backwards so a chain can be removed in place.
            Launching l = launching.get(i);
            // Catches up on every launch that is due, so a slow frame loses no bursts. For
            // example, at 0 with ms 6000, launches continue while next < 5100, spaced 380–899 ms
            // apart.
            while (l.next <= t && l.next + 900 < l.until) {
                Burst b = new Burst();
                b.at = l.next;
                long j = l.next;
                // Bursts open at 12–88% of the width and 14–46% of the height.
                b.x = width * (0.12f + rnd.nextFloat() * 0.76f);
                b.y = height * (0.14f + rnd.nextFloat() * 0.32f);
                b.col = l.colors[rnd.nextInt(l.colors.length)];
                // Rocket climb time in ms at a speed of 1.05–1.35 screen heights per second. For
                // example, y = 0.3h at speed 1.2 gives 0.7 / 1.2 * 1000 = 583.
                b.climb = Math.round((height - b.y) / (height * (1.05f + rnd.nextFloat() * 0.3f)) * 1000);
                float maxR = height * (0.32f + rnd.nextFloat() * 0.18f) * 1.1f;
                // reach(1.6) is about 0.606, so the final radius is about 0.21–0.33 of the height.
                b.R = reach(1.6f) * maxR;
                b.streaks = new float[54 * 5]; // per streak: inner x/y, outer x/y, width
                for (int s = 0; s < 54; s++) {
                    // 54 evenly spaced angles, each jittered by up to 0.4 of a slot.
                    double ang = (rnd.nextFloat() * 0.8f + s - 0.4f) / 54 * Math.PI * 2;
                    float tip = 0.5f + rnd.nextFloat() * 0.5f;
                    // Tips lie at 50–100 percent of the radius. The inner end lies at 45–80% of
                    // the tip distance, so each streak is a short dash near its tip.
                    float len = tip * (0.45f + rnd.nextFloat() * 0.35f);
                    float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                    b.streaks[s * 5] = cs * len * 100;
                    b.streaks[s * 5 + 1] = sn * len * 100;
                    b.streaks[s * 5 + 2] = cs * tip * 100;
                    b.streaks[s * 5 + 3] = sn * tip * 100;
                    // About a quarter of the streaks are drawn wider.
                    b.streaks[s * 5 + 4] = rnd.nextFloat() < 0.25f ? 3.6f : 2.2f;
                }
                bursts.add(b);
                // The next launch in the chain follows 380–899 ms after this one.
                l.next = j + 380 + rnd.nextInt(520);
            }
            // The chain is finished once no launch can fit before the 900 ms margin.
            if (l.next + 900 >= l.until) launching.remove(i);
            else moving = true;
        }
        // Iterates backwards so bursts can be removed in place.
        for (int i = bursts.size() - 1; i >= 0; i--) {
            Burst b = bursts.get(i);
            long local = t - b.at;
            if (local < 0) { moving = true; continue; }
            if (local < b.climb) { // rocket rise
                moving = true;
                // A linear rise from the bottom edge to the burst point.
                float y = (b.y - height) * local / b.climb + height;
                gl.box(b.x, y + 5, 1.5f, 5, 1.5f, 1, 0, 0xFFFFF3D6, fade);
                continue;
            }
            float age = (local - b.climb) / 1000f;
            // A burst is gone 1.6 s after it opens.
            if (age > 1.6f) { bursts.remove(i); continue; }
            moving = true;
            // white flash for the first 320ms
            float f = (local - b.climb) / 320f;
            if (f < 1) {
                float fe = EASE_OUT.getInterpolation(f);
                // The 64 px flash grows from about 13 px to 70 px wide while fading out.
                float s = (0.3f + 1.3f * fe) * 44f / 64f;
                mx.setScale(s, s);
                // Centres the bitmap on the origin before scaling, then moves it to the burst
                // point.
                mx.preTranslate(-32, -32);
                mx.postTranslate(b.x, b.y);
                gl.draw(gl.texture(flash), mx, fade * (1 - fe));
            }
            // streaks spread along reach(), sink and fade out over 1.6s
            float decay = (float) Math.pow(age / 1.6f, 1.8);
            // The spread follows reach() up to R; the 0.02 floor keeps the first frame from
            // collapsing to a point.
            float grow = Math.max(0.02f, reach(age) / reach(1.6f));
            float gravity = height * 0.25f / 1.5f;
            // The drop is zero at age 0 and grows as the spread slows. At 1.6 s it is 0.994 * h /
            // 6, about 17% of the height.
            float drop = (age - reach(age)) * gravity;
            float a = fade * (1 - decay);
            float maxR = b.R / 100f * grow; // streak vectors are radius-percent
            float cy = b.y + drop;
            for (int s = 0; s < 54; s++) {
                float dx2 = b.streaks[s * 5], dy2 = b.streaks[s * 5 + 1];
                float tip = b.streaks[s * 5 + 2], tip2 = b.streaks[s * 5 + 3];
                float d1 = (float) Math.hypot(dx2, dy2), d2 = (float) Math.hypot(tip, tip2);
                float ax = b.x + maxR * dx2, ay = cy + maxR * dy2;
                float bxp = b.x + maxR * tip, byp = cy + maxR * tip2;
                float w1 = maxR * b.streaks[s * 5 + 4];
                // Each end is coloured by its distance from the centre in radius percent.
                int c1 = b.shade(d1), c2 = b.shade(d2);
                // one quad from the inner to the outer point, coloured at each end
                float ex = bxp - ax, ey = byp - ay, len = (float) Math.hypot(ex, ey), hw = w1 / 2;
                // A zero-length streak falls back to pointing along +x.
                float ux = len > 0 ? ex / len : 1, uy = len > 0 ? ey / len : 0;
                // The half-length includes a half-width cap at each end.
                float hl = len / 2 + hw;
                // shade() encodes fading in its alpha byte, which is then scaled by the scene
                // alpha.
                float a1 = (c1 >>> 24) / 255f * a, a2 = (c2 >>> 24) / 255f * a;
                if (a1 <= 0.002f && a2 <= 0.002f) continue;
                gl.use(3, null);
                // Each side is padded by 1 px beyond the streak's half-length and half-width.
                float mx2 = (ax + bxp) / 2, my2 = (ay + byp) / 2, ox = hl + 1, oy = hw + 1;
                // 44 floats per quad: 4 corners of 11 floats each.
                int o = gl.n * 44;
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 1 and 2 sit at the outer end and take the tip colour; corners 0 and
                    // 3 take the inner colour.
                    boolean far = corner == 1 || corner == 2;
                    float u = far ? ox : -ox, v = corner >= 2 ? oy : -oy, ca = far ? a2 : a1;
                    int col = far ? c2 : c1;
                    // The local (u, v) is rotated onto the streak direction and placed at the
                    // streak's midpoint.
                    gl.v[o] = u * ux + mx2 - v * uy;
                    gl.v[o + 1] = v * ux + (u * uy + my2);
                    gl.v[o + 2] = u;
                    gl.v[o + 3] = v;
                    gl.v[o + 4] = hl;
                    gl.v[o + 5] = hw;
                    gl.v[o + 6] = hw;
                    // The colour channels are multiplied by the corner alpha before being stored.
                    gl.v[o + 7] = (col >> 16 & 0xFF) / 255f * ca;
                    gl.v[o + 8] = (col >> 8 & 0xFF) / 255f * ca;
                    gl.v[o + 9] = (col & 0xFF) / 255f * ca;
                    gl.v[o + 10] = ca;
                    o += 11;
                }
                // The vertex batch is flushed once it holds Gl.QUADS quads.
                if (++gl.n == Gl.QUADS) gl.flush();
            }
        }

        // comets
        for (int i = comets.size() - 1; i >= 0; i--) {
            Comet k = comets.get(i);
            long local = t - k.at;
            if (local < 0) { moving = true; continue; }
            // A comet is removed 4.5 s after its flight ends, long enough for the 3.3 s maximum
            // shower life.
            if (local > k.ms + 4500) { comets.remove(i); continue; }
            moving = true;
            float tt = (float) local / k.ms;
            if (tt < 1) {
                // e = tt^1.35 makes the head start slowly and speed up.
                float e = (float) Math.pow(tt, 1.35), o = 1 - e;
                float hx = k.at(e, true), hy = k.at(e, false);
                // The bezier derivative gives the heading used to rotate the head.
                float tx = 2 * o * (k.p1x - k.p0x) + 2 * e * (k.p2x - k.p1x);
                float ty = 2 * o * (k.p1y - k.p0y) + 2 * e * (k.p2y - k.p1y);
                // The head fades in over the first 1/24 of the flight and out over the last 1/24.
                float fade2 = Math.min(1, Math.min(tt * 24, (1 - tt) * 24));
                float s = k.w / k.head.getWidth();
                mx.setScale(s, s);
                // The pivot is placed 89% along the head's width and at half its height; that
                // point rides exactly on the path.
                mx.postRotate((float) Math.toDegrees(Math.atan2(ty, tx)), k.w * 0.89f, k.h / 2f);
                mx.postTranslate(hx - k.w * 0.89f, hy - k.h / 2f);
                gl.draw(gl.texture(k.head), mx, fade * fade2);
            }
            Gl.Tex spk = gl.texture(spark);
            float st = local;
            for (int s = 0; s < 40; s++) {
                // r is the spark's age divided by its 900–1400 ms life; sparks outside that span
                // are skipped.
                float r = (st - k.sparks[s * 6]) / k.sparks[s * 6 + 5];
                if (r < 0 || r > 1) continue;
                float e = EASE_OUT.getInterpolation(r);
                // The 32 px spark bitmap is drawn at 10 px times its scale, shrinking to 30% of
                // that.
                float sc = (1 - 0.7f * e) * k.sparks[s * 6 + 3] * 10f / 32f;
                float x = k.sparks[s * 6 + 1] + k.sparks[s * 6 + 4] * e;
                float y = k.sparks[s * 6 + 2] + k.fall[s] * e;
                gl.draw(spk, sc, 0, 0, sc, x - 16 * sc, y - 16 * sc, fade * (1 - e));
            }
            // From here on, local counts from the end of the flight.
            local -= k.ms;
            if (local >= 0) {
                float sx = k.p2x, sy = k.p2y;
                if (local < 500) { // flash at the end point
                    float e = EASE_OUT.getInterpolation(local / 500f);
                    // The end flash grows to about 3 times the burst flash over 500 ms.
                    float s = (0.3f + 2.1f * e) * 44f / 64f;
                    mx.setScale(s, s);
                    mx.preTranslate(-32, -32);
                    mx.postTranslate(sx, sy);
                    gl.draw(gl.texture(flash), mx, fade * (1 - e));
                }
                if (local < 1100) {
                    float e = EASE_OUT.getInterpolation(local / 1100f);
                    // The 128 px glow grows from 48 to 360 px over 1100 ms.
                    float s = (0.4f + 2.6f * e) * 120f / 128f;
                    gl.draw(gl.texture(glow), s, 0, 0, s, sx - 64 * s, sy - 64 * s, (1 - e) * 0.9f * fade);
                }
                // the shower bursts from the end point and falls
                float age4 = local / 1000f, dropS = height * 1.1f;
                for (int s = 0; s < k.bits.length; s++) {
                    Bitmap bit = k.bits[s];
                    float bl = k.bit[s * 7 + 3];
                    // Empty slots and sprites past their life are skipped.
                    if (bit == null || age4 > bl) continue;
                    // Eased outward travel that approaches 1/1.2 of the set offset.
                    float sz = k.bit[s * 7], e2 = (float) (1 - Math.exp(age4 * -1.2)) / 1.2f;
                    // Adds a fall of 0.5 * 1.1h * 0.55 * age².
                    float ox = sx + k.bit[s * 7 + 1] * e2, oy = sy + k.bit[s * 7 + 2] * e2 + 0.5f * dropS * age4 * age4 * 0.55f;
                    float life2 = age4 / bl * 12;
                    // Fades in over the first 1/12 of life, stays full until 8/12, then fades out
                    // over the last 4/12.
                    float op = life2 < 1 ? life2 : life2 <= 8 ? 1 : 1 - (life2 - 8) / 4f;
                    // Scales to fit the sprite inside a square of side sz.
                    float sc = Math.min(sz / bit.getWidth(), sz / bit.getHeight());
                    mx.setScale(sc, sc);
                    mx.preTranslate(-bit.getWidth() / 2f, -bit.getHeight() / 2f);
                    // Reaches the sprite's full spin at the end of its life.
                    mx.postRotate(k.bit[s * 7 + 4] * age4 / bl);
                    mx.postTranslate(ox, oy);
                    gl.draw(gl.texture(bit), mx, fade * op);
                }
            }
            moving = true;
        }
        // The erase runs after everything else, so the avoided area is cleared of every effect.
        if (avoid != null && fade > 0) gl.erase(avoid[0], avoid[1], avoid[2], avoid[3], avoid[4]);
        // While stopping, frames continue until the 400 ms fade ends, whatever is still moving.
        return stopping ? (now - stopAt) < 400 : moving;
    }

    /**
     * A triangle wave: 0→1→0 over two periods. For example, period 420 and local 630 give 1.5,
     * folded to 0.5.
     */
    private static float alternate(long local, long period) {
        float k = (float) (local % (period * 2)) / period;
        return k > 1 ? 2 - k : k;
    }

    /** (1 - exp(-1.5t)) / 1.5: eased distance travelled by time t. */
    public static float reach(float t) { return (float) (1 - Math.exp(t * -1.5f)) / 1.5f; }

    /**
     * Blends each 8-bit channel of a toward b by r, alpha included; r = 0 gives a and r = 1 gives
     * b.
     */
    private static int mix(float r, int a, int b) {
        int out = 0;
        for (int sh = 0; sh < 32; sh += 8) {
            int x = a >>> sh & 0xFF, y = b >>> sh & 0xFF;
            out |= Math.round(x + (y - x) * r) << sh;
        }
        return out;
    }

    /**
     * True once a hold's 180 ms fade-out is complete, so the scene is fully hidden.
     */
    public final boolean resting(long now) {
        return held && !stopping && started >= 0 && now - fadeAt >= 180;
    }

    // ---- animated things --------------------------------------------------

    public final class Piece {
        public Bitmap bmp;
        public Gl.Tex tx;
        public String motion;
        /**
         * left/top are the column and row in px; sw and sp are the sway px and the spin degrees.
         */
        public float left, top, w, h, wind, a, sw, sp, phase;
        public int dir, swings;
        /**
         * delay may be negative (tail mode); dur is one cycle in ms.
         */
        public long delay, dur;
        public int times;
        public boolean mirror;
    }

    public final class Crosser {
        public Bitmap bmp, front;
        public String path;
        /**
         * x is the peek column; rise and frontH apply only when there is a front sprite.
         */
        public float x, top, w, h, rise, frontH;
        public int dir;
        public long at, ms;
        public boolean mirror;

        /**
         * dy is the pivot height for the tilt: half the height normally, the full height for a
         * peek.
         */
        public final void drawSelf(Gl gl, float x, float y, float lift, float tilt, float dy, float a) {
            if (a <= 0.002f) return;
            float s = w / bmp.getWidth(), sx = mirror ? -s : s;
            mx.setScale(sx, s);
            // The negative x scale puts the image at -w..0, so shifting by w brings it back into
            // its box.
            if (mirror) mx.postTranslate(w, 0); // scale mirrors leftward; keep the box
            mx.postRotate(tilt, w / 2, dy);
            mx.postTranslate(x, y + lift);
            gl.draw(gl.texture(bmp), mx, a);
        }
    }

    public static final class Launching {
        /**
         * next is the show time of the next launch; launches stop 900 ms before until.
         */
        public long next, until;
        public int[] colors;
    }

    public final class Burst {
        public long at;
        /**
         * R is the final radius in px; the streak vectors are percentages of it.
         */
        public float x, y, R;
        /**
         * climb is the rocket rise time in ms before the burst opens.
         */
        public long climb;
        public int col;
        public float[] streaks;

        public final int shade(float d) { // transparent at the centre, then full colour, then white toward the tip
            // For example, d = 40 gives r = 0.4, which is 43% of the way from transparent to full
            // colour.
            float r = (d / 100f);
            return r <= 0.25f ? col & 0xFFFFFF
                    : r <= 0.6f ? mix((r - 0.25f) / 0.35f, col & 0xFFFFFF, col | 0xFF000000)
                    : mix((r - 0.6f) / 0.4f, col | 0xFF000000, 0xFFFFFFFF);
        }
    }

    public final class Comet {
        public Bitmap head;
        public long at, ms; // ms: flight time to the end point
        public float w, h;
        public float p0x, p0y, p1x, p1y, p2x, p2y;
        public final float[] sparks = new float[40 * 6]; // start, x, y, scale, drift x, life
        public final float[] fall = new float[40];       // downward drop, px
        public Bitmap[] bits;                            // shower sprites
        public float[] bit;                              // size, dx, dy, life, spin (7 per sprite)

        public final float at(float e, boolean x) { // quadratic bezier
            // e runs from 0 to 1; callers pass the eased time, not clock time.
            float o = 1 - e;
            return x ? o * o * p0x + 2 * o * e * p1x + e * e * p2x
                    : o * o * p0y + 2 * o * e * p1y + e * e * p2y;
        }
    }
}
