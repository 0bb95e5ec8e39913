package app.dalnevia.tv;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class BridgeResultConsumer implements Consumer {
    // Selects which of the merged callbacks this instance runs.
    public final int classId;
    public final Bridge bridge;
    public final Object payload;

    public BridgeResultConsumer(Bridge bridge, Object obj, int i) {
        this.classId = i;
        this.bridge = bridge;
        this.payload = obj;
    }

    @Override
    public final void accept(Object obj) {
        // Id 0 emits version badges for a card. Any other id handles a sign-in result.
        switch (this.classId) {
            case 0:
                JSONObject jSONObject = (JSONObject) this.payload;
                List list = (List) obj;
                Bridge bridge = this.bridge;
                bridge.getClass();
                try {
                    bridge.emit(
                            new JSONObject()
                                    .put("id", jSONObject.optString("id"))
                                    .put("badges", SourceEngine.badges(bridge.activity, list)),
                            "versions");
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                Bridge bridge2 = this.bridge;
                String str = (String) this.payload;
                JSONObject jSONObject2 = (JSONObject) obj;
                // The current-id check, the cancellation check and the emit all happen under the
                // bridge's lock.
                synchronized (bridge2) {
                    // Results for an id that is no longer current, or that was cancelled, are
                    // ignored.
                    if (bridge2.signInId.equals(str)
                            && !bridge2.cancelledSignIns.contains(str)) {
                        try {
                            // An empty id adds no session field and opens no browser action.
                            if (!str.isEmpty()) {
                                jSONObject2.put("session", str);
                            }
                        } catch (Exception unused2) {
                        }
                        bridge2.emit(jSONObject2, "signin");
                        if (jSONObject2.optString("state").equals("success")) {
                            MainActivity mainActivity = bridge2.activity;
                            if (!str.isEmpty()) {
                                mainActivity.runOnUiThread(
                                        new AuthBrowserTask(mainActivity, str, 1));
                            }
                        }
                        String optString = jSONObject2.optString("state");
                        // Success and error are terminal states and stop the sign-in service. Any
                        // other state leaves the service running.
                        if (optString.equals("success") || optString.equals("error")) {
                            SignInService.stop(bridge2.activity);
                        }
                    }
                }
                return;
        }
    }
}
