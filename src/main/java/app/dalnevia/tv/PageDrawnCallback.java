/*
 * Once the WebView reports a visual-state request complete, it posts an AfterFrames that runs the
 * go callback on the second Choreographer frame.
 */
package app.dalnevia.tv;

import android.view.Choreographer;
import android.webkit.WebView;

public final class PageDrawnCallback extends WebView.VisualStateCallback {
    public final MainActivity activity;
    public final DispatchRunnable go;

    public PageDrawnCallback(MainActivity mainActivity, DispatchRunnable go) {
        this.activity = mainActivity;
        this.go = go;
    }

    public final void onComplete(long requestId) {
        Choreographer.getInstance().postFrameCallback(new AfterFrames(this.activity, 2, this.go));
    }
}
