/*
 * Runs the real start-up under Robolectric, from the Application through MainActivity. It checks
 * that the app stored itself in its static fields, resolves the launcher activity from the
 * manifest, makes StageService refuse binding so the native launch screen appears, and then builds
 * the activity. It reads the page and its script through PageClient's request interception. It
 * then sends appReady through the bridge as the page would, and checks that the cover lifts and
 * the legal notice appears. The served and get helpers build a bare GET request and read the
 * intercepted body as UTF-8 text.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start as Android runs it: DalneviaApp, then MainActivity from the launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsThePageAndItsAppReadyLiftsTheLaunchScreen() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class the manifest names, so this checks that
        // manifest entry as well as the DalneviaApp type.
        assertTrue(app instanceof DalneviaApp);
        assertSame(app, DalneviaApp.context);
        // The main process's start-up work ran.
        assertSame(app, Telemetry.appContext);

        // The launcher entry, resolved from the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // A null result would mean no activity in this package declares both MAIN and LAUNCHER.
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull(entry);
        assertEquals(MainActivity.class.getName(), entry.activityInfo.name);
        // The intent is made explicit with the resolved name, so the activity is started with the
        // same component the launcher would use.
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);

        // The stage's own process can't run here; a refused bind puts up the native launch screen.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, StageService.class));
        // setup() takes the activity through create, start, resume and visible, in that order.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // This runs the main-thread tasks posted during start-up before any fields are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(main.web);
        assertNotNull(main.bridge);
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(main.web).getLastLoadedUrl());
        assertNotNull("the launch screen shows until the page is up", main.cover);
        assertTrue(main.sound != null);

        // The page and what it loads come from the assets.
        String page = served(main, "https://appassets.androidplatform.net/index.html");
        assertTrue(page.contains("app.js"));
        String script = served(main, "https://appassets.androidplatform.net/app.js");
        assertTrue(script.contains("__dalnevia") && script.contains("appReady")
                && script.contains(MainActivity.BRIDGE_NAME));

        // The page's first request, as it makes it through the JavaScript interface.
        main.bridge.request("1", "appReady", "{}");
        // Advancing the paused clock by three seconds lets delayed main-thread work, such as
        // lifting the launch screen, run; a plain idle would run only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(main.pageUp);
        assertNull(main.splash);
        assertNull(main.cover);

        // Not yet accepted, so the legal notice follows the launch screen.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        assertTrue(shown.isShowing());
        // assertSame requires the dialog on screen to be the activity's own legalDialog instance,
        // not just any dialog.
        assertSame(main.legalDialog, shown);
        assertTrue(((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    private static String served(MainActivity main, String url) throws IOException {
        // The request goes through shouldInterceptRequest, the path the WebView takes, rather than
        // reading assets directly; a null answer means the URL wasn't intercepted.
        WebResourceResponse answer = new PageClient(main, null).shouldInterceptRequest(main.web, get(url));
        assertNotNull(answer);
        assertEquals(200, answer.getStatusCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the response stream even if the copy throws.
        try (InputStream in = answer.getData()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * This is the smallest request the interception needs: the parsed URL, a main-frame GET, no
     * redirect, no gesture and no headers.
     */
    private static WebResourceRequest get(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
