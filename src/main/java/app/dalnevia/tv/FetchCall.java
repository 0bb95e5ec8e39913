/*
 * Performs the network side of Meta.fetch for one catalog path; Meta.fetch shares a single
 * instance per path through ASKING. When the caller holds a stale copy and an outage pause is
 * running, it answers from that copy without a request. Otherwise it fetches and parses the reply,
 * records timing, clears the outage state, and caches the text in memory and on disk. On failure
 * it may try a backup endpoint for meta paths, feeds the outage counter and error records, and
 * then either returns the stale copy or rethrows.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchCall implements Callable<Meta.Fetched> {
    private final Meta meta;
    private final String key;
    private final File file;
    private final JSONObject fallback;
    private final boolean keepInMemory;

    public FetchCall(Meta meta, String key, File file, JSONObject fallback, boolean keepInMemory) {
        this.meta = meta;
        this.key = key;
        this.file = file;
        this.fallback = fallback;
        this.keepInMemory = keepInMemory;
    }

    @Override
    public Meta.Fetched call() throws IOException {
        String key = this.key;
        File file = this.file;
        JSONObject fallback = this.fallback;
        boolean keepInMemory = this.keepInMemory;
        Meta.Fetched result = new Meta.Fetched();
                // Only a caller that already holds a stale copy can be answered from it during the
                // pause; without one, the request goes out even while a pause is in force.
                if (fallback != null) {
                    boolean outage;
                    // outageUntil is read under the Meta class lock, the same lock that
                    // Meta.outageAnswer takes.
                    synchronized (Meta.class) { outage = SystemClock.uptimeMillis() < Meta.outageUntil; }
                    if (outage) {
                        Telemetry.count("catalog.outageShowedCopy");
                        result.json = fallback; result.stale = true; result.fromCache = true;
                        return result;
                    }
                }
                // The wall-clock request time stamps the memory entry, so Meta.fetch measures its
                // age from when the request began; uptime is used only for elapsed durations.
                long requestedAt = System.currentTimeMillis();
                long startedAt = SystemClock.uptimeMillis();
                // Only meta paths and non-search catalog paths produce CatalogEvent reports, so a
                // path such as catalog/movie/top/search=x.json is excluded.
                boolean cinemetaRequest = key.startsWith("meta/")
                        || key.startsWith("catalog/") && !key.contains("/search=");
                try {
                    String endpoint = SourceRequestPolicy.endpoint("cinemeta",
                            "https://v3-cinemeta.strem.io/");
                    String text = Meta.getText((int) Control.tune("catalogMs", 15_000, 5_000, 60_000),
                            endpoint + key);
                    JSONObject payload;
                    try {
                        payload = new JSONObject(text);
                    } catch (JSONException unreadable) {
                        // The message contains "unreadable", which is how Meta.why classifies this
                        // failure.
                        throw new IOException("The catalog returned an unreadable response.");
                    }
                    long elapsedMs = SystemClock.uptimeMillis() - startedAt;
                    Telemetry.time(elapsedMs, "catalog.fetch");
                    // A successful reply empties the outage ring and ends any running pause.
                    Meta.outageAnswer("", true);
                    if (cinemetaRequest) {
                        long fetchedAt = System.currentTimeMillis();
                        Telemetry.run(new CatalogEvent(true, fetchedAt, elapsedMs,
                                null, null));
                    }
                    if (keepInMemory) {
                        synchronized (Meta.memory) {
                            // A reply longer than the whole cache is not stored; the entry is
                            // charged its text length.
                            if (text.length() <= Meta.memory.maxSize())
                                Meta.memory.put(key, new Meta.Cached(payload, requestedAt, text.length()));
                        }
                    }
                    // The disk copy is written only after parsing succeeded, so an unreadable
                    // reply never replaces a good file.
                    Meta.write(file, text);
                    result.json = payload;
                    return result;
                } catch (Exception failure) {
                    String why = Meta.why(failure);
                    // The backup applies only to meta paths with no stale copy, never to a
                    // confirmed 404, and never after an interruption.
                    if (fallback == null && key.startsWith("meta/") && !why.equals("http404")
                            && !(failure instanceof InterruptedIOException)) {
                        JSONObject payload;
                        try {
                            String backup = Meta.getText(10_000, SourceRequestPolicy.endpoint(
                                    "cinemetaLive", "https://cinemeta-live.strem.io/") + key);
                            payload = new JSONObject(backup);
                            JSONObject backupMeta = payload.optJSONObject("meta");
                            // A backup reply without a named meta object fails into the catch
                            // below, which drops it to the normal failure path.
                            if (backupMeta == null || backupMeta.optString("name").isEmpty())
                                throw new IOException("The catalog returned an unreadable response.");
                            // Copies releaseInfo into a missing year, and each video's title into
                            // an empty name, before the reply is used.
                            if (!backupMeta.has("year") && !backupMeta.optString("releaseInfo").isEmpty())
                                backupMeta.put("year", backupMeta.optString("releaseInfo"));
                            JSONArray videos = backupMeta.optJSONArray("videos");
                            for (int i = 0; videos != null && i < videos.length(); i++) {
                                JSONObject video = videos.optJSONObject(i);
                                if (video != null && video.optString("name").isEmpty()
                                        && !video.optString("title").isEmpty())
                                    video.put("name", video.optString("title"));
                            }
                        } catch (Exception ignored) {
                            payload = null;
                        }
                        if (payload != null) {
                            Telemetry.count("catalog.standIn." + Meta.part(key));
                            // The backup result is kept in memory only and is never written to
                            // disk.
                            if (keepInMemory) {
                                synchronized (Meta.memory) {
                                    Meta.memory.put(key, new Meta.Cached(payload, requestedAt,
                                            payload.toString().length()));
                                }
                            }
                            result.json = payload;
                            return result;
                        }
                    }
                    Telemetry.count(fallback == null ? "catalog.failed"
                            : "catalog.failedShowedCopy");
                    // Interrupted requests do not count toward an outage.
                    if (!(failure instanceof InterruptedIOException))
                        Meta.outageAnswer(why, false);
                    Telemetry.error("catalog", why);
                    // A 404 on a meta path means the title is absent rather than the service
                    // failing, so it sends no CatalogEvent.
                    if (cinemetaRequest && !(key.startsWith("meta/") && why.equals("http404"))) {
                        long elapsedMs = SystemClock.uptimeMillis() - startedAt;
                        String resource = Meta.part(key);
                        long checkedAt = System.currentTimeMillis();
                        Telemetry.run(new CatalogEvent(false, checkedAt,
                                elapsedMs, why, resource));
                        if (fallback == null) Control.soon();
                    }
                    // With a stale copy the failure is absorbed: the caller gets the old object,
                    // flagged as stale and fromCache.
                    if (fallback != null) {
                        result.json = fallback;
                        result.stale = true;
                        result.fromCache = true;
                        return result;
                    }
                    throw failure;
                }
    }
}
