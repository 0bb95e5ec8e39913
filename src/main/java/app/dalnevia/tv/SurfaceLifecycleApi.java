/*
 * Sets a SurfaceView's surface lifecycle to follow the view's window attachment.
 */
package app.dalnevia.tv;

import android.view.SurfaceView;

public abstract class SurfaceLifecycleApi {
    public static void followAttachment(SurfaceView surfaceView) {
        surfaceView.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
    }
}
