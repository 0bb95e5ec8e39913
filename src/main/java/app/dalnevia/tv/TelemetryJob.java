/*
 * Does one piece of stats work, chosen by kind: 0 sends the event through Telemetry.live, 1 fills
 * a pulse report with copies of every stored aggregate, and any other kind files the event as a
 * holiday run.
 */
package app.dalnevia.tv;

import org.json.JSONObject;

/** Mutable telemetry snapshot work crossing onto the serial writer thread. */
public final class TelemetryJob implements Runnable {
    private final int kind;
    private final JSONObject event;

    public TelemetryJob(JSONObject event, int kind) {
        this.kind = kind;
        this.event = event;
    }

    public void run() {
        if (kind == 0) {
            Telemetry.live(event);
            return;
        }
        if (kind == 1) {
            Telemetry.put(event, "to", System.currentTimeMillis());
            // Copied by round trip through text while running on the saver via report(), so the
            // report never shares objects the saver keeps changing.
            Telemetry.put(event, "counts", Telemetry.obj(Telemetry.counts.toString()));
            Telemetry.put(event, "times", Telemetry.obj(Telemetry.times.toString()));
            Telemetry.put(event, "errors", Telemetry.obj(Telemetry.errors.toString()));
            Telemetry.put(event, "diagnosticEvents",
                    Telemetry.copy(Telemetry.diagnosticEvents));
            Telemetry.put(event, "updateFailures", Telemetry.copy(Telemetry.updateFailures));
            Telemetry.put(event, "crashes", Telemetry.copy(Telemetry.crashes));
            Telemetry.put(event, "holidayRuns", Telemetry.copy(Telemetry.holidayRuns));
            return;
        }
        // UTC day number; crossing into a new day resets the daily count.
        long today = System.currentTimeMillis() / 86400000L;
        if (today != Telemetry.runsDay) {
            Telemetry.runsDay = today;
            Telemetry.runsKept = 0;
        }
        // A run is kept only while fewer than 12 were kept today and the list holds under 36;
        // otherwise it is counted under holiday.perf.notKept.
        if (Telemetry.runsKept >= 12 || Telemetry.holidayRuns.length() >= 36) {
            Telemetry.bump(1, "holiday.perf.notKept");
        } else {
            Telemetry.runsKept++;
            Telemetry.holidayRuns.put(event);
            Telemetry.later();
        }
    }
}
