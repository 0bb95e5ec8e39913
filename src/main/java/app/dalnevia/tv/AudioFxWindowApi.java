/*
 * Lets a window's layout extend into display cutouts on the short edges; its other two methods are
 * empty.
 */
package app.dalnevia.tv;

import android.view.WindowManager;

public abstract class AudioFxWindowApi {
    public static void setCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void init() {
    }

    public static void nextBand() {
    }
}
