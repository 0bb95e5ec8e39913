package app.dalnevia.tv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * classId picks the edit: 0 list, 1 collections, 2 likes, 3 progress.
 */
public final class SyncEdit implements Library.Edit {
    public final int classId;
    public final SyncLibrary library;
    public final List<SyncData.Change> changes;

    public SyncEdit(SyncLibrary library, List<SyncData.Change> changes, int classId) {
        this.classId = classId;
        this.library = library;
        this.changes = changes;
    }

    /** The stored value with the changes settled into it; null when nothing changed. */
    @Override
    public String apply(String stored) throws JSONException {
        String after;
        if (classId <= 1) {
            // Lists are objects keyed by "id"; collections are plain keys.
            JSONArray was = SyncLibrary.arrayOf(stored);
            LinkedHashMap<String, Object> items = new LinkedHashMap<>();
            for (int i = 0; i < was.length(); i++) {
                Object item = was.get(i);
                items.put(classId == 0 ? ((JSONObject) item).getString("id") : (String) item, item);
            }
            for (SyncData.Change change : changes) {
                String id = item(change);
                Object local = items.get(id);
                JSONObject kept = change.settle(classId == 0 ? (JSONObject) local : local == null ? null : new JSONObject());
                if (kept == null) items.remove(id);
                else items.put(id, classId == 0 ? kept : id);
            }
            after = new JSONArray(items.values()).toString();
        } else {
            JSONObject map = SyncLibrary.objectOf(stored);
            if (classId == 2) {
                for (SyncData.Change change : changes) {
                    JSONObject kept = change.settle(map.optJSONObject(item(change)));
                    if (kept == null) map.remove(item(change)); else map.put(item(change), kept);
                }
            } else {
                for (Map.Entry<String, JSONObject> placed : library.places(map, changes).entrySet()) {
                    if (placed.getValue() == null) map.remove(placed.getKey()); else map.put(placed.getKey(), placed.getValue());
                }
            }
            after = map.toString();
        }
        return after.equals(stored) ? null : after;
    }

    /** The item id: the text after the second '|', "l|kids|a1" gives "a1". */
    private static String item(SyncData.Change change) {
        return change.key.substring(change.key.indexOf('|', 2) + 1);
    }
}
