/*
 * Plain holder for the rising figure's bitmaps and pixel geometry, filled by the FestiveSplash
 * constructor.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;

/**
 * A figure rising from behind a mound, clipped to its mask rect
 * (hx, hy, hw, hh), with an optional shadow.
 */
public final class FestiveSplash$Riser {
    public final FestiveSplash splash;

    public FestiveSplash$Riser(FestiveSplash splash) {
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
