/*
 * Carries a held flag, delivered to player listeners as a skip-silence change or applied to
 * Effects as a job.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

record HeldSwitch(boolean held) implements ListenerSet.Event, LaunchScene.Job {

    @Override
    public void invoke(Object listener) {
        ((Player.Listener) listener).onSkipSilenceEnabledChanged(held);
    }

    @Override
    public void run(Effects r) {
        final long t = SystemClock.uptimeMillis();
        // Only a change counts: holding at 1000 and releasing at 1600 adds 600 to heldFor; fadeAt
        // marks both changes.
        if (held != r.held) {
            if (held) r.heldAt = t;
            else      r.heldFor += t - r.heldAt;
            r.held    = held;
            r.fadeAt  = t;
        }
    }

}
