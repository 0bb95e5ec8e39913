/*
 * Asks a release search service which scene releases of a film title and year exist, and reduces
 * the answer to three flags: home media, screener and telecine. listed() keeps answers in SEEN,
 * keyed by lower-cased title and year, and sets downUntil after a slow failure so network calls
 * are skipped for five minutes. A result counts toward a flag only when thisFilm accepts its
 * dirname and SourceEngine.lowQuality does not flag it. The HOME pattern and the TELECINE and
 * SCREENER alternatives then sort it into a flag.
 */
package app.dalnevia.tv;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks xREL which scene releases of a film exist, to tell home-media releases from
 * screeners and telecines.
 */
public abstract class SceneReleases {

    /**
     * These alternatives set their own flags and also rule a result out of the home flag.
     */
    private static final String TELECINE = "telecine|tele[ ._-]?cine|tc|hd[ ._-]?tc";
    private static final String SCREENER = "scr|screener|dvd[ ._-]?scr|bd[ ._-]?scr|web[ ._-]?scr|r5";

    /** {checked at, home release, screener, telecine} with 1 for yes, or null when unknown. */
    public static long[] listed(int year, String title) {
        // This returns unknown without using the cache or the network.
        if (title.isEmpty() || year <= 0 || Control.off.contains("xrel")) return null;
        String key = title.toLowerCase(Locale.ROOT) + " " + year;
        long[] cached = SEEN.get(key);
        // Answers with all flags 0 are cached as well, so "nothing found" is remembered for the
        // same time.
        if (cached != null && System.currentTimeMillis() - cached[0]
                < Control.tune("xrelCacheMs", 6L * 3600_000, 10L * 60_000, 48L * 3600_000)) return cached;
        // This is reached only on a cache miss or a stale entry, so fresh cached answers are still
        // returned while the service is marked down.
        if (System.currentTimeMillis() < downUntil) return null; // the service was slow or down recently
        long started = System.currentTimeMillis();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    SourceRequestPolicy.endpoint("xrel", "https://api.xrel.to/v2/")
                            + "search/releases.json?limit=25&q="
                            + URLEncoder.encode(title + " " + year, "UTF-8")).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout((int) Control.tune("xrelMs", 6000, 2000, 20000));
            c.setRequestProperty("Accept", "application/json");
            try {
                // A non-200 status returns null without caching the answer or marking the service
                // down.
                if (c.getResponseCode() != 200) return null;
                JSONArray results = new JSONObject(Imdb.read(c.getInputStream())).optJSONArray("results");
                boolean home = false, screeners = false, telecine = false;
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject o = results.optJSONObject(i);
                    if (o == null) continue;
                    String dirname = o.optString("dirname"), type = o.optString("video_type"),
                            text = type + " " + dirname;
                    // Home needs HOME to match and neither screener nor telecine tags to appear.
                    // In "Film.2020.1080p.BluRay", "BluRay" sits between '.' and the end of the
                    // text, so HOME matches.
                    home |= thisFilm(year, dirname, title) && !SourceEngine.lowQuality(dirname)
                            && !PlaybackPreferences.has(PlaybackPreferences.normal(text), TELECINE)
                            && !PlaybackPreferences.has(PlaybackPreferences.normal(text), SCREENER)
                            && HOME.matcher(text).find();
                    screeners |= thisFilm(year, dirname, title) && !SourceEngine.lowQuality(dirname)
                            && PlaybackPreferences.has(PlaybackPreferences.normal(type + " " + dirname), SCREENER);
                    telecine |= thisFilm(year, dirname, title) && !SourceEngine.lowQuality(dirname)
                            && PlaybackPreferences.has(PlaybackPreferences.normal(type + " " + dirname), TELECINE);
                }
                // The size bound works by emptying the whole cache before the new entry is added.
                if (SEEN.size() > 200) SEEN.clear();
                long[] v = new long[]{System.currentTimeMillis(),
                        home ? 1 : 0, screeners ? 1 : 0, telecine ? 1 : 0};
                SEEN.put(key, v);
                return v;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            // Only failures that took 2000 ms or more mark the service down for 300000 ms. A quick
            // failure, such as a parse error, returns null, and the next call tries again.
            if (System.currentTimeMillis() - started >= 2000) downUntil = System.currentTimeMillis() + 5 * 60_000;
        }
        return null;
    }

    /** Does a dirname start with this title followed by the year, give or take one? */
    public static boolean thisFilm(int year, String dirname, String title) {
        // The trailing space lets the "title year " prefix match even when the year is the last
        // word. For year 2020 the years 2019, 2020 and 2021 are accepted, and an empty normalized
        // title never matches.
        String n = SourceEngine.normalize(dirname) + " ";
        String t = SourceEngine.normalize(title);
        for (int y = year - 1; y <= year + 1; y++) {
            if (!t.isEmpty() && n.startsWith(t + " " + y + " ")) return true;
        }
        return false;
    }

    /**
     * Shared across threads, with "title year" keys mapped to the arrays listed() returns.
     */
    public static final ConcurrentHashMap<String, long[]> SEEN = new ConcurrentHashMap<>();

    /** Release tags of home media. */
    public static final Pattern HOME = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:web|web-?dl|web-?rip|blu-?ray|bdrip|bd|dvdrip|dvd|uhd|remux|hdtv)(?:$|[^a-z0-9])");
    /**
     * Epoch milliseconds; it starts at 0, so nothing is blocked until the first slow failure.
     */
    public static volatile long downUntil;
}
