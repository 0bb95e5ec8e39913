package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirDateTest {
    private static final String DAY = "2020-01-05";

    @Test
    public void eachDateFormNamesTheWantedDay() {
        assertTrue(AirDate.matches("The.Daily.Show.2020.01.05.720p.WEB.mkv", "The Daily Show", DAY));
        assertTrue(AirDate.matches("shows\\Daily Show 2020-1-5.mp4", "The Daily Show", DAY));
        assertTrue(AirDate.matches("Daily.Show.5th.Jan.2020.mkv", "The Daily Show", DAY));
        assertTrue(AirDate.matches("Daily Show January 5 2020", "The Daily Show", DAY));
        assertTrue(AirDate.matches("Daily.Show.Sept.5.2020.mkv", "Daily Show", "2020-09-05"));
        // Leading tags, a bracketed show year and a weekday before the date are ignored.
        assertTrue(AirDate.matches("[grp] Daily Show (2019) Sun 2020-01-05 1080p", "The Daily Show", DAY));
        // Date first: the title runs up to the first quality tag.
        assertTrue(AirDate.matches("2020.01.05.Daily.Show.720p.HDTV", "Daily Show", DAY));
        // "&" reads as "and", apostrophes vanish, accents are dropped.
        assertTrue(AirDate.matches("Tom.and.Jerrys.Cafe.2020.01.05", "Tom & Jerry's Café", DAY));

        assertEquals("2020-01-05", AirDate.day("2020", "1", "5"));
        assertNull(AirDate.day("2020", "13", "5"));
        assertNull(AirDate.day("2020", "1", "0"));
    }

    @Test
    public void otherDaysRangesAndOtherShowsAreRefused() {
        assertFalse(AirDate.matches("Daily.Show.2020.01.06.mkv", "Daily Show", DAY));
        // A range, two different dates or a day both before and after the month.
        assertFalse(AirDate.matches("Daily.Show.2020.01.05-06.mkv", "Daily Show", DAY));
        assertFalse(AirDate.matches("Daily.Show.2020.01.05.2020.01.06.mkv", "Daily Show", DAY));
        assertFalse(AirDate.matches("Daily.Show.5.Jan.5.2020.mkv", "Daily Show", DAY));
        // An impossible month is not a date, so nothing is left to match.
        assertFalse(AirDate.matches("Daily.Show.2020.13.05.mkv", "Daily Show", "2020-13-05"));
        // The words before the date decide: another show with the same day fails.
        assertFalse(AirDate.matches("Late.Show.2020.01.05.mkv", "Daily Show", DAY));
        assertFalse(AirDate.matches("Daily.Show.Extra.2020.01.05.mkv", "Daily Show", DAY));
        assertFalse(AirDate.matches("2020.01.05.Late.Show.720p", "Daily Show", DAY));
        // A wanted day that isn't YYYY-MM-DD, or no show, never matches.
        assertFalse(AirDate.matches("Daily.Show.2020.01.05.mkv", "Daily Show", "05/01/2020"));
        assertFalse(AirDate.matches("Daily.Show.2020.01.05.mkv", "The", DAY));
    }
}
