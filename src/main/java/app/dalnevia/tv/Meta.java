/*
 * Loads, caches and reshapes catalog and title data into card objects built by card and details.
 * fetch is the core of this: it checks the shared LRU memory, then a disk file named by the SHA-1
 * of the path under dir, then runs one FetchCall per path shared through ASKING, keeping older
 * copies as stale fallbacks. The catalog, title, search and card methods build paths, call fetch
 * and map the raw metas into cards. Per-title card files are stored separately and refreshed in
 * the background on QUIET, with CARDS_DUE keeping one refresh per title. Person lookups and
 * suggestions query an IMDb suggestion endpoint and memoize their results in PEOPLE and FAILED,
 * while static outage state under the class lock pauses requests after repeated gateway or timeout
 * failures.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Meta {
    /**
     * Shared path-to-Cached store for parsed replies, capped at 6*1024*1024 size units, where each
     * entry is charged its text or file length. Every access in this class locks the cache object
     * itself.
     */
    public static final BitmapCache memory = new BitmapCache(6 * 1024 * 1024, 0);
    /**
     * Set by the first Meta constructor, so the memory trim is registered only once per process.
     */
    public static final AtomicBoolean TRIMMED = new AtomicBoolean();
    /**
     * PARALLEL serves person lookups, searches and credits, and ROWS serves card fetches; QUIET
     * runs background card refreshes one at a time.
     */
    public static final ThreadPoolExecutor PARALLEL = pool(3, "dalnevia-meta");
    public static final ThreadPoolExecutor ROWS = pool(3, "dalnevia-rows");
    public static final ThreadPoolExecutor QUIET = pool(1, "dalnevia-cards");
    /**
     * Person results and failure times, both keyed by folded name and both locked on themselves.
     */
    public static final LruCache<String, JSONObject> PEOPLE = new LruCache<>(120);
    public static final LruCache<String, Long> FAILED = new LruCache<>(120);
    public static final Pattern NOT_ALNUM = Pattern.compile("[^a-z0-9]");
    public static final Pattern IMAGE_SIZE = Pattern.compile("\\._V1_.*\\.(jpg|png)$");
    public static final Pattern HOURS = Pattern.compile("(\\d+)\\s*h");
    public static final Pattern MINUTES = Pattern.compile("(\\d+)\\s*min");
    public static final Pattern DIGITS = Pattern.compile("\\d+");
    public static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Holds type+imdb keys of cards whose refresh is already queued, so each stale card has at
     * most one refresh waiting.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> CARDS_DUE =
            ConcurrentHashMap.newKeySet();
    /**
     * In-flight fetch tasks by path; concurrent callers for the same path wait on a single
     * request.
     */
    public static final ConcurrentHashMap<String, FutureTask<Fetched>> ASKING =
            new ConcurrentHashMap<>();
    /**
     * Uptime until which background card refreshes and known-missing titles are not requested
     * again.
     */
    public static volatile long cardsRestUntil;
    /**
     * Ring of the last three outage-class failure times, the next slot to write, and the uptime at
     * which the current pause ends; all are guarded by the Meta class lock.
     */
    public static final long[] outageAt = new long[3];
    public static int outageNext;
    public static long outageUntil;
    private static final long OUTAGE_MS = 45_000;

    public final File dir;

    // Three gateway or timeout failures within a minute start a pause of OUTAGE_MS.
    public static void outageAnswer(String why, boolean ok) {
        long now = SystemClock.uptimeMillis();
        synchronized (Meta.class) {
            // Any success empties the ring, so the three failures must arrive without a success
            // between them.
            if (ok) { Arrays.fill(outageAt, 0); outageUntil = 0; return; }
            if (!why.equals("http502") && !why.equals("http503") && !why.equals("http504")
                    && !why.equals("timeout") && !why.equals("unreachable")) return;
            outageAt[outageNext] = now;
            outageNext = (outageNext + 1) % 3;
            long oldest = Long.MAX_VALUE;
            for (long t : outageAt) oldest = Math.min(oldest, t);
            // oldest > 0 requires all three slots to be filled. For example, failures at 10000,
            // 40000 and 65000 ms span 55000 <= 60000, so a pause runs until 110000; the now >=
            // outageUntil check keeps a running pause from being extended.
            if (oldest > 0 && now - oldest <= 60_000 && now >= outageUntil) {
                outageUntil = now + OUTAGE_MS;
                Telemetry.count("catalog.outageRest");
            }
        }
    }

    /**
     * Creating the cache directory is idempotent. Only the first instance registers the memory
     * trim in DalneviaApp.kept and queues its task on QUIET.
     */
    public Meta(Context context) {
        dir = new File(context.getCacheDir(), "meta-v2");
        dir.mkdirs();
        if (TRIMMED.compareAndSet(false, true)) {
            MetaTasks trim = new MetaTasks(0);
            DalneviaApp.kept.add(trim);
            QUIET.execute(new Ui.UiLambda1(13, this));
        }
    }

    /**
     * Milliseconds left in the first 20 seconds since the process started, floored at 0.
     * Background card refreshes sleep this long before starting.
     */
    public static long launchLeft() {
        return Math.max(0, 20_000 - (SystemClock.elapsedRealtime()
                - android.os.Process.getStartElapsedRealtime()));
    }

    /**
     * Builds a path such as catalog/movie/top/genre=Drama&skip=20.json, fetches it with the tuned
     * catalog cache age, and turns each meta into a card, dropping future releases and repeated
     * ids.
     */
    public JSONObject catalog(String type, String sort, String genre, int skip, boolean cacheOnly)
            throws JSONException {
        String catalogType = "series".equals(type) ? "series" : "movie";
        // Unknown sorts fall back to top, so the path always names one of three catalogs.
        if (!Arrays.asList("top", "year", "imdbRating").contains(sort)) sort = "top";
        ArrayList<String> extras = new ArrayList<>();
        if (genre != null && !genre.isEmpty()) extras.add("genre=" + android.net.Uri.encode(genre));
        if (skip > 0) extras.add("skip=" + skip);
        String path = "catalog/" + catalogType + "/" + sort
                + (extras.isEmpty() ? "" : "/" + String.join("&", extras)) + ".json";
        Fetched result = fetch(path,
                Control.tune("catalogCacheMs", 3L * 60 * 60_000, 10L * 60_000, 24L * 60 * 60_000),
                cacheOnly, true);
        JSONArray items = new JSONArray();
        JSONArray metas = result.json == null ? null : result.json.optJSONArray("metas");
        int count = metas == null ? 0 : metas.length();
        Set<String> seen = new HashSet<>();
        String today = today();
        for (int i = 0; i < count; i++) {
            JSONObject meta = metas.optJSONObject(i);
            if (meta == null) continue;
            String released = date(meta.optString("released"));
            // Dates compare as yyyy-MM-dd strings, so lexical order matches date order; entries
            // without a readable date are kept.
            if (!released.isEmpty() && released.compareTo(today) > 0) continue;
            JSONObject item = card(catalogType, meta);
            if (item != null && seen.add(item.getString("id"))) items.put(item);
        }
        // count is taken before filtering. A page of 20 or more gives the next skip, so skip 20
        // with 20 metas gives 40; fewer metas give -1.
        return new JSONObject().put("items", items).put("next", count >= 20 ? skip + count : -1)
                .put("stale", result.stale).put("cached", result.fromCache);
    }

    /**
     * Fetches a title's meta with the given maximum age, builds its card, and mirrors the card to
     * a per-title file; an empty {} file marks a title confirmed missing.
     */
    public JSONObject newCard(String type, long maxAgeMs, String imdb)
            throws IOException, JSONException {
        if (!CatalogItem.IMDB_ID.matcher(imdb).matches())
            throw new IOException("This title has no IMDb identifier.");
        File file = cardFile(type, imdb);
        // A two-byte file is the {} marker written in the catch below.
        boolean confirmed404 = file.length() == 2;
        if (confirmed404) {
            // While the rest window runs, known-missing titles fail at once; outside it they are
            // retried with a one-day maximum age.
            if (SystemClock.uptimeMillis() < cardsRestUntil)
                throw new IOException("Details are unavailable for this title.");
            maxAgeMs = 24L * 60 * 60_000;
        }
        Fetched result = null;
        try {
            result = fetch("meta/" + type + "/" + imdb + ".json", maxAgeMs, false, false);
            // A stale result means the network failed and an older copy was used, so card
            // refreshes rest for ten minutes.
            if (result.stale)
                cardsRestUntil = SystemClock.uptimeMillis() + 10L * 60_000;
            JSONObject card = details(result, type, false);
            // Stale cards are not written, so the file's modification time still shows the last
            // fresh fetch, which keptCard uses as the card's age.
            if (!result.stale) write(file, card.toString());
            return card;
        } catch (IOException error) {
            // The {} marker is written only for a missing title (no meta, no card, or a 404), only
            // over an absent or marker file so a good card is never replaced, and never when a
            // stale copy was involved.
            if (("Details are unavailable for this title.".equals(error.getMessage())
                    || why(error).equals("http404")) && file.length() <= 2
                    && (result == null || !result.stale)) write(file, "{}");
            throw error;
        }
    }

    /**
     * Reads the saved card file without using the network; it returns null when the file is
     * missing or unreadable, so callers fall back to a fetch.
     */
    public JSONObject keptCard(String type, String imdb) {
        if (!CatalogItem.IMDB_ID.matcher(imdb).matches()) return null;
        File file = cardFile(type, imdb);
        long age = System.currentTimeMillis() - file.lastModified();
        JSONObject card;
        try {
            card = new JSONObject(read(new FileInputStream(file)));
        } catch (Exception ignored) {
            return null;
        }
        // The {} marker is honored for one day, after which null sends callers back to the
        // network; a negative age rejects it as well.
        if (card.length() == 0) return age >= 0 && age < 24L * 60 * 60_000 ? card : null;
        long fresh = Control.tune("cardCacheMs", 7L * 24 * 60 * 60_000,
                60L * 60_000, 14L * 24 * 60 * 60_000);
        // An old or future-dated card is still returned, but a refresh is queued on QUIET;
        // CARDS_DUE.add keeps this to one waiting refresh per title.
        if (age < 0 || age >= fresh) {
            String due = type + imdb;
            if (CARDS_DUE.add(due)) QUIET.execute(new MetaActions(this, type, imdb, due, 0));
        }
        return card;
    }

    public File cardFile(String type, String imdb) {
        return new File(dir, "card-" + type + "-" + imdb + ".json");
    }

    /**
     * Turns up to limit title entries into cards in input order. Saved cards are used at once, the
     * others are fetched on ROWS, and every wait shares one 45-second deadline.
     */
    public JSONArray cardsFor(JSONArray titles, int limit) {
        ArrayList<Future<JSONObject>> pending = new ArrayList<>();
        // Records each future's index into titles, since null entries that are skipped make the
        // two lists diverge.
        ArrayList<Integer> sourceIndexes = new ArrayList<>();
        for (int i = 0; i < titles.length() && pending.size() < limit; i++) {
            JSONObject source = titles.optJSONObject(i);
            if (source == null) continue;
            String type = "series".equals(source.optString("type")) ? "series" : "movie";
            String imdb = source.optString("imdb");
            JSONObject kept = keptCard(type, imdb);
            pending.add(kept != null ? CompletableFuture.completedFuture(kept)
                    : ROWS.submit(new CardCall(this, type, imdb)));
            sourceIndexes.add(i);
        }
        JSONArray cards = new JSONArray();
        String today = today();
        long deadline = SystemClock.uptimeMillis() + 45_000;
        for (int i = 0; i < pending.size(); i++) {
            try {
                JSONObject card = answer(pending.get(i), deadline);
                // Failed or timed-out fetches (null) and empty marker cards are dropped.
                if (card == null || card.length() == 0) continue;
                if (!card.optString("released").isEmpty()
                        && card.optString("released").compareTo(today) > 0) continue;
                JSONObject source = titles.optJSONObject(sourceIndexes.get(i));
                if (source != null && source.has("role"))
                    card.put("role", source.optString("role"));
                if (source != null && source.has("home"))
                    card.put("home", source.optString("home"));
                cards.put(card);
            } catch (InterruptedException alreadyMarked) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {
            }
        }
        return cards;
    }

    /**
     * Prefers the saved card and fetches with a fourteen-day maximum age only when there is none;
     * a {} marker becomes the same missing-title error that newCard throws.
     */
    public JSONObject cardFor(String type, String imdb) throws IOException, JSONException {
        String known = "series".equals(type) ? "series" : "movie";
        JSONObject card = keptCard(known, imdb);
        if (card == null) return newCard(known, 14L * 24 * 60 * 60_000, imdb);
        if (card.length() == 0)
            throw new IOException("Details are unavailable for this title.");
        return card;
    }

    /**
     * Fetches the full meta with the tuned title cache age and builds details with seasons; unlike
     * newCard, it keeps the reply in memory.
     */
    public JSONObject title(String type, String imdb) throws IOException, JSONException {
        if (!CatalogItem.IMDB_ID.matcher(imdb).matches())
            throw new IOException("This title has no IMDb identifier.");
        String kind = "series".equals(type) ? "series" : "movie";
        Fetched result = fetch("meta/" + kind + "/" + imdb + ".json",
                Control.tune("titleCacheMs", 6L * 60 * 60_000, 10L * 60_000,
                        48L * 60 * 60_000), false, true);
        return details(result, kind, true);
    }

    /**
     * Builds a card from result.json.meta and adds writer, cast and text fields. For series with
     * addHome, it also groups the videos into seasons of normalized episode objects.
     */
    public static JSONObject details(Fetched result, String type, boolean addHome)
            throws IOException, JSONException {
        JSONObject payload = result.json == null ? null
                : (JSONObject) result.json.optJSONObject("meta");
        if (payload == null)
            throw new IOException("Details are unavailable for this title.");
        JSONObject item = card(type, payload);
        if (item == null) throw new IOException("Details are unavailable for this title.");
        item.put("writer", list(6, payload.opt("writer")))
                .put("cast", list(12, payload.opt("cast")))
                .put("awards", text(payload.optString("awards")))
                .put("country", text(payload.optString("country")))
                .put("status", text(payload.optString("status")))
                .put("releaseInfo", text(payload.optString("releaseInfo")));
        if (addHome && type.equals("series")) {
            JSONArray videos = payload.optJSONArray("videos");
            // Reverse order lists the highest season number first, so Specials (season 0) come
            // last.
            Map<Integer, JSONArray> seasons = new TreeMap<>(Comparator.reverseOrder());
            String today = today();
            String series = item.getString("imdb");
            long now = System.currentTimeMillis();
            java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm", Locale.US);
            stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; videos != null && i < videos.length(); i++) {
                JSONObject episode = videos.optJSONObject(i);
                if (episode == null) continue;
                int seasonNumber = episode.optInt("season", -1);
                int episodeNumber = episode.optInt("episode", episode.optInt("number", -1));
                // Videos lacking a season, or lacking both episode and number, are skipped.
                if (seasonNumber < 0 || episodeNumber < 0) continue;
                String stamp0 = episode.optString("released", episode.optString("firstAired"));
                String airDate = date(stamp0), wireDate = airDate;
                // Times before 08:00 UTC, midnight aside, count for the previous day.
                if (!airDate.isEmpty() && stamp0.length() >= 16 && stamp0.charAt(10) == 'T') {
                    int hour, minutes;
                    try {
                        hour = Integer.parseInt(stamp0.substring(11, 13));
                        minutes = Integer.parseInt(stamp0.substring(14, 16));
                    } catch (NumberFormatException unreadable) {
                        // an unreadable time leaves the date as it is
                        hour = 0;
                        minutes = 0;
                    }
                    // For example, 2024-03-10T03:00 adds an airDate of 2024-03-09, while released
                    // stays 2024-03-10 and is what the aired check uses.
                    if (!(hour == 0 && minutes == 0) && hour < 8) {
                        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
                                Locale.US);
                        // clear drops the current time so that only the parsed date is set;
                        // Calendar handles month and year borders, so 2024-03-01 steps back to
                        // 2024-02-29.
                        day.clear();
                        day.set(Integer.parseInt(airDate.substring(0, 4)),
                                Integer.parseInt(airDate.substring(5, 7)) - 1,
                                Integer.parseInt(airDate.substring(8, 10)));
                        day.add(Calendar.DATE, -1);
                        wireDate = String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
                                day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
                    }
                }
                String episodeTitle = text(episode.optString("name", episode.optString("title")));
                // An episode dated today or earlier has aired. A later date with an explicit time
                // other than 00:00 counts as aired once that UTC time has passed.
                boolean aired = !airDate.isEmpty() && airDate.compareTo(today) <= 0;
                if (!aired && !airDate.isEmpty() && stamp0.length() >= 16
                        && stamp0.charAt(10) == 'T' && !stamp0.startsWith("00:00", 11))
                    try {
                        aired = stamp.parse(stamp0.substring(0, 16)).getTime() <= now;
                    } catch (Exception ignored) {
                    }
                // An episode without its own runtime shows the series runtime, while
                // episodeRuntime keeps 0.
                int runtime = minutes(episode.optString("runtime"));
                JSONObject standard = new JSONObject()
                        .put("id", "episode:" + series + ":" + seasonNumber + ":" + episodeNumber)
                        .put("type", "episode").put("imdb", series)
                        .put("seriesId", item.getString("id"))
                        .put("show", item.getString("title"))
                        .put("season", seasonNumber).put("episode", episodeNumber)
                        .put("title", episodeTitle.isEmpty() ? "Episode " + episodeNumber
                                : episodeTitle)
                        .put("description", text(episode.optString("overview",
                                episode.optString("description"))))
                        .put("still", https(episode.optString("thumbnail")))
                        .put("released", airDate).put("aired", aired)
                        .put("rating", text(episode.optString("rating")))
                        .put("runtime", runtime > 0 ? runtime : item.optInt("runtime"))
                        .put("episodeRuntime", runtime)
                        .put("poster", item.optString("poster"))
                        .put("backdrop", item.optString("backdrop"))
                        .put("logo", item.optString("logo"))
                        .put("year", item.optString("year"));
                // airDate is set only when the early-morning rule moved the date.
                if (!wireDate.equals(airDate)) standard.put("airDate", wireDate);
                JSONArray grouped = seasons.computeIfAbsent(seasonNumber, number -> new JSONArray());
                grouped.put(standard);
            }
            boolean[] daily = {false};
            // Any numbered season with more than 100 episodes marks every episode in every season
            // as daily.
            for (Map.Entry<Integer, JSONArray> entry : seasons.entrySet())
                if (entry.getKey() > 0 && entry.getValue().length() > 100) daily[0] = true;
            JSONArray output = new JSONArray();
            for (Map.Entry<Integer, JSONArray> entry : seasons.entrySet()) {
                ArrayList<JSONObject> episodes = new ArrayList<>();
                for (int i = 0; i < entry.getValue().length(); i++) {
                    JSONObject episode = entry.getValue().getJSONObject(i);
                    episodes.add(daily[0] ? episode.put("daily", true) : episode);
                }
                // Episodes are sorted by number within each season, whatever order the videos
                // arrived in.
                episodes.sort(Comparator.comparingInt(episode -> episode.optInt("episode")));
                boolean released = false;
                for (JSONObject episode : episodes) released |= episode.optBoolean("aired");
                // Specials are left out until one of their episodes has aired, whereas numbered
                // seasons are always listed.
                if (!released && entry.getKey() == 0) continue;
                output.put(new JSONObject().put("number", entry.getKey())
                        .put("title", entry.getKey() == 0 ? "Specials"
                                : "Season " + entry.getKey())
                        .put("episodes", new JSONArray(episodes)));
            }
            item.put("seasons", output);
        }
        return item;
    }

    /**
     * Looks up the first 12 names at most on PARALLEL, with failure memory on and a shared
     * 20-second deadline. Each found person is copied before the queried name is put on it, so the
     * entry cached in PEOPLE stays unchanged.
     */
    public JSONArray people(JSONArray names) {
        ArrayList<Future<JSONObject>> people = new ArrayList<>();
        for (int i = 0; i < names.length() && i < 12; i++)
            people.add(PARALLEL.submit(new MetaCall(this, names.optString(i), 0)));
        JSONArray output = new JSONArray();
        long deadline = SystemClock.uptimeMillis() + 20_000;
        for (int i = 0; i < people.size(); i++) {
            try {
                JSONObject person = answer(people.get(i), deadline);
                if (person != null)
                    output.put(new JSONObject(person.toString()).put("name", names.optString(i)));
            } catch (Exception ignored) {
            }
        }
        return output;
    }

    /**
     * Works like lookUp without failure memory, except that a failed lookup yields a bare entry
     * named by the trimmed query instead of null.
     */
    public static JSONObject person(String query) throws JSONException {
        JSONObject person = lookUp(query, false);
        return person == null ? new JSONObject().put("name", query.trim()).put("id", "")
                .put("image", "").put("knownFor", "") : person;
    }

    /**
     * Resolves a name to a person entry. A PEOPLE hit returns at once, and a failure under two
     * minutes old returns null when useFailureMemory is set; otherwise the suggestion endpoint is
     * queried and a suggestion is accepted only if its id starts with nm and its folded label
     * equals the folded name.
     */
    public static JSONObject lookUp(String value, boolean useFailureMemory) throws JSONException {
        String name = value == null ? "" : value.trim();
        JSONObject answer = new JSONObject().put("name", name).put("id", "").put("image", "")
                .put("knownFor", "");
        // An empty name returns the blank entry without caching anything.
        if (name.isEmpty()) return answer;
        String key = folded(name);
        synchronized (PEOPLE) {
            JSONObject known = PEOPLE.get(key);
            if (known != null) return known;
        }
        if (useFailureMemory) {
            synchronized (FAILED) {
                Long failedAt = FAILED.get(key);
                if (failedAt != null && System.currentTimeMillis() - failedAt < 120_000) return null;
            }
        }
        try {
            String clean = name.toLowerCase(Locale.US);
            String endpoint = SourceRequestPolicy.endpoint("imdbSuggest",
                    "https://v3.sg.media-imdb.com/suggestion/");
            // The path is the first letter of the lowercased name followed by the whole name, each
            // URI-encoded; for example, the query ab requests a/ab.json.
            String url = endpoint + android.net.Uri.encode(clean.substring(0, 1)) + "/"
                    + android.net.Uri.encode(clean) + ".json";
            JSONObject payload;
            try {
                payload = new JSONObject(getText(8_000, url));
            } catch (JSONException error) {
                throw new IOException("The catalog returned an unreadable response.");
            }
            JSONArray suggestions = payload.optJSONArray("d");
            JSONObject best = null;
            for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
                JSONObject candidate = suggestions.optJSONObject(i);
                if (candidate == null || !candidate.optString("id").startsWith("nm") ||
                        !folded(candidate.optString("l")).equals(key)) continue;
                // Among the matches, the first one with known-for text wins and ends the loop; if
                // none has it, the first match is kept.
                if (best == null || best.optString("s").isEmpty() && !candidate.optString("s").isEmpty()) best = candidate;
                if (!candidate.optString("s").isEmpty()) break;
            }
            if (best != null) {
                JSONObject image = best.optJSONObject("i");
                answer.put("id", best.optString("id"))
                        .put("name", best.optString("l", name))
                        .put("image", avatar(image == null ? "" : https(image.optString("imageUrl"))))
                        .put("knownFor", text(best.optString("s")));
            }
            // A reply with no match is still cached, as a blank entry under the queried name, so
            // the same name is not requested again.
            synchronized (PEOPLE) {
                PEOPLE.put(key, answer);
            }
            return answer;
        } catch (Exception ignored) {
            // Network and parse failures are timestamped so that the two-minute failure window can
            // skip this name.
            synchronized (FAILED) {
                FAILED.put(key, System.currentTimeMillis());
            }
            return null;
        }
    }

    /**
     * Sorts suggestions for a query into movies, series and people. Any failure, including an
     * empty query making substring throw, leaves all three lists empty.
     */
    public static JSONObject suggest(String value) throws JSONException {
        JSONArray movies = new JSONArray(), series = new JSONArray(), people = new JSONArray();
        String query = value.trim();
        try {
            String lower = query.toLowerCase(Locale.US);
            String endpoint = SourceRequestPolicy.endpoint("imdbSuggest",
                    "https://v3.sg.media-imdb.com/suggestion/");
            String url = endpoint + android.net.Uri.encode(lower.substring(0, 1)) + "/"
                    + android.net.Uri.encode(lower) + ".json";
            JSONObject payload;
            try {
                payload = new JSONObject(getText(8_000, url));
            } catch (JSONException error) {
                throw new IOException("The catalog returned an unreadable response.");
            }
            JSONArray suggestions = payload.optJSONArray("d");
            int nextYear = Calendar.getInstance().get(Calendar.YEAR);
            String exact = folded(query);
            for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
                JSONObject candidate = suggestions.optJSONObject(i);
                if (candidate == null) continue;
                String id = candidate.optString("id");
                String kind = candidate.optString("qid");
                if (id.startsWith("nm")) {
                    JSONObject picture = candidate.optJSONObject("i");
                    String image = picture == null ? "" : https(picture.optString("imageUrl"));
                    // A person is kept only with an https picture and a folded label that contains
                    // the folded query.
                    if (!image.isEmpty() && folded(candidate.optString("l")).contains(exact))
                        people.put(new JSONObject().put("id", id).put("name", candidate.optString("l"))
                                .put("image", avatar(image))
                                .put("knownFor", text(candidate.optString("s"))));
                    continue;
                }
                boolean programme = kind.equals("tvSeries") || kind.equals("tvMiniSeries");
                // tvSeries and tvMiniSeries become series, and movie and tvMovie become movies;
                // other kinds, ids that are not IMDb title ids, and years later than the current
                // calendar year are skipped.
                if (!CatalogItem.IMDB_ID.matcher(id).matches() || !programme
                        && !kind.equals("movie") && !kind.equals("tvMovie")
                        || candidate.optInt("y") > nextYear) continue;
                JSONObject picture = candidate.optJSONObject("i");
                // The card carries most of the keys that card produces (released is absent), left
                // blank or empty where the suggestion has no data.
                JSONObject card = new JSONObject()
                        .put("id", (programme ? "series:" : "movie:") + id)
                        .put("type", programme ? "series" : "movie").put("imdb", id)
                        .put("title", candidate.optString("l"))
                        .put("year", candidate.optInt("y") > 0 ? Integer.toString(candidate.optInt("y")) : "")
                        .put("poster", picture == null ? "" : avatar(https(picture.optString("imageUrl"))))
                        .put("backdrop", "").put("logo", "").put("rating", "")
                        .put("genres", new JSONArray()).put("runtime", 0)
                        .put("description", text(candidate.optString("s")))
                        .put("cast", new JSONArray()).put("director", new JSONArray());
                (programme ? series : movies).put(card);
            }
        } catch (Exception ignored) {
        }
        return new JSONObject().put("movies", movies).put("series", series).put("people", people);
    }

    /**
     * The movie search runs on PARALLEL while this thread runs the series search, and then it
     * waits for the movies.
     */
    public JSONObject search(String value) throws InterruptedException, ExecutionException, JSONException {
        String query = value.trim();
        Future<JSONArray> movies = PARALLEL.submit(new MetaCall(this, query, 2));
        JSONArray series = searchKind("series", query);
        return new JSONObject().put("movies", movies.get()).put("series", series);
    }

    /**
     * Runs the movie and series credit searches side by side on PARALLEL and waits for both.
     */
    public JSONObject credits(String value) throws InterruptedException, ExecutionException, JSONException {
        String name = value.trim();
        Future<JSONArray> movies = PARALLEL.submit(new MetaCall(this, name, 3));
        Future<JSONArray> series = PARALLEL.submit(new MetaCall(this, name, 1));
        return new JSONObject().put("movies", movies.get()).put("series", series.get());
    }

    /**
     * True when a director or cast value, given as an array or a comma-separated string, holds a
     * name whose folded form equals key.
     */
    public static boolean credited(Object value, String key) {
        JSONArray people = value instanceof JSONArray ? (JSONArray) value : null;
        if (people == null && value instanceof String)
            people = new JSONArray(Arrays.asList(((String) value).split(",")));
        for (int i = 0; people != null && i < people.length(); i++)
            if (folded(people.optString(i)).equals(key)) return true;
        return false;
    }

    /**
     * Strips every character outside a-z and 0-9 from RatingsText.fold's result; names with equal
     * results are treated as the same person throughout this class.
     */
    public static String folded(String value) {
        return NOT_ALNUM.matcher(RatingsText.fold(value)).replaceAll("");
    }

    /**
     * Keeps the first ten characters when they match yyyy-MM-dd, so 2024-05-01T00:00:00Z gives
     * 2024-05-01; anything else gives an empty string.
     */
    public static String date(String value) {
        return value != null && value.length() >= 10 && DAY.matcher(value).region(0, 10).matches()
                ? value.substring(0, 10) : "";
    }

    /**
     * Parses "1h 30min" to 60 + 30 = 90 and a bare "95" to 95; text with neither pattern nor plain
     * digits gives 0.
     */
    public static int minutes(String value) {
        int total = 0;
        if (value == null || value.isEmpty()) return 0;
        Matcher hours = HOURS.matcher(value), minutes = MINUTES.matcher(value);
        if (hours.find()) total += Integer.parseInt(hours.group(1)) * 60;
        if (minutes.find()) total += Integer.parseInt(minutes.group(1));
        if (total == 0 && DIGITS.matcher(value.trim()).matches()) total = Integer.parseInt(value.trim());
        return total;
    }

    /**
     * Collects up to limit non-empty names, either from an array (objects contribute their name
     * field) or from a comma-separated string; JSON nulls become "null", which text turns empty
     * and drops.
     */
    public static JSONArray list(int limit, Object value) {
        JSONArray output = new JSONArray();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length() && output.length() < limit; i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) item = ((JSONObject) item).optString("name");
                String text = text(String.valueOf(item));
                if (!text.isEmpty()) output.put(text);
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            for (String part : ((String) value).split(","))
                if (output.length() < limit && !part.trim().isEmpty()) output.put(part.trim());
        }
        return output;
    }

    /**
     * Trims the value and maps null and the literal "null" to an empty string. A replacement
     * character between two letters becomes a right single quote.
     */
    public static String text(String value) {
        if (value == null || value.equals("null")) return "";
        value = value.trim();
        return value.indexOf('\ufffd') < 0 ? value : LOST_APOSTROPHE.matcher(value).replaceAll("’");
    }

    public static final Pattern LOST_APOSTROPHE = Pattern.compile("(?<=\\p{L})\ufffd(?=\\p{L})");

    /**
     * Keeps only https URLs; anything else, including http, becomes empty.
     */
    public static String https(String value) {
        return value != null && value.startsWith("https://") ? value : "";
    }

    /**
     * Replaces everything from ._V1_ to the extension with ._V1_QL75_UX400_ and the same
     * extension; URLs without ._V1_ pass through unchanged.
     */
    public static String avatar(String url) {
        return url.contains("._V1_")
                ? IMAGE_SIZE.matcher(url).replaceAll("._V1_QL75_UX400_.$1") : url;
    }

    /**
     * Today's date as yyyy-MM-dd in the device's default time zone, compared as a string against
     * released dates.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Searches one catalog type by text with the tuned search cache age and maps each result to a
     * card; any failure yields an empty array.
     */
    public JSONArray searchKind(String type, String query) {
        JSONArray output = new JSONArray();
        try {
            JSONObject payload = fetch("catalog/" + type + "/top/search="
                    + android.net.Uri.encode(query) + ".json",
                    Control.tune("searchCacheMs", 30L * 60_000, 60_000, 6L * 60 * 60_000),
                    false, true).json;
            JSONArray metas = payload == null ? null : payload.optJSONArray("metas");
            for (int i = 0; metas != null && i < metas.length(); i++) {
                JSONObject item = card(type, metas.optJSONObject(i));
                if (item != null) output.put(item);
            }
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * Searches one type by a person's name and keeps results crediting that name, with director
     * taking precedence over cast, and skips future releases.
     */
    public JSONArray creditsKind(String type, String query) {
        ArrayList<JSONObject> cards = new ArrayList<>();
        String key = folded(query);
        try {
            JSONObject payload = fetch("catalog/" + type + "/top/search="
                    + android.net.Uri.encode(query) + ".json", 6L * 60 * 60_000, false, true).json;
            JSONArray metas = payload == null ? null : payload.optJSONArray("metas");
            String today = today();
            for (int i = 0; metas != null && i < metas.length(); i++) {
                JSONObject meta = metas.optJSONObject(i);
                if (meta == null) continue;
                String role = credited(meta.opt("director"), key) ? "Director"
                        : credited(meta.opt("cast"), key) ? "Cast" : "";
                if (role.isEmpty()) continue;
                String released = date(meta.optString("released"));
                if (!released.isEmpty() && released.compareTo(today) > 0) continue;
                JSONObject item = card(type, meta);
                if (item != null) cards.add(item.put("role", role));
            }
        } catch (Exception ignored) {
        }
        // Sorts by release date ascending, with empty dates first, and then puts unrated cards
        // before rated ones within the same date.
        cards.sort(Comparator.comparing((JSONObject item) -> item.optString("released"))
                .thenComparingInt(item -> item.optDouble("rating", 0) > 0 ? 1 : 0));
        return new JSONArray(cards);
    }

    /** A film's release facts {released, theatrical, streaming} from IMDb, or null when unknown. */
    public static JSONObject release(String imdb) {
        try {
            JSONObject film = Imdb.title(imdb);
            if (film != null) return new JSONObject()
                    .put("released", film.optString("released"))
                    .put("theatrical", film.optString("theatrical"))
                    .put("streaming", film.optString("streaming"));
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Maps one raw meta to a card, or returns null when it lacks a valid IMDb id (from imdb_id,
     * else id) or a name.
     */
    public static JSONObject card(String type, JSONObject meta) throws JSONException {
        if (meta == null) return null;
        String imdb = meta.optString("imdb_id", meta.optString("id"));
        if (!CatalogItem.IMDB_ID.matcher(imdb).matches()) return null;
        String name = text(meta.optString("name"));
        if (name.isEmpty()) return null;
        JSONObject item = new JSONObject().put("id", type + ":" + imdb)
                .put("type", type).put("imdb", imdb).put("title", name);
        String releaseInfo = text(meta.optString("releaseInfo"));
        // releaseInfo wins, with hyphens turned into en dashes so 2010-2015 becomes 2010–2015.
        // Otherwise year is cut to at most 9 characters, and years shorter than 4 characters
        // become empty.
        String year = !releaseInfo.isEmpty() ? releaseInfo.replace("-", "–")
                : text(meta.optString("year")).length() >= 4
                ? text(meta.optString("year")).substring(0, Math.min(text(meta.optString("year")).length(), 9))
                : "";
        item.put("year", year)
                .put("poster", https(meta.optString("poster")))
                .put("backdrop", https(meta.optString("background")))
                .put("logo", https(meta.optString("logo")));
        double rating = meta.optDouble("imdbRating", 0);
        // A rating of 8 prints as 8.0; zero, missing or non-finite ratings give an empty string.
        item.put("rating", Double.isFinite(rating) && rating > 0
                ? String.format(Locale.US, "%.1f", rating) : "");
        item.put("genres", list(4, meta.has("genres") ? meta.opt("genres") : meta.opt("genre")))
                .put("runtime", minutes(meta.optString("runtime")))
                .put("description", text(meta.optString("description")))
                .put("released", date(meta.optString("released")))
                .put("cast", list(4, meta.opt("cast")))
                .put("director", list(3, meta.opt("director")));
        return item;
    }

    /**
     * Fetches a URL as text with retries. Timeouts, unknown hosts, socket, protocol and EOF errors
     * get one retry, while overloaded status errors get up to three, after waits of 800, 2000 and
     * 4000 ms.
     */
    public static String getText(int timeoutMs, String url) throws IOException {
        String userAgent = SourceRequestPolicy.agent("app", "DALNEVIA/2.8.6 (Android TV; non-commercial)");
        int delayMs = timeoutMs;
        for (int attempt = 0; ; attempt++) {
            try {
                return BrewData.once(delayMs, url, userAgent);
            } catch (IOException error) {
                boolean timeout = error instanceof SocketTimeoutException
                        || error instanceof UnknownHostException,
                        overloaded = error instanceof CatalogHttp.Status
                                && ((CatalogHttp.Status) error).retryNow,
                        retriable = timeout || overloaded
                                || error instanceof SocketException
                                || error instanceof ProtocolException
                                || error instanceof EOFException;
                if (attempt + 1 >= (overloaded ? 4 : 2) || !retriable
                        || Thread.currentThread().isInterrupted()) {
                    // Only timeouts and DNS failures are wrapped; keeping the cause lets why
                    // report them as timeout or dns.
                    if (timeout) throw new IOException(
                            "The catalog could not be reached. Check your internet connection.",
                            error);
                    throw error;
                }
                // A retry after a timeout waits at most 6 seconds, so a 15000 ms limit retries
                // with 6000.
                if (timeout) delayMs = Math.min(timeoutMs, 6_000);
                if (overloaded) try {
                    Thread.sleep(attempt == 0 ? 800 : attempt == 1 ? 2_000 : 4_000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // An interrupted back-off becomes InterruptedIOException, which fetch and
                    // FetchCall treat as a cancel rather than a service failure.
                    throw new InterruptedIOException("Request interrupted.");
                }
            }
        }
    }

    // Telemetry label for a catalog path, e.g. "meta.series" or "movie.top.genre.deeper".
    public static String part(String path) {
        String[] parts = path.split("/");
        if (path.startsWith("meta/")) return "meta." + (parts.length > 1 ? parts[1] : "");
        if (parts.length < 3) return "catalog";
        String name = parts[2].endsWith(".json")
                ? parts[2].substring(0, parts[2].length() - 5) : parts[2];
        String extra = parts.length > 3 ? parts[3] : "";
        // For catalog/movie/top/genre=Drama&skip=20.json this gives movie.top.genre.deeper; skip=0
        // adds nothing.
        return parts[1] + "." + name + (extra.contains("genre=") ? ".genre" : "")
                + (extra.matches(".*skip=[1-9].*") ? ".deeper" : "");
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, failing as soon as more than 25165824 bytes
     * have been buffered.
     */
    public static String read(FileInputStream stream) throws IOException {
        try (FileInputStream input = stream;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                if (output.size() > 25165824)
                    throw new IOException("Catalog response was too large.");
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Wraps Imdb.searchNames results as a people array, which is empty when the search fails.
     */
    public static JSONObject searchPeople(String query) {
        JSONArray people;
        try {
            people = Imdb.searchNames(query.trim());
        } catch (Exception error) {
            people = new JSONArray();
        }
        try {
            return new JSONObject().put("people", people);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Waits on a future until a shared uptime deadline, so a passed deadline means a zero wait. A
     * late future is cancelled without interrupting its thread and yields null.
     */
    public static JSONObject answer(Future<?> future, long deadline)
            throws InterruptedException, ExecutionException {
        try {
            return (JSONObject) future.get(Math.max(0, deadline - SystemClock.uptimeMillis()),
                    TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            future.cancel(false);
            return null;
        }
    }

    /**
     * Fixed-size pool with an unbounded queue; its threads, core ones included, exit after 30 idle
     * seconds.
     */
    public static ThreadPoolExecutor pool(int threads, String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), DalneviaApp.quiet(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // Memory copy, then disk copy, then one shared network request per path.
    public Fetched fetch(String path, long maxAgeMs, boolean cacheOnly,
            boolean rememberInMemory) {
        try {
            Fetched result = new Fetched();
            long now = System.currentTimeMillis();
            Cached memoryCopy;
            synchronized (memory) {
                memoryCopy = (Cached) memory.get(path);
            }
            // A memory copy younger than maxAgeMs answers at once; its at is the request time or
            // the time the file was written.
            if (memoryCopy != null && now - memoryCopy.at < maxAgeMs) {
                result.json = memoryCopy.value;
                result.fromCache = true;
                return result;
            }
            File file;
            try {
                // The file name is the 40-character lowercase hex SHA-1 of the path, so any path
                // maps to a fixed-length, file-safe name.
                byte[] hash = MessageDigest.getInstance("SHA-1")
                        .digest(path.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    hex.append(Character.forDigit((b >> 4) & 15, 16));
                    hex.append(Character.forDigit(b & 15, 16));
                }
                file = new File(dir, hex + ".json");
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            boolean haveFresh = file.isFile();
            long freshAgeMs = haveFresh ? now - file.lastModified() : Long.MAX_VALUE;
            JSONObject copy = null;
            // Files older than 14 days are not read, so they can neither answer nor serve as a
            // stale fallback.
            if (haveFresh && freshAgeMs < 14L * 24 * 60 * 60_000) try {
                copy = new JSONObject(read(new FileInputStream(file)));
            } catch (Exception unreadable) {
            }
            // A disk copy younger than maxAgeMs answers and is promoted to memory with the file's
            // time, so its age in memory matches its age on disk.
            if (copy != null && freshAgeMs < maxAgeMs) {
                if (rememberInMemory) {
                    synchronized (memory) {
                        if (file.length() <= memory.maxSize())
                            memory.put(path, new Cached(copy, file.lastModified(),
                                    (int) file.length()));
                    }
                }
                result.json = copy;
                result.fromCache = true;
                return result;
            }
            // Otherwise the newer of the two expired copies, each under 14 days old, becomes the
            // stale fallback; a memory copy from 5 minutes ago beats a file written an hour ago.
            if (memoryCopy != null && now - memoryCopy.at < 14L * 24 * 60 * 60_000)
                if (copy == null || memoryCopy.at > now - freshAgeMs)
                    copy = memoryCopy.value;
            // cacheOnly never goes to the network: it returns the fallback marked stale, or a
            // result whose json is null.
            if (cacheOnly) {
                result.json = copy;
                result.stale = copy != null;
                result.fromCache = copy != null;
                return result;
            }
            for (;;) {
                JSONObject staleCopy = copy;
                FutureTask<Fetched> task = new FutureTask<>(new FetchCall(this, path, file,
                        staleCopy, rememberInMemory));
                // The first caller for a path runs the task on its own thread and removes it
                // afterwards; later callers join that task and share its result or failure.
                FutureTask<Fetched> current = ASKING.putIfAbsent(path, task);
                if (current == null) {
                    try { task.run(); }
                    finally { ASKING.remove(path, task); }
                }
                if (current != null) task = current;
                try {
                    return task.get();
                } catch (ExecutionException failure) {
                    // An interrupted joined task failed for another caller, so this caller drops
                    // that entry and loops to start its own request.
                    if (current != null && failure.getCause() instanceof InterruptedIOException)
                        ASKING.remove(path, task);
                    else throw failure.getCause() instanceof Exception
                            ? (Exception) failure.getCause() : failure;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions such as IOException escape even though fetch
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps a failure to a short code. An "HTTP NNN" message gives httpNNN and the cause gives dns
     * or timeout; message text gives unreachable, unreadable or tooLarge; anything else gives the
     * exception's simple class name.
     */
    public static String why(Exception error) {
        String message = String.valueOf(error.getMessage());
        Matcher status = HTTP_STATUS.matcher(message);
        if (status.find()) return "http" + status.group(1);
        if (error.getCause() instanceof UnknownHostException) return "dns";
        if (error.getCause() instanceof SocketTimeoutException) return "timeout";
        if (message.contains("could not be reached")) return "unreachable";
        if (message.contains("unreadable")) return "unreadable";
        if (message.contains("too large")) return "tooLarge";
        return error.getClass().getSimpleName();
    }

    public static final Pattern HTTP_STATUS = Pattern.compile("HTTP (\\d{3})");

    /**
     * Writes to a .tmp sibling and renames it over the target, so a failed write leaves the target
     * as it was; failures are swallowed.
     */
    public static void write(File target, String text) {
        File temporary = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            temporary.delete();
            return;
        }
        if (!temporary.renameTo(target)) temporary.delete();
    }

    /**
     * Empties the three in-memory caches and deletes every file in the cache directory, card files
     * and {} markers included.
     */
    public void clear() {
        synchronized (memory) {
            memory.evictAll();
        }
        synchronized (PEOPLE) {
            PEOPLE.evictAll();
        }
        synchronized (FAILED) {
            FAILED.evictAll();
        }
        File[] files = dir.listFiles();
        for (File file : (files == null ? new File[0] : files))
            file.delete();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memory entry holding the parsed reply, the wall-clock time it stands for, and the size
     * charged to the cache, which is raised to at least 1.
     */
    public static final class Cached {
        public final JSONObject value;
        public final long at;
        public final int size;

        public Cached(JSONObject value, long at, int size) {
            this.value = value;
            this.at = at;
            this.size = Math.max(1, size);
        }
    }

    /**
     * json is null only when a cacheOnly call found no copy. stale marks a fallback returned in
     * place of fresh data, and fromCache marks any answer taken from memory or disk.
     */
    public static final class Fetched {
        public boolean fromCache;
        public JSONObject json;
        public boolean stale;
    }
}
