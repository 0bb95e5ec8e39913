package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPreferencesTest {

    private static String verdict(PlaybackPreferences p, String stream, boolean supported) {
        PlaybackPreferences.Verdict v = p.evaluate(stream, supported);
        return v.buildCalled + " " + v.flags;
    }

    @Test
    public void theFirstFailingCheckGivesTheVerdict() {
        PlaybackPreferences sdr1080 = new PlaybackPreferences(1080, "prefer_hevc", false);
        assertEquals("false Unsupported by this device or display", verdict(sdr1080, "Movie.2160p.HDR.x265", false));
        assertEquals("false Above your resolution limit", verdict(sdr1080, "Movie.2160p.HDR.x265", true));
        assertEquals("false HDR is disabled", verdict(sdr1080, "Movie.1080p.HDR10.x265", true));
        assertEquals("false HDR is disabled", verdict(sdr1080, "Movie.1080p.DV.x265", true));
        // Tokens stand alone: HDRip is a rip, not HDR.
        assertEquals("true Compatible", verdict(sdr1080, "Movie.1080p.HDRip.x265", true));

        PlaybackPreferences hevcOnly = new PlaybackPreferences(2160, "hevc_only", true);
        assertEquals("false HEVC sources only", verdict(hevcOnly, "Movie.2160p.HDR.x264", true));
        assertEquals("true Compatible", verdict(hevcOnly, "Movie.2160p.HDR.HEVC", true));
        PlaybackPreferences avcOnly = new PlaybackPreferences(2160, "avc_only", true);
        assertEquals("false H.264 sources only", verdict(avcOnly, "Movie.1080p.AV1", true));
        assertEquals("true Compatible", verdict(avcOnly, "Movie.1080p.h.264", true));

        // No limit and an unknown codec mode fall back to 2160 and prefer_hevc.
        PlaybackPreferences fallback = new PlaybackPreferences(0, "bogus", true);
        assertEquals("true Compatible", verdict(fallback, "Movie.2160p.x264", true));
        assertEquals("false Above your resolution limit", verdict(fallback, "Movie.4320p.x264", true));
        assertEquals("prefer_hevc", fallback.codecMode);

        // Explicit p/i tags win over loose hints; codecs are read AV1, HEVC, H.264, VP9.
        assertEquals(1080, PlaybackPreferences.resolution("Film 4K 1080p"));
        assertEquals(1080, PlaybackPreferences.resolution("Film.1080i"));
        assertEquals(2160, PlaybackPreferences.resolution("Film.UHD.BluRay"));
        assertEquals(0, PlaybackPreferences.resolution("Film.BluRay"));
        assertEquals("AV1", PlaybackPreferences.codec("Film.AV1.x265"));
        assertEquals("VP9", PlaybackPreferences.codec("Film.VP9"));
    }

    @Test
    public void rankingOrdersReleaseTypeThenBucketThenAudioThenCache() {
        PlaybackPreferences.Rank plain300 = new PlaybackPreferences.Rank(300, 1, false);
        PlaybackPreferences.Rank plain310 = new PlaybackPreferences.Rank(310, 1, false);
        PlaybackPreferences.Rank plain330 = new PlaybackPreferences.Rank(330, 1, false);
        // Same bucket of 25: a cached source beats a slightly higher score, uncached the score decides.
        assertTrue(PlaybackPreferences.compare(plain300, true, 0, plain310, false, 0) < 0);
        assertTrue(PlaybackPreferences.compare(plain300, false, 0, plain310, false, 0) > 0);
        // Another bucket beats the cache.
        assertTrue(PlaybackPreferences.compare(plain330, false, 0, plain300, true, 0) < 0);
        // Unplayable audio sorts after playable audio of the same bucket, even cached.
        assertTrue(PlaybackPreferences.compare(new PlaybackPreferences.Rank(300, 0, false), true, 0, plain310, false, 0) > 0);
        // A pre-release copy sorts last whatever its score.
        assertTrue(PlaybackPreferences.compare(new PlaybackPreferences.Rank(400, 1, true), true, 1,
                new PlaybackPreferences.Rank(100, 1, false), false, 0) > 0);
        // -1 is a lower bucket than 0, so the cache can't lift it over.
        assertTrue(PlaybackPreferences.compare(new PlaybackPreferences.Rank(-1, 1, false), true, 0,
                new PlaybackPreferences.Rank(0, 1, false), false, 0) > 0);
        // On a full tie the higher index goes first.
        assertTrue(PlaybackPreferences.compare(plain300, false, 1, plain300, false, 0) < 0);

        PlaybackPreferences noTrueHd = new PlaybackPreferences(2160, true, "prefer_hevc", false, 0, 0, true, null);
        assertEquals(0, noTrueHd.rank(0, "Movie.1080p.TrueHD.Atmos").audio);
        assertEquals(1, new PlaybackPreferences(2160, "prefer_hevc", true).rank(0, "Movie.1080p.TrueHD.Atmos").audio);
        assertTrue(noTrueHd.rank(0, "Movie.2024.HDTC").preRelease);
        assertTrue(noTrueHd.rank(0, "Movie.2024.DVDSCR").preRelease);
        assertFalse(noTrueHd.rank(0, "Movie.2024.HDTV").preRelease);
    }

    @Test
    public void bitrateIsJudgedAgainstTheConnectionAndDecoder() {
        // Two hours on a steady 20 Mbps line.
        PlaybackPreferences line = new PlaybackPreferences(2160, true, "prefer_hevc", true, 120, 20, true, null);
        assertEquals(4.444, line.mbps(4_000_000_000L), 0.001);
        // Web gets 70% of the line (14 Mbps), remux half (10 Mbps).
        assertTrue(line.fits(12_000_000_000L, "Movie.1080p.WEB-DL.x265"));
        assertFalse(line.fits(12_000_000_000L, "Movie.1080p.BluRay.REMUX.x265"));
        assertFalse(line.fits(30_000_000_000L, "Movie.1080p.WEB-DL.x265"));
        assertTrue(line.fits(0, "Movie.2160p.REMUX"));
        // Over the limit lands below every stream that fits: 33.3 / 14 Mbps gives -100 - 48.
        assertEquals(-148, line.score(30_000_000_000L, "Movie.1080p.WEB-DL.x265"));
        // Unknown size: 1080p base 300, +4 preferred HEVC, +20 flat.
        assertEquals(324, line.score(0, "Movie.1080p.x265"));
        // H.264 needs more bitrate for the same quality: 4.44 Mbps is good HEVC, thin H.264.
        assertEquals(318, line.score(4_000_000_000L, "Movie.1080p.x265"));
        assertEquals(177, line.score(4_000_000_000L, "Movie.1080p.x264"));
        // SDR-only viewers lose 30 on a 4K stream that isn't marked SDR.
        PlaybackPreferences sdr = new PlaybackPreferences(2160, false, "auto", true, 0, 0, true, null);
        assertEquals(400 + 20 - 30, sdr.score(0, "Movie.2160p.x264"));
        assertEquals(400 + 20, sdr.score(0, "Movie.2160p.SDR.x264"));

        // A decoder limit keeps a 10% margin and counts without a known line.
        PlaybackPreferences decoder = new PlaybackPreferences(2160, true, "prefer_hevc", true, 120, 0, true,
                Collections.singletonMap("1080/HEVC", 10.0));
        assertFalse(decoder.fits(9_000_000_000L, "Movie.1080p.x265"));
        assertTrue(decoder.fits(7_000_000_000L, "Movie.1080p.x265"));
        assertTrue(decoder.fits(9_000_000_000L, "Movie.720p.x265"));
        assertEquals(9.0, decoder.withConnection(40, false).fitLimit(1080, "HEVC", 1.5), 0.001);
        assertEquals(7.2, decoder.withConnection(12, false).fitLimit(1080, "HEVC", 1.5), 0.001);
    }
}
