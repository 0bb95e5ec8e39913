/*
 * Builds and animates a themed launch overlay in two stages. make reads a theme's JSON from the
 * app's assets, paints a backdrop bitmap, rasterizes every sprite once under a "name@width" key
 * and packs them into sheets, then returns a Ready. The constructor reads the same plan to lay out
 * crossers, the riser and a Weather, and finds each sprite by recomputing that exact key.
 * drawFront runs once per frame: it advances particles by the frame clock, places the prepared
 * textures and reports whether anything still needs another frame. Size formulas in make and in
 * the constructor must stay identical, or a lookup returns null and that element is silently
 * dropped.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The seasonal launch screen. A theme's {@code splash} plan (backdrop,
 * weather, crossing characters, a rising figure, greeting, hat and
 * countdown) is rasterized off the UI thread by {@link #make}; each frame
 * {@link #drawFront} only draws the prepared sprites.
 */
public final class FestiveSplash {
    public static FutureTask coming;
    public static long comingSince;
    public static Runnable letGo;
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * These interpolators are shared by every splash, and drawFront only calls getInterpolation on
     * them; OVERSHOOT's tension of 3 is what carries the hat's tilt past its resting angle before
     * it settles.
     */
    public static final AccelerateDecelerateInterpolator SMOOTH = new AccelerateDecelerateInterpolator();
    public static final BounceInterpolator BOUNCE = new BounceInterpolator();
    public static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(3f);

    /** When the overlay began to lift, on {@link #drawFront}'s clock; 0 until then. */
    public long liftAt;
    /**
     * Filled once by the constructor and walked every frame; a crosser whose sprite or piece is
     * missing never enters the list.
     */
    public final ArrayList<FestiveSplash.Crosser> crossers = new ArrayList<>();
    /**
     * Scratch matrix reused for every sprite placed in drawFront; each use begins with a set call,
     * so no transform carries over from the previous draw.
     */
    public final Matrix mx = new Matrix();
    public final Matrix view = new Matrix();  // scratch for the brewer's placement
    public final Matrix flask = new Matrix(); // scratch for the flask the hat sits on
    /** The theme's prepared launch screen. */
    public final FestiveSplash.Ready r;
    public final Brew brew;
    /**
     * Pixels per dp, scaling every fixed offset, stroke and gap that drawFront draws.
     */
    public final float dp;
    public final FestiveSplash.Weather weather;
    public final FestiveSplash.Riser riser;
    /**
     * The greeting waits 1500 ms when a countdown is planned, so it appears as the 1.5 s countdown
     * ends, and 350 ms otherwise.
     */
    public final long greetAt;

    /**
     * Field order matters here: r and dp must be set before the Weather is built, because its
     * constructor reads splash.r and splash.sprite.
     */
    public FestiveSplash(FestiveSplash.Ready ready, Brew brew, float dp) {
        this.r = ready;
        this.brew = brew;
        this.dp = dp;
        weather = new FestiveSplash.Weather(this);
        JSONArray cross = ready.plan.optJSONArray("cross");
        for (int i = 0; cross != null && i < cross.length(); i++) {
            JSONObject c = cross.optJSONObject(i);
            Art.Piece piece = ready.art.piece(c.optString("piece"));
            // Must match make's formula exactly (same default, same rounding), since the sprite is
            // fetched by "name@size"; for example, 0.15 of a 1920 px width gives 288.
            int size = Math.round((float) c.optDouble("size", 0.15) * ready.width);
            Bitmap bmp = sprite(size, c.optString("piece"));
            // A crosser is kept only when both the piece and its prepared bitmap exist; otherwise
            // the entry is skipped without error.
            if (piece != null && bmp != null) {
                FestiveSplash.Crosser crosser = new FestiveSplash.Crosser(this);
                crosser.bmp = bmp;
                crosser.w = size;
                crosser.h = bmp.getHeight();
                int dir = c.optInt("dir", 1);
                int screenW = ready.width;
                int screenH = ready.height;
                String path = c.optString("path", "sky");
                crosser.away = path.equals("ascend");
                // Sky paths fly at "y" of the height; the others walk "lift" dp above the bottom.
                crosser.top = path.equals("sky")
                        || path.equals("float")
                        || crosser.away
                        ? Math.round((float) c.optDouble("y", 0.14) * screenH)
                        : screenH - crosser.h - Math.round((float) c.optDouble("lift", 10) * dp);
                // Flip when the piece's own facing and the travel direction have opposite signs,
                // so the character always looks where it is going.
                crosser.flip = piece.facing * dir < 0;
                // Starts fully off-screen on the side it enters from: at -288 for a 288 px sprite
                // moving right, or at the right edge moving left.
                crosser.x0 = dir > 0 ? -size : screenW;
                // Seconds in the plan become milliseconds; the extra 300 ms in at delays every
                // crosser behind the splash's first moment.
                crosser.ms = Math.round(c.optDouble("time", 3) * 1000);
                crosser.at = Math.round(c.optDouble("at", 0) * 1000) + 300;
                if (crosser.away) { // walks to its mark, then climbs off the top
                    float goal = (float) c.optDouble("to", 0.26) * screenW;
                    // The mark is measured from the entry side: "to" 0.26 on 1920 px is 499 px in
                    // from the left, or for dir -1 the sprite's right edge stops 499 px short of
                    // the right edge.
                    crosser.x1 = dir > 0 ? goal : screenW - goal - size;
                    // Negative so that at t=1 the sprite's top sits at -h, fully above the screen.
                    crosser.up = -crosser.top - crosser.h;
                } else { // crosses the whole screen, arcing or bouncing as it goes
                    crosser.x1 = dir > 0 ? screenW : -size;
                    // Peak height as a share of the screen: 5% for "hop", 3% for "sky" and 0.6%
                    // for any other path, with negative meaning upward.
                    crosser.up = -screenH * (path.equals("hop") ? 0.05f
                            : path.equals("sky") ? 0.03f : 0.006f);
                    // One bounce per 500 ms when hopping (3 s gives 6), none for "sky" (a single
                    // arc), and one per 420 ms for other paths (3 s gives 7), never fewer than
                    // one.
                    crosser.bumps = path.equals("hop")
                            ? Math.max(1, Math.round(crosser.ms / 500f))
                            : path.equals("sky") ? 0
                            : Math.max(1, Math.round(crosser.ms / 420f));
                }
                crossers.add(crosser);
            }
        }
        FestiveSplash.Riser riser = null;
        JSONObject rise = ready.plan.optJSONObject("rise");
        if (rise != null) {
            // Positions are in a 1920x1080 frame, scaled to the screen's width
            // and anchored to its bottom.
            float scale = ready.width / 1920f;
            // Same formula make uses when it rasterizes the riser, so the lookup key matches.
            int bodyW = Math.round((float) rise.optDouble("w", 150) * scale);
            Bitmap who = sprite(bodyW, rise.optString("piece"));
            if (who != null) {
                riser = new FestiveSplash.Riser(this);
                riser.who = who;
                riser.mound = rise.has("front")
                        ? sprite(Math.round(bodyW * (float) rise.optDouble("frontScale", 1.6)),
                        rise.optString("front"))
                        : null;
                riser.shadow = rise.has("shadow")
                        ? sprite(Math.round(bodyW * 1.7f), rise.optString("shadow"))
                        : null;
                int bodyH = who.getHeight();
                riser.h = bodyH;
                riser.w = bodyW;
                float footX = (float) rise.optDouble("x", 960) * scale;
                // Maps the authored y into screen space with the 1080-tall scene anchored to the
                // bottom: on 1920x1200, y 960 lands at 1200-1080+960 = 1080.
                float footY = ready.height - 1080 * scale + (float) rise.optDouble("y", 960) * scale;
                // The mask is 1.8 body widths wide and 1.25 body heights tall, centred on footX
                // with its bottom edge on footY; it becomes the scissor rect in drawFront.
                int maskW = Math.round(bodyW * 1.8f);
                int maskH = Math.round(bodyH * 1.25f);
                riser.hx = Math.round(footX - maskW / 2f);
                riser.hy = Math.round(footY - maskH);
                riser.hw = maskW;
                riser.hh = maskH;
                // The body is centred horizontally inside the mask; for example bodyW 150 and
                // maskW 270 leave 60 px either side.
                riser.left = riser.hx + (maskW - bodyW) / 2;
                riser.base = riser.hy + maskH - bodyH; // fully risen, resting on the mask's bottom
                if (riser.shadow != null) {
                    // The shadow sits to the right of the feet and mostly above the foot line.
                    riser.shx = Math.round(footX + bodyW * 0.2f);
                    riser.shy = Math.round(footY - riser.shadow.getHeight() * 0.7f);
                }
                if (riser.mound != null) {
                    // The mound is centred on footX, and "frontAt" (default 0.62) is the share of
                    // its height that rises above the foot line.
                    riser.fx = Math.round(footX - riser.mound.getWidth() / 2f);
                    riser.fy = Math.round(footY - riser.mound.getHeight()
                            * (float) rise.optDouble("frontAt", 0.62));
                }
                // Fixed 500 ms delay; riser.ms comes from "time" in seconds, defaulting to 2.9 s.
                riser.at = 500;
                riser.ms = Math.round(rise.optDouble("time", 2.9) * 1000);
            }
        }
        this.riser = riser;
        this.greetAt = ready.plan.optJSONObject("leader") != null ? 1500 : 350;
    }

    /**
     * Assemble a theme's launch screen off the UI thread: the backdrop and
     * every sprite rasterized and packed into sheets. With {@code aurasToo}
     * false only the theme's effects are prepared. Null when the theme's art
     * can't be read or the thread is interrupted. The parsed vector data is
     * dropped before returning.
     */
    public static FestiveSplash.Ready make(Context ctx, boolean aurasToo, String theme) {
        // Start time, used only for the log line that closes make.
        final long started = SystemClock.uptimeMillis();
        final Art art;
        // A missing asset or malformed JSON ends in null rather than an exception, so callers must
        // handle a null Ready.
        try (InputStream in = ctx.getAssets().open("web/holidays/" + theme + ".json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[16384];
            int n;
            // Copies the whole stream in 16 KB chunks before parsing, since the JSON parser needs
            // a complete String.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            art = new Art(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return null;
        }
        // Both the show block and the piece table are required; without either there is nothing to
        // draw.
        if (art.show == null || art.pieces == null) return null;
        FestiveSplash.Ready ready = new FestiveSplash.Ready();
        ready.mode = theme;
        ready.art = art;
        JSONObject show = art.show;
        ready.plan = show.optJSONObject("splash");
        // An empty plan makes every opt lookup below fall back to its default, so a theme without
        // a splash block still gets its effects.
        if (ready.plan == null) ready.plan = new JSONObject();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        ready.width = dm.widthPixels;
        ready.height = dm.heightPixels;
        JSONObject palette = show.optJSONObject("palette");
        ready.accent = Art.color(
                palette != null ? palette.optString("accent", "#3ce6d3") : "#3ce6d3");
        int width = ready.width;
        // Width relative to a 1920-wide design frame; the rise sizes below use it, matching the
        // constructor.
        float scale = width / 1920f;
        if (aurasToo) {
            float density = dm.density;
            // The backdrop never exceeds 1920 px wide but keeps the screen's aspect: a 3840x2160
            // screen gets 1920x1080, and a 1280x800 screen stays 1280x800.
            int baseW = Math.min(ready.width, 1920);
            int baseH = Math.max(1, Math.round(
                    (float) (ready.height * baseW) / ready.width));
            Bitmap ink = Bitmap.createBitmap(baseW, baseH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ink);
            c.drawColor(0xFF05070D);
            float unit = baseW / 1920f;
            // The 1920x1080 scene is anchored to the bitmap's bottom.
            float top = (baseH - 1080 * unit) / unit;
            // For 1280x800, unit is 0.667 and top is (800-720)/0.667 = 120, so everything after
            // this draws in 1920x1080 scene units, shifted 120 units down so the scene meets the
            // bitmap's bottom.
            c.scale(unit, unit);
            c.translate(0, top);
            Paint ep = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            JSONArray sky = ready.plan.optJSONArray("sky");
            // Each sky entry is an [offset, colour] pair; a LinearGradient needs at least two
            // stops, so shorter lists fall back to the glow.
            if (sky != null && sky.length() >= 2) {
                int[] colors = new int[sky.length()];
                float[] stops = new float[sky.length()];
                for (int i = 0; i < sky.length(); i++) {
                    JSONArray stop = sky.optJSONArray(i);
                    stops[i] = (float) stop.optDouble(0);
                    colors[i] = Art.color(stop.optString(1));
                }
                ep.setShader(new LinearGradient(0, 0, 0, 1080, colors,
                        stops, Shader.TileMode.CLAMP));
            } else {
                // No sky given: a soft glow of the accent colour.
                ep.setShader(new RadialGradient(960, 486, 1152, new int[]{
                        ready.accent & 0xFFFFFF | 0x38000000, 0
                }, null, Shader.TileMode.CLAMP));
            }
            // Starts at -top so the sky also covers the band above the 1080-tall scene on
            // taller-than-16:9 screens.
            c.drawRect(0, -top, 1920, 1080, ep);
            JSONArray glows = ready.plan.optJSONArray("glows");
            for (int i = 0; glows != null && i < glows.length(); i++) {
                JSONObject g = glows.optJSONObject(i);
                float x = (float) g.optDouble("x");
                float y = (float) g.optDouble("y");
                // Clamped to at least 1 because RadialGradient rejects a radius that is not
                // positive.
                float r = Math.max(1, (float) g.optDouble("r", 200));
                float a = (float) g.optDouble("a", 0.5);
                int rgb = Art.color(g.optString("c", "#ffffff")) & 0xFFFFFF;
                // Full alpha a at the centre, 35% of it at 45% of the radius, and transparent at
                // the edge.
                ep.setShader(new RadialGradient(x, y, r, new int[]{
                        Math.round(255 * a) << 24 | rgb,
                        Math.round(255 * a * 0.35f) << 24 | rgb, rgb
                }, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
                c.save();
                // sy<1 flattens the glow about its own centre.
                c.scale(1, (float) g.optDouble("sy", 1), x, y);
                c.drawCircle(x, y, r, ep);
                c.restore();
            }
            ep.setShader(null);
            JSONObject stars = ready.plan.optJSONObject("stars");
            if (stars != null) {
                // A fixed seed (default 7) places the stars identically on every launch.
                FestiveSplash.Seeded sky2 = new FestiveSplash.Seeded(stars.optInt("seed", 7));
                JSONArray band = stars.optJSONArray("y");
                float lo = band != null ? (float) band.optDouble(0) : 0;
                float hi = band != null ? (float) band.optDouble(1) : 600;
                int ink2 = Art.color(stars.optString("c", "#ffffff")) & 0xFFFFFF;
                ep.setStrokeWidth(1.4f);
                // At most 600 stars whatever the theme asks; the default is 100.
                for (int i = 0, n = Math.min(600, stars.optInt("n", 100)); i < n; i++) {
                    float x = sky2.next() * 1920;
                    float y = lo + sky2.next() * (hi - lo);
                    float grain = sky2.next();
                    // Squaring the random grain favours small stars: radii run from 0.7 to 1.8.
                    float r = grain * grain * 1.1f + 0.7f;
                    float a = 0.35f + sky2.next() * 0.65f;
                    // Indices 0, 11, 22 and so on; 100 stars give 10 twinkles.
                    if (i % 11 == 0) { // a four-pointed twinkle now and then
                        ep.setColor(0x55000000 | ink2);
                        c.drawCircle(x, y, 5.5f, ep);
                        ep.setColor(0xEE000000 | ink2);
                        c.drawCircle(x, y, 2.2f, ep);
                        ep.setColor(0x88000000 | ink2);
                        c.drawLine(x - 9, y, x + 9, y, ep);
                        c.drawLine(x, y - 9, x, y + 9, ep);
                    } else {
                        ep.setColor(ink2 | Math.round(255 * a) << 24);
                        c.drawCircle(x, y, r, ep);
                    }
                }
            }
            JSONArray scene = ready.plan.optJSONArray("scene");
            for (int i = 0; scene != null && i < scene.length(); i++) {
                JSONObject sc = scene.optJSONObject(i);
                Art.Piece piece = art.piece(sc.optString("piece"));
                if (piece == null) continue;
                float[] spot = piece.at;
                // An explicit x or y overrides the piece's own placement, and a piece with no
                // placement falls back to 0.
                float x = (float) sc.optDouble("x", spot != null ? spot[0] : 0);
                float y = (float) sc.optDouble("y", spot != null ? spot[1] : 0);
                float size = (float) sc.optDouble("w", piece.w);
                c.save();
                c.translate(x, y);
                // Uniform scale so the piece is drawn "w" scene units wide, defaulting to its own
                // width.
                c.scale(size / piece.w, size / piece.w);
                piece.draw(c);
                c.restore();
            }
            // The stars left the paint with a partial alpha, which would also dim the light
            // gradients, so it is reset to opaque first.
            ep.setAlpha(255);
            JSONArray lights = ready.plan.optJSONArray("lights");
            for (int i = 0; lights != null && i < lights.length(); i++) {
                // Each light is an array [x, y, radius, colour, alpha], with colour defaulting to
                // white and alpha to 0.55.
                JSONArray p = lights.optJSONArray(i);
                float x = (float) p.optDouble(0);
                float y = (float) p.optDouble(1);
                float r = Math.max(1, (float) p.optDouble(2));
                float a = (float) p.optDouble(4, 0.55);
                int rgb = Art.color(p.optString(3, "#ffffff")) & 0xFFFFFF;
                ep.setShader(new RadialGradient(x, y, r, new int[]{
                        rgb | Math.round(255 * a) << 24,
                        Math.round(255 * a * 0.35f) << 24 | rgb, rgb
                }, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
                c.drawCircle(x, y, r, ep);
            }
            ready.backdrop = ink;
            // Interrupting the building thread abandons the work here and at the later checks,
            // returning null.
            if (Thread.currentThread().isInterrupted()) return null;
            // Plan weather is rasterized here at the width Weather will recompute from the same
            // "size" range.
            JSONArray weather = ready.plan.optJSONArray("weather");
            for (int i = 0; weather != null && i < weather.length(); i++) {
                weatherSprites(ready, weather.optJSONObject(i));
            }
            JSONArray cross = ready.plan.optJSONArray("cross");
            for (int i = 0; cross != null && i < cross.length(); i++) {
                JSONObject cr = cross.optJSONObject(i);
                // The default 0.15 must match the constructor's, or the crosser finds no sprite.
                sprite(ready, cr.optString("piece"),
                        Math.round((float) cr.optDouble("size", 0.15) * ready.width));
            }
            JSONObject rise = ready.plan.optJSONObject("rise");
            if (rise != null) {
                // Same as the constructor's bodyW; the mound uses frontScale times it and the
                // shadow 1.7 times it, in both places.
                int bodyW = Math.round((float) rise.optDouble("w", 150) * scale);
                sprite(ready, rise.optString("piece"), bodyW);
                if (rise.has("front")) sprite(ready, rise.optString("front"),
                        Math.round(bodyW * (float) rise.optDouble("frontScale", 1.6)));
                if (rise.has("shadow")) {
                    sprite(ready, rise.optString("shadow"), Math.round(bodyW * 1.7f));
                }
            }
            JSONObject fixtures = art.show.optJSONObject("fixtures");
            Art.Piece hat = art.piece(fixtures != null ? fixtures.optString("hat", null) : null);
            if (hat != null) {
                // The hat is rasterized once at 63.36 dp wide; drawFront scales it to fit the
                // flask.
                ready.hat = hat.bitmap(Math.round(density * 63.36f));
                // The hat's anchor as fractions of the piece size, so it can be applied to the
                // bitmap at any width.
                ready.hatAx = hat.ax / hat.w;
                ready.hatAy = hat.ay / hat.h;
            }
            String greet = art.show.optString("greet");
            if (!greet.isEmpty()) {
                // The greeting, rendered once: white text with a dim accent
                // glow, padded so the glow isn't clipped.
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.density = density;
                tp.setTypeface(Ui.displayBold(ctx));
                tp.setTextSize(30 * density);
                tp.setLetterSpacing(0.02f);
                tp.setColor(0xFFFFFFFF);
                // The glow is the accent colour at a third of its brightness, nearly opaque,
                // blurred 14 dp around the white text.
                int lit = Color.argb(235, Color.red(ready.accent) / 3,
                        Color.green(ready.accent) / 3, Color.blue(ready.accent) / 3);
                tp.setShadowLayer(14 * density, 0, 0, lit);

                // Laid out across the full screen width and centred, wrapping only if the greeting
                // is wider than the screen.
                StaticLayout layout = StaticLayout.Builder
                        .obtain(greet, 0, greet.length(), tp, ready.width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setIncludePad(true)
                        .build();
                // The pad is remembered so the drawing can pull the bitmap up by it.
                float pad = 20 * density;
                // Tall enough for the laid-out text plus one pad above and one below, so the 14 dp
                // shadow fits inside.
                Bitmap sign = Bitmap.createBitmap(ready.width,
                        Math.round(pad * 2 + layout.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas s = new Canvas(sign);
                s.translate(0, pad);
                layout.draw(s);
                ready.greeting = sign;
                ready.greetPad = pad;
            }
            // The countdown's dial (two rings and a cross) and its three
            // digits, each rendered once.
            if (ready.plan.optJSONObject("leader") != null) {
                float radius = 34 * density,
                        thick = 3 * density,
                        inner = 0.78f,
                        gap = 1.25f;
                // The cross arms reach radius*gap from the centre, so the square must fit them
                // plus the stroke and a margin; at density 2 that is ceil(170+6+4) = 180 px.
                int size = (int) Math.ceil(radius * 2 * gap + thick + 4);
                ready.dial = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                Canvas d = new Canvas(ready.dial);
                Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
                dp.setStyle(Paint.Style.STROKE);
                dp.setStrokeWidth(thick);
                dp.setColor(0xCCFFFFFF);
                float mid = size / 2f;
                d.drawCircle(mid, mid, radius, dp);
                d.drawCircle(mid, mid, radius * inner, dp);
                // The cross lines run past the outer ring, out to 1.25 radii.
                d.drawLine(mid - radius * gap, mid, mid + radius * gap, mid, dp);
                d.drawLine(mid, mid - radius * gap, mid, mid + radius * gap, dp);
                Paint np = new Paint(Paint.ANTI_ALIAS_FLAG);
                np.setTypeface(Ui.displayBold(ctx));
                np.setTextAlign(Paint.Align.CENTER);
                np.setTextSize(30 * density);
                np.setColor(0xFFFFFFFF);
                // Index i holds digit i+1, so drawFront picks digits[count-1].
                ready.digits = new Bitmap[3];
                int w = Math.round(60 * density), h = Math.round(60 * density);
                for (int i = 0; i < 3; i++) {
                    ready.digits[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas dc = new Canvas(ready.digits[i]);
                    // The baseline sits 11 dp below the centre, which places the 30 dp glyph
                    // roughly in the middle of the square.
                    dc.drawText(String.valueOf(i + 1), w / 2f,
                            h / 2f + 11 * density, np);
                }
            }
            // The beams' texture: a 4x256 vertical fade, stretched over each beam's quad.
            if (ready.plan.optJSONObject("beams") != null) {
                ready.beam = Bitmap.createBitmap(4, 256, Bitmap.Config.ARGB_8888);
                Paint bp = new Paint(Paint.DITHER_FLAG);
                // The gradient runs from 0x88 white at the bottom row, through 0x30 at 55%, to
                // transparent at the top.
                bp.setShader(new LinearGradient(0, 256, 0, 0, new int[]{
                        0x88FFFFFF, 0x30FFFFFF, 0
                }, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
                new Canvas(ready.beam).drawRect(0, 0, 4, 256, bp);
            }
        }
        // Everything from here on also runs when aurasToo is false, so the show's own effects are
        // always prepared.
        if (Thread.currentThread().isInterrupted()) return null;
        // The show's own effects, sized once so each frame only draws them.
        JSONArray weather = show.optJSONArray("weather");
        for (int i = 0; weather != null && i < weather.length(); i++) {
            weatherSprites(ready, weather.optJSONObject(i));
        }
        // The show's crossers default to 0.1 of the width, unlike the plan's 0.15, and their
        // "front" piece is 1.6 times that size.
        JSONArray cross = show.optJSONArray("cross");
        for (int i = 0; cross != null && i < cross.length(); i++) {
            JSONObject c = cross.optJSONObject(i);
            int size = Math.round((float) c.optDouble("size", 0.1) * ready.width);
            sprite(ready, c.optString("piece"), size);
            if (c.has("front")) sprite(ready, c.optString("front"),
                    Math.round(size * 1.6f));
        }
        JSONObject comet = show.optJSONObject("comet");
        if (comet != null) {
            // The comet defaults to 0.42 of the width; its shower pieces are all rasterized at
            // 5.5% of the screen height.
            sprite(ready, comet.optString("piece"),
                    Math.round((float) comet.optDouble("size", 0.42) * ready.width));
            JSONArray shower = comet.optJSONArray("shower");
            int back = Math.round(ready.height * 0.055f);
            for (int i = 0; shower != null && i < shower.length(); i++) {
                sprite(ready, shower.optString(i), back);
            }
        }
        // Every bitmap drawFront will texture is gathered here, beyond the keyed sprites, so all
        // of them go into the packed sheets.
        ArrayList<Bitmap> sprites = new ArrayList<>(ready.sprites.values());
        if (ready.hat != null) sprites.add(ready.hat);
        if (ready.greeting != null) sprites.add(ready.greeting);
        if (ready.dial != null) sprites.add(ready.dial);
        if (ready.digits != null) {
            for (Bitmap digit : ready.digits) sprites.add(digit);
        }
        if (Thread.currentThread().isInterrupted()) return null;
        // Packing happens last, after the final interrupt check, so it only sees a complete set of
        // sprites.
        ready.sheets = Gl.pack(sprites);
        // Everything is rasterized now; the parsed vector data is no longer needed.
        art.pieces = null;
        // After this a piece's paths, strokes and fills are null, so every sprite width must be
        // requested above.
        for (Art.Piece piece : art.parsed.values()) {
            piece.paths = null;
            piece.strokes = null;
            piece.fills = null;
        }
        Log.i("DalneviaFestive", theme + "'s "
                + (aurasToo ? "launch screen" : "effects") + " drawn in "
                + (SystemClock.uptimeMillis() - started) + " ms");
        return ready;
    }

    /** Drops a prepared launch screen that no scene has taken by the time its release comes. */
    public static void release(FutureTask task) {
        synchronized (FestiveSplash.class) {
            if (coming == task) {
                task.cancel(true);
                coming = null;
            }
            letGo = null;
        }
    }

    /** Rasterize a piece once at the width its sprite will be drawn, keyed "name@width". */
    public static void sprite(FestiveSplash.Ready r, String name, int width) {
        // A null piece or a width of 0 or less stores nothing; repeat requests for the same name
        // and width rasterize only once.
        Art.Piece piece = r.art.piece(name);
        if (piece == null || width <= 0) return;
        String key = name + "@" + width;
        if (!r.sprites.containsKey(key)) {
            r.sprites.put(key, piece.bitmap(width));
        }
    }

    public static void weatherSprites(FestiveSplash.Ready r, JSONObject w) {
        JSONArray pieces = w.optJSONArray("pieces");
        JSONArray size = w.optJSONArray("size");
        // Only the largest width of the size range is rasterized, and smaller drops scale it down;
        // with no "size" the width is 0 and nothing is made.
        int width = size == null ? 0 : Math.round((float) size.optDouble(1) * r.width);
        for (int j = 0; pieces != null && j < pieces.length(); j++) {
            sprite(r, pieces.optString(j), width);
        }
    }

    /**
     * Draws the splash's moving parts for this frame: beams, weather,
     * fireworks, countdown, pranks, crossers, the riser, the greeting and the
     * hat. {@code now} is the frame clock, {@code elapsed} the milliseconds
     * since the splash began, {@code alpha} its opacity and {@code beneath}
     * the brewer's matrix the hat rides on. Returns true while anything still
     * wants another frame.
     */
    public final boolean drawFront(Gl gl, long now, float elapsed, float alpha, Matrix beneath) {
        // Whole milliseconds, used for the countdown and glitch time windows.
        long ms = (long) elapsed;
        // What the weather adds fades out over a second once the overlay lifts.
        float cool = 1f - (liftAt == 0 ? 0 : Brew.clamp((now - liftAt) / 1000f));
        FestiveSplash.Weather sky = weather;
        float sec = Math.max(0L, ms) / 1000f;
        // The first frame advances particles by 0; a stall is capped at 0.05 s, so a 200 ms hitch
        // moves sparks and rockets only one twentieth of a second.
        float dt = sky.last == 0 ? 0 : Math.min(0.05f, (now - sky.last) / 1000f);
        sky.last = now;
        // One scratch array shared by the beams and the countdown fan, rewritten before every
        // quad.
        float[] xy = sky.xy;

        // Beams: quads fanning up from below the bottom edge, swaying slowly.
        if (sky.beams && r.beam != null && cool > 0) {
            int frameW = r.width;
            float frameH = r.height;
            float reach = 1.25f * frameH;
            float width = sky.beamSpread * frameW;
            float base = frameH * sky.beamBase;
            float fade = Math.min(1f, 1.6f * sec) * sky.beamAlpha * cool;
            Gl.Tex tex = gl.texture(r.beam);
            for (int k = 0; k < sky.beamCount; k++) {
                // Beam feet are spread evenly over 12% to 88% of the width: with two beams on 1920
                // px they stand at 230 and 1690; a single beam stands in the middle.
                float fx = (sky.beamCount == 1 ? 0.5f : k * 0.76f / (sky.beamCount - 1) + 0.12f) * frameW;
                // Radians: each beam sways up to 0.42 at its own speed, plus a fixed 0.18 toward
                // the centre.
                double lean = (float) Math.sin(k * 1.9 + (0.17 * k + 0.55) * sec) * 0.42f
                        + (fx < frameW / 2f ? 0.18f : -0.18f); // leaning toward the centre
                // The tip lies 1.25 screen heights along the lean from the foot, so it always
                // reaches past the top edge.
                float x = (float) Math.sin(lean) * reach + fx;
                float y = base - (float) Math.cos(lean) * reach;
                // Perpendicular to the lean, half the beam's width at the tip; the foot is only 6
                // dp either side, so the beam widens as it climbs.
                float px = (float) Math.cos(lean) * width, py = (float) Math.sin(lean) * width;
                float flare = dp * 6;
                // Corners in order: foot left, tip left, tip right, foot right.
                xy[0] = fx - flare;
                xy[1] = base;
                xy[2] = x - px;
                xy[3] = y - py;
                xy[4] = x + px;
                xy[5] = y + py;
                xy[6] = flare + fx;
                xy[7] = base;
                // u stays at the texture's middle column, and v is each corner's screen height as
                // a fraction of the frame, so the fade is sampled by screen height.
                for (int j = 0; j < 4; j++) {
                    sky.uv[j * 2] = 0.5f;
                    sky.uv[j * 2 + 1] = xy[j * 2 + 1] / frameH;
                }
                int tint = sky.beamColors[k % sky.beamColors.length];
                // The tint's channels are multiplied by the fade, giving a premultiplied colour
                // with alpha equal to the fade.
                gl.quad(tex, sky.xy, sky.uv,
                        (tint >> 16 & 0xFF) / 255f * fade,
                        (tint >> 8 & 0xFF) / 255f * fade,
                        (tint & 0xFF) / 255f * fade, fade);
            }
        }

        // The weather
        if (cool > 0) {
            for (FestiveSplash.Weather.Drop drop : sky.drops) {
                // after is in seconds; until then the drop is not drawn at all.
                if (sec < drop.after) continue;
                int frameW = r.width, frameH = r.height;
                float age = sec - drop.after;
                // Loops from 0 to 1 every dur seconds, offset by the drop's own start point: age
                // 3, dur 4 and at 0.5 give (0.75+0.5)%1 = 0.25.
                float cycle = (age / drop.dur + drop.at) % 1f;
                float phase = (float) Math.sin(age / drop.period * Math.PI * 2
                        + drop.phase);
                // The shared bitmap is drawn at this drop's own size.
                float scale = drop.size / drop.bmp.getWidth();
                float alpha2 = drop.alpha / 255f * cool;

                float faded = 1;
                float cx, cy;
                switch (drop.motion) {
                    case "rise":
                        cx = drop.x + drop.wind * cycle + drop.sway * phase;
                        // Moves from one size below the bottom edge to one size above the top, the
                        // reverse of a fall.
                        cy = frameH + drop.size - (frameH + drop.size * 2) * cycle;
                        break;
                    case "drift":
                        // Travels the way it faces, entering and leaving off-screen.
                        if (drop.dir > 0) {
                            // Rightward travel runs from -size to width+size: with size 40 on 1920
                            // px, cycle 0.5 puts it at 960.
                            cx = (drop.size * 2 + frameW) * cycle - drop.size;
                        } else {
                            cx = frameW + drop.size - (frameW + drop.size * 2) * cycle;
                        }
                        cy = drop.y + drop.sway * phase;
                        break;
                    case "flutter":
                        if (drop.dir > 0) {
                            cx = (drop.size * 2 + frameW) * cycle - drop.size;
                        } else {
                            cx = frameW + drop.size - (frameW + drop.size * 2) * cycle;
                        }
                        cy = drop.y + drop.sway * phase;
                        // Wings beat: the height squashes quickly.
                        faded = 0.7f + 0.3f * Math.abs((float) Math.sin((sec - drop.after) * 9.8 + drop.phase));
                        break;
                    case "twinkle":
                        cx = drop.x;
                        cy = drop.y;
                        // glint is 0 at both ends of a cycle and 1 at its middle, scaling alpha
                        // fully and size between 40% and 100%.
                        float glint = (float) Math.sin(cycle * Math.PI);
                        alpha2 *= glint;
                        scale *= glint * 0.6f + 0.4f;
                        break;
                    default: // "fall"
                        cx = drop.x + drop.wind * cycle + drop.sway * phase;
                        // With size 40 on a 1080 px frame, cycle 0.5 gives (80+1080)*0.5-40 = 540.
                        cy = (drop.size * 2 + frameH) * cycle - drop.size;
                }

                // The texture is looked up once and cached on the drop.
                if (drop.tx == null) drop.tx = gl.texture(drop.bmp);
                // A negative x scale mirrors the sprite about its centre.
                float signed = drop.mirror ? -scale : scale;
                float armY = scale * faded;
                float cosRot = 1f, sinRot = 0f;
                // Rotation reuses the sway's phase, so spinning drops rock back and forth in step
                // with their sway rather than turning round.
                if (drop.spin != 0f) {
                    double rot = Math.toRadians(drop.spin * phase);
                    cosRot = (float) Math.cos(rot);
                    sinRot = (float) Math.sin(rot);
                }
                // The two columns of a 2x2 transform: x axis (ax, ay) and y axis (bx, by), where
                // only the y axis carries the flutter squash.
                float ax = cosRot * signed, ay = signed * sinRot;
                float bx = -sinRot * armY, by = cosRot * armY;
                Gl.Tex tex = drop.tx;
                float halfW = tex.w / 2f, halfH = tex.h / 2f;
                // The offset is chosen so the texture's centre point (halfW, halfH) lands exactly
                // on (cx, cy), whatever the rotation and scale.
                gl.draw(tex, ax, ay, bx, by, cx - ax * halfW - bx * halfH,
                        cy - halfW * ay - halfH * by, alpha2);
            }
        }

        // Fireworks: rockets rise to a random height and burst into sparks
        // that arc and fade; new ones launch until the overlay lifts.
        ArrayList<float[]> sparks = sky.sparks, rockets = sky.rockets, flashes = sky.flashes;
        Random rnd = sky.rnd;
        if (sky.fireworks) {
            int frameW = r.width, frameH = r.height;
            // No new rockets once the overlay lifts; otherwise one launches every 380 to 800 ms.
            if (now > sky.nextBurst && liftAt == 0) {
                sky.nextBurst = now + 380 + rnd.nextInt(420);
                // Launch x lies between 12% and 88% of the width.
                float sx = (rnd.nextFloat() * 0.76f + 0.12f) * frameW;
                float y0 = frameH;
                // The burst height is 10% to 42% of the screen height from the top.
                float target = (rnd.nextFloat() * 0.32f + 0.1f) * y0;
                // Upward speed of 1.05 to 1.35 screen heights per second, in pixels per second.
                float vy = (rnd.nextFloat() * 0.3f + 1.05f) * -frameH;
                // {x, y, vy, burstY, color}
                rockets.add(new float[]{sx, y0, vy, target,
                        sky.colors[rnd.nextInt(sky.colors.length)]});
            }
            for (int i = rockets.size() - 1; i >= 0; i--) {
                float[] s = rockets.get(i);
                // Rockets move at a constant speed with no gravity; y falls toward the burst
                // height.
                float y = s[2] * dt + s[1];
                s[1] = y;
                // While still below its burst height the rocket draws a 10 dp trail and stays in
                // the list.
                if (y > s[3]) {
                    gl.line(s[0], y, s[0], dp * 10 + y, dp * 3, 0xFFFFF3D6, 1f);
                    continue;
                }
                rockets.remove(i);
                flashes.add(new float[]{s[0], s[3], 0}); // {x, y, age}
                // The 54 sparks are spread evenly round the circle, each jittered within 0.4 of
                // its slot, so the burst looks full without gaps.
                int glints = 54;
                float energy = (rnd.nextFloat() * 0.18f + 0.32f) * frameH;
                for (int n = 0; n < glints; n++) {
                    double a = (rnd.nextFloat() * 0.8f + n - 0.4f) / glints * Math.PI * 2;
                    float sp = (rnd.nextFloat() * 0.5f + 0.5f) * energy;
                    // {x, y, vx, vy, age, life, color, width}
                    sparks.add(new float[]{s[0], s[3], (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                            0, rnd.nextFloat() * 0.4f + 1.3f, s[4],
                            rnd.nextFloat() < 0.25f ? 1.5f : 1});
                }
            }
            for (int i = flashes.size() - 1; i >= 0; i--) {
                float[] f = flashes.get(i);
                // A flash lasts 0.32 s, growing from 7 dp to 35 dp while its alpha fades from 0.85
                // to 0.
                if ((f[2] += dt) > 0.32f) {
                    flashes.remove(i);
                    continue;
                }
                float p = f[2] / 0.32f;
                float size = (28 * p + 7) * dp;
                gl.box(f[0], f[1], size, size, size, 1f, 0f, 0xFFFFFFFF, (1 - p) * 0.85f);
            }
            for (int i = sparks.size() - 1; i >= 0; i--) {
                float[] s = sparks.get(i);
                if ((s[4] += dt) > s[5]) {
                    sparks.remove(i);
                    continue;
                }
                // Gravity adds a quarter of the screen height per second to vy.
                s[3] = frameH * 0.25f * dt + s[3]; // gravity, frame-relative
                // Drag is applied per frame, not per second.
                s[2] *= 0.975f;
                s[3] *= 0.975f;
                s[0] = s[2] * dt + s[0];
                s[1] = s[3] * dt + s[1];
                // Alpha eases out over the spark's life: halfway through it is 1-0.5^1.8, about
                // 0.71.
                float a = 1 - (float) Math.pow(s[4] / s[5], 1.8);
                // Each spark draws two strokes: a wide coloured streak trailing 0.09 s of its
                // motion, and a thinner white core trailing 0.02 s.
                gl.line(s[0] - s[2] * 0.09f, s[1] - s[3] * 0.09f,
                        s[0], s[1], s[7] * 2.6f * dp, 0xC8000000 | (int) s[6] & 0xFFFFFF, a);
                gl.line(s[0] - s[2] * 0.02f, s[1] - s[3] * 0.02f,
                        s[0], s[1], s[7] * 2.2f * dp, 0xFFFFFFFF, a);
            }
        }

        // The countdown: 3, 2, 1 over the first 1.5 s, a dial filling each half second.
        boolean counting = sky.leader != null && r.dial != null && ms < 1500;
        if (counting) {
            float cx = r.width / 2f;
            // The countdown sits 24 dp below where the greeting's top will be.
            float cy = 24 * dp + greetTop();
            float mark = dp * 34;
            // sec 0.2 shows 3, 0.7 shows 2 and 1.2 shows 1; the clamp keeps it from reaching 0 at
            // the very end.
            int count = Math.max(1, 3 - (int) (sec / 0.5f));
            // How far the current half-second has gone, in degrees: sec 0.7 gives 0.2/0.5 of the
            // way, 144 degrees.
            float arm = sec % 0.5f / 0.5f * 360f;
            // A translucent black disc behind the dial.
            gl.box(cx, cy, mark, mark, mark, 1f, 0f, 0x66000000, 1f);
            // Accent at a third of its intensity with alpha 0.333, as a premultiplied tint.
            float wr = (r.accent >> 16 & 0xFF) / 255f * 0.333f;
            float wg = (r.accent >> 8 & 0xFF) / 255f * 0.333f;
            float wb = (r.accent & 0xFF) / 255f * 0.333f;
            // The filled arc, as a fan of thin quads from the centre.
            int steps = Math.max(1, (int) Math.ceil(arm / 10));
            for (int i = 0; i < steps && arm > 0; i++) {
                // Angles begin at -90 degrees, the top, and with y pointing down they advance
                // clockwise.
                double a0 = Math.toRadians(i * arm / steps - 90f);
                double a1 = Math.toRadians((i + 1) * arm / steps - 90f);
                xy[0] = cx;
                xy[1] = cy;
                xy[2] = (float) Math.cos(a0) * mark + cx;
                xy[3] = (float) Math.sin(a0) * mark + cy;
                xy[4] = (float) Math.cos(a1) * mark + cx;
                xy[5] = (float) Math.sin(a1) * mark + cy;
                xy[6] = xy[4]; // duplicate tip: a degenerate quad is a triangle
                xy[7] = xy[5];
                gl.quad(gl.white, xy, sky.fan, wr, wg, wb, 0.333f);
            }
            Gl.Tex dial = gl.texture(r.dial);
            Gl.Tex digit = gl.texture(r.digits[count - 1]);
            mx.setTranslate(cx - dial.w / 2f, cy - dial.h / 2f);
            gl.draw(dial, mx, 1f);
            mx.setTranslate(cx - digit.w / 2f, cy - digit.h / 2f);
            gl.draw(digit, mx, 1f);
        }

        // April Fools': two short bursts of glitch bands across the screen.
        if (sky.fool && ((ms >= 700 && ms < 860) || (ms >= 2480 && ms < 2570))) {
            int frameW = r.width, frameH = r.height;
            for (int i = 0; i < 12; i++) {
                // Each thin band picks one of three colours at random.
                int which = rnd.nextInt(3);
                float ty = rnd.nextFloat() * frameH, th = rnd.nextFloat() * 3 + 1;
                gl.rect(ty, frameW, dp * th,
                        which == 0 ? 0x66FFFFFF : which == 1 ? 0x5500E5FF : 0x55FF2A6A,
                        1f);
            }
            // Two thicker dark bands also cut across each glitch frame.
            for (int i = 0; i < 2; i++) {
                float ty = frameH * rnd.nextFloat();
                float th = rnd.nextFloat() * 14 + 6;
                gl.rect(ty, frameW, dp * th, 0xAA05070D, 1f);
            }
        }

        // Live fireworks keep frames coming even after launching has stopped.
        boolean bursting = !(sparks.isEmpty() && rockets.isEmpty() && flashes.isEmpty());
        // Weather and beams need frames until cool reaches 0; rockets launch only before the lift;
        // glitches need frames until their last window ends.
        boolean running = ((!sky.drops.isEmpty() || sky.beams || sky.fireworks && liftAt == 0)
                && cool > 0) || bursting || counting || sky.fool && ms < 2570;

        // The crossers.
        for (FestiveSplash.Crosser crosser : crossers) {
            // Progress through the crossing, 0 at its start and 1 at its end.
            float t = (elapsed - crosser.at) / crosser.ms;
            // Drawn only while strictly between start and end.
            if (!(t <= 0) && !(t >= 1)) {
                float x = (crosser.x1 - crosser.x0) * t + crosser.x0;
                float y;
                float lean = 0;
                if (crosser.away) {
                    y = crosser.up * t + crosser.top;
                    lean = (float) Math.sin(t * (3 * Math.PI)) * 2.5f;
                } else {
                    // A single sine arc for "sky" paths; for others, bumps half-waves of the
                    // absolute sine, each a hop that touches the ground.
                    y = crosser.up * (float) (crosser.bumps == 0 ? Math.sin(t * Math.PI)
                            : Math.abs(Math.sin(crosser.bumps * Math.PI * t))) + crosser.top;
                }
                // Flip and lean happen about the sprite's centre, then it moves to its spot.
                mx.setScale(crosser.flip ? -1 : 1, 1, crosser.w / 2f, crosser.h / 2f);
                if (lean != 0) mx.postRotate(lean, crosser.w / 2f, crosser.h / 2f);
                mx.postTranslate(x, y);
                gl.draw(gl.texture(crosser.bmp), mx, alpha);
                running = true;
            } else {
                // A crosser that has not started yet still keeps frames coming; a finished one
                // does not.
                running |= t <= 0;
            }
        }

        // The riser climbs out from behind its mound, clipped to its mask.
        if (riser != null) {
            float t = Brew.clamp((elapsed - riser.at) / riser.ms);
            if (riser.shadow != null) {
                // The shadow is hidden until halfway, fades in by 60%, holds to 80%, and is gone
                // by 90%.
                float a = t < 0.5f ? 0
                        : t < 0.6f ? (t - 0.5f) / 0.1f
                        : t < 0.8f ? 1f
                        : Math.max(0, 1 - (t - 0.8f) / 0.1f);
                if (a > 0) {
                    mx.setTranslate(riser.shx, riser.shy);
                    gl.draw(gl.texture(riser.shadow), mx, a * 0.9f * alpha);
                }
            }
            // Smoothstep up over the first 18%, down over the last 20%.
            float up;
            if (t < 0.18f) {
                float u = t / 0.18f;
                // Smoothstep: u 0.5 gives (3-1)*0.25 = 0.5, with zero slope at both ends.
                up = (3 - u * 2) * (u * u);
            } else if (t < 0.8f) {
                up = 1f;
            } else {
                float u = (t - 0.8f) / 0.2f;
                up = 1 - (3 - u * 2) * (u * u);
            }
            if (up > 0) {
                // Between 25% and 78% of the time the figure wags through one full sine cycle of
                // up to 7 degrees.
                float wag = !(t < 0.25f) && !(t > 0.78f)
                        ? (float) Math.sin((t - 0.25f) / 0.53f * Math.PI * 2) * 7f : 0;
                // Flushing first keeps draws already queued out of the clip, and flushing again
                // before disabling it makes the riser's draw happen inside it.
                gl.flush();
                // The scissor works in buffer pixels, so view units are scaled by the
                // buffer-to-view ratios.
                float sx = gl.bufW / gl.viewW, sy = gl.bufH / gl.viewH;
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // GL's scissor origin is the bottom-left corner, so the mask's top-left y is
                // flipped to hit the same rect.
                GLES20.glScissor(Math.round(riser.hx * sx),
                        Math.round((gl.viewH - riser.hy - riser.hh) * sy),
                        Math.max(0, Math.round(riser.hw * sx)), Math.max(0, Math.round(riser.hh * sy)));
                // Rotates about the middle of the feet, so the wag pivots at the ground.
                mx.setRotate(wag, riser.w / 2f, riser.h);
                // At up 0 the sprite's top is at base+h, the mask's bottom, fully clipped; at up 1
                // it sits at base+0.04h, just short of fully risen.
                mx.postTranslate(riser.left, (0.04f * riser.h - riser.h) * up + (riser.base + riser.h));
                gl.draw(gl.texture(riser.who), mx, alpha);
                gl.flush();
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            // The mound is drawn after the figure and without the clip, so it covers the figure's
            // base.
            if (riser.mound != null) {
                mx.setTranslate(riser.fx, riser.fy);
                gl.draw(gl.texture(riser.mound), mx, alpha);
            }
            running |= elapsed < riser.at + riser.ms;
        }

        // The greeting slides up and fades in.
        if (r.greeting != null) {
            // A 600 ms fade and slide, starting at greetAt.
            float t = Brew.clamp((elapsed - greetAt) / 600f);
            float eased = SMOOTH.getInterpolation(t);
            float a = eased * alpha;
            if (a > 0) {
                // The slide starts 18 dp low; subtracting the pad puts the text's top, not the
                // bitmap's, at greetTop.
                mx.setTranslate(0, (1 - eased) * (dp * 18) + greetTop() - r.greetPad);
                gl.draw(gl.texture(r.greeting), mx, a);
            }
            running |= t < 1f;
        }

        // The hat drops onto the flask, bounces and tilts with it.
        if (r.hat != null) {
            // The hat starts 300 ms into the splash.
            float since = elapsed - 300f;
            float eased = SMOOTH.getInterpolation(Brew.clamp(since / 160f)) * alpha;
            if (eased > 0) {
                // A bounce drop from 34 units above its seat to 0 over 700 ms.
                float drop = (1 - BOUNCE.getInterpolation(Brew.clamp(since / 700f))) * -34f;
                // The tilt starts at 16 degrees and settles at -6 over 900 ms, overshooting on the
                // way.
                float tilt = 16f - OVERSHOOT.getInterpolation(Brew.clamp(since / 900f)) * 22f;
                // Rebuilds the brewer's placement: the caller's matrix, then the brew's unit scale
                // and offset.
                view.set(beneath);
                view.postScale(brew.unit, brew.unit);
                view.postTranslate(brew.left, brew.top);
                float stretch = Brew.at(BrewData.FLASK_SCALE, Brew.LIFT, elapsed);
                float lift = Brew.at(BrewData.FLASK_Y, Brew.LIFT, elapsed);
                // Scales the flask about the point (80, 80), then raises it by the lift, all in
                // the brew's units.
                flask.setTranslate(-80, -80);
                flask.postScale(stretch, stretch);
                flask.postTranslate(80, lift + 80);
                flask.postConcat(view);
                // The hat is drawn 36 units wide, whatever pixel width it was rasterized at.
                float fit = 36f / r.hat.getWidth();
                // In flask coordinates, so the hat follows the flask's stretch and sway.
                mx.set(flask);
                // Pre-multiplied, so these apply in reverse on the hat's pixels: anchor to origin,
                // scale, tilt, then move to (80, 44+drop) on the flask.
                mx.preTranslate(80, 44 + drop);
                mx.preRotate(tilt);
                mx.preScale(fit, fit);
                mx.preTranslate(-r.hatAx * r.hat.getWidth(),
                        -r.hatAy * r.hat.getHeight());
                gl.draw(gl.texture(r.hat), mx, eased);
            }
            // Frames continue until the tilt ends at 900 ms and at least until 2150 ms.
            running |= since < 900f || elapsed < 2150f;
        }
        return running;
    }

    /** The top of the greeting, where the countdown also anchors. */
    public final float greetTop() {
        // Half the brew's view height plus half the screen height, less 4 dp, rounded to a whole
        // pixel.
        return Math.round(brew.viewH / 2f + r.height / 2f - 4 * dp);
    }

    /**
     * Null when make never rasterized this name at exactly this width.
     */
    public final Bitmap sprite(int width, String name) {
        return r.sprites.get(name + "@" + width);
    }

    /*
     * Plain result of make: the theme's plan, its art, the backdrop and every prepared bitmap, handed
     * to the FestiveSplash constructor.
     */

    /**
     * One theme's assembled launch screen, built off the UI thread by
     * {@link FestiveSplash#make}.
     */
    public static final class Ready {
        /** The theme these pixels are for. */
        public String mode;
        public Art art;
        public JSONObject plan;
        /**
         * Screen pixels from the display metrics; accent is an ARGB colour.
         */
        public int width, height, accent;
        /** Every rasterized sprite, keyed "name@width". */
        public final HashMap<String, Bitmap> sprites = new HashMap<>();
        /** The sprites packed into GPU sheets. */
        public ArrayList sheets = new ArrayList<>();
        public Bitmap backdrop;
        public Bitmap greeting, hat, dial, beam;
        /**
         * Pixels of padding above the greeting's text, which drawFront subtracts.
         */
        public float greetPad;
        /**
         * The hat's anchor as fractions of its width and height.
         */
        public float hatAx, hatAy;
        /**
         * Index i holds the digit i+1.
         */
        public Bitmap[] digits;
    }

    /*
     * Turns the plan's sky settings into ready-to-draw state once, when a FestiveSplash is built, and
     * holds the particle lists that drawFront advances every frame. Each weather entry spawns count
     * drops with random size, speed, start point, wind, sway and spin, and the drops are sorted
     * smallest first. Fireworks, glitches, beams and the countdown are read as flags and numbers. rnd
     * is unseeded, so drops and bursts differ from launch to launch.
     */

    /**
     * The splash's sky effects: weather drops, fireworks, beams, the countdown
     * and the April Fools' glitches, set up from the theme's plan and drawn by
     * {@link FestiveSplash#drawFront}.
     */
    public static final class Weather {
        /**
         * last is the previous frame's clock, 0 before the first frame; nextBurst is the clock time of
         * the next rocket.
         */
        public long last, nextBurst;
        public final FestiveSplash splash;
        public final Random rnd = new Random();
        public final ArrayList<FestiveSplash.Weather.Drop> drops = new ArrayList<>();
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

        public Weather(FestiveSplash splash) {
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
                    Art.Piece pp = splash.r.art.piece(pc);
                    // Pieces that were never rasterized are skipped, so count is an upper bound.
                    if (bmp == null || pp == null) continue;
                    FestiveSplash.Weather.Drop drop = new FestiveSplash.Weather.Drop(this);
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

        /*
         * Plain holder for one weather sprite's randomized parameters, set by Weather and read each frame
         * by drawFront.
         */

        /** One sky element: a falling, rising, drifting or twinkling piece. */
        public static final class Drop {
            public final FestiveSplash.Weather weather;

            public Drop(FestiveSplash.Weather weather) {
                this.weather = weather;
            }

            public String motion;   // fall | rise | drift | flutter | twinkle
            public Bitmap bmp;
            /**
             * dur, after and period are in seconds; at is a 0 to 1 offset into the loop; size, x, y, wind
             * and sway are in pixels.
             */
            public float x, y, size, dur, at, after, wind, sway, spin,
                    period, phase;
            /**
             * alpha runs from 0 to 255.
             */
            public int dir, alpha;
            /** The sprite's texture, looked up on first draw. */
            public Gl.Tex tx;
            public boolean mirror; // the piece faces against its motion
        }
    }

    /*
     * Plain holder for one crossing character, filled once by the FestiveSplash constructor and read
     * each frame by drawFront.
     */

    /** One character crossing the screen along its plan's path. */
    public static final class Crosser {
        public final FestiveSplash splash;

        public Crosser(FestiveSplash splash) {
            this.splash = splash;
        }

        public Bitmap bmp;
        /**
         * top is the resting y in pixels; w is the sprite's width.
         */
        public int w, h, top;
        public boolean flip;
        /**
         * x runs from x0 to x1 over the crossing; up is the vertical travel, negative for upward.
         */
        public float x0, x1, up;
        /** Walks to its mark, then climbs off the top (path "ascend"). */
        public boolean away;
        // When it starts and how long it takes, in ms of the splash.
        public long at, ms;
        /** 0 arcs once over the whole crossing; more bounces that many times. */
        public int bumps;
    }

    /*
     * Plain holder for the rising figure's bitmaps and pixel geometry, filled by the FestiveSplash
     * constructor.
     */

    /**
     * A figure rising from behind a mound, clipped to its mask rect
     * (hx, hy, hw, hh), with an optional shadow.
     */
    public static final class Riser {
        public final FestiveSplash splash;

        public Riser(FestiveSplash splash) {
            this.splash = splash;
        }

        public Bitmap who, mound, shadow;
        /**
         * hx..hh is the mask rect; left and base the fully risen spot; shx, shy the shadow; fx, fy the
         * mound.
         */
        public int w, h, hx, hy, hw, hh, left, base, shx, shy, fx, fy;
        // When it starts and how long it takes, in ms of the splash.
        public long at, ms;
    }

    /*
     * Small seeded random source, so the backdrop's star field comes out the same on every launch.
     */

    /** Deterministic scatter: the same seed always places the same stars. */
    public static final class Seeded {
        public int a;

        public Seeded(int seed) {
            this.a = seed;
        }

        public Seeded() {
        }

        /**
         * Advances the state, scrambles a copy of it, and returns the unsigned 32-bit result scaled
         * into 0 to 1.
         */
        public float next() {
            a += 0x6D2B79F5;
            int t = a;
            t = (t ^ t >>> 15) * (t | 1);
            t = t + (t ^ t >>> 7) * (t | 61) ^ t;
            return ((t ^ t >>> 14) & 0xFFFFFFFFL) / 4294967296f;
        }
    }
}
