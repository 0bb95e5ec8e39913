/*
 * Turns one viewing summary into a watch live event, cutting text fields to short clean names and
 * clamping negative numbers to zero, then adds the caller's details.
 */
package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

/** Bounded viewing summary. */
public final class WatchEvent implements Runnable {
    private final long at, minutes;
    private final String kind, service;
    private final int height, stalls;
    private final HashMap details;

    public WatchEvent(long at, String kind, String service, int height, int stalls, long minutes,
            HashMap details) {
        this.at = at;
        this.kind = kind;
        this.service = service;
        this.height = height;
        this.stalls = stalls;
        this.minutes = minutes;
        this.details = details;
    }

    public void run() {
        JSONObject ev = Telemetry.of("type", "watch", "at", at,
                "kind", Telemetry.name(16, kind),
                "service", Telemetry.name(24, service),
                "height", Math.max(0, height), "stalls", Math.max(0, stalls),
                "minutes", Math.max(0, minutes));
        // Details go in after the fixed fields, so a detail with the same key replaces it.
        Telemetry.details(ev, details);
        Telemetry.live(ev);
    }
}
