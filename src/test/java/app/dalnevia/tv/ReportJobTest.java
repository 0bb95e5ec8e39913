/*
 * Drives the report, sharing and telemetry bridge calls through a started AppHost. It checks their
 * replies, the intents and clipboard they produce, and the posts that reach the stub collector.
 * Before each test the static Telemetry holds are reset on Telemetry.saver and the app is started;
 * after it the app stops and the shared Recent list is emptied. The helper refusal turns a refused
 * call into its message, and await polls the collector until enough posts of a kind arrive.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import app.dalnevia.stubs.Collector;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Problem reports, the report page and sharing, and background telemetry. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {
    /**
     * Started anew in start() for every test and stopped in stop().
     */
    private AppHost app;

    @Before
    public void start() throws Exception {
        ControlTest.fresh(RuntimeEnvironment.getApplication());
        Recs.cancel();
        // Pulse and live holds left by earlier tests in this process (Robolectric's clock restarts).
        Telemetry.saver.submit(() -> {
            // The reset runs on Telemetry.saver, and get() waits for it, so it has finished before
            // the app starts below.
            Telemetry.pulseGoing = false;
            Telemetry.pulseRetryAt = 0;
            Telemetry.pulseMisses = 0;
            Telemetry.liveHoldUntil = 0;
            Telemetry.liveSoon = false;
        }).get();
        app = AppHost.start(null);
    }

    @After
    public void stop() {
        app.stop();
        // Locks Recent.class as the test body does when it fills the list, so the clear cannot
        // interleave with other holders of that lock.
        synchronized (Recent.class) {
            Recent.titles.clear();
        }
    }

    /**
     * Returns the refusal's value as text, or fails the test when the call succeeds. The final
     * return only satisfies the compiler, since fail throws.
     */
    private String refusal(String method, String args) throws Exception {
        try {
            app.call(method, args);
        } catch (AppHost.Refused refused) {
            return String.valueOf(refused.value);
        }
        fail(method + " " + args + " was not refused");
        return null;
    }

    /**
     * Idles the app 50 ms at a time until count posts of the kind arrive or ms have passed. It
     * returns what has arrived even if that is fewer, so callers must check the size themselves.
     */
    private List<Collector.Post> await(String kind, int count, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        List<Collector.Post> got = app.stubs.collector.received(kind);
        while (got.size() < count && System.currentTimeMillis() < deadline) {
            app.idle(50);
            got = app.stubs.collector.received(kind);
        }
        return got;
    }

    @Test
    public void aReportIsMadeFromTheAnswersSentWithItsCodeAndCancelled() throws Exception {
        String profile = app.main.bridge.library.profile();
        synchronized (Recent.class) {
            Recent.titles.clear();
            Recent.titles.addLast(Recent.of("profile", profile, "id", "tt0000101", "title", "Harbor Lights"));
            Recent.titles.addLast(Recent.of("profile", "kids", "id", "tt0000102", "title", "Iron Orchard"));
            Recent.titles.addLast(Recent.of("profile", profile, "id", "tt0000103", "title", "Cold Rivers"));
        }
        // Only the current profile's two titles come back, the last one added first; the kids
        // entry is left out.
        JSONArray recent = ((JSONObject) app.call("reportRecent", "{}")).getJSONArray("items");
        assertEquals(2, recent.length());
        assertEquals("Cold Rivers", recent.getJSONObject(0).getString("title"));
        assertEquals("tt0000101", recent.getJSONObject(1).getString("id"));

        // The reasons list holds one value that is not an id, alongside two labels that give the
        // readable reasons.
        JSONObject made = (JSONObject) app.call("reportMake", "{\"reasons\":[\"stutter\",\"Not An Id!\",\"no-sound\"],"
                + "\"labels\":[\"Picture stutters\",\"No sound\"],\"how\":{\"often\":\"Every time\",\"note\":\"During fast scenes\"},"
                + "\"device\":\"TV\"}");
        String code = made.getString("code");
        String text = made.getString("text");
        assertTrue(code, code.matches("[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{6}"));
        assertTrue(text, text.contains("Why Picture stutters, No sound\n"));
        assertTrue(text, text.contains("  often: Every time\n") && text.contains("  note: During fast scenes\n"));
        // The text carries the same TV number that telemetry uses.
        assertTrue(text, text.contains("TV number " + Telemetry.id()));

        JSONObject sent = (JSONObject) app.call("reportSend", "{}");
        assertEquals(code, sent.getString("code"));
        assertFalse(sent.getBoolean("held"));
        List<Collector.Post> reports = app.stubs.collector.received("report");
        assertEquals(1, reports.size());
        JSONObject body = new JSONObject(reports.get(0).body);
        assertEquals(code, body.getString("code"));
        // Only "stutter" and "no-sound" reach the collector, in their order; "Not An Id!" is
        // dropped.
        assertEquals(new JSONArray().put("stutter").put("no-sound").toString(), body.getJSONArray("reasons").toString());
        assertEquals(text, body.getString("text"));
        // Sent once: there is nothing left to send.
        assertTrue(refusal("reportSend", "{}").contains("no report to send"));

        // A second report, made and then cancelled before sending, must leave the earlier post as
        // the only one.
        app.call("reportMake", "{\"labels\":[\"Other\"]}");
        assertEquals(true, app.call("reportCancel", "{}"));
        assertTrue(refusal("reportSend", "{}").contains("no report to send"));
        assertEquals(1, app.stubs.collector.received("report").size());
    }

    @Test
    public void reportPageAndSharingKeepToTheirLinkRules() throws Exception {
        String text = "DALNEVIA diagnostics\nWhy No sound";
        JSONObject shown = (JSONObject) app.call("diagnosticsPage", new JSONObject().put("text", text).toString());
        // Which branch runs depends on whether the machine running the test gives the report page
        // a local network address.
        if (shown.getBoolean("page")) {
            assertEquals(Qr.svg(app.main.bridge.reportPage.address, false), shown.getString("qr"));
        } else {
            // No local network: the QR holds the text itself, cut down when too long.
            assertEquals(Qr.svg(text, true), shown.getString("qr"));
            // Builds at least 2400 ASCII characters, so the 1900-byte cut falls inside the text
            // and equals 1900 characters.
            StringBuilder longText = new StringBuilder();
            while (longText.length() < 2400) longText.append("line of the report ").append(longText.length()).append('\n');
            shown = (JSONObject) app.call("diagnosticsPage", new JSONObject().put("text", longText).toString());
            assertEquals(Qr.svg(longText.substring(0, 1900) + "\n\u2026", true), shown.getString("qr"));
            // The cut counts UTF-8 bytes: 1900 of them are 950 two-byte letters.
            String cyrillic = "\u0436".repeat(2400);
            shown = (JSONObject) app.call("diagnosticsPage", new JSONObject().put("text", cyrillic).toString());
            assertEquals(Qr.svg(cyrillic.substring(0, 950) + "\n\u2026", true), shown.getString("qr"));
        }
        // Stops the report page once the checks are done.
        assertEquals(true, app.call("diagnosticsStop", "{}"));

        app.call("copyText", "{\"text\":\"Code K7MPQ2\"}");
        // The app is idled before the clipboard is read, so the copy has taken effect.
        app.idle(50);
        ClipboardManager clipboard = (ClipboardManager) app.main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Code K7MPQ2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowActivity screen = shadowOf(app.main);
        // Drains activity starts recorded earlier, so the next one read is the one the share call
        // makes.
        while (screen.getNextStartedActivity() != null) { }
        app.call("shareText", "{\"text\":\"Report K7MPQ2\",\"subject\":\"DALNEVIA report\"}");
        app.idle(50);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which carries the text and subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Report K7MPQ2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("DALNEVIA report", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // qr encodes an https link as is, and refuses plain http to a public host with the same
        // message openLink uses.
        assertEquals(Qr.svg("https://help.example/tv", false), app.call("qr", "{\"url\":\"https://help.example/tv\"}"));
        assertEquals("ERR:IllegalArgumentException: Invalid link.", refusal("qr", "{\"url\":\"http://help.example/tv\"}"));

        // https anywhere, and plain http only to private addresses such as 192.168.x.x and
        // 172.20.x.x, open a view intent on the exact URL.
        for (String url : new String[]{"https://help.example/tv", "http://192.168.1.20:8080/r", "http://172.20.0.5/r"}) {
            app.call("openLink", new JSONObject().put("url", url).toString());
            app.idle(50);
            Intent view = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        for (String url : new String[]{"http://help.example/tv", "http://172.32.0.5/r", "ftp://192.168.1.20/r"}) {
            assertEquals("ERR:IllegalArgumentException: Invalid link.",
                    refusal("openLink", new JSONObject().put("url", url).toString()));
        }
        app.idle(50);
        // None of the refused links started an activity.
        assertEquals(null, screen.getNextStartedActivity());
    }

    @Test
    public void pageInputsReachTheCollectorInLiveAndPulsePosts() throws Exception {
        // The three tallies must total 1004 in the checks below, so the 5000 is not counted in
        // full.
        app.call("tally", "{\"key\":\"rows.opened\",\"n\":3}");
        app.call("tally", "{\"key\":\"rows.opened\",\"n\":5000}");
        app.call("tally", "{\"key\":\"rows.opened\"}");
        // Only the 120 ms lag is counted; the totals below show the negative and the very large
        // one are left out.
        app.call("keyLag", "{\"ms\":120}");
        app.call("keyLag", "{\"ms\":-5}");
        app.call("keyLag", "{\"ms\":700000}");
        app.call("mark", "{\"name\":\"rowsup\"}");
        // Only one mark lands under launch.rowsup, so the second name is not counted there.
        app.call("mark", "{\"name\":\"Rows Up!\"}");
        app.call("pageError", "{\"message\":\"boom\",\"where\":\"rows.js\"}");

        // The start's hello goes out live a few seconds later.
        List<Collector.Post> live = await("live", 1, 20_000);
        assertFalse(live.isEmpty());
        assertTrue(live.get(0).body, live.get(0).body.contains("\"hello\""));

        // Leaving the app sends a pulse with what was counted.
        int before = app.stubs.collector.received("pulse").size();
        app.main.onPause();
        app.main.onStop();
        List<Collector.Post> pulses = await("pulse", before + 1, 20_000);
        assertFalse(pulses.isEmpty());
        // The minute tick may have sent part of it earlier: the pulses add up to what was counted.
        long opened = 0, lags = 0, lagMs = 0, marks = 0, errors = 0;
        for (Collector.Post post : pulses) {
            JSONObject pulse = new JSONObject(post.body);
            opened += pulse.getJSONObject("counts").optLong("rows.opened");
            JSONObject times = pulse.getJSONObject("times");
            lags += times.has("page.web.keyLag") ? times.getJSONObject("page.web.keyLag").getLong("n") : 0;
            lagMs += times.has("page.web.keyLag") ? times.getJSONObject("page.web.keyLag").getLong("totalMs") : 0;
            marks += times.has("launch.rowsup") ? times.getJSONObject("launch.rowsup").getLong("n") : 0;
            errors += pulse.getJSONObject("errors").optLong("page: boom @ rows.js");
        }
        assertEquals(1004, opened);
        assertEquals(1, lags);
        assertEquals(120, lagMs);
        assertEquals(1, marks);
        assertEquals(1, errors);
    }
}
