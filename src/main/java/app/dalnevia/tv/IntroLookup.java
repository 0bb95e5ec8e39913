package app.dalnevia.tv;

import android.util.LruCache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class IntroLookup implements Runnable {
    public final NativePlaybackActivity f$0;
    public final JSONObject f$1;
    public final boolean f$2;

    public IntroLookup(NativePlaybackActivity nativePlaybackActivity, JSONObject jSONObject, boolean z) {
        this.f$0 = nativePlaybackActivity;
        this.f$1 = jSONObject;
        this.f$2 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity this$0 = this.f$0;
        JSONObject media = this.f$1;
        IntroDb.Segments introDb$Segments = lookup(media, this.f$2);
        // This post runs on every path, including a skip, a miss or an error. If parsing throws
        // after some fields are set, the partly filled, uncached segments are posted.
        this$0.handler.post(new BridgeTask(this$0, media, introDb$Segments, 11));
    }

    /** The introdb spans of media (imdb, season, episode), through IntroDb.CACHE. IntroDb.segments calls it too. */
    public static IntroDb.Segments lookup(JSONObject media, boolean z) {
        ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
        String imdb = media.optString("imdb");
        int optInt = media.optInt("season");
        int optInt2 = media.optInt("episode");
        LruCache lruCache = IntroDb.CACHE;
        // The cache key is imdb:season:episode:!z. An episode tt1234567 S2E5 gives
        // "tt1234567:2:5:false". A movie without season or episode gives "...:0:0:true".
        String str = imdb + ":" + optInt + ":" + optInt2 + ":" + (!z);
        IntroDb.Segments introDb$Segments = new IntroDb.Segments();
        // The lookup only runs when imdb is tt plus 5–10 digits and "introdb" is not in
        // Control.off. Otherwise empty segments are posted.
        boolean matches = imdb.matches("tt\\d{5,10}");
        if (matches) {
            if ((!Control.off.contains("introdb") ? 1 : 0) != 0) {
                LruCache lruCache2 = IntroDb.CACHE;
                IntroDb.Segments introDb$Segments2 = null;
                // The cache is only read and written while holding the cache's lock.
                synchronized (lruCache2) {
                    IntroDb.Segments introDb$Segments3 = (IntroDb.Segments) IntroDb.CACHE.get(str);
                    if (introDb$Segments3 != null) {
                        introDb$Segments2 = introDb$Segments3;
                    }
                }
                if (introDb$Segments2 != null) {
                    introDb$Segments = introDb$Segments2;
                } else {
                    String str2;
                    if (z) {
                        str2 = "imdb_id=" + imdb + "&season=" + optInt + "&episode=" + optInt2;
                    } else {
                        str2 = "imdb_id=" + imdb + "&is_movie=true";
                    }
                    try {
                        // An episode query sends season and episode. A movie query sends
                        // is_movie=true.
                        URL url = new URL(SourceRequestPolicy.endpoint("introdb", "https://api.introdb.app/") + "segments?" + str2);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        try {
                            connection.setConnectTimeout(6000);
                            connection.setReadTimeout((int) Control.tune("introdbMs", 8000L, 2000L, 20000L));
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("User-Agent", SourceRequestPolicy.agent("app", "DALNEVIA/2.8.6 (Android TV; non-commercial)"));
                            // Only a 200 response is parsed and cached. Other codes and failures
                            // are not cached, so the next call tries the network again.
                            if (connection.getResponseCode() == 200) {
                                JSONObject json = new JSONObject(IntroDb.read(connection.getInputStream()));
                                introDb$Segments.intro = IntroDb.span(json.optJSONObject("intro"));
                                introDb$Segments.recap = IntroDb.span(json.optJSONObject("recap"));
                                introDb$Segments.outro = IntroDb.span(json.optJSONObject("outro"));
                                synchronized (IntroDb.CACHE) {
                                    IntroDb.CACHE.put(str, introDb$Segments);
                                }
                            }
                        } catch (Exception unused) {
                        } finally {
                            // The connection is closed even when reading or parsing throws.
                            connection.disconnect();
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
        }
        return introDb$Segments;
    }
}
