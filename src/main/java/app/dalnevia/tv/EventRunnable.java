/*
 * Runs on the main thread one stage event received by a kind-0 EventBinder. Code 105 reports a
 * refusal through StageClient.fail. Codes 101 to 104 act only if a listener exists and
 * MainActivity's current StageView has the event's id, so events for a replaced stage are ignored.
 * The event marks the stage ready, reacts to the launch animation's start, or records the first
 * frame and moves on; code 104 drops the stage.
 */
package app.dalnevia.tv;

import android.os.SystemClock;
import android.widget.FrameLayout;

// One event of the stage process, resolved on the main thread against the
// Activity's current stage.
public final class EventRunnable implements Runnable {
    public final int code, id; public final String mode; public final boolean effects;
    public final EventBinder binder;
    public final long at;

    public EventRunnable(EventBinder binder, int code, int id, String mode, boolean effects, long at) {
        this.binder = binder; this.code = code; this.id = id;
        this.mode = mode; this.effects = effects; this.at = at;
    }

    @Override
    public final void run() {
        StageClient client = (StageClient) binder.owner;
        // The refusal is handled before the listener check, so it is reported even when no
        // controller is attached.
        if (code == 105) { client.fail(); return; } // refused
        SyncState listener = client.listener;
        if (listener == null) return; // no controller owns the events
        switch (code) {
            case 101: { // synced
                MainActivity dir = (MainActivity) listener.dir;
                StageView st = dir.stage;
                if (st == null || st.id != id) break;
                st.ready = true; st.effects = effects; st.mode = mode;
                // Ready, effects and mode are set for any matching stage. The holiday and
                // telemetry steps apply only to a launch stage.
                if (!st.launch) break;
                dir.holiday = mode;
                if (mode == null) break;
                // The count is taken only for a starting stage, and perf tracking is posted only
                // when telemetry is on.
                if (st.starting) Telemetry.count("holiday.opened." + mode);
                if (!Telemetry.on()) break;
                HolidayPerf.used = true;
                HolidayPerf.post(() -> HolidayPerf.begin(mode, dir));
                break; }
            case 102: { // the launch animation started
                MainActivity dir = (MainActivity) listener.dir;
                StageView st = dir.stage;
                if (st == null || st.id != id || !st.launch) break;
                // at is the receipt time taken on the binder thread, not the time this runnable
                // runs.
                dir.brewStarted = at;
                if (!dir.replaying) dir.sound.animationAt = at;
                FrameLayout cover = dir.cover;
                if (cover != null) { dir.root.removeView(cover); dir.cover = null; if (dir.coverBrew != null) dir.coverBrew.stop(); dir.coverBrew = null; }
                dir.splash = st;
                if (dir.replaying) {
                    dir.root.removeCallbacks(dir.lift);
                    // A replay re-arms the lift, removing any pending one first so only one is
                    // queued. The delay is 2550 ms, or 3450 ms when a holiday mode is set.
                    dir.root.postDelayed(dir.lift, (dir.holiday != null ? 900 : 0) + 2550);
                    break;
                }
                // Outside a replay, the lift runs at once, but only when no web page is present.
                if (dir.web == null) dir.root.post(dir::liftNow);
                break; }
            case 103: { // first frame shown
                MainActivity dir = (MainActivity) listener.dir;
                StageView st = dir.stage;
                if (st == null || st.id != id) break;
                if (dir.readyMs >= 0) {
                    final long started = dir.brewStarted, now = SystemClock.uptimeMillis();
                    // wallMs is now minus brewStarted minus the stage's readyMs. For example, 1800
                    // - 1000 - 300 gives 500.
                    Telemetry.run(() -> st.wallMs = now - started - st.readyMs);
                }
                dir.lifted();
                HolidayPerf.onStage = st;
                dir.playNext();
                break; }
            case 104: { // the stage was dropped by the service
                MainActivity dir = (MainActivity) listener.dir;
                StageView st = dir.stage;
                if (st != null && st.id == id) dir.dropStage();
                break; }
            default:
                break;
        }
    }
}
