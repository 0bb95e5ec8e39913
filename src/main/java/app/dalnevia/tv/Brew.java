package app.dalnevia.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

/**
 * The launch animation.
 *
 * <p>Seven pictures and one dot, drawn from drawables into bitmaps and packed into shared sheets.
 */
public final class Brew {

    /*
     * Each part's translucent white is baked into its bitmap. All parts and the dot are packed together by Gl.pack.
     */

    /** The parts being built on a background thread, or null before {@link #prepare}. */
    public static FutureTask coming;

    /** Each track's easing, built once. */
    public static final PathInterpolator LIQUID = ip(BrewData.LIQUID_Y);
    public static final PathInterpolator SLOSH = ip(BrewData.SLOSH_X);
    public static final PathInterpolator GLOW = ip(BrewData.GLOW_SCALE);
    public static final PathInterpolator PLAY = ip(BrewData.PLAY_SCALE);
    public static final PathInterpolator PLAY_FADE = ip(BrewData.PLAY_ALPHA);
    public static final PathInterpolator LIFT = ip(BrewData.FLASK_Y);
    public static final PathInterpolator WORD = ip(BrewData.WORD_Y);
    public static final PathInterpolator WORD_FADE = ip(BrewData.WORD_ALPHA);
    public static final PathInterpolator DEPTH = ip(BrewData.DEPTH_ALPHA);
    public static final PathInterpolator BUBBLE = ip(BrewData.BUBBLE_Y);

    /**
     * One bitmap per box, in the same order as BrewData.DRAWABLES and BrewData.BOXES, so index i
     * names the same part in all three.
     */
    public final Bitmap[] parts = new Bitmap[BrewData.BOXES.length];
    public final float[] perUnit = new float[parts.length];  //texture pixels per design unit
    public final ArrayList<Gl.Sheet> sheets;
    public Gl.Tex[] tex;

    public final Bitmap dot;
    public Gl.Tex dotTex;

    public final Matrix m = new Matrix();
    public final Matrix base = new Matrix();
    public final Matrix flask = new Matrix();

    public final float unit;       //design unit in pixels
    public final float left, top;  //view origin
    public final int viewH;

    public Brew (Context c) {
        long t0 = SystemClock.uptimeMillis();
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // The view is 160 design units square. At density 2, one unit is 3.52 pixels and the view
        // is 563 pixels (563.2 rounded).
        unit = dm.density * 1.76f;
        int viewW = Math.round(unit * 160);
        viewH = Math.round(unit * 160);
        // Integer division, so the origin lands on a whole pixel before it becomes a float.
        left = (dm.widthPixels - viewW) / 2;
        top = (dm.heightPixels - viewH) / 2;

        for (int i = 0; i < parts.length; i++) {
            Drawable d = c.getDrawable(BrewData.DRAWABLES[i]);
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(b));
            parts[i] = b;
            // Float division, since BOXES holds floats. A glow drawable 272 pixels wide in its
            // 136-unit box gives 2 texture pixels per unit. A zero box width would make this
            // infinite.
            perUnit[i] = w / BrewData.BOXES[i][2];
        }

        /*
         * One more picture: a plain white circle.
         */
        dot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        // A radius of 30 in a 64-pixel bitmap leaves a 2-pixel margin, so the antialiased edge is
        // not cut off.
        new Canvas(dot).drawCircle(32, 32, 30, p);

        /*
         * The seven parts and the dot are packed into shared sheets.
         */
        ArrayList all = new ArrayList(Arrays.asList(parts));
        // The dot goes last, so it sits at index parts.length in the packed list, after every
        // part.
        all.add(dot);
        sheets = Gl.pack(all);

        Log.i("DalneviaBrew", "the launch animation's parts drawn in " + (SystemClock.uptimeMillis() - t0) + " ms");
    }

    /**
     * Starts building the parts on a background thread, once.
     */
    public static synchronized void prepare (Context c) {
        // Only the first call in the process builds; later callers share the same task.
        if (coming != null) return;  //one is enough, however many activities start
        // The application context keeps the background build from holding on to the calling
        // activity.
        Context app = c.getApplicationContext();
        FutureTask f = coming = new FutureTask<>(() -> new Brew(app));
        Thread t = new Thread(f, "DalneviaBrew");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Draws part i through transform t at alpha a, skipping it when it is nearly transparent.
     */
    public final void part (Gl b, int i, Matrix t, float a) {
        // Alphas at or below 0.002 skip the draw entirely.
        if (a <= 0.002f) return;
        place(i, t);
        b.draw(tex[i], pm, a);
    }

    /**
     * Scratch matrix reused on every call, so it holds only the most recently placed part.
     */
    public final Matrix pm = new Matrix();

    /** Sets pm to t, moved to part i's box and scaled from texture pixels to design units. */
    public final void place (int i, Matrix t) {
        float[] b = BrewData.BOXES[i];
        Matrix T = pm;
        T.set(t);
        // Pre-concatenation applies the scale to a point first, then the move, then t. With 2
        // pixels per unit and a box at (42, 50), texture pixel (10, 10) maps to design point (47,
        // 55) before t.
        T.preTranslate(b[0], b[1]);
        T.preScale(1f / perUnit[i], 1f / perUnit[i]);
    }

    public final float[] pt = new float[2];

    public static float at (float[] t, PathInterpolator ip, float elapsed) {
        // Before the start this gives the from value, and after start plus length the to value.
        // For FLASK_Y at elapsed 1450 the raw progress is 0.5, eased, then scaled toward -20.
        float u = ip.getInterpolation(clamp((elapsed - t[0]) / t[1]));
        return t[2] + u * (t[3] - t[2]);
    }

    public static PathInterpolator ip (float[] t) {
        // Indices 4 to 7 are the curve's two control points, x1, y1, x2, y2.
        return new PathInterpolator(t[4], t[5], t[6], t[7]);
    }

    /** Linear interpolation over {start, length, then key, value pairs}. */
    public static float keys (float[] t, float elapsed) {
        // Keys are progress values from 0 to 1 in ascending order. With {0, 100, 0, 0, 0.5, 10, 1,
        // 0} and elapsed 25, progress 0.25 gives 5.
        float u = clamp((elapsed - t[0]) / t[1]);
        for (int i = 2; i + 3 < t.length; i += 2) {
            if (u <= t[i + 2]) {
                float span = t[i + 2] - t[i];
                // Two equal keys make a jump: the later value applies at once.
                if (span <= 0) return t[i + 3];
                return (u - t[i]) * (t[i + 3] - t[i + 1]) / span + t[i + 1];
            }
        }
        // Progress past the last key holds the last value.
        return t[t.length - 1];
    }

    public static float clamp (float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
