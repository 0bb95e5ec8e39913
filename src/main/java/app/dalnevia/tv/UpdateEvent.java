/*
 * Builds an update live event for one step of an app update, with a fresh eventId and this build's
 * number and version, and keeps failed, retrying and installFailed steps in updateFailures for the
 * next pulse.
 */
package app.dalnevia.tv;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/** Prepared application-update lifecycle fact. */
public final class UpdateEvent implements Runnable {
    private final long at;
    private final String step, why;
    private final HashMap details;
    private final int attempt, mirror, targetBuild;
    private final String targetApp, targetVersion;

    public UpdateEvent(long at, String step, String why, int attempt, int mirror,
            String targetApp, int targetBuild, String targetVersion,
            HashMap details) {
        this.at = at;
        this.step = step;
        this.why = why;
        this.attempt = attempt;
        this.mirror = mirror;
        this.targetApp = targetApp;
        this.targetBuild = targetBuild;
        this.targetVersion = targetVersion;
        this.details = details;
    }

    public void run() {
        JSONObject ev = Telemetry.of("type", "update", "at", at,
                "eventId", UUID.randomUUID().toString(),
                "step", step, "phase", "download",
                "why", why, "attempt", attempt, "mirror", mirror,
                "build", 59, "version", "2.8.6",
                "targetApp", targetApp, "targetBuild", targetBuild,
                "targetVersion", targetVersion);
        // Details go in after the fixed fields, so updateManifest's phase manifest replaces
        // download.
        Telemetry.details(ev, details);
        // Stamped before it is kept, and the same object is both stored and sent, so both carry
        // one eventId; the list keeps the newest 20.
        Telemetry.stamp(ev);
        if (step.equals("failed") || step.equals("retrying")
                || step.equals("installFailed")) {
            Telemetry.updateFailures = Telemetry.prepend(Telemetry.updateFailures, ev, 20);
            Telemetry.later();
        }
        Telemetry.live(ev);
    }
}
