/*
 * Records one playback start as a note in Recent and a play live event, with text fields cut to
 * short clean names and negative numbers clamped to zero.
 */
package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

public final class PlayEvent implements Runnable {
    private final String kind, service, source;
    private final int height, fallbacks;
    private final long startMs, at, findMs;
    private final boolean hdr, chosen;
    private final HashMap details;

    public PlayEvent(String kind, String service, String source, int height, long startMs,
            long at, long findMs, boolean hdr, boolean chosen, int fallbacks,
            HashMap details) {
        this.kind = kind;
        this.service = service;
        this.source = source;
        this.height = height;
        this.startMs = startMs;
        this.at = at;
        this.findMs = findMs;
        this.hdr = hdr;
        this.chosen = chosen;
        this.fallbacks = fallbacks;
        this.details = details;
    }

    public void run() {
        String kindName = Telemetry.name(16, kind);
        String serviceName = Telemetry.name(24, service);
        String sourceName = Telemetry.name(24, source);
        // The note uses the raw height and start time, before any clamping.
        Recent.note("play", kindName + " " + serviceName + " " + sourceName + " " + height + "p in "
                                + startMs + " ms");
        JSONObject ev = Telemetry.of("type", "play", "at", at,
                "kind", kindName, "service", serviceName, "source", sourceName,
                "findMs", Math.max(0, findMs), "startMs", Math.max(0, startMs),
                "height", Math.max(0, height), "hdr", hdr,
                "chosen", chosen, "fallbacks", Math.max(0, fallbacks));
        // live() keeps a play locally only when fallbacks is above zero or the details set
        // recovered to true, so details can make a play count as trouble.
        Telemetry.details(ev, details);
        Telemetry.live(ev);
    }
}
