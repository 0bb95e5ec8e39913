/*
 * Fetches title, person, trailer and similar-title data from IMDb's GraphQL service and reshapes
 * the answers into flat JSON cards and records. Every network read goes through query, which POSTs
 * one GraphQL document and returns its data object, and read, which caps the response size. Three
 * static LRU caches hold results keyed by IMDb id, each entry stamped with an "at" time that
 * readers compare against a freshness window; every get and put locks on the cache object itself,
 * and forget clears all three. The batched readers, search and titles, pack many lookups into one
 * request and throw only when every batch failed (search) or nothing at all was found (titles),
 * using rethrow to raise the checked IOException from methods that do not declare it. Shared
 * helpers such as text, date, resized, creditCard and similarItem turn nested GraphQL nodes into
 * the string and number fields the cards carry.
 */
package app.dalnevia.tv;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** IMDb GraphQL reads and shared metadata conversion. */
public abstract class Imdb {
    /** A remembered IMDb title. */
    public static final LruCache<String, JSONObject> INFO = new LruCache<>(800);
    /** A remembered playable trailer. */
    public static final LruCache<String, JSONObject> TRAILERS = new LruCache<>(60);
    /** A remembered person page. */
    public static final LruCache<String, JSONObject> PEOPLE = new LruCache<>(60);

    /** One title search request. */
    public static final class Query {
        /**
         * The text compared with each candidate's display and original title; it is also sent as
         * the search term.
         */
        public final String title;
        /** "series" searches TV titles, anything else movies. */
        public final String kind;
        /**
         * Lowest acceptable release year, or 0 for no lower bound; a dated candidate released
         * earlier is rejected in search.
         */
        public final int yearFrom;
        /**
         * Highest acceptable release year, or 0 for no upper bound.
         */
        public final int yearTo;

        public Query(int yearFrom, int yearTo, String title, String kind) {
            this.title = title;
            this.kind = kind;
            this.yearFrom = yearFrom;
            this.yearTo = yearTo;
        }
    }

    /** Person credits are IMDb's own movie or series rows, not text matches. */
    public static JSONObject creditCard(String today, String artwork, JSONObject title) throws JSONException {
        // Anything that cannot become a card yields null rather than an exception, so callers skip
        // it with a null check.
        if (title == null) return null;
        String imdb = title.optString("id");
        // CREDIT_ID accepts "tt" followed by any number of digits, looser than the 5 to 10 digits
        // titleId requires.
        if (!CREDIT_ID.matcher(imdb).matches()) return null;
        JSONObject type = title.optJSONObject("titleType");
        String kind = type == null ? "" : type.optString("id");
        // Movies and TV movies become "movie", series and miniseries become "series"; every other
        // type id empties kind and drops the credit.
        kind = "movie".equals(kind) || "tvMovie".equals(kind) ? "movie"
                : "tvSeries".equals(kind) || "tvMiniSeries".equals(kind) ? "series" : "";
        if (kind.isEmpty()) return null;
        // date yields "" unless both year and month are present, so a credit with only a year
        // falls back to the year test below.
        String date = date(title.optJSONObject("releaseDate"));
        JSONObject yearObject = title.optJSONObject("releaseYear");
        // With today "2024-05-10", a date "2024-05-11" compares greater and is dropped; with no
        // date, year 2024 is kept and 2025 dropped. Plain string comparison works because date and
        // day zero-pad every field; today must start with a four-digit year for the parse.
        int year = yearObject == null ? 0 : yearObject.optInt("year");
        // Only credits already released by today count; an undated, yearless one does not.
        if (!(!date.isEmpty() ? date.compareTo(today) <= 0 : year != 0 && year <= Integer.parseInt(today.substring(0, 4))))
            return null;
        String name = text("titleText", title);
        if (name.isEmpty()) return null;
        JSONObject poster = title.optJSONObject("primaryImage");
        JSONObject rating = title.optJSONObject("ratingsSummary");
        JSONArray genres = new JSONArray();
        JSONArray list = title.optJSONObject("titleGenres") == null ? null : title.optJSONObject("titleGenres").optJSONArray("genres");
        // At most four genre names are kept, in the order listed; entries without a genre object
        // add nothing.
        for (int i = 0; list != null && i < list.length() && genres.length() < 4; i++) {
            JSONObject genre = list.optJSONObject(i) == null ? null : list.getJSONObject(i).optJSONObject("genre");
            if (genre != null) genres.put(genre.optString("text"));
        }
        JSONObject certificate = title.optJSONObject("certificate");
        // The card id prefixes the kind, e.g. "movie:tt1234567"; backdrop and logo URLs are built
        // from the artwork base plus the id, not read from the response. A rating of 7.84 is
        // written as "7.8"; no rating leaves "" and votes fall back to 0.
        return new JSONObject()
                .put("id", kind + ":" + imdb)
                .put("type", kind)
                .put("imdb", imdb)
                .put("title", name)
                .put("year", year > 0 ? String.valueOf(year) : "")
                .put("poster", poster != null && !poster.optString("url").isEmpty() ? resized(400, poster.optString("url")) : "")
                .put("backdrop", artwork + "background/medium/" + imdb + "/img")
                .put("logo", artwork + "logo/medium/" + imdb + "/img")
                .put("rating", rating != null && rating.optDouble("aggregateRating", 0) > 0
                        ? String.format(Locale.US, "%.1f", rating.optDouble("aggregateRating")) : "")
                .put("votes", rating == null ? 0 : rating.optInt("voteCount"))
                .put("genres", genres)
                .put("released", date)
                .put("certificate", certificate == null ? "" : certificate.optString("rating"));
    }

    /** Forget every cached movie and person. */
    public static void forget() {
        // Each cache is cleared while holding its own monitor, the same lock every get and put
        // here uses; the three are cleared one after another, not as one step.
        synchronized (INFO) { INFO.evictAll(); }
        synchronized (TRAILERS) { TRAILERS.evictAll(); }
        synchronized (PEOPLE) { PEOPLE.evictAll(); }
    }

    /** A movie and its release dates in this country. */
    public static JSONObject info(JSONObject title) {
        // Only fields that are present and meaningful are added, so consumers must treat every key
        // other than id and kind as optional.
        JSONObject result;
        // A JSONException from put is thrown on unchanged through rethrow, so it can escape
        // although info declares no checked exception.
        try {
            result = new JSONObject().put("id", title.optString("id"));
            String display = text("titleText", title);
            if (!display.isEmpty()) result.put("title", display);
            String original = text("originalTitleText", title);
            // The original title is stored only when it differs from the display title.
            if (!original.isEmpty() && !original.equals(display)) result.put("original", original);
            JSONObject yearObject = title.optJSONObject("releaseYear");
            if (yearObject != null && yearObject.optInt("year") > 0) result.put("year", yearObject.optInt("year"));
            JSONObject type = title.optJSONObject("titleType");
            String kind = type == null ? "" : type.optString("id");
            // Unlike creditCard, "video" counts as a movie here; an episode type is checked before
            // canHaveEpisodes, any other type that can have episodes is a series, and the rest is
            // "other".
            result.put("kind", "movie".equals(kind) || "tvMovie".equals(kind) || "video".equals(kind) ? "movie"
                    : "tvEpisode".equals(kind) ? "episode"
                    : type != null && type.optBoolean("canHaveEpisodes") ? "series" : "other");
            JSONObject score = title.optJSONObject("ratingsSummary");
            // A zero or missing aggregate rating omits both rating and votes.
            if (score != null && score.optDouble("aggregateRating", 0) > 0)
                result.put("rating", score.optDouble("aggregateRating")).put("votes", score.optInt("voteCount"));
            JSONObject metacritic = title.optJSONObject("metacritic");
            JSONObject metascore = metacritic == null ? null : metacritic.optJSONObject("metascore");
            // The -1 default plus the isNull test keep a missing or JSON-null score out while
            // still storing a genuine 0.
            if (metascore != null && metascore.optInt("score", -1) >= 0 && !metascore.isNull("score"))
                result.put("metascore", metascore.optInt("score"));
            JSONObject maturity = title.optJSONObject("certificate");
            if (maturity != null && !maturity.optString("rating").isEmpty())
                result.put("certificate", maturity.optString("rating"));
            JSONObject image = title.optJSONObject("primaryImage");
            if (image != null && !image.optString("url").isEmpty()) result.put("poster", resized(500, image.optString("url")));
            String release = date(title.optJSONObject("releaseDate"));
            if (!release.isEmpty()) result.put("released", release);
            JSONObject production = title.optJSONObject("productionStatus");
            JSONObject stage = production == null ? null : production.optJSONObject("currentProductionStage");
            if (stage != null && !stage.optString("id").isEmpty())
                result.put("stage", stage.optString("id"));
            // The earliest US date of each kind, classified by its attributes.
            JSONObject windows = title.optJSONObject("releaseDates");
            JSONArray dates = windows == null ? null : windows.optJSONArray("edges");
            String theatrical = "";
            String digital = "";
            for (int d = 0; dates != null && d < dates.length(); d++) {
                JSONObject node = dates.optJSONObject(d) == null ? null : dates.optJSONObject(d).optJSONObject("node");
                if (node == null) continue;
                String when = date(node);
                if (when.isEmpty()) continue;
                // All attribute texts of one date are joined with leading spaces and lowercased,
                // then classified: an AT_HOME match means streaming, otherwise an ELSEWHERE match
                // means "other", which is ignored, otherwise theatrical.
                StringBuilder notes = new StringBuilder();
                JSONArray attributes = node.optJSONArray("attributes");
                for (int a = 0; attributes != null && a < attributes.length(); a++)
                    notes.append(' ').append(attributes.optJSONObject(a) == null ? "" : attributes.optJSONObject(a).optString("text").toLowerCase(Locale.US));
                String lowered = notes.toString().toLowerCase(Locale.ROOT);
                String kind2 = RatingsText.AT_HOME.matcher(lowered).find() ? "streaming"
                        : RatingsText.ELSEWHERE.matcher(lowered).find() ? "other" : "theatrical";
                // Zero-padded dates let string comparison pick the earliest; theatrical dates
                // "2023-07-21" then "2023-07-14" leave "2023-07-14".
                if ("streaming".equals(kind2) && (digital.isEmpty() || when.compareTo(digital) < 0)) digital = when;
                else if ("theatrical".equals(kind2) && (theatrical.isEmpty() || when.compareTo(theatrical) < 0)) theatrical = when;
            }
            if (!theatrical.isEmpty()) result.put("theatrical", theatrical);
            if (!digital.isEmpty()) result.put("streaming", digital);
        } catch (JSONException failure) { throw rethrow(failure); }
        return result;
    }

    /** A person's photograph and credits, split into movies and shows. */
    public static JSONObject person(String id) throws IOException {
        // Only "nm" plus 5 to 10 digits passes, so only such ids reach the query text, which also
        // quotes the id.
        if (!id.matches("nm\\d{5,10}")) throw new IOException("unknown person");
        synchronized (PEOPLE) {
            JSONObject cached = PEOPLE.get(id);
            // A cached person is reused while its "at" stamp is younger than the imdbCacheMs
            // setting from Control.tune; the lock is held only for the lookup, not for the network
            // call.
            if (cached != null && System.currentTimeMillis() - cached.optLong("at")
                    < Control.tune("imdbCacheMs", 21_600_000L, 600_000L, 172_800_000L)) return cached;
        }
        try {
            // One request fetches the name, photo, professions, up to 8 known-for titles and up to
            // 250 acting or directing credits, each title with exactly the fields creditCard
            // reads.
            JSONObject name = query("query { name(id: " + JSONObject.quote(id) + ") { id nameText { text }"
                    + " primaryImage { url } primaryProfessions { category { text } }"
                    + " knownFor(first: 8) { edges { node { title { id titleText { text }"
                    + " releaseYear { year } titleType { id canHaveEpisodes } primaryImage { url }"
                    + " ratingsSummary { aggregateRating voteCount } releaseDate { year month day }"
                    + " certificate { rating } titleGenres { genres { genre { text } } } } } } }"
                    + " credits(first: 250, filter: { categories: [\"actor\", \"actress\", \"director\"] })"
                    + " { edges { node { category { id } title { id titleText { text } releaseYear { year }"
                    + " titleType { id canHaveEpisodes } primaryImage { url }"
                    + " ratingsSummary { aggregateRating voteCount } releaseDate { year month day }"
                    + " certificate { rating } titleGenres { genres { genre { text } } } } } } } } }")
                    .optJSONObject("name");
            // A missing name object surfaces as the same IOException as a malformed id.
            if (name == null) throw new IOException("unknown person");
            // day(0) is today's local date; creditCard uses it as the cutoff for released credits.
            String nextDay = day(0);
            // The artwork base comes from SourceRequestPolicy with a fallback; creditCard appends
            // fixed paths to it.
            String artwork = SourceRequestPolicy.endpoint("artwork", "https://images.metahub.space/");
            // Credits are merged per title and tagged by role; creditCard drops future-dated ones.
            LinkedHashMap<String, JSONObject> seen = new LinkedHashMap<>();
            JSONArray credits = name.optJSONObject("credits") == null ? null
                    : name.getJSONObject("credits").optJSONArray("edges");
            for (int e = 0; credits != null && e < credits.length(); e++) {
                JSONObject node = credits.optJSONObject(e) == null ? null : credits.getJSONObject(e).optJSONObject("node");
                if (node == null) continue;
                // Only a director category becomes "Director"; every other credit, actor or
                // actress, maps to "Cast".
                boolean directed = node.optJSONObject("category") != null
                        && "director".equals(node.getJSONObject("category").optString("id"));
                String role = directed ? "Director" : "Cast";
                JSONObject card = creditCard(nextDay, artwork, node.optJSONObject("title"));
                if (card == null) continue;
                JSONObject prior = seen.get(card.optString("imdb"));
                // The first credit for a title stores its card; a later credit in another role
                // appends to it, so a Cast row then a Director row for one title give "Cast &
                // Director", while a second Cast row changes nothing.
                if (prior == null) seen.put(card.optString("imdb"), card.put("role", role));
                else if (!prior.optString("role").contains(role))
                    prior.put("role", prior.optString("role") + " & " + role);
            }
            // Most-voted credits first.
            ArrayList<JSONObject> order = new ArrayList<>(seen.values());
            // Sorting is descending by votes; List.sort is stable, so equal vote counts keep their
            // credit order.
            order.sort((left, right) -> Integer.compare(right.optInt("votes"), left.optInt("votes")));
            JSONArray movies = new JSONArray();
            JSONArray shows = new JSONArray();
            for (JSONObject card : order) {
                // Series cards go to the series shelf and all others, which creditCard only types
                // as movie, to the movies shelf; once a shelf holds 60, its lower-voted cards are
                // dropped.
                JSONArray target = "series".equals(card.optString("type")) ? shows : movies;
                // Each shelf holds at most 60 credits.
                if (target.length() < 60) target.put(card);
            }
            JSONObject collection = name.optJSONObject("knownFor");
            JSONArray node = collection == null ? null : collection.optJSONArray("edges");
            JSONArray known = new JSONArray();
            // Known-for titles also pass through creditCard, so unreleased or unsupported ones are
            // dropped here too.
            for (int i = 0; node != null && i < node.length(); i++) {
                JSONObject graphTitle = node.optJSONObject(i) == null ? null
                        : node.getJSONObject(i).optJSONObject("node");
                JSONObject card = graphTitle == null ? null
                        : creditCard(nextDay, artwork, graphTitle.optJSONObject("title"));
                if (card != null) {
                    // The credited card keeps the person's role.
                    JSONObject credited = seen.get(card.optString("imdb"));
                    known.put(credited != null ? credited : card);
                }
            }
            JSONObject image = name.optJSONObject("primaryImage");
            // The "at" stamp is what the cache check above compares; the photo is resized to 500
            // wide, or left "" when absent.
            JSONObject result = new JSONObject()
                    .put("id", id).put("name", text("nameText", name))
                    .put("at", System.currentTimeMillis())
                    .put("image", image == null || image.optString("url").isEmpty() ? ""
                            : resized(500, image.optString("url")))
                    .put("profession", profession(name.optJSONArray("primaryProfessions")))
                    .put("known", known).put("movies", movies).put("series", shows);
            // Only a fully built result is cached; any JSON failure before this point becomes an
            // "unreadable" IOException and caches nothing.
            synchronized (PEOPLE) { PEOPLE.put(id, result); }
            return result;
        } catch (JSONException failure) { throw new IOException("unreadable"); }
    }

    /**
     * Prefers "Actor" or "Actress" wherever it appears, else the first non-empty profession:
     * Director, Actress gives "Actress", Writer, Producer gives "Writer", and a null or empty
     * array gives "".
     */
    public static String profession(JSONArray array) {
        String fallback = "";
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            JSONObject category = item == null ? null : item.optJSONObject("category");
            String text = category == null ? "" : category.optString("text");
            if (text.equals("Actor") || text.equals("Actress")) return text;
            if (fallback.isEmpty()) fallback = text;
        }
        return fallback;
    }

    /** Runs one GraphQL request. */
    public static JSONObject query(String value) throws IOException, JSONException {
            // The endpoint and user agent come from SourceRequestPolicy with the shown fallbacks;
            // the read timeout comes from the imdbMs setting, while connecting is fixed at six
            // seconds.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    SourceRequestPolicy.endpoint("imdb", "https://graphql.imdb.com/")).openConnection();
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout((int) Control.tune("imdbMs", 10_000L, 3_000L, 30_000L));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", SourceRequestPolicy.agent("imdb",
                    "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/130.0 Safari/537.36"));
            // These headers request US English results, matching the US release filter that titles
            // sends.
            connection.setRequestProperty("x-imdb-client-name", "imdb-web-next-localized");
            connection.setRequestProperty("x-imdb-user-language", "en-US");
            connection.setRequestProperty("x-imdb-user-country", "US");
            // disconnect runs in finally on success and failure alike; read has already consumed
            // and closed the response stream by then.
            try {
                // Wrapping the document as a "query" field lets JSONObject escape its quotes into
                // a valid JSON body.
                byte[] body = new JSONObject().put("query", value).toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                int code = connection.getResponseCode();
                // Any status other than 200 fails the whole request, and so does a body without a
                // data object, so callers only ever receive data.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("IMDb HTTP " + code);
                JSONObject data = new JSONObject(read(connection.getInputStream())).optJSONObject("data");
                if (data == null) throw new IOException("IMDb returned no data");
                return data;
            } finally { connection.disconnect(); }

    }

    /**
     * Reads the whole stream in 16 KiB chunks and decodes it as UTF-8; try-with-resources closes
     * the stream even on failure.
     */
    public static String read(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16_384];
            int count;
            while ((count = input.read(chunk)) != -1) {
                bytes.write(chunk, 0, count);
                // The cap is checked after each chunk, so a body fails as soon as it passes
                // 6,291,456 bytes and is never decoded.
                if (bytes.size() > 6 * 1_048_576) throw new IOException("response too large");
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Everything from "._V1_" on is replaced, or a trailing ".jpg" is stripped when there is no
     * marker; width 400 turns "a/x._V1_FM.jpg" into "a/x._V1_QL80_UX400_.jpg". A marker at index 0
     * counts as absent.
     */
    public static String resized(int width, String value) {
        int marker = value.indexOf("._V1_");
        String base = marker > 0 ? value.substring(0, marker) : value.replaceAll("\\.jpg$", "");
        return base + "._V1_QL80_UX" + width + "_.jpg";
    }

    /** Resolves each query to an IMDb id, 25 searches per request; unmatched slots stay null. */
    public static String[] search(ArrayList<Query> wanted) {
        // Slots line up with wanted by index; each stays null until a batch answers it with a
        // match.
        String[] found = new String[wanted.size()];
        // last keeps the most recent failure, rethrown only when every batch failed; partial
        // failures just leave null slots, and an empty list returns an empty array without any
        // request.
        IOException last = null;
        int attempts = 0, failures = 0;
        // Each batch of up to 25 queries is one request; 60 queries send batches 0–24, 25–49 and
        // 50–59.
        for (int start = 0; start < wanted.size(); start += 25) {
            int end = Math.min(wanted.size(), start + 25);
            StringBuilder query = new StringBuilder("query { ");
            for (int index = start; index < end; index++) {
                Query item = wanted.get(index);
                // Aliases use the overall index (a0, a1, ..., a25 in the second batch) so each
                // slot reads its own result by name; up to six title candidates come back per
                // alias.
                query.append('a').append(index).append(": mainSearch(first: 6, options: {searchTerm: ")
                        .append(JSONObject.quote(item.title)).append(", type: TITLE, titleSearchOptions: {type: [")
                        .append("series".equals(item.kind) ? "TV" : "MOVIE")
                        .append("]}}) { edges { node { entity { ... on Title { id titleText { text }"
                        + " originalTitleText { text } releaseYear { year } ratingsSummary { voteCount } } } } } } ");
            }
            query.append('}');
            attempts++;
            JSONObject response;
            try { response = query(query.toString()); }
            // A failed batch leaves its slots empty; later batches still run.
            catch (IOException failed) { last = failed; failures++; continue; }
            catch (JSONException failed) { last = new IOException("unreadable"); failures++; continue; }
            for (int index = start; index < end; index++) {
                // A missing alias or empty edge list leaves no candidates, and the slot ends null.
                JSONObject entry = response.optJSONObject("a" + index);
                JSONArray edges = entry == null ? null : entry.optJSONArray("edges");
                java.util.List<RatingsText.Candidate> candidates = new java.util.ArrayList<>();
                for (int edge = 0; edges != null && edge < edges.length(); edge++) {
                    JSONObject node = edges.optJSONObject(edge) == null ? null
                            : edges.optJSONObject(edge).optJSONObject("node");
                    JSONObject title = node == null ? null : node.optJSONObject("entity");
                    // Entities without an id, which includes results that are not titles, are
                    // skipped.
                    if (title == null || title.optString("id").isEmpty()) continue;
                    candidates.add(new RatingsText.Candidate(
                            title.optJSONObject("releaseYear") == null ? 0
                                    : title.optJSONObject("releaseYear").optInt("year"),
                            title.optJSONObject("ratingsSummary") == null ? 0
                                    : title.optJSONObject("ratingsSummary").optInt("voteCount"),
                            title.optString("id"), text("titleText", title), text("originalTitleText", title)));
                }
                // Only a candidate whose title matches and whose year fits the range may win;
                // the most-voted of those does.
                Query item = wanted.get(index);
                String claimed = item.title;
                int best = -1;
                for (int index2 = 0; index2 < candidates.size(); index2++) {
                    RatingsText.Candidate candidate = candidates.get(index2);
                    if (!RatingsText.sameTitle(candidate.title, claimed)
                            && !RatingsText.sameTitle(candidate.original, claimed)) continue;
                    int wantedYear = item.yearFrom, linkedYear = item.yearTo, returnedYear = candidate.year;
                    // For a 2010–2012 request, a 2009 or 2013 candidate is skipped and 2011
                    // passes; a yearless candidate passes only with votes above zero. A bound of 0
                    // disables that side of the range.
                    if (returnedYear > 0 && wantedYear > 0 && returnedYear < wantedYear) continue;
                    if (returnedYear > 0 && linkedYear > 0 && returnedYear > linkedYear) continue;
                    // A dated request refuses an undated candidate that has no votes.
                    if (returnedYear == 0 && (wantedYear > 0 || linkedYear > 0)
                            && candidate.votes == 0) continue;
                    // Strict greater-than keeps the earlier search result when votes tie.
                    if (best < 0 || candidate.votes > candidates.get(best).votes) best = index2;
                }
                found[index] = best < 0 ? null : candidates.get(best).id;
            }
        }
        // Fails only when every batch failed.
        if (attempts > 0 && failures == attempts) throw rethrow(last);
        return found;
    }

    /** People whose name words start with every word of the query. */
    public static JSONArray searchNames(String query) throws IOException {
        JSONArray people = new JSONArray();
        // Query words come from the folded query with every character outside a–z, 0–9 and space
        // turned into a space, then split on whitespace; if Meta.folded gives an empty string
        // there are no words.
        String[] words = Meta.folded(query).isEmpty() ? new String[0]
                : SPACES.split(NOT_WORD.matcher(RatingsText.fold(query)).replaceAll(" ").trim());
        // Fewer than three non-blank characters, or no words, returns an empty list without a
        // request.
        if (words.length == 0 || query.trim().length() < 3) return people;
        try {
            JSONObject data = query("query { mainSearch(first: 20, options: { searchTerm: "
                    + JSONObject.quote(query.trim()) + ", type: NAME, includeAdult: false }) { edges { node { entity {"
                    + " ... on Name { id nameText { text } primaryImage { url }"
                    + " primaryProfessions { category { text } }"
                    + " knownFor(first: 1) { edges { node { title { titleText { text } } } } } } } } } } }");
            JSONObject search = data.optJSONObject("mainSearch");
            JSONArray edges = search == null ? null : search.optJSONArray("edges");
            // At most 16 people are returned from up to 20 search results.
            for (int edge = 0; edges != null && edge < edges.length() && people.length() < 16; edge++) {
                JSONObject node = edges.optJSONObject(edge) == null ? null
                        : edges.getJSONObject(edge).optJSONObject("node");
                JSONObject entity = node == null ? null : node.optJSONObject("entity");
                // Only name entities, whose ids start with "nm", are kept.
                if (entity == null || !entity.optString("id").startsWith("nm")) continue;
                String name = text("nameText", entity);
                String[] nameWords = SPACES.split(
                        NOT_WORD.matcher(RatingsText.fold(name)).replaceAll(" ").trim());
                boolean matches = true;
                for (String word : words) {
                    boolean any = false;
                    // Every query word must prefix some word of the folded name, in any order:
                    // words "smi" and "jo" match a name folded to "jo smith", but "tim" matches
                    // neither word and fails.
                    for (String part : nameWords) any |= part.startsWith(word);
                    matches &= any;
                }
                if (!matches) continue;
                JSONObject image = entity.optJSONObject("primaryImage");
                // People without a photo are left out entirely.
                if (image == null || image.optString("url").isEmpty()) continue;
                String profession = profession(entity.optJSONArray("primaryProfessions"));
                JSONArray known = entity.optJSONObject("knownFor") == null ? null
                        : entity.getJSONObject("knownFor").optJSONArray("edges");
                JSONObject credit = known == null || known.optJSONObject(0) == null
                        ? null : known.getJSONObject(0).optJSONObject("node");
                String title = credit == null || credit.optJSONObject("title") == null
                        ? "" : text("titleText", credit.getJSONObject("title"));
                // knownFor reads "Actor · Title" when both parts exist, otherwise whichever one is
                // non-empty.
                people.put(new JSONObject().put("id", entity.optString("id")).put("name", name)
                        .put("image", resized(400, image.optString("url")))
                        .put("knownFor", profession.isEmpty() ? title
                                : title.isEmpty() ? profession : profession + " · " + title));
            }
            return people;
        } catch (JSONException failure) { throw new IOException("unreadable"); }
    }

    /**
     * Reads value.name.text, giving "" when the nested object is missing; value itself must not be
     * null.
     */
    public static String text(String name, JSONObject value) {
        JSONObject object = value.optJSONObject(name);
        return object == null ? "" : object.optString("text");
    }

    public static JSONObject title(String id) {
        // Returns null when the id is invalid or the title was neither cached nor fetched; a
        // failed fetch with nothing cached throws IOException through rethrow.
        return titles(java.util.Collections.singletonList(id)).get(id);
    }

    public static boolean titleId(String value) {
        // Accepts "tt" followed by 5 to 10 digits and rejects null.
        return value != null && TITLE_ID.matcher(value).matches();
    }

    /** More-like-this titles for each id in one request; only movies and series are kept. */
    public static HashMap<String, JSONArray> similar(int count, Collection<String> ids) throws IOException {
        // Only ids passing titleId are quoted into the list, so no other text enters the query; if
        // none pass, no request is made.
        StringBuilder selected = new StringBuilder();
        for (String id : ids) if (titleId(id)) {
            selected.append(selected.length() == 0 ? "" : ",").append('"').append(id).append('"');
        }
        HashMap<String, JSONArray> outcome = new HashMap<>();
        if (selected.length() == 0) return outcome;
        try {
            // count is spliced into the query as the size of each similar-titles list.
            JSONArray titles = query("query { titles(ids: [" + selected + "]) { id"
                    + " moreLikeThisTitles(first: " + count + ") { edges { node { id titleText { text }"
                    + " releaseYear { year } titleType { id } ratingsSummary { aggregateRating }"
                    + " titleGenres { genres { genre { text } } } } } } } }").optJSONArray("titles");
            for (int index = 0; titles != null && index < titles.length(); index++) {
                JSONObject title = titles.optJSONObject(index);
                JSONObject collection = title == null ? null : title.optJSONObject("moreLikeThisTitles");
                JSONArray edges = collection == null ? null : collection.optJSONArray("edges");
                // A source title without a similar-titles block gets no map entry; one whose
                // entries are all unsupported gets an empty row, keyed by the id IMDb sent back.
                if (edges == null) continue;
                JSONArray row = new JSONArray();
                for (int edge = 0; edge < edges.length(); edge++) {
                    JSONObject node = edges.optJSONObject(edge) == null ? null
                            : edges.getJSONObject(edge).optJSONObject("node");
                    JSONObject item = node == null ? null : similarItem(node);
                    if (item != null) row.put(item);
                }
                outcome.put(title.optString("id"), row);
            }
            return outcome;
        } catch (JSONException failure) { throw new IOException("unreadable"); }
    }

    /**
     * Same type mapping as creditCard but with no release-date cutoff; year comes back as a string
     * via optString ("" when absent) and rating as a raw double, 0 when missing.
     */
    public static JSONObject similarItem(JSONObject node) throws JSONException {
        JSONObject type = node.optJSONObject("titleType");
        String kind = type == null ? "" : type.optString("id");
        String imdb = node.optString("id");
        String name = text("titleText", node);
        kind = "movie".equals(kind) || "tvMovie".equals(kind) ? "movie"
                : "tvSeries".equals(kind) || "tvMiniSeries".equals(kind) ? "series" : "";
        if (kind.isEmpty() || !titleId(imdb) || name.isEmpty()) return null;
        JSONObject year = node.optJSONObject("releaseYear");
        JSONObject summary = node.optJSONObject("ratingsSummary");
        JSONObject genres = node.optJSONObject("titleGenres");
        JSONArray names = new JSONArray();
        JSONArray source = genres == null ? null : genres.optJSONArray("genres");
        for (int g = 0; source != null && g < source.length() && names.length() < 4; g++) {
            JSONObject genre = source.optJSONObject(g) == null ? null : source.getJSONObject(g).optJSONObject("genre");
            if (genre != null) names.put(genre.optString("text"));
        }
        return new JSONObject()
                .put("id", kind + ":" + imdb)
                .put("imdb", imdb)
                .put("type", kind)
                .put("title", name)
                .put("year", year == null ? "" : year.optString("year"))
                .put("rating", summary == null ? 0 : summary.optDouble("aggregateRating", 0))
                .put("genres", names);
    }

    /** Live lookup that leaves earlier titles available during a limited failure. */
    public static HashMap<String, JSONObject> titles(java.util.List<String> ids) {
            // Ids failing titleId are left out of the result, and the LinkedHashSet looks up each
            // duplicate only once.
            HashMap<String, JSONObject> found = new HashMap<>();
            ArrayList<String> missing = new ArrayList<>();
            long now = System.currentTimeMillis();
            // Freshness uses the same imdbCacheMs setting as person; a stale entry is refetched,
            // not returned.
            long ttl = Control.tune("imdbCacheMs", 21_600_000L, 600_000L, 172_800_000L);
            for (String raw : new LinkedHashSet<>(ids)) {
                if (!titleId(raw)) continue;
                JSONObject cached;
                synchronized (INFO) { cached = INFO.get(raw); }
                if (cached != null && now - cached.optLong("at") < ttl) found.put(raw, cached);
                else missing.add(raw);
            }
            IOException failure = null;
            // Misses are fetched 50 ids per request; a failed batch is recorded and the next batch
            // still runs.
            for (int start = 0; start < missing.size(); start += 50) {
                java.util.List<String> slice = missing.subList(start, Math.min(missing.size(), start + 50));
                StringBuilder selected = new StringBuilder();
                for (String id : slice) selected.append(selected.length() == 0 ? "" : ",")
                        .append('"').append(id).append('"');
                try {
                    JSONArray titles = query("query { titles(ids: [" + selected + "]) { id"
                            + " titleText { text } originalTitleText { text }"
                            + " releaseYear { year } titleType { id canHaveEpisodes } ratingsSummary { aggregateRating voteCount }"
                            + " metacritic { metascore { score } } certificate { rating } primaryImage { url }"
                            + " releaseDate { year month day } productionStatus { currentProductionStage { id } }"
                            + " releaseDates(first: 30, filter: {countries: [\"US\"]}) { edges { node { year month day attributes { text } } } } } }")
                            .optJSONArray("titles");
                    for (int index = 0; titles != null && index < titles.length(); index++) {
                        JSONObject item = titles.optJSONObject(index);
                        if (item == null) continue;
                        // Each node goes through info, is stamped with the time read before any
                        // request, then cached and returned under the id IMDb sent back.
                        JSONObject value = info(item);
                        value.put("at", now);
                        synchronized (INFO) { INFO.put(value.optString("id"), value); }
                        found.put(value.optString("id"), value);
                    }
                } catch (IOException offline) {
                    failure = offline;
                } catch (JSONException unreadable) {
                    failure = new IOException("unreadable");
                }
            }
            // Throws only when a batch failed and nothing, cached or fetched, is available;
            // otherwise partial results are returned without an error.
            if (found.isEmpty() && failure != null) throw rethrow(failure);
            return found;
    }

    /** The first trailer, or else the first teaser, among a title's primary videos; cached for an hour. */
    public static JSONObject trailer(String id) throws IOException {
        // Invalid ids return null without a request; the check also limits the unquoted id spliced
        // below to "tt" and digits.
        if (!titleId(id)) return null;
        long recent = System.currentTimeMillis();
        synchronized (TRAILERS) {
            JSONObject cached = TRAILERS.get(id);
            // A cached object holding only its "at" key records that no trailer was found, so
            // misses are also remembered for an hour and return null.
            if (cached != null && recent - cached.optLong("at") < 3_600_000L)
                return cached.length() > 1 ? cached : null;
        }
        JSONObject best;
        try {
            JSONObject title = query("query { title(id: \"" + id + "\") { primaryVideos(first: 6) {"
                    + " edges { node { name { value } contentType { id } runtime { value }"
                    + " playbackURLs { url videoMimeType videoDefinition } } } } } }")
                    .optJSONObject("title");
            JSONObject videos = title == null ? null : title.optJSONObject("primaryVideos");
            JSONArray edges = videos == null ? null : videos.optJSONArray("edges");
            best = null;
            // Only trailers and teasers qualify; a trailer beats a teaser.
            int selectedKind = Integer.MAX_VALUE;
            // selectedKind starts above both ranks, so the first playable trailer or teaser is
            // taken; a later trailer replaces a teaser, but nothing replaces a trailer and a
            // teaser never replaces a teaser.
            for (int edge = 0; edges != null && edge < edges.length(); edge++) {
                JSONObject node = edges.optJSONObject(edge) == null ? null
                        : edges.optJSONObject(edge).optJSONObject("node");
                if (node == null) continue;
                String mp4 = "", hls = "";
                int score = 0;
                JSONArray urls = node.optJSONArray("playbackURLs");
                for (int index = 0; urls != null && index < urls.length(); index++) {
                    JSONObject source = urls.optJSONObject(index);
                    if (source == null) continue;
                    String label = source.optString("videoDefinition"), url = source.optString("url");
                    // Only https URLs are considered.
                    if (!url.startsWith("https://")) continue;
                    // HLS is kept apart; MP4 keeps the highest definition.
                    if ("M3U8".equals(source.optString("videoMimeType"))) { hls = url; continue; }
                    // Definition labels rank by substring: "1080" gives 1080, "720" 720, "480"
                    // 480, "SD" 400, anything else 240, so labels 480p then 1080p keep the 1080p
                    // URL. Each M3U8 source overwrites hls, so the last one wins.
                    int candidate = label.contains("1080") ? 1080 : label.contains("720") ? 720
                            : label.contains("480") ? 480 : label.contains("SD") ? 400 : 240;
                    if (candidate > score) { score = candidate; mp4 = url; }
                }
                // A video with neither stream form cannot be chosen.
                if (hls.isEmpty() && mp4.isEmpty()) continue;
                JSONObject content = node.optJSONObject("contentType");
                String contentId = content == null ? "" : content.optString("id");
                int candidateKind = contentId.contains("trailer") ? 0
                        : contentId.contains("teaser") ? 1 : -1;
                if (candidateKind < 0 || candidateKind >= selectedKind) continue;
                JSONObject labels = node.optJSONObject("name");
                JSONObject length = node.optJSONObject("runtime");
                selectedKind = candidateKind;
                // name falls back to "Trailer" and seconds to 0 when the video omits them; an
                // empty hls or mp4 string means that form is missing.
                best = new JSONObject()
                        .put("name", labels == null ? "Trailer" : labels.optString("value", "Trailer"))
                        .put("seconds", length == null ? 0 : length.optInt("value"))
                        .put("hls", hls).put("mp4", mp4);
            }
        } catch (JSONException failure) { throw new IOException("unreadable"); }
        try {
            // The cache holds a copy made through toString, so the "at" stamp stays out of the
            // returned object; a JSON failure here only skips caching.
            JSONObject remembered = best == null ? new JSONObject() : new JSONObject(best.toString());
            remembered.put("at", recent);
            synchronized (TRAILERS) { TRAILERS.put(id, remembered); }
        } catch (JSONException ignored) { }
        return best;
    }

    /**
     * Formats the local date shifted by offset days as zero-padded yyyy-MM-dd; Calendar.add
     * carries across years, so 2024-12-31 plus 1 gives "2025-01-01".
     */
    public static String day(int offset) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, offset);
        return String.format(Locale.US, "%04d-%02d-%02d", date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Needs a positive year and month, and a missing or zero day becomes 1: year 2023, month 7,
     * day 0 gives "2023-07-01", while year 2023 with no month gives "".
     */
    public static String date(JSONObject value) {
        if (value == null || value.optInt("year") <= 0) return "";
        int month = value.optInt("month"), day = value.optInt("day");
        return month <= 0 ? "" : String.format(Locale.US, "%04d-%02d-%02d",
                value.optInt("year"), month, Math.max(1, day));
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable at run time, so the original checked exception is
        // thrown as-is; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    /**
     * CREDIT_ID accepts any digit count while TITLE_ID requires 5 to 10; NOT_WORD and SPACES drive
     * the word splitting in searchNames.
     */
    public static final Pattern CREDIT_ID = Pattern.compile("tt\\d+"), NOT_WORD = Pattern.compile("[^a-z0-9 ]"),
            SPACES = Pattern.compile("\\s+"), TITLE_ID = Pattern.compile("tt\\d{5,10}");

}
