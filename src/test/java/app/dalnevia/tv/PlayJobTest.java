/*
 * Drives the play and prewarm calls through AppHost on a simulated TV with two films indexed. A
 * play request is checked against its gates in order: no account gives an error, a malformed API
 * key is refused, and the legal notice must be accepted before a player activity is started. The
 * started intent's session id leads to a Session whose card and start time are checked; the player
 * is then built from that intent and polled until it holds a resolved link. Prewarm is checked to
 * send nothing without an account and, once connected, to emit the prewarmed and versions events.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play a title on a TV: account and legal gates, sources, the debrid link, the player; prewarm. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobTest {
    /**
     * The card the page would send for the first film; its 95-minute runtime appears as 5700
     * seconds in the resolved link.
     */
    static final String CARD = "{\"id\":\"tt0000201\",\"type\":\"movie\",\"imdb\":\"tt0000201\",\"title\":\"Glass Meridian\",\"year\":\"2020\",\"runtime\":95}";
    private AppHost app;
    private NativePlaybackActivity player;

    /**
     * Writes a UTF-8 text file into the host's data folder.
     */
    static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app on a TV with one film listed twice on the indexes; true for the touch form. */
    static AppHost startWithFilm(boolean touch, String extraTitles, String extraTorrents) throws Exception {
        File data = Files.createTempDirectory("play").toFile();
        // The first film is always present; extra titles and torrents are appended as JSON
        // fragments that start with a comma.
        write(data, "titles.json", "[{\"imdb\":\"tt0000201\",\"type\":\"movie\",\"name\":\"Glass Meridian\",\"year\":2020,"
                + "\"genres\":[\"Drama\"],\"rating\":7.1,\"votes\":3000,\"released\":\"2020-02-01\",\"streaming\":\"2020-05-01\",\"runtime\":95}"
                + extraTitles + "]");
        // Two releases of the same film: 1080p with 120 seeders and 720p with 300 seeders.
        write(data, "torrents.json", "{\"tt0000201\":["
                + "{\"name\":\"Glass.Meridian.2020.1080p.BluRay.x264-GRP\",\"hash\":\"1111111111111111111111111111111111111111\",\"size\":8000000000,\"seeders\":120},"
                + "{\"name\":\"Glass.Meridian.2020.720p.WEB-DL.x264-GRP\",\"hash\":\"2222222222222222222222222222222222222222\",\"size\":2000000000,\"seeders\":300}]"
                + extraTorrents + "}");
        AppHost.installKeyStore();
        // Recs.tv is cleared so the device form set below is the one used.
        Recs.tv = null;
        // Touchscreen selects the touch form; otherwise the leanback feature marks the device as a
        // TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(touch ? PackageManager.FEATURE_TOUCHSCREEN : PackageManager.FEATURE_LEANBACK, true);
        return AppHost.start(data);
    }

    /** Lets the launch cover's timed lift run (the main looper's clock moves only when told). */
    static void settle(AppHost app, long ms) {
        // Moves the main looper's clock by the given time, then lets the host run its queued work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.idle(100);
    }

    /** Connects Premiumize with its API key, as the accounts screen does. */
    static void connect(AppHost app) throws Exception {
        // Surrounding spaces are trimmed from the key; afterwards only the premiumize account may
        // report connected.
        JSONArray accounts = (JSONArray) app.call("premiumizeKey", "{\"key\":\"  pmkey0123456789abcdef \"}");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            assertEquals(account.getString("id").equals("premiumize"), account.getBoolean("connected"));
        }
    }

    /** Opens the player the page's play request started and waits until it has a link. */
    static NativePlaybackActivity openPlayer(AppHost app, Intent started) {
        // The started intent must target the native player activity.
        assertEquals(NativePlaybackActivity.class.getName(), started.getComponent().getClassName());
        NativePlaybackActivity player = Robolectric.buildActivity(NativePlaybackActivity.class, started).setup().get();
        // Polls for up to 60 seconds until both the link and the player exist.
        long until = System.currentTimeMillis() + 60_000;
        while ((player.session.url == null || player.player == null) && System.currentTimeMillis() < until) app.idle(50);
        // On timeout the loader's status text becomes the failure message.
        assertNotNull("no link: " + player.loaderStatus.getText(), player.session.url);
        return player;
    }

    @Before
    public void start() throws Exception {
        // A second film whose only release name carries DDP5.1, used by the prewarm test.
        app = startWithFilm(false, ",{\"imdb\":\"tt0000202\",\"type\":\"movie\",\"name\":\"Night Orchard\",\"year\":2021,"
                + "\"genres\":[\"Thriller\"],\"rating\":6.9,\"votes\":2000,\"released\":\"2021-03-01\",\"streaming\":\"2021-06-01\",\"runtime\":110}",
                ",\"tt0000202\":[{\"name\":\"Night.Orchard.2021.1080p.WEB-DL.DDP5.1.H264-GRP\",\"hash\":\"4444444444444444444444444444444444444444\",\"size\":6000000000,\"seeders\":90}]");
    }

    @After
    public void stop() {
        // A player left open would be finished by the next test's, on a looper that no longer runs.
        if (player != null) player.finish();
        app.stop();
        // Cleared again so the next test starts without a stored device form.
        Recs.tv = null;
    }

    @Test
    public void playNeedsAnAccountAndTheNoticeThenPlaysTheBestSourceThroughTheDebridService() throws Exception {
        // With no account connected, play answers with an error instead of starting anything.
        assertEquals("no_account", ((JSONObject) app.call("play", "{\"card\":" + CARD + "}")).getString("error"));
        try {
            // A key with a space inside it is refused with a message telling the user to paste the
            // key.
            app.call("premiumizeKey", "{\"key\":\"pmkey 0123456789\"}");
            fail("a key with a space was taken");
        } catch (AppHost.Refused refused) {
            assertTrue(refused.value.toString().contains("Paste the API key"));
        }
        connect(app);

        // The legal notice stands before the player.
        settle(app, 3000);
        // Play answers ok, yet no activity starts and the app is not marked away until the notice
        // is accepted.
        assertTrue(((JSONObject) app.call("play", "{\"card\":" + CARD + "}")).getBoolean("ok"));
        app.idle(200);
        assertNull(shadowOf(app.main).getNextStartedActivity());
        assertFalse(app.main.awayForPlayback);
        app.acceptLegal();

        // startAt is in seconds: 12.5 becomes startAtMs 12500.
        app.call("play", "{\"card\":" + CARD + ",\"startAt\":12.5}");
        app.idle(200);
        Intent started = shadowOf(app.main).getNextStartedActivity();
        // The intent carries only a session id, which is looked up in SESSIONS to get the card and
        // start time.
        NativePlaybackActivity.Session session = NativePlaybackActivity.SESSIONS.get(started.getStringExtra("session"));
        assertEquals("Glass Meridian", session.card.getString("title"));
        assertEquals(12500, session.startAtMs);

        player = openPlayer(app, started);
        List<String> names = new ArrayList<>();
        for (SourceEngine.Source source : player.session.sources) names.add(source.name);
        assertTrue(names.toString(), names.contains("Glass.Meridian.2020.1080p.BluRay.x264-GRP"));
        assertTrue(names.toString(), names.contains("Glass.Meridian.2020.720p.WEB-DL.x264-GRP"));
        // The 1080p release ranks first and resolves to Premiumize's link on the media host, 95 minutes long.
        assertEquals("https://media.example/pm/PM1000F0/5700s/Glass.Meridian.2020.1080p.BluRay.x264-GRP.mkv",
                player.session.url);
        assertNotNull(player.player);
        // The leanback form was set, so the player runs without the touch interface.
        assertFalse(player.touchUi);
    }

    @Test
    public void prewarmWaitsForAnAccountThenSendsTheCardAndItsBadges() throws Exception {
        String card = "{\"card\":{\"id\":\"tt0000202\",\"type\":\"movie\",\"imdb\":\"tt0000202\",\"title\":\"Night Orchard\",\"year\":\"2021\"}}";
        // Prewarm accepts the call without an account, but after 1.5 seconds no prewarmed event
        // has been sent.
        assertEquals(true, app.call("prewarm", card));
        app.idle(1500);
        assertTrue(app.events("prewarmed").isEmpty());

        connect(app);
        assertEquals(true, app.call("prewarm", card));
        JSONObject warmed = (JSONObject) app.awaitEvent("prewarmed", 60_000);
        assertEquals("tt0000202", warmed.getString("imdb"));
        JSONObject versions = (JSONObject) app.awaitEvent("versions", 5_000);
        assertEquals("tt0000202", versions.getString("id"));
        // The only release name contains DDP5.1, so the one badge reported is 5.1.
        assertEquals("[\"5.1\"]", versions.getJSONArray("badges").toString());
    }
}
