/*
 * Runs one stats step chosen by kind: 0 adds to a counter, 1 sends a pulse, 2 files a duration in
 * a timing bucket, and 3, made by the two-argument constructor, records that the app has come into
 * use. amount and text change meaning with kind. Kinds 0 and 2 arrive through Telemetry.run on the
 * saver thread, and kind 1 runs on the sender, handing its outcome back to the saver through
 * PulseDone.
 */
package app.dalnevia.tv;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Single writer-owned telemetry field update. */
public final class EventJob implements Runnable {
    private final int kind;
    private final long amount;
    private final String text;

    /**
     * For kind 3, amount is the wall time of the hello and text its reason, sent as start when
     * null.
     */
    public EventJob(long at, String why) {
        this(3, at, why);
    }

    public EventJob(int kind, long amount, String text) {
        this.kind = kind;
        this.text = text;
        this.amount = amount;
    }

    public void run() {
        if (kind == 0) {
            Telemetry.bump(amount, text);
            return;
        }
        // amount is the wall time the pulse began and text the stats base URL.
        if (kind == 1) {
            boolean delivered = false;
            try {
                // Refreshed before each report so the test flag reflects this device now.
                Telemetry.testDevice = Recs.testMachine(Telemetry.appContext);
                JSONObject report = Telemetry.report();
                int status = Telemetry.post(text + "pulse", report.toString());
                if (status >= 200 && status < 300) {
                    delivered = true;
                    Telemetry.run(new RecRowsTask(2, amount, report));
                } else {
                    // A non-2xx status is counted by its code; a request that threw gives
                    // tele.pulse.0.
                    Telemetry.add(1, "tele.pulse." + status);
                }
            } catch (JSONException | RuntimeException ignored) {
            }
            // Always queued, even after an exception, so pulseGoing is cleared and the retry hold
            // is set.
            Telemetry.run(new PulseDone(delivered));
            return;
        }
        if (kind == 2) {
            JSONObject bucket = Telemetry.times.optJSONObject(text);
            if (bucket == null) {
                // New timing keys stop being added at 600.
                if (Telemetry.times.length() >= 600) {
                    return;
                }
                bucket = new JSONObject();
                Telemetry.put(Telemetry.times, text, bucket);
            }
            long ms = amount;
            double sec = ms / 1000.0;
            String label = "30s+";
            // The label is the first edge above the duration, or 30s+ when there is none. Example:
            // 1200 ms is 1.2 s, under 2, giving <2s; 450 ms gives <0.5s; 30000 ms is not under 30
            // and gives 30s+.
            for (double e : Telemetry.EDGES) {
                if (sec < e) {
                    label = "<" + (e == 0.5 ? "0.5" : String.valueOf((int) e)) + "s";
                    break;
                }
            }
            Telemetry.put(bucket, label, bucket.optLong(label) + 1);
            Telemetry.put(bucket, "n", bucket.optLong("n") + 1);
            Telemetry.put(bucket, "totalMs", bucket.optLong("totalMs") + ms);
            Telemetry.put(bucket, "maxMs", Math.max(bucket.optLong("maxMs"), ms));
            Telemetry.later();
            return;
        }
        boolean wasInUse = Telemetry.inUse;
        long now = amount;
        // A second hello within ten seconds is not sent again.
        boolean sameSession = wasInUse && now - Telemetry.helloAt < 10000L;
        Telemetry.inUse = true;
        Telemetry.mark();
        Recent.front(true);
        if (!sameSession) {
            Telemetry.helloAt = now;
            Telemetry.live(Telemetry.of("type", "hello", "at", now, "why",
                    Telemetry.name(16, text == null ? "start" : text)));
            // Crashes newer than the last one told go out once as live events.
            SharedPreferences marks = Telemetry.sp();
            // seeded is false only before crashTold was ever stored; then crashes already on
            // record just set the mark and are not sent, so a first run does not replay old
            // crashes.
            boolean seeded = marks.contains("crashTold");
            long done = marks.getLong("crashTold", 0), newMark = done;
            // crashes is newest first, so walking from the end goes oldest to newest; entries at
            // or before the mark are skipped.
            for (int i = Telemetry.crashes.length() - 1; i >= 0; i--) {
                JSONObject c = Telemetry.crashes.optJSONObject(i);
                if (c == null || c.optLong("at") <= done) continue;
                newMark = Math.max(newMark, c.optLong("at"));
                if (seeded) {
                    StringBuilder top = new StringBuilder();
                    String[] lines = c.optString("trace").split("\n");
                    for (int j = 0; j < lines.length && j < 8; j++) {
                        String line = lines[j].trim();
                        // A line that is not a frame keeps only the text before the first colon
                        // and space, dropping the message: java.lang.IllegalStateException: bad
                        // input becomes java.lang.IllegalStateException. Only the first eight
                        // lines are used, and the result is cut to 900 characters.
                        if (!line.startsWith("at ")) {
                            int colon = line.indexOf(": ");
                            if (colon > 0) line = line.substring(0, colon);
                        }
                        top.append(top.length() > 0 ? "\n" : "").append(line);
                    }
                    JSONObject ev = Telemetry.of("type", "crash",
                            "at", c.optLong("at"), "build", c.optInt("build"),
                            "thread", Telemetry.name(40, c.optString("thread")),
                            "top", top.length() > 900 ? top.substring(0, 900) : top.toString());
                    // These come from the stored crash, and stamp() fills only missing fields, so
                    // the live event keeps the crash's own session, id and test flag.
                    for (String p : new String[]{"eventId", "sessionId", "version", "control", "website", "test"}) {
                        if (c.has(p)) Telemetry.put(ev, p, c.opt(p));
                    }
                    Telemetry.live(ev);
                }
            }
            // The mark is stored on a first run even with no crashes, so later runs count as
            // seeded.
            if (!seeded || newMark > done) marks.edit().putLong("crashTold", newMark).apply();
            Telemetry.sender.execute(new MetaTasks(10));
        }
        // The repeating minute task starts once per process; ticking keeps later hellos from
        // starting another.
        if (!Telemetry.ticking) {
            Telemetry.ticking = true;
            Telemetry.tickTask = Telemetry.saver.scheduleWithFixedDelay(new MetaTasks(11), 60, 60,
                    TimeUnit.SECONDS);
        }
    }
}
