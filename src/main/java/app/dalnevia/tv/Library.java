package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All of the user's saved state, backed by SharedPreferences. */
public final class Library {
    /** The per-profile preference keys; profiles other than main store them as {@code key@profile}. */
    public static final String[] PROFILE_TEXTS = {"list", "progress", "searches", "collections", "likes", "asked"};

    public final SharedPreferences prefs;

    /** The single writer thread, where debounced progress writes land. */
    public final Handler writer;

    public Library(Context context) {
        prefs = context.getSharedPreferences("dalnevia_library", Context.MODE_PRIVATE);
        HandlerThread thread = new HandlerThread("dalnevia-library", 9);
        thread.start();
        writer = new Handler(thread.getLooper());
        // Loads the current profile off the calling thread.
        writer.post(this::profile);
    }

    public static final String[] CARD_FIELDS = {"id", "type", "imdb", "title",
            "year", "poster", "backdrop", "logo", "rating", "genres", "runtime", "episodeRuntime",
            "description", "seriesId", "show", "season", "episode", "still", "released", "airDate",
            "daily"};

    /** Preference keys that a backup carries; export and restore both select by this. */
    public static final Pattern STORED = Pattern.compile(
            "profiles|current|(?:list|collections|progress|searches|likes)(?:@\\w+)?");

    /** Rewrites one stored value; a {@code null} result leaves it as it is. */
    public interface Edit {
        String apply(String stored) throws JSONException;
    }

    /**
     * A one-level copy: each value is put as get returns it, and a key that fails is skipped.
     */
    public static JSONObject copy(JSONObject object) {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                copy.put(key, object.get(key));
            } catch (Exception ignore) {
            }
        }
        return copy;
    }

    /** Whether an entry is an episode that was watched. */
    public static boolean watchedEpisode(JSONObject entry) {
        return entry.optBoolean("watched") && "episode".equals(entry.optString("type"));
    }

    public static Library instance;

    public static synchronized Library get(Context context) {
        if (instance == null) {
            instance = new Library(context.getApplicationContext());
        }
        return instance;
    }

    public volatile Sync.Apply movedTo;

    /** Told the keys of entries that were removed locally. */
    public volatile Sync.Gone goneTo;

    public volatile Sync.Dropped droppedTo;

    public String profile;

    /** Bumped by every {@link #edit()} and every progress save. */
    public volatile long revision;

    public JSONObject progressCache;
    public String progressCacheKey;

    /** Uptime at which the pending progress write is due; 0 when none is pending. */
    public long progressDue;

    public final Runnable writeProgress = this::writeProgress;

    /** The text that {@link #likesCache} was parsed from. */
    public String likesText;

    public JSONObject likesCache = new JSONObject();

    /** Which profile's library a key belongs to. */
    public String key(String base) {
        // Main uses the bare key; any other profile uses key@id, for example list@p0aff007c.
        return "main".equals(profile()) ? base : base + "@" + profile();
    }

    /** The profile this device is showing. */
    public synchronized String profile() {
        if (profile == null) {
            // Read lazily and under the lock; an unknown stored id falls back to main.
            profile = prefs.getString("current", "main");
            if (find(profile) == null) {
                profile = "main";
            }
        }
        return profile;
    }

    /** All stored profiles, or a single default one when none are stored. */
    public JSONArray profileArray() {
        try {
            JSONArray array = new JSONArray(prefs.getString("profiles", "[]"));
            if (array.length() > 0) return array;
        } catch (Exception ignore) {
        }
        // The default profile is returned but not stored.
        JSONArray fallback = new JSONArray();
        try {
            fallback.put(new JSONObject().put("id", "main").put("name", "Me").put("color", 0));
        } catch (Exception ignore) {
        }
        return fallback;
    }

    /** The stored profile with this id, or {@code null}. */
    public JSONObject find(String id) {
        JSONArray array = profileArray();
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject candidate = array.optJSONObject(i);
            if (candidate != null && id.equals(candidate.optString("id"))) return candidate;
        }
        return null;
    }

    public SharedPreferences.Editor edit() {
        // revision counts changes made through this method and save; direct prefs.edit() calls
        // such as searches and asked don't bump it.
        revision += 1;
        return prefs.edit();
    }

    public JSONArray array(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception ignore) {
            return new JSONArray();
        }
    }

    /**
     * Adds a search to this profile's recent list, most recent first, capped at ten. Re-running a
     * search moves it to the front, and matching ignores case so "Dune" won't bring "dune" back.
     */
    public synchronized void addSearch(String query) {
        String clean = query == null ? "" : query.trim();
        // Queries shorter than two characters after trimming are not saved.
        if (clean.length() < 2) return;
        JSONArray current = searches();
        JSONArray next = new JSONArray().put(clean);
        // The new query takes one of the ten places.
        for (int i = 0; i < current.length() && next.length() < 10; i += 1) {
            if (!current.optString(i).equalsIgnoreCase(clean)) next.put(current.optString(i));
        }
        prefs.edit().putString(key("searches"), next.toString()).apply();
    }

    /** Forgets one recent search. */
    public synchronized void removeSearch(String query) {
        String clean = query == null ? "" : query.trim();
        JSONArray current = searches();
        JSONArray next = new JSONArray();
        for (int i = 0; i < current.length(); i += 1) {
            if (!current.optString(i).equalsIgnoreCase(clean)) next.put(current.optString(i));
        }
        prefs.edit().putString(key("searches"), next.toString()).commit();
    }

    public synchronized void clearSearches() {
        prefs.edit().remove(key("searches")).commit();
    }

    /** A random id for a new profile. */
    public static String newId() {
        byte[] b = new byte[4];
        new SecureRandom().nextBytes(b);
        // Four random bytes as eight lowercase hex digits after a p, for example bytes 0a ff 00 7c
        // give p0aff007c. The id is all word characters, so its keys match the @\w+ part of
        // STORED.
        return String.format(Locale.US, "p%02x%02x%02x%02x", b[0], b[1], b[2], b[3]);
    }

    /** The fields of a profile that are handed out. */
    public static JSONObject publicProfile(JSONObject profile) throws JSONException {
        return new JSONObject().put("id", profile.optString("id"))
                .put("name", profile.optString("name"))
                .put("color", profile.optInt("color"));
    }

    /** The profiles in order, and which one this TV is on. */
    public synchronized JSONObject profiles() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray source = profileArray();
        for (int i = 0; i < source.length(); i += 1) out.put(publicProfile(source.getJSONObject(i)));
        return new JSONObject().put("current", profile()).put("list", out);
    }

    /** Switches this TV to another profile. */
    public synchronized JSONObject selectProfile(String id) throws JSONException {
        if (find(id) == null) throw new IllegalArgumentException("That profile no longer exists.");
        // Pending progress is written under the current profile before switching.
        flush();
        profile = id;
        prefs.edit().putString("current", id).commit();
        return snapshot();
    }

    /** The stored profile with this id, or {@code null} when no profiles were ever stored. */
    public synchronized JSONObject syncProfile(String id) {
        // Unlike find, this gives null for main when the profile list has never been stored, even
        // though profileArray would supply a default.
        return prefs.contains("profiles") ? find(id) : null;
    }

    /**
     * Creates or renames a profile. A new one is given an id; an existing one keeps it.
     */
    public synchronized JSONObject saveProfile(JSONObject body) throws JSONException {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 20) {
            throw new IllegalArgumentException("Give the profile a name (up to 20 letters).");
        }
        JSONArray array = profileArray();
        String id = body.optString("id");
        // An id that isn't found makes a new profile with a fresh id; the id given is not reused.
        JSONObject profile = id.isEmpty() ? null : find(id);
        if (profile == null) {
            // The six-profile cap applies only to new profiles; renaming works at the limit.
            if (array.length() >= 6) throw new IllegalArgumentException("DALNEVIA keeps up to 6 profiles.");
            profile = new JSONObject().put("id", newId());
            array.put(profile);
        } else {
            // Edit the entry inside the array that gets stored.
            for (int i = 0; i < array.length(); i += 1) {
                // find parses its own copy of the list, so changes to that copy would never be
                // stored.
                if (id.equals(array.getJSONObject(i).optString("id"))) profile = array.getJSONObject(i);
            }
        }
        // The colour is clamped to 0 through 15, and a missing colour becomes 0.
        profile.put("name", name).put("color", Math.max(0, Math.min(15, body.optInt("color"))));
        edit().putString("profiles", array.toString()).commit();
        return profiles();
    }

    /**
     * Removes a profile and its library. The first one can't be removed.
     */
    public synchronized JSONObject deleteProfile(String id) throws JSONException {
        if ("main".equals(id)) throw new IllegalArgumentException("The first profile can't be removed.");
        dropProfile(id);
        // A profile's gone key carries no profile part: p|id.
        gone(Collections.singletonList("p|" + id));
        return profiles();
    }

    /**
     * Removes a profile and every key it kept, switching to the main profile if it was the current one.
     */
    public void dropProfile(String id) throws JSONException {
        // Pending progress has to reach disk first.
        flush();
        JSONArray kept = new JSONArray();
        JSONArray current = profileArray();
        for (int i = 0; i < current.length(); i += 1) {
            if (!id.equals(current.getJSONObject(i).optString("id"))) kept.put(current.getJSONObject(i));
        }
        SharedPreferences.Editor editor = edit().putString("profiles", kept.toString());
        for (String text : PROFILE_TEXTS) editor.remove(text + "@" + id);
        if (id.equals(profile())) {
            profile = "main";
            editor.putString("current", "main");
        }
        // Past anything a flush already started, so only this commit's tree can land afterwards.
        written = ++writes;
        editor.commit();
        // Dropping the cache makes the next read reload under the key of whatever profile is now
        // current.
        progressCache = null;
    }

    /** This profile's list. */
    public synchronized JSONArray list() {
        return array(key("list"));
    }

    /** This profile's collections. */
    public synchronized JSONArray collections() {
        return array(key("collections"));
    }

    public synchronized void toggleCollection(String text) throws JSONException {
        // Only lowercase letters, digits and dashes, 1 to 60 characters.
        if (text == null || !text.matches("[a-z0-9-]{1,60}")) {
            throw new IllegalArgumentException("Unknown collection.");
        }
        JSONArray current = collections();
        JSONArray next = new JSONArray();
        boolean removing = false;
        for (int i = 0; i < current.length(); i += 1) {
            if (text.equals(current.optString(i))) removing = true;
            else next.put(current.optString(i));
        }
        if (removing) gone("c", text);
        else {
            // A new collection goes to the front.
            JSONArray added = new JSONArray().put(text);
            for (int i = 0; i < next.length(); i += 1) added.put(next.get(i));
            next = added;
        }
        edit().putString(key("collections"), next.toString()).apply();
    }

    /** This profile's likes, parsed again only when the stored text changed. */
    public JSONObject likesMap() {
        String key = key("likes");
        String text = prefs.getString(key, "{}");
        // The cache is checked against the stored text, so a value written by syncEdit is picked
        // up on the next call. Callers get the shared cached object, and changes to it change the
        // cache.
        if (!text.equals(likesText)) {
            try {
                likesCache = new JSONObject(text);
            } catch (Exception ignore) {
                likesCache = new JSONObject();
            }
            likesText = text;
        }
        return likesCache;
    }

    /** Stores one like entry with the time it was set. */
    public void putLike(String id, String type, double value, boolean quiet) {
        try {
            JSONObject map = likesMap();
            map.put(id, new JSONObject().put("id", id).put("type", type).put("value", value)
                    .put("at", System.currentTimeMillis()).put("quiet", quiet));
            // The cap applies only when a like is added, so the map can briefly hold 1001 entries
            // before trimming.
            if (map.length() > 1000) trimLikes(map);
            // Setting likesText to the serialized map keeps the cache valid, so likesMap won't
            // parse the text again.
            likesText = map.toString();
            edit().putString(key("likes"), likesText).apply();
        } catch (Exception ignore) {
        }
    }

    /** Drops the lowest-ranked likes beyond 1000, by value and then age. */
    public static void trimLikes(JSONObject map) {
        List<JSONObject> entries = new ArrayList<>();
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            JSONObject entry = map.optJSONObject(keys.next());
            if (entry != null) entries.add(entry);
        }
        entries.sort(Comparator.comparingInt((JSONObject entry) -> entry.optInt("value"))
                .thenComparingLong(entry -> entry.optLong("at")));
        // Ascending by integer value, then by age, so the lowest and oldest go first. optInt
        // truncates a quiet 0.5 to 0, so quiet likes rank with zero and above -2. With 1003
        // entries, the first three in this order are removed.
        for (int i = 0; i < entries.size() - 1000; i += 1) map.remove(entries.get(i).optString("id"));
    }

    /**
     * Records a like the user didn't press, unless they already pressed one.
     */
    public synchronized void quietLike(String id, String type, double value) {
        JSONObject existing = likesMap().optJSONObject(id);
        // A pressed like is never overwritten by a quiet one; an earlier quiet like is replaced.
        if (existing != null && !existing.optBoolean("quiet")) return;
        putLike(id, type, value, true);
    }

    /**
     * A movie given up on 30 s to 5 min in counts as a quiet dislike, the mirror of a finished
     * movie's quiet like.
     */
    public synchronized void quitEarly(String id) {
        quietLike(id, "movie", -0.5);
    }

    /** Whether to ask about this title: only once, and never after a pressed like. */
    public synchronized boolean askLike(String id) {
        JSONObject existing = likesMap().optJSONObject(id);
        if (existing != null && !existing.optBoolean("quiet")) return false;
        JSONArray asked = array(key("asked"));
        JSONArray next = new JSONArray().put(id);
        for (int i = 0; i < asked.length(); i += 1) {
            if (id.equals(asked.optString(i))) return false;
            // The newest id goes first and the list keeps the 500 most recent. An id already asked
            // returns false and leaves the list as it was.
            if (next.length() < 500) next.put(asked.optString(i));
        }
        prefs.edit().putString(key("asked"), next.toString()).apply();
        return true;
    }

    /** This profile's watch history entries. */
    public synchronized JSONArray history() {
        JSONObject progress = progressMap();
        List<JSONObject> entries = new ArrayList<>();
        Iterator<String> keys = progress.keys();
        while (keys.hasNext()) {
            JSONObject entry = progress.optJSONObject(keys.next());
            if (entry != null) entries.add(entry);
        }
        // Newest first. Dismissed and unmarked entries are included as they are.
        entries.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
        return new JSONArray(entries);
    }

    public synchronized double setLike(JSONObject item, double value) throws JSONException {
        // Only 2, 1 and -2 are accepted.
        if (value != 2 && value != 1 && value != -2) throw new IllegalArgumentException("Unknown choice.");
        String id = item.getString("id");
        JSONObject existing = likesMap().optJSONObject(id);
        // Pressing the same choice again takes it back.
        if (existing != null && !existing.optBoolean("quiet") && existing.optDouble("value", 0) == value) {
            JSONObject map = likesMap();
            map.remove(id);
            likesText = map.toString();
            edit().putString(key("likes"), likesText).apply();
            gone("k", id);
            return 0;
        }
        putLike(id, item.optString("type"), value, false);
        return value;
    }

    public synchronized JSONArray searches() {
        return array(key("searches"));
    }

    /** The likes the user pressed, by id. */
    public JSONObject pressed() throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject map = likesMap();
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            JSONObject entry = map.optJSONObject(keys.next());
            // Quiet likes and zero values are left out.
            if (entry != null && !entry.optBoolean("quiet") && entry.optDouble("value", 0) != 0) {
                out.put(entry.getString("id"), entry.getDouble("value"));
            }
        }
        return out;
    }

    /** Saves a playback position; 92% or more of the duration counts as watched. */
    public synchronized void saveProgress(JSONObject item, double position, double duration) {
        try {
            // Any failure, such as an item without an id, is swallowed and nothing is saved.
            JSONObject progress = progressMap();
            String id = item.getString("id");
            JSONObject next = slim(item);
            // The duration > 0 check keeps a zero or unknown duration from ever counting as
            // watched. For example, 5520 of 6000 seconds is exactly 0.92, so it counts as watched
            // and the position resets to 0.
            boolean watched = duration > 0 && position / duration >= 0.92;
            boolean alreadyWatched = progress.optJSONObject(id) != null && progress.optJSONObject(id).optBoolean("watched");
            if (watched && !alreadyWatched && "movie".equals(next.optString("type"))) {
                // A finished movie counts as a quiet like.
                final String shown = id;
                // Runs later on the writer thread, after this save returns.
                writer.post(() -> quietLike(shown, "movie", 0.5));
            }
            next.put("position", watched ? 0 : Math.max(0, position))
                    .put("duration", Math.max(0, duration))
                    .put("watched", watched || (alreadyWatched && position < 60))
                    .put("updatedAt", System.currentTimeMillis());
            mendRuntime(next, duration);
            if (watchedEpisode(next)) next.remove("description");
            progress.put(id, next);
            save(progress, 30000);
        } catch (Exception ignore) {
        }
    }

    /** Marks one title watched or unwatched. */
    public synchronized void setWatched(JSONObject item, boolean watched) throws JSONException {
        JSONObject progress = progressMap();
        String id = item.getString("id");
        JSONObject existing = progress.optJSONObject(id);
        JSONObject next = existing == null
                ? slim(item).put("duration", item.optInt("runtime") * 60)
                : copy(existing);
        next.put("watched", watched).put("position", 0).put("updatedAt", System.currentTimeMillis());
        if (watched) next.remove("unmarked");
        else next.put("unmarked", true);
        if (watchedEpisode(next)) next.remove("description");
        progress.put(id, next);
        save(progress, 1500);
    }

    /** Marks several titles at once; unmarking skips titles that have no entry. */
    public synchronized void setWatchedAll(JSONArray items, boolean watched) throws JSONException {
        JSONObject progress = progressMap();
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i += 1) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            JSONObject existing = progress.optJSONObject(id);
            JSONObject next;
            if (existing == null) {
                // Unmarking skips titles with no entry, so no entry is made just to say it is
                // unwatched.
                if (!watched) continue;
                next = slim(item).put("duration", item.optInt("runtime") * 60);
            } else {
                next = copy(existing);
            }
            // Earlier items get the later times, keeping their order in the history.
            next.put("watched", watched).put("position", 0).put("updatedAt", now - i);
            if (watched) next.remove("unmarked");
            else next.put("unmarked", true);
            if (watchedEpisode(next)) next.remove("description");
            progress.put(id, next);
        }
        save(progress, 1500);
    }

    /** This profile's progress entries, cached by their preference key. */
    public JSONObject progressMap() {
        String key = key("progress");
        // The cache is keyed by preference key, so switching profile reloads it. Callers hold the
        // lock.
        if (progressCache == null || !key.equals(progressCacheKey)) {
            try {
                progressCache = new JSONObject(prefs.getString(key, "{}"));
            } catch (Exception ignore) {
                progressCache = new JSONObject();
            }
            progressCacheKey = key;
            // Runtimes are mended once per load.
            JSONObject progress = progressCache;
            Iterator<String> ids = progress.keys();
            while (ids.hasNext()) {
                JSONObject entry = progress.optJSONObject(ids.next());
                // optDouble gives NaN when the duration is missing; Math.round(NaN) is 0, so
                // nothing is mended.
                if (entry != null) mendRuntime(entry, entry.optDouble("duration"));
            }
        }
        return progressCache;
    }

    /**
     * Caps the progress map, installs it as the cache and schedules its write after the delay.
     */
    public void save(JSONObject progress, long delayMs) {
        // Callers hold the lock. The cap is only checked once the map has more than 250 entries.
        if (progress.length() > 250) {
            List<JSONObject> entries = new ArrayList<>();
            int episodes = 0;
            Iterator<String> ids = progress.keys();
            while (ids.hasNext()) {
                JSONObject entry = progress.optJSONObject(ids.next());
                if (entry == null) continue;
                entries.add(entry);
                if (watchedEpisode(entry)) episodes += 1;
            }
            // Keep at most 1000 watched episodes and 250 other entries.
            if (episodes > 1000 || entries.size() - episodes > 250) {
                entries.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
                JSONObject capped = new JSONObject();
                int watched = 0;
                int movies = 0;
                for (JSONObject entry : entries) {
                    if (watchedEpisode(entry)) {
                        // Entries are newest first here, so the most recent 1000 watched episodes
                        // and the most recent 250 other entries survive. Anything that isn't a
                        // watched episode counts against the 250.
                        if (watched++ >= 1000) continue;
                    } else if (movies++ >= 250) continue;
                    try {
                        // An entry without a string id is left out of the capped map.
                        capped.put(entry.getString("id"), entry);
                    } catch (Exception ignore) {
                    }
                }
                progress = capped;
            }
        }
        progressCache = progress;
        progressCacheKey = key("progress");
        // save is the only progress path that bumps revision, because it writes through the cache
        // rather than edit().
        revision += 1;
        // An earlier pending write is kept; a later one is moved up.
        long due = SystemClock.uptimeMillis() + delayMs;
        // Only an earlier deadline replaces the pending one. For example, a progress save at
        // uptime 10000 is due at 40000; a setWatched at 20000 moves it up to 21500. A 30000 ms
        // save made while a 21500 write is pending rides along with it, since the write takes the
        // whole cache.
        if (progressDue == 0 || progressDue > due) {
            progressDue = due;
            writer.removeCallbacks(writeProgress);
            writer.postAtTime(writeProgress, due);
        }
    }

    public synchronized void removeProgress(String id) {
        JSONObject progress = progressMap();
        // Watched entries are only hidden, so they still count as seen.
        JSONObject existing = progress.optJSONObject(id);
        if (existing != null && existing.optBoolean("watched")) {
            try {
                progress.put(id, copy(existing).put("dismissed", true));
            } catch (Exception ignore) {
            }
        } else if (progress.remove(id) != null) {
            gone("w", id);
        }
        // Removing a series also handles its episodes: watched ones are hidden and the rest are
        // removed.
        if (id.startsWith("series:")) {
            // Keys are collected first so the map isn't changed while its own iterator is in use.
            List<String> keys = new ArrayList<>();
            Iterator<String> ids = progress.keys();
            while (ids.hasNext()) keys.add(ids.next());
            for (String next : keys) {
                JSONObject entry = progress.optJSONObject(next);
                if (entry == null || !id.equals(entry.optString("seriesId"))) continue;
                if (entry.optBoolean("watched")) {
                    try {
                        progress.put(next, copy(entry).put("dismissed", true));
                    } catch (Exception ignore) {
                    }
                    continue;
                }
                progress.remove(next);
                gone("w", next);
            }
        }
        save(progress, 1500);
    }

    public synchronized void clearHistory() {
        writer.removeCallbacks(writeProgress);
        progressDue = 0;
        // Cancelling the queued write and bumping written means neither a queued write nor one
        // already serializing can bring the cleared map back.
        written = ++writes;
        List<String> gone = new ArrayList<>();
        JSONObject progress = progressMap();
        List<String> ids = new ArrayList<>();
        Iterator<String> keys = progress.keys();
        while (keys.hasNext()) ids.add(keys.next());
        for (String id : ids) gone.add("w|" + profile() + "|" + id);
        // Listeners are told before the commit.
        gone(gone);
        edit().remove(key("progress")).commit();
        progressCache = null;
    }

    public synchronized void clearList() {
        JSONArray list = list();
        List<String> gone = new ArrayList<>();
        for (int i = 0; i < list.length(); i += 1) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) gone.add("l|" + profile() + "|" + item.optString("id"));
        }
        gone(gone);
        edit().remove(key("list")).commit();
    }

    /** Adds or removes a title from this profile's list; returns whether it is now on the list. */
    public synchronized boolean toggleList(JSONObject item) throws JSONException {
        JSONArray list = list();
        String id = item.getString("id");
        int index = -1;
        for (int i = 0; i < list.length(); i += 1) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && id.equals(entry.optString("id"))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            list.remove(index);
            gone("l", id);
            // A positive quiet like goes with it, unless the title was watched.
            JSONObject like = likesMap().optJSONObject(id);
            JSONObject progress = progressMap().optJSONObject(id);
            // Only a positive quiet like is taken back. Pressed likes, and quiet likes on watched
            // titles, stay.
            if (like != null && like.optBoolean("quiet") && like.optDouble("value", 0) > 0
                    && (progress == null || !progress.optBoolean("watched"))) {
                JSONObject map = likesMap();
                map.remove(id);
                likesText = map.toString();
                edit().putString(key("likes"), likesText).apply();
                gone("k", id);
            }
        } else {
            JSONArray next = new JSONArray();
            next.put(slim(item).put("addedAt", System.currentTimeMillis()));
            for (int i = 0; i < list.length(); i += 1) next.put(list.get(i));
            // Adding records a quiet like of 0.5, which won't replace a like the user pressed.
            quietLike(id, item.optString("type"), 0.5);
            list = next;
        }
        edit().putString(key("list"), list.toString()).apply();
        // True when the title was added, false when it was removed.
        return index < 0;
    }

    public void gone(String slot, String id) {
        // Gone keys take the form slot|profile|id.
        gone(Collections.singletonList(slot + "|" + profile() + "|" + id));
    }

    public void gone(List<String> keys) {
        Sync.Gone listener = goneTo;
        if (listener != null && !keys.isEmpty()) listener.accept(keys);
    }

    /**
     * Every stored key a backup carries, with its value. Pending progress is written first so the
     * backup isn't behind the in-memory tree.
     */
    public synchronized JSONObject export() throws JSONException {
        // Pending progress is written before prefs are read.
        flush();
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (STORED.matcher(entry.getKey()).matches()) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /** Replaces every stored key with a backup's. */
    public synchronized void restore(JSONObject backup) throws JSONException {
        // A pending progress write must not land over the backup.
        writer.removeCallbacks(writeProgress);
        progressDue = 0;
        // Puts written past every mark handed out so far, so a write that copied the old tree
        // before this restore is discarded.
        written = ++writes;
        // clear() takes effect at commit before the puts. Keys outside STORED, such as the asked
        // lists, are removed and not brought back.
        SharedPreferences.Editor editor = edit().clear();
        Iterator<String> keys = backup.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = backup.getString(key);
            if (!STORED.matcher(key).matches()) continue;
            // Every value must parse as what it will be read as before anything is committed.
            if (key.startsWith("progress") || key.startsWith("likes")) {
                // A value that doesn't parse throws here, before the commit, so a bad backup
                // leaves every stored key as it was.
                new JSONObject(value);
            } else if (!key.equals("current")) {
                new JSONArray(value);
            }
            editor.putString(key, value);
        }
        editor.commit();
        progressCache = null;
        profile = prefs.getString("current", "main");
        // The backup's current profile may not exist in its profile list; main is used then.
        if (find(profile) == null) profile = "main";
    }

    /** The current profile's whole library, with the profile list. */
    public synchronized JSONObject snapshot() throws JSONException {
        JSONObject current = find(profile());
        return new JSONObject().put("list", list()).put("collections", collections()).put("history", history())
                .put("searches", searches()).put("likes", pressed())
                .put("profile", publicProfile(current == null ? profileArray().getJSONObject(0) : current))
                .put("profiles", profiles().getJSONArray("list"));
    }

    /**
     * Applies a synced change to one stored value of a profile, retrying when a local write lands
     * in between.
     */
    public void syncEdit(String base, String profileId, Edit edit) throws JSONException {
        String key = "main".equals(profileId) ? base : base + "@" + profileId;
        int attempt = 0;
        // Optimistic update: the edit runs outside the lock, and its result is stored only if the
        // value is still what the edit was given. It tries at most four times, then throws.
        while (attempt < 4) {
            String before;
            synchronized (this) {
                before = prefs.getString(key, null);
            }
            String after = edit.apply(before);
            if (after == null) return;
            synchronized (this) {
                if (Objects.equals(before, prefs.getString(key, null))) {
                    // Written with prefs.edit() directly, so revision is not bumped for synced
                    // changes.
                    prefs.edit().putString(key, after).apply();
                    return;
                }
                attempt++;
            }
        }
        throw new ConcurrentModificationException();
    }

    public long writes;
    public long written;

    /**
     * Writes the pending progress map. The copy is serialized outside the lock; a clear or restore
     * since the copy was taken bumps {@link #written} and wins.
     */
    public void writeProgress() {
        JSONObject progress;
        String key;
        long mark;
        synchronized (this) {
            if (progressDue == 0 || progressCache == null) return;
            // Cleared before copying, so a save made while this payload is being serialized
            // schedules a fresh write instead of being folded into this one.
            progressDue = 0;
            progress = copy(progressCache);
            key = progressCacheKey;
            // Taking the mark under the same lock as the copy ties this payload to the moment the
            // copy was made.
            mark = ++writes;
        }
        String payload = progress.toString();
        synchronized (this) {
            // A clear, restore or profile drop that ran after the copy was taken set written past
            // this mark, so this stale payload is dropped. When two writes overlap, the one that
            // took its copy later wins.
            if (mark >= written) {
                written = mark;
                prefs.edit().putString(key, payload).apply();
            }
        }
    }

    /** Writes pending progress now. */
    public synchronized void flush() {
        writer.removeCallbacks(writeProgress);
        writeProgress();
    }

    /** Fills in an episode's missing runtime, in minutes, from its duration in seconds. */
    public static void mendRuntime(JSONObject entry, double duration) {
        // For example, 2580 seconds rounds to 43 minutes. A duration under 30 seconds rounds to 0
        // and sets nothing.
        long minutes = Math.round(duration / 60);
        if ("episode".equals(entry.optString("type")) && entry.optInt("runtime") == 0 && minutes > 0) {
            try {
                entry.put("runtime", minutes);
            } catch (Exception ignore) {
            }
        }
    }

    public static JSONObject slim(JSONObject item) {
        JSONObject out = new JSONObject();
        for (String field : CARD_FIELDS) {
            if (!item.has(field)) continue;
            try {
                Object value = item.get(field);
                if (value instanceof String) {
                    String text = (String) value;
                    // Restores apostrophes that were lost to replacement characters.
                    if (text.indexOf('\uFFFD') >= 0) {
                        // Only text that contains U+FFFD is rewritten.
                        value = Meta.LOST_APOSTROPHE.matcher(text).replaceAll("\u2019");
                    }
                }
                out.put(field, value);
            } catch (Exception ignore) {
            }
        }
        return out;
    }

}
