/*
 * Checks the stored per-title lists that feed similar rows: when a source's list is due to be
 * asked for again, and how saved lists from several sources merge, honour the source switches in
 * Control.off and are purged. Control.off is static and shared, so the second test changes it and
 * the after-hook puts it back.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-title lists behind similar rows and recommendations. */
@RunWith(RobolectricTestRunner.class)
public class SimilarTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void on() {
        // Every source is on again for the next test, since the second test leaves some switched
        // off.
        Control.off = Collections.emptySet();
    }

    /**
     * Builds {"log": {service: {"at": at, "ok": ok}}}, the shape Similar.due reads for the last
     * request made to a source.
     */
    private static JSONObject log(String service, long at, boolean ok) throws Exception {
        return new JSONObject().put("log", new JSONObject().put(service, new JSONObject().put("at", at).put("ok", ok)));
    }

    @Test
    public void listsAreAskedAgainAfterAWeekOrSixHoursAfterAFailure() throws Exception {
        // hour = 60 × 60 000 = 3 600 000 ms.
        long now = System.currentTimeMillis(), hour = 60 * 60_000L;
        // With no log at all, the list is due.
        assertTrue(Similar.due("imdb", new JSONObject()));
        // A log for another service says nothing about imdb, so imdb is still due.
        assertTrue(Similar.due("imdb", log("tmdb", now, true)));
        // After a success the wait is seven days: at 6 × 24 hours the list is not yet due, and at
        // 7 × 24 it is.
        assertFalse(Similar.due("imdb", log("imdb", now - 6 * 24 * hour, true)));
        assertTrue(Similar.due("imdb", log("imdb", now - 7 * 24 * hour, true)));
        // After a failure the wait drops to six hours: at five hours it is not due, and at six it
        // is.
        assertFalse(Similar.due("tmdb", log("tmdb", now - 5 * hour, false)));
        assertTrue(Similar.due("tmdb", log("tmdb", now - 6 * hour, false)));
        // A stamp in the future (the clock set back) is asked again.
        assertTrue(Similar.due("imdb", log("imdb", now + hour, true)));
    }

    @Test
    public void savedListsJoinTheSourcesThatAreOnWithoutRepeatsAndPurgeWhenAllAreOff() throws Exception {
        // Two source arrays share movie:tt0000022. The imdb array also holds an entry whose id is
        // movie:bad, and none of the expected results contain it.
        JSONObject file = new JSONObject()
                .put("imdb", new org.json.JSONArray("[{'id':'movie:tt0000021','imdb':'tt0000021'},{'id':'movie:tt0000022','imdb':'tt0000022'},{'id':'movie:bad','imdb':'22'}]".replace('\'', '"')))
                .put("tmdb", new org.json.JSONArray("[{'id':'movie:tt0000022','imdb':'tt0000022'},{'id':'series:tt0000023','imdb':'tt0000023'}]".replace('\'', '"')));
        // The file name title-<imdb id>.json in Similar.folder is where saved looks for a title's
        // lists.
        assertTrue(KeptFile.write(new File(Similar.folder(context), "title-tt0000020.json"), file.toString()));
        // The imdb entries come first, then the tmdb entries not already taken, so movie:tt0000022
        // appears only once.
        assertEquals(List.of("movie:tt0000021", "movie:tt0000022", "series:tt0000023"), ids(Similar.saved(context, "tt0000020")));
        // "similar.imdb" switches off that one source, leaving its shared entry to come from tmdb.
        Control.off = new HashSet<>(List.of("similar.imdb"));
        assertEquals(List.of("movie:tt0000022", "series:tt0000023"), ids(Similar.saved(context, "tt0000020")));
        // While any source is on, purge reports false and the file stays.
        assertFalse(Similar.purge(context));
        assertTrue(new File(Similar.folder(context), "title-tt0000020.json").exists());

        // Every source off: the lists are dropped.
        Control.off = new HashSet<>(List.of("similar"));
        // "similar" alone switches off every source, so purge deletes the file and reports true.
        assertTrue(Similar.purge(context));
        assertFalse(new File(Similar.folder(context), "title-tt0000020.json").exists());
        assertTrue(Similar.saved(context, "tt0000020").isEmpty());
    }

    private static List<String> ids(List<JSONObject> items) {
        List<String> out = new ArrayList<>();
        // optString gives "" for an item without an id, so every item still adds one entry.
        for (JSONObject item : items) out.add(item.optString("id"));
        return out;
    }
}
