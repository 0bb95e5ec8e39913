/*
 * Carries one of two tasks chosen by kind: 0 sends a recovery live event with the caller's
 * details, and any other kind closes the playback panel and plays the given episode. first,
 * second and at change meaning with kind, so the constructor must match.
 */
package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

/** Recovery event or episode switch. */
public final class RecoveryJob implements Runnable {
    private final int kind;
    private final long at;
    private final Object first, second;

    public RecoveryJob(long at, String state, HashMap details) {
        this.kind = 0;
        this.at = at;
        this.first = state;
        this.second = details;
    }

    public RecoveryJob(Object first, Object second, long at, int kind) {
        this.kind = kind;
        this.at = at;
        this.first = first;
        this.second = second;
    }

    public void run() {
        if (kind == 0) {
            JSONObject ev = Telemetry.of("type", "recovery", "at", at,
                    "state", (String) first);
            Telemetry.details(ev, (HashMap) second);
            Telemetry.live(ev);
            return;
        }
        NativePlaybackActivity activity = (NativePlaybackActivity) first;
        activity.panel.close();
        // second is the episode to play, and at is handed to playEpisode with it.
        activity.playEpisode((JSONObject) second, at, false);
    }
}
