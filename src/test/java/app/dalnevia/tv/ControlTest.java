/*
 * Checks Control's rule matching for build, API, make, model, device, percent and tv id, and the
 * order in which patches layer over a document. It also covers which serials are wanted or taken,
 * validation of the stats address, expiry of test documents, and how WebFix.files validates a web
 * section. Control keeps its state in statics, so fresh clears them and reloads the shipped
 * document before and after each test. ControlJobTest calls fresh too.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Control's patch rules, serials, the expiry of test documents and the web section's file list. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private Context context;

    /** Control keeps its state in statics; each test starts from the shipped document alone. */
    static void fresh(Context context) {
        Control.app = null;
        Control.test = null;
        Control.now = new JSONObject();
        Control.live = new JSONObject();
        Control.shipped = new JSONObject();
        Control.content = new JSONObject();
        Control.contentKey = "";
        Control.bakedOnly = false;
        Control.releaseSeen = 0;
        Control.failedSaid = 0;
        Control.failedAt = 0;
        Control.mainMisses = 0;
        Control.phone = null;
        Recs.tv = null;
        // load runs last so it rebuilds from the cleared fields and the shipped document rather
        // than from a previous test's state.
        Control.load(context);
    }

    @Before
    public void load() {
        context = RuntimeEnvironment.getApplication();
        fresh(context);
    }

    /** Leaves the shipped document in force for the tests that follow. */
    @After
    public void unload() {
        fresh(context);
    }

    private static JSONObject when(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void buildAndApiRulesCompareWithThisBuildAndTheSystem() throws Exception {
        // The rules are built around the SDK level Robolectric runs with, not fixed numbers, so
        // they stay valid under any configured level.
        int api = Build.VERSION.SDK_INT;
        // Both bounds are inclusive, since min and max of 59 match build 59.
        assertTrue(Control.matches(when("{\"minBuild\":59,\"maxBuild\":59}")));
        assertFalse(Control.matches(when("{\"minBuild\":60}")));
        assertFalse(Control.matches(when("{\"maxBuild\":58}")));
        assertTrue(Control.matches(when("{\"minApi\":" + api + ",\"maxApi\":" + api + "}")));
        assertFalse(Control.matches(when("{\"minApi\":" + (api + 1) + "}")));
        assertFalse(Control.matches(when("{\"maxApi\":" + (api - 1) + "}")));
        // Every condition must hold.
        assertFalse(Control.matches(when("{\"minBuild\":59,\"minApi\":" + (api + 1) + "}")));
    }

    @Test
    public void makeModelAndDeviceMatchAnyCaseAndAnyListEntry() throws Exception {
        // The letter case differs from Build's values and the model is a list, which shows the
        // comparison ignores case and matches any entry in the list.
        JSONObject rule = new JSONObject().put("make", Build.MANUFACTURER.toUpperCase())
                .put("model", new JSONArray().put("Other Box").put(Build.MODEL.toLowerCase()))
                .put("device", Build.DEVICE);
        assertTrue(Control.matches(rule));
        assertFalse(Control.matches(new JSONObject().put("make", "Nobody")));
        assertFalse(Control.matches(new JSONObject().put("model", new JSONArray().put("Other Box"))));
        assertFalse(Control.matches(new JSONObject().put("device", Build.DEVICE + "x")));
    }

    @Test
    public void percentRulesUseTheDevicesKeptBucketAndTvsItsTelemetryId() throws Exception {
        // With the bucket at 30.2, a percent of 25 fails and 30.2 also fails, while 31 passes. A
        // rule therefore matches only when the bucket is below the percent.
        context.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE).edit().putFloat("bucket", 30.2f).commit();
        assertFalse(Control.matches(when("{\"percent\":25}")));
        assertFalse(Control.matches(when("{\"percent\":30.2}")));
        assertTrue(Control.matches(when("{\"percent\":31}")));
        // A device without a bucket draws one once and keeps it.
        context.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the preferences leaves no bucket. The first percent rule draws one and stores
        // it, and a second call gives the same answer.
        boolean first = Control.matches(when("{\"percent\":50}"));
        float drawn = context.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE).getFloat("bucket", -1f);
        // The drawn bucket lies in 0 inclusive to 100 exclusive.
        assertTrue(drawn >= 0f && drawn < 100f);
        assertEquals(first, Control.matches(when("{\"percent\":50}")));

        String tv = Telemetry.id();
        // A tvs list matches when any entry equals this TV's telemetry id.
        assertTrue(Control.matches(new JSONObject().put("tvs", new JSONArray().put("0000000000000000").put(tv))));
        assertFalse(Control.matches(new JSONObject().put("tvs", "0000000000000000")));
    }

    @Test
    public void patchesApplyInOrderWhenTheirRulesMatch() throws Exception {
        // There are three patches. The first has no when and applies. The second needs build 60
        // and is skipped. The third caps the build at 59 and applies.
        JSONObject top = new JSONObject("{\"serial\":4,\"off\":[\"eztv\"],\"tune\":{\"rows\":3,\"speed\":2},"
                + "\"patches\":["
                + "{\"name\":\"all\",\"tune\":{\"rows\":5},\"off\":[\"nyaa\"]},"
                + "{\"when\":{\"minBuild\":60},\"tune\":{\"rows\":9}},"
                + "{\"when\":{\"maxBuild\":59},\"flags\":{\"trailers\":false}}]}");
        Control.apply(top);
        // A patch without a name is recorded by its 1-based position, so the third one shows as
        // patch 3.
        assertEquals(new JSONArray().put("all").put("patch 3").toString(), Control.live.getJSONArray("applied").toString());
        // Nested objects merge, off lists add up, and the skipped patch leaves no trace.
        assertEquals(5, Control.tune("rows", 0L, 0L, 100L));
        assertEquals(2, Control.tune("speed", 0L, 0L, 100L));
        assertTrue(Control.off.contains("eztv") && Control.off.contains("nyaa"));
        assertFalse(Control.flag("trailers"));
        // A flag that no patch sets still reads true.
        assertTrue(Control.flag("sync"));
        // The shipped base stays underneath: its stats address and poll time are still read.
        assertEquals("https://stats.example/t/", Control.statsUrl());
        // pollSeconds 30 still comes from the shipped document because the applied one does not
        // set it. The patches list itself is not kept in live.
        assertEquals(30, Control.live.getInt("pollSeconds"));
        assertFalse(Control.live.has("patches"));
    }

    @Test
    public void onlyNewerSerialsAreWantedAndTakenAndTestDocumentsNever() throws Exception {
        // After serial 5 is applied, only a higher serial is wanted.
        Control.apply(new JSONObject().put("serial", 5));
        assertFalse(Control.wanted(4));
        assertFalse(Control.wanted(5));
        assertTrue(Control.wanted(6));
        byte[] raw = "{}".getBytes(StandardCharsets.UTF_8);
        // take refuses a copy of the same serial. It also refuses a test document even with the
        // higher serial 9, so the serial stays 5.
        assertFalse(Control.take(context, new JSONObject().put("serial", 5), raw, false));
        assertFalse(Control.take(context, new JSONObject().put("serial", 9).put("test", true), raw, false));
        assertEquals(5, Control.serial());
        // The shipped copy alone may be replaced once by a fetched copy of the same serial.
        Control.bakedOnly = true;
        assertTrue(Control.wanted(5));
        assertFalse(Control.wanted(4));
    }

    @Test
    public void statsAddressMustBeHttpsWithASlashAndOffStopsTelemetry() throws Exception {
        // An https address ending in a slash is taken. The http address and the address without a
        // trailing slash each fall back to the shipped one.
        Control.apply(new JSONObject("{\"stats\":{\"url\":\"https://collect.example/v2/\"}}"));
        assertEquals("https://collect.example/v2/", Control.statsUrl());
        Control.apply(new JSONObject("{\"stats\":{\"url\":\"http://collect.example/v2/\"}}"));
        assertEquals("https://stats.example/t/", Control.statsUrl());
        Control.apply(new JSONObject("{\"stats\":{\"url\":\"https://collect.example/v2\"}}"));
        assertEquals("https://stats.example/t/", Control.statsUrl());
        // With stats off there is no address, and Telemetry.live queues nothing into the emptied
        // queue.
        Control.apply(new JSONObject("{\"stats\":{\"off\":true}}"));
        assertNull(Control.statsUrl());
        Telemetry.liveQueue = new JSONArray();
        Telemetry.live(Telemetry.of("type", "hello"));
        assertEquals(0, Telemetry.liveQueue.length());
    }

    @Test
    public void anExpiredTestDocumentIsEndedBeforeAnyoneReadsIt() throws Exception {
        // until is one hour ahead, so the 64 zero-byte signature alone causes the refusal.
        byte[] file = ("{\"test\":true,\"until\":" + (System.currentTimeMillis() + 3_600_000L) + "}").getBytes(StandardCharsets.UTF_8);
        // Not signed with the key: refused whatever it says.
        assertNull(Control.checkTest(file, new byte[64]));
        // test gives the refusal reason as text where checkTest gives null.
        assertEquals("not signed with DALNEVIA's key, or its time is up", Control.test(file, new byte[64]));
        // A test taken earlier whose time is up is dropped, with its settings.
        Control.test = new JSONObject().put("test", true).put("label", "rows")
                .put("until", System.currentTimeMillis() - 1000).put("tune", new JSONObject().put("rows", 7));
        // Re-applying the current document layers the test on top, so rows reads 7 until something
        // checks its expiry.
        Control.apply(Control.now);
        assertEquals(7, Control.tune("rows", 0L, 0L, 100L));
        // hello finds the time is up and drops the test. After that testing is null, until is 0,
        // rows falls back to 0 and live has no testing entry.
        JSONObject hello = Control.hello();
        assertEquals(JSONObject.NULL, hello.get("testing"));
        assertEquals(0, hello.getLong("until"));
        assertNull(Control.test);
        assertEquals(0, Control.tune("rows", 0L, 0L, 100L));
        assertFalse(Control.live.has("testing"));
    }

    @Test
    public void theWebSectionNamesOnlyPinnedFilesInsideItsOwnFolder() throws Exception {
        // The pin is 64 hex digits in upper case. The set stores it lower-cased, and a lower-case
        // pin is taken as well.
        String pin = "AB" + "0".repeat(62);
        JSONObject files = new JSONObject().put("app.js", pin).put("css/rows.css", pin.toLowerCase());
        TreeMap<String, String> set = WebFix.files(new JSONObject().put("build", 59).put("files", files));
        assertEquals(2, set.size());
        assertEquals(pin.toLowerCase(), set.get("app.js"));
        // The build must be a number equal to this build's 59. Either a string or 58 makes the
        // whole section invalid.
        assertNull(WebFix.files(new JSONObject().put("build", "59").put("files", files)));
        assertNull(WebFix.files(new JSONObject().put("build", 58).put("files", files)));
        // Each of these paths has a parent step, a leading slash, a dot or empty segment, a
        // trailing slash or a space. Adding any one of them to otherwise valid files voids the
        // whole set.
        for (String path : new String[]{"../app.js", "/app.js", "css/./rows.css", "css//rows.css", "css/", "a b.js"}) {
            assertNull(path, WebFix.files(new JSONObject().put("build", 59).put("files", new JSONObject(files.toString()).put(path, pin))));
        }
        // A pin that is not 64 hex digits also voids the set.
        assertNull(WebFix.files(new JSONObject().put("build", 59).put("files", new JSONObject().put("app.js", "abc"))));
    }
}
