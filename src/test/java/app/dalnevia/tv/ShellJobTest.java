/*
 * Starts the app with two catalog titles, one of them marked as having no trailer. It then runs
 * the main looper for three seconds so the launch screen has faded and the legal notice is up. The
 * tests check that trailers are held until the notice is accepted, and that acceptance is stored
 * and announced to the page. They also check that declining, exit and stopAway each finish the
 * activity.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legal notice, exit and stop, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobTest {
    private AppHost app;

    @Before
    public void start() throws Exception {
        File data = Files.createTempDirectory("shell").toFile();
        // Glass Harbour has trailer set to false, while Salt Meadow has no trailer field.
        Files.write(new File(data, "titles.json").toPath(), ("["
                + "{\"imdb\":\"tt0000201\",\"type\":\"movie\",\"name\":\"Salt Meadow\",\"year\":2018,\"genres\":[\"Drama\"],\"rating\":7.1,\"votes\":3000,\"released\":\"2018-04-01\"},"
                + "{\"imdb\":\"tt0000202\",\"type\":\"movie\",\"name\":\"Glass Harbour\",\"year\":2022,\"genres\":[\"Thriller\"],\"rating\":6.8,\"votes\":1200,\"released\":\"2022-02-01\",\"trailer\":false}"
                + "]").getBytes(StandardCharsets.UTF_8));
        app = AppHost.start(data);
        // The native launch screen fades once the page is up; then the legal notice shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Reads the acceptance flag straight from the dalnevia_legal preferences, false when absent.
     */
    private boolean stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dalnevia_legal", Context.MODE_PRIVATE)
                .getBoolean("accepted", false);
    }

    @Test
    public void trailersWaitForTheLegalNoticeWhoseAcceptanceIsKept() throws Exception {
        assertFalse(((JSONObject) app.call("legalStatus", "{}")).getBoolean("accepted"));
        assertFalse(((JSONObject) app.call("device", "{}")).getBoolean("legalAccepted"));

        // The gate: the trailer is found, but nothing plays before the notice is accepted.
        assertEquals(Boolean.TRUE, app.call("trailer", "{\"imdb\":\"tt0000201\",\"title\":\"Salt Meadow\"}"));
        // Idling lets any start happen, and none may happen before acceptance.
        app.idle(200);
        assertNull(shadowOf(app.main).getNextStartedActivity());
        // awayForPlayback stays false, since nothing was launched.
        assertFalse(app.main.awayForPlayback);

        app.acceptLegal();
        assertTrue(stored());
        // The dialog reference is cleared once the notice is accepted.
        assertNull(app.main.legalDialog);
        // The page receives a legalAccepted event within two seconds.
        assertNotNull(app.awaitEvent("legalAccepted", 2000));
        assertTrue(((JSONObject) app.call("legalStatus", "{}")).getBoolean("accepted"));
        assertTrue(((JSONObject) app.call("device", "{}")).getBoolean("legalAccepted"));

        // A title without a trailer is refused with the app's message.
        try {
            // The title marked without a trailer is refused.
            app.call("trailer", "{\"imdb\":\"tt0000202\",\"title\":\"Glass Harbour\"}");
            throw new AssertionError("a missing trailer was played");
        } catch (AppHost.Refused refused) {
            assertEquals("ERR:IllegalArgumentException: There's no trailer for this title yet.", refused.value);
        }
        assertEquals(Boolean.TRUE, app.call("trailer", "{\"imdb\":\"tt0000201\",\"title\":\"Salt Meadow\"}"));
        app.idle(200);
        // After acceptance, the same call launches TrailerActivity with the title as an extra and
        // marks the activity as away for playback.
        Intent started = shadowOf(app.main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TrailerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Salt Meadow", started.getStringExtra("title"));
        assertTrue(app.main.awayForPlayback);
    }

    @Test
    public void decliningTheLegalNoticeClosesTheApp() throws Exception {
        // The page heard of the lift once, when the native launch screen had gone.
        assertEquals(1, app.events("lifted").size());
        // The notice shown at start; pressing its negative button declines it.
        AlertDialog dialog = app.main.legalDialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle(200);
        assertFalse(dialog.isShowing());
        // Declining finishes the activity without storing acceptance or sending the event.
        assertTrue(app.main.isFinishing());
        assertFalse(stored());
        assertTrue(app.events("legalAccepted").isEmpty());
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        // exit returns true at once, and the finish follows once the looper is idled.
        assertEquals(Boolean.TRUE, app.call("exit", "{}"));
        app.idle(200);
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void stopAwayFinishesTheScreenOnShow() throws Exception {
        // stopAway acts on the live activity, which must be this one.
        assertTrue(MainActivity.live == app.main);
        assertEquals(Boolean.TRUE, app.call("stopAway", "{}"));
        app.idle(200);
        assertTrue(app.main.isFinishing());
    }
}
