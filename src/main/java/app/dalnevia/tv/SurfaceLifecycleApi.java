package app.dalnevia.tv;

import android.view.SurfaceView;

public abstract /* synthetic */ class SurfaceLifecycleApi {
    /**
     * Needs API 34; mode 2 ties the surface to window attachment, not visibility.
     */
    public static /* bridge */ /* synthetic */ void m(SurfaceView surfaceView) {
        surfaceView.setSurfaceLifecycle(2);
    }
}
