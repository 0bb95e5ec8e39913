/*
 * Sends a control live event giving the new serial, the one before it, and whether a poll or
 * startup found it.
 */
package app.dalnevia.tv;

import org.json.JSONObject;

public final class ControlEvent implements Runnable {
    private final long at, serial, from, startedAt;
    private final boolean poll;

    public ControlEvent(long at, long serial, long from, boolean poll, long passAt) {
        this.at = at;
        this.serial = serial;
        this.from = from;
        this.poll = poll;
        this.startedAt = passAt;
    }

    public void run() {
        JSONObject ev = Telemetry.of("type", "control", "at", at,
                "serial", serial, "from", from, "via", poll ? "poll" : "start");
        // ms is added only for polls with a known start no more than a minute after at; at 1000
        // with a start at 400 gives 600.
        if (poll && startedAt > 0 && startedAt <= at + 60000L)
            Telemetry.put(ev, "ms", Math.max(0, at - startedAt));
        Telemetry.live(ev);
    }
}
