/*
 * Keeps one household channel in step with a remote sync log. send compares local items with the
 * prints the service last accepted, pushes tombstones and changed items as encrypted blocks
 * chained on head, and calls told for each accepted key so later passes skip it. read does the
 * inbound half, turning another writer's block into Change records and merging its heard map.
 * snapshot replaces the whole log when a push would be large, when the service reports full, or
 * when compact finds the log large at the head. All of these share the mutable log channel, saved
 * through state after each accepted write, and household and log must be set before any method
 * except noteGone runs.
 */
package app.dalnevia.tv;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes a household channel's local items to the sync service as encrypted
 * blocks, reads the blocks other writers pushed, and compacts the log into a
 * snapshot once it grows large.
 */
public final class SyncEngine {

    public boolean unheard;                     // a peer has not yet heard this writer's latest block

    public SyncState.Household household;
    public SyncState.Channel log;

    // --- outbound -------------------------------------------------------

    public int sent; // ops pushed so far

    /**
     * Taken from each push reply's bytes field, kept when the reply lacks one, and reset to zero
     * by snapshot; compact tests it against 180000.
     */
    public long bytes; // log size last reported by the service
    public int took;
    /**
     * send clears beaten on entry and sets it when a push is refused as behind; snapshot sets it
     * to log.fresh on the same refusal.
     */
    public boolean beaten, unreadable; // beaten: a push lost to a newer head

    public final SyncData data;

    public final SyncApi api;

    public final SyncState state;
    public final String appTag; // suffix of this build's writer id
    /**
     * Set to data.revision() when a send cycle completes; it starts at Long.MIN_VALUE, so the
     * first send does not take the early return unless the revision equals that value.
     */
    public long lookedAt = Long.MIN_VALUE;

    // Prints to move into log.seen once a push cycle completes.
    public final HashMap<String, Long> agreed = new HashMap<>();

    // Newest seq known on the service log.
    public long head;

    /**
     * Stores only the collaborators; household and log stay null until assigned.
     */
    public SyncEngine(SyncData data, SyncApi api, SyncState state, String appTag) {
        this.data = data;
        this.api = api;
        this.state = state;
        this.appTag = appTag;
    }

    /** Associated data for a {@link #block}: binds kind, household, channel and epoch. */
    public final String about(String kind) {
        // Including the epoch binds batch and snapshot blocks to it, unlike carryAbout's values.
        return "dalnevia-" + kind + "|" + household.id + "|" + log.name + "|" + log.epoch;
    }

    /** A block body: version, writer, the head it follows, and its ops. */
    public final JSONObject block(JSONArray ops) throws JSONException {
        // after is the head at build time; read drops a block whose after is not above that
        // writer's heard mark, e.g. a mark of 12 drops a block with after 12.
        return new JSONObject().put("v", 1).put("by", writer()).put("after", head).put("ops", ops);
    }

    /** Associated data for a carried value; bound to the channel but not the epoch. */
    public final String carryAbout() {
        return "dalnevia-carry|" + household.id + "|" + log.name;
    }

    /** Compact only when the log is large and our cursor is at the head. {@code items} is a snapshot map already on hand, or null. */
    public final void compact(Map<String, JSONObject> items) throws IOException, GeneralSecurityException, JSONException {
        // With bytes at 200000 and cursor and head both 40, this snapshots; with cursor 39 it does
        // nothing.
        if (bytes >= 180000L && log.cursor == head)
            snapshot(items == null ? data.items() : items);
    }

    public final byte[] dataKey() {
        // Derived again on every call; send and snapshot fetch it once each.
        return Ui.derive("dalnevia-sync-data", Ui.unhex(household.key));
    }

    /** Queues locally forgotten keys for a tombstone push, keeping at most 4000. */
    public final void noteGone(ArrayList<String> keys) throws IOException {
        // noteGone can run before log has been assigned, so it loads the channel itself.
        if (log == null)
            log = state.channel(data.channel());

        for (String key : keys) {
            log.gone.remove(key);   // re-add moves the key to the tail
            log.gone.add(key);
        }

        // Drop the oldest entries beyond the cap.
        for (Iterator<String> i = log.gone.iterator(); log.gone.size() > 4000 && i.hasNext();) {
            // With 4003 entries, three pass through next and remove before the size test ends the
            // loop.
            i.next();
            i.remove();
        }

        // Saves even when keys is empty.
        state.save(log);
    }

    /** Decodes one block's ops into {@code fresh}, skipping blocks already heard from
     *  that writer, and merges the block's heard marks. */
    public final void read(JSONObject block, long seq, ArrayList<SyncData.Change> fresh) throws JSONException {
        String by = block.optString("by");
        long after = block.optLong("after");

        // heard holds, per writer, the after value of its last accepted block; a repeated or older
        // block is dropped whole, before any op is read.
        Long heard = log.heard.get(by);
        if (heard != null && after <= heard)
            return;

        JSONArray ops = block.getJSONArray("ops");
        // Ops are gathered in batch first, so a JSONException partway through the array leaves
        // fresh unchanged.
        ArrayList<SyncData.Change> batch = new ArrayList<>();
        // Empty and over-long keys skip only their own op.
        for (int i = 0; i < ops.length(); i++) {
            JSONArray op = ops.getJSONArray(i);
            String key = op.getString(0);
            if (key.isEmpty() || key.length() > 512)
                continue;
            // A JSON null becomes a null value, which told treats as a removal; every op carries
            // the block's seq.
            batch.add(new SyncData.Change(this, key, op.isNull(1) ? null : op.getJSONObject(1),
                    seq));
        }

        fresh.addAll(batch);
        // This local shadows the household field; it is the block's heard map and may be absent.
        JSONObject household = block.optJSONObject("heard");
        Long ours = log.heard.get(writer());

        // Another writer has not heard our latest block yet.
        if (ours != null && household != null && !by.equals(writer()) && household.optLong(writer(), Long.MIN_VALUE) < ours)
            unheard = true;

        if (household != null) {
            for (Iterator<String> i = household.keys(); i.hasNext();) {
                String w = i.next();
                Long mine = log.heard.get(w);
                // Merged marks only move forward, and writer ids over 512 characters are ignored.
                if (w.length() <= 512 && (mine == null || mine < household.getLong(w)))
                    log.heard.put(w, household.getLong(w));
            }
        }
        // The sender's own mark is set to after even if a mark merged just above was higher.
        if (!by.isEmpty() && by.length() <= 512)
            log.heard.put(by, after);
    }

    /** Pushes tombstones and changed items in blocks of about 36000 characters, at most 10 per call;
     *  many changes at once go out as a snapshot instead. */
    public void send() throws IOException, GeneralSecurityException, JSONException {
        beaten = false;
        long now = data.revision();

        // Nothing changed since the last look and nothing forgotten.
        if (!log.fresh && now == lookedAt && log.gone.isEmpty()) {
            // Even when there is nothing to push, a large log may still be compacted.
            compact(null);
            return;
        }

        LinkedHashMap<String, JSONObject> items = data.items();
        final LinkedHashMap<String, JSONObject> push = new LinkedHashMap<>();

        // Tombstones first; a key that came back is no longer gone.
        for (Iterator<String> i = log.gone.iterator(); i.hasNext();) {
            String key = i.next();
            // A key that was forgotten and then re-created leaves gone instead of being pushed as
            // null.
            if (items.containsKey(key))
                i.remove();
            else
                push.put(key, null);
        }

        // Items whose print differs from what the service last accepted.
        for (Map.Entry e : items.entrySet()) {
            Long sent = log.seen.get(e.getKey());

            if (sent == null)
                sent = agreed.get(e.getKey());
            // The local sent shadows the field. An item is pushed when neither seen nor agreed has
            // a print for it, or when the stored print differs from the current one.
            if (sent == null || sent != data.print((String) e.getKey(), (JSONObject) e.getValue()))
                push.put((String) e.getKey(), (JSONObject) e.getValue());
        }

        // Prunes seen to the current keys once it exceeds items by more than 500, e.g. 1000 items
        // and 1501 prints.
        if (log.seen.size() > items.size() + 500)
            log.seen.keySet().retainAll(items.keySet());
        // Over 300 pending ops at the head try a snapshot first. If it succeeds, nothing is sent
        // as blocks; if it loses as behind with beaten set, send stops; otherwise block pushes
        // follow.
        if (push.size() > 300 && log.cursor == head) {
            if (snapshot(items))
                push.clear();

            else if (beaten)
                return;

            // fall through: push in blocks.
        }
        byte[] ckey = dataKey();

        // Counts blocks pushed in this call. At 10, send returns before the end-of-cycle
        // bookkeeping, so log.fresh and lookedAt stay unchanged and the next call pushes again.
        int cross_width = 0;

        Iterator<Map.Entry<String, JSONObject>> it = push.entrySet().iterator();
        Map.Entry<String, JSONObject> pend = it.hasNext() ? it.next() : null;

        while (pend != null) {
            if (cross_width == 10)
                return;

            JSONArray ops = new JSONArray();
            LinkedHashMap<String, JSONObject> box = new LinkedHashMap<>();
            int chars = 0;

            // The size test runs before each op is added, so a block always holds at least one op
            // and can exceed 36000 by the last op's length, e.g. a 500-character op added at
            // 35990.
            while (pend != null && chars < 36000) {
                JSONArray op = new JSONArray().put(pend.getKey()).put(pend.getValue() == null ? JSONObject.NULL : pend.getValue());
                chars += op.toString().length();
                ops.put(op);

                // box remembers this block's contents so told runs only after the service accepts
                // it.
                box.put((String) pend.getKey(), (JSONObject) pend.getValue());
                pend = it.hasNext() ? it.next() : null;
            }

            String blob = Ui.box(about("batch"), block(ops), ckey);
            long at = head; // head this block follows

            JSONObject body = SyncApi.fields("ch", log.name, "blob", blob);

            if (log.fresh && head == 0) {
                body.put("upto", 0);
            }

            JSONObject r;
            try {
                r = api.call("push", household.auth(), body);
            } catch (SyncApi.Refused e) {
                // Another writer moved the head; send stops with beaten set, and nothing in this
                // block is told.
                if (e.why.equals("behind")) {
                    beaten = true;
                    return;
                }

                // On full, a snapshot of all items replaces the pushes; any other refusal, or a
                // failed snapshot, propagates.
                if (!e.why.equals("full") || !snapshot(items))
                    throw e;
                push.clear();
                break;
            }
            long seq = r.getLong("seq");

            for (Map.Entry<String, JSONObject> e : box.entrySet())
                told(e.getKey(), e.getValue(), seq);

            sent += box.size();
            bytes = r.optLong("bytes", bytes);
            // The cursor and mark advance only when seq is exactly one past both cursor and head,
            // e.g. cursor 7, head 7, seq 8. A seq of 9 means another block landed in between, so
            // only head moves.
            if (seq != log.cursor + 1 || seq != head + 1)
                ;
            else {
                // Our cursor follows the log only while our blocks are contiguous.
                log.cursor = seq;
                log.mark = Ui.textHash(blob).substring(0, 16);

                log.heard.put(writer(), at);
            }

            // max keeps head from moving backward.
            head = Math.max(head, seq);
            state.save(log);
            cross_width++;
        }

        // agreed fills only keys that seen lacks, so a print told during this cycle takes
        // precedence.
        for (Map.Entry e : agreed.entrySet())
            if (!log.seen.containsKey(e.getKey()))
                log.seen.put((String) e.getKey(), (Long) e.getValue());
        agreed.clear();
        log.before.clear();
        log.fresh = false;
        lookedAt = now;
        state.save(log);
        // Reuses the items map already loaded.
        compact(items);
    }

    /**
     * Replaces the log with a snapshot of tombstones, carried values and items. A blob over
     * the size budget drops a quarter of the items; "full" or "too large" halves the budget.
     * Returns true once the service accepted it.
     */
    public final boolean snapshot(Map<String, JSONObject> items) throws IOException, GeneralSecurityException, JSONException {
        // A copy, so trimming entries leaves items intact.
        List<Map.Entry<String, JSONObject>> entries = new ArrayList<>(items.entrySet());
        byte[] ckey = dataKey();
        int budget = 600000;

        for (int tried = 0; tried < 5; tried++) {
            JSONArray ops = new JSONArray();

            for (String gone : log.gone)
                ops.put(new JSONArray().put(gone).put(JSONObject.NULL));

            for (String tombed : log.tombs.keySet())
                if (!items.containsKey(tombed))
                    ops.put(new JSONArray().put(tombed).put(JSONObject.NULL));

            for (Map.Entry e : log.carry.entrySet()) {
                if (items.containsKey(e.getKey()))
                    continue;

                String k = (String) e.getKey();

                if (data.carried(k))
                    ops.put(new JSONArray().put(e.getKey()).put(Ui.unbox(ckey, (String) e.getValue(), carryAbout())));
            }
            for (Map.Entry e : entries)
                ops.put(new JSONArray().put(e.getKey()).put(e.getValue()));

            // The snapshot carries the full heard map, which read merges on other writers.
            JSONObject block = block(ops).put("heard", new JSONObject(log.heard));
            String blob = Ui.box(about("snapshot"), block, ckey);
            long at = head;

            // Over budget keeps the first three quarters and retries, e.g. 400 entries become 300,
            // then 225; tombstones and carried values are never trimmed.
            if (blob.length() > budget) {
                entries = entries.subList(0, entries.size() * 3 / 4);
                continue;
            }

            try {
                JSONObject r = api.call("snapshot", household.auth(), SyncApi.fields("ch", log.name, "upto", log.cursor, "blob", blob));
                long seq = r.getLong("seq");

                // Items trimmed from the snapshot lose their prints, so a later send pushes them.
                log.seen.keySet().removeAll(items.keySet());
                for (Map.Entry e : entries)
                    told((String) e.getKey(), (JSONObject) e.getValue(), seq);
                // Iterates over a copy because told removes keys from gone.
                for (String gone : new ArrayList<>(log.gone))
                    told(gone, null, seq);
                // Cursor and head both jump to the snapshot's seq.
                head = log.cursor = seq;
                log.mark = Ui.textHash(blob).substring(0, 16);

                log.heard.put(writer(), at);
                bytes = 0L;
                state.save(log);
                return true;
            } catch (SyncApi.Refused e) {
                if (e.why.equals("behind")) {
                    // Only a fresh channel reports beaten, so send falls back to block pushes
                    // otherwise.
                    beaten = log.fresh;
                    return false;
                }
                if (e.why.equals("full") || e.why.equals("too large")) {
                    // The budget goes 600000, 300000, 150000 across retries.
                    budget /= 2;
                    continue;
                }
                throw e;
            }
        }
        // Five failed tries return false without throwing.
        return false;
    }

    /** Counts repeated failures at the same seq; true from the third on. */
    public final boolean strike(long badSeq) {
        // Example: seq 50 reported three times gives tries 1, 2, 3 and returns true on the third;
        // a different seq resets the count.
        if (log.badSeq != badSeq) {
            log.badSeq = badSeq;
            log.badTries = 0;
        }
        return ++log.badTries >= 3;
    }

    /** Records that the service accepted {@code value} for {@code key} (null: its removal) at {@code seq}. */
    public final void told(String key, JSONObject value, long seq) {
        // A removal drops the key from gone and seen and records a tomb at seq; a value stores its
        // print and clears any tomb.
        if (value == null) {
            log.gone.remove(key);
            log.seen.remove(key);
            log.tomb(seq, key);
        } else {
            log.seen.put(key, data.print(key, value));
            log.tombs.remove(key);
        }
    }

    public final String writer() {
        // Joins the device and appTag, so builds on one device write as distinct writers.
        return household.device + "." + appTag;
    }

}
