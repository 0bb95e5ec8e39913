package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Plain JUnit checks of RatingsText, with no Robolectric runner: rtTiles turning listing HTML into
 * tiles, and sameTitle's loose comparison of two titles.
 */
public class RatingsTextTest {
    @Test
    public void listingTilesGiveTitleLinkDateAndScoresOrMinusOne() {
        // The first tile has every field and the second only a link and title; the last three are
        // rejected for lacking an href, lacking a title span, or having another class.
        String html = "<div class=\"discovery-tiles\">"
                + "<a class=\"js-tile-link\" href=\"/m/fast_and_loud_2019\"><span data-qa=\"discovery-media-list-item-title\"> Fast &amp; Loud: Joe&#39;s Cut </span>"
                + "<span data-qa=\"discovery-media-list-item-start-date\">Released Mar 1, 2019</span>"
                + "<score-icon-critics certified=\"true\"></score-icon-critics><rt-text slot=\"criticsScore\">91%</rt-text>"
                + "<rt-text slot=\"audienceScore\">85%</rt-text></a>\n"
                + "<a class=\"js-tile-link\" href=\"/tv/cold_harbor\"><span data-qa=\"discovery-media-list-item-title\">Cold Harbor</span></a>\n"
                // No link or no title: not a tile.
                + "<a class=\"js-tile-link\"><span data-qa=\"discovery-media-list-item-title\">Nowhere</span></a>"
                + "<a class=\"js-tile-link\" href=\"/m/untitled\"></a>"
                + "<a class=\"other\" href=\"/m/elsewhere_2001\"><span data-qa=\"discovery-media-list-item-title\">Elsewhere</span></a>"
                + "</div>";
        ArrayList<RatingsText.RtTile> tiles = RatingsText.rtTiles(html);
        assertEquals(2, tiles.size());
        RatingsText.RtTile first = tiles.get(0);
        // HTML entities are decoded and surrounding spaces trimmed.
        assertEquals("Fast & Loud: Joe's Cut", first.title);
        assertEquals("/m/fast_and_loud_2019", first.url);
        assertEquals("Released Mar 1, 2019", first.date);
        assertEquals(91, first.critics);
        assertEquals(85, first.audience);
        RatingsText.RtTile second = tiles.get(1);
        assertEquals("/tv/cold_harbor", second.url);
        // A missing date becomes an empty string and each missing score -1.
        assertEquals("", second.date);
        assertEquals(-1, second.critics);
        assertEquals(-1, second.audience);
        assertTrue(RatingsText.rtTiles("<html>no tiles</html>").isEmpty());
    }

    @Test
    public void sameTitleIgnoresCaseMarksArticleYearAndAMovieOrSeriesSuffix() {
        // Case, accents, punctuation, a leading article, a year in brackets and a trailing Movie
        // or Series suffix are all ignored.
        assertTrue(RatingsText.sameTitle("The Harbor (2019)", "harbor"));
        assertTrue(RatingsText.sameTitle("Fast & Loud", "Fast and Loud!"));
        assertTrue(RatingsText.sameTitle("Amélie", "AMELIE"));
        assertTrue(RatingsText.sameTitle("Harbor: The Movie", "Harbor"));
        assertTrue(RatingsText.sameTitle("Harbor", "Harbor Series"));
        assertTrue(RatingsText.sameTitle("1917", "1917"));
        // A sequel number, extra words after Movie, and a plural still count as different titles.
        assertFalse(RatingsText.sameTitle("Harbor 2", "Harbor"));
        assertFalse(RatingsText.sameTitle("Harbor Movie Night", "Harbor"));
        assertFalse(RatingsText.sameTitle("The Harbor", "Harbors"));
        // Nothing left to compare is no match.
        assertFalse(RatingsText.sameTitle("", ""));
        assertFalse(RatingsText.sameTitle(null, "Harbor"));
        // Text that normalizes to nothing never matches, even against other empty text.
        assertFalse(RatingsText.sameTitle("(2019)", "!!"));
    }
}
