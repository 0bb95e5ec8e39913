/*
 * Handles two kinds: 0 notes an empty search in Recent and sends a nothing event, and 1 tracks a
 * service's state and sends a service event when it changes or stays bad.
 */
package app.dalnevia.tv;

/** Empty search result, or a service state change. */
public final class ResultEvent implements Runnable {
    private final int kind;
    private final String label, detail;
    private final long at;

    public ResultEvent(String label, long at, String kind) {
        this.kind = 0;
        this.label = label;
        this.at = at;
        this.detail = kind;
    }

    public ResultEvent(String label, String status, long at) {
        this.kind = 1;
        this.label = label;
        this.at = at;
        this.detail = status;
    }

    public void run() {
        if (kind == 0) {
            Recent.note("failure", "find " + Telemetry.name(16, label));
            Telemetry.live(Telemetry.of("type", "nothing", "at", at,
                    "why", Telemetry.name(16, label), "kind", detail == null ? null : Telemetry.name(8, detail)));
            return;
        }
        String name = Telemetry.name(24, label), state = Telemetry.name(16, detail);
        // The new state is stored before the checks, so even an unsent state is what the next
        // report is compared with.
        String before = Telemetry.serviceNow.put(name, state);
        Long sent = Telemetry.serviceAt.get(name);
        boolean ok = "ok".equals(state);
        // An unchanged state is sent again only while not ok, at most every ten minutes;
        // a first state of ok is not sent.
        if (state.equals(before) && (ok || sent != null && at - sent < 600_000)) return;
        // Example: failing at 0 is sent, failing again at 300000 is not, at 700000 it is, and a
        // later ok is sent as a change.
        if (before == null && ok) return;
        Telemetry.serviceAt.put(name, at);
        Telemetry.live(Telemetry.of("type", "service", "at", at, "name", name,
                "state", state));
        // Only a change into rested or failing asks Control to refresh soon.
        if (!state.equals(before) && ("rested".equals(state) || "failing".equals(state)))
            Control.soon();
    }
}
