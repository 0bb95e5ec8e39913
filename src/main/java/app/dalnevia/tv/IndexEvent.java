/*
 * Folds one index request into that index's entry in Telemetry.indexNow and indexWhen, keyed by
 * its cleaned name, counting requests and failures and keeping the last status, rows, time and
 * size. When an index flips between healthy and failing, it schedules sendIndexes ten seconds
 * later, and when three or more tracked indexes all fail, it asks Control to refresh.
 */
package app.dalnevia.tv;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Tallies one index request into the current roll-up. */
public final class IndexEvent implements Runnable {
    private final String rawKey, rawStatus;
    private final long at;
    private final int rows;
    private final long ms, bytes;

    public IndexEvent(String key, String status, long listedAtMs, int rows, long ms, long bytes) {
        this.rawKey = key;
        this.rawStatus = status;
        this.at = listedAtMs;
        this.rows = rows;
        this.ms = ms;
        this.bytes = bytes;
    }

    public void run() {
        String key = Telemetry.name(32, rawKey);
        String status = Telemetry.name(24, rawStatus);
        boolean terminal = false;
        JSONObject outcome = Telemetry.indexNow.get(key);
        Long last = Telemetry.indexWhen.get(key);
        // An entry last touched over 30 minutes ago starts again from zero, so n and failed cover
        // recent requests only.
        if (outcome != null && (last == null || at - last > 30 * 60 * 1000)) {
            outcome = null;
        }
        if (outcome == null) {
            // At most 40 indexes are tracked; requests for a new one beyond that are dropped.
            if (!Telemetry.indexNow.containsKey(key) && Telemetry.indexNow.size() >= 40) return;
            outcome = new JSONObject();
            Telemetry.indexNow.put(key, outcome);
        }
        Telemetry.indexWhen.put(key, at);
        // The listed statuses are ordinary outcomes; any other status counts as a failure.
        switch (status) {
            case "ok": case "results": case "empty": case "off":
            case "cooldown": case "cached": case "skipped":
            case "none": case "not_applicable": case "cancelled":
                break;
            default:
                terminal = true;
        }
        Telemetry.put(outcome, "status", status);
        Telemetry.put(outcome, "rows", Math.max(0, rows));
        Telemetry.put(outcome, "ms", Math.max(0, ms));
        // A negative size means unknown, so an older size is removed rather than left stale.
        if (bytes >= 0) Telemetry.put(outcome, "bytes", bytes);
        else outcome.remove("bytes");
        Telemetry.put(outcome, "n", outcome.optInt("n") + 1);
        if (terminal) Telemetry.put(outcome, "failed", outcome.optInt("failed") + 1);
        // indexBad keeps each index's latest outcome across roll-ups; put returns the previous
        // one, so a first sighting or a flip can be seen.
        Boolean seen = Telemetry.indexBad.put(key, terminal);
        // No new roll-up is scheduled while indexesSoon is set.
        if ((seen == null || seen != terminal)
                && !Telemetry.indexesSoon) {
            Telemetry.indexesSoon = true;
            Telemetry.saver.schedule(Telemetry::sendIndexes, 10_000, TimeUnit.MILLISECONDS);
        }
        // Three or more indexes failing with none healthy: refresh control now.
        if (terminal && (seen == null || !seen)
                && Telemetry.indexBad.size() >= 3
                && !Telemetry.indexBad.containsValue(Boolean.FALSE)) Control.soon();
    }
}
