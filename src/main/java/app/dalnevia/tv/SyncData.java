package app.dalnevia.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** What one household channel syncs: its records by key, how two versions merge, and how they land. */
public interface SyncData {

    String channel();

    /** Moves on every local change, so an unchanged revision means nothing new to send. */
    long revision();

    LinkedHashMap<String, JSONObject> items() throws JSONException;

    JSONObject merge(String key, JSONObject ours, JSONObject theirs, boolean oursNewer, boolean theirsNewer);

    /** A fingerprint of the fields that travel; equal prints are not sent again. */
    long print(String key, JSONObject value);

    void apply(List<Change> changes) throws IOException, JSONException;

    /** Reconciles a fresh channel with what was fetched; true when it changed local data. */
    default boolean meet(ArrayList<Change> changes) throws JSONException { return false; }

    /** Whether a key's value is kept boxed in the log, for snapshots. */
    default boolean carried(String key) { return false; }

    /** One incoming record: its key, its value (null for a removal) and when it was written. */
    final class Change {
        public final SyncEngine engine;
        public final String key;
        public final JSONObject incoming;
        public final long at;
        /** Cleared when applying it failed, so it is held back. */
        public boolean settled = true;
        /** Set by settle when the local value won. */
        public boolean wasMine;

        public Change(SyncEngine engine, String key, JSONObject incoming, long at) {
            this.engine = engine;
            this.key = key;
            this.incoming = incoming;
            this.at = at;
        }

        /**
         * The value to keep, given the local one (null: none). A side is newer when it differs
         * from what the relay last held as far as this channel knows; a local removal still to be
         * sent counts as a newer ours.
         */
        public JSONObject settle(JSONObject local) {
            SyncData data = engine.data;
            SyncState.Channel log = engine.log;
            Long sent = log.seen.containsKey(key) ? log.seen.get(key)
                    : engine.agreed.containsKey(key) ? engine.agreed.get(key) : log.before.get(key);
            boolean oursNewer = local == null ? log.gone.contains(key) : sent == null || sent != data.print(key, local);
            boolean theirsNewer = incoming == null ? local != null : sent == null || sent != data.print(key, incoming);
            JSONObject kept = data.merge(key, local, incoming, oursNewer, theirsNewer);
            wasMine = kept == local || kept != null && local != null && data.print(key, kept) == data.print(key, local);
            // A kept value the relay already holds is not pushed back; its print waits in agreed
            // until the send cycle ends.
            if (kept != null && incoming != null && data.print(key, kept) == data.print(key, incoming)) {
                log.seen.remove(key);
                engine.agreed.put(key, data.print(key, kept));
            }
            return kept;
        }
    }
}
