/*
 * Handles two asynchronous results for the bridge, chosen by the id. Id 0 turns a resolved source
 * list for a card into a versions event carrying the card id and computed badges. Any other id
 * delivers a sign-in result only if its session is still current and not cancelled. On success it
 * then opens the auth browser task on the UI thread, and it stops the sign-in service once the
 * state is final.
 */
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
        switch (this.classId) {
            case 0:
                JSONObject card = (JSONObject) this.payload;
                List sources = (List) obj;
                bridge.getClass();
                // If building the JSON or computing badges throws, the event is dropped silently
                // instead of reaching the caller.
                try {
                    bridge.emit(
                            new JSONObject()
                                    .put("id", card.optString("id"))
                                    .put("badges", SourceEngine.badges(bridge.activity, sources)),
                            "versions");
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                String session = (String) this.payload;
                JSONObject result = (JSONObject) obj;
                // Holding the bridge's lock keeps the session check and the emit together against
                // other code synchronized on the same bridge.
                synchronized (bridge) {
                    // Late results are ignored. For example, a result for session A that arrives
                    // after signInId became B is not emitted.
                    if (bridge.signInId.equals(session)
                            && !bridge.cancelledSignIns.contains(session)) {
                        try {
                            // An empty session is neither attached to the result nor used to start
                            // the browser task.
                            if (!session.isEmpty()) {
                                result.put("session", session);
                            }
                        } catch (Exception unused2) {
                        }
                        bridge.emit(result, "signin");
                        if (result.optString("state").equals("success")) {
                            MainActivity mainActivity = bridge.activity;
                            if (!session.isEmpty()) {
                                mainActivity.runOnUiThread(
                                        new AuthBrowserTask(mainActivity, session, 1));
                            }
                        }
                        String state = result.optString("state");
                        // Intermediate states leave the service running, and only success or error
                        // stop it.
                        if (state.equals("success") || state.equals("error")) {
                            SignInService.stop(bridge.activity);
                        }
                    }
                }
                return;
        }
    }
}
