/*
 * Adapts the app's Library (profiles, lists, collections, likes and watch progress) and shared
 * service keys to a keyed sync exchange. items() flattens stored preferences into JSON values
 * under keys such as "p|id", "s|service" and "w|profile|id"; merge() picks a winner per key type;
 * print() fingerprints values so unchanged ones can be skipped; and apply() writes settled changes
 * back, grouped by type and profile, then reports the touched sections to the SyncChange held in
 * changed. meet() runs when both sides named their main profile differently: it moves the local
 * main data to another id and sets moved, which the next apply() reports once. The fields are
 * untyped and each method casts them to what it needs, so a method only works on an instance built
 * by the matching constructor; the class also holds an audio spatialization check and a yaw
 * recenter matrix helper.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.opengl.Matrix;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.util.TimedValueQueue;
import androidx.media3.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncLibrary implements SyncData {
    /** Watched entries, most recently updated first, as Library orders them. */
    public static final Comparator<JSONObject> NEWEST_FIRST = (a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt"));

    /**
     * Holds a Library for the sync methods, a Spatializer for canBeSpatialized, or whatever the
     * other constructors pass; a cast to a different type throws ClassCastException.
     */
    public final Object library;
    /**
     * Cast to ConnectionReader wherever shared service keys or household settings are read.
     */
    public Object keys;
    /**
     * Cast to SyncChange at the end of apply(), which passes it the set of touched section names.
     */
    public Object changed;
    /**
     * Set by meet() after the local main profile was moved; apply() clears it and reports "moved"
     * and "profiles" exactly once.
     */
    public boolean moved;

    public SyncLibrary(Library library, ConnectionReader keys, SyncChange changed) {
        this.library = library;
        this.keys = keys;
        this.changed = changed;
    }

    /**
     * A null stored value parses as an empty array; any other value is parsed from its toString(),
     * and malformed text throws JSONException.
     */
    public static JSONArray arrayOf(Object stored) throws JSONException {
        return new JSONArray(stored == null ? "[]" : stored.toString());
    }

    /**
     * A null profile counts as an empty name; for example "  me " gives false and "Kids" gives
     * true.
     */
    public static boolean chosen(JSONObject profile) {
        String name = profile == null ? "" : profile.optString("name").trim();
        return !name.isEmpty() && !name.equalsIgnoreCase("Me");
    }

    /**
     * Yaw-only rotation about the Y axis built from entries 8 and 10 of the column-major rotation;
     * normalizing (x, z) keeps it a pure rotation, e.g. x = 1, z = 1 gives cos and sin of about
     * 0.707, while x = 0, z = 1 leaves the identity. When both entries are zero the divisions
     * produce NaN entries.
     */
    public static void computeRecenterMatrix(float[] recenter, float[] rotation) {
        Matrix.setIdentityM(recenter, 0);
        float z = rotation[10];
        float x = rotation[8];
        float length = (float) Math.sqrt(x * x + z * z);
        float cos = recenter[0] = rotation[10] / length;
        float sin = rotation[8];
        recenter[2] = sin / length;
        recenter[8] = -sin / length;
        recenter[10] = cos;
    }

    /**
     * Same rule as arrayOf: null becomes an empty object and bad text throws JSONException.
     */
    public static JSONObject objectOf(Object stored) throws JSONException {
        return new JSONObject(stored == null ? "{}" : stored.toString());
    }

    /** Preference key of a per-profile value; the main profile uses the bare name. */
    public static String stored(String name, String profile) {
        // For example stored("likes", "kids") gives "likes@kids" and stored("likes", "main") gives
        // "likes"; a null profile gives "likes@null".
        return !"main".equals(profile) ? name + "@" + profile : name;
    }

    @Override public void apply(List<Change> batch) throws IOException, JSONException {
        // Group changes: profiles and keys by type, the rest by "type|profile".
        LinkedHashMap<String, List<Change>> groups = new LinkedHashMap<>();
        for (Change change : batch) {
            // An empty key throws StringIndexOutOfBoundsException here.
            String key = change.key; char block = key.charAt(0);
            String bucket = "";
            // Example buckets: "p|main" and "s|rd" go to "p" and "s", and "w|kids|tt1" goes to
            // "w|kids" because the second bar is at index 6. A key without a bar at index 1, an
            // unknown type letter, or "l|kids" with no second bar falls to "" and is handled by
            // the default case.
            if (key.length() >= 3 && key.charAt(1) == '|') {
                if (block == 'p' || block == 's') bucket = key.substring(0, 1);
                else {
                    int end = key.indexOf('|', 2);
                    if (end >= 0 && "lcwk".indexOf(block) >= 0) bucket = key.substring(0, end);
                }
            }
            // The LinkedHashMap keeps groups in order of first appearance, and each group keeps
            // its batch order.
            groups.computeIfAbsent(bucket, x -> new ArrayList<>()).add(change);
        }
        Set<String> sections = new LinkedHashSet<>();
        if (moved) { moved = false; sections.add("moved"); sections.add("profiles"); }
        // Profiles are taken out first so they are written before any other group and are not seen
        // again by the loop below.
        List<Change> profiles = groups.remove("p");
        if (profiles != null) {
            sections.add("profiles");
            for (Change change : profiles) {
                String id = change.key.substring(2);
                JSONObject local = ((Library) library).syncProfile(id), settled = change.settle(local);
                // A null settled value means the profile is gone remotely; "main" is never
                // dropped, and an unknown id is ignored.
                if (settled == null) {
                    Library library = (Library) this.library;
                    synchronized (library) {
                        if (!"main".equals(id) && library.find(id) != null) {
                            library.dropProfile(id);
                            if (library.droppedTo != null) Recent.forget(id);
                        }
                    }
                    continue;
                }
                // Fingerprints compare only name and color, so a change in any other field of a
                // profile causes no write.
                if (local != null && print(change.key, local) == print(change.key, settled)) continue;
                Library library = (Library) this.library;
                synchronized (library) {
                    JSONArray array = library.profileArray(); JSONObject item = null;
                    // If several stored entries share the id, the last one is updated.
                    for (int i = 0; i < array.length(); i++) if (id.equals(array.getJSONObject(i).optString("id"))) item = array.getJSONObject(i);
                    if (item == null) { item = new JSONObject().put("id", id); array.put(item); }
                    // A blank name becomes "Me" and names over 20 characters are cut to 20; color
                    // is clamped to 0..15, so 22 becomes 15 and -3 becomes 0.
                    String name = settled.optString("name").trim(); if (name.isEmpty()) name = "Me"; else if (name.length() > 20) name = name.substring(0, 20);
                    item.put("name", name).put("color", Math.max(0, Math.min(15, settled.optInt("color"))));
                    // commit() writes synchronously while the library lock is still held.
                    library.prefs.edit().putString("profiles", array.toString()).commit();
                }
            }
        }
        for (Map.Entry<String, List<Change>> group : groups.entrySet()) {
            // For bucket "w|kids" the id is "kids"; for the bare "s" bucket it is empty.
            List<Change> changes = group.getValue(); String key = group.getKey(); String id = key.length() > 2 ? key.substring(2) : "";
            switch (key.isEmpty() ? '?' : key.charAt(0)) {
                // Unrecognized changes are settled against a null local value and nothing is
                // stored.
                default: for (Change change : changes) change.settle(null); break;
                case 'w': {
                    sections.add("library");
                    Library library = (Library) this.library;
                    // The current profile's progress is merged in memory; other profiles go through stored preferences.
                    current: {
                        JSONObject oldProgress;
                        synchronized (library) {
                            // The merge runs between two locked sections, so the current profile
                            // is checked again in the second one; if it changed, break current
                            // sends the changes down the stored-preference path instead.
                            if (!id.equals(library.profile())) break current;
                            oldProgress = Library.copy(library.progressMap());
                        }
                        LinkedHashMap<String, JSONObject> placed = places(Library.copy(oldProgress), changes);
                        synchronized (library) {
                            if (!id.equals(library.profile())) break current;
                            JSONObject map = library.progressMap();
                            for (Map.Entry<String, JSONObject> placedItem : placed.entrySet()) {
                                // An entry is written only if the live map still holds the same
                                // object at that key as the snapshot, so a value replaced locally
                                // during the merge is left alone.
                                if (map.opt(placedItem.getKey()) != oldProgress.opt(placedItem.getKey())) continue;
                                if (placedItem.getValue() == null) map.remove(placedItem.getKey()); else map.put(placedItem.getKey(), placedItem.getValue());
                            }
                            // The revision is read before save() and restored after, so revision()
                            // reports the same value as before this write.
                            long seen = library.revision; library.save(map, 1500L); library.revision = seen;
                        }
                        // Removing before posting leaves a single pending writeProgress run on the
                        // writer.
                        library.writer.removeCallbacks(library.writeProgress); library.writer.post(library.writeProgress);
                        break;
                    }
                    // Profiles other than the current one are merged through syncEdit on their
                    // stored "progress" text.
                    library.syncEdit("progress", id, new SyncEdit(this, changes, 3));
                    break;
                }
                case 'k': sections.add("likes"); ((Library) library).syncEdit("likes", id, new SyncEdit(this, changes, 2)); break;
                case 'l': sections.add("library"); ((Library) library).syncEdit("list", id, new SyncEdit(this, changes, 0)); break;
                case 'c': sections.add("library"); ((Library) library).syncEdit("collections", id, new SyncEdit(this, changes, 1)); break;
                case 's': {
                    // Stored keys are read once per group, not once per change.
                    Map<String, JSONObject> values = ((ConnectionReader) keys).read();
                    for (Change change : changes) {
                        String service = change.key.substring(2);
                        JSONObject before = values.get(service), merged = change.settle(before);
                        // Skips removals, unchanged values and changes that came from this device.
                        if (merged == null || merged == before || change.wasMine) continue;
                        SyncState.Household household = ((ConnectionReader) keys).sync.state().household();
                        // Incoming keys are only written while the household shares keys.
                        if (household == null || !household.shareKeys) continue;
                        SyncState state = new SyncState(((ConnectionReader) keys).sync.app);
                        ServiceId serviceId = ServiceId.fromId(service);
                        String token = merged.optString("token");
                        if (serviceId == null || serviceId == ServiceId.PREMIUMIZE || token.isEmpty()) continue;
                        // The whole read, change and save of the state runs under SyncState.LOCK
                        // so no other writer interleaves.
                        synchronized (SyncState.LOCK) {
                            try {
                                JSONObject saved = state.read();
                                if (serviceId == ServiceId.REAL_DEBRID) {
                                    saved.put("rd_token", token).put("expires_at", merged.optLong("expires_at")).put("enabled_real_debrid", true);
                                    for (String field : new String[] {"refresh_token", "client_id", "client_secret"}) saved.put(field, merged.optString(field));
                                    // Account type and expiration are dropped here while the token
                                    // fields above are overwritten.
                                    saved.remove("account_type");
                                    saved.remove("expiration");
                                } else {
                                    saved.put("token_" + serviceId.id, token).put("summary_" + serviceId.id, merged.optString("summary")).put("enabled_" + serviceId.id, true);
                                }
                                // merge() later compares this hash with the vault token to decide
                                // whether the key was taken over by this device.
                                saved.put("taken_" + serviceId.id, Ui.textHash(token));
                                SyncState.bumpService(saved, serviceId);
                                state.save(saved);
                                SyncState.accountGeneration += 1L;
                            } catch (JSONException e) {
                                // Throwing leaves apply() at once, so later changes and groups are
                                // not handled and no sections are reported.
                                throw new IOException("Your connection could not be saved.");
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Listeners are called once per batch, with each touched section listed once.
        if (!sections.isEmpty()) ((SyncChange) changed).accept(sections);
    }

    /**
     * Channel counts are first adjusted per codec: E-AC-3 JOC with 16 becomes 12, IAMF with
     * unknown count (-1) becomes 6, and AC-4 with 18 or 21 becomes 24.
     */
    public boolean canBeSpatialized(AudioAttributes attributes, Format format) {
        int channelCount = format.channelCount;
        if (Objects.equals(format.sampleMimeType, "audio/eac3-joc")) {
            if (channelCount == 16) channelCount = 12;
        } else if (Objects.equals(format.sampleMimeType, "audio/iamf")) {
            if (channelCount == -1) channelCount = 6;
        } else if (Objects.equals(format.sampleMimeType, "audio/ac4") && (channelCount == 18 || channelCount == 21)) {
            channelCount = 24;
        }
        int channelConfig = Util.getAudioTrackChannelConfig(channelCount);
        // A channel count with no AudioTrack channel mask cannot be spatialized.
        if (channelConfig == 0) return false;
        AudioFormat.Builder builder = new AudioFormat.Builder().setEncoding(2).setChannelMask(channelConfig);
        // The sample rate is set only when known; -1 leaves the builder default.
        if (format.sampleRate != -1) builder.setSampleRate(format.sampleRate);
        return ((Spatializer) library).canBeSpatialized(attributes.getAudioAttributesV21().audioAttributes, builder.build());
    }

    @Override public boolean carried(String key) {
        // Only shared service keys are carried, and only while the household shares keys.
        if (key.startsWith("s|")) {
            SyncState.Household household = ((ConnectionReader) keys).sync.state().household();
            if (household != null && household.shareKeys) return true;
        }
        return false;
    }

    @Override public String channel() { return "tv"; }

    @Override public LinkedHashMap<String, JSONObject> items() throws JSONException {
        Library library = (Library) this.library;
        Map<String, ?> store; JSONObject progress; String current;
        // Preferences, progress and current profile are captured together under the lock, and the
        // items are built from that snapshot outside it.
        synchronized (library) {
            store = library.prefs.getAll();
            progress = Library.copy(library.progressMap());
            current = library.profile();
        }
        LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        JSONArray profiles = arrayOf(store.get("profiles"));
        // Profile order is the current one, then "main", then the stored profiles, each id listed
        // once.
        ArrayList<String> ids = new ArrayList<>(); ids.add(current);
        if (!current.equals("main")) ids.add("main");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String id = profile.getString("id");
            // Profile items carry only name and color.
            items.put("p|" + id, new JSONObject().put("name", profile.optString("name")).put("color", profile.optInt("color")));
            if (!ids.contains(id)) ids.add(id);
        }
        SyncState.Household home = ((ConnectionReader) keys).sync.state().household();
        // Keys are offered only when the household both shares and sends keys.
        Map<String, JSONObject> shared = home != null && home.shareKeys && home.sendKeys ? ((ConnectionReader) keys).read() : null;
        if (shared != null) for (Map.Entry<String, JSONObject> key : shared.entrySet()) items.put("s|" + key.getKey(), key.getValue());
        for (String id : ids) {
            JSONArray lists = arrayOf(store.get(stored("list", id)));
            for (int i = 0; i < lists.length(); i++) { JSONObject list = lists.getJSONObject(i); items.put("l|" + id + "|" + list.getString("id"), list); }
            JSONArray collections = arrayOf(store.get(stored("collections", id)));
            // Collections are stored as plain id strings, so each item carries an empty object.
            for (int i = 0; i < collections.length(); i++) items.put("c|" + id + "|" + collections.getString(i), new JSONObject());
            JSONObject likes = objectOf(store.get(stored("likes", id)));
            Iterator<String> imdbs = likes.keys();
            while (imdbs.hasNext()) { String imdb = imdbs.next(); items.put("k|" + id + "|" + imdb, likes.getJSONObject(imdb)); }
        }
        for (String id : ids) {
            // The current profile's progress comes from the in-memory copy; the others from their
            // stored text.
            JSONObject map = id.equals(current) ? progress : objectOf(store.get(stored("progress", id)));
            ArrayList<JSONObject> watched = new ArrayList<>();
            Iterator<String> keys2 = map.keys();
            while (keys2.hasNext()) watched.add(map.getJSONObject(keys2.next()));
            // Sorting before insertion makes the LinkedHashMap iterate progress newest first; the
            // item key uses each entry's "id" field, and a missing one throws JSONException.
            watched.sort(NEWEST_FIRST);
            for (JSONObject w : watched) items.put("w|" + id + "|" + w.getString("id"), w);
        }
        return items;
    }

    @Override public boolean meet(ArrayList<Change> changes) throws JSONException {
        Library library = (Library) this.library;
        JSONObject mine = library.syncProfile("main"), remote = null; String adopted = null;
        // Returns false and leaves everything alone unless the local main profile has a chosen
        // name.
        if (!chosen(mine)) return false;
        for (Change change : changes) {
            if (!change.key.startsWith("p|") || change.incoming == null) continue;
            String id = change.key.substring(2);
            if ("main".equals(id)) { remote = change.incoming; continue; }
            JSONObject other = change.incoming;
            // An incoming profile whose name matches the local main and that does not exist
            // locally is picked as the new home; if several match, the last wins.
            if (mine.optString("name").trim().equalsIgnoreCase(other.optString("name").trim()) && library.syncProfile(id) == null) adopted = id;
        }
        // With no incoming main change, remote stays null and chosen() fails; equal names also
        // mean there is nothing to move.
        if (!chosen(remote) || mine.optString("name").trim().equalsIgnoreCase(remote.optString("name").trim())) return false;
        // Both sides named their main profile differently: move the local one out of "main".
        synchronized (library) {
            boolean main = "main".equals(library.profile());
            library.flush();
            JSONObject progress = main ? library.progressMap() : null;
            // Progress of the current main profile is taken from memory, and the write counters
            // are bumped while the lock is held.
            if (main) library.written = library.writes += 1;
            if (adopted == null) adopted = Library.newId();
            JSONArray profiles = library.profileArray();
            // A fresh "main" named "Me" with color 0 goes first, and the old main entry is renamed
            // in place: a main named "Living room" facing a remote main "Den" ends up under the
            // adopted id with its name kept.
            JSONArray merged = new JSONArray().put(new JSONObject().put("id", "main").put("name", "Me").put("color", 0));
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                if ("main".equals(profile.optString("id"))) profile = profile.put("id", adopted);
                merged.put(profile);
            }
            SharedPreferences.Editor editor = library.edit().putString("profiles", merged.toString());
            for (String name : Library.PROFILE_TEXTS) {
                // Every per-profile text moves from its bare key to name@adopted, using the
                // in-memory progress when main was current.
                String value = progress != null && name.equals("progress") ? progress.toString() : library.prefs.getString(name, null);
                if (value != null) editor.putString(name + "@" + adopted, value);
                editor.remove(name);
            }
            // If main was current, the adopted id becomes current and the progress cache is
            // cleared.
            if (main) { library.profile = adopted; editor.putString("current", adopted); library.progressCache = null; }
            editor.commit();
            if (library.movedTo != null) library.movedTo.accept("main", adopted);
        }
        // The next apply() reports "moved" and "profiles" through changed.
        moved = true;
        return true;
    }

    @Override public JSONObject merge(String key, JSONObject ours, JSONObject theirs, boolean oursNewer, boolean theirsNewer) {
        switch (key.charAt(0)) {
            case 's': {
                if (ours != null && theirs != null) {
                    // Only a key this device took over itself may be replaced.
                    boolean taken = false;
                    String service = key.substring(2);
                    // For service keys present on both sides, ours is kept unless the vault shows
                    // that this device took over that key.
                    SharedPreferences connection = ((ConnectionReader) keys).sync.app.getSharedPreferences("native.connection", Context.MODE_PRIVATE);
                    ServiceId id = ServiceId.fromId(service);
                    if (id != null) {
                        synchronized (SyncState.LOCK) {
                            JSONObject vault;
                            try {
                                String cipher = connection.getString("encrypted", "");
                                // The decrypted vault is cached by its cipher text and decrypted
                                // again only when the stored cipher changes.
                                if (!cipher.equals(SyncState.vaultCipher)) {
                                    SyncState.vaultClear = SyncState.decrypt(cipher);
                                    SyncState.vaultCipher = cipher;
                                }
                                vault = new JSONObject(SyncState.vaultClear);
                            } catch (Exception fail) {
                                // An unreadable vault counts as not taken, so our key is
                                // kept.
                                vault = new JSONObject();
                            }
                            // Taken means the vault has a non-empty token for the service and its
                            // hash equals the stored "taken_" value written by apply().
                            if (!SyncState.serviceToken(vault, id).isEmpty()
                                    && Ui.textHash(SyncState.serviceToken(vault, id)).equals(vault.optString("taken_".concat(id.id)))) {
                                taken = true;
                            }
                        }
                    }
                    if (!taken) return ours;
                }
                // When either side is null, the newer one wins.
                return oursNewer ? ours : theirs;
            }
            case 'p':
                // With theirsNewer set, their profile wins if there is none of ours or it has a chosen
                // name.
                if (theirsNewer && theirs != null && (ours == null || chosen(theirs))) return theirs;
                // Otherwise the newer side wins, and their side when ours is not newer.
                return oursNewer ? ours : theirs;
            case 'k': {
                if (theirs == null || ours == null) return oursNewer ? ours : theirs;
                boolean oursQuiet = ours.optBoolean("quiet"), theirsQuiet = theirs.optBoolean("quiet");
                // When "quiet" differs, the side without quiet set wins; otherwise oursNewer decides.
                return (theirsQuiet == oursQuiet ? oursNewer : theirsQuiet) ? ours : theirs;
            }
            case 'w': {
                if (theirs == null || ours == null) return oursNewer ? ours : theirs;
                // Watched from either side is kept unless the owning side was unmarked.
                boolean watched = ours.optBoolean("watched") || theirs.optBoolean("watched");
                JSONObject owner;
                boolean target;
                // Owner is theirs if ours is not newer, ours if only ours is newer, and when both
                // are newer the larger position, with ties going to ours. Example: both newer,
                // ours at 50 seconds and watched, theirs at 120 and not watched gives owner theirs
                // and target true, so a copy of theirs with watched set is returned.
                if (!oursNewer) {
                    owner = theirs;
                    target = !theirs.optBoolean("unmarked") && watched;
                } else if (!theirsNewer) {
                    owner = ours;
                    target = !ours.optBoolean("unmarked") && watched;
                } else {
                    owner = theirs.optDouble("position", 0) > ours.optDouble("position", 0) ? theirs : ours;
                    target = watched;
                }
                if (owner.optBoolean("watched") == target) return owner;
                // The owner is copied rather than changed so neither input is modified; if copying
                // fails the owner is returned as is.
                JSONObject copy = new JSONObject();
                try {
                    for (Iterator<String> names = owner.keys(); names.hasNext(); ) {
                        String name = names.next();
                        copy.put(name, owner.get(name));
                    }
                    copy.put("watched", target);
                } catch (Exception fail) {
                    return owner;
                }
                return copy;
            }
            default:
                return oursNewer ? ours : theirs;
        }
    }

    public LinkedHashMap<String, JSONObject> places(JSONObject current, List<Change> changes) throws JSONException {
        LinkedHashMap<String, JSONObject> placed = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        int offset = 0;
        for (Change change : changes) {
            // The id is the third segment, e.g. "w|kids|tt1" gives "tt1".
            String id = change.key.substring(change.key.indexOf('|', 2) + 1);
            // Earlier changes in the same batch for the same id chain into later ones through
            // placed.
            JSONObject old = placed.containsKey(id) ? placed.get(id) : current.optJSONObject(id);
            JSONObject item = change.settle(old);
            if (item == old) continue;
            // A null entry is kept as a removal marker for apply().
            if (item == null) { placed.put(id, null); continue; }
            long stamp;
            // A change is foreign when it came from another device and is new or differs in
            // fingerprint.
            boolean foreign = !change.wasMine && (old == null || print(change.key, old) != print(change.key, item));
            // Copying through text keeps the stored entry separate from the settled item, and the
            // id is forced to the key's id.
            JSONObject copy = new JSONObject(item.toString()).put("id", id);
            // Own or unchanged items keep their old timestamp; foreign ones take change.at minus a
            // running offset, so three foreign changes with at = 1000 get 1000, 999 and 998 and
            // keep their batch order under NEWEST_FIRST. Without change.at the item's own time is
            // used, capped at now.
            if (!foreign && old != null) stamp = old.optLong("updatedAt");
            else if (change.at > 0) stamp = change.at - offset++; else stamp = Math.min(now, item.optLong("updatedAt"));
            placed.put(id, copy.put("updatedAt", stamp));
        }
        return placed;
    }

    @Override public long print(String key, JSONObject value) {
        String serialized; char type = key.charAt(0);
        switch (type) {
            case 'w':
                // Position and duration are rounded first, so 12.4 and 12.0 seconds fingerprint
                // the same.
                return Qr.print(Math.round(value.optDouble("position", 0)) + "|" + Math.round(value.optDouble("duration", 0)) + "|" + value.optBoolean("watched") + "|" + value.optBoolean("dismissed") + "|" + value.optBoolean("unmarked"));
            case 'p': serialized = value.optString("name") + "|" + value.optInt("color"); break;
            case 'k': serialized = value.optDouble("value", 0) + "|" + value.optBoolean("quiet"); break;
            case 's': serialized = value.toString(); break;
            // Every other type fingerprints as 1, so any two such values compare as equal.
            default: return 1;
        }
        return Qr.print(serialized);
    }

    @Override public long revision() { return ((Library) library).revision; }

    public SyncLibrary() {
        library = new float[16];
        keys = new float[16];
        changed = new TimedValueQueue();
    }

    public SyncLibrary(String library, boolean moved, File keys, Set changed) {
        this.library = library;
        this.moved = moved;
        this.keys = keys;
        this.changed = changed;
    }

    public SyncLibrary(Spatializer library) {
        this.library = library;
        // Nonzero when the device reports any immersive audio level; keys and changed stay null in
        // this instance.
        moved = library.getImmersiveAudioLevel() != 0;
    }
}
