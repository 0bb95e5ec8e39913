package app.dalnevia.tv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes control state to the web page. f$1 chooses between the test message and the live/notice
 * message.
 */
public final /* synthetic */ class ControlPush implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;

    public /* synthetic */ ControlPush(MainActivity mainActivity, boolean test, boolean live,
            String notice, JSONObject testInfo) {
        this.f$0 = mainActivity;
        this.f$1 = test;
        this.f$2 = live;
        this.f$3 = notice;
        this.f$4 = testInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean live = this.f$2;
        String[] where = MainActivity.WHERE;
        MainActivity mainActivity = this.f$0;
        // Does nothing once the activity is finishing or has no bridge.
        if (mainActivity.isFinishing()) {
            return;
        }
        Bridge bridge = mainActivity.bridge;
        if (bridge != null) {
            try {
                if (!this.f$1) {
                    String notice = this.f$3;
                    // A missing notice is sent as JSON null, so the key is always present.
                    bridge.emit(new JSONObject().put("live", live).put("notice", notice != null ? notice : JSONObject.NULL), "control");
                    return;
                }
                JSONObject testInfo = this.f$4;
                // The label defaults to "a test".
                bridge.emit(testInfo != null ? new JSONObject().put("on", true).put("label", testInfo.optString("label", "a test")) : new JSONObject().put("on", false), "controlTest");
                // A splash replay needs a test asking for it, a web view, not being away for
                // playback, stage use, and no splash showing unless one is already replaying.
                if (testInfo == null || !testInfo.optBoolean("splash") || mainActivity.web == null || mainActivity.awayForPlayback || !mainActivity.useStage() || (mainActivity.splash != null && !mainActivity.replaying)) {
                    return;
                }
                // The pending lift is removed and reveal state cleared before the stage restarts.
                mainActivity.root.removeCallbacks(mainActivity.lift);
                mainActivity.readyMs = -1L;
                mainActivity.holiday = null;
                mainActivity.showNext = null;
                mainActivity.revealing = false;
                mainActivity.startStage(Ui.active(mainActivity), true, false);
                mainActivity.splash = mainActivity.stage;
                mainActivity.replaying = true;
            } catch (JSONException ignored) {
            }
        }
    }
}
