/*
 * Acts as the WebView client for MainActivity. Requests to the app-assets origin are served from a
 * fixed copy listed by the SyncLibrary or else from bundled assets, and navigation to any other
 * origin is blocked. When a renderer goes away, it records why, drops the fixed files if the
 * current page never came up, and calls dropWeb on the activity. It reads and writes the
 * activity's web, inView, pageFixes and pageUp state.
 */
package app.dalnevia.tv;

import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public final class PageClient extends WebViewClient {
    public final MainActivity activity;
    public final SyncLibrary fixes;

    public PageClient(MainActivity activity, SyncLibrary syncLibrary) {
        this.activity = activity;
        this.fixes = syncLibrary;
    }

    public final boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail renderProcessGoneDetail) {
        if (HolidayPerf.used) {
            HolidayPerf.post(new Ui.UiLambda1(11, "webEngine"));
        }
        boolean didCrash = Build.VERSION.SDK_INT >= 26 && renderProcessGoneDetail.didCrash();
        Telemetry.count("web.gone");
        Telemetry.count("web.gone." + (this.activity.inView ? "inView" : "away") + (didCrash ? ".crash" : ""));
        Recent.note("gone", (this.activity.inView ? "in view" : "away") + (didCrash ? ", crashed" : ""));
        Telemetry.run(new MetaTasks(13));
        // A loss from a WebView that is no longer the activity's current one is only counted;
        // returning true tells the WebView the app handled the loss.
        if (view != this.activity.web) {
            return true;
        }
        // before API 26 a crash can't be told apart, so a loss while in view counts
        if (Build.VERSION.SDK_INT < 26 ? this.activity.inView : didCrash) {
            // Fixed files that were in use while the page had not come up are passed to WebFix.bad
            // with reason gone and then cleared, so this happens once per set.
            if (this.activity.pageFixes != null && !this.activity.pageUp) {
                WebFix.bad(this.activity, this.activity.pageFixes, "gone");
                this.activity.pageFixes = null;
            }
        }
        this.activity.dropWeb();
        // dropWeb runs for every loss of the current view, but the follow-up task is posted to
        // root only while the activity is in view.
        if (this.activity.inView) {
            this.activity.root.post(new MainActivityTask(this.activity, 12));
        }
        return true;
    }

    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        // Only an exact https scheme and appassets.androidplatform.net host are served here;
        // returning null lets the WebView load every other request itself.
        if (!"https://appassets.androidplatform.net".equals(url.getScheme() + "://" + url.getHost())) {
            return null;
        }
        String path = url.getPath();
        if (path == null || path.equals("/") || path.isEmpty()) {
            path = "/index.html";
        }
        // A path with ".." gets an empty 404 before any file or asset lookup, so relative segments
        // never reach either one.
        if (path.contains("..")) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", new HashMap(), new ByteArrayInputStream(new byte[0]));
        }
        // Only successful responses carry Cache-Control no-store; both 404 responses send empty
        // headers.
        HashMap headers = new HashMap();
        headers.put("Cache-Control", "no-store");
        SyncLibrary syncLibrary = this.fixes;
        try {
            String relative = "";
            InputStream body = null;
            // a fixed copy of the file wins over the bundled asset
            if (syncLibrary != null) {
                // The leading slash is stripped to match the changed set, so /js/app.js is looked
                // up as js/app.js under the keys directory.
                if (path.startsWith("/")) {
                    relative = path.substring(1);
                }
                if (((Set) syncLibrary.changed).contains(relative)) {
                    // If the fixed copy can't be opened, the error is swallowed and the bundled
                    // asset is used instead.
                    try {
                        body = new FileInputStream(new File((File) syncLibrary.keys, relative));
                    } catch (IOException ignored) {
                    }
                }
            }
            if (body == null) {
                // Assets live under web, so /index.html reads web/index.html; a missing asset
                // throws IOException and becomes the 404 below.
                body = this.activity.getAssets().open("web" + path);
            }
            String mime = MainActivity.mime(path);
            // Fonts get no text encoding and everything else gets utf-8; the open stream is passed
            // to the WebView to read.
            return new WebResourceResponse(mime, mime.startsWith("font/") ? null : "utf-8", 200, "OK", headers, body);
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", new HashMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Returns true, which cancels the load, for any URL outside the app-assets origin, so the page
     * can only navigate within it.
     */
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        return !"https://appassets.androidplatform.net".equals(webResourceRequest.getUrl().getScheme() + "://" + webResourceRequest.getUrl().getHost());
    }
}
