package app.dalnevia.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The device-code OAuth flow for Real-Debrid. A worker calls {@link #pollAndStore} until it returns true;
 *  credentials land in the store. */
final class DebridAuth {

    /**
     * Taken once at construction; pollAndStore refuses to store tokens if the Real-Debrid
     * generation has moved on since then.
     */
    private final SyncState credentials; private final long accountGeneration;
    /**
     * Volatile because another thread sets cancelled and reads active; active holds the connection
     * only while a request is open and is cleared in request's finally.
     */
    volatile boolean cancelled; volatile HttpURLConnection active;

    DebridAuth(Context ctx) {
        credentials = new SyncState(ctx.getApplicationContext());
        accountGeneration = credentials.serviceGeneration(ServiceId.REAL_DEBRID);
    }

    private static String enc(String s) {
        // UTF-8 is a standard charset on every Java platform, so this branch is not expected to
        // run.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(); }
    }

    /** Form body of the device-flow token request. */
    static String tokenForm(String clientId, String clientSecret, String code) {
        return "client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret)
                + "&code=" + enc(code) + "&grant_type=" + enc("http://oauth.net/grant_type/device/1.0");
    }

    private void check() throws IOException {
        // An interrupted worker counts as a cancel, so both end in the same user-facing message.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Sign-in canceled.");
    }

    /** GET or POST (form body when {@code form != null}); returns the parsed JSON object on 2xx.
     *  When {@code auth} is given, its cancellation is honoured and the open connection is exposed on it. */
    static JSONObject request(String path, String form, String bearer, DebridAuth auth) throws IOException {
        HttpURLConnection c = null;
        // ApiException passes through unchanged so callers can read its status; other IOExceptions
        // get the connection message, and anything else (e.g. a JSON parse error) becomes the
        // unexpected-response message.
        try {
            // URL construction inside the handled region: a malformed path throws
            // java.net.MalformedURLException — subclass of IOException — which this routes to the
            // controlled path below.
            URL url = new URL("https://api.real-debrid.com/" + path);
            // Only this exact scheme and host, with no user-info, are accepted, so a bearer token
            // is never sent elsewhere.
            if (!url.getProtocol().equals("https") || !url.getHost().equals("api.real-debrid.com")
                    || url.getUserInfo() != null) throw new IOException("Invalid account service.");
            if (auth != null) auth.check();
            // The finally block always disconnects and clears active, including on failure.
            c = (HttpURLConnection) url.openConnection(); if (auth != null) auth.active = c;
            // With redirects off, a 3xx is not followed and fails the 2xx check below as an
            // ApiException.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "DALNEVIA/2.8.6 (Android TV; non-commercial)");
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (form != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                // A fixed length sends the body with a Content-Length instead of buffering or
                // chunking it.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                // The device-credential poll legitimately answers 400/403 while the user hasn't yet
                // authorized; pollAndStore() reads those as "keep waiting".
                throw new ApiException(code, SourceRequestPolicy.retryAfter(15, c.getHeaderField("Retry-After")));
            }
            InputStream in = c.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1;) {
                    // Checking per chunk lets a cancel stop a slow download.
                    if (auth != null) auth.check();
                    // Bodies are capped at 65536 bytes: 61440 already read plus a 4096 chunk still
                    // fits, one more byte fails.
                    if (out.size() + n > 65536) {
                        throw new IOException("Unexpected account response.");
                    }
                    out.write(chunk, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally { in.close(); }
        } catch (ApiException e) { throw e; }
          catch (IOException e) { throw new IOException("The account service could not be reached. Check your connection and try again.", e); }
          catch (Exception e) { throw new IOException("Real-Debrid returned an unexpected response."); }
          finally { if (c != null) c.disconnect(); if (auth != null) auth.active = null; }
    }

    /** Try once to exchange the device code in {@code run} for a token, storing client id/secret + the token
    *  pair on success. Returns false while authorization is still pending; an {@code IOException} for anything
    *  else (expiry, cancellation, transport failure). */
    boolean pollAndStore(Scrapers.Run run) throws IOException {
        check();
        // run.deadline is compared against elapsedRealtime, so wall-clock changes don't affect
        // expiry.
        if (SystemClock.elapsedRealtime() >= run.deadline) {
            throw new IOException("This code expired. Choose New code to try again.");
        }
        JSONObject creds;
        try {
            creds = request("oauth/v2/device/credentials?client_id=X245A4XAIBGVM&code="
                    + enc((String) run.query), null, null, this);
        }
        // 400/403 = the user hasn't approved yet.
        catch (ApiException e) { if (e.status == 400 || e.status == 403) return false; throw e; }
        String cid = creds.optString("client_id"), csec = creds.optString("client_secret");
        // Empty credentials are treated like a pending answer rather than an error.
        if (cid.isEmpty() || csec.isEmpty()) return false;
        // The token exchange reuses the device code from run.query with the credentials just
        // returned.
        JSONObject tok = request("oauth/v2/token", tokenForm(cid, csec, (String) run.query), null, this);
        synchronized (this) {
            check(); // final barrier before the only state write: cancel wins between network completion and storage
            // Locks are taken in the order this, then SyncState.LOCK.
            synchronized (SyncState.LOCK) {
                // If the account was changed or removed since construction, storing would
                // overwrite it, so the attempt is abandoned.
                if (credentials.serviceGeneration(ServiceId.REAL_DEBRID) != accountGeneration) {
                    throw new IOException("The account changed while signing in. Please try again.");
                }
                credentials.storeOAuth(cid, csec, tok);
            }
        }
        return true;
    }

    /** Verify the stored account and record its type and expiration while its token is still current. */
    void verifyAccount() throws IOException {
        String token = credentials.ensureValidToken();
        JSONObject user;
        try { user = request("rest/1.0/user", null, token, this); }
        catch (ApiException e) {
            // Only a 401 triggers one refresh and a single retry; a second 401 propagates.
            if (e.status != 401) throw e;
            token = credentials.refresh(token);
            user = request("rest/1.0/user", null, token, this);
        }
        check();
        synchronized (SyncState.LOCK) {
            try {
                JSONObject current = credentials.read();
                // The token changed while the request ran, so the result belongs to another token
                // and is dropped.
                if (!current.optString("rd_token").equals(token)) return;
                credentials.save(current
                        .put("account_type", user.optString("type"))
                        .put("expiration", user.optString("expiration"))
                        .put("verified_at", System.currentTimeMillis()));
            } catch (IOException error) { throw error; }
            catch (Exception error) { throw new IOException("Account status could not be saved."); }
        }
    }

    static final class ApiException extends IOException {
        final int status; final int retryAfterSeconds;
        ApiException(int status, int retryAfterSeconds) {
            // The message depends only on the status; 429 is tested before the 5xx range.
            super(status == 429 ? "Real-Debrid needs a brief pause. Please try again shortly."
                : status >= 500 ? "Real-Debrid is temporarily unavailable. Please try again."
                : status == 401 ? "Your connection needs renewing. Sign in again."
                : "Real-Debrid could not complete sign-in. Please try again.");
            this.status = status; this.retryAfterSeconds = retryAfterSeconds;
        }
    }
}
