/*
 * Fetches intro, recap and outro spans for a title from the introdb service on a worker thread and
 * hands them to the playback activity. run calls lookup, then posts the result through the
 * activity's handler. lookup builds a cache key, returns a hit from IntroDb.CACHE when there is
 * one, and otherwise queries the segments endpoint and caches a successful parse. Bad ids, a
 * disabled switch, non-200 replies and exceptions all yield an empty Segments that is not cached,
 * so a later call tries again.
 */
package app.dalnevia.tv;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class IntroLookup implements Runnable {
    public final NativePlaybackActivity activity;
    public final JSONObject media;
    /**
     * Chooses the per-episode or the movie query and forms part of the cache key.
     */
    public final boolean episode;

    public IntroLookup(NativePlaybackActivity activity, JSONObject media, boolean episode) {
        this.activity = activity;
        this.media = media;
        this.episode = episode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity activity = this.activity;
        JSONObject media = this.media;
        IntroDb.Segments segments = lookup(media, this.episode);
        // The lookup runs on the calling thread; only the result is posted, as a BridgeTask with
        // code 11.
        activity.handler.post(new BridgeTask(activity, media, segments, 11));
    }

    /** The introdb spans of media (imdb, season, episode), through IntroDb.CACHE. IntroDb.segments calls it too. */
    public static IntroDb.Segments lookup(JSONObject media, boolean episode) {
        // optString gives "" for a missing id, which fails the id check below; missing season or
        // episode read as 0.
        String imdb = media.optString("imdb");
        int season = media.optInt("season");
        int number = media.optInt("episode");
        // The cache key is imdb:season:episode:!episode. An episode tt1234567 S2E5 gives
        // "tt1234567:2:5:false". A movie without season or episode gives "...:0:0:true".
        String cacheKey = imdb + ":" + season + ":" + number + ":" + (!episode);
        IntroDb.Segments segments = new IntroDb.Segments();
        // Only "tt" followed by 5 to 10 digits is looked up; any other id returns empty segments
        // without a request.
        boolean matches = imdb.matches("tt\\d{5,10}");
        if (matches) {
            // Listing "introdb" in Control.off turns the lookup off entirely.
            if (!Control.off.contains("introdb")) {
                IntroDb.Segments cached = null;
                // Only the get is locked; the request runs outside the lock, so two misses on one
                // key may both fetch and store.
                synchronized (IntroDb.CACHE) {
                    IntroDb.Segments hit = IntroDb.CACHE.get(cacheKey);
                    if (hit != null) {
                        cached = hit;
                    }
                }
                if (cached != null) {
                    segments = cached;
                } else {
                    String query;
                    if (episode) {
                        // For example: imdb_id=tt1234567&season=2&episode=5.
                        query = "imdb_id=" + imdb + "&season=" + season + "&episode=" + number;
                    } else {
                        query = "imdb_id=" + imdb + "&is_movie=true";
                    }
                    try {
                        URL url = new URL(SourceRequestPolicy.endpoint("introdb", "https://api.introdb.app/") + "segments?" + query);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        try {
                            connection.setConnectTimeout(6000);
                            // Connect timeout is fixed at 6 seconds; the read timeout comes from
                            // Control.tune under introdbMs.
                            connection.setReadTimeout((int) Control.tune("introdbMs", 8000L, 2000L, 20000L));
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("User-Agent", SourceRequestPolicy.agent("app", "DALNEVIA/2.8.6 (Android TV; non-commercial)"));
                            // Only HTTP 200 is parsed and cached; other codes leave the empty
                            // segments.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                JSONObject json = new JSONObject(IntroDb.read(connection.getInputStream()));
                                segments.intro = IntroDb.span(json.optJSONObject("intro"));
                                segments.recap = IntroDb.span(json.optJSONObject("recap"));
                                segments.outro = IntroDb.span(json.optJSONObject("outro"));
                                synchronized (IntroDb.CACHE) {
                                    IntroDb.CACHE.put(cacheKey, segments);
                                }
                            }
                        } catch (Exception unused) {
                        } finally {
                            // Runs even when reading or parsing throws, so the connection is
                            // always released.
                            connection.disconnect();
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
        }
        return segments;
    }
}
