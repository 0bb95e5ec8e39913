package app.dalnevia.tv;

import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One provider's share of a search. The same fields also carry a Real-Debrid device sign-in code: the user code
 * in {@link #provider}, the device code in {@link #query} and the verification URL in {@link #search}.
 */
public final class Scrapers$Run {

    public final long deadline;
    public final int timeoutMs;

    public Scrapers$Run(JSONObject code) throws IOException {
        provider = code.optString("user_code");
        query = code.optString("device_code");
        search = code.optString("verification_url");
        // expires_in defaults to 600 seconds and is floored at 1. The polling interval is kept in
        // timeoutMs and floored at 5.
        final int ttl = Math.max(1, code.optInt("expires_in", 600));
        timeoutMs = Math.max(5, code.optInt("interval", 5));
        // Measured on the monotonic elapsedRealtime clock; for example, a ttl of 600 sets the
        // deadline 600000 ms ahead.
        deadline = SystemClock.elapsedRealtime() + ttl * 1000L;
        // The fields are assigned first, so the string casts hold; any missing code or other
        // verification URL fails the sign-in.
        if (provider.isEmpty() || ((String) query).isEmpty() || !((String) search)
            .equals("https://real-debrid.com/device")) {
            throw new IOException("Real-Debrid returned an unexpected sign-in response.");
        }
    }

    public Scrapers$Run(Scrapers$Search search, Scrapers$Query query, String provider, long deadline) {
        this.search = search;
        this.query = query;
        this.provider = provider;
        this.deadline = deadline;
        // Known sites get a fixed timeout; any other takes its recipe's, or a default.
        switch (provider) {
            // These sites always get 7000 ms, whatever a recipe says.
            case "bitsearch", "kickass2", "knaben", "limetorrents" -> timeoutMs = 7_000;
            default -> {
                final Scrapers$Recipe recipe = (Scrapers$Recipe) Scrapers.recipes.get(provider);
                // A provider with no recipe gets 5000 ms.
                timeoutMs = recipe == null ? 5_000 : recipe.timeoutMs;
            }
        }
    }

    /** The search this run answers, or the verification URL of a sign-in code. */
    public final Object search;
    /** What the search is looking for, or the device code of a sign-in. */
    public final Object query;
    /** The provider searched, or the user code of a sign-in. */
    public final String provider;

    public Scrapers$Run(String userCode, String url, String deviceCode, int interval, long expiresIn)
            throws IOException {
        if (userCode.isEmpty() || deviceCode.isEmpty()) {
            throw new IOException("The service returned an invalid sign-in code.");
        }
        this.provider = userCode;
        this.search = url;
        this.query = deviceCode;
        // expiresIn is clamped to 1–1800 seconds before conversion to milliseconds.
        deadline = SystemClock.elapsedRealtime() + Math.max(1L, Math.min(1800L, expiresIn)) * 1000L;
        timeoutMs = Math.max(5, interval);
    }

    /** Whether this run has been cancelled or run out of time. */
    public boolean stopped() {
        // Only valid for provider runs; on a sign-in run search is a String and the cast throws.
        return ((Scrapers$Search) search).stopped() || Scrapers.now() >= deadline;
    }

    public void status(String status) {
        ((Scrapers$Search) search).statuses.put(provider, status);
    }

    /**
     * An earlier status wins; a parser error never replaces it.
     */
    public void parserError() {
        ((Scrapers$Search) search).statuses.putIfAbsent(provider, "parser_error");
    }

    /** The same run, searching by air date. */
    public Scrapers$Run onDate() {
        // Keeps the provider and deadline; the new query's hdlr becomes the air date.
        final Scrapers$Query query = (Scrapers$Query) this.query;
        return new Scrapers$Run((Scrapers$Search) search, new Scrapers$Query(query.imdb, query.title, query.year,
                query.season, query.episode, query.episodeTitle, query.aired, true), provider, deadline);
    }
}
