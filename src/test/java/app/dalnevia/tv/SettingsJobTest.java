/*
 * Exercises the settings calls of an AppHost started on a temporary catalog of two titles. It
 * covers reading and changing preferences, and the forced and default values a control document
 * lays over them. It also covers the connection and decoder sizing shown by the device call.
 * Control.force and Control.defaults are static, so stop() resets them before the next test.
 * Sizing readings go through CatalogClient directly, with decode limits written straight into its
 * stored preferences.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, the control document's overlay on them, and connection and decoder sizing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * The sizing text when nothing has been measured, and its prefix once something has.
     */
    private static final String PLAIN = "Checks your internet speed as each film starts";
    private AppHost app;

    @Before
    public void start() throws Exception {
        File data = Files.createTempDirectory("settings").toFile();
        // A temporary data folder holding a titles.json of two films, handed to AppHost.start.
        Files.write(new File(data, "titles.json").toPath(), ("["
                + "{\"imdb\":\"tt0000101\",\"type\":\"movie\",\"name\":\"Harbor Lights\",\"year\":2019,\"genres\":[\"Drama\"],\"rating\":7.9,\"votes\":5000,\"released\":\"2019-03-01\"},"
                + "{\"imdb\":\"tt0000102\",\"type\":\"movie\",\"name\":\"Iron Orchard\",\"year\":2021,\"genres\":[\"Action\"],\"rating\":6.4,\"votes\":900,\"released\":\"2021-05-01\"}"
                + "]").getBytes(StandardCharsets.UTF_8));
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        // Both are static and would otherwise carry into the next test's prefs.
        Control.force = new JSONObject();
        Control.defaults = new JSONObject();
        app.stop();
    }

    /**
     * Sends one key and value and returns the full preferences object the call replies with.
     */
    private JSONObject setPref(String key, Object value) throws Exception {
        return (JSONObject) app.call("setPref", new JSONObject().put("key", key).put("value", value).toString());
    }

    @Test
    public void settingsChangeByKeyAndHousekeepingRuns() throws Exception {
        JSONObject before = (JSONObject) app.call("prefs", "{}");
        assertEquals("auto", before.getString("source_mode"));
        assertEquals("10", before.getString("seek_step"));
        assertTrue(before.getBoolean("subtitles"));

        assertEquals("ask", setPref("source_mode", "ask").getString("source_mode"));
        // Numbers are stored and returned as strings.
        assertEquals("30", setPref("seek_step", 30).getString("seek_step"));
        // The string "false" is read as a boolean.
        assertFalse(setPref("subtitles", "false").getBoolean("subtitles"));
        // Not a setting, and one the page may not turn off: nothing changes.
        JSONObject now = setPref("colour", "teal");
        assertFalse(now.has("colour"));
        assertTrue(setPref("share_stats", false).getBoolean("share_stats"));
        assertEquals("ask", now.getString("source_mode"));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // "always" sets the keep-screen-on flag on the window, and "playing" clears it while
        // nothing plays. Idling lets each change apply before the flags are read.
        setPref("keep_awake", "always");
        app.idle(100);
        assertTrue((app.main.getWindow().getAttributes().flags & keepOn) != 0);
        setPref("keep_awake", "playing");
        app.idle(100);
        assertEquals(0, app.main.getWindow().getAttributes().flags & keepOn);

        SharedPreferences stored = app.main.getSharedPreferences("dalnevia_preferences", 0);
        // devMode flips the stored flag and returns the new value: true, then false.
        assertEquals(true, app.call("devMode", "{}"));
        assertTrue(stored.getBoolean("dev_mode", false));
        assertEquals(false, app.call("devMode", "{}"));

        // A catalog row leaves a copy in the meta cache; clearCache empties it and the WebView's.
        app.call("catalog", "{\"type\":\"movie\",\"id\":\"top\"}");
        File cache = app.main.bridge.meta.dir;
        assertTrue(cache.list().length > 0);
        assertEquals(true, app.call("clearCache", "{}"));
        app.idle(100);
        assertEquals(0, cache.list().length);
        // Robolectric's shadow records that the WebView's cache was cleared.
        assertTrue(shadowOf(app.main.bridge.web).wasClearCacheCalled());
    }

    @Test
    public void controlForcesAndDefaultsOverlayTheUsersChoices() throws Exception {
        // What a signed control document's settings section sets once applied.
        Control.force = new JSONObject("{\"source_mode\":\"pick\",\"autoplay_next\":\"no\"}");
        Control.defaults = new JSONObject("{\"seek_step\":20,\"subtitles\":false}");
        JSONObject prefs = (JSONObject) app.call("prefs", "{}");
        // Forced values win over the user's, and defaults fill in where the user set nothing.
        assertEquals("pick", prefs.getString("source_mode"));
        assertEquals("20", prefs.getString("seek_step"));
        assertFalse(prefs.getBoolean("subtitles"));
        // A forced value of the wrong kind is passed over.
        assertTrue(prefs.getBoolean("autoplay_next"));

        // A forced key keeps its forced value even after setPref, while a default gives way to the
        // user's choice.
        assertEquals("pick", setPref("source_mode", "auto").getString("source_mode"));
        assertEquals("5", setPref("seek_step", "5").getString("seek_step"));
        assertTrue(setPref("subtitles", true).getBoolean("subtitles"));
    }

    @Test
    public void deviceReportsSizingUntilItIsForgotten() throws Exception {
        CatalogClient prefs = app.main.bridge.prefs;
        // As the player records them: two line readings, then a source this TV couldn't decode.
        assertTrue(prefs.noteLine(24.0, true, false));
        assertTrue(prefs.noteLine(18.0, false, false));
        assertFalse(prefs.noteLine(Double.NaN, true, false));
        // The credentials field holds a SharedPreferences here, where the limits are written
        // together with their timestamp.
        SharedPreferences stored = (SharedPreferences) prefs.credentials;
        String tier = PlaybackPreferences.decodeKey(2160, "HEVC");
        stored.edit().putLong("decode_limits_at", System.currentTimeMillis())
                .putString("decode_limits", new JSONObject(Collections.singletonMap(tier, 30.0)).toString()).commit();

        JSONObject device = (JSONObject) app.call("device", "{}");
        assertEquals("2.8.6", device.getString("version"));
        assertEquals(59, device.getInt("build"));
        DeviceCapabilities capabilities = new DeviceCapabilities(app.main);
        assertEquals(capabilities.summary(), device.getString("capabilities"));
        assertEquals(capabilities.hevc, device.getBoolean("hevc"));
        String sizing = device.getString("sizing");
        // The second reading, 18 with a false flag, counts as the last film and is called
        // unsteady.
        assertTrue(sizing, sizing.startsWith(PLAIN + " · last film: about 18 Mbps, unsteady · this "));
        assertTrue(sizing, sizing.endsWith(" has trouble with 4K HEVC sources over about 30 Mbps"));

        setPref("max_resolution", "1080");
        PlaybackPreferences playback = prefs.playbackPreferences();
        assertEquals(1080, playback.maxResolution);
        // 21 is the mean of the two readings: (24 + 18) / 2.
        assertEquals(21.0, playback.connectionMbps, 0.001);
        assertFalse(playback.connectionSteady);
        assertEquals(30.0, playback.decodeLimits.get(tier), 0);
        // An unreadable limit means no limit.
        assertEquals("2160", setPref("max_resolution", "best").getString("max_resolution"));

        // Forgetting clears both the readings and the decode limits.
        setPref("forget_sizing", true);
        assertEquals(PLAIN, ((JSONObject) app.call("device", "{}")).getString("sizing"));
        playback = prefs.playbackPreferences();
        assertEquals(0, playback.connectionMbps, 0);
        assertTrue(playback.decodeLimits.isEmpty());
        // Limits older than a week are no longer believed.
        stored.edit().putLong("decode_limits_at", System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
                .putString("decode_limits", "{\"1080/H.264\":12}").commit();
        assertTrue(prefs.decodeLimits().isEmpty());
    }
}
