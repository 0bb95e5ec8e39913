/*
 * Checks Meta's catalog and title rules through a running AppHost: rows drop future releases, fall
 * back to a stale cached copy when the main host is down, and pause asking after repeated gateway
 * failures; title details fall back to a second server; episode feeds are grouped by season with
 * dates shifted. Each catalog test writes a small titles.json, resets the outage state and clears
 * the in-memory copies before starting the host, because both outlive a single test. Episode
 * grouping is tested by calling Meta.details directly on a hand-built feed.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Meta's rules under the catalog jobs: future releases, stale copies, the outage pause, the backup server, episodes. */
@RunWith(RobolectricTestRunner.class)
public class MetaTest {
    /**
     * A catalog request for the Noir genre row of films.
     */
    private static final String NOIR = "{\"type\":\"movie\",\"id\":\"top\",\"genre\":\"Noir\"}";
    private AppHost app;

    /**
     * Writes four Noir films: one with a future release date, one with no release date and two
     * released ones; single quotes are swapped for double quotes to form valid JSON.
     */
    private void start() throws Exception {
        File data = Files.createTempDirectory("meta").toFile();
        Files.write(new File(data, "titles.json").toPath(), ("["
                + "{'imdb':'tt0000231','type':'movie','name':'Wet Streets','year':2001,'genres':['Noir'],'rating':7.0,'votes':900,'released':'2001-05-01'},"
                + "{'imdb':'tt0000232','type':'movie','name':'Late Shadows','year':2031,'genres':['Noir'],'rating':7.5,'votes':800,'released':'2031-05-01'},"
                + "{'imdb':'tt0000233','type':'movie','name':'Undated Alley','year':2003,'genres':['Noir'],'rating':6.5,'votes':700},"
                + "{'imdb':'tt0000234','type':'movie','name':'Rain Dock','year':2004,'genres':['Noir'],'rating':6.0,'votes':600,'released':'2004-05-01'}"
                + "]").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Outage state is kept in uptime, which starts again with each test; the memory copies are
        // one per process.
        Meta.outageAnswer("", true);
        // Clearing the memory copies keeps one test's cached rows from answering another's
        // requests.
        Meta.memory.evictAll();
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        // Resets the outage pause again so a test that ended during a pause doesn't leave it set.
        Meta.outageAnswer("", true);
        if (app != null) app.stop();
    }

    /**
     * Returns the imdb ids of a row's items in their shown order.
     */
    private static List<String> ids(JSONObject row) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray items = row.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("imdb"));
        return out;
    }

    private JSONObject noir() throws Exception {
        return (JSONObject) app.call("catalog", NOIR);
    }

    @Test
    public void rowsDropFutureReleasesAndServeTheOldCopyThroughAnOutage() throws Exception {
        start();
        // Nothing kept yet: cacheOnly answers empty without asking.
        JSONObject none = (JSONObject) app.call("catalog", NOIR.replace("}", ",\"cacheOnly\":true}"));
        assertEquals(0, none.getJSONArray("items").length());
        assertFalse(none.getBoolean("cached"));

        // The future release is dropped, while the undated film stays in the row.
        List<String> shown = Arrays.asList("tt0000231", "tt0000233", "tt0000234");
        JSONObject fresh = noir();
        assertEquals(shown, ids(fresh));
        assertFalse(fresh.getBoolean("stale"));
        // A second request for the same row is served from the cache.
        assertTrue(noir().getBoolean("cached"));

        // Four hours on (past catalogCacheMs) with the server down: the old copy, marked stale.
        File[] kept = new File(app.main.getCacheDir(), "meta-v2").listFiles();
        for (File file : kept) file.setLastModified(System.currentTimeMillis() - 4 * 60 * 60_000L);
        Meta.memory.evictAll();
        app.stubs.down.add("v3-cinemeta.strem.io");
        // Each failed refresh still returns the old copy, marked stale.
        for (int i = 0; i < 3; i++) {
            JSONObject old = noir();
            assertEquals(shown, ids(old));
            assertTrue(old.getBoolean("stale"));
        }
        // Three gateway failures within a minute pause asking: the server is back, the copy still shows.
        app.stubs.down.clear();
        assertTrue(noir().getBoolean("stale"));
        // The pause ends after 45 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        JSONObject after = noir();
        assertFalse(after.getBoolean("stale"));
        assertEquals(shown, ids(after));
    }

    @Test
    public void titleDetailsComeFromTheBackupServerWhenTheMainOneFails() throws Exception {
        start();
        app.stubs.down.add("v3-cinemeta.strem.io");
        // With the main host down, the title still resolves with its name and release date from
        // the backup server.
        JSONObject title = (JSONObject) app.call("title", "{\"type\":\"movie\",\"imdb\":\"tt0000231\"}");
        assertEquals("Wet Streets", title.getString("title"));
        assertEquals("2001-05-01", title.getString("released"));
        // A row has no backup.
        try {
            noir();
            throw new AssertionError("a row without server or copy");
        } catch (AppHost.Refused refused) {
            assertTrue(String.valueOf(refused.value), String.valueOf(refused.value).contains("HTTP 503"));
        }
    }

    @Test
    public void episodesAreGroupedShiftedAndMarkedFromTheFeed() throws Exception {
        JSONArray videos = new JSONArray()
                // Early-morning UTC airings count for the day before; midnight stays.
                .put(new JSONObject("{\"season\":1,\"episode\":2,\"released\":\"2020-03-01T03:30:00.000Z\"}"))
                .put(new JSONObject("{\"season\":1,\"number\":1,\"title\":\"Pilot\",\"released\":\"2020-02-23T00:00:00.000Z\"}"))
                .put(new JSONObject("{\"season\":0,\"episode\":1,\"name\":\"Special\",\"released\":\"2099-01-01\"}"))
                .put(new JSONObject("{\"season\":2,\"name\":\"No number\"}"));
        // A hand-built fetch result lets details() run without any network.
        Meta.Fetched fetched = new Meta.Fetched();
        fetched.json = new JSONObject().put("meta", new JSONObject().put("id", "tt0000240").put("imdb_id", "tt0000240")
                .put("type", "series").put("name", "Dock Nine").put("videos", videos));
        // Only season 1 remains: the season-0 special airs in the future and the season-2 entry
        // has no episode number.
        JSONArray seasons = Meta.details(fetched, "series", true).getJSONArray("seasons");
        // The unaired specials are left out, and so is the entry without an episode number.
        assertEquals(1, seasons.length());
        JSONArray episodes = seasons.getJSONObject(0).getJSONArray("episodes");
        // The pilot is numbered through "number" rather than "episode" and is still placed first.
        assertEquals("Pilot", episodes.getJSONObject(0).getString("title"));
        assertFalse(episodes.getJSONObject(0).has("airDate"));
        JSONObject second = episodes.getJSONObject(1);
        // With no title or name in the feed, the episode is named from its number.
        assertEquals("Episode 2", second.getString("title"));
        assertEquals("2020-03-01", second.getString("released"));
        // The 03:30 UTC airing is given the previous day as its airDate, while released keeps the
        // feed's date.
        assertEquals("2020-02-29", second.getString("airDate"));
        assertTrue(second.getBoolean("aired"));
        assertFalse(second.has("daily"));

        // More than 100 episodes in a season marks the show as daily.
        JSONArray many = new JSONArray();
        // 101 episodes in one season, one more than the 100 that triggers the daily flag.
        for (int e = 1; e <= 101; e++) many.put(new JSONObject().put("season", 1).put("episode", e).put("released", "2020-01-01"));
        fetched.json.getJSONObject("meta").put("videos", many);
        JSONArray daily = Meta.details(fetched, "series", true).getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
        assertEquals(101, daily.length());
        assertTrue(daily.getJSONObject(100).getBoolean("daily"));
    }
}
