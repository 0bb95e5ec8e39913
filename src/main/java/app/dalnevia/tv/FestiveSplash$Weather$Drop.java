/*
 * Plain holder for one weather sprite's randomized parameters, set by Weather and read each frame
 * by drawFront.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;

/** One sky element: a falling, rising, drifting or twinkling piece. */
public final class FestiveSplash$Weather$Drop {
    public final FestiveSplash$Weather weather;

    public FestiveSplash$Weather$Drop(FestiveSplash$Weather weather) {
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
    public Gl$Tex tx;
    public boolean mirror; // the piece faces against its motion
}
