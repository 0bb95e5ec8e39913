/*
 * Carries one of four tasks chosen by kind: 0 sends a web-set state event, 1 moves playback on
 * from a source too short to be the full title, and 2 and 3 time a single request through
 * SourceEngine. at, text, first and second mean different things for each kind, so the constructor
 * must match the kind that run expects.
 */
package app.dalnevia.tv;

import java.util.concurrent.atomic.AtomicLong;

/** Web-set state, short-clip skip, or timed source request. */
public final class ActionJob implements Runnable {
    private final int kind;
    private final long at;
    private final String text;
    private final Object first;
    private final Object second;

    /** Web-set state change. */
    public ActionJob(long at, String set, String state, String reason) {
        this.kind = 0;
        this.at = at;
        this.text = set;
        this.first = state;
        this.second = reason;
    }

    /**
     * General form: first, second, text and at must carry the types that run casts them to for the
     * given kind.
     */
    public ActionJob(Object first, Object second, String text, long at, int kind) {
        this.kind = kind;
        this.at = at;
        this.text = text;
        this.first = first;
        this.second = second;
    }

    public ActionJob(SourceEngine engine, String url, AtomicLong elapsedMs, long startedAt) {
        this.kind = 3;
        this.at = startedAt;
        this.text = url;
        this.first = engine;
        this.second = elapsedMs;
    }

    public void run() {
        if (kind == 0) {
            // The set id is cut to 12 characters and the state cleaned to 16.
            String id = text.substring(0, Math.min(12, text.length())), state = Telemetry.name(16, (String) first),
                    reason = (String) second;
            if (reason == null) {
                reason = "";
            } else {
                // Only gone, late, error and stuck pass through; any other reason is sent as
                // unknown, and a null reason as empty.
                switch (reason) {
                    case "gone":
                    case "late":
                    case "error":
                    case "stuck":
                        break;
                    default:
                        reason = "unknown";
                }
            }
            Telemetry.live(Telemetry.of("type", "web", "at", at, "set", id,
                    "state", state, "reason", reason));
            return;
        }
        if (kind == 1) {
            NativePlaybackActivity activity = (NativePlaybackActivity) first;
            // Acts only while the activity is active and still plays the player that was checked,
            // so a late result for an old player is ignored; here at holds the runtime in minutes
            // and text the kind of title.
            if (activity.active && activity.player == second) {
                activity.moveOn("clip", "That wasn’t the full " + text
                                + " — trying another source…",
                        "Not the full " + text,
                        "This source runs only " + at + " minutes: a trailer, a sample or "
                                + "part of the " + text + ". Try another source.");
            }
            return;
        }
        if (kind == 2) {
            SourceEngine.Addon provider = (SourceEngine.Addon) second;
            SourceEngine engine = (SourceEngine) first;
            try {
                // Kind 2 puts the provider's base in front of the path; kind 3 below requests text
                // as it is.
                engine.request(provider.base + text, false);
                long elapsed = System.currentTimeMillis() - at;
                // compareAndSet records the time only while the slot still holds -1, so the first
                // value stored wins, and a failed request is timed the same as a good one.
                provider.ms.compareAndSet(-1, elapsed);
            } catch (Exception ignored) {
                long elapsed = System.currentTimeMillis() - at;
                provider.ms.compareAndSet(-1, elapsed);
            }
            return;
        }
        // Times one request, whether or not it succeeds.
        try {
            SourceEngine engine = (SourceEngine) first;
            engine.request(text, false);
            long elapsed = System.currentTimeMillis() - at;
            ((AtomicLong) second).compareAndSet(-1, elapsed);
        } catch (Exception ignored) {
            long elapsed = System.currentTimeMillis() - at;
            ((AtomicLong) second).compareAndSet(-1, elapsed);
        }
    }
}
