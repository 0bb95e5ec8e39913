/*
 * Exercises Library against a Robolectric application context: watch progress and history, the
 * list and likes, profiles with their own stored data, backup export and restore, and the cap on
 * stored progress. Before each test a new Library is built and its goneTo callback is pointed at
 * the gone list, so tests can check which keys it reported. Cards come from item(), and refused()
 * asserts that a call is turned down with IllegalArgumentException.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Library lib;
    /**
     * Collects every key handed to lib.goneTo during one test, in the order reported.
     */
    private final List<Object> gone = new ArrayList<>();

    @Before
    public void library() {
        lib = new Library(RuntimeEnvironment.getApplication());
        // goneTo is given an Object, so the lambda casts it to a List before copying its keys.
        lib.goneTo = keys -> gone.addAll((List<?>) keys);
    }

    /**
     * Builds a minimal card; the extra "secret" field lets tests check that fields outside the
     * card's own set are not stored.
     */
    private static JSONObject item(String id, String type) throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("title", "T " + id).put("description", "About it")
                .put("secret", "not a card field");
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Passes only if the action throws IllegalArgumentException; fail() throws an AssertionError,
     * which is not caught here, so a call that returns normally fails the test, and any other
     * exception propagates.
     */
    private static void refused(Action action) throws Exception {
        try {
            action.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void progressMergesIntoWatchedStateAndHistory() throws Exception {
        JSONObject movie = item("movie:tt1", "movie");
        // 5520 of 6000 seconds is 92% of the film, enough to mark it watched, and the stored
        // position goes back to 0.
        lib.saveProgress(movie, 5520, 6000);
        JSONObject entry = lib.progressMap().getJSONObject("movie:tt1");
        assertTrue(entry.getBoolean("watched"));
        assertEquals(0, entry.getInt("position"));
        assertFalse(entry.has("secret"));
        // Starting a watched film again keeps it watched for the first minute only.
        lib.saveProgress(movie, 30, 6000);
        assertTrue(lib.progressMap().getJSONObject("movie:tt1").getBoolean("watched"));
        lib.saveProgress(movie, 600, 6000);
        assertFalse(lib.progressMap().getJSONObject("movie:tt1").getBoolean("watched"));
        // A duration of 0 gives no fraction to judge by, so even a saved position leaves the entry
        // unwatched.
        lib.saveProgress(item("movie:tt9", "movie"), 10, 0);
        assertFalse(lib.progressMap().getJSONObject("movie:tt9").getBoolean("watched"));

        // A watched episode drops its description and gets its runtime from the duration.
        JSONObject first = item("episode:tt2:1:1", "episode").put("seriesId", "series:tt2");
        JSONObject second = item("episode:tt2:1:2", "episode").put("seriesId", "series:tt2");
        // The runtime is the duration in minutes: 2580 / 60 = 43, as checked below.
        lib.saveProgress(first, 2500, 2580);
        lib.saveProgress(second, 100, 2580);
        JSONObject watched = lib.progressMap().getJSONObject("episode:tt2:1:1");
        assertFalse(watched.has("description"));
        assertEquals(43, watched.getInt("runtime"));
        // Removing the series hides watched episodes and forgets the rest.
        lib.removeProgress("series:tt2");
        assertTrue(lib.progressMap().getJSONObject("episode:tt2:1:1").getBoolean("dismissed"));
        assertFalse(lib.progressMap().has("episode:tt2:1:2"));
        // The forgotten episode is reported with the profile name between the prefix and the item
        // id.
        assertTrue(gone.contains("w|main|episode:tt2:1:2"));

        // Marking several: earlier items come first in history; unmarking makes no new entries.
        lib.setWatchedAll(new JSONArray().put(item("movie:a", "movie")).put(item("movie:b", "movie")), true);
        lib.setWatchedAll(new JSONArray().put(item("movie:c", "movie")), false);
        String order = lib.history().toString();
        assertTrue(order.indexOf("\"movie:a\"") < order.indexOf("\"movie:b\""));
        // Unmarking a title with no entry leaves progress without one.
        assertFalse(lib.progressMap().has("movie:c"));
        lib.setWatched(item("movie:a", "movie"), false);
        // Unmarking a watched title keeps its entry and flags it rather than deleting it.
        assertTrue(lib.progressMap().getJSONObject("movie:a").getBoolean("unmarked"));

        // flush() is called before reading prefs so the stored copy matches the in-memory map.
        lib.flush();
        JSONObject stored = new JSONObject(lib.prefs.getString("progress", "{}"));
        // Five entries remain: movie:tt1, movie:tt9, the dismissed episode tt2:1:1, the unmarked
        // movie:a and movie:b; episode tt2:1:2 was forgotten and movie:c never stored.
        assertEquals(5, stored.length());
    }

    @Test
    public void quietLikesGiveWayToPressedOnes() throws Exception {
        JSONObject film = item("movie:tt3", "movie");
        // toggleList returns true when it adds the title; the added like is 0.5 and does not show
        // in pressed().
        assertTrue(lib.toggleList(film));
        assertEquals("movie:tt3", lib.list().getJSONObject(0).getString("id"));
        assertEquals(0.5, lib.likesMap().getJSONObject("movie:tt3").getDouble("value"), 0);
        assertEquals(0, lib.pressed().length());
        // Taking it off the list takes the quiet like back.
        assertFalse(lib.toggleList(film));
        assertFalse(lib.likesMap().has("movie:tt3"));

        // setLike returns the value now in force; toggling the list off and on again afterwards
        // leaves the pressed like of 2 in place.
        assertEquals(2, lib.setLike(film, 2), 0);
        lib.toggleList(film);
        lib.toggleList(film);
        assertEquals(2, lib.pressed().getDouble("movie:tt3"), 0);
        // Pressing the same choice again takes it back.
        assertEquals(0, lib.setLike(film, 2), 0);
        assertEquals(0, lib.pressed().length());
        // Clearing the pressed like reports the like key for this profile and id.
        assertTrue(gone.contains("k|main|movie:tt3"));
        // Only certain values are accepted; 3 is refused.
        refused(() -> lib.setLike(film, 3));

        // A watched title keeps its quiet like when it leaves the list.
        JSONObject seen = item("movie:tt5", "movie");
        lib.toggleList(seen);
        lib.setWatched(seen, true);
        lib.toggleList(seen);
        assertTrue(lib.likesMap().has("movie:tt5"));

        // Asked once; never after a pressed like.
        lib.quitEarly("movie:tt4");
        // Quitting early records a quiet dislike of -0.5 without any button press.
        assertEquals(-0.5, lib.likesMap().getJSONObject("movie:tt4").getDouble("value"), 0);
        assertTrue(lib.askLike("movie:tt4"));
        assertFalse(lib.askLike("movie:tt4"));
        // A pressed like of -2 stops askLike from asking for that title at all.
        lib.setLike(item("movie:tt6", "movie"), -2);
        assertFalse(lib.askLike("movie:tt6"));
    }

    @Test
    public void profilesKeepTheirOwnLibraries() throws Exception {
        // saveProfile returns the whole profile list; the name is trimmed and the color 40 comes
        // back as 15.
        JSONArray list = lib.saveProfile(new JSONObject().put("name", "  Kids ").put("color", 40)).getJSONArray("list");
        assertEquals(2, list.length());
        JSONObject kids = list.getJSONObject(1);
        assertEquals("Kids", kids.getString("name"));
        assertEquals(15, kids.getInt("color"));
        String id = kids.getString("id");
        // New ids are "p" followed by eight lowercase hex digits.
        assertTrue(id, id.matches("p[0-9a-f]{8}"));
        refused(() -> lib.saveProfile(new JSONObject().put("name", " ")));
        // A blank name and this 21-character name are both refused.
        refused(() -> lib.saveProfile(new JSONObject().put("name", "A name much too long!")));

        lib.toggleList(item("movie:main", "movie"));
        lib.selectProfile(id);
        assertEquals(0, lib.list().length());
        lib.toggleList(item("movie:kid", "movie"));
        // Each profile's list is stored under "list@" plus its id, while the main profile uses
        // plain "list".
        assertTrue(lib.prefs.getString("list@" + id, "").contains("movie:kid"));
        assertFalse(lib.prefs.getString("list", "").contains("movie:kid"));

        // With main, Kids and these four there are six profiles, so a seventh new one is refused.
        for (int i = 0; i < 4; i++) lib.saveProfile(new JSONObject().put("name", "P" + i));
        refused(() -> lib.saveProfile(new JSONObject().put("name", "Seventh")));
        // Renaming works at the limit and keeps the id.
        JSONArray renamed = lib.saveProfile(new JSONObject().put("id", id).put("name", "Teens")).getJSONArray("list");
        assertEquals(6, renamed.length());
        assertEquals("Teens", renamed.getJSONObject(1).getString("name"));

        // The main profile can't be deleted, and an unknown id can't be selected.
        refused(() -> lib.deleteProfile("main"));
        refused(() -> lib.selectProfile("pmissing"));
        // Deleting the current profile switches back to main, removes its stored list and reports
        // its key.
        JSONObject after = lib.deleteProfile(id);
        assertEquals("main", after.getString("current"));
        assertEquals(5, after.getJSONArray("list").length());
        assertNull(lib.prefs.getString("list@" + id, null));
        assertTrue(gone.contains("p|" + id));
        assertEquals("movie:main", lib.list().getJSONObject(0).getString("id"));
    }

    @Test
    public void aBackupRestoresWholeOrNotAtAll() throws Exception {
        lib.toggleList(item("movie:tt7", "movie"));
        lib.saveProgress(item("movie:tt8", "movie"), 300, 6000);
        lib.askLike("movie:tt7");
        // The export carries list, progress and likes, but not the askLike record.
        JSONObject backup = lib.export();
        assertTrue(backup.has("list") && backup.has("progress") && backup.has("likes"));
        assertFalse(backup.has("asked"));

        lib.clearList();
        lib.clearHistory();
        // Restore after clearing both stores brings back the list entry and the saved position of
        // 300.
        lib.restore(backup);
        assertEquals("movie:tt7", lib.list().getJSONObject(0).getString("id"));
        assertEquals(300, lib.progressMap().getJSONObject("movie:tt8").getInt("position"));

        // One unreadable value and nothing changes.
        try {
            // "not a list" fails to parse, so the whole restore throws and the earlier state
            // stays.
            lib.restore(new JSONObject().put("list", "not a list").put("progress", "{}"));
            fail("restored");
        } catch (JSONException expected) {
        }
        assertEquals(1, lib.list().length());
        assertTrue(lib.progressMap().has("movie:tt8"));

        // A current profile the backup doesn't list falls back to main; other keys are left out.
        lib.restore(new JSONObject().put("current", "pgone").put("list", "[]")
                .put("profiles", "[{\"id\":\"main\",\"name\":\"Me\",\"color\":0}]").put("asked", "[\"x\"]"));
        assertEquals("main", lib.profile());
        assertFalse(lib.prefs.contains("asked"));
    }

    @Test
    public void progressKeepsTheNewestEntriesButAllWatchedEpisodes() throws Exception {
        // 255 watched films and 5 watched episodes, all marked in one call.
        JSONArray items = new JSONArray();
        for (int i = 0; i < 255; i++) items.put(item("movie:" + i, "movie"));
        for (int i = 0; i < 5; i++) items.put(item("episode:" + i, "episode"));
        lib.setWatchedAll(items, true);
        JSONObject progress = lib.progressMap();
        // Films are cut to 250 (movie:0 to movie:249) while all 5 episodes stay, giving 255
        // entries.
        assertEquals(255, progress.length());
        assertTrue(progress.has("movie:249"));
        assertFalse(progress.has("movie:250"));
        assertTrue(progress.has("episode:4"));
    }
}
