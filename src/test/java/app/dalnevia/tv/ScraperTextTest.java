/*
 * Checks ScraperText's string rules for release names. These cover whether a name carries the
 * title right before its year or episode marker, reading sizes as gigabytes, and cleaning names.
 * They also cover pulling out the info part, ranking its quality and spotting language markers.
 * Each case is a plain input and an exact expected value.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScraperTextTest {
    /**
     * Accepted years for the film cases, one either side of 1999.
     */
    private static final String[] YEARS = {"1998", "1999", "2000"};

    @Test
    public void checkTitleWantsTheTitleBeforeTheMarker() {
        // Films: t1 and t2 are the year, the list holds the accepted years.
        assertTrue(ScraperText.checkTitle("The Matrix", "The.Matrix.1999.1080p.BluRay", "1999", "1999", YEARS));
        // 2000 is not the given year but is in YEARS, so it passes.
        assertTrue(ScraperText.checkTitle("The Matrix", "The Matrix (2000) 720p", "1999", "1999", YEARS));
        // Extra words between the title and the year make it another film.
        assertFalse(ScraperText.checkTitle("The Matrix", "The.Matrix.Reloaded.1999.1080p", "1999", "1999", YEARS));
        // 2003 is outside YEARS.
        assertFalse(ScraperText.checkTitle("The Matrix", "The.Matrix.2003.1080p", "1999", "1999", YEARS));
        // "&" in the title matches "and" in the name.
        assertTrue(ScraperText.checkTitle("Fast & Furious", "Fast.and.Furious.1999.720p", "1999", "1999", YEARS));
        // Episodes: the marker is SxxEyy, and a multi-episode release is refused.
        assertTrue(ScraperText.checkTitle("Cold Rivers", "Cold.Rivers.S01E02.720p.WEB", "S01E02", "2020", null));
        // Matching ignores case and accepts spaces in place of dots.
        assertTrue(ScraperText.checkTitle("Cold Rivers", "cold rivers s01e02 1080p", "S01E02", "2020", null));
        assertFalse(ScraperText.checkTitle("Cold Rivers", "Cold.Rivers.S01E02-E03.720p", "S01E02", "2020", null));
        assertFalse(ScraperText.checkTitle("Cold Rivers", "Cold.Rivers.S01E02-03.720p", "S01E02", "2020", null));
        assertFalse(ScraperText.checkTitle("Cold Rivers", "Cold.Rivers.S01E03.720p", "S01E02", "2020", null));
        // Words before the title fail the match.
        assertFalse(ScraperText.checkTitle("Cold Rivers", "Warm.Cold.Rivers.S01E02.720p", "S01E02", "2020", null));
    }

    @Test
    public void sizesReadAsGigabytes() {
        assertEquals(1.5, ScraperText.size("1.5 GB").gb, 1e-9);
        assertEquals("1.50 GB", ScraperText.size("1.5 GB").label);
        assertEquals(2.5, ScraperText.size("2.5 GiB").gb, 1e-9);
        // 700 / 1024 = 0.6836, kept to two decimals as 0.68.
        assertEquals(0.68, ScraperText.size("700 MB").gb, 1e-9);
        // The comma is a thousands separator, so 1024 MB is exactly 1 GB.
        assertEquals(1.0, ScraperText.size("1,024 MB").gb, 1e-9);
        // Two dots: the first is a thousands separator.
        assertEquals(1.21, ScraperText.size("1.234.5 MB").gb, 1e-9);
        // Zero, bare text and null all give the one shared NONE instance, as assertSame checks.
        assertSame(ScraperText.Size.NONE, ScraperText.size("0"));
        assertSame(ScraperText.Size.NONE, ScraperText.size("n/a"));
        assertSame(ScraperText.Size.NONE, ScraperText.size(null));
        // 1,610,612,736 bytes is 1.5 × 1024³.
        assertEquals(1.5, ScraperText.fromBytes(1_610_612_736d).gb, 1e-9);
        assertSame(ScraperText.Size.NONE, ScraperText.fromBytes(0));
    }

    @Test
    public void namesAreCleanedAndTheirInfoQualityAndLanguageRead() {
        // A leading site and dash are cut, and spaces become dots.
        assertEquals("Movie.2020.1080p.mkv", ScraperText.cleanName("www.tamilrockers.com - Movie 2020 1080p.mkv"));
        // Bracketed prefixes of both kinds are removed.
        assertEquals("Movie.2020.1080p", ScraperText.cleanName("【site.example】[YTS.MX] Movie 2020 1080p"));
        // "Rifftrax" is kept as part of the name.
        assertEquals("Rifftrax.Movie.2020", ScraperText.cleanName("Rifftrax Movie 2020"));
        // Non-ASCII characters such as the no-break space and the snowman are dropped.
        assertEquals("Movie.2020", ScraperText.cleanName("Movie\u00a0\u2603 2020"));

        // The result is the lowercased part after the title and year, bounded by dots.
        String film = ScraperText.infoFromName("The.Matrix.1999.1080p.BluRay.x264", "The Matrix", "1999", "1999", null, null, false);
        assertEquals(".1080p.bluray.x264.", film);
        assertEquals("1080p", ScraperText.releaseQuality(film, "magnet:?xt"));
        String pack = ScraperText.infoFromName("Cold.Rivers.S02.Complete.720p.WEB", "Cold Rivers", "2020", null, null, "2", true);
        assertEquals(".720p.web.", pack);
        assertEquals("720p", ScraperText.releaseQuality(pack, null));

        // Screeners and cams outrank any resolution; no info falls back to the file name.
        assertEquals("SCR", ScraperText.releaseQuality(".1080p.dvdscr.", null));
        assertEquals("CAM", ScraperText.releaseQuality(".1080p.hdcam.", null));
        assertEquals("4K", ScraperText.releaseQuality(".2160p.hdr.", null));
        // With empty info the second argument is read instead, regardless of case.
        assertEquals("4K", ScraperText.releaseQuality("", "Movie.2160P.x265"));
        assertEquals("SD", ScraperText.releaseQuality(".dvdrip.", null));
        // Nothing to read gives SD.
        assertEquals("SD", ScraperText.releaseQuality(null, null));

        assertTrue(ScraperText.removeLang(".1080p.dubbed."));
        assertTrue(ScraperText.removeLang(".1080p.swesub."));
        assertTrue(ScraperText.removeLang(".1080p.srt."));
        // An srt token after "mkv.with" is not taken as a language marker.
        assertFalse(ScraperText.removeLang(".1080p.mkv.with.srt."));
        assertFalse(ScraperText.removeLang(".1080p.web."));
    }
}
