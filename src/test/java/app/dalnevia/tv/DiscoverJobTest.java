/*
 * Drives the app's discover requests end to end under Robolectric: each test calls a page method
 * through AppHost with JSON arguments, then checks the JSON the app answers, the refusals it
 * raises or the events it sends later. Setup writes a small catalog and people list to a temp
 * folder, moves the clock past the launch wait, clears shared static state and starts a fresh
 * AppHost on that folder. Teardown puts those statics back and stops the host. Results built in
 * the background, such as ratings, score rows and recommendation rows, are awaited by polling with
 * app.idle until a deadline. The fixture's similar lists and scores are what the ratings, score
 * and recommendation checks trace through.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** The discover jobs (title details, search, people, ratings, recommendations, trailer) through the page's requests. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobTest {
    /**
     * Started fresh for each test in start and stopped in stop; every call and every event check
     * goes through it.
     */
    private AppHost app;

    @Before
    public void start() throws Exception {
        // A new temp folder per test, so no test reads files written by another.
        File data = Files.createTempDirectory("discover").toFile();
        // Catalog fixture in single-quoted JSON, which write turns into real JSON. Its numbers
        // drive later checks: critics and audience feed the score rows, similar lists feed the
        // similar and recommendation rows, the 2031 entries are the unreleased titles, and the two
        // Night Ferry entries test picking a title by year.
        write(data, "titles.json", "["
                + "{'imdb':'tt0000211','type':'movie','name':'Harbor Lights','year':2019,'genres':['Drama'],'rating':7.9,'votes':5000,'metascore':71,'released':'2019-03-01','streaming':'2019-06-01','runtime':118,'description':'A keeper.','cast':['nm0000301','Ada Brook'],'director':['nm0000302'],'critics':91,'audience':85,'similar':['tt0000214','tt0000215','tt0000216','tt0000217','tt0000218','tt0000220','tt0000221']},"
                + "{'imdb':'tt0000212','type':'movie','name':'Salt Road','year':2018,'genres':['Drama'],'rating':7.2,'votes':4000,'released':'2018-02-01','cast':['nm0000301'],'critics':60,'audience':95,'similar':['tt0000214','tt0000215','tt0000216','tt0000217','tt0000219']},"
                + "{'imdb':'tt0000213','type':'movie','name':'Paper Kites','year':2017,'genres':['Drama'],'rating':7.0,'votes':3000,'released':'2017-02-01','trailer':false,'similar':['tt0000215','tt0000216','tt0000217','tt0000218','tt0000219']},"
                + "{'imdb':'tt0000214','type':'movie','name':'Iron Orchard','year':2016,'genres':['Drama'],'rating':7.1,'votes':900,'released':'2016-01-01'},"
                + "{'imdb':'tt0000215','type':'movie','name':'Glass Tide','year':2015,'genres':['Drama'],'rating':6.8,'votes':800,'released':'2015-01-01'},"
                + "{'imdb':'tt0000216','type':'movie','name':'Night Ferry','year':2014,'genres':['Drama'],'rating':7.5,'votes':700,'released':'2014-01-01','critics':88},"
                + "{'imdb':'tt0000223','type':'movie','name':'Night Ferry','year':1990,'genres':['Noir'],'rating':6.1,'votes':9000,'released':'1990-01-01'},"
                + "{'imdb':'tt0000217','type':'movie','name':'Quiet Mill','year':2013,'genres':['Drama'],'rating':6.2,'votes':600,'released':'2013-01-01'},"
                + "{'imdb':'tt0000218','type':'movie','name':'Red Quarry','year':2012,'genres':['Drama'],'rating':8.0,'votes':500,'released':'2012-01-01'},"
                + "{'imdb':'tt0000219','type':'movie','name':'Lowland','year':2011,'genres':['Drama'],'rating':6.6,'votes':400,'released':'2011-01-01'},"
                + "{'imdb':'tt0000220','type':'movie','name':'Dull Ditch','year':2010,'genres':['Drama'],'rating':5.0,'votes':300,'released':'2010-01-01'},"
                + "{'imdb':'tt0000221','type':'movie','name':'Harbor Tomorrow','year':2031,'genres':['Drama'],'rating':7.0,'votes':200,'released':'2031-01-01'},"
                + "{'imdb':'tt0000222','type':'series','name':'Cold Harbor','year':2020,'endYear':2022,'genres':['Drama'],'rating':8.8,'votes':700,'released':'2020-01-01','critics':80,"
                + "'episodes':[{'season':1,'episode':2,'name':'Tide','released':'2020-01-08'},{'season':1,'episode':1,'name':'Pilot','released':'2020-01-01'},{'season':2,'episode':1,'name':'Return','released':'2031-01-01'}]}"
                + "]");
        // Two people share the prefix "Mara", so suggestions and people search return both, while
        // only nm0000301 has credits in the catalog.
        write(data, "people.json", "["
                + "{'id':'nm0000301','name':'Mara Quill','professions':['Actress']},"
                + "{'id':'nm0000302','name':'Otto Marsh','professions':['Director']},"
                + "{'id':'nm0000303','name':'Mara Quinlan','professions':['Actress']}"
                + "]");
        // The app waits out its first 20 s before background work (Meta.launchLeft): start past them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // Rests are kept in uptime, which starts again with each test: drop those of earlier tests.
        Similar.RESTING.clear();
        // The library is one per process: start this app's own.
        Library.instance = null;
        // Started last, after the clock, the rest list and the library singleton are reset, so the
        // new app sees that state from its first step.
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        // Restores the empty off-switch set, since the trailer test turns trailers off through
        // this static and they would otherwise stay off for later tests in the same process.
        Control.off = Collections.emptySet();
        Library.instance = null;
        app.stop();
    }

    static void write(File dir, String name, String json) throws Exception {
        // Every single quote becomes a double quote before the bytes are written as UTF-8, so
        // fixture text cannot hold a literal apostrophe.
        Files.write(new File(dir, name).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String method, String args) throws Exception {
        // Same quote swap as write; a Refused thrown by the app passes straight to the test, which
        // catches it to check refusals.
        return app.call(method, args.replace('\'', '"'));
    }

    /**
     * Collects one string field from each item, in order; optString gives "" where the field is
     * absent, which is how an unknown person's missing id shows up as "".
     */
    private static List<String> field(JSONArray items, String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString(name));
        return out;
    }

    @Test
    public void titleDetailsGiveTheCardSeasonsIMDbFactsAndPosters() throws Exception {
        // Details are asked by type and IMDb id; the answer's id is type:imdb, and cast and
        // director ids are replaced by names from people.json, while a plain name such as "Ada
        // Brook" passes through unchanged.
        JSONObject movie = (JSONObject) call("title", "{'type':'movie','imdb':'tt0000211'}");
        assertEquals("movie:tt0000211", movie.getString("id"));
        assertEquals("Harbor Lights", movie.getString("title"));
        assertEquals(118, movie.getInt("runtime"));
        assertEquals("[\"Mara Quill\",\"Ada Brook\"]", movie.getJSONArray("cast").toString());
        assertEquals("Otto Marsh", movie.getJSONArray("director").getString(0));

        // A series comes with its seasons, newest first, episodes in order; the unaired one is marked.
        JSONObject series = (JSONObject) call("title", "{'type':'series','imdb':'tt0000222'}");
        // The fixture lists the episodes out of order, and season 2 airs in 2031, so season 2 must
        // come first with its one episode not aired, and season 1 is sorted Pilot then Tide.
        JSONArray seasons = series.getJSONArray("seasons");
        assertEquals(2, seasons.getJSONObject(0).getInt("number"));
        assertFalse(seasons.getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getBoolean("aired"));
        JSONArray first = seasons.getJSONObject(1).getJSONArray("episodes");
        assertEquals(Arrays.asList("Pilot", "Tide"), field(first, "title"));
        // Episode ids join the series id, season and episode: episode:tt0000222:1:1.
        assertEquals("episode:tt0000222:1:1", first.getJSONObject(0).getString("id"));
        assertTrue(first.getJSONObject(1).getBoolean("aired"));

        // A title of the wrong type (or no id) is refused with the catalog's words.
        try {
            // tt0000211 exists, but as a movie, so asking for it as a series is refused rather
            // than answered.
            call("title", "{'type':'series','imdb':'tt0000211'}");
            fail("a movie asked as a series has no details");
        } catch (AppHost.Refused expected) {
            assertTrue(String.valueOf(expected.value), String.valueOf(expected.value).contains("unavailable"));
        }
        try {
            // An id without the tt form is refused with a message naming the IMDb identifier.
            call("title", "{'type':'movie','imdb':'211'}");
            fail("no IMDb id");
        } catch (AppHost.Refused expected) {
            assertTrue(String.valueOf(expected.value).contains("IMDb identifier"));
        }

        JSONObject info = (JSONObject) call("titleInfo", "{'imdb':'tt0000211'}");
        assertEquals(7.9, info.getDouble("rating"), 0.001);
        assertEquals(5000, info.getInt("votes"));
        assertEquals(71, info.getInt("metascore"));
        assertEquals("2019-03-01", info.getString("theatrical"));
        assertEquals("2019-06-01", info.getString("streaming"));
        // An id absent from the catalog gives an empty object, not a refusal.
        assertEquals(0, ((JSONObject) call("titleInfo", "{'imdb':'tt0000299'}")).length());

        // Artwork: posters of the ids known, nothing for the rest.
        JSONObject art = (JSONObject) call("artwork", "{'ids':['tt0000211','tt0000222','tt0000299','x']}");
        // Only catalog ids get a poster; tt0000299 is unknown and "x" is not an id, so two keys
        // remain.
        assertEquals(new HashSet<>(Arrays.asList("tt0000211", "tt0000222")), keys(art));
        assertTrue(art.getString("tt0000222").startsWith("https://images.metahub.space/poster/medium/tt0000222/"));
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> out = new HashSet<>();
        // Gathers the keys of a JSONObject so they can be compared as a set, regardless of order.
        object.keys().forEachRemaining(out::add);
        return out;
    }

    @Test
    public void searchFindsTitlesSuggestsAndKeepsTheHistory() throws Exception {
        // The query's spaces are trimmed. Salt Road shares the cast member but not the word, so it
        // is left out, and Cold Harbor lands in the series list.
        JSONObject found = (JSONObject) call("search", "{'q':' harbor '}");
        List<String> movies = field(found.getJSONArray("movies"), "title");
        assertEquals("Harbor Lights", movies.get(0));
        assertFalse(movies.contains("Salt Road"));
        assertEquals(Collections.singletonList("series:tt0000222"), field(found.getJSONArray("series"), "id"));
        // A search by a cast member's name finds the titles they are in.
        assertEquals(Arrays.asList("Harbor Lights", "Salt Road"),
                field(((JSONObject) call("search", "{'q':'Mara Quill'}")).getJSONArray("movies"), "title"));
        // An empty query asks nothing and finds nothing.
        JSONObject none = (JSONObject) call("search", "{'q':'   '}");
        // Both lists are present but empty for a blank query.
        assertEquals(0, none.getJSONArray("movies").length() + none.getJSONArray("series").length());

        // Suggestions: titles by name prefix, future years left out; people with their best-known title.
        JSONObject suggested = (JSONObject) call("suggest", "{'q':'Harb'}");
        // 'Harb' is a prefix of Harbor Lights and of Harbor Tomorrow, but the 2031 one is dropped,
        // leaving one movie; Cold Harbor is the one series.
        assertEquals(Collections.singletonList("movie:tt0000211"), field(suggested.getJSONArray("movies"), "id"));
        assertEquals(Collections.singletonList("Cold Harbor"), field(suggested.getJSONArray("series"), "title"));
        JSONArray people = ((JSONObject) call("suggest", "{'q':'mara'}")).getJSONArray("people");
        // Lower-case 'mara' matches both Maras; knownFor joins the profession with the title and
        // year of the person's credit.
        assertEquals(Arrays.asList("nm0000301", "nm0000303"), field(people, "id"));
        assertEquals("Actress, Harbor Lights (2019)", people.getJSONObject(0).getString("knownFor"));

        // Search history: newest first, no repeats (any case), short entries ignored, one removed, all cleared.
        call("addSearch", "{'q':'harbor'}");
        // A one-letter query is not stored, so the next answer still holds only two entries.
        call("addSearch", "{'q':'x'}");
        // Trace: after 'harbor' and the ignored 'x', ' Mara ' is trimmed and put in front.
        assertEquals("[\"Mara\",\"harbor\"]", call("addSearch", "{'q':' Mara '}").toString());
        // 'HARBOR' replaces 'harbor' regardless of case, moves to the front and keeps the new
        // casing.
        assertEquals("[\"HARBOR\",\"Mara\"]", call("addSearch", "{'q':'HARBOR'}").toString());
        // Removal also ignores case: 'harbor' takes out 'HARBOR'.
        assertEquals("[\"Mara\"]", call("removeSearch", "{'q':'harbor'}").toString());
        assertEquals(0, ((JSONArray) call("clearSearches", "{}")).length());
    }

    @Test
    public void voiceSearchAsksTheRecognizerAndTellsThePageWhatWasSaid() throws Exception {
        // The call answers true as soon as the recognizer is asked; the words come later as a
        // voice event.
        assertEquals(true, call("voice", "{}"));
        ShadowActivity shadow = shadowOf(app.main);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recognizer is started for a result with the speech action and request code 41, which
        // the result must carry back.
        assertEquals(41, asked.requestCode);
        ArrayList<String> said = new ArrayList<>(Arrays.asList("harbor lights", "harbour lights"));
        // Hands back two candidates; only the first reaches the page.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("harbor lights", ((JSONObject) app.awaitEvent("voice", 2000)).getString("text"));

        // Cancelled: the page hears an empty text.
        call("voice", "{}");
        asked = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Idles briefly so the cancelled result is delivered before the events are read.
        app.idle(100);
        // events returns every voice event so far, so the cancelled one is the second.
        List<Object> heard = app.events("voice");
        assertEquals(2, heard.size());
        assertEquals("", ((JSONObject) heard.get(1)).getString("text"));

        // No speech service on the device: the page is told so.
        shadowOf(app.main.getApplication()).checkActivities(true);
        call("voice", "{}");
        app.idle(100);
        heard = app.events("voice");
        assertEquals(3, heard.size());
        assertEquals("Voice search isn't available on this device.", ((JSONObject) heard.get(2)).getString("error"));
    }

    @Test
    public void searchPeopleAndOpenAPersonWithTheirTitles() throws Exception {
        // IMDb down: the person is built from the name lookup and the catalog's credits.
        app.stubs.down.add("graphql.imdb.com");
        JSONObject fallback = (JSONObject) call("person", "{'name':'Otto Marsh'}");
        assertEquals("nm0000302", fallback.getString("id"));
        // Otto Marsh is only the director of Harbor Lights, so that is the one credit, with role
        // Director.
        assertEquals(Collections.singletonList("movie:tt0000211"), field(fallback.getJSONArray("movies"), "id"));
        assertEquals("Director", fallback.getJSONArray("movies").getJSONObject(0).getString("role"));
        // Cleared so later lookups in this test reach the stubbed service again.
        app.stubs.down.clear();

        JSONArray people = ((JSONObject) call("searchPeople", "{'q':'Mara'}")).getJSONArray("people");
        assertEquals(Arrays.asList("Mara Quill", "Mara Quinlan"), field(people, "name"));
        // Here knownFor gives the title without its year and uses a middle dot, unlike suggest's
        // form.
        assertEquals("Actress · Harbor Lights", people.getJSONObject(0).getString("knownFor"));
        // A blank query returns no people.
        assertEquals(0, ((JSONObject) call("searchPeople", "{'q':' '}")).getJSONArray("people").length());

        // Names map to people in the order given.
        JSONArray named = (JSONArray) call("people", "{'names':['Otto Marsh','Mara Quill','Nobody Here']}");
        // An unknown name stays, without an id.
        assertEquals(Arrays.asList("nm0000302", "nm0000301", ""), field(named, "id"));
        assertEquals("Nobody Here", named.getJSONObject(2).getString("name"));
        // Names given as a string instead of an array give an empty array, not a refusal.
        assertEquals(0, ((JSONArray) call("people", "{'names':'Otto Marsh'}")).length());

        JSONObject actress = (JSONObject) call("person", "{'id':'nm0000301'}");
        assertEquals("Mara Quill", actress.getString("name"));
        assertEquals("Actress", actress.getString("profession"));
        // Mara Quill is in the cast of tt0000211 and tt0000212, in that order, with role Cast.
        assertEquals(Arrays.asList("movie:tt0000211", "movie:tt0000212"), field(actress.getJSONArray("movies"), "id"));
        assertEquals("Cast", actress.getJSONArray("movies").getJSONObject(0).getString("role"));

        // By name only: the name is looked up first.
        JSONObject director = (JSONObject) call("person", "{'name':'Otto Marsh'}");
        assertEquals("nm0000302", director.getString("id"));
        assertEquals("Director", director.getJSONArray("movies").getJSONObject(0).getString("role"));
        // Otto Marsh has no series credits, so the series list is present but empty.
        assertEquals(0, director.getJSONArray("series").length());
    }

    @Test
    public void ratingsComeFromIMDbThenScoresArriveAsRatingReady() throws Exception {
        // The first ask returns IMDb rating, votes and metascore at once; critics and audience
        // scores arrive later as ratingReady events.
        JSONObject first = (JSONObject) call("ratings", "{'type':'movie','imdb':'tt0000211','title':'Harbor Lights','year':2019}");
        assertEquals(7.9, first.getDouble("rating"), 0.001);
        assertEquals(5000, first.getInt("votes"));
        assertEquals(71, first.getInt("metascore"));
        // A malformed id yields an empty object.
        assertEquals(0, ((JSONObject) call("ratings", "{'type':'movie','imdb':'nope'}")).length());
        // Not yet asked and cacheOnly: nothing, and nothing fetched.
        assertEquals(0, ((JSONObject) call("ratings", "{'type':'movie','imdb':'tt0000213','cacheOnly':true}")).length());

        // Answers true even though one item's id is bad; the two good ones are fetched in the
        // background.
        assertEquals(true, call("ratingsPrefetch", "{'items':[{'imdb':'tt0000212','type':'movie'},{'imdb':'tt0000222','type':'series'},{'imdb':'bad'}]}"));
        // Scores come later from the similar server: 91/85 for the first, 60/95 and 80 (no audience) for the prefetched.
        JSONObject salt = awaitRating("tt0000212", "audience");
        assertEquals(7.2, salt.getDouble("rating"), 0.001);
        assertEquals(60, salt.getInt("critics"));
        assertEquals(95, salt.getInt("audience"));
        JSONObject cold = awaitRating("tt0000222", "critics");
        assertEquals(80, cold.getInt("critics"));
        // Cold Harbor has critics 80 but no audience in the fixture, so the field is left out
        // rather than sent as zero.
        assertFalse(cold.has("audience"));
        assertEquals(91, awaitRating("tt0000211", "critics").getInt("critics"));

        // Saved now: cacheOnly answers from disk with the score; a refresh fetches again.
        JSONObject kept = (JSONObject) call("ratings", "{'type':'movie','imdb':'tt0000211','cacheOnly':true}");
        // The score that arrived by event is now saved, so cacheOnly returns it.
        assertEquals(85, kept.getInt("audience"));
        // A refresh fetches the IMDb figures again, and its immediate answer lacks critics until
        // the scores come back by event.
        JSONObject again = (JSONObject) call("ratingsRefresh", "{'type':'movie','imdb':'tt0000211','title':'Harbor Lights','year':2019}");
        assertEquals(7.9, again.getDouble("rating"), 0.001);
        assertFalse(again.has("critics"));
    }

    /** The newest ratingReady for imdb that carries name, waiting up to 15 s. */
    private JSONObject awaitRating(String imdb, String name) throws Exception {
        // Polls until 15 s have passed by System.currentTimeMillis.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            List<Object> ready = app.events("ratingReady");
            // Walks from the newest event back, so a later update carrying the field wins over an
            // earlier one.
            for (int i = ready.size() - 1; i >= 0; i--) {
                JSONObject update = (JSONObject) ready.get(i);
                if (imdb.equals(update.optString("imdb")) && update.has(name)) return update;
            }
            // Idles 50 ms so the app can deliver more events before the next scan.
            app.idle(50);
        }
        // The message lists every ratingReady event seen, to show what did arrive.
        throw new AssertionError("no ratingReady with " + name + " for " + imdb + ": " + app.events("ratingReady"));
    }

    @Test
    public void scoreRowsListTheScoreSitesCertifiedAndVerifiedTitles() throws Exception {
        // The first ask finds no saved row and builds it in the background.
        assertEquals(0, ((JSONArray) call("scoreRow", "{'kind':'certified','type':'movie'}")).length());
        // Starts the verified movie row in the background; its first answer is not checked.
        call("scoreRow", "{'kind':'verified','type':'movie'}");
        JSONArray certified = awaitRow("certified", "movie");
        // Critics 75 or more: Harbor Lights (91) and Night Ferry (88); Salt Road's 60 is not certified.
        // The tile's Night Ferry is the 2014 one: the more voted 1990 title is outside the tile's years.
        assertEquals(Arrays.asList("movie:tt0000211", "movie:tt0000216"), field(certified, "id"));
        // Verified holds Salt Road only, with audience 95, while Harbor Lights has 85.
        assertEquals(Collections.singletonList("movie:tt0000212"), field(awaitRow("verified", "movie"), "id"));
        // Asked with a kind that starts with ../; the row checked next is read under the plain
        // kind certified.
        call("scoreRow", "{'kind':'../certified','type':'series'}");
        assertEquals(Collections.singletonList("series:tt0000222"), field(awaitRow("certified", "series"), "id"));
        // The tile's scores are kept as the title's; the missing audience score is not shown.
        JSONObject cold = (JSONObject) call("ratings", "{'type':'series','imdb':'tt0000222','cacheOnly':true}");
        // Cold Harbor's critics 80 comes back from cacheOnly although no ratings call was made for
        // it in this test.
        assertEquals(80, cold.getInt("critics"));
        assertFalse(cold.has("audience"));
    }

    private JSONArray awaitRow(String kind, String type) throws Exception {
        // Builds the arguments in single-quote form, which call turns into JSON.
        String args = "{'kind':'" + kind + "','type':'" + type + "'}";
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            // Each poll is a real scoreRow call; an empty answer means the row is not built yet.
            JSONArray row = (JSONArray) call("scoreRow", args);
            if (row.length() > 0) return row;
            // Waits 200 ms between polls, until 15 s have passed.
            app.idle(200);
        }
        throw new AssertionError("no " + kind + " " + type + " row");
    }

    @Test
    public void similarAndRecommendationRowsFollowTheLikes() throws Exception {
        // Similar titles: the server's list, without the unreleased one.
        JSONArray similar = ((JSONObject) call("similar", "{'type':'movie','imdb':'tt0000211'}")).getJSONArray("items");
        // The server list for tt0000211 has seven ids. Harbor Tomorrow (2031) is dropped, while
        // Dull Ditch stays despite its 5.0 rating, leaving six in server order.
        assertEquals(Arrays.asList("Iron Orchard", "Glass Tide", "Night Ferry", "Quiet Mill", "Red Quarry", "Dull Ditch"),
                field(similar, "title"));
        try {
            call("similar", "{'type':'movie','imdb':'0211'}");
            fail("no IMDb id");
        } catch (AppHost.Refused expected) {
            assertTrue(String.valueOf(expected.value).contains("IMDb identifier"));
        }

        // Passes run one at a time on a worker that outlives a test: let one queued by an earlier
        // test (on its own files, up to a 60 s follow-up) end first.
        long idleBy = System.currentTimeMillis() + 75_000;
        // Waits while the worker has a pass queued or running, up to 75 s, which covers a 60 s
        // follow-up with room to spare.
        while ((RecRows.WAITING.get() || RecRows.ONE.getActiveCount() > 0) && System.currentTimeMillis() < idleBy)
            app.idle(100);
        // Three likes make the personal rows; an unknown choice is refused.
        try {
            // 3 is not an accepted like value, so the call is refused.
            call("setLike", "{'card':{'id':'movie:tt0000211','type':'movie'},'value':3}");
            fail("3 is no choice");
        } catch (AppHost.Refused expected) {
            assertTrue(String.valueOf(expected.value).contains("Unknown choice"));
        }
        // Counts recsChanged events before the likes, so the later check passes only if the likes
        // raised a new one.
        int told = app.events("recsChanged").size();
        for (String id : new String[]{"tt0000211", "tt0000212", "tt0000213"})
            assertEquals(2.0, ((Number) call("setLike", "{'card':{'id':'movie:" + id + "','imdb':'" + id + "','type':'movie'},'value':2}")).doubleValue(), 0);
        // The likes alone build the rows in the background; they are polled from the home screen
        // until two exist.
        JSONArray rows = awaitRows();
        assertTrue("recsChanged", app.events("recsChanged").size() > told);
        // Trace of foryou: the three liked titles' similar lists together cover tt0000214 to
        // tt0000221; tt0000220 (rating 5.0) and tt0000221 (2031) are dropped, leaving six.
        JSONObject forYou = rows.getJSONObject(0);
        assertEquals("foryou", forYou.getString("slot"));
        // Every title the liked ones point to, but not the liked ones, the poorly rated or the unreleased.
        assertEquals(new HashSet<>(Arrays.asList("tt0000214", "tt0000215", "tt0000216", "tt0000217", "tt0000218", "tt0000219")),
                new HashSet<>(field(forYou.getJSONArray("items"), "imdb")));
        JSONObject because = rows.getJSONObject(1);
        assertTrue(because.getString("title"), because.getString("title").startsWith("Because you liked "));
        // Whichever liked title the row is for, its list keeps five items once the poorly rated
        // and unreleased are dropped; for example, tt0000211's seven ids minus tt0000220 and
        // tt0000221 leave five.
        assertTrue(because.getJSONArray("items").length() >= 5);
        // The movie screen's rows equal the home rows here, since all three likes are movies; with
        // no liked series, the series screen has none.
        assertEquals(rows.toString(), ((JSONObject) call("recs", "{'screen':'movie'}")).getJSONArray("rows").toString());
        assertEquals(0, ((JSONObject) call("recs", "{'screen':'series'}")).getJSONArray("rows").length());
    }

    private JSONArray awaitRows() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            JSONArray rows = ((JSONObject) call("recs", "{'screen':'home'}")).getJSONArray("rows");
            if (rows.length() >= 2) return rows;
            app.idle(200);
        }
        throw new AssertionError("no recommendation rows");
    }

    @Test
    public void trailerStartsTheTrailerScreenUnlessControlSwitchesTrailersOff() throws Exception {
        // Available for a catalog title; the name and the 150 seconds come from the trailer
        // lookup, and the same 150 appears in the mp4 path checked below.
        JSONObject info = (JSONObject) call("trailerInfo", "{'imdb':'tt0000211'}");
        assertTrue(info.getBoolean("available"));
        assertEquals("Harbor Lights Trailer", info.getString("name"));
        assertEquals(150, info.getInt("seconds"));
        // tt0000213 has trailer:false in the catalog, so it is reported as unavailable.
        assertFalse(((JSONObject) call("trailerInfo", "{'imdb':'tt0000213'}")).getBoolean("available"));

        ShadowActivity shadow = shadowOf(app.main);
        // The notice shows once the launch screen has lifted (within a second).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The notice is accepted before any trailer is asked for, and legalStatus confirms it.
        app.acceptLegal();
        assertTrue(((JSONObject) call("legalStatus", "{}")).getBoolean("accepted"));
        assertEquals(true, call("trailer", "{'imdb':'tt0000211','title':'Harbor Lights'}"));
        Intent started = shadow.getNextStartedActivity();
        // The trailer plays in TrailerActivity, with the title and the trailer name as extras.
        assertEquals(TrailerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Harbor Lights", started.getStringExtra("title"));
        assertEquals("Harbor Lights Trailer", started.getStringExtra("name"));
        assertTrue(started.getStringExtra("mp4").endsWith("/trailer/tt0000211/150s/trailer.wav"));

        // Control's off switch: no trailer offered or played.
        Control.off = Collections.singleton("trailers");
        app.main.awayForPlayback = false; // back from the trailer
        // With trailers in the off set, the same title reads as unavailable.
        assertFalse(((JSONObject) call("trailerInfo", "{'imdb':'tt0000211'}")).getBoolean("available"));
        try {
            call("trailer", "{'imdb':'tt0000211','title':'Harbor Lights'}");
            fail("trailers are off");
        } catch (AppHost.Refused expected) {
            // The refusal starts no activity.
            assertNull(shadow.getNextStartedActivity());
        }
    }
}
