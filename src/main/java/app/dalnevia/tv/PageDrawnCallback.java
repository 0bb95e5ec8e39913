/*
 * Once the WebView reports a visual-state request complete, it waits for the next Choreographer
 * frame and then runs a MainActivity task, passing the activity, the value 2 and the go callback.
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
        String[] where = MainActivity.WHERE;
        Choreographer.getInstance().postFrameCallback(new AfterFrames(this.activity, 2, this.go));
    }
}
