/*
 * Applies a pulse outcome on the saver thread: clears pulseGoing so sendIfDue can start another,
 * and sets or clears the retry hold.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

/** Writer-owned pulse outcome and scheduling transition. */
public final class PulseDone implements Runnable {
    private final boolean ok;

    public PulseDone(boolean ok) {
        this.ok = ok;
    }

    public void run() {
        Telemetry.pulseGoing = false;
        // After a failed pulse, retry after five minutes, then fifteen, then hourly.
        Telemetry.pulseRetryAt = ok ? 0 :
                SystemClock.elapsedRealtime() + (++Telemetry.pulseMisses <= 1 ? 5 :
                        Telemetry.pulseMisses == 2 ? 15 : 60) * 60_000L;
        // Example: a third miss in a row waits 60 minutes; a success resets the count.
        if (ok) Telemetry.pulseMisses = 0;
    }
}
