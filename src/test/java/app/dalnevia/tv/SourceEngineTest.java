/*
 * Checks the source engine's release-name rules, the steering read from the control document, the
 * theater-window filter, ranking of published sources, device-capability checks, file matching
 * inside service torrents, steered add-ons and the memory of failed sources. SourceEngine.rules
 * and Control.live are static. The before-hook saves both and installs Rules(null), and the
 * after-hook restores the document, calls steer so everything derived from it follows, and then
 * puts the saved rules back. Each engine is built on the Robolectric application with a 2160-line
 * preference.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceEngineTest {
    private SourceEngine.Rules rules;
    private JSONObject control;
    private SourceEngine engine;

    @Before
    public void engine() {
        // The saved rules and document are restored after each test, because several tests replace
        // them.
        rules = SourceEngine.rules;
        control = Control.live;
        // Rules(null) holds only the built-in patterns, which the first assertions of the rules
        // test exercise.
        SourceEngine.rules = new SourceEngine.Rules(null);
        Context app = RuntimeEnvironment.getApplication();
        engine = new SourceEngine(app, new SyncState(app));
        engine.preferences = new PlaybackPreferences(2160, "prefer_hevc", true);
    }

    @After
    public void restore() {
        Control.live = control;
        // steer runs after Control.live is restored, so the statics it sets come from the saved
        // document. The rules are put back only after it, because steer replaces
        // SourceEngine.rules.
        SourceEngine.steer();
        SourceEngine.rules = rules;
    }

    private static SourceEngine.Source source(String hash, String description, boolean compatible,
            ServiceId service, boolean cached) {
        // The description is passed as both name fields, so names() and the rules see the same
        // text.
        return new SourceEngine.Source(hash, description, description, null, 0, "test", compatible, "",
                service, cached, true);
    }

    private static List<String> names(List<SourceEngine.Source> sources) {
        ArrayList<String> names = new ArrayList<>();
        // The description stands in for each source when comparing orders.
        for (SourceEngine.Source source : sources) names.add(source.description);
        return names;
    }

    @Test
    public void recordingsAndSteeredReleaseRules() throws Exception {
        // The built-in patterns catch CAM, HD-TS and a resolution written "1o80p". They also catch
        // "TS" in "TS.Eliot" until a notRecording pattern says otherwise.
        assertTrue(SourceEngine.lowQuality("Movie.2023.CAM.x264"));
        assertTrue(SourceEngine.lowQuality("Movie 2023 HD-TS 720p"));
        assertTrue(SourceEngine.lowQuality("Movie.2023.1o80p.WEB"));
        assertTrue(SourceEngine.lowQuality("The.Waste.Land.TS.Eliot.1080p"));
        // A .ts file extension, a word holding "cam" and "Loop" read as 100p are no recordings.
        assertFalse(SourceEngine.lowQuality("Movie.2023.1080p.WEB.ts"));
        assertFalse(SourceEngine.lowQuality("Scampi.2023.1080p"));
        assertFalse(SourceEngine.lowQuality("The.Loop.2023.1080p"));
        // "Sample" in a name marks a clip.
        assertTrue(SourceEngine.clip("Movie.2023.Sample.mkv"));

        // Unsafe and empty patterns are skipped; a single string is a list of one; 40 at most.
        JSONArray fifty = new JSONArray();
        // Fifty patterns, to show that only the first 40 are kept.
        for (int i = 0; i < 50; i++) fifty.put("grp" + i);
        // Of the three block patterns, the nested quantifier "(a+)+" and the empty string are
        // dropped, leaving one. The three other keys are given as single strings.
        SourceEngine.rules = new SourceEngine.Rules(new JSONObject()
                .put("block", new JSONArray().put("(a+)+").put("").put("\\bbadgrp\\b"))
                .put("recording", "\\bR6\\b").put("notRecording", "TS\\.Eliot").put("clip", "recap"));
        assertEquals(1, SourceEngine.rules.block.size());
        assertEquals(40, new SourceEngine.Rules(new JSONObject().put("block", fifty)).block.size());
        // Blocking ignores case and honours the word boundary, so "BadGrp" is blocked but
        // "BadGrpX" is not.
        assertTrue(SourceEngine.blockedName("Movie.2020.1080p-BadGrp"));
        assertFalse(SourceEngine.blockedName("Movie.2020.1080p-BadGrpX"));
        // The steered recording pattern adds R6, and the notRecording pattern overrides the
        // built-in TS match for "TS.Eliot".
        assertTrue(SourceEngine.lowQuality("Movie.2020.R6.1080p"));
        assertFalse(SourceEngine.lowQuality("The.Waste.Land.TS.Eliot.1080p"));
        // The clip pattern "recap" matches "Recap", so case is ignored here too.
        assertTrue(SourceEngine.clip("Show.S01.Recap.mkv"));

        // The control document steers the rules, aliases and the line check.
        Control.live = new JSONObject()
                .put("releases", new JSONObject().put("block", "steeredgrp"))
                .put("tune", new JSONObject().put("lineCheckMs", 3000).put("restAfter", 1).put("publicCacheMs", 5000))
                .put("aliases", new JSONObject()
                        .put("tt0000101", new JSONArray().put("Harbour Lights").put("harbor lights!")
                                .put("Luces del Puerto").put(new String(new char[121]).replace('\0', 'x'))
                                .put("Portlights").put("Fifth"))
                        .put("Fast and Furious", "Fast Five"));
        // steer rebuilds the rules, aliases and tuning from Control.live.
        SourceEngine.steer();
        assertTrue(SourceEngine.blockedName("Movie-SteeredGrp"));
        // The steered block list replaces the one from the earlier Rules, so BadGrp is no longer
        // blocked.
        assertFalse(SourceEngine.blockedName("Movie.2020.1080p-BadGrp"));
        // A line check of 3000 ms comes out as 12 slices.
        assertEquals(12, LineCheck.maxSlices);
        // restAfter 1 in the document is read as 2.
        assertEquals(2, SourceRequestPolicy.restAfter);
        // publicCacheMs passes straight into the policy's cache time.
        assertEquals(5000L, SourceRequestPolicy.cacheMs);
        // The asked title comes first, then the aliases in order. Left out are "harbor lights!",
        // which repeats the asked title apart from case and punctuation, the 121-character name,
        // and "Fifth", which comes after four names are already kept.
        assertEquals(Arrays.asList("Harbor Lights", "Harbour Lights", "Luces del Puerto", "Portlights"),
                SourceEngine.titleNames("tt0000101", "Harbor Lights"));
        // An alias keyed by a title, with no imdb id, is found for "Fast & Furious" under the key
        // "Fast and Furious", and the asked spelling stays first.
        assertEquals(Arrays.asList("Fast & Furious", "Fast Five"), SourceEngine.titleNames(null, "Fast & Furious"));
        // With no aliases, only the asked title is returned.
        assertEquals(Arrays.asList("Unknown"), SourceEngine.titleNames("tt0000999", "Unknown"));
    }

    @Test
    public void theTheaterWindowHidesAllButTheSceneCopiesItReleased() {
        // With the window closed, recording() is true only for real recordings such as CAM.
        engine.theaterWindow = false;
        assertFalse(engine.recording("Movie.2024.1080p.WEB-DL"));
        assertTrue(engine.recording("Movie.2024.CAM"));
        // With the window open, every release counts as a recording unless the scene has released
        // a copy of that kind.
        engine.theaterWindow = true;
        assertTrue(engine.recording("Movie.2024.1080p.WEB-DL"));
        assertTrue(engine.recording("Movie.2024.DVDSCR"));
        // sceneScreener exempts screener copies, and sceneTelecine does the same for telecines.
        // CAM stays a recording throughout.
        engine.sceneScreener = true;
        assertFalse(engine.recording("Movie.2024.DVDSCR.x264"));
        assertTrue(engine.recording("Movie.2024.HDTC"));
        engine.sceneTelecine = true;
        assertFalse(engine.recording("Movie.2024.HDTC"));
        assertTrue(engine.recording("Movie.2024.CAM"));
        // With mode 0, test is true for a source that recording() counts as a recording, so the
        // WEB-DL is hidden and the scene's HDTC is not.
        SourceEngineFilter hidden = new SourceEngineFilter(engine, 0);
        assertTrue(hidden.test(source("h1", "Movie.2024.1080p.WEB-DL", true, ServiceId.TORBOX, true)));
        assertFalse(hidden.test(source("h2", "Movie.2024.HDTC", true, ServiceId.TORBOX, true)));

        // An episode is never in a theater window.
        engine.checkTheaterWindow("tt0000101", "Movie", 2024, true);
        assertFalse(engine.theaterWindow || engine.sceneScreener || engine.sceneTelecine);
        assertFalse(hidden.test(source("h1", "Movie.2024.1080p.WEB-DL", true, ServiceId.TORBOX, true)));
    }

    @Test
    public void publishedSourcesAreFilteredAndRanked() {
        // Seven sources differ in resolution, codec, compatibility, cache state and pre-release
        // tags. The CAM one and the blocked one should not be published.
        for (SourceEngine.Source s : new SourceEngine.Source[] {
                source("a1", "Movie.2160p.x265", false, ServiceId.TORBOX, true),
                source("b1", "Movie.720p.x264", true, ServiceId.TORBOX, true),
                source("c1", "Movie.1080p.x264", true, ServiceId.TORBOX, true),
                source("d1", "Movie.1080p.x265", true, ServiceId.TORBOX, false),
                source("e1", "Movie.1080p.HDTC.x265", true, ServiceId.TORBOX, true),
                source("f1", "Movie.1080p.CAM.x265", true, ServiceId.TORBOX, true),
                source("g1", "Movie.1080p.Refused.x265", true, ServiceId.TORBOX, true)}) {
            engine.addServiceSource(s);
        }
        // The block is stored under the service-scoped hash, the same form refuse uses.
        SourceEngine.block(engine.context, SourceEngine.scopedHash(ServiceId.TORBOX, "g1"));
        engine.publish(new ArrayList<>());
        // Compatible first; a cached source beats a slightly better one in its bucket; pre-release last.
        assertEquals(Arrays.asList("Movie.1080p.x264", "Movie.1080p.x265", "Movie.720p.x264",
                "Movie.1080p.HDTC.x265", "Movie.2160p.x265"), names(engine.sourcePool));
        // Only the blocked g1 is counted. The CAM f1 is dropped without adding to blockedHidden,
        // while the HDTC e1 is kept and sorted after the normal compatible sources.
        assertEquals(1, engine.blockedHidden);

        // On a full tie the preferred service goes first.
        SourceEngine.Source rd = source("h3", "Movie.1080p.x265", true, ServiceId.REAL_DEBRID, false);
        // The two sources share hash and description and differ only in service, so only the
        // preferred service can order them.
        SourceEngine.Source tb = source("h3", "Movie.1080p.x265", true, ServiceId.TORBOX, false);
        // The comparator reads ranks by the source object itself, and an identity map keeps the
        // two entries apart whatever Source.equals says.
        IdentityHashMap<SourceEngine.Source, PlaybackPreferences.Rank> ranks = new IdentityHashMap<>();
        ranks.put(rd, engine.preferences.rank(0, rd.description));
        ranks.put(tb, engine.preferences.rank(0, tb.description));
        List<SourceEngine.Source> tie = new ArrayList<>(Arrays.asList(rd, tb));
        // The third argument is the preferred service, and swapping it swaps the order.
        tie.sort(new SourceEngineComparator(engine, ranks, ServiceId.TORBOX));
        assertEquals(ServiceId.TORBOX, tie.get(0).service);
        tie.sort(new SourceEngineComparator(engine, ranks, ServiceId.REAL_DEBRID));
        assertEquals(ServiceId.REAL_DEBRID, tie.get(0).service);
    }

    @Test
    public void allowedFollowsWhatTheDeviceDecodesAndShows() {
        // The capabilities are set directly on the engine, so allowed() reads these values rather
        // than Robolectric's.
        DeviceCapabilities caps = engine.capabilities;
        caps.maxHeight = 1080;
        caps.av1 = false;
        caps.hdr10 = false;
        caps.hlg = false;
        caps.vp9Profile2 = false;
        assertTrue(engine.allowed("Movie.1080p.x264"));
        assertTrue(engine.allowed("Movie.1080p.VP9"));
        assertFalse(engine.allowed("Movie.2160p.x264"));
        // A mode 1 filter rejects, by name, the same too-tall source that allowed() rejects.
        assertFalse(new SourceEngineFilter(engine, 1).test("Movie.2160p.x264"));
        assertFalse(engine.allowed("Movie.1080p.AV1"));
        assertFalse(engine.allowed("Movie.1080p.HDR.x264"));
        assertFalse(engine.allowed("Movie.1080p.HLG.x264"));
        assertFalse(engine.allowed("Movie.1080p.VP9.10bit"));
        assertFalse(engine.allowed("Movie.1080p.VP9.Profile2"));
        assertFalse(engine.allowed("Movie.1080p.CAM.x264"));
        // HEVC support is left as Robolectric reports it, so these names are checked against the
        // flags themselves.
        assertEquals(caps.hevc, engine.allowed("Movie.1080p.x265"));
        assertEquals(caps.hevc && caps.hevcMain10, engine.allowed("Movie.1080p.x265.10bit"));

        // Raising every flag lets through the same names refused above.
        caps.maxHeight = 2160;
        caps.av1 = true;
        caps.hdr10 = true;
        caps.hlg = true;
        caps.vp9Profile2 = true;
        assertTrue(engine.allowed("Movie.2160p.x264"));
        assertTrue(engine.allowed("Movie.1080p.AV1"));
        assertTrue(engine.allowed("Movie.2160p.HDR.x264"));
        assertTrue(engine.allowed("Movie.1080p.HLG.x264"));
        assertTrue(engine.allowed("Movie.1080p.VP9.10bit"));
        // Dolby Vision profile 5 has no HDR10 layer to fall back on; others do, on an HEVC decoder.
        assertEquals(caps.dolbyVision, engine.allowed("Movie.2160p.DV.P5"));
        assertEquals(caps.hevc, engine.allowed("Movie.2160p.DV.HDR10.x265"));
    }

    @Test
    public void serviceFilesAreMatchedToTheTitleYearAndEpisode() {
        // Unlike the engine's preferences, these cap the resolution at 1080 lines.
        PlaybackPreferences upTo1080 = new PlaybackPreferences(1080, "prefer_hevc", true);
        // Sizes are written as shifts, for example 200L << 20 = 200 MiB, 4L << 30 = 4 GiB and 20L
        // << 30 = 20 GiB.
        List<DebridServices.File> film = Arrays.asList(
                new DebridServices.File(200L << 20, "1", "Dune.2021.Sample.mkv", ""),
                new DebridServices.File(4L << 30, "2", "Dune.1984.1080p.mkv", ""),
                new DebridServices.File(2L << 30, "3", "Dune.2021.720p.mkv", ""),
                new DebridServices.File(6L << 30, "4", "pack/Dune.2021.1080p.mkv", ""),
                new DebridServices.File(1L << 30, "5", "Dune.2021.1080p.nfo", ""),
                new DebridServices.File(1L << 30, "6", "Dune.2021.Preview.1080p.mkv", ""),
                new DebridServices.File(20L << 30, "7", "Dune.2021.2160p.mkv", ""),
                new DebridServices.File(5L << 30, "8", "Dune.Part.Two.2024.1080p.mkv", ""));
        // Only file 4 fits, even inside a folder. File 1 is a sample, 2 has the wrong year, 3 is
        // only 720p, 5 is not a video, 6 is a preview, 7 is over the 1080 cap and 8 is another
        // film.
        assertEquals("4", SourceEngine.selectServiceFile(film, "Dune pack", "Dune", 2021, -1, -1, "",
                upTo1080, d -> true).id);
        // The last argument is a check every candidate must pass; when it refuses all of them,
        // null is returned.
        assertNull(SourceEngine.selectServiceFile(film, "Dune pack", "Dune", 2021, -1, -1, "",
                upTo1080, d -> false));

        List<DebridServices.File> show = Arrays.asList(
                new DebridServices.File(1L << 30, "1", "Cold.Rivers.S01E01.1080p.mkv", ""),
                new DebridServices.File(2L << 30, "2", "Cold.Rivers.S01E02-E03.1080p.mkv", ""),
                new DebridServices.File(1L << 30, "3", "Cold.Harbor.S01E02.1080p.mkv", ""),
                new DebridServices.File(1L << 30, "4", "Cold.Rivers.S01E02.S01E05.1080p.mkv", ""),
                new DebridServices.File(1L << 29, "5", "Season 1\\Cold.Rivers.1x02.720p.mkv", ""));
        // File 5 wins although it is the smallest and only 720p. It names episode 2 alone of Cold
        // Rivers, as "1x02" behind a backslash path. File 2 spans E02–E03, 3 is another show and 4
        // names two episodes.
        assertEquals("5", SourceEngine.selectServiceFile(show, "Cold Rivers S01", "Cold Rivers", 2020, 1, 2, "",
                upTo1080, d -> true).id);
        // Untagged dated episodes go by the air date.
        assertTrue(SourceEngine.episodeMatches(1, 2, "Cold.Rivers.2020.01.05.mkv", "Cold Rivers", "2020-01-05"));
        assertFalse(SourceEngine.episodeMatches(1, 2, "Cold.Rivers.2020.01.06.mkv", "Cold Rivers", "2020-01-05"));

        // "Aliens" does not match "Alien", so a title must match as a whole word.
        assertFalse(SourceEngine.titleMatches("Aliens.1986.1080p", "Alien"));
        // Accents are ignored, so "Amelie" matches "Amélie".
        assertTrue(SourceEngine.titleMatches("Amelie.2001.1080p", "Amélie"));
        // A year off by one (2019 against 2020) is accepted, but 2024 against 2019 is not.
        assertTrue(SourceEngine.yearMatches(2019, "Joker.2020.1080p", "Joker"));
        assertFalse(SourceEngine.yearMatches(2019, "Joker.2024.1080p", "Joker"));
        // The "2049" belonging to the title is not taken as the year, so 2017 is found after it.
        assertTrue(SourceEngine.yearMatches(2017, "Blade.Runner.2049.2017.mkv", "Blade Runner 2049"));
        // "Making of" that is part of the title itself does not make the file a promo, but the
        // same words added after "Star Wars" do.
        assertFalse(SourceEngine.promo("The.Making.of.Star.Wars.Making.of.1977.mkv", "The Making of Star Wars"));
        assertTrue(SourceEngine.promo("Star.Wars.Making.of.1977.mkv", "Star Wars"));
        // Compacting drops "The", the punctuation and the spaces, lower-cases the rest and turns
        // "II" into 2.
        assertEquals("godfatherpart2", SourceEngine.compactName("The Godfather: Part II"));
    }

    @Test
    public void steeredAddonsMustBePublicAndFitTheKind() throws Exception {
        // Each add-on has a url and may have "for", "label", "when" and "off". The entries cover a
        // torrentio name, a bad name, a private address, an add-on that is off and one with no
        // kind.
        Control.live = new JSONObject().put("addons", new JSONObject()
                .put("torrentio", new JSONObject().put("url", "https://t.example.org/"))
                .put("Bad_Name", new JSONObject().put("url", "https://bad.example.org/"))
                .put("films", new JSONObject().put("url", "https://films.example.org/x/manifest.json")
                        .put("for", "movies").put("label", "Film Finder"))
                .put("shows", new JSONObject().put("url", "https://shows.example.org//").put("for", "shows")
                        .put("label", "<b>loud</b>").put("when", "always"))
                .put("local", new JSONObject().put("url", "https://192.168.0.2/"))
                .put("resting", new JSONObject().put("url", "https://off.example.org/").put("off", true))
                .put("both", new JSONObject().put("url", "https://both.example.org/api")));
        ArrayList<String> films = new ArrayList<>();
        // addons(false) lists the movie add-ons. Each one is rendered as name, label, base and
        // whether it is always used.
        for (SourceEngine.Addon a : SourceEngine.addons(false)) films.add(a.name + " " + a.label + " " + a.base + " " + a.always);
        // Only films and both are kept. The manifest file is cut from films' base, both's base
        // gains a trailing "/", and both's label falls back to its name.
        assertEquals(Arrays.asList("films Film Finder https://films.example.org/x/ false",
                "both both https://both.example.org/api/ false"), films);
        ArrayList<String> shows = new ArrayList<>();
        for (SourceEngine.Addon a : SourceEngine.addons(true)) shows.add(a.name + " " + a.label + " " + a.base + " " + a.always);
        // The double slash is reduced to one, the marked-up label gives way to the name, and
        // "when": "always" sets always.
        assertEquals(Arrays.asList("shows shows https://shows.example.org/ true",
                "both both https://both.example.org/api/ false"), shows);
    }

    @Test
    public void failedSourcesAreRememberedPerServiceForTheFailureTime() {
        String item = "movie:tt0000101";
        // refuse stores the TorBox hash with its service prefix, "torbox:abc".
        SourceEngine.refuse(item, SourceEngine.scopedHash(ServiceId.TORBOX, "abc"));
        assertTrue(SourceEngine.failed(item, "torbox:abc"));
        // Real-Debrid keeps the bare hash, so its copy is another source.
        assertFalse(SourceEngine.failed(item, SourceEngine.scopedHash(ServiceId.REAL_DEBRID, "abc")));
        long now = System.currentTimeMillis();
        // FAILED holds the failure time for each item:hash key and is written while holding the
        // SourceEngine class monitor.
        synchronized (SourceEngine.class) {
            // One entry is 1 s past failureTtl and one is 1 s old, so only the first has expired.
            SourceEngine.FAILED.put(item + ":old", now - SourceEngine.failureTtl - 1000);
            SourceEngine.FAILED.put(item + ":new", now - 1000);
        }
        // failed already ignores the expired entry before any pruning.
        assertFalse(SourceEngine.failed(item, "old"));
        assertTrue(SourceEngine.failed(item, "new"));
        // pruneFailures removes only the expired entry.
        SourceEngine.pruneFailures();
        assertFalse(SourceEngine.FAILED.containsKey(item + ":old"));
        assertTrue(SourceEngine.FAILED.containsKey(item + ":new"));
        SourceEngine.remember(item, "https://cdn.example.org/v.mkv", "def");
        // A URL remembered with an empty hash gives no hash back, so resolvedHash returns null for
        // it.
        SourceEngine.remember(item, "https://cdn.example.org/w.mkv", "");
        assertEquals("def", SourceEngine.resolvedHash("https://cdn.example.org/v.mkv"));
        assertNull(SourceEngine.resolvedHash("https://cdn.example.org/w.mkv"));
    }
}
