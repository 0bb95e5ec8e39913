package app.dalnevia.tv;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Per-host request policy: rests after failures, pauses a host asked for, account pacing, telemetry
 * names, steered endpoints and user agents, and a short cache of public GET answers.
 */
public final class SourceRequestPolicy {

    /** Public GETs of one URL share a slot, so one fetch serves callers that ask at once. */
    public static final Object[] LOCKS = new Object[16];
    /** Public answers by URL; read and written under the class lock. */
    public static final Map<String, Entry> CACHE = new LinkedHashMap<>();
    /** When each host last failed or asked for a pause (ms); read and written under the class lock. */
    public static final Map<String, Long> LAST_TROUBLE = new HashMap<>();

    /** How long a public answer stays usable. Set by SourceEngine.steer. */
    public static volatile long cacheMs = 90_000L;
    /** Failures in a row that rest a host, and how long the rest lasts. Set by SourceEngine.steer. */
    public static volatile int restAfter = 3;
    public static volatile long restMs = 30_000L;

    /** Least time between two authorized calls to one host. */
    private static final long ACCOUNT_GAP_MS = 250L;
    private static final int CACHE_ENTRIES = 64;
    private static final Pattern OPERATION = Pattern.compile("[A-Za-z][A-Za-z_]{0,39}");
    private static final Pattern NOT_NAME = Pattern.compile("[^a-z0-9]+");

    /** Host to the end of its rest or pause (ms). */
    private static final Map<String, Long> UNTIL = new HashMap<>();
    /** Host to failures in a row. */
    private static final Map<String, Integer> STREAK = new HashMap<>();
    /** Hosts whose rest comes from failures, not from a pause they asked for. */
    private static final HashSet<String> TROUBLED = new HashSet<>();
    /** Host to the earliest time of its next authorized call (ms). */
    private static final Map<String, Long> NEXT_ACCOUNT_CALL = new HashMap<>();

    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    private SourceRequestPolicy() {}

    /** One cached public answer. */
    public static final class Entry {
        public final long expires;
        public final String body;

        public Entry(long expires, String body) {
            this.expires = expires;
            this.body = body;
        }
    }

    /** Seconds the host must still rest; 0 when it is free. Rounded up, so 1 ms left gives 1. */
    public static synchronized int cooldown(String host) {
        Long until = UNTIL.get(host);
        long left = until == null ? 0 : until - System.currentTimeMillis();
        if (left <= 0) {
            UNTIL.remove(host);
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, (left + 999) / 1000);
    }

    /** Whether the host's rest comes from failures rather than a pause it asked for. */
    public static synchronized boolean troubled(String host) {
        return TROUBLED.contains(host);
    }

    /** Ms to wait before the next authorized call to the host; the call's turn is booked here. */
    public static synchronized long accountRequestDelay(String host) {
        long now = System.currentTimeMillis();
        Long next = NEXT_ACCOUNT_CALL.get(host);
        long at = next == null ? now : Math.max(now, next);
        NEXT_ACCOUNT_CALL.put(host, at + ACCOUNT_GAP_MS);
        return at - now;
    }

    /**
     * Retry-After as seconds: a number of seconds or an HTTP date. A missing or unreadable header
     * gives the fallback; a date already past gives 0.
     */
    public static int retryAfter(int fallbackSec, String header) {
        if (header == null) return fallbackSec;
        String value = header.trim();
        if (value.isEmpty()) return fallbackSec;
        try {
            long seconds = Long.parseLong(value);
            return seconds < 0 ? fallbackSec : (int) Math.min(Integer.MAX_VALUE, seconds);
        } catch (NumberFormatException notSeconds) {
            // Not a number; read it as an HTTP date.
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            long left = format.parse(value).getTime() - System.currentTimeMillis();
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (left + 999) / 1000));
        } catch (ParseException unreadable) {
            return fallbackSec;
        }
    }

    /** Records a pause the host asked for (HTTP 429 and the like). */
    public static synchronized void limited(int seconds, String host) {
        long now = System.currentTimeMillis();
        Long until = UNTIL.get(host);
        UNTIL.put(host, Math.max(until == null ? 0 : until, now + Math.max(0, seconds) * 1000L));
        TROUBLED.remove(host);
        LAST_TROUBLE.put(host, now);
    }

    /** Clears the host's failure streak. */
    public static synchronized void succeeded(String host) {
        STREAK.remove(host);
        TROUBLED.remove(host);
    }

    /** Counts a failure; true when this one rests the host (restAfter in a row, for restMs). */
    public static synchronized boolean failed(String host) {
        long now = System.currentTimeMillis();
        LAST_TROUBLE.put(host, now);
        Integer streak = STREAK.get(host);
        int count = streak == null ? 1 : streak + 1;
        if (count < restAfter) {
            STREAK.put(host, count);
            return false;
        }
        STREAK.remove(host);
        Long until = UNTIL.get(host);
        UNTIL.put(host, Math.max(until == null ? 0 : until, now + restMs));
        TROUBLED.add(host);
        return true;
    }

    /** A service label, service id or host as a telemetry key part: "Real-Debrid" gives "real_debrid". */
    public static String statName(String service) {
        if (service == null) return "other";
        for (ServiceId id : ServiceId.values()) {
            if (id.label.equals(service) || id.id.equals(service)) return id.id;
        }
        String name = NOT_NAME.matcher(service.toLowerCase(Locale.ROOT)).replaceAll("_");
        while (name.startsWith("_")) name = name.substring(1);
        while (name.endsWith("_")) name = name.substring(0, name.length() - 1);
        if (name.length() > 40) name = name.substring(0, 40);
        return name.isEmpty() ? "other" : name;
    }

    /** The last word-like part of a URL path, so ids and hashes never reach telemetry. */
    public static String operation(String path) {
        if (path == null) return "other";
        String[] parts = path.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (OPERATION.matcher(parts[i]).matches()) return parts[i];
        }
        return "other";
    }

    /** A coarse telemetry bucket for a wait in seconds. */
    public static String bucket(int seconds) {
        if (seconds <= 15) return "15s";
        if (seconds <= 60) return "1m";
        if (seconds <= 300) return "5m";
        if (seconds <= 900) return "15m";
        if (seconds <= 3600) return "1h";
        return "more";
    }

    /** User text for a host that is resting or asked for a pause. */
    public static String busy(int seconds, String service, boolean troubled) {
        String wait = seconds < 120 ? Math.max(1, seconds) + " s" : (seconds + 59) / 60 + " min";
        return service + (troubled ? " isn’t answering" : " is busy") + ". Try again in " + wait + ".";
    }

    /**
     * The base address for a named service: the signed Control "endpoints" table may move it to
     * another public https base ending in "/"; otherwise the fallback.
     */
    public static String endpoint(String name, String fallbackBase) {
        String steered = Control.section("endpoints").optString(name, "");
        String address = steered.endsWith("/") ? publicAddress(steered) : null;
        return address != null ? address : fallbackBase;
    }

    /** The User-Agent for a named use: the signed Control "agents" table may replace the fallback. */
    public static String agent(String name, String fallbackUA) {
        String steered = Control.section("agents").optString(name, "");
        return Scrapers.AGENT.matcher(steered).matches() ? steered : fallbackUA;
    }

    /**
     * The address in a normal form when it is https to a public host name, with no user info,
     * port, query or fragment; otherwise null. IP literals and local names are refused.
     */
    public static String publicAddress(String url) {
        if (url == null) return null;
        String text = url.trim();
        if (text.length() > 600 || !text.regionMatches(true, 0, "https://", 0, 8)) return null;
        try {
            URI uri = new URI(text);
            String host = uri.getHost();
            if (host == null || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            host = host.toLowerCase(Locale.ROOT);
            if (host.indexOf('.') <= 0 || host.endsWith(".") || host.startsWith("[")
                    || host.matches("[0-9.]+") || host.equals("localhost") || host.endsWith(".localhost")
                    || host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".internal")
                    || host.endsWith(".home.arpa")) return null;
            String path = uri.getRawPath();
            return "https://" + host + (path == null || path.isEmpty() ? "/" : path);
        } catch (URISyntaxException malformed) {
            return null;
        }
    }

    /** A cached public answer, or null when there is none or it expired. */
    public static synchronized String cached(String url) {
        Entry entry = CACHE.get(url);
        if (entry == null) return null;
        if (new SourceEnginePredicate(4, System.currentTimeMillis()).test(entry)) {
            CACHE.remove(url);
            return null;
        }
        return entry.body;
    }

    /** Keeps a public answer for cacheMs; 0 turns the cache off. The oldest entry goes at 64. */
    public static synchronized void cache(String url, String body) {
        long ms = cacheMs;
        if (ms <= 0 || body == null) return;
        long now = System.currentTimeMillis();
        CACHE.values().removeIf(new SourceEnginePredicate(4, now));
        CACHE.remove(url);
        if (CACHE.size() >= CACHE_ENTRIES) CACHE.remove(CACHE.keySet().iterator().next());
        CACHE.put(url, new Entry(now + ms, body));
    }
}
