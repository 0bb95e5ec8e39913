/*
 * Turns one failure report into a failure live event and a note in Recent, with each text field
 * cut to a short clean name and an empty why sent as unknown.
 */
package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

public final class FailureEvent implements Runnable {
    private final long at;
    private final String why, phase, service, source;
    private final HashMap details;

    public FailureEvent(String why, String phase, long at, String service,
            String source, HashMap details) {
        this.why = why;
        this.phase = phase;
        this.at = at;
        this.service = service;
        this.source = source;
        this.details = details;
    }

    public void run() {
        String reason = Telemetry.name(60, why.isEmpty() ? "unknown" : why);
        Recent.note("failure", Telemetry.name(16, phase) + " " + reason);
        JSONObject ev = Telemetry.of("type", "failure", "at", at,
                "phase", Telemetry.name(16, phase),
                "why", reason,
                "service", Telemetry.name(24, service),
                "source", Telemetry.name(24, source));
        // Details are added last and can replace any fixed field; live() always keeps failure
        // events locally for the next pulse.
        Telemetry.details(ev, details);
        Telemetry.live(ev);
    }
}
