/*
 * Case 0 reacts on the main thread to a change in the remote control serial by retrying a fixable
 * error, restarting the source search, or offering the current sources for picking. Cases 1 and 2
 * toggle a sound effect, and any other classId records the Dolby Vision output state. The flag
 * field changes meaning by case: in case 0 it forces a reaction even when the serial is unchanged,
 * in cases 1 and 2 it is the current state that gets inverted, and otherwise it is stored as is.
 */
package app.dalnevia.tv;

import java.util.List;

/* Posted callbacks for remote control checks and sound toggles; classId picks which one runs. */
public final class ControlTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final boolean flag;

    public ControlTask(NativePlaybackActivity activity, boolean flag, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0: {
                NativePlaybackActivity owner = activity;
                // The task is skipped once the activity is inactive, finishing or destroyed,
                // because a posted task can outlive it.
                if (!owner.active || owner.isFinishing() || owner.isDestroyed()) return;
                long remote = Control.serial();
                // controlSeen is updated before the early return, so the same serial is not acted
                // on twice.
                boolean changed = flag || remote != owner.controlSeen;
                owner.controlSeen = remote;
                if (!changed) return;
                // Stage 3 with a fixable error retries: the fallback count resets, and an
                // auto-chosen source is passed as null so that resolve picks again.
                if (owner.stage == 3 && owner.errorFixable && !owner.panel.open) {
                    Telemetry.count("play.retriedForFix");
                    owner.fallbacks = 0;
                    owner.resolve(owner.autoChosen ? null : owner.session.chosen, "Trying again…", false);
                } else {
                    if (owner.stage == 1 && owner.session.url == null && owner.resolver != null
                            && owner.findingGen == owner.generation && owner.session.chosen == null && !owner.panel.open) {
                        Telemetry.count("play.lookedAgainForFix");
                        owner.resolve(null, "Finding the best source…", false);
                        return;
                    }
                    if (!owner.session.sources.isEmpty()) {
                        List<SourceEngine.Source> shown = owner.session.sources;
                        try {
                            // The pick offer runs on the worker, and any RuntimeException thrown
                            // by execute is swallowed so the check ends quietly.
                            owner.worker.execute(() -> NativePlaybackActivity.offerPick(shown));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                break;
            }
            case 1:
                activity.setSoundFx("voice_boost", !flag);
                break;
            case 2: {
                activity.setSoundFx("stable_volume", !flag);
                break;
            }
            default:
                NativePlaybackActivity owner = activity;
                owner.dolbyVisionOutput = flag;
                owner.updateBadges();
                break;
        }
    }
}
