package app.dalnevia.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Titles like a given one, per source: "imdb" from IMDb's more-like-this lists, "tmdb" from the
 * similar server. Each title's lists and fetch log are kept in one file in {@link #folder}.
 */
public abstract class Similar {
    public static final String[] SOURCES = {"imdb", "tmdb"};
    /** Runs the per-title asks of forTitle. */
    public static final ExecutorService ASKS = Meta.pool(2, "dalnevia-similar");
    /** Uptime until which a source rests after a failure, by source. */
    public static final ConcurrentHashMap<String, Long> RESTING = new ConcurrentHashMap<>();

    /** A fetched list is asked again after a week; a failed one after six hours. */
    public static final long DUE_MS = 7L * 24 * 60 * 60_000, RETRY_MS = 6L * 60 * 60_000;
    /** Title files unused for 60 days are dropped. */
    public static final long KEEP_MS = 60L * 24 * 60 * 60_000;
    /** A failing source rests ten minutes. */
    public static final long REST_MS = 10 * 60_000;
    /** At most this many title files are kept. */
    public static final int MAX_FILES = 3000;

    /** The folder of the title files and the saved rows ("rows-<profile>.json"). */
    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "similar");
        folder.mkdirs();
        return folder;
    }

    /** Marks that the server was told of a purge; it is dropped once a source is on again. */
    public static File purgedMark(Context context) {
        return new File(folder(context), "purged");
    }

    static File titleFile(Context context, String titleId) {
        return new File(folder(context), "title-" + titleId + ".json");
    }

    /** A source is on unless Control turns "similar" or "similar.<source>" off. */
    public static boolean on(String service) {
        return !Control.off.contains("similar") && !Control.off.contains("similar." + service);
    }

    public static boolean resting(String service) {
        Long until = RESTING.get(service);
        return until != null && SystemClock.uptimeMillis() < until;
    }

    /** True while any source rests after a failure. */
    public static boolean failing() {
        for (String service : SOURCES) if (resting(service)) return true;
        return false;
    }

    /** The title's file: "log" holds {at, ok} per source, each source its list. Empty when absent. */
    public static JSONObject read(Context context, String titleId) {
        try {
            return new JSONObject(KeptFile.read(titleFile(context, titleId)));
        } catch (Exception absent) {
            return new JSONObject();
        }
    }

    /** Whether the source's list of this title is missing or old enough to ask again. */
    public static boolean due(String service, JSONObject log) {
        JSONObject logs = log == null ? null : log.optJSONObject("log");
        JSONObject entry = logs == null ? null : logs.optJSONObject(service);
        if (entry == null) return true;
        long age = System.currentTimeMillis() - entry.optLong("at");
        return age < 0 || age >= (entry.optBoolean("ok") ? DUE_MS : RETRY_MS);
    }

    /**
     * Fetches the source's lists for the anchors (id to "movie" or "series") and saves them. A
     * failure is logged per title and rests the source.
     */
    public static void fetch(Context context, String service, Map<String, String> anchors) {
        HashMap<String, JSONArray> found;
        boolean ok = true;
        try {
            found = "imdb".equals(service) ? Imdb.similar(20, anchors.keySet()) : tmdb(anchors);
        } catch (IOException | JSONException failed) {
            found = new HashMap<>();
            ok = false;
            RESTING.put(service, SystemClock.uptimeMillis() + REST_MS);
            Telemetry.count("similar." + service + ".failed");
        }
        long now = System.currentTimeMillis();
        synchronized (Similar.class) {
            for (String id : anchors.keySet()) {
                JSONObject file = read(context, id);
                try {
                    JSONObject logs = file.optJSONObject("log");
                    if (logs == null) file.put("log", logs = new JSONObject());
                    logs.put(service, new JSONObject().put("at", now).put("ok", ok));
                    // A failed ask keeps the list saved before.
                    if (ok) file.put(service, found.containsKey(id) ? found.get(id) : new JSONArray());
                    KeptFile.write(titleFile(context, id), file.toString());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /** The similar server's lists, keyed by IMDb id. */
    public static HashMap<String, JSONArray> tmdb(Map<String, String> anchors) throws IOException, JSONException {
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<String, String> anchor : anchors.entrySet())
            ids.append(ids.length() == 0 ? "" : ",").append(anchor.getValue()).append(':').append(anchor.getKey());
        JSONObject lists = new JSONObject(get("tmdb?ids=" + URLEncoder.encode(ids.toString(), "UTF-8")));
        HashMap<String, JSONArray> found = new HashMap<>();
        for (String id : anchors.keySet()) {
            JSONArray list = lists.optJSONArray(id);
            if (list != null) found.put(id, list);
        }
        return found;
    }

    /** The saved lists of a title from the sources that are on, first come first, without repeats. */
    public static List<JSONObject> saved(Context context, String titleId) {
        JSONObject file = read(context, titleId);
        ArrayList<JSONObject> items = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String service : SOURCES) {
            if (!on(service)) continue;
            JSONArray list = file.optJSONArray(service);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && Imdb.titleId(item.optString("imdb")) && seen.add(item.optString("id")))
                    items.add(item);
            }
        }
        return items;
    }

    /**
     * With every source off, drops all title files and returns true (as long as they stay off);
     * otherwise drops title files unused for KEEP_MS and returns false.
     */
    public static boolean purge(Context context) {
        boolean off = true;
        for (String service : SOURCES) off &= !on(service);
        File[] files = folder(context).listFiles((dir, name) -> name.startsWith("title-"));
        long now = System.currentTimeMillis();
        if (!off) {
            purgedMark(context).delete();
            for (File file : files == null ? new File[0] : files)
                if (now - file.lastModified() > KEEP_MS) file.delete();
            return false;
        }
        for (File file : files == null ? new File[0] : files) file.delete();
        return true;
    }

    /** Tells the similar server something, such as "purge=1"; throws unless it answered 2xx. */
    public static void server(String query) throws IOException {
        get("?" + query);
    }

    /** After a pass: keeps at most MAX_FILES title files, dropping the oldest. */
    public static void check(Context context) {
        File[] files = folder(context).listFiles((dir, name) -> name.startsWith("title-"));
        if (files == null || files.length <= MAX_FILES) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
    }

    /**
     * Asks the similar server for the critic and audience scores of key (an IMDb id) and saves
     * the answer to the file local. Returns whether a score was saved.
     */
    public static boolean askScore(Context context, String key, String local) {
        if (!on("tmdb") || resting("tmdb") || !Imdb.titleId(key)) return false;
        try {
            JSONObject score = new JSONObject(get("score?imdb=" + key));
            return score.length() > 0 && KeptFile.write(new File(local), score.toString());
        } catch (IOException | JSONException failed) {
            RESTING.put("tmdb", SystemClock.uptimeMillis() + REST_MS);
            return false;
        }
    }

    /** A GET to the similar server; the body of a 2xx answer. */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                SourceRequestPolicy.endpoint("similar", "https://similar.example/v1/") + path).openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", SourceRequestPolicy.agent("app", "DALNEVIA/2.8.6 (Android TV; non-commercial)"));
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            try (InputStream body = connection.getInputStream()) {
                return IntroDb.read(body);
            }
        } finally {
            connection.disconnect();
        }
    }
}
