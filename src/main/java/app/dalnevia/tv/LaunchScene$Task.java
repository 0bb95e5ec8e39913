package app.dalnevia.tv;

import android.os.SystemClock;

/** Posted work of a {@link LaunchScene}, picked by {@code classId}. */
public final class LaunchScene$Task implements Runnable {

    public final int classId;
    public final LaunchScene scene;

    @Override
    public void run() {
        // 0 reports the launch done, 1 and 2 queue jobs for the effects, and any other value
        // starts the lift.
        switch (classId) {
            case 0: {
                StageServiceListener listener = scene.listener;
                listener.service.tell(103, listener.me, null, false);
                return;
            }
            case 1:
                scene.withEffects(new Scrapers$$ExternalSyntheticLambda0(19));
                return;
            case 2:
                scene.withEffects(new Scrapers$$ExternalSyntheticLambda0(20));
                return;
            default: {
                // Start the lift, and the holiday effects with it.
                LaunchScene scene = this.scene;
                // The liftAt check makes the lift start once. Exit scenes ignore it.
                if (scene.launch && scene.liftAt == 0) {
                    // draw measures lift time against this, so its frame time must use the same
                    // uptime clock.
                    long now = scene.liftAt = SystemClock.uptimeMillis();
                    FestiveSplash festive = scene.festive;
                    if (festive != null) {
                        festive.liftAt = now;
                    }
                    // Effects that have already started aren't restarted. With animations off they
                    // never play here.
                    if (scene.effects != null && scene.effects.started < 0 && scene.motion) {
                        scene.effects.play(scene.liftAt, true);
                    }
                }
                return;
            }
        }
    }

    public LaunchScene$Task(LaunchScene scene, int classId) {
        this.classId = classId;
        this.scene = scene;
    }

}
