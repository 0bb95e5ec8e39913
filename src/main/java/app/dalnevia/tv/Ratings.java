package app.dalnevia.tv;

import android.content.Context;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ratings of cards: IMDb rating and metascore from IMDb, critic and audience scores through
 * Similar.askScore, and score rows from the score site's listing pages. Kept in memory and on
 * disk; late answers go to the listener, which the bridge sends to the page as "ratingReady".
 */
public final class Ratings {
    /** Told of ratings that arrived after they were asked for. */
    public interface Listener {
        void updated(JSONObject update);

        /** The update for key; shown carries the key. */
        default void updated(String key, JSONObject shown) {
            updated(shown);
        }
    }

    public static final LruCache<String, JSONObject> MEMORY = new LruCache<>(600);
    /** Fetches on one low-priority worker so cards never wait on it. */
    public static final ThreadPoolExecutor WORK = Meta.pool(1, "dalnevia-ratings");
    /** IMDb ratings are asked again after a day, scores after a week, rows after twelve hours. */
    public static final long RATING_MS = 24L * 60 * 60_000, SCORE_MS = 7L * 24 * 60 * 60_000,
            ROW_MS = 12L * 60 * 60_000;

    public final Context application;
    public final Listener listener;
    /** Row files being rebuilt. */
    public final Set<String> refreshing = ConcurrentHashMap.newKeySet();
    /** Keys whose score is being asked for. */
    public final Set<String> asking = ConcurrentHashMap.newKeySet();

    public Ratings(Context application, Listener listener) {
        this.application = application.getApplicationContext();
        this.listener = listener;
    }

    public File folder() {
        File folder = new File(application.getCacheDir(), "ratings");
        folder.mkdirs();
        return folder;
    }

    File file(String key) {
        return new File(folder(), key + ".json");
    }

    File scoreFile(String key) {
        return new File(folder(), key + ".score.json");
    }

    /**
     * The ratings of one title as the page shows them, empty when none are known. Unless
     * cacheOnly, missing IMDb ratings are fetched now and a missing score is asked for later.
     */
    public JSONObject get(String type, String imdb, String title, int year, boolean cacheOnly) {
        if (!Imdb.titleId(imdb)) return new JSONObject();
        JSONObject found;
        synchronized (MEMORY) { found = MEMORY.get(imdb); }
        if (found == null) found = cached(imdb);
        if (cacheOnly) return found == null ? new JSONObject() : shown(imdb, found);
        if (found == null || System.currentTimeMillis() - found.optLong("at") > RATING_MS) {
            ArrayList<JSONObject> one = new ArrayList<>();
            try {
                one.add(new JSONObject().put("imdb", imdb).put("type", type).put("title", title).put("year", year));
            } catch (JSONException ignored) {
            }
            fetch(one);
            found = cached(imdb);
        }
        askLater(imdb);
        return found == null ? new JSONObject() : shown(imdb, found);
    }

    /** Queues the IMDb ratings of the cards in items, then their scores. */
    public void prefetchLater(JSONArray items) {
        ArrayList<JSONObject> cards = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject card = items.optJSONObject(i);
            if (card != null && Imdb.titleId(card.optString("imdb"))) cards.add(card);
        }
        if (!cards.isEmpty()) WORK.execute(new DispatchRunnable(29, this, cards));
    }

    /** The prefetch itself: IMDb ratings in one lookup, told to the listener, then the scores. */
    public void prefetchImdbAndRt(ArrayList items) {
        ArrayList<JSONObject> missing = new ArrayList<>();
        for (Object item : items) {
            String imdb = ((JSONObject) item).optString("imdb");
            JSONObject known = cached(imdb);
            if (known == null || System.currentTimeMillis() - known.optLong("at") > RATING_MS)
                missing.add((JSONObject) item);
        }
        for (String imdb : fetch(missing)) {
            JSONObject found = cached(imdb);
            if (found != null && listener != null) listener.updated(imdb, shown(imdb, found));
        }
        for (Object item : items) askLater(((JSONObject) item).optString("imdb"));
    }

    /** Forgets one title's ratings and fetches them again. */
    public JSONObject refresh(int year, String type, String imdb, String title) {
        if (Imdb.titleId(imdb)) {
            synchronized (MEMORY) { MEMORY.remove(imdb); }
            file(imdb).delete();
            scoreFile(imdb).delete();
        }
        return get(type, imdb, title, year, false);
    }

    /**
     * Titles of a score row ({type, imdb} each) for Meta.cardsFor, from the saved row; an old or
     * missing row is rebuilt in the background.
     */
    public JSONArray list(String kind, String type) {
        String[] keys = {kind.matches("\\w+") ? kind : "certified", "series".equals(type) ? "series" : "movie"};
        File local = new File(folder(), "row-" + keys[0] + "-" + keys[1] + ".json");
        JSONArray titles;
        try {
            titles = new JSONArray(KeptFile.read(local));
        } catch (Exception absent) {
            titles = new JSONArray();
        }
        if (System.currentTimeMillis() - local.lastModified() > ROW_MS && refreshing.add(local.getName()))
            WORK.execute(new BridgeTask(this, keys, local, 14));
        return titles;
    }

    /** Drops every saved rating and row. */
    public void clear() {
        synchronized (MEMORY) { MEMORY.evictAll(); }
        File[] files = folder().listFiles();
        for (File file : files == null ? new File[0] : files) file.delete();
    }

    /**
     * Builds the row keys = {kind, type} from the score site's listing page: its tiles are matched
     * to IMDb ids by title and year and saved to local.
     */
    public void buildRow(String[] keys, File local) throws Exception {
        boolean series = "series".equals(keys[1]);
        String filter = "verified".equals(keys[0]) ? "audience:verified_hot" : "critics:certified_fresh";
        String page = Meta.getText(15_000, SourceRequestPolicy.endpoint("scores", "https://www.rottentomatoes.com/")
                + "browse/" + (series ? "tv_series_browse" : "movies_at_home") + "/" + filter + "~sort:popular");
        ArrayList<RatingsText.RtTile> tiles = RatingsText.rtTiles(page);
        ArrayList<Imdb.Query> wanted = new ArrayList<>();
        for (RatingsText.RtTile tile : tiles) {
            Matcher year = RatingsText.YEAR.matcher(tile.date);
            Matcher slug = RatingsText.SLUG_YEAR.matcher(tile.url);
            int when = year.find() ? Integer.parseInt(year.group(1)) : slug.find() ? Integer.parseInt(slug.group(1)) : 0;
            wanted.add(new Imdb.Query(when == 0 ? 0 : when - 1, when == 0 ? 0 : when + 1, tile.title, keys[1]));
        }
        String[] ids = Imdb.search(wanted);
        JSONArray titles = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null) continue;
            RatingsText.RtTile tile = tiles.get(i);
            titles.put(new JSONObject().put("type", keys[1]).put("imdb", ids[i]));
            // The tile's scores are kept as the title's score.
            if (tile.critics >= 0 || tile.audience >= 0)
                KeptFile.write(scoreFile(ids[i]), new JSONObject().put("critics", tile.critics)
                        .put("audience", tile.audience).put("at", System.currentTimeMillis()).toString());
        }
        if (titles.length() > 0) KeptFile.write(local, titles.toString());
    }

    /** The saved ratings of key (an IMDb id) with its score, or null when none are saved. */
    public JSONObject cached(String key) {
        JSONObject found = null;
        try {
            found = new JSONObject(KeptFile.read(file(key)));
        } catch (Exception absent) {
        }
        try {
            JSONObject score = new JSONObject(KeptFile.read(scoreFile(key)));
            if (found == null) found = new JSONObject();
            for (Iterator<String> names = score.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!"at".equals(name)) found.put(name, score.get(name));
            }
            found.put("scoreAt", score.optLong("at", scoreFile(key).lastModified()));
        } catch (Exception absent) {
        }
        if (found != null) synchronized (MEMORY) { MEMORY.put(key, found); }
        return found;
    }

    /** What the page shows of found: the ratings under their names, with the key. */
    public JSONObject shown(String key, JSONObject found) {
        JSONObject out = new JSONObject();
        try {
            out.put("imdb", key);
            for (String name : new String[]{"rating", "votes", "metascore", "critics", "audience"}) {
                if (found.has(name) && found.optDouble(name, -1) >= 0) out.put(name, found.get(name));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** Looks up IMDb ratings of the cards; returns the ids saved. */
    ArrayList<String> fetch(ArrayList<JSONObject> cards) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> saved = new ArrayList<>();
        for (JSONObject card : cards) ids.add(card.optString("imdb"));
        if (ids.isEmpty()) return saved;
        HashMap<String, JSONObject> found;
        try {
            found = Imdb.titles(ids);
        } catch (Exception offline) {
            // Nothing found at all: the cards keep what they had.
            return saved;
        }
        long now = System.currentTimeMillis();
        for (String id : ids) {
            JSONObject title = found.get(id);
            if (title == null) continue;
            try {
                JSONObject rating = new JSONObject().put("at", now);
                if (title.has("rating")) rating.put("rating", title.optDouble("rating")).put("votes", title.optInt("votes"));
                if (title.has("metascore")) rating.put("metascore", title.optInt("metascore"));
                if (KeptFile.write(file(id), rating.toString())) saved.add(id);
            } catch (JSONException ignored) {
            }
        }
        return saved;
    }

    /** Asks for the score of imdb once at a time, unless a recent one is saved. */
    void askLater(String imdb) {
        File score = scoreFile(imdb);
        if (score.exists() && System.currentTimeMillis() - score.lastModified() < SCORE_MS) return;
        if (asking.add(imdb)) WORK.execute(new BridgeTask(this, imdb, score.getPath(), 15));
    }
}
