/*
 * Exercises the library jobs (watch progress, profiles, My List, collections, likes and the phone
 * backup) by calling page methods on a fresh AppHost and checking the JSON answers, refusals and
 * events. Each test resets the process-wide Library, writes a three-title catalog of two films and
 * a three-episode series to a temp folder, and starts the host. Some steps also use Library
 * directly, as the player does, to save or flush progress. The shared cards HARBOR and ORCHARD
 * match the two catalog films, so list, like and progress entries line up with catalog data. The
 * profile and backup tests also read the library's prefs and files to check what was stored or
 * removed.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Watch progress, profiles, My List, collections, likes and the phone backup, through the page's requests. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobTest {
    /**
     * Cards as the page sends them; runtime is in minutes (100 and 95), while saved positions are
     * in seconds.
     */
    private static final String HARBOR = "{\"id\":\"movie:tt0000101\",\"type\":\"movie\",\"imdb\":\"tt0000101\",\"title\":\"Harbor Lights\",\"year\":2019,\"runtime\":100}";
    private static final String ORCHARD = "{\"id\":\"movie:tt0000102\",\"type\":\"movie\",\"imdb\":\"tt0000102\",\"title\":\"Iron Orchard\",\"year\":2021,\"runtime\":95}";

    private AppHost app;

    @Before
    public void start() throws Exception {
        // The library is one per process; each test starts from the new app's empty store.
        Library.instance = null;
        File data = Files.createTempDirectory("library").toFile();
        Files.write(new File(data, "titles.json").toPath(), ("["
                + "{\"imdb\":\"tt0000101\",\"type\":\"movie\",\"name\":\"Harbor Lights\",\"year\":2019,\"genres\":[\"Drama\"],\"rating\":7.9,\"votes\":5000,\"released\":\"2019-03-01\",\"runtime\":100},"
                + "{\"imdb\":\"tt0000102\",\"type\":\"movie\",\"name\":\"Iron Orchard\",\"year\":2021,\"genres\":[\"Action\"],\"rating\":6.4,\"votes\":900,\"released\":\"2021-05-01\",\"runtime\":95},"
                + "{\"imdb\":\"tt0000103\",\"type\":\"series\",\"name\":\"Cold Rivers\",\"year\":2020,\"genres\":[\"Drama\"],\"rating\":8.8,\"votes\":700,\"released\":\"2020-01-01\",\"runtime\":45,"
                + "\"episodes\":[{\"season\":1,\"episode\":1,\"name\":\"Thaw\",\"released\":\"2020-01-01\"},"
                + "{\"season\":1,\"episode\":2,\"name\":\"Undertow\",\"released\":\"2020-01-08\"},"
                + "{\"season\":1,\"episode\":3,\"name\":\"Delta\",\"released\":\"2020-01-15\"}]}"
                + "]").getBytes(StandardCharsets.UTF_8));
        // Started after the singleton is cleared, so Library.get returns this app's store.
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        app.stop();
        Library.instance = null;
    }

    private JSONObject call(String method, Object args) throws Exception {
        // Every job used here answers a JSON object; args may be a String or a JSONObject, and
        // both are sent as text.
        return (JSONObject) app.call(method, args.toString());
    }

    /**
     * Returns the refusal's value as text so tests can match words in it; fails the test if the
     * call succeeds.
     */
    private String refusal(String method, Object args) throws Exception {
        try {
            app.call(method, args.toString());
        } catch (AppHost.Refused refused) {
            return String.valueOf(refused.value);
        }
        fail(method + " " + args + " was not refused");
        // fail throws, so this return is never reached.
        return null;
    }

    /**
     * Finds the entry with the given id, or returns null, which the tests use to prove an entry
     * was dropped.
     */
    private static JSONObject find(JSONArray entries, String id) {
        for (int i = 0; i < entries.length(); i++) {
            if (id.equals(entries.optJSONObject(i).optString("id"))) return entries.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void progressFillsContinueWatchingAndWatchedState() throws Exception {
        JSONObject series = call("title", "{\"type\":\"series\",\"imdb\":\"tt0000103\"}");
        JSONArray episodes = series.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
        // The series' three episodes come back in one season.
        assertEquals(3, episodes.length());
        // The player saves positions in seconds: 20 of 100 minutes, then 94% of the other film.
        Library library = Library.get(app.main);
        // Trace: 1200 of 6000 s is 20 of 100 minutes, far from the end, so Harbor stays unwatched.
        library.saveProgress(new JSONObject(HARBOR), 1200, 6000);
        // Gives Orchard a later save time, so it heads the history.
        Thread.sleep(20);
        // 5360 of 5700 is about 94%, which counts as watched and brings the position back to 0.
        library.saveProgress(new JSONObject(ORCHARD), 5360, 5700);

        JSONArray history = call("library", "{}").getJSONArray("history");
        assertEquals(2, history.length());
        assertEquals("movie:tt0000102", history.getJSONObject(0).getString("id"));
        JSONObject harbor = history.getJSONObject(1);
        assertEquals(1200, harbor.getDouble("position"), 0);
        assertFalse(harbor.getBoolean("watched"));
        JSONObject orchard = history.getJSONObject(0);
        assertTrue(orchard.getBoolean("watched"));
        assertEquals(0, orchard.getDouble("position"), 0);
        // Back from the player, the page hears which film was finished.
        NativePlaybackActivity.finishedFilm = new JSONObject(ORCHARD);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(app.main);
        android.callActivityOnResume(app.main);
        JSONObject back = (JSONObject) app.awaitEvent("resume", 5000);
        assertEquals("Iron Orchard", back.getJSONObject("finished").getString("title"));

        // Two episodes marked at once; the first listed stays ahead in the history.
        JSONArray two = new JSONArray().put(episodes.get(0)).put(episodes.get(1));
        // Marked together, episode 1 ends up ahead of episode 2.
        history = call("setWatchedAll", new JSONObject().put("episodes", two)).getJSONArray("history");
        String first = episodes.getJSONObject(0).getString("id");
        String second = episodes.getJSONObject(1).getString("id");
        assertEquals(first, history.getJSONObject(0).getString("id"));
        assertEquals(second, history.getJSONObject(1).getString("id"));
        // The duration comes from the series runtime: 45 minutes, or 2700 s.
        assertEquals(45 * 60, history.getJSONObject(0).getInt("duration"));
        // Unmarking an episode never watched makes no entry for it.
        JSONArray third = new JSONArray().put(episodes.get(2));
        history = call("setWatchedAll", new JSONObject().put("episodes", third).put("watched", false)).getJSONArray("history");
        // Still four entries: Orchard, Harbor and the two marked episodes.
        assertEquals(4, history.length());

        // Unmarking a watched episode keeps its entry, flagged unmarked.
        history = call("setWatched", new JSONObject().put("card", episodes.get(1)).put("watched", false)).getJSONArray("history");
        JSONObject unmarked = find(history, second);
        assertFalse(unmarked.getBoolean("watched"));
        assertTrue(unmarked.getBoolean("unmarked"));
        // A call without a card is refused with a message naming card.
        assertTrue(refusal("setWatched", "{\"watched\":true}").contains("card"));

        // Removing the show hides its watched episode and drops the unwatched one.
        history = call("removeProgress", "{\"id\":\"series:tt0000103\"}").getJSONArray("history");
        // Episode 1 was watched, so it stays but is dismissed; episode 2 was just unmarked, so it
        // goes.
        assertTrue(find(history, first).getBoolean("dismissed"));
        assertEquals(null, find(history, second));
        history = call("removeProgress", "{\"id\":\"movie:tt0000101\"}").getJSONArray("history");
        assertEquals(null, find(history, "movie:tt0000101"));
        // An unknown id changes nothing: Orchard and the dismissed episode remain.
        assertEquals(2, call("removeProgress", "{\"id\":\"movie:tt9999999\"}").getJSONArray("history").length());

        assertEquals(0, call("clearHistory", "{}").getJSONArray("history").length());
        // flush writes any pending progress, so the prefs check sees the cleared state, with no
        // "progress" key.
        library.flush();
        assertFalse(library.prefs.contains("progress"));
    }

    @Test
    public void profilesKeepTheirOwnLists() throws Exception {
        // The name is trimmed to Kids and a color of 22 comes back as 15; the list now holds the
        // default profile and Kids.
        JSONObject saved = call("saveProfile", "{\"profile\":{\"name\":\"  Kids \",\"color\":22}}");
        JSONArray profiles = saved.getJSONArray("list");
        assertEquals(2, profiles.length());
        JSONObject kids = profiles.getJSONObject(1);
        assertEquals("Kids", kids.getString("name"));
        assertEquals(15, kids.getInt("color"));
        String id = kids.getString("id");
        // New profile ids are p followed by eight hex digits.
        assertTrue(id.matches("p[0-9a-f]{8}"));
        assertTrue(refusal("saveProfile", "{\"profile\":{\"name\":\"   \"}}").contains("name"));
        // Saving with an existing id renames that profile instead of adding another.
        assertEquals("Little ones", call("saveProfile", new JSONObject().put("profile",
                new JSONObject().put("id", id).put("name", "Little ones").put("color", 3)))
                .getJSONArray("list").getJSONObject(1).getString("name"));

        // The card goes into the current profile's list, which is the default one.
        assertTrue(call("toggleList", new JSONObject().put("card", new JSONObject(HARBOR))).getBoolean("inList"));
        // Progress still waiting for its write is stored under the profile it was watched on.
        Library library = Library.get(app.main);
        // Saved just before the switch, while its write may still be pending.
        library.saveProgress(new JSONObject(HARBOR), 600, 6000);
        JSONObject theirs = call("selectProfile", new JSONObject().put("id", id));
        assertEquals("Little ones", theirs.getJSONObject("profile").getString("name"));
        // Kids starts with an empty list and an empty history.
        assertEquals(0, theirs.getJSONArray("list").length());
        assertEquals(0, theirs.getJSONArray("history").length());
        // The pending progress lands in the prefs "progress" key and is not moved to Kids.
        assertTrue(library.prefs.getString("progress", "").contains("Harbor Lights"));
        // Orchard goes into Kids' list only.
        call("toggleList", new JSONObject().put("card", new JSONObject(ORCHARD)));
        // An id that was never saved is refused as no longer existing.
        assertTrue(refusal("selectProfile", "{\"id\":\"p00000000\"}").contains("no longer exists"));

        JSONObject mine = call("selectProfile", "{\"id\":\"main\"}");
        // Back on main: Harbor alone in the list, and its 600 s position in the history.
        assertEquals(1, mine.getJSONArray("list").length());
        assertEquals(600, mine.getJSONArray("history").getJSONObject(0).getDouble("position"), 0);
        assertEquals("movie:tt0000101", mine.getJSONArray("list").getJSONObject(0).getString("id"));

        // Deleting drops the profile's keys and its similar-title files.
        File similar = new File(Similar.folder(app.main), id + ".json");
        File other = new File(Similar.folder(app.main), "main.json");
        Files.write(similar.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(other.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // The main profile is refused.
        assertTrue(refusal("deleteProfile", "{\"id\":\"main\"}").contains("can't be removed"));
        assertEquals(1, call("deleteProfile", new JSONObject().put("id", id)).getJSONArray("list").length());
        // The Kids list key, list@ plus the id, is gone from prefs.
        assertFalse(library.prefs.contains("list@" + id));
        assertFalse(similar.exists());
        assertTrue(other.exists());
    }

    @Test
    public void myListCollectionsAndLikes() throws Exception {
        JSONObject harbor = new JSONObject(HARBOR);
        JSONObject orchard = new JSONObject(ORCHARD);
        call("toggleList", new JSONObject().put("card", harbor));
        call("toggleList", new JSONObject().put("card", orchard));
        JSONArray list = call("library", "{}").getJSONArray("list");
        // Newest first: Orchard, added last, comes first.
        assertEquals("movie:tt0000102", list.getJSONObject(0).getString("id"));
        assertEquals("Harbor Lights", list.getJSONObject(1).getString("title"));
        // A second toggle removes Harbor and reports inList false.
        assertFalse(call("toggleList", new JSONObject().put("card", harbor)).getBoolean("inList"));
        assertEquals(1, call("library", "{}").getJSONArray("list").length());

        // A list add is a quiet like: not shown, and the title may still be asked about once.
        assertEquals(0, call("library", "{}").getJSONObject("likes").length());
        // likeAsk answers true the first time for a title and false after that.
        assertEquals(true, app.call("likeAsk", "{\"id\":\"movie:tt0000102\"}"));
        assertEquals(false, app.call("likeAsk", "{\"id\":\"movie:tt0000102\"}"));
        assertEquals(2.0, ((Number) app.call("setLike", new JSONObject().put("card", harbor).put("value", 2).toString())).doubleValue(), 0);
        assertEquals(-2.0, ((Number) app.call("setLike", new JSONObject().put("card", orchard).put("value", -2).toString())).doubleValue(), 0);
        JSONObject likes = call("library", "{}").getJSONObject("likes");
        assertEquals(2.0, likes.getDouble("movie:tt0000101"), 0);
        assertEquals(-2.0, likes.getDouble("movie:tt0000102"), 0);
        // Once a like is set, the title is not asked about again.
        assertEquals(false, app.call("likeAsk", "{\"id\":\"movie:tt0000101\"}"));
        // Sending the same value again clears the like and answers 0.
        assertEquals(0.0, ((Number) app.call("setLike", new JSONObject().put("card", harbor).put("value", 2).toString())).doubleValue(), 0);
        assertFalse(call("library", "{}").getJSONObject("likes").has("movie:tt0000101"));
        assertTrue(refusal("setLike", new JSONObject().put("card", harbor).put("value", 3)).contains("Unknown choice"));

        call("toggleCollection", "{\"id\":\"noir-classics\"}");
        JSONArray collections = call("toggleCollection", "{\"id\":\"space-age\"}").getJSONArray("collections");
        // Newest first again: space-age ahead of noir-classics.
        assertEquals("[\"space-age\",\"noir-classics\"]", collections.toString());
        // Ids must match a known collection exactly; the display form is refused.
        assertTrue(refusal("toggleCollection", "{\"id\":\"Noir Classics\"}").contains("Unknown collection"));
        // Toggling an id that is present removes it.
        assertEquals("[\"space-age\"]", call("toggleCollection", "{\"id\":\"noir-classics\"}").getJSONArray("collections").toString());

        assertEquals(0, call("clearList", "{}").getJSONArray("list").length());
    }

    @Test
    public void backupGoesToAPhoneAndOnlyABackupComesBack() throws Exception {
        call("toggleList", new JSONObject().put("card", new JSONObject(HARBOR)));
        // seek_step and max_resolution are set here to show which settings a backup carries.
        call("setPref", "{\"key\":\"seek_step\",\"value\":\"30\"}");
        call("setPref", "{\"key\":\"max_resolution\",\"value\":\"720\"}");
        JSONObject pair = call("backupPair", "{}");
        String url = pair.getString("url");
        String refused;
        // An empty url means no pairing server was started.
        if (url.isEmpty()) {
            // No private LAN address to bind here (a test's own network has only loopback): the
            // page is told no pairing started, and the restore below runs the pairing's handler.
            assertFalse(pair.has("qr"));
            assertEquals(null, app.main.bridge.pairing);
            BridgeHandler restore = new BridgeHandler(app.main.bridge, 1);
            try {
                // accept throws IllegalArgumentException for a rejected value and returns the
                // page's message for an accepted one.
                restore.accept("{\"dalnevia\":\"settings\",\"library\":{}}");
                refused = null;
            } catch (IllegalArgumentException e) {
                refused = e.getMessage();
            }
            // A value marked settings instead of backup is rejected, and the list stays as it was.
            assertTrue(String.valueOf(refused).contains("isn't an DALNEVIA backup"));
            assertEquals(1, call("library", "{}").getJSONArray("list").length());
            // The other backup is accepted and replaces the list.
            assertEquals("Backup restored", restore.accept(otherBackup()));
        } else {
            // The address is an IPv4 host and port with a 32-hex-digit path token, and a QR code
            // of it comes as SVG.
            assertTrue(url.matches("http://[0-9.]+:\\d+/[0-9a-f]{32}"));
            assertTrue(pair.getString("qr").startsWith("<svg"));
            // Fetching the backup file under the token shows what leaves the TV: the list and
            // seek_step, but not max_resolution.
            JSONObject backup = new JSONObject(http(url + "/dalnevia-backup.json", null));
            assertEquals("backup", backup.getString("dalnevia"));
            assertTrue(backup.getJSONObject("library").getString("list").contains("Harbor Lights"));
            assertEquals("30", backup.getJSONObject("settings").getString("seek_step"));
            assertFalse(backup.getJSONObject("settings").has("max_resolution"));
            String page = http(url, "{\"dalnevia\":\"settings\",\"library\":{}}");
            // The refusal is shown as HTML, with the apostrophe escaped.
            assertTrue(page.contains("isn&#39;t an DALNEVIA backup"));
            assertEquals(1, call("library", "{}").getJSONArray("list").length());
            assertTrue(http(url, otherBackup()).contains("Backup restored"));
            // A good restore ends the pairing with a pairingDone event, and the earlier download
            // raised backupSent.
            assertTrue(app.awaitEvent("pairingDone", 5000) != null);
            assertFalse(app.events("backupSent").isEmpty());
        }
        // Both branches end the same way: the list is Orchard alone, from the restored backup.
        JSONArray list = call("library", "{}").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("movie:tt0000102", list.getJSONObject(0).getString("id"));
        JSONObject prefs = call("prefs", "{}");
        // seek_step takes the backup's 5 in place of the 30 set above.
        assertEquals("5", prefs.getString("seek_step"));
        // Only portable settings travel; this TV's picture limit stays.
        assertEquals("720", prefs.getString("max_resolution"));
    }

    private static String otherBackup() throws Exception {
        // addedAt 1 gives the restored entry a time; the list goes into library as a JSON string,
        // in the same form the downloaded backup holds it.
        JSONArray list = new JSONArray().put(new JSONObject(ORCHARD).put("addedAt", 1));
        return new JSONObject().put("dalnevia", "backup").put("version", 1)
                .put("library", new JSONObject().put("list", list.toString()))
                .put("settings", new JSONObject().put("seek_step", "5").put("max_resolution", "2160"))
                .toString();
    }

    /** GETs the address, or POSTs the value as the phone page's form does. */
    private static String http(String address, String value) throws Exception {
        // Timeouts of 5 s to connect and 10 s to read keep a dead server from hanging the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (value != null) {
            // The value is URL-encoded as the form's value field.
            byte[] form = ("value=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body length is known in advance, so it is sent in fixed-length mode.
            connection.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
