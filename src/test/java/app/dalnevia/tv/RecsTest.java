/*
 * Checks Recs' pure rules without the app running. It covers how a title's name becomes a
 * franchise key, and how a row of similar ids is filtered for a seed. It also covers the rating
 * floor that depends on how many signals back a title, and how a signal's weight halves with age.
 * Each case builds its inputs by hand and compares exact outputs.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the recommendation rows pick titles by. */
@RunWith(RobolectricTestRunner.class)
public class RecsTest {
    @Test
    public void titlesFallIntoFranchisesByTheirFirstWords() {
        // A leading "The" and a trailing sequel number are dropped, and the rest is lowercased.
        assertEquals("long road", new Recs.Title("movie:tt1", "The Long Road 2", 7).franchise);
        // The key stops at the colon, so subtitled entries share a franchise.
        assertEquals("star run", new Recs.Title("movie:tt1", "Star Run: Origins", 7).franchise);
        assertEquals("wave", new Recs.Title("movie:tt1", "Wave II", 7).franchise);
        // The article goes and only two words are kept: "big quiet", not "big quiet town".
        assertEquals("big quiet", new Recs.Title("movie:tt1", "A Big Quiet Town", 7).franchise);
        // A name with no letters gives an empty key.
        assertEquals("", new Recs.Title("movie:tt1", "!!!", 7).franchise);
    }

    @Test
    public void becauseRowsSkipSeenSelfOtherKindsLowRatingsAndAThirdOfAFranchise() {
        HashMap<String, Recs.Title> titles = new HashMap<>();
        String[][] rows = {
                {"movie:tt10", "Seed", "7"}, {"movie:tt11", "Long Road", "7"}, {"movie:tt12", "Long Road 2", "7"},
                {"movie:tt13", "Long Road 3", "8"}, {"movie:tt14", "Seen It", "8"}, {"series:tt15", "A Show", "8"},
                {"movie:tt16", "Weak One", "5.5"}, {"movie:tt17", "Unrated", "0"}, {"movie:tt18", "Fine Six", "6"}};
        for (String[] row : rows) titles.put(row[0], new Recs.Title(row[0], row[1], Double.parseDouble(row[2])));
        List<String> near = Arrays.asList("movie:tt10", "movie:tt11", "movie:tt12", "movie:tt13", "movie:tt14",
                "series:tt15", "movie:tt16", "movie:tt17", "movie:tt99", "movie:tt18");
        HashMap<String, List<String>> similar = new HashMap<>();
        similar.put("movie:tt10", near);
        HashSet<String> seen = new HashSet<>(Arrays.asList("movie:tt14"));

        // Tracing the list: tt10 is the seed, tt13 is a third "long road", tt14 is seen, tt15 is a
        // series, tt16 rates 5.5 and tt99 has no title entry. tt17 survives because 0 means
        // unrated.
        assertEquals(Arrays.asList("movie:tt11", "movie:tt12", "movie:tt17", "movie:tt18"),
                Recs.because("movie:tt10", similar, titles, seen, "movie"));
        // Any kind: the show too.
        assertEquals(Arrays.asList("movie:tt11", "movie:tt12", "series:tt15", "movie:tt17", "movie:tt18"),
                Recs.because("movie:tt10", similar, titles, seen, null));
        // A seed with no entry in the similar map gives an empty row.
        assertTrue(Recs.because("movie:tt77", similar, titles, seen, null).isEmpty());

        // Ratings: below 6 is too low for one signal, not for two; 0 is unrated.
        assertTrue(Recs.tooLow(5.9, 1));
        assertFalse(Recs.tooLow(5.9, 2));
        assertFalse(Recs.tooLow(6.0, 1));
        assertFalse(Recs.tooLow(0, 0));
    }

    @Test
    public void likesFadeByHalfEverySixMonths() {
        // Times are epoch milliseconds, and 400 days keeps now minus twelve months positive.
        long now = 400L * 24 * 60 * 60_000;
        long month = 30L * 24 * 60 * 60_000;
        // Twelve months is two halvings: 8 / 2 / 2 = 2.
        assertEquals(2.0, new Recs.Signal("movie:tt1", 8, now - 12 * month, false).weight(now), 1e-9);
        // Negative values fade the same way: -2 halved once is -1.
        assertEquals(-1.0, new Recs.Signal("movie:tt1", -2, now - 6 * month, false).weight(now), 1e-9);
        // A stamp in the future counts as now.
        assertEquals(2.0, new Recs.Signal("movie:tt1", 2, now + month, false).weight(now), 1e-9);
    }
}
