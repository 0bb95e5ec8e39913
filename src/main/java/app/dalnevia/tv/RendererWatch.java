/*
 * Watches the WebView renderer. When the activity's current view stops responding before its page
 * has come up, and fixed files are loaded or pageRemade is set, it passes the fixes to WebFix.bad
 * with reason stuck. It then clears pageRemade, counts the event and hands the renderer to a
 * helper. Responsive callbacks do nothing.
 */
package app.dalnevia.tv;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

public final class RendererWatch extends WebViewRenderProcessClient {
    public final MainActivity activity;

    public RendererWatch(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onRenderProcessUnresponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
        if (webView != this.activity.web || this.activity.pageUp || (this.activity.pageFixes == null && !this.activity.pageRemade)) {
            return;
        }
        Log.w("DalneviaMain", "page stuck before it came up: its renderer is ended");
        if (this.activity.pageFixes != null) {
            WebFix.bad(this.activity, this.activity.pageFixes, "stuck");
            this.activity.pageFixes = null;
        }
        this.activity.pageRemade = false;
        Telemetry.count("webfix.stuck");
        if (webViewRenderProcess != null) {
            // The helper is called only when the system supplied a renderer object.
            Api29Processes.INSTANCE.terminate(webViewRenderProcess);
        }
    }

    public final void onRenderProcessResponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
    }
}
