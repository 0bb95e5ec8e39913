/*
 * Starts native playback for a card when run. It proceeds only if the kept-file check passes and
 * the activity is not already away for playback. It marks the activity away, closes startup
 * sounds, builds a playback session, stores it in a shared map under a random UUID, and launches
 * the playback activity with that key. Because the flag is set first, a second run finds it set
 * and does nothing.
 */
package app.dalnevia.tv;

import android.content.Intent;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public final class PlaybackLauncher implements Runnable {
    public final Bridge bridge;
    public final JSONObject card;
    public final double seconds;
    public final boolean pick;

    public PlaybackLauncher(Bridge bridge, JSONObject card, double seconds, boolean pick) {
        this.bridge = bridge;
        this.card = card;
        this.seconds = seconds;
        this.pick = pick;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.bridge.activity;
        mainActivity.getClass();
        if (KeptFile.accepted(mainActivity) && !mainActivity.awayForPlayback) {
            mainActivity.awayForPlayback = true;
            StartupSound startupSound = mainActivity.sound;
            // A sound that has started playing (playedAt nonzero) fades out over 250 ms, while one
            // not yet started closes at once.
            if (startupSound.playedAt != 0) {
                startupSound.close(250L, "playback-faded");
            } else {
                startupSound.close(0L, "playback-before-start");
            }
            mainActivity.keepDrawn(true);
            NativePlaybackActivity.Session session = new NativePlaybackActivity.Session();
            session.headers = new HashMap<>();
            session.sources = Collections.emptyList();
            session.card = this.card;
            session.item = Playable.toItem(session.card);
            // Negative offsets clamp to zero. For example, 12.5 seconds gives 12500 ms, and -3
            // gives 0.
            session.startAtMs = (long) (java.lang.Math.max(0.0d, this.seconds) * 1000.0d);
            session.pick = this.pick;
            // The globally active sound may differ from the activity's own sound, so it is closed
            // by the same rule.
            StartupSound activeSound = StartupSound.active;
            if (activeSound != null) {
                if (activeSound.playedAt != 0) {
                    activeSound.close(250L, "playback-faded");
                } else {
                    activeSound.close(0L, "playback-before-start");
                }
            }
            // elapsedRealtime is a monotonic clock, unaffected by wall-clock changes.
            session.pressedAt = SystemClock.elapsedRealtime();
            String uuid = UUID.randomUUID().toString();
            // Only the UUID travels in the intent. The session object, with its card and headers,
            // is looked up in SESSIONS by that key.
            NativePlaybackActivity.SESSIONS.put(uuid, session);
            mainActivity.startActivity(
                    new Intent(mainActivity, NativePlaybackActivity.class)
                            .putExtra("session", uuid));
            mainActivity.overridePendingTransition(
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
