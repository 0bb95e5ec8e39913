/*
 * Plain holder for one crossing character, filled once by the FestiveSplash constructor and read
 * each frame by drawFront.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;

/** One character crossing the screen along its plan's path. */
public final class FestiveSplash$Crosser {
    public final FestiveSplash splash;

    public FestiveSplash$Crosser(FestiveSplash splash) {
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
