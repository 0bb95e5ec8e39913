package app.dalnevia.tv;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class UpdateRun {
    // Events said while no page listener is attached, kept per event and app.
    public static final HashMap<String, Object[]> unheard = new HashMap<>();
    public static Sync.Emit page;

    /**
     * With no page listener attached, keeps only the latest event per action and app.
     */
    public static void say(String action, JSONObject data) {
        Sync.Emit now;
        synchronized (unheard) {
            now = page;
            if (now == null) {
                unheard.put(action + data.optString("app"), new Object[]{action, data});
            }
        }
        // The listener runs outside the lock, so a slow listener cannot block other callers.
        if (now != null) now.accept(action, data);
    }
}
