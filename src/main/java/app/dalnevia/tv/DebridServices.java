/*
 * Connects a playback search to two debrid HTTP APIs, TorBox and Premiumize. It checks which
 * torrent hashes are cached, lists the user's library, adds magnets and resolves files and links.
 * Every request passes through callOnce, which checks for cancellation and the budget, waits out
 * short host cooldowns from SourceRequestPolicy, attaches the account token, turns HTTP statuses
 * and service error codes into Failure exceptions, and parses the JSON reply; call retries once
 * after a short Pause. The cancelled flag and the active connection are shared across threads.
 * ownedTorBox lets openTorBox delete torrents it added but could not open, and a static snapshot
 * of TorBox ids spares a listing request for 90 s.
 */
package app.dalnevia.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebridServices {
    /**
     * Delimits the parts of multipart bodies; the final part is followed by the same delimiter
     * with a trailing "--".
     */
    private static final String BOUNDARY = "DalneviaBoundary";

    /**
     * Wall-clock time in milliseconds when recentTorBoxIds was last stored; openTorBox reuses the
     * snapshot only if it is less than 90 000 ms old.
     */
    public static long recentTorBoxAt;
    /**
     * TorBox torrent ids from the last listing, shared by every instance and replaced only under
     * the class lock; null means no usable snapshot, including after a listing of 1000 or more
     * entries.
     */
    public static HashSet recentTorBoxIds;
    public final SyncState credentials;
    public final SourceEngine.Budget budget;
    public final Runnable onRequest;
    /**
     * Connection of the request in flight; the finally block in callOnce clears it only if it
     * still points at that connection, so it never erases a newer request's entry.
     */
    public volatile HttpURLConnection active;
    /**
     * Read by check() and by the response read loop, so setting it from another thread stops waits
     * and downloads at their next slice or chunk.
     */
    public volatile boolean cancelled;
    /**
     * Ids of torrents that openTorBox created and that were absent from the previous listing; only
     * these are ever deleted when opening fails.
     */
    public final HashSet ownedTorBox = new HashSet();
    /**
     * Receives the user-facing wait messages built in pause(); the default does nothing.
     */
    public volatile Consumer progress = ignored -> { };
    /**
     * Set only on the thread that runs openTorBox's delete request, so check() lets that request
     * through even after cancellation or an exhausted budget.
     */
    private final ThreadLocal<Boolean> cleaningUp = new ThreadLocal<>();

    /**
     * Request error that carries the service and how the caller should treat it. stopService is
     * set for a disabled service, a missing token, a 401/403, a resting host and terminal error
     * codes. refused is set for HTTP 451 and for infringement codes. httpStatus stays 0 unless
     * withStatus was called.
     */
    public static class Failure extends IOException {
        public final ServiceId service;
        public final boolean stopService;
        public final boolean refused;
        public final int retrySeconds;
        public final boolean troubled;
        public int httpStatus;

        public Failure(ServiceId service, String cause, boolean stopService, boolean refused) {
            this(service, cause, stopService, refused, 0, false);
        }

        public Failure(ServiceId service, String cause, boolean stopService, boolean refused,
                int retrySeconds, boolean troubled) {
            super(service.label + ": " + cause);
            this.service = service;
            this.stopService = stopService;
            this.refused = refused;
            this.retrySeconds = retrySeconds;
            this.troubled = troubled;
        }

        public final void withStatus(int code) {
            httpStatus = code;
        }
    }

    /**
     * Short rate limit of 15 s or less; call retries once when it sees one, and stopService is set
     * in case it escapes.
     */
    public static final class Pause extends Failure {
        public Pause(ServiceId service, int retrySeconds) {
            super(service, "requested a pause of " + retrySeconds + " s.", true, false,
                    retrySeconds, false);
        }
    }

    /**
     * One file inside a debrid item; any field read with optString is "" and size is 0 when the
     * JSON lacks it.
     */
    public static final class File {
        public final String id;
        public final String path;
        public final long bytes;
        public final String url;
        public File(long bytes, String id, String path, String url) {
            this.id = id;
            this.path = path;
            this.bytes = bytes;
            this.url = url;
        }
    }

    /**
     * A cached torrent or library entry. id is "" for results from cached() and is filled by
     * library() and openTorBox; Premiumize library entries use "library:" plus the item id as the
     * hash.
     */
    public static final class Cached {
        public final String hash;
        public final String id;
        public final String name;
        public final List files;
        public Cached(String hash, String id, String name, List files) {
            this.hash = hash;
            this.id = id;
            this.name = name;
            this.files = files;
        }
    }

    public DebridServices(SyncState credentials, SourceEngine.Budget budget, Runnable onRequest) {
        this.credentials = credentials;
        this.budget = budget;
        this.onRequest = onRequest;
    }

    /**
     * The Java platform always supports UTF-8, so the AssertionError branch cannot be reached in
     * practice.
     */
    public static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * No sleep happens here: the retry goes back through callOnce, whose cooldown check does the
     * waiting. A second Pause is turned into a resting failure that carries its retrySeconds.
     */
    public JSONObject call(ServiceId service, String method, String path, String body,
                            boolean form, boolean tokenInUrl) throws IOException {
        try {
            return callOnce(service, method, path, body, form, tokenInUrl);
        } catch (Pause pause) {
            try {
                return callOnce(service, method, path, body, form, tokenInUrl);
            } catch (Pause stillResting) {
                throw resting(service, stillResting.retrySeconds);
            }
        }
    }

    public JSONObject callOnce(ServiceId service, String method, String path, String body,
                                boolean form, boolean tokenInUrl) throws IOException {
        // Stops before any waiting or network work if the request was canceled or the budget is
        // spent.
        check();
        String host = host(service);
        // A cooldown of 1–15 s is waited out and then read again. A longer cooldown, or one still
        // set after the wait, fails at once without sending. For example, 8 s waits 8 s and then
        // continues, while 40 s throws resting(40).
        int delay = SourceRequestPolicy.cooldown(host);
        if (delay > 0 && delay <= 15) {
            pause(service, delay, SourceRequestPolicy.troubled(host));
            delay = SourceRequestPolicy.cooldown(host);
        }
        if (delay > 0) throw resting(service, delay);
        long remaining = SourceRequestPolicy.accountRequestDelay(host);
        // Sleeps in slices of at most 200 ms with a check before each, so cancellation takes
        // effect quickly; a 450 ms delay sleeps 200, 200 and then 50 ms.
        while (remaining > 0) {
            check();
            long chunk = Math.min(200L, remaining);
            try {
                Thread.sleep(chunk);
                remaining -= chunk;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Playback canceled");
            }
        }
        // Both account problems fail before onRequest runs, so they are never counted as requests.
        if (!credentials.isEnabled(service)) throw new Failure(service, "disabled in Settings.", true, false);
        String token = credentials.tokenFor(service);
        if (token.isEmpty()) throw new Failure(service, "connect this account in Settings.", true, false);
        String base = service == ServiceId.TORBOX
                ? "https://api.torbox.app/v1/api/" : "https://www.premiumize.me/api/";
        // With tokenInUrl, the token is added as a query parameter after "?" or "&", depending on
        // whether the path already has a query. The Bearer header is sent either way.
        String url = base + path + (tokenInUrl
                ? (path.contains("?") ? "&" : "?") + "token=" + enc(token) : "");
        check();
        // Runs once per real network attempt, after every local check has passed.
        onRequest.run();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        active = connection;
        long sentAt = SystemClock.elapsedRealtime();
        try {
            connection.setRequestMethod(method);
            // Redirects are not followed, so a 3xx status falls into the non-2xx failure branch.
            connection.setInstanceFollowRedirects(false);
            // A timeout surfaces as an IOException and is reported below as the service being
            // unreachable.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                String content = form ? "multipart/form-data; boundary=" + BOUNDARY
                        : "application/x-www-form-urlencoded";
                connection.setRequestProperty("Content-Type", content);
                // The body always arrives in urlencoded form and is rewritten as multipart when
                // form is set. "torrent_id=5&operation=delete" becomes two parts named torrent_id
                // and operation with the values 5 and delete. A pair without "=" gets an empty
                // value.
                if (form) {
                    StringBuilder multipart = new StringBuilder();
                    for (String pair : body.split("&")) {
                        String[] entry = pair.split("=", 2);
                        multipart.append("--").append(BOUNDARY)
                                .append("\r\nContent-Disposition: form-data; name=\"")
                                .append(URLDecoder.decode(entry[0], "UTF-8"))
                                .append("\"\r\n\r\n")
                                .append(URLDecoder.decode(entry.length > 1 ? entry[1] : "", "UTF-8"))
                                .append("\r\n");
                    }
                    body = multipart.append("--").append(BOUNDARY).append("--\r\n").toString();
                }
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // SourceRequestPolicy.retryAfter parses the Retry-After header, with 60 passed as the
            // default argument, and limited() records the cooldown. A value of 1–15 s becomes a
            // Pause, which call retries, and anything else becomes a resting failure; for example,
            // 5 gives Pause(5) and 120 gives resting(120).
            if (status == 429) {
                int retryAfter = SourceRequestPolicy.retryAfter(60,
                        connection.getHeaderField("Retry-After"));
                limited(service, path, retryAfter);
                Failure limit = retryAfter > 0 && retryAfter <= 15
                        ? new Pause(service, retryAfter) : resting(service, retryAfter);
                limit.withStatus(status);
                throw limit;
            }
            // A rejected token stops the service without charging the host's health through
            // failing().
            if (status == 401 || status == 403) {
                Failure denied = new Failure(service,
                        "account access was denied. Check the connection in Settings.", true, false);
                denied.withStatus(status);
                throw denied;
            }
            // A legal refusal affects only this file, so stopService is false and refused is true.
            if (status == 451) {
                Failure refused = new Failure(service,
                        "refused this source file for legal reasons.", false, true);
                refused.withStatus(status);
                throw refused;
            }
            // For TorBox 5xx responses the error body is read for a code. DOWNLOAD_SERVER_ERROR is
            // a per-file problem and is not passed to failing(). Any other 5xx is recorded as, for
            // example, "http502" or "http502.SOME_CODE". Every non-2xx, including 404, ends in a
            // failure that carries the status, which torBoxItem uses.
            if (status < 200 || status >= 300) {
                String failure = status >= 500 && service == ServiceId.TORBOX
                        ? errorCode(connection) : "";
                if ("DOWNLOAD_SERVER_ERROR".equals(failure)) {
                    Telemetry.count("service.fileError." + SourceRequestPolicy.statName(service.label)
                            + "." + failure);
                    Failure unavailable = new Failure(service, "this file is unavailable right now.", false, false);
                    unavailable.withStatus(status);
                    throw unavailable;
                }
                if (status >= 500) {
                    failing(service, "http" + status + (failure.isEmpty() ? "" : "." + failure));
                }
                Failure rejected = new Failure(service, "request failed (HTTP " + status + ").", false, false);
                rejected.withStatus(status);
                throw rejected;
            }
            String response;
            // Reads in 8 KiB chunks, checks for cancellation after each read and stops past 8 MiB
            // (8 × 1024 × 1024 bytes). These IOExceptions fall into the catch below.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (cancelled || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Playback canceled");
                    }
                    bytes.write(buffer, 0, count);
                    if (bytes.size() > 8_388_608) throw new IOException("Oversized service response");
                }
                response = bytes.toString("UTF-8");
            }
            // A reply that is not a JSON object throws JSONException and becomes an
            // invalid-response failure.
            JSONObject json = new JSONObject(response);
            // TorBox must report success as true. Premiumize must report status "success", or have
            // no status field and a non-empty link; && binds tighter than ||.
            boolean ok = service == ServiceId.TORBOX
                    ? json.optBoolean("success", false)
                    : "success".equals(json.optString("status"))
                            || !json.has("status") && !json.optString("link").isEmpty();
            if (!ok) {
                // Rate codes get a fixed 60 s rest with no short retry. Infringement codes set
                // refused, and terminalCode codes set stopService. Everything else reads as not
                // cached or unavailable; for example, "AUTH_ERROR" lowercases to a string
                // containing "auth" and so is terminal.
                String code = json.optString(service == ServiceId.TORBOX ? "error" : "code", "");
                String lower = code.toLowerCase(Locale.ROOT);
                if (lower.contains("rate") || lower.contains("too_many")) {
                    limited(service, path, 60);
                    throw resting(service, 60);
                }
                boolean legal = lower.contains("infring") || lower.contains("dmca");
                throw new Failure(service, legal ? "refused this source file for legal reasons."
                        : terminalCode(code)
                        ? "account access or quota prevents playback. Check this service in Settings."
                        : "this file is unavailable or not cached.",
                        terminalCode(code), legal);
            }
            SourceRequestPolicy.succeeded(host);
            Telemetry.service(service.id, "ok");
            // Only the part before "?" is logged, so "torrents/mylist?limit=1000" is logged as
            // "torrents/mylist" and ids and hashes stay out of the log.
            String command = path.substring(0, path.indexOf('?') < 0 ? path.length()
                    : path.indexOf('?'));
            Log.i("DalneviaEngine", service.label + " " + method + " " + command + " "
                    + (SystemClock.elapsedRealtime() - sentAt) + " ms");
            return json;
        } catch (Failure failure) {
            throw failure;
        } catch (IOException e) {
            // A read stopped by cancellation is reported as a plain cancel IOException, not a
            // Failure, and is not charged to the host.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new IOException("Playback canceled");
            }
            failing(service, "unreachable");
            Failure unreachable = new Failure(service,
                    "could not be reached. Try another enabled service.", false, false);
            unreachable.initCause(e);
            throw unreachable;
        } catch (JSONException e) {
            Failure invalid = new Failure(service, "returned an invalid response.", false, false);
            invalid.initCause(e);
            throw invalid;
        } finally {
            // Runs on every path; active is cleared only if no other request has replaced it
            // meanwhile.
            connection.disconnect();
            if (active == connection) active = null;
        }
    }

    /**
     * Records the cooldown with SourceRequestPolicy and counts the limit by service, operation and
     * duration bucket.
     */
    public static void limited(ServiceId service, String path, int retryAfter) {
        String host = host(service);
        SourceRequestPolicy.limited(retryAfter, host);
        Telemetry.count("service.limited." + SourceRequestPolicy.statName(service.label) + "."
                + SourceRequestPolicy.operation(path));
        Telemetry.count("service.limitedFor." + SourceRequestPolicy.bucket(retryAfter));
        Telemetry.service(service.id, "limited");
    }

    /**
     * Builds the failure without throwing it. The message and the troubled flag depend on whether
     * the policy already considers the host troubled.
     */
    public static Failure resting(ServiceId service, int retryAfter) {
        boolean troubled = SourceRequestPolicy.troubled(host(service));
        String cause = troubled
                ? "isn't answering; resting it for " + retryAfter + " s."
                : "requested a pause of " + retryAfter + " s.";
        return new Failure(service, cause, true, false, retryAfter, troubled);
    }

    /**
     * Counts the failure. When SourceRequestPolicy.failed reports that the host is now rested, it
     * also counts a rest, and the reported status follows the troubled state.
     */
    public static void failing(ServiceId service, String reason) {
        String account = SourceRequestPolicy.statName(service.label);
        Telemetry.count("service.failing." + account + "." + reason);
        if (SourceRequestPolicy.failed(host(service))) {
            Telemetry.count("service.rested." + account);
        }
        Telemetry.service(service.id, SourceRequestPolicy.troubled(host(service))
                ? "rested" : "failing");
    }

    /**
     * Must name the same host as the base URL chosen in callOnce; every service other than TORBOX
     * maps to Premiumize.
     */
    public static String host(ServiceId service) {
        return service == ServiceId.TORBOX ? "api.torbox.app" : "www.premiumize.me";
    }

    /**
     * Matching is by substring except for the last two values, so any code containing "auth",
     * "token", "plan" and so on counts as terminal; "PREMIUM_REQUIRED", for example, matches
     * "premium".
     */
    public static boolean terminalCode(String code) {
        String lower = code.toLowerCase(Locale.ROOT);
        return lower.contains("auth") || lower.contains("token") || lower.contains("permission")
                || lower.contains("account_limit") || lower.contains("service_limit")
                || lower.contains("premium") || lower.contains("plan") || lower.contains("limit_reached")
                || lower.equals("monthly_limit") || lower.equals("download_limit_reached");
    }

    /**
     * Reads the error body until at least 16 384 bytes are held or the stream ends. It returns the
     * "error" field only if it is 2–40 capital letters or underscores starting with a letter; any
     * other value or any exception gives "", which keeps telemetry keys short and fixed.
     */
    public static String errorCode(HttpURLConnection connection) {
        try (InputStream input = connection.getErrorStream()) {
            if (input == null) return "";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4_096];
            for (int count; bytes.size() < 16_384 && (count = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            String code = new JSONObject(bytes.toString("UTF-8")).optString("error", "");
            return code.matches("[A-Z][A-Z_]{1,39}") ? code : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null array gives an empty list. The path falls back from "path" to "name" to "short_name",
     * and a missing size reads as 0.
     */
    public static ArrayList files(JSONArray entries) throws JSONException {
        ArrayList results = new ArrayList();
        if (entries == null) {
            return results;
        }
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.getJSONObject(index);
            String path = item.optString("path", item.optString("name", item.optString("short_name")));
            results.add(new File(item.optLong("size"), item.optString("id"), path, item.optString("link")));
        }
        return results;
    }

    /**
     * Each sleep lasts at most 200 ms and at least 1 ms, with a check before it, so cancellation
     * or the budget can end the wait early.
     */
    public void pause(ServiceId service, int seconds, boolean troubled) throws IOException {
        progress.accept(service.label + (troubled ? " isn’t answering." : " is busy.")
                + " Trying again in a moment…");
        Telemetry.count("service.waitedOut." + SourceRequestPolicy.statName(service.label));
        long deadline = System.currentTimeMillis() + seconds * 1_000L;
        while (System.currentTimeMillis() < deadline) {
            check();
            try {
                Thread.sleep(Math.min(200, Math.max(1, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Playback canceled");
            }
        }
    }

    /**
     * A torrent that has just been created may not be listed yet. A 404 is retried after 700 ms
     * and then after 1500 ms, and the third 404 is thrown, for at most three requests. Any other
     * failure is thrown at once.
     */
    public JSONObject torBoxItem(String id) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return call(ServiceId.TORBOX, "GET",
                        "torrents/mylist?bypass_cache=true&id=" + enc(id), null, false, false)
                        .optJSONObject("data");
            } catch (Failure failure) {
                if (failure.httpStatus != 404 || attempt >= 2) throw failure;
                Telemetry.count("service.torbox.notListedYet");
                long deadline = System.currentTimeMillis() + (attempt == 0 ? 700 : 1_500);
                while (System.currentTimeMillis() < deadline) {
                    check();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Playback canceled");
                    }
                }
            }
        }
    }

    /**
     * The token goes in the URL for this request, and redirect=false asks for the link in the JSON
     * "data" field; the result is "" if that field is absent.
     */
    public String torBoxLink(String torrentId, String fileId) throws IOException {
        return call(ServiceId.TORBOX, "GET", "torrents/requestdl?torrent_id="
                        + enc(torrentId) + "&file_id=" + enc(fileId) + "&redirect=false",
                null, false, true).optString("data");
    }

    /**
     * A listing of 1000 or more may be a truncated page, so in that case, or when the listing is
     * null, the snapshot is dropped instead of stored. Entries that are not objects are skipped.
     */
    public static synchronized void rememberTorBoxIds(JSONArray entries) {
        if (entries == null || entries.length() >= 1_000) {
            recentTorBoxIds = null;
            return;
        }
        HashSet ids = new HashSet();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null) ids.add(item.optString("id"));
        }
        recentTorBoxIds = ids;
        recentTorBoxAt = System.currentTimeMillis();
    }

    // Hashes are checked in batches of 75.
    public HashMap cached(ServiceId service, ArrayList hashes) throws IOException, JSONException {
        HashMap found = new HashMap();
        // For example, 160 hashes are sent as batches 0–74, 75–149 and 150–159, so three requests
        // are made; an empty list makes no request and returns an empty map.
        for (int offset = 0; offset < hashes.size(); offset += 75) {
            List batch = hashes.subList(offset, Math.min(offset + 75, hashes.size()));
            if (service == ServiceId.TORBOX) {
                JSONObject data = call(service, "GET",
                        "torrents/checkcached?format=object&list_files=true&hash="
                                + enc(String.join(",", batch)), null, false, false)
                        .optJSONObject("data");
                // TorBox keys its reply by hash; a hash missing from "data" is treated as not
                // cached.
                if (data != null) {
                    for (String hash : (List<String>) batch) {
                        JSONObject item = data.optJSONObject(hash);
                        if (item != null) {
                            found.put(hash, new Cached(hash, "", item.optString("name"),
                                    files(item.optJSONArray("files"))));
                        }
                    }
                }
            } else {
                // Premiumize replies with arrays aligned by position with the batch, so index i of
                // "response" and "filename" belongs to the i-th hash; files are not listed here.
                StringBuilder body = new StringBuilder();
                for (String hash : (List<String>) batch) {
                    if (body.length() > 0) body.append('&');
                    body.append("items[]=").append(enc("magnet:?xt=urn:btih:" + hash));
                }
                JSONObject values = call(service, "POST", "cache/check", body.toString(), false, false);
                JSONArray cachedFlags = values.optJSONArray("response");
                JSONArray names = values.optJSONArray("filename");
                if (cachedFlags != null) {
                    for (int index = 0; index < Math.min(cachedFlags.length(), batch.size()); index++) {
                        if (cachedFlags.optBoolean(index)) {
                            String hash = (String) batch.get(index);
                            found.put(hash, new Cached(hash, "", names == null ? "" : names.optString(index),
                                    Collections.emptyList()));
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * TorBox ignores the query, lists up to 1000 torrents and keeps only those that are both
     * finished and present; the listing also refreshes the shared id snapshot.
     */
    public ArrayList library(ServiceId service, String query) throws IOException, JSONException {
        ArrayList results = new ArrayList();
        if (service == ServiceId.TORBOX) {
            JSONArray torrents = call(service, "GET", "torrents/mylist?limit=1000", null, false, false)
                    .optJSONArray("data");
            rememberTorBoxIds(torrents);
            for (int torrentIndex = 0; torrents != null && torrentIndex < torrents.length();
                 torrentIndex++) {
                JSONObject torrent = torrents.getJSONObject(torrentIndex);
                if (torrent.optBoolean("download_finished") && torrent.optBoolean("download_present")) {
                    results.add(new Cached(torrent.optString("hash"), torrent.optString("id"),
                            torrent.optString("name"), files(torrent.optJSONArray("files"))));
                }
            }
            return results;
        }
        // Premiumize searches folders by query, and each matching file becomes its own single-file
        // entry.
        JSONArray entries = call(service, "GET", "folder/search?q=" + enc(query),
                null, false, false).optJSONArray("content");
        for (int entryIndex = 0; entries != null && entryIndex < entries.length(); entryIndex++) {
            JSONObject item = entries.getJSONObject(entryIndex);
            if (!"file".equals(item.optString("type"))) continue;
            String id = item.optString("id");
            File file = new File(item.optLong("size"), id, item.optString("name"), item.optString("link"));
            results.add(new Cached("library:" + id, id, item.optString("name"), Collections.singletonList(file)));
        }
        return results;
    }

    /**
     * With no supplied id, the magnet is added only if cached. The new id counts as owned only
     * when it was absent from a complete listing taken before the add, because an id already
     * present is the user's own torrent and must never be deleted.
     */
    public Cached openTorBox(String hash, String suppliedId) throws IOException, JSONException {
        String id = suppliedId;
        HashSet before = null;
        boolean connected = false;
        try {
            if (id.isEmpty()) {
                // The shared set can be replaced at any time, so a copy is taken under the same
                // lock that rememberTorBoxIds uses.
                synchronized (DebridServices.class) {
                    if (recentTorBoxIds != null && System.currentTimeMillis() - recentTorBoxAt < 90_000L) {
                        before = new HashSet(recentTorBoxIds);
                    }
                }
                // A snapshot is stored only when it has fewer than 1000 entries, so one taken from
                // the snapshot counts as complete.
                boolean listIncomplete = before == null;
                if (before == null) {
                    JSONArray entries = call(ServiceId.TORBOX, "GET",
                            "torrents/mylist?limit=1000", null, false, false).optJSONArray("data");
                    rememberTorBoxIds(entries);
                    before = new HashSet();
                    for (int index = 0; entries != null && index < entries.length(); index++) {
                        before.add(entries.getJSONObject(index).optString("id"));
                    }
                    // A full page of 1000 entries may be truncated, so membership in it proves
                    // nothing. A null list leaves listIncomplete true.
                    if (entries != null) listIncomplete = entries.length() >= 1_000;
                }
                // Sent as multipart; add_only_if_cached keeps an uncached hash from starting a
                // download.
                JSONObject created = call(ServiceId.TORBOX, "POST", "torrents/createtorrent",
                        "magnet=" + enc("magnet:?xt=urn:btih:" + hash)
                                + "&allow_zip=false&add_only_if_cached=true", true, false)
                        .optJSONObject("data");
                id = created == null ? "" : created.optString("torrent_id");
                if (!listIncomplete && id.matches("[0-9]+") && !before.contains(id)) {
                    ownedTorBox.add(id);
                }
            }
            // A missing "data" object gives an empty id, which fails here like any non-numeric id.
            if (!id.matches("[0-9]+")) throw new Failure(ServiceId.TORBOX,
                    "did not return a ready torrent identifier.", false, false);
            JSONObject item = torBoxItem(id);
            // The torrent counts as ready only when it is both finished and present.
            if (item != null && item.optBoolean("download_finished")
                    && item.optBoolean("download_present")) {
                connected = true;
                return new Cached(hash, id, item.optString("name"),
                        files(item.optJSONArray("files")));
            }
            throw new Failure(ServiceId.TORBOX, "this source is not ready to stream.", false, false);
        } finally {
            // Remove a torrent added by this call when it could not be opened.
            if (!connected && ownedTorBox.remove(id) && id.matches("[0-9]+")) {
                String torrentId = id;
                runWithoutInterrupt(() -> {
                    cleaningUp.set(Boolean.TRUE);
                    try {
                        call(ServiceId.TORBOX, "POST", "torrents/controltorrent",
                                "torrent_id=" + enc(torrentId) + "&operation=delete", true, false);
                    } catch (IOException ignored) {
                    } finally {
                        cleaningUp.remove();
                    }
                });
            }
        }
    }

    /** Deletes a TorBox transfer within 2.5 s, ignoring failures (DispatchRunnable id 18). */
    public void cleanupTorBox(String torrentId) {
        new DispatchRunnable(18, this, torrentId).run();
    }

    private static void runWithoutInterrupt(Runnable task) {
        // Thread.interrupted() clears the flag as it reads it, and the finally block restores it
        // even if the task throws.
        boolean interrupted = Thread.interrupted();
        try {
            task.run();
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * With an id, a single item's details are fetched. Otherwise the magnet is resolved by
     * directdl, and a missing "content" array gives an empty list.
     */
    public List openPremiumize(String hash, String id) throws IOException, JSONException {
        if (!id.isEmpty()) {
            JSONObject item = call(ServiceId.PREMIUMIZE, "GET",
                    "item/details?id=" + enc(id), null, false, false);
            return Collections.singletonList(new File(item.optLong("size"), id,
                    item.optString("name"), item.optString("link")));
        }
        JSONObject values = call(ServiceId.PREMIUMIZE, "POST", "transfer/directdl",
                "src=" + enc("magnet:?xt=urn:btih:" + hash), false, false);
        return files(values.optJSONArray("content"));
    }

    public void check() throws IOException {
        // The cleanup bypass comes first, so it skips both the cancel check and the budget check.
        if (Boolean.TRUE.equals(cleaningUp.get())) return;
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Playback canceled");
        budget.check();
    }
}
