/*
 * Signs the app in to TorBox by device-code pairing, and checks the account on TorBox and
 * Premiumize with a stored bearer token. Credentials are kept through SyncState. begin() starts
 * pairing and returns a Scrapers.Run; pollAndStore() is then called with that run until it returns
 * true. Every network call goes through request(), which pins the host, sends the token only in
 * the Authorization header, and turns 429 or 5xx replies into RetryException. The cancelled flag
 * and the active connection are shared with other threads. The generation read at construction
 * lets the token write be refused when the credentials changed during sign-in.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Bearer-token provider authorization; never places a token in a URL. */
public final class ServiceAuth {

    public final ServiceId service;
    public final SyncState credentials;
    public final DebridAuth rd;
    /**
     * Read once in the constructor; pollAndStore passes it to storeServiceTokenIfUnchanged, and a
     * false result is reported as the account having changed.
     */
    public final long generation;
    /**
     * Once set, the next check() throws, which also stops request() between read chunks.
     */
    public volatile boolean cancelled;
    /**
     * Holds the connection while request() runs and is null otherwise; it is cleared in
     * request()'s finally block.
     */
    public volatile HttpURLConnection active;

    public ServiceAuth(Context context, ServiceId service) {
        this.service = service;
        credentials = new SyncState(context);
        // Only non-null for Real-Debrid, and verifyAccount dereferences it only on that branch.
        rd = service == ServiceId.REAL_DEBRID ? new DebridAuth(context) : null;
        generation = credentials.serviceGeneration(service);
    }

    /**
     * Before parsing, the first fractional-seconds part is dropped, a trailing Z becomes +0000,
     * and an offset such as +05:30 becomes +0530, the form the Z pattern accepts. Non-lenient
     * parsing throws on out-of-range fields.
     */
    public static long isoMillis(String value) throws ParseException {
        String clean = value.trim()
                .replaceFirst("\\.\\d+", "")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setLenient(false);
        return format.parse(clean).getTime();
    }

    /**
     * Only TorBox supports this pairing flow; Real-Debrid and Premiumize are rejected before any
     * network call.
     */
    public Scrapers.Run begin() throws IOException {
        if (service == ServiceId.REAL_DEBRID) throw new IOException("Use Real-Debrid sign-in.");
        if (service != ServiceId.TORBOX) throw new IOException("Premiumize phone pairing is required.");
        JSONObject response = request(
                "https://api.torbox.app/v1/api/user/auth/device/start?app=DALNEVIA", null, null, false);
        if (!response.optBoolean("success")) throw new IOException("TorBox could not complete this request. Please try again.");
        JSONObject data = response.optJSONObject("data");
        if (data == null) throw new IOException("TorBox returned an invalid sign-in response.");
        String url = data.optString("verification_url");
        try {
            URL parts = new URL(url);
            // The URL must be https on exactly torbox.app with no user info. The empty Exception,
            // like a malformed URL, is caught and turned into one generic IOException.
            if (!"https".equals(parts.getProtocol()) || !"torbox.app".equals(parts.getHost()) || parts.getUserInfo() != null) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            throw new IOException("Unexpected sign-in destination.");
        }
        // The lifetime falls back to 600 seconds when expires_at is missing, unparseable or
        // already past. For example, an expiry 90.9 seconds ahead gives 90, because the division
        // truncates.
        long seconds = 600L;
        try {
            seconds = (isoMillis(data.optString("expires_at")) - System.currentTimeMillis()) / 1000L;
        } catch (Exception ignored) { }
        if (seconds <= 0L) seconds = 600L;
        // If the response has no interval, a poll interval of 5 is used.
        return new Scrapers.Run(data.optString("code"), url, data.optString("device_code"),
                data.optInt("interval", 5), seconds);
    }

    public void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Sign-in canceled.");
    }

    /**
     * Returns false while TorBox reports DEVICE_CODE_NOT_USED, and true only after the token is
     * stored. The deadline is compared against elapsedRealtime, so changes to the wall clock do
     * not affect it.
     */
    public boolean pollAndStore(Scrapers.Run pairing) throws IOException {
        check();
        if (SystemClock.elapsedRealtime() >= pairing.deadline) {
            throw new IOException("Code expired. Choose New code to try again.");
        }
        if (service == ServiceId.REAL_DEBRID) throw new IOException("Use Real-Debrid sign-in.");
        if (service != ServiceId.TORBOX) throw new IOException("Premiumize phone pairing is required.");
        JSONObject response;
        try {
            // The device code from pairing.query is sent as a JSON body; passing true for json
            // sets the application/json content type.
            response = request("https://api.torbox.app/v1/api/user/auth/device/token",
                    new JSONObject().put("device_code", pairing.query).toString(), null, true);
        } catch (JSONException invalid) {
            throw new IOException("Could not prepare sign-in.");
        }
        if (!response.optBoolean("success")) {
            if ("DEVICE_CODE_NOT_USED".equals(response.optString("error"))) return false;
            if (!response.optBoolean("success")) throw new IOException("TorBox could not complete this request. Please try again.");
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) throw new IOException("TorBox returned no account connection.");
        String token = data.optString("access_token");
        // Cancellation is checked again inside the lock, so a cancel that arrived during the
        // request prevents the token from being stored.
        synchronized (this) {
            check();
            if (!credentials.storeServiceTokenIfUnchanged(service, token,
                    "Connected · account not yet verified", generation)) {
                throw new IOException("The account changed while signing in. Try again.");
            }
        }
        return true;
    }

    public JSONObject request(String address, String body, String bearer, boolean json) throws IOException {
        HttpURLConnection connection = null;
        try {
            check();
            URL url = new URL(address);
            String host = service == ServiceId.TORBOX ? "api.torbox.app" : "www.premiumize.me";
            if (!"https".equals(url.getProtocol()) || !host.equals(url.getHost()) || url.getUserInfo() != null) {
                throw new IOException("Invalid service destination.");
            }
            connection = (HttpURLConnection) url.openConnection();
            active = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "DALNEVIA/2.8.6 (Android TV; non-commercial)");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code == 429 || code >= 500) {
                // The delay is computed by SourceRequestPolicy.retryAfter from 15 and the
                // Retry-After header, which may be absent.
                throw new RetryException(SourceRequestPolicy.retryAfter(15, connection.getHeaderField("Retry-After")));
            }
            // A 400 reply is let through and its error stream is parsed, so callers can read the
            // JSON error field, as pollAndStore does.
            if (code != 400 && (code < 200 || code >= 300)) {
                throw new IOException("The service could not authorize this connection.");
            }
            try (InputStream input = code == 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Empty service response.");
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    check();
                    // The body is capped at 65,536 bytes. Cancellation is checked after each read,
                    // so a slow body can be abandoned part-way through.
                    if (result.size() + count > 65_536) throw new IOException("Unexpected service response.");
                    result.write(buffer, 0, count);
                }
                return new JSONObject(result.toString("UTF-8"));
            }
        } catch (Exception error) {
            // IOExceptions pass through unchanged, including RetryException and malformed URLs.
            // Other exceptions, such as JSONException, become one generic message.
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("The service returned an unexpected response.");
        } finally {
            // This runs on success as well, so every connection is closed and active is cleared.
            if (connection != null) connection.disconnect();
            active = null;
        }
    }

    /**
     * Real-Debrid is handled by DebridAuth. Other services verify their stored token, then save a
     * summary string.
     */
    public void verifyAccount() throws IOException {
        if (service == ServiceId.REAL_DEBRID) {
            rd.verifyAccount();
            return;
        }
        String token = credentials.tokenFor(service);
        String summary = verifyToken(token);
        check();
        // Only store the summary if the token was not replaced while verifying.
        synchronized (SyncState.LOCK) {
            JSONObject state = credentials.read();
            if (SyncState.serviceToken(state, service).equals(token)) {
                try {
                    state.put("summary_" + service.id, summary);
                    credentials.save(state);
                } catch (Exception e) {
                    throw new IOException("Could not save account status.");
                }
            }
        }
    }

    public String verifyToken(String token) throws IOException {
        if (service == ServiceId.TORBOX) {
            JSONObject response = request("https://api.torbox.app/v1/api/user/me?settings=false", null, token, false);
            if (!response.optBoolean("success")) throw new IOException("TorBox could not complete this request. Please try again.");
            JSONObject data = response.optJSONObject("data");
            if (data == null) throw new IOException("TorBox account could not be verified.");
            // optInt returns 0 when plan is missing, so a missing plan is labelled Free. Any value
            // above 3 is labelled Paid.
            int plan = data.optInt("plan");
            String label = plan == 0 ? "Free" : plan == 1 ? "Essential" : plan == 2 ? "Standard"
                    : plan == 3 ? "Pro" : "Paid";
            return label + " plan connected";
        }
        JSONObject response = request("https://www.premiumize.me/api/account/info", null, token, false);
        if (!"success".equals(response.optString("status"))) {
            throw new IOException("Premiumize could not verify this connection.");
        }
        // premium_until is compared with the current time in epoch seconds. A missing value reads
        // as 0, which gives "premium required".
        return response.optLong("premium_until") > System.currentTimeMillis() / 1000L
                ? "Premium connected" : "Connected · premium required";
    }
}
