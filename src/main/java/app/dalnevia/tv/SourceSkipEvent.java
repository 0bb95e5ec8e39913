/*
 * Sends a source_skip live event for a source passed over before decoder setup because it is HEVC
 * Main10, with fixed why and reason texts.
 */
package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

public final class SourceSkipEvent implements Runnable {
    private final long at;
    private final String phase, service, source;
    private final HashMap details;

    public SourceSkipEvent(long at, String phase, String service, String source,
            HashMap details) {
        this.at = at;
        this.phase = phase;
        this.service = service;
        this.source = source;
        this.details = details;
    }

    @Override public void run() {
        JSONObject ev = Telemetry.of(
                "type", "source_skip", "at", at,
                "phase", Telemetry.name(16, phase),
                "why", "Unsupported HEVC Main10 source skipped before decoder initialization",
                "reason", "unsupported_hevc_main10",
                "service", Telemetry.name(24, service),
                "source", Telemetry.name(24, source));
        // The caller's details are added last and can replace those fixed fields; live() keeps
        // every source_skip locally.
        Telemetry.details(ev, details);
        Telemetry.live(ev);
    }
}
