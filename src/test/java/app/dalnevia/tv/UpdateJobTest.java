/*
 * Drives the app's update flow against a mirror folder in a temporary data directory, which start
 * fills with apps.json, the package file and control.json before starting an AppHost over it. The
 * first test polls control, waits for the release event, then compares updateCheck's offer and the
 * bridge's latest field before and after the listed version code drops to the installed build. The
 * second walks updateInstall from the permission answer to a download whose content changed after
 * the check, pumping the main looper until an error event arrives, then checks that nothing stays
 * staged or open in the package installer.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checking for, announcing and installing an app update from the mirror. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The package text is plain ASCII, so its character count equals its byte count, which is what
     * the offered size is compared with.
     */
    private static final String APK = "release 61 of the app, as the mirror keeps it";
    private AppHost app;
    private File mirror;

    @Before
    public void start() throws Exception {
        ControlTest.fresh(RuntimeEnvironment.getApplication());
        // INSTALLING is a static flag, so it is cleared before each test; the install test asserts
        // it is false again after the failed download.
        Bridge.INSTALLING.set(false);
        File data = Files.createTempDirectory("update").toFile();
        mirror = new File(data, "mirror");
        mirror.mkdirs();
        release(61);
        write("DALNEVIA.apk", APK);
        write("control.json", "{\"serial\":3}");
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        app.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(mirror, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the DALNEVIA version code varies while the other entry stays at 12, so each call
     * rewrites the whole apps.json.
     */
    private void release(int code) throws Exception {
        write("apps.json", "{\"DALNEVIA\":{\"versionCode\":" + code + ",\"versionName\":\"2.9.0\",\"notes\":\"Faster rows\"},"
                + "\"DalneviaTube\":{\"versionCode\":12,\"versionName\":\"1.2\"}}");
    }

    @Test
    public void aNewerReleaseIsAnnouncedAndOfferedOnlyWhenAboveTheInstalledBuild() throws Exception {
        Control.poll(app.main);
        JSONObject announced = (JSONObject) app.awaitEvent("release", 10_000);
        assertNotNull(announced);
        assertEquals(61, announced.getLong("code"));

        JSONObject check = (JSONObject) app.call("updateCheck", "{}");
        assertTrue(check.getBoolean("configured"));
        assertEquals("2.8.6", check.getString("current"));
        JSONObject available = check.getJSONObject("available");
        assertEquals(61, available.getInt("versionCode"));
        assertEquals("2.9.0", available.getString("version"));
        assertEquals("Faster rows", available.getString("notes"));
        assertEquals(APK.length(), available.getLong("size"));
        assertEquals(61, app.main.bridge.latest.versionCode);
        // The mirror has no release of this sister app: its own failure, not an unreachable server.
        assertEquals("http 404", ((JSONObject) app.call("appStatus", "{\"app\":\"sports\"}")).getString("error"));

        // The installed build (59) is no update.
        release(59);
        check = (JSONObject) app.call("updateCheck", "{}");
        // A missing offer comes back as JSONObject.NULL rather than a Java null, while the
        // bridge's latest field is set to plain null.
        assertEquals(JSONObject.NULL, check.get("available"));
        assertEquals(null, app.main.bridge.latest);
        // Comparing the strings requires the answer to hold exactly one key, state, with the value
        // current.
        assertEquals(new JSONObject().put("state", "current").toString(), app.call("updateInstall", "{}").toString());
    }

    @Test
    public void installNeedsThePermissionAndRefusesADownloadThatDoesNotVerify() throws Exception {
        app.call("updateCheck", "{}");
        JSONObject asked = (JSONObject) app.call("updateInstall", "{}");
        assertEquals("permission", asked.getString("state"));
        assertEquals("", asked.getString("where"));

        // The user allows installs; the mirror's file has changed since the check.
        shadowOf(app.main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Upper-casing ASCII keeps the length, so the new file still matches the size from the
        // check and only its content hash differs.
        write("DALNEVIA.apk", APK.toUpperCase());
        assertEquals("started", ((JSONObject) app.call("updateInstall", "{}")).getString("state"));
        JSONObject last = null;
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop ends at the first event whose kind is error or after 30 seconds of wall time,
        // whichever comes first.
        while (System.currentTimeMillis() < deadline && (last == null || !"error".equals(last.optString("kind")))) {
            last = (JSONObject) app.awaitEvent("update", 100);
            // Lets the main thread's clock run, so posts queued behind delayed ones come through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(last);
        assertEquals("error", last.getString("kind"));
        assertEquals("The download didn't check out. Please try again.", last.getString("message"));
        // After the refused download the staged copy under cache/updates must be gone and no
        // installer session may be open.
        assertFalse(new File(new File(app.main.getCacheDir(), "updates"), "DALNEVIA-61.apk").exists());
        assertTrue(app.main.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(Bridge.INSTALLING.get());
    }
}
