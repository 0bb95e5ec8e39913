/*
 * Drives the native player screen under Robolectric once a title is playing. The play helper
 * starts the app with fixture titles and torrents, optionally writes intro spans, connects,
 * accepts the notice, and calls "play" with a card. It then opens the activity that call launched
 * and waits for stage 2. The tests press keys through key, read and click side-panel rows through
 * rows, pick and sheet, and check position, speed, resize mode, sleep timer, audio delay, voice
 * boost, source switching, skip intro, up next and the playback notification. The app and player
 * fields are filled by play and released by stop after each test.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player screen once a title plays: keys, the side panel, skip intro, up next, the session. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest {
    /**
     * Assigned by play and dereferenced without a check in stop, so each test calls play before
     * anything else.
     */
    private AppHost app;
    /**
     * Null until openPlayer returns; stop finishes the activity only when it was reached.
     */
    private NativePlaybackActivity player;

    @After
    public void stop() {
        if (player != null) player.finish();
        app.stop();
        // Resets a static field so the next test does not start with the value this one left
        // behind.
        Recs.tv = null;
    }

    /** Plays the card on a connected app past the notice and waits for the first frame. */
    private void play(boolean touch, String card, String titles, String torrents, String intros) throws Exception {
        app = PlayJobTest.startWithFilm(touch, titles, torrents);
        // Only the episode test passes intro spans; they are written before connecting and
        // playing.
        if (intros != null) PlayJobTest.write(app.data, "intros.json", intros);
        PlayJobTest.connect(app);
        PlayJobTest.settle(app, 3000);
        app.acceptLegal();
        // The card is spliced in as raw JSON, so the argument must already be a JSON object
        // string.
        app.call("play", "{\"card\":" + card + "}");
        app.idle(200);
        // Robolectric does not run the launched activity; the intent is taken from the shadow and
        // handed to openPlayer.
        Intent started = shadowOf(app.main).getNextStartedActivity();
        player = PlayJobTest.openPlayer(app, started);
        // Wall-clock deadline of 30 s, idling the looper in 50 ms steps until the player reports
        // stage 2; the assertion below fails on timeout.
        long until = System.currentTimeMillis() + 30_000;
        while (player.stage != 2 && System.currentTimeMillis() < until) app.idle(50);
        assertEquals(2, player.stage);
    }

    private void key(int code) {
        // A full down and up pair, as a remote sends, then a short idle so work posted to the main
        // looper runs before the caller asserts.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.idle(50);
    }

    /** The side panel's rows as "title|sub". */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < player.panel.list.getChildCount(); i++) {
            View row = player.panel.list.getChildAt(i);
            // Rows that are not a LinearLayout whose first child is a ViewGroup headed by a
            // TextView are skipped, so only titled rows are listed.
            if (!(row instanceof LinearLayout) || !(((LinearLayout) row).getChildAt(0) instanceof ViewGroup)) continue;
            ViewGroup words = (ViewGroup) ((LinearLayout) row).getChildAt(0);
            if (!(words.getChildAt(0) instanceof TextView)) continue;
            StringBuilder text = new StringBuilder(((TextView) words.getChildAt(0)).getText());
            // The sub-line is appended after a bar only when present, giving "Speed|Normal" for
            // one row and plain "0.5×" for another.
            if (words.getChildCount() > 1 && words.getChildAt(1) instanceof TextView)
                text.append('|').append(((TextView) words.getChildAt(1)).getText());
            out.add(text.toString());
        }
        return out;
    }

    private void pick(String title) {
        // Clicks the first row whose title matches exactly, ignoring its sub-line, then idles so
        // the panel can rebuild.
        for (int i = 0; i < player.panel.list.getChildCount(); i++) {
            View row = player.panel.list.getChildAt(i);
            if (row instanceof LinearLayout && rowTitle((LinearLayout) row).equals(title)) {
                row.performClick();
                app.idle(100);
                return;
            }
        }
        // The message carries the current rows so a failing lookup shows what was on screen.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** The buttons of notification 7 on the playback channel, once they are the expected ones (5 s at most). */
    private List<String> buttons(android.app.NotificationManager manager, List<String> expected) {
        List<String> out = new ArrayList<>();
        long until = System.currentTimeMillis() + 5_000;
        // Polls every 50 ms for up to 5 s; the last list read is returned even when it never
        // matched, so the caller's assertEquals shows the actual buttons.
        do {
            app.idle(50);
            android.app.Notification shown = shadowOf(manager).getNotification(7);
            assertEquals("playback", shown.getChannelId());
            // Cleared on each pass so titles from an earlier read do not pile up.
            out.clear();
            for (android.app.Notification.Action action : shown.actions) out.add(action.title.toString());
        } while (!out.equals(expected) && System.currentTimeMillis() < until);
        return out;
    }

    /** Every text under a view, space-separated. */
    private static String text(View v) {
        // A TextView yields its text even when empty; the join below drops empty parts so no
        // double spaces appear.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String part = text(((ViewGroup) v).getChildAt(i));
                if (!part.isEmpty()) out.append(out.length() == 0 ? "" : " ").append(part);
            }
        return out.toString();
    }

    private static String rowTitle(LinearLayout row) {
        View words = row.getChildAt(0);
        // Rows of an unexpected shape report an empty title.
        if (!(words instanceof ViewGroup) || !(((ViewGroup) words).getChildAt(0) instanceof TextView)) return "";
        return ((TextView) ((ViewGroup) words).getChildAt(0)).getText().toString();
    }

    private void sheet(int which, String title) {
        // Closes any open level first, then opens the sheet directly by its id instead of through
        // MENU, waits, and checks the heading to prove the right sheet is up.
        player.panel.close();
        app.idle(100);
        player.panel.show(which);
        app.idle(500);
        assertEquals(title, player.panel.title.getText().toString());
    }

    @Test
    public void keysSeekAndPauseAndTheSidePanelSetsSpeedAspectSleepAndListsTracksAndSources() throws Exception {
        play(false, PlayJobTest.CARD, "", "", null);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.player.getPlayWhenReady());
        assertTrue(player.osdUp);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.player.getPlayWhenReady());
        // Fast forward jumps three 10 s steps.
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Read while paused, so the only change to the position comes from the seek.
        long before = player.player.getCurrentPosition();
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(before + 30_000, player.player.getCurrentPosition());
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        // Rewind uses the same step size, returning exactly to the earlier position.
        assertEquals(before, player.player.getCurrentPosition());

        key(KeyEvent.KEYCODE_MENU);
        assertTrue(player.panel.open);
        List<String> more = rows();
        // Only the first three rows are checked because the panel lists further rows after them.
        assertEquals(List.of("Speed|Normal", "Picture size|Fit", "Sleep timer|Off"), more.subList(0, 3));
        // BACK steps out of a sub-list, then closes the panel.
        pick("Speed");
        assertEquals(List.of("0.5×", "0.75×", "Normal|1×", "1.25×", "1.5×", "2×"), rows());
        key(KeyEvent.KEYCODE_BACK);
        // The same list read before entering Speed, so BACK restored the parent level unchanged.
        assertEquals(more, rows());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player.panel.open);

        key(KeyEvent.KEYCODE_MENU);
        pick("Speed");
        pick("1.5×");
        assertEquals(1.5f, player.player.getPlaybackParameters().speed, 0.001f);
        key(KeyEvent.KEYCODE_MENU);
        pick("Picture size");
        assertEquals(List.of("Fit|Show the whole picture", "Fill|Crop to fill the screen", "Stretch|Stretch to the screen edges"), rows());
        pick("Fill");
        // "Fill" maps to the zoom resize mode, which crops rather than letterboxes.
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.resizeMode);
        key(KeyEvent.KEYCODE_MENU);
        pick("Sleep timer");
        assertEquals("Off", rows().get(0));
        pick("30 minutes");
        assertTrue(player.sleepAt > 0);
        key(KeyEvent.KEYCODE_MENU);
        // The sleep sub-label comes from the player itself; the next check only requires that it
        // mentions 30.
        assertEquals(List.of("Speed|1.5×", "Picture size|Fill", "Sleep timer|" + player.sleepLabel()), rows().subList(0, 3));
        assertTrue(player.sleepLabel(), player.sleepLabel().contains("30"));
        // The choices above closed their levels too: BACK closes the panel.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player.panel.open);

        sheet(SidePanel.SHEET_AUDIO, "Audio");
        assertTrue(rows().toString(), rows().contains("Original|Mono"));
        // Audio sync lists the delays; +100 ms takes effect and is kept for the next player.
        pick("Audio sync");
        pick("+100 ms");
        // One choice sets two values: +100 ms becomes 100000 microseconds on the player and the
        // string "100" in preferences.
        assertEquals("100000 100", player.audioDelayUs + " " + player.prefs.getString("audio_delay", ""));
        // Voice boost is attached to the playing sound at once.
        sheet(SidePanel.SHEET_AUDIO, "Audio");
        pick("Voice boost");
        assertTrue(player.audioFx.voice);
        sheet(SidePanel.SHEET_SUBTITLES, "Subtitles");
        assertTrue(rows().toString(), rows().contains("Off"));
        // The sources sheet lists both releases, the playing one marked; picking the other swaps to its link.
        sheet(SidePanel.SHEET_STREAMS, "Choose a source");
        // One row per release in the film fixture.
        assertEquals(2, player.panel.list.getChildCount());
        String first = text(player.panel.list.getChildAt(0)), second = text(player.panel.list.getChildAt(1));
        // The row text is all its labels joined by single spaces, so quality, codec, release name,
        // size and the PLAYING tag are checked as one string.
        assertTrue(first, first.startsWith("1080 H.264 Glass.Meridian.2020.1080p.BluRay.x264-GRP 8.0 GB est.  ·  Premiumize") && first.endsWith("PLAYING"));
        assertTrue(second, second.startsWith("720 H.264 Glass.Meridian.2020.720p.WEB-DL.x264-GRP 2.0 GB est.") && !second.contains("PLAYING"));
        player.panel.list.getChildAt(1).performClick();
        // Swapping sources is asynchronous; this waits up to 30 s for the session URL to name the
        // 720p file.
        long until = System.currentTimeMillis() + 30_000;
        while ((player.session.url == null || !player.session.url.contains("720p")) && System.currentTimeMillis() < until)
            app.idle(50);
        assertTrue(player.session.url, player.session.url.startsWith("https://media.example/pm/")
                && player.session.url.endsWith("/5700s/Glass.Meridian.2020.720p.WEB-DL.x264-GRP.mkv"));
    }

    /**
     * Series fixture with two episodes of season 1; the second, Undertow, is what up next must
     * offer.
     */
    static final String SHOW = ",{\"imdb\":\"tt0000301\",\"type\":\"series\",\"name\":\"Cold Rivers\",\"year\":2020,\"genres\":[\"Drama\"],"
            + "\"rating\":8.2,\"votes\":900,\"released\":\"2020-01-01\",\"runtime\":50,\"episodes\":["
            + "{\"season\":1,\"episode\":1,\"name\":\"Thaw\",\"released\":\"2020-01-01\",\"runtime\":50},"
            + "{\"season\":1,\"episode\":2,\"name\":\"Undertow\",\"released\":\"2020-01-08\",\"runtime\":50}]}";
    /**
     * The id joins the title id, season and episode with colons, the same key the torrent and
     * intro fixtures use.
     */
    static final String EPISODE = "{\"id\":\"tt0000301:1:1\",\"type\":\"episode\",\"imdb\":\"tt0000301\",\"season\":1,\"episode\":1,"
            + "\"show\":\"Cold Rivers\",\"title\":\"Thaw\",\"released\":\"2020-01-01\",\"runtime\":50}";

    @Test
    public void anEpisodeOffersSkipIntroAndTheNextEpisodeAndShowsInTheNowPlayingSession() throws Exception {
        play(true, EPISODE, SHOW, ",\"tt0000301:1:1\":[{\"name\":\"Cold.Rivers.S01E01.1080p.WEB-DL.x264-GRP\","
                + "\"hash\":\"3333333333333333333333333333333333333333\",\"size\":3000000000,\"seeders\":80}]",
                "{\"tt0000301:1:1\":{\"intro\":{\"start_ms\":0,\"end_ms\":2400000}}}");
        long until = System.currentTimeMillis() + 20_000;
        while ((player.nextCard == null || player.skip.getVisibility() != View.VISIBLE) && System.currentTimeMillis() < until) app.idle(50);
        // IntroDB's span shows Skip Intro; pressing it lands at the span's end.
        assertEquals(View.VISIBLE, player.skip.getVisibility());
        assertEquals("Skip Intro", player.skipText.getText().toString());
        // Paused first so the position read after the click is exactly the span's end.
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        player.skipButton.performClick();
        app.idle(100);
        assertEquals(2_400_000, player.player.getCurrentPosition());
        // Up next is the show's second episode.
        assertEquals("Undertow", player.nextCard.getString("title"));
        assertEquals(2, player.nextCard.getInt("episode"));

        // The now-playing session and its ongoing notification, whose Pause button pauses the player.
        assertEquals("Cold Rivers", player.media.title);
        // Season, episode and episode title are joined with middle dots.
        assertEquals("S1 \u00b7 E1 \u00b7 Thaw", player.media.subtitle);
        android.app.NotificationManager manager = (android.app.NotificationManager)
                app.main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The player was left paused by the earlier key, so the middle button offers Play.
        assertEquals(List.of("Back", "Play", "Forward"), buttons(manager, List.of("Back", "Play", "Forward")));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.player.getPlayWhenReady());
        assertEquals(List.of("Back", "Pause", "Forward"), buttons(manager, List.of("Back", "Pause", "Forward")));
        // Fires the Pause action's PendingIntent as the system would when the button is pressed.
        for (android.app.Notification.Action action : shadowOf(manager).getNotification(7).actions)
            if (action.title.toString().equals("Pause")) action.actionIntent.send();
        until = System.currentTimeMillis() + 5_000;
        while (player.player.getPlayWhenReady() && System.currentTimeMillis() < until) app.idle(50);
        assertFalse(player.player.getPlayWhenReady());
    }
}
