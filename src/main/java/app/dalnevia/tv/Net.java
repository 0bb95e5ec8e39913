/*
 * Performs bounded HTTP requests, drives a multi-provider source search, retries update downloads
 * and reads the WebView version. discover first calls steer to copy search budgets, the browser
 * agent and provider recipes into Scrapers' static fields. It then starts one Scrapers search per
 * title name and polls their row queues until every search is done, the deadline passes or the
 * caller cancels. Its finally block merges statuses, cancels the searches and reports through
 * Telemetry and told. run wraps a Retry in up to four attempts, with transientFailure deciding
 * retries; Response pairs an int with an Object whose meaning each constructor chooses.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The index engine's HTTP client, with its own user agent, timeouts and response cap, plus the
 * provider search loop, update download retries and the WebView version probe.
 */
public abstract class Net {
    /**
     * Sent on every request call; a caller's header map can replace it, since those headers are
     * set afterwards with the same setRequestProperty call.
     */
    private static final String UA = "DALNEVIA/2.8.6 (Android TV; non-commercial)";
    /**
     * Passed to SourceRequestPolicy.agent as its default, and used again when that call returns
     * null or an empty string.
     */
    private static final String BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";

    /**
     * What came back: the status and the bounded body. The same holder also backs codec listing,
     * a growable long list and varint reading.
     */
    public static final class Response {
        /**
         * Holds a byte[] body from request, a long[] for the list methods, an Object[], the
         * ParsableByteArray scratch for readUint, or the MediaCodecInfo[] cached by the codec
         * methods.
         */
        public Object body;
        /**
         * Means the HTTP status, the list size, the bit set for isSet, the codec list kind passed
         * to MediaCodecList, or the running byte count of readUint, depending on the constructor.
         */
        public int code;

        public Response(int code, Object body) { this.code = code; this.body = body; }

        /**
         * Kind 5 gives an 8-byte scratch buffer for readUint; any other kind builds a 32-slot long
         * list; marker is not used.
         */
        public Response(int kind, byte marker) {
            initScratch(kind, marker);
        }

        /**
         * initialSize 2 yields a long[capacity] with code 0, so add and get see an empty list; any
         * other value yields an Object[] that needs a positive capacity.
         */
        public Response(int capacity, int initialSize) {
            initInt(capacity, initialSize);
        }

        public Response(IOException body, int code) {
            this.body = body;
            this.code = code;
        }

        /**
         * Leaves body null and code 0, so the codec methods fetch their list lazily with
         * MediaCodecList(0).
         */
        public Response() {}

        private void initScratch(int kind, byte marker) {
            switch (kind) {
                case 5:
                    body = new ParsableByteArray(8);
                    return;
                default:
                    initInt(32, 2);
                    return;
            }
        }

        private void initInt(int capacity, int initialSize) {
            switch (initialSize) {
                case 2:
                    body = new long[capacity];
                    return;
                default:
                    if (capacity <= 0) {
                        throw new IllegalArgumentException("The max pool size must be > 0");
                    }
                    body = new Object[capacity];
                    return;
            }
        }

        /**
         * Doubles the array when full: with 32 slots and code 32 it copies to 64, stores at index
         * 32 and code becomes 33.
         */
        public void add(long element) {
            if (code == ((long[]) body).length) {
                body = Arrays.copyOf(((long[]) body), code * 2);
            }
            ((long[]) body)[code++] = element;
        }

        /**
         * Grows to the larger of double or exact need: length 32, code 30, adding 40 gives
         * required 70, above 64, so the array becomes 70 long.
         */
        public void addAll(long[] elements) {
            int requiredCapacity = code + elements.length;
            if (requiredCapacity > ((long[]) body).length) {
                body =
                    Arrays.copyOf(((long[]) body), Math.max(((long[]) body).length * 2, requiredCapacity));
            }
            System.arraycopy(elements, 0, ((long[]) body), code, elements.length);
            code = requiredCapacity;
        }

        /**
         * Checks against code, the logical size, so unused slots past it still throw even though
         * the array holds them.
         */
        public long get(int index) {
            if (index < 0 || index >= code) {
                throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + code);
            }
            return ((long[]) body)[index];
        }

        /**
         * Always true, whatever the codec.
         */
        public boolean secureDecodersExplicit() {
            return true;
        }

        /**
         * True when any bit of the mask is also set in code: code 0b0101 with mask 0b0100 gives
         * true, with mask 0b0010 false.
         */
        public boolean isSet(int parameterMask) {
            return (parameterMask & code) != 0;
        }

        /**
         * Only 2xx counts; because request does not follow redirects, a 3xx answer reaches callers
         * here as not ok.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }

        /**
         * Fetches the codec list once; later calls reuse the cached array instead of querying
         * MediaCodecList again.
         */
        public int getCodecCount() {
            if (body == null) {
                body = new MediaCodecList(code).getCodecInfos();
            }
            return ((MediaCodecInfo[]) body).length;
        }

        public MediaCodecInfo getCodecInfoAt(int index) {
            if (body == null) {
                body = new MediaCodecList(code).getCodecInfos();
            }
            return ((MediaCodecInfo[]) body)[index];
        }

        /**
         * The feature is checked on the capabilities alone; mimeType does not affect the result.
         */
        public boolean isFeatureSupported(String feature, String mimeType,
            MediaCodecInfo.CodecCapabilities capabilities) {
            return capabilities.isFeatureSupported(feature);
        }

        public boolean isFeatureRequired(String feature, MediaCodecInfo.CodecCapabilities capabilities) {
            return capabilities.isFeatureRequired(feature);
        }

        /**
         * Reads a length-prefixed unsigned number: the count of zero bits before the first set bit
         * of the lead byte gives the extra bytes. For 0x41 0x23 the mask stops at 0x40 after one
         * shift, prefix becomes 0x01, and the value is 0x0123 = 291 with code raised by 2. A zero
         * lead byte returns Long.MIN_VALUE without touching code. Bytes are only peeked, so code,
         * not the input position, tracks what was read.
         */
        public long readUint(DefaultExtractorInput input) throws IOException {
            input.peekFully(((ParsableByteArray) body).getData(), 0, 1, /* allowEndOfInput= */ false);
            int prefix = ((ParsableByteArray) body).getData()[0] & 0xFF;
            if (prefix == 0) {
                return Long.MIN_VALUE;
            }
            int mask = 0x80;
            int extraBytes = 0;
            while ((prefix & mask) == 0) {
                mask >>= 1;
                extraBytes++;
            }
            prefix &= ~mask;
            input.peekFully(((ParsableByteArray) body).getData(), /* offset= */ 1, extraBytes, /* allowEndOfInput= */ false);

            long value = prefix;
            for (int i = 0; i < extraBytes; i++) {
                value = (value << 8) + (((ParsableByteArray) body).getData()[1 + i] & 0xFF);
            }
            code += 1 + extraBytes;
            return value;
        }
    }
    /**
     * steer's memory of the last recipes section it applied, compared by reference under the
     * Net.class lock.
     */
    public static boolean toldOnce;
    public static JSONObject toldRecipes;

    /** One search, every provider raced against the budget; callbacks get the rows and status lines. */
    public static void discover(CatalogItem content, Consumer<JSONObject> onRow,
                           Runnable onChanged, Consumer<String> onProgress,
                           BooleanSupplier cancelled, Consumer<String> onStatus) throws InterruptedException {
        // Returns before any callback fires when already cancelled or when the item has no IMDb
        // id.
        if (cancelled.getAsBoolean()) return;
        String imdb = content.imdbId();
        if (imdb.isEmpty()) return;
        Uri uri = Uri.parse(content.file);
        String showTitle = uri.getQueryParameter("tvshowtitle");
        // The title falls back from tvshowtitle to title in the file URI, then to the item's own
        // title.
        if (showTitle == null || showTitle.isEmpty()) showTitle = uri.getQueryParameter("title");
        if (showTitle == null || showTitle.isEmpty()) showTitle = content.title;
        // Only items whose daily parameter is exactly "1" get an air date; others search with an
        // empty one.
        boolean daily = "1".equals(uri.getQueryParameter("daily"));
        String aired = daily ? SourceEngine.aired(content) : "";
        // Runs before the searches start so searchMs, providerMs, cacheMs and recipes are current
        // for them.
        steer();
        java.util.ArrayList<Scrapers.Search> searches = new java.util.ArrayList<>();
        for (String query : SourceEngine.titleNames(imdb, showTitle)) searches.add(Scrapers.start(
                new Scrapers.Query(imdb, query, content.year, content.season, content.episode, content.title, aired)));
        long started = SystemClock.elapsedRealtime();
        // One second of grace past the budget: with searchMs 45000 the loop gives up 46000 ms
        // after start.
        long deadline = started + Scrapers.searchMs + 1000L;
        // Whether the search was cancelled; stays true when it ends by an exception.
        boolean stopped = true;
        // Last status sent per provider, so onStatus fires only when a provider's status changes.
        java.util.Map<String, String> reported = new java.util.HashMap<>();
        // A row taken by the blocking poll at the end of a round; it is delivered first in the
        // next round so it is not lost.
        JSONObject pending = null;
        int lastChecked = -1;
        java.util.ArrayList<JSONObject> rows = new java.util.ArrayList<>();
        try {
        while (true) {
            boolean isCancelled = cancelled.getAsBoolean();
            // A deadline exit sets stopped false, which makes told report providers without a
            // status as timeouts.
            if (isCancelled || SystemClock.elapsedRealtime() >= deadline) {
                stopped = isCancelled;
                break;
            }
            boolean complete = true;
            // Measured before this round's drain; a search counts as done once stopped, or when it
            // has nothing left to check and an empty queue.
            for (Scrapers.Search search : searches) complete &= search.stopped()
                    || (search.remaining == 0 && search.rows.isEmpty());
            for (Map.Entry<String, String> status : statuses(searches).entrySet()) {
                if (status.getValue().equals(reported.get(status.getKey()))) continue;
                reported.put(status.getKey(), status.getValue());
                Scrapers.Recipe recipe = Scrapers.recipes.get(status.getKey());
                String problem = recipe == null ? null : recipe.problem;
                onStatus.accept(status.getKey() + ": " + statusLabel(status.getValue())
                        + (problem != null ? " (" + problem + ")" : ""));
            }
            rows.clear();
            if (pending != null) rows.add(pending);
            // Takes at most 400 queued rows from each search per round; the rest wait for later
            // rounds.
            for (Scrapers.Search search : searches) search.rows.drainTo(rows, 400);
            // Cancellation is checked per row, so a cancel mid-batch drops the remaining rows of
            // that batch.
            for (JSONObject row : rows) if (!cancelled.getAsBoolean()) onRow.accept(row);
            if (!rows.isEmpty()) onChanged.run();
            int checked = 0;
            int total = 0;
            for (Scrapers.Search search : searches) {
                checked += search.total - search.remaining;
                total += search.total;
            }
            // lastChecked starts at -1, so the first round always reports, even "0 of 0".
            if (checked != lastChecked) {
                onProgress.accept("Searching providers · " + checked + " of " + total + " checked");
                lastChecked = checked;
            }
            boolean empty = true;
            for (Scrapers.Search search : searches) empty &= search.rows.isEmpty();
            // The only normal finish: every search was done before the drain and all queues are
            // empty after it.
            if (complete && empty) {
                stopped = false;
                break;
            }
            // Waits up to 200 ms on the first search's queue, then polls the others without
            // waiting; this sets the loop's idle pace.
            pending = searches.get(0).rows.poll(200, TimeUnit.MILLISECONDS);
            for (int i = 1; pending == null && i < searches.size(); i++) pending = searches.get(i).rows.poll();
        }
        } finally {
            // Statuses are read before cancelling so cancellation cannot change what is reported.
            LinkedHashMap<String, String> finalStatuses = statuses(searches);
            for (Scrapers.Search search : searches) search.cancel();
            // Counter keys keep only letters and digits of the provider name, so "Foo-Bar 2"
            // becomes "FooBar2".
            for (Map.Entry<String, String> status : finalStatuses.entrySet()) Telemetry.count("provider."
                    + status.getKey().replaceAll("[^A-Za-z0-9]+", "") + "." + status.getValue());
            for (Scrapers.Search search : searches) for (Map.Entry<String, String> failure
                    : search.unreached.entrySet()) Telemetry.count("provider."
                            + failure.getKey().replaceAll("[^A-Za-z0-9]+", "") + ".unreached."
                            + failure.getValue());
            Telemetry.time(SystemClock.elapsedRealtime() - started, "provider.search");
            told(searches, finalStatuses, stopped);
        }
    }

    /** GET bounded by connect and read timeouts. */
    public static Response get(int timeoutMs, String url, int cap) throws IOException {
        return request("GET", url, null, null, timeoutMs, cap);
    }

    /** The full surface: any method, headers and an optional body; a fully read answer keeps its connection. */
    public static Response request(String method, String url, HashMap<String, String> headers,
                             byte[] body, int timeoutMs, int cap) throws IOException {
        // Each call opens its own connection; reuse is left to the platform when the body is fully
        // read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean read = false;
        try {
            connection.setRequestMethod(method);
            // Redirects come back to the caller as their 3xx status and body rather than being
            // followed.
            connection.setInstanceFollowRedirects(false);
            // Connect time is capped at 10 s while reads get the full timeout: 30000 gives connect
            // 10000 and read 30000.
            connection.setConnectTimeout(Math.min(timeoutMs, 10000));
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("User-Agent", UA);
            if (headers != null) for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // HEAD answers return an empty body unread; read stays false, so the finally block
            // disconnects.
            if (method.equals("HEAD")) return new Response(status, new byte[0]);
            // Statuses of 400 and above are read from the error stream, which may be null and then
            // yields an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return new Response(status, new byte[0]);
            try (InputStream closeInput = in;
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    // Checked after each chunk, so a 1001-byte body with cap 1000 throws, and up
                    // to one buffer past the cap is held before that.
                    if (out.size() > cap) throw new IOException("The answer was too large.");
                }
                Response response = new Response(status, out.toByteArray());
                // Set only after the whole body is read; every early exit or exception disconnects
                // instead.
                read = true;
                return response;
            }
        } finally {
            if (!read) connection.disconnect();
        }
    }

    /** The WebView's browser version; "unknown" on any failure. */
    public static String webView(Context context) {
        // On API 26 and later the current WebView package's versionName is used; earlier releases
        // parse the default user agent; any exception gives "unknown".
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.content.pm.PackageInfo p = android.webkit.WebView.getCurrentWebViewPackage();
                return p != null ? p.versionName : "unknown";
            }
            // For an agent containing "Chrome/124.0" the first group is "124.0".
            Matcher m = Pattern.compile("Chrome/([\\d.]+)")
                    .matcher(android.webkit.WebSettings.getDefaultUserAgent(context));
            return m.find() ? m.group(1) : "unknown";
        } catch (Exception e) { return "unknown"; }
    }

    /** One download attempt. */
    interface Retry {
        void run() throws IOException;
    }

    /** Sequential attempts with linear backoff; a rejected partial file is removed before reporting. */
    public static void run(File partial, Retry attempt, Recorder record) throws IOException {
        // Four attempts at most; success records once and returns.
        int attemptNumber = 1;
        while (attemptNumber <= 4) {
            // Size before this attempt; an integrity rejection is retried only when the partial
            // file already held bytes.
            long beforeBytes = partial.length();
            try {
                // InterruptedIOException is an IOException, so it lands in the catch below, where
                // transientFailure sees the interrupt and no retry follows.
                if (Thread.currentThread().isInterrupted())
                    throw new java.io.InterruptedIOException("The update download was interrupted.");
                attempt.run();
                record.record(attemptNumber, "downloaded", "complete", null);
                return;
            } catch (IOException failure) {
                boolean integrity = failure instanceof UpdateDownloadRetry.IntegrityException;
                // On attempt 1 with an empty partial file an integrity failure is final; on
                // attempt 2 after partial data it is retried, while attempt 4 never retries.
                boolean retry = attemptNumber < 4
                        && (integrity ? beforeBytes > 0 : transientFailure(failure));
                // A rejected package is untrusted data; remove it before reporting or retrying.
                String state = "failed";
                // Only integrity failures delete the file; if deletion fails, cleanupFailed is
                // recorded and a new IOException replaces the usual record.
                if (integrity && partial.exists() && !partial.delete()) {
                    record.record(attemptNumber, "failed", "cleanupFailed", failure);
                    throw new IOException("The incomplete update could not be removed.", failure);
                }
                if (retry) state = "retrying";
                record.record(attemptNumber, state,
                        integrity ? "integrityRejected" : (transientFailure(failure)
                                ? "transientRead" : "downloadFailed"), failure);
                if (!retry) throw failure;
                try {
                    // Waits 1 s, 2 s, then 3 s after attempts 1 to 3; attempt 4 never sleeps
                    // because retry is false.
                    Thread.sleep(1000L * attemptNumber);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag consumed by sleep so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new java.io.InterruptedIOException("The update download was interrupted.");
                }
            }
            attemptNumber++;
        }
    }

    /** Event sink for each attempt, kept out of the retry primitive. */
    interface Recorder {
        void record(int attemptNumber, String state, String category, Throwable cause);
    }

    /** User-facing status labels. */
    public static String statusLabel(String status) {
        // Unknown statuses fall to the default label, so new status names still display.
        return switch (status) {
            case "results" -> "matching sources found";
            case "cached" -> "recent search reused";
            case "empty" -> "no matching sources";
            case "limited" -> "temporarily rate limited";
            case "blocked" -> "provider access restricted";
            case "cooldown" -> "waiting for provider retry window";
            case "stuck" -> "its recipe ran too long and is set aside";
            case "bad_recipe" -> "its recipe can't be used";
            case "http_error" -> "provider returned an HTTP error";
            case "redirected" -> "provider endpoint redirected";
            case "network_error" -> "network request failed";
            case "timeout" -> "provider took too long";
            case "parser_error" -> "provider response could not be fully read";
            case "not_applicable" -> "does not support this media type";
            default -> "provider unavailable";
        };
    }

    // A stronger status survives its duplicates across searches.
    public static LinkedHashMap<String, String> statuses(ArrayList<Scrapers.Search> searches) {
        // Keys keep the position of their first appearance even when a later search replaces the
        // value; equal ranks keep the earlier value.
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        for (Scrapers.Search search : searches) for (Map.Entry<String, String> entry : search.statuses.entrySet()) {
            String previous = merged.get(entry.getKey());
            // Example: one search reports "timeout" (rank 4), another "results" (rank 0), so
            // "results" is kept.
            if (previous == null || statusRank(entry.getValue()) < statusRank(previous)) merged.put(entry.getKey(), entry.getValue());
        }
        return merged;
    }

    /** Lower is stronger. */
    private static byte statusRank(String status) {
        // Every failure kind ties at rank 4, so among failures the first one seen wins.
        return switch (status) {
            case "results" -> (byte) 0;
            case "cached" -> (byte) 1;
            case "empty" -> (byte) 2;
            case "not_applicable" -> (byte) 3;
            default -> (byte) 4;
        };
    }

    /** Applies the server's search budgets, browser agent and provider recipes. */
    public static void steer() {
        try {
            long programme = Control.tune("indexSearchMs", 45_000L, 15_000L, 120_000L);
            long provider = Control.tune("indexMs", 12_000L, 4_000L, 45_000L);
            long cache = Control.tune("indexCacheMs", 90_000L, 0L, 1_800_000L);
            // Floors apply after tuning: searchMs is at least 5000, and with searchMs 5000 and
            // provider 12000, providerMs becomes 5000.
            Scrapers.searchMs = Math.max(5_000L, programme);
            // Provider work is always bounded by the total programme budget.
            Scrapers.providerMs = Math.max(2_000L, Math.min(Scrapers.searchMs, provider));
            Scrapers.cacheMs = Math.max(0L, cache);
            String userAgent = SourceRequestPolicy.agent("browser", BROWSER_UA);
            Scrapers.browser = userAgent == null || userAgent.isEmpty() ? BROWSER_UA : userAgent;
            // Recipes are dropped when Control.off contains "providers", and an empty section is
            // treated as none.
            JSONObject section = Control.off.contains("providers") ? null : Control.section("recipes");
            if (section != null && section.length() == 0) section = null;
            // The section is applied on the first call and afterwards only when a different object
            // arrives; the lock lets one thread claim it.
            synchronized (Net.class) {
                if (toldOnce && section == toldRecipes) return;
                toldOnce = true;
                toldRecipes = section;
            }
            Scrapers.recipes(section);
        } catch (RuntimeException error) {
            Log.w("DalneviaEngine", "index steering: " + error);
        }
    }

    /**
     * Reports one Telemetry entry per provider named by any search, combining figures across
     * searches.
     */
    public static void told(java.util.ArrayList<Scrapers.Search> searches,
                              LinkedHashMap<String, String> statuses, boolean stopped) {
        try {
            java.util.Set<String> names = new java.util.LinkedHashSet<>();
            for (Scrapers.Search search : searches) names.addAll(search.providers);
            for (String provider : names) {
                String recipe = statuses.get(provider);
                // A provider without a status is skipped after a cancel and counted as a timeout
                // otherwise.
                if (recipe == null) {
                    if (stopped) continue;
                    recipe = "timeout";
                }
                // Cached and not_applicable providers are left out of the report.
                if (recipe.equals("cached") || recipe.equals("not_applicable")) continue;
                int links = 0;
                long elapsed = 0;
                // -1 marks no byte count; the first known count lifts it to 0 before adding, so
                // 300 and 200 give 500 and none leaves -1. Links are summed and elapsed takes the
                // maximum.
                long response = -1;
                for (Scrapers.Search search : searches) {
                    Integer count = search.rowsOf.get(provider);
                    Long time = search.msOf.get(provider);
                    Long body = search.bytesOf.get(provider);
                    if (count != null) links += count;
                    if (time != null) elapsed = Math.max(elapsed, time);
                    if (body != null) response = Math.max(0, response) + body;
                }
                // Only letters, digits and dashes of the provider name are reported.
                Telemetry.index(provider.replaceAll("[^A-Za-z0-9-]+", ""),
                        recipe, links, elapsed, response);
            }
        } catch (RuntimeException ignored) {
            // Telemetry failures never reach the search.
        }
    }

    /** Transport faults worth another attempt. */
    public static boolean transientFailure(IOException failure) {
        // Interrupted work, rejected packages and certificate failures are terminal; socket timeouts are not.
        for (Throwable fault = failure; fault != null; fault = fault.getCause()) {
            // Checked inside the loop: while the thread is interrupted any failure is final.
            if (Thread.currentThread().isInterrupted()) return false;
            // SocketTimeoutException extends InterruptedIOException, so it is skipped here to
            // avoid the terminal test below.
            if (fault instanceof java.net.SocketTimeoutException) continue;
            if (fault instanceof java.io.InterruptedIOException
                    || fault instanceof UpdateDownloadRetry.IntegrityException
                    || fault instanceof javax.net.ssl.SSLHandshakeException
                    || fault instanceof javax.net.ssl.SSLPeerUnverifiedException
                    || fault instanceof java.security.cert.CertificateException) return false;
        }
        // Second pass over the cause chain; a null message becomes "null" through String.valueOf.
        for (Throwable fault = failure; fault != null; fault = fault.getCause()) {
            String message = String.valueOf(fault.getMessage()).toLowerCase(java.util.Locale.ROOT);
            if (fault instanceof EOFException || fault instanceof java.net.SocketTimeoutException) return true;
            // Matches only that exact lowercased message, such as "Unexpected end of stream".
            if (fault instanceof java.net.ProtocolException && message.equals("unexpected end of stream")) return true;
            if (fault instanceof java.net.SocketException && (message.contains("reset")
                    || message.contains("broken pipe") || message.contains("closed"))) return true;
            if (fault instanceof javax.net.ssl.SSLException && (message.contains("bad_decrypt")
                    || message.contains("unexpected eof") || message.contains("connection reset"))) return true;
        }
        // Anything unmatched, such as an unknown host, is not retried.
        return false;
    }
}
