/*
 * Sends control state to the page through the activity's bridge. It emits either a "control" event
 * carrying live and notice, or a "controlTest" event carrying on and a label. A test whose info
 * sets "splash" also replays the stage intro, after first clearing the activity's reveal fields.
 * Nothing is sent once the activity is finishing or while its bridge is null.
 */
package app.dalnevia.tv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes control state to the web page. test chooses between the test message and the live/notice
 * message.
 */
public final class ControlPush implements Runnable {
    public final MainActivity activity;
    public final boolean test;
    public final boolean live;
    public final String notice;
    public final JSONObject testInfo;

    public ControlPush(MainActivity mainActivity, boolean test, boolean live,
            String notice, JSONObject testInfo) {
        this.activity = mainActivity;
        this.test = test;
        this.live = live;
        this.notice = notice;
        this.testInfo = testInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isFinishing()) {
            return;
        }
        Bridge bridge = mainActivity.bridge;
        if (bridge != null) {
            try {
                if (!this.test) {
                    // A null notice is sent as JSON null, so the key is still present on the page
                    // side.
                    bridge.emit(new JSONObject().put("live", live).put("notice", notice != null ? notice : JSONObject.NULL), "control");
                    return;
                }
                // A null testInfo means the test is off. Otherwise the label defaults to "a test"
                // when testInfo has no "label".
                bridge.emit(testInfo != null ? new JSONObject().put("on", true).put("label", testInfo.optString("label", "a test")) : new JSONObject().put("on", false), "controlTest");
                // The replay runs only with a web view, while not away for playback, with the
                // stage in use, and when no splash is showing unless that splash is itself a
                // replay.
                if (testInfo == null || !testInfo.optBoolean("splash") || mainActivity.web == null || mainActivity.awayForPlayback || !mainActivity.useStage() || (mainActivity.splash != null && !mainActivity.replaying)) {
                    return;
                }
                // Cancels any pending lift and clears readyMs, holiday, showNext and revealing, so
                // the restarted stage does not inherit the earlier reveal.
                mainActivity.root.removeCallbacks(mainActivity.lift);
                mainActivity.readyMs = -1L;
                mainActivity.holiday = null;
                mainActivity.showNext = null;
                mainActivity.revealing = false;
                mainActivity.startStage(Ui.active(mainActivity), true, false);
                // Marking the new stage as a replaying splash lets a later test push replay it
                // again.
                mainActivity.splash = mainActivity.stage;
                mainActivity.replaying = true;
            } catch (JSONException ignored) {
            }
        }
    }
}
