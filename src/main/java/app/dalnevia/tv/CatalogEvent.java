/*
 * Sends a catalog live event when the catalog outcome changes; a repeated success is never sent
 * again, and a repeated failure at most every two minutes.
 */
package app.dalnevia.tv;

public final class CatalogEvent implements Runnable {
    private final boolean ok;
    private final long at, elapsed;
    private final String reason, part;

    public CatalogEvent(boolean ok, long at, long elapsed, String reason, String part) {
        this.ok = ok;
        this.at = at;
        this.elapsed = elapsed;
        this.reason = reason;
        this.part = part;
    }

    public void run() {
        boolean fresh = Telemetry.catalogOk == null || Telemetry.catalogOk != ok;
        if (!fresh && ok) return;
        // Example: failures at 0 and 60000 send once; another at 130000 sends again.
        if (!fresh && at - Telemetry.catalogAt < 120_000L) return;
        Telemetry.catalogOk = ok;
        Telemetry.catalogAt = at;
        String why = null;
        // why and part are sent only for failures, since of() drops null values.
        if (!ok) {
            why = reason == null || reason.isEmpty() ? "unknown" : reason;
            why = Telemetry.name(60, why);
        }
        Telemetry.live(Telemetry.of("type", "catalog",
                "at", at, "ok", ok, "ms", Math.max(0, elapsed),
                "why", why, "part", ok || part == null ? null : Telemetry.name(40, part)));
    }
}
