/*
 * Finds torrent releases for a film or an episode by asking built-in sources and user-defined
 * recipes, turning each site's HTML or JSON into candidates and vetting them against the query.
 * start builds a Search, and the Search submits one task per source name to PROVIDER_POOL. sources
 * and seasonPacks build a source's addresses, fetch them through get (several at once through
 * pages on PAGE_POOL), parse the bodies with candidates or recipeCandidates, and filter the
 * results into Rows. normalize turns a Row into a JSON object keyed by a lowercase hex hash.
 * Shared settings (recipes, moved, skipped and the timing values) are volatile fields that are
 * swapped as a whole, and a Run writes one source's outcome into its Search's concurrent maps.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class Scrapers {

    // Bumped whenever the result cache is cleared.
    public static volatile int remembering;

    // The built-in sources; recipes add custom ones after them.
    public static final String[] PROVIDERS = {"piratebay", "ytsmx", "knaben", "bitsearch", "limetorrents", "nyaa", "kickass2", "torrentdownload"};

    // Everything a search query may not carry.
    public static final Pattern NOT_QUERY;

    static {
        // Letters outside ASCII fall outside A-Za-z either way; the flag only widens what \s
        // counts as whitespace.
        Pattern pattern;
        try {
            // Every run of characters other than ASCII letters, digits, whitespace, dots and
            // hyphens is matched, so replaceAll("") keeps only those characters in a title before
            // it goes into a search address.
            pattern = Pattern.compile("[^A-Za-z0-9\\s\\.-]+", Pattern.UNICODE_CHARACTER_CLASS);
        } catch (IllegalArgumentException e) {
            // Some runtimes reject the flag.
            pattern = Pattern.compile("[^A-Za-z0-9\\s\\.-]+");
        }
        // Assigned once after the try, so the final field has exactly one assignment on both
        // paths.
        NOT_QUERY = pattern;
    }

    /**
     * Milliseconds; a new Search sets its deadline this far ahead of now().
     */
    public static volatile long searchMs = 45000L;
    /**
     * Milliseconds; Recipe.stuck uses this as its lower bound for how long a recipe read may run.
     */
    public static volatile long providerMs = 12000L;
    /**
     * Milliseconds.
     */
    public static volatile long cacheMs = 90000L;

    /**
     * Default User-Agent for every request unless a recipe supplies its own agent.
     */
    public static volatile String browser = "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";

    /**
     * The one seam through which get reads a page; it returns status, Retry-After and body rather
     * than throwing for HTTP error codes.
     */
    public interface Fetcher {
        // Fetches one page within the given time.
        public Page fetch(String url, String agent, int ms, Run run) throws IOException, RuntimeException;
    }

    /**
     * Every page read made by get goes through this reference, which points at fetchUrl.
     */
    public static final Fetcher fetcher = Scrapers::fetchUrl;

    // The declared character set of a response.
    public static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    // Magnet links name their torrent in the btih part, as 40 hex characters
    // or 32 Base32 ones.
    public static final Pattern BTIH = Pattern.compile("btih:([A-Za-z0-9]+)");
    /**
     * Exactly 32 Base32 characters; normalize decodes such a hash into 20 bytes, that is 40 hex
     * digits.
     */
    public static final Pattern BASE32_HASH = Pattern.compile("[A-Z2-7a-z]{32}");
    /**
     * The only hash form normalize accepts in the end, case-insensitive before it is lowercased.
     */
    public static final Pattern HEX_HASH = Pattern.compile("[a-fA-F0-9]{40}");

    /**
     * Four daemon threads run the per-source tasks of every Search, so at most four sources work
     * at once across all searches; daemon threads do not keep the process alive.
     */
    public static final ExecutorService PROVIDER_POOL = Executors.newFixedThreadPool(4, runnable -> {
        final Thread thread = new Thread(runnable, "dalnevia-provider");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A cached pool grows a thread for each page submitted by pages and reuses idle ones; its
     * threads are daemons too.
     */
    public static final ExecutorService PAGE_POOL = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "dalnevia-provider-page");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A raw map guarded by synchronizing on itself, as forget does; clearing it also bumps
     * remembering.
     */
    public static final LinkedHashMap CACHE = new LinkedHashMap<>();

    // Replacement hosts by source name.
    public static volatile Map<String, String> moved = Collections.emptyMap();
    /**
     * Source names that start leaves out of new searches.
     */
    public static volatile Set<String> skipped = Collections.emptySet();

    /**
     * Hosts for the ytsmx source, tried in this order after any moved host.
     */
    public static final String[] YTS = {"https://movies-api.accel.li", "https://yts.lt"};

    /**
     * Captures the inner text of each table cell lazily; DOTALL lets a cell span lines.
     */
    public static final Pattern TD = Pattern.compile("<td.*?>(.+?)</td>", Pattern.DOTALL);
    /**
     * Takes a magnet link up to its first tracker parameter; a link without "&tr=" does not match.
     */
    public static final Pattern MAGNET_TO_TRACKERS = Pattern.compile("(magnet:.+?)&tr=", Pattern.CASE_INSENSITIVE);
    /**
     * The hash between "btih:" and the next ampersand, so a link must carry a later parameter to
     * yield one.
     */
    public static final Pattern BTIH_AMP = Pattern.compile("btih:(.*?)&", Pattern.CASE_INSENSITIVE);
    /**
     * The first href that holds a magnet link, quoted with either kind of quote.
     */
    public static final Pattern BITSEARCH_MAGNET = Pattern.compile("href\\s*=\\s*[\"'](magnet:[^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Seeder counts such as "1,234" or "1.2K" in the bitsearch result card markup.
     */
    public static final Pattern BITSEARCH_SEEDERS = Pattern.compile("<span class=\"font-medium\">\\s*([0-9][0-9,.]*K?)\\s*</span>\\s*<span>\\s*seeders", Pattern.CASE_INSENSITIVE);
    /**
     * The size text that follows the download icon in a bitsearch card.
     */
    public static final Pattern BITSEARCH_SIZE = Pattern.compile("fa-download\"></i>\\s*<span>([^<]+)</span>", Pattern.CASE_INSENSITIVE);

    /**
     * Replaced as a whole unmodifiable map by recipes, so readers always see a complete set.
     */
    public static volatile Map<String, Recipe> recipes = Collections.emptyMap();

    /**
     * Recipe names: 2 to 20 lowercase letters, digits or hyphens.
     */
    public static final Pattern RECIPE_NAME = Pattern.compile("[a-z0-9-]{2,20}");
    /**
     * A recipe's custom agent must be 8 to 300 printable ASCII characters, spaces included.
     */
    public static final Pattern AGENT = Pattern.compile("[\\x20-\\x7e]{8,300}");
    /**
     * Matches the opening "(?<name>" of a named group; lookbehinds "(?<=" and "(?<!" fail because
     * a letter must follow the angle bracket.
     */
    public static final Pattern NAMED_GROUP = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");
    /**
     * "name[2]" splits into "name" and index 2; at most four digits are allowed.
     */
    public static final Pattern PATH_INDEX = Pattern.compile("(.*)\\[(\\d{1,4})\\]");
    public static final Pattern DIGITS = Pattern.compile("\\d{1,4}");
    /**
     * A plain decimal such as "700" or "1.5", with no sign or exponent.
     */
    public static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");
    /**
     * A terabyte size like "1.5 TB" or "2 TiB", any case; the number is group 1.
     */
    public static final Pattern TERA = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*ti?b");
    public static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    public static final Pattern SPACES = Pattern.compile("\\s+");
    /**
     * Decimal or hex numeric character references of up to six digits, such as "&#65;" or
     * "&#x41;".
     */
    public static final Pattern ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]{1,6});");

    // Whether a source can be asked for dated episodes.
    static boolean dates(final String name) {
        // Recipes opt in through their dates flag and also need a shows template, no problem and
        // no read in progress for too long; every built-in source other than ytsmx and nyaa
        // qualifies.
        final Recipe recipe = recipes.get(name);
        return recipe != null ? recipe.dates && recipe.shows != null && recipe.problem == null && !recipe.stuck()
                : !name.equals("ytsmx") && !name.equals("nyaa");
    }

    // Whether a source can be asked for season packs.
    static boolean packs(final String name) {
        // Same gate as dates, but through the recipe's packs flag.
        final Recipe recipe = recipes.get(name);
        return recipe != null ? recipe.packs && recipe.shows != null && recipe.problem == null && !recipe.stuck()
                : !name.equals("ytsmx") && !name.equals("nyaa");
    }

    // Plain HTTP read of one page; redirects are reported, not followed.
    private static Page fetchUrl(final String url, final String agent, final int ms, final Run run) throws IOException {
        // Only the connection is created here; the request itself goes out at getResponseCode.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // With redirects off, a 3xx comes back as its own status and get treats it as
            // "redirected".
            connection.setInstanceFollowRedirects(false);
            // The same budget applies to connecting and to each read, so one request may take
            // longer than ms in total.
            connection.setConnectTimeout(ms);
            connection.setReadTimeout(ms);
            connection.setRequestProperty("User-Agent", agent);
            final Page page = new Page();
            page.status = connection.getResponseCode();
            page.retryAfter = connection.getHeaderField("Retry-After");
            // Defaults to UTF-8; an unknown declared charset makes toString throw, which reaches
            // get as an IOException.
            String charset = "UTF-8";
            final String type = connection.getContentType();
            if (type != null) {
                final Matcher matcher = CHARSET.matcher(type);
                if (matcher.find()) charset = matcher.group(1);
            }
            // Error statuses carry their body on the error stream; either stream may be null,
            // which leaves the body empty.
            final InputStream in = page.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    final byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) > 0) out.write(chunk, 0, read);
                }
            }
            // The whole body is buffered in memory before it is decoded.
            page.body = out.toString(charset);
            return page;
        } finally {
            // Runs on success and on failure, so no connection is left open.
            connection.disconnect();
        }
    }

    // Adds a value, spreading one level of array when asked, up to the limit.
    public static void add(final ArrayList<Object> list, final Object value, final boolean spread, final int limit) {
        // With spread, each element of an array is added on its own, but nested arrays inside it
        // are added as single values because the recursive call passes spread false.
        if (spread && value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length() && list.size() < limit; index++) {
                add(list, array.opt(index), false, limit);
            }
        } else if (value != null && value != JSONObject.NULL && list.size() < limit) {
            list.add(value);
        }
    }

    // Builds a candidate from loose recipe parts: a hash or a magnet, a title
    // or the magnet's name, and a size and seeder count in any form.
    public static void candidate(final ArrayList<Candidate> list, final String hash, final String magnet, final String title,
            final Object size, final Object seeders, final String sizeUnit) {
        // Null parts become empty strings, so every check below works on text.
        final String link = magnet == null ? "" : magnet.trim();
        String id = hash == null ? "" : hash.trim();
        String name = title == null ? "" : title.trim();
        // Without a hash, the btih value of the magnet is used, in hex or Base32 as given.
        if (id.isEmpty() && !link.isEmpty()) {
            final Matcher matcher = BTIH.matcher(link);
            if (matcher.find()) id = matcher.group(1);
        }
        // Without a title, the dn parameter of the magnet is decoded; for example
        // "dn=Some+Name&tr=x" gives "Some Name" before it is cleaned.
        if (name.isEmpty() && !link.isEmpty()) {
            final int at = link.indexOf("dn=");
            if (at >= 0) name = ScraperText.unquotePlus(link.substring(at + 3).split("&", 2)[0]);
        }
        final String clean = ScraperText.cleanName(name);
        // A candidate needs both a hash and a non-empty cleaned name, or nothing is added.
        if (id.isEmpty() || clean.isEmpty()) return;
        final Candidate c = new Candidate();
        c.hash = id;
        c.name = clean;
        // The magnet is rebuilt from the hash and cleaned name, so any trackers in the source link
        // are dropped.
        c.url = "magnet:?xt=urn:btih:" + id + "&dn=" + clean;
        int count = 0;
        if (seeders instanceof Number) {
            // Numbers are clamped to the int range, so -3 becomes 0 and 1e12 becomes
            // Integer.MAX_VALUE.
            count = (int) Math.max(0.0, Math.min(2.147483647E09, ((Number) seeders).doubleValue()));
        } else {
            // Text counts lose commas: "1,234" gives 1234 and "1.2K" gives 1200; anything else,
            // such as "n/a", leaves 0.
            final String digits = text(seeders).replace(",", "").trim();
            try {
                if (digits.endsWith("K") || digits.endsWith("k")) {
                    count = (int) (Double.parseDouble(digits.substring(0, digits.length() - 1)) * 1000.0);
                } else if (NUMBER.matcher(digits).matches()) {
                    count = (int) Math.min(2.147483647E09, Double.parseDouble(digits));
                }
            } catch (RuntimeException ignored) {
            }
        }
        c.seeders = count;
        ScraperText.Size parsed = ScraperText.Size.NONE;
        double amount = 0.0;
        boolean numeric = false;
        // A JSON number is taken as a bare amount in the recipe's unit.
        if (size instanceof Number) {
            amount = ((Number) size).doubleValue();
            numeric = true;
        } else {
            final String label = text(size).replace(",", "").trim();
            if (!label.isEmpty()) {
                if (NUMBER.matcher(label).matches()) {
                    amount = Double.parseDouble(label);
                    numeric = true;
                } else {
                    // Terabytes are turned into gigabytes before ScraperText.size reads them: "1.5
                    // TiB" becomes "1536.00 GB".
                    final Matcher tera = TERA.matcher(label);
                    parsed = tera.find()
                            ? ScraperText.size(String.format(Locale.US, "%.2f GB", Double.parseDouble(tera.group(1)) * 1024.0))
                            : ScraperText.size(label);
                }
            }
        }
        // A bare number is read in the recipe's unit, bytes by default.
        if (numeric && amount > 0.0 && !Double.isInfinite(amount)) {
            // Binary multiples: 700 with unit "mb" gives 700 * 1048576 bytes; an empty unit or
            // "bytes" leaves the amount as bytes.
            if (sizeUnit.equals("gb")) {
                amount *= 1.073741824E09;
            } else if (sizeUnit.equals("mb")) {
                amount *= 1.048576E06;
            } else if (sizeUnit.equals("kb")) {
                amount *= 1024.0;
            }
            // Zero, negative and infinite amounts skip this, so size stays NONE.
            parsed = ScraperText.fromBytes(amount);
        }
        c.size = parsed;
        list.add(c);
    }

    /**
     * Parses one source's page into candidates by source name: JSON for piratebay, fixed table and
     * card layouts for the HTML sites, and recipes for any other name. A row that fails is
     * dropped, but an exception that escapes the switch marks the run with parser_error and
     * returns the rows parsed so far.
     */
    public static ArrayList<Candidate> candidates(final Run run, final String which, final String body) {
        final ArrayList<Candidate> rows = new ArrayList<>();
        try {
            switch (which) {
                case "piratebay" -> {
                    // The piratebay body is a JSON array of objects with info_hash, name, seeders
                    // and size as text.
                    final JSONArray data = new JSONArray(body);
                    for (int index = 0; index < data.length(); index++) {
                        final JSONObject t = data.getJSONObject(index);
                        final Candidate c = new Candidate();
                        c.hash = t.optString("info_hash");
                        c.name = ScraperText.cleanName(t.optString("name"));
                        c.url = "magnet:?xt=urn:btih:" + c.hash + "&dn=" + c.name;
                        try {
                            // A missing or non-numeric seeder count becomes 0 and an unreadable
                            // size becomes NONE, so one bad field does not drop the row.
                            c.seeders = Integer.parseInt(t.optString("seeders"));
                        } catch (RuntimeException ignored) {
                            c.seeders = 0;
                        }
                        try {
                            c.size = ScraperText.fromBytes(Double.parseDouble(t.optString("size")));
                        } catch (RuntimeException ignored) {
                            c.size = ScraperText.Size.NONE;
                        }
                        rows.add(c);
                    }
                }
                case "kickass2", "knaben" -> {
                    final boolean kickass = which.equals("kickass2");
                    // kickass2 rows come from tr elements with id torrent_latest_torrents, and
                    // knaben rows from tr elements with class "text-nowrap border-start".
                    for (final String block : kickass ? ScraperText.elements(body, "tr", "id", "torrent_latest_torrents")
                            : ScraperText.elements(body, "tr", "class", "text-nowrap border-start"))
                        try {
                            final ArrayList<String> cells = new ArrayList<>();
                            final Matcher cell = TD.matcher(block);
                            while (cell.find()) cells.add(cell.group(1));
                            // The magnet sits in cell 0 for kickass2 and cell 1 for knaben; it is
                            // URL-decoded and then HTML-unescaped for ampersands.
                            final String link = ScraperText.unquotePlus(cells.get(kickass ? 0 : 1)).replace("&amp;", "&");
                            final Matcher magnetLink = MAGNET_TO_TRACKERS.matcher(link);
                            if (!magnetLink.find()) continue;
                            // Spaces in the magnet become dots, so the name taken from dn reads
                            // like a release name.
                            final String m = magnetLink.group(1).replace(" ", ".");
                            final Matcher hashMatcher = BTIH_AMP.matcher(m);
                            if (!hashMatcher.find()) continue;
                            final Candidate c = new Candidate();
                            c.hash = hashMatcher.group(1);
                            c.url = m;
                            // A magnet without "&dn=" throws here, and the row is dropped by the
                            // surrounding catch.
                            c.name = ScraperText.cleanName(ScraperText.unquotePlus(m.split("&dn=", -1)[1]));
                            try {
                                // Seeders sit in cell 3 for kickass2 and cell 4 for knaben, and
                                // the size one cell after the link.
                                c.seeders = Integer.parseInt(cells.get(kickass ? 3 : 4).replace(",", ""));
                            } catch (RuntimeException ignored) {
                                c.seeders = 0;
                            }
                            final String size = cells.get(kickass ? 1 : 2);
                            // Only the text before the first tag in the size cell is read.
                            c.size = ScraperText.size(size.split("<", 2)[0]);
                            rows.add(c);
                        } catch (RuntimeException ignored) {
                        }
                }
                case "bitsearch" -> {
                    // Each block runs from one "torrent-result-card" marker to the next, or to the
                    // end of the body, so each card is parsed on its own.
                    int start = body.indexOf("torrent-result-card");
                    while (start >= 0) {
                        final int next = body.indexOf("torrent-result-card", start + 1);
                        final String block = body.substring(start, next < 0 ? body.length() : next);
                        // start moves on before any continue below, so skipping a card cannot loop
                        // forever.
                        start = next;

                        final Matcher magnetLink = BITSEARCH_MAGNET.matcher(block);
                        if (!magnetLink.find()) continue;
                        // HTML escapes of the ampersand and equals sign are undone so the query
                        // parameters split correctly.
                        final String magnet = magnetLink.group(1).replace("&amp;", "&").replace("&#x3D;", "=");

                        String hash = "", name = "";
                        // Parameters after the question mark are scanned; the last xt and dn
                        // values win.
                        for (final String part : magnet.substring(magnet.indexOf('?') + 1).split("&"))
                            if (part.startsWith("xt=urn:btih:")) hash = part.substring(12);
                            else if (part.startsWith("dn=")) name = ScraperText.unquotePlus(part.substring(3));
                        if (hash.isEmpty() || name.isEmpty()) continue;

                        final Candidate c = new Candidate();
                        c.hash = hash;
                        c.name = ScraperText.cleanName(name.replace(" ", "."));
                        c.url = "magnet:?xt=urn:btih:" + c.hash + "&dn=" + c.name;

                        final Matcher seedersMatcher = BITSEARCH_SEEDERS.matcher(block);
                        try {
                            final String digits = seedersMatcher.find() ? seedersMatcher.group(1).replace(",", "") : "0";
                            // "1.2K" becomes 1200 and "45" becomes 45; a card without a seeder
                            // count gets 0.
                            c.seeders = digits.endsWith("K") ? (int) (Double.parseDouble(digits.substring(0, digits.length() - 1)) * 1000) : Integer.parseInt(digits);
                        } catch (RuntimeException ignored) {
                            c.seeders = 0;
                        }

                        final Matcher sizeMatcher = BITSEARCH_SIZE.matcher(block);
                        c.size = sizeMatcher.find() ? ScraperText.size(sizeMatcher.group(1).trim().replace(",", "")) : ScraperText.Size.NONE;
                        rows.add(c);
                    }
                }
                case "limetorrents" -> {
                    // An outage page gives no rows and leaves the status unchanged, since nothing
                    // throws.
                    if (body.contains("503 Service Temporarily Unavailable")) return rows;
                    // Rows of the first results table.
                    if (!body.contains("<table")) return rows;
                    final ArrayList<String> tables = ScraperText.elements(body, "table", "class", "table2");
                    if (tables.isEmpty()) return rows;
                    // Only the first table with class table2 is read; header rows and rows without
                    // a "-torrent-<n>.html" link are skipped.
                    for (final String block : ScraperText.elements(tables.get(0), "tr", null, null)) {
                        if (block.contains("<th") || !ScraperText.pattern(Pattern.CASE_INSENSITIVE,
                                "href=\"(/[^\"]+-torrent-\\d+\\.html)\"").matcher(block).find()) continue;
                        final Matcher nameMatcher = ScraperText.pattern(Pattern.CASE_INSENSITIVE,
                                "<a[^>]*href=\"[^\"]*-torrent-\\d+\\.html\"[^>]*>([^<]+)</a>").matcher(block);
                        // The hash is the 40 hex digits in the row's .torrent link, so rows
                        // without that link are skipped.
                        final Matcher hashMatcher = ScraperText.pattern(Pattern.CASE_INSENSITIVE, "/torrent/([A-Fa-f0-9]{40})\\.torrent").matcher(block);
                        if (!nameMatcher.find() || !hashMatcher.find()) continue;
                        final Candidate c = new Candidate();
                        c.name = ScraperText.cleanName(nameMatcher.group(1));
                        c.hash = hashMatcher.group(1);
                        c.url = "magnet:?xt=urn:btih:" + c.hash + "&dn=" + c.name;
                        final Matcher seedMatcher = ScraperText.pattern(0, "<td class=\"tdseed\">([\\d,]+)</td>").matcher(block);
                        try {
                            c.seeders = seedMatcher.find() ? Integer.parseInt(seedMatcher.group(1).replace(",", "")) : 0;
                        } catch (RuntimeException ignored) {
                            c.seeders = 0;
                        }
                        final Matcher sizeMatcher = ScraperText.pattern(Pattern.CASE_INSENSITIVE, "<td class=\"tdnormal\">([0-9][0-9.,]*\\s*[KMGT]i?B)</td>").matcher(block);
                        c.size = sizeMatcher.find() ? ScraperText.size(sizeMatcher.group(1).trim()) : ScraperText.Size.NONE;
                        rows.add(c);
                    }
                }
                case "torrentdownload" -> {
                    // The first cell links to "/<hash>/<name>".
                    for (final String block : ScraperText.elements(body, "tr", null, null)) {
                        // Header rows and rows whose links carry nofollow are skipped.
                        if (block.contains("<th") || block.contains("nofollow")) continue;
                        try {
                            final ArrayList<String> cells = new ArrayList<>();
                            final Matcher cell = TD.matcher(block);
                            while (cell.find()) cells.add(cell.group(1));
                            final Matcher hrefMatcher = ScraperText.pattern(Pattern.CASE_INSENSITIVE, "href\\s*=\\s*[\"']/(.+?)[\"']>").matcher(cells.get(0));
                            if (!hrefMatcher.find()) continue;
                            final String parts = hrefMatcher.group(1);
                            try {
                                // For a link like "<hash>/<name>", the first half is the hash and
                                // the second is the URL-encoded name; a link without a slash
                                // throws and the row is dropped.
                                final String[] halves = parts.split("/", -1);
                                final Candidate c = new Candidate();
                                c.hash = halves[0];
                                c.name = ScraperText.cleanName(ScraperText.unquotePlus(halves[1]).replace("&amp;", "&"));
                                c.url = "magnet:?xt=urn:btih:" + c.hash + "&dn=" + c.name;
                                try {
                                    // Seeders sit in cell 3 and the size in cell 2.
                                    c.seeders = Integer.parseInt(cells.get(3).replace(",", ""));
                                } catch (RuntimeException ignored) {
                                    c.seeders = 0;
                                }
                                c.size = ScraperText.size(cells.get(2));
                                rows.add(c);
                            } catch (RuntimeException ignored) {
                                // An unreadable row is dropped.
                            }
                        } catch (RuntimeException ignored) {
                            // An unreadable row is dropped.
                        }
                    }
                }
                default -> {
                    final Recipe recipe = recipes.get(which);
                    // Recipes with a problem yield no rows; recipeCandidates may throw, and that
                    // lands in the outer catch as a parser error.
                    if (recipe != null && recipe.problem == null) rows.addAll(recipeCandidates(recipe, body, run));
                }
            }
        } catch (final Exception ignored) {
            // A page the parser could not read counts as a site change.
            run.parserError();
        }
        return rows;
    }

    public static String filmTitle(final Query query) {
        // Film titles lose characters that break searches: "&" becomes "and", "/" a space and "$"
        // an "s".
        return query.title.replace("&", "and").replace("/", " ").replace("$", "s");
    }

    // The first non-empty text found along a path.
    public static String first(final JSONObject object, final String[] path) {
        // Up to ten values along the path are tried; objects, arrays and blank values read as
        // empty and are passed over.
        for (final Object value : values(object, path, 10)) {
            final String text = text(value);
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    public static void forget() {
        synchronized (CACHE) {
            // The counter moves under the same lock as the clear, so a reader holding the lock
            // sees both changes or neither.
            remembering++;
            CACHE.clear();
        }
    }

    // Every source request goes through here: only plain https addresses, no
    // host in cooldown, bounded by the run and search deadlines.
    public static String get(final Run run, final String url, final String agent) {
        final String host;
        try {
            // Only https addresses with a host and no user info are requested; anything else,
            // including a malformed address, returns null without a status.
            final URL parsed = new URL(url);
            host = parsed.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equals(parsed.getProtocol()) || host.isEmpty()) return null;
            if (parsed.getUserInfo() != null) return null;
        } catch (IOException e) {
            return null;
        }
        final boolean stopped = run.stopped();
        final String provider = run.provider;
        if (stopped) return null;
        // A host still cooling down is not contacted, and the run is marked "cooldown".
        if (SourceRequestPolicy.cooldown(host) > 0) {
            run.status("cooldown");
            return null;
        }
        final Search search = (Search) run.search;
        // The wait is the run's own timeout cut to what is left of the run and search deadlines,
        // but never below 200 ms: with a 7000 ms timeout and 3000 ms left it is 3000, and with the
        // deadline past it is 200.
        final long left = Math.min(run.deadline, search.deadline) - now();
        final int ms = (int) Math.max(200L, Math.min(run.timeoutMs, left));
        final Page page;
        try {
            page = fetcher.fetch(url, agent, ms, run);
        } catch (IOException | RuntimeException e) {
            // A failure after the run stopped is a timeout and records no reason; otherwise the
            // source is noted in unreached.
            run.status(run.stopped() ? "timeout" : "network_error");
            if (!run.stopped()) {
                // The first recognised cause in the chain names the failure.
                String reason = "timeout";
                Throwable cause = e;
                while (true) {
                    if (cause == null) {
                        reason = "other";
                        break;
                    }
                    if (cause instanceof UnknownHostException) {
                        reason = "dns";
                        break;
                    }
                    // ConnectException and NoRouteToHostException are SocketException subclasses,
                    // so they must be tested before the general SocketException branch or they
                    // would read as "reset".
                    if (cause instanceof ConnectException || cause instanceof NoRouteToHostException) {
                        reason = "refused";
                        break;
                    }
                    // SocketTimeoutException keeps the default reason "timeout".
                    if (cause instanceof SocketTimeoutException) {
                        break;
                    }
                    if (cause instanceof SSLException) {
                        reason = "tls";
                        break;
                    }
                    if (cause instanceof SocketException) {
                        reason = "reset";
                        break;
                    }
                    // Walks up the cause chain; an exception with no recognised cause anywhere
                    // ends as "other".
                    cause = cause.getCause();
                }
                search.unreached.put(provider, reason);
            }
            return null;
        }
        final int status = page.status;
        // 403 and 429 go to the cooldown path below; every other status counts its body length
        // toward the source's byte total, even when the status is an error.
        if (status != 403 && status != 429) {
            final String body = page.body;
            search.bytesOf.merge(provider, (long) body.length(), Long::sum);
            if (status >= 400) {
                run.status("http_error");
                return null;
            }
            // Redirects are never followed, so a 3xx body is discarded and the run is marked
            // "redirected".
            if (status >= 300) {
                run.status("redirected");
                return null;
            }
            return body;
        }
        // Refused: the host cools down for as long as it asks, within bounds.
        final String retryAfter = page.retryAfter;
        // With a Retry-After header, the cooldown is what SourceRequestPolicy.retryAfter reads
        // from it, held between 60 and 3600; without one it is 60.
        SourceRequestPolicy.limited(retryAfter != null
                ? Math.max(60, Math.min(3600, SourceRequestPolicy.retryAfter(60, retryAfter))) : 60, host);
        run.status(status == 429 ? "limited" : "blocked");
        return null;
    }

    /**
     * Looks up a named group's number from the recipe's table and returns its text, or empty when
     * the name is unknown, the number exceeds the pattern's groups, or the group did not take part
     * in the match.
     */
    public static String group(final Matcher matcher, final Map<String, Integer> groups, final String name) {
        final Integer index = groups.get(name);
        String value = "";
        if (index != null && index <= matcher.groupCount()) {
            final String found = matcher.group(index);
            if (found != null) value = found;
        }
        return value;
    }

    public static String host(final String name, final String fallback) {
        // A moved host replaces the built-in default for that source name.
        final String moved = Scrapers.moved.get(name);
        return moved != null ? moved : fallback;
    }

    // A row as the player's JSON, keyed by a lowercase hex hash; Base32 hashes
    // are decoded to hex first.
    public static JSONObject normalize(final Row row, final String provider) {
        try {
            // The row's own hash is preferred; an empty one falls back to the btih value in the
            // row's magnet.
            String hash = row.hash.trim();
            if (hash.isEmpty()) {
                final Matcher matcher = BTIH.matcher(row.url);
                hash = matcher.find() ? matcher.group(1) : "";
            }
            // Base32 is decoded 5 bits at a time into a buffer; whenever at least 8 bits are
            // waiting, the top 8 are written as two hex digits. For example, the first letter
            // leaves 5 bits, the second brings 10 and writes one byte with 2 left over. 32 letters
            // give 160 bits, which is 20 bytes or 40 hex digits.
            if (BASE32_HASH.matcher(hash).matches()) {
                final String upper = hash.toUpperCase(Locale.ROOT);
                final StringBuilder hex = new StringBuilder();
                int buffer = 0;
                int bits = 0;
                for (int at = 0; ; at++) {
                    if (at >= upper.length()) {
                        hash = hex.toString();
                        break;
                    }
                    final int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(upper.charAt(at));
                    if (value < 0) {
                        hash = null;
                        break;
                    }
                    buffer = buffer << 5 | value;
                    // bits counts the leftover bits after a byte is written: adding 5 and taking 8
                    // away is a net decrease of 3.
                    if (bits + 5 >= 8) {
                        bits -= 3;
                        hex.append(String.format(Locale.US, "%02x", buffer >> bits & 0xff));
                    } else {
                        bits += 5;
                    }
                }
            }
            // Anything that is not 40 hex digits after decoding gives null, so the row is dropped.
            if (hash != null && HEX_HASH.matcher(hash).matches()) {
                // Names are cut to 1000 characters and info to 2000; an empty name gives null.
                final String name = row.name.length() > 1000 ? row.name.substring(0, 1000) : row.name;
                if (name.isEmpty()) return null;
                // Negative sizes count as 0; sizeMB is derived from the gigabytes at 1024 per GB.
                final double size = Math.max(0.0, row.sizeGb);
                return new JSONObject().put("hash", hash.toLowerCase(Locale.ROOT)).put("name", name).put("title", name)
                        .put("quality", row.quality).put("provider", provider)
                        .put("info", row.info.length() > 2000 ? row.info.substring(0, 2000) : row.info).put("size", size)
                        .put("sizeMB", size * 1024.0).put("language", "en").put("seeders", row.seeders)
                        .put("package", row.pack).put("episode_start", row.episodeStart)
                        .put("episode_end", row.episodeEnd);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static long now() {
        // Monotonic milliseconds from nanoTime, not wall-clock time, so deadlines built on it only
        // compare with other now() values.
        return System.nanoTime() / 1000000L;
    }

    // Fetches the pages side by side and hands each body to the consumer,
    // waiting no longer than the run allows.
    public static void pages(final Run run, final ArrayList<String> urls, final String agent, final Consumer<String> consumer) {
        // Each address becomes one task on PAGE_POOL, so the consumer may run on several threads
        // at once; callers collect rows in synchronized lists for this reason.
        final ArrayList<Future<?>> futures = new ArrayList<>();
        for (final String url : urls) {
            futures.add(PAGE_POOL.submit(() -> {
                final String body = get(run, url, agent);
                if (body != null) consumer.accept(body);
            }));
        }
        for (final Future<?> future : futures) {
            try {
                // Each wait lasts until 500 ms past the run deadline, and at least 1 ms; a wait
                // that fails or times out cancels its task with an interrupt, and later futures
                // are still waited on.
                future.get(Math.max(1L, run.deadline - now() + 500L), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                future.cancel(true);
            }
        }
    }

    public static String[] path(final String raw) {
        final String path = raw == null ? "" : raw.trim();
        // Paths are split on dots; an empty path or one longer than 200 characters gives null,
        // which values reads as no values.
        return !path.isEmpty() && path.length() <= 200 ? path.split("\\.") : null;
    }

    public static void pick(final ArrayList<Object> list, Object value, final boolean spread, final int index, final int limit) {
        // With an index, only that element of an array is kept; a value that is not an array
        // becomes null and is dropped by add.
        if (index >= 0) {
            value = value instanceof JSONArray ? ((JSONArray) value).opt(index) : null;
        }
        add(list, value, spread, limit);
    }

    public static String plain(final String html) {
        if (html.isEmpty()) return "";
        // Tags become spaces before entities are decoded, so an escaped "&lt;b&gt;" survives as
        // text instead of being stripped as a tag.
        final String text = unescape(HTML_TAG.matcher(html).replaceAll(" "));
        return SPACES.matcher(text).replaceAll(" ").trim();
    }

    // A recipe reads either an HTML page through its pattern, at low priority
    // and with a bounded input, or JSON through its paths.
    public static ArrayList<Candidate> recipeCandidates(final Recipe recipe, final String body, final Run run) throws JSONException {
        // In pattern mode, text is the body cut to 2097152 characters; in JSON mode it is the
        // whole body.
        String text = body;
        final ArrayList<Candidate> list = new ArrayList<>();
        int count = 0;
        if (recipe.item != null) {
            if (body.length() > 2097152) text = body.substring(0, 2097152);
            final Thread thread = Thread.currentThread();
            final int priority = thread.getPriority();
            // readingSince is set only when no other read of this recipe is running, so
            // overlapping reads keep the earliest start time for stuck.
            if (recipe.reading.getAndIncrement() == 0) recipe.readingSince = now();
            try {
                // The thread drops to the lowest priority while the pattern runs and gets its old
                // priority back in the finally block, even when Timed throws.
                thread.setPriority(Thread.MIN_PRIORITY);
                // Matching through Timed makes the regex engine throw IllegalStateException once
                // the run stops, which ends this read through the caller's catch.
                final Matcher matcher = recipe.item.matcher(new Timed(text, run));
                // At most 500 matches become candidates; each named group is stripped of tags and
                // entities, and the magnet only unescaped.
                for (; count < 500 && matcher.find(); count++) {
                    candidate(list, plain(group(matcher, recipe.groups, "hash")),
                            unescape(group(matcher, recipe.groups, "magnet")),
                            plain(group(matcher, recipe.groups, "title")), plain(group(matcher, recipe.groups, "size")),
                            plain(group(matcher, recipe.groups, "seeders")), recipe.sizeUnit);
                }
            } finally {
                recipe.reading.decrementAndGet();
                try {
                    thread.setPriority(priority);
                } catch (RuntimeException ignored) {
                }
            }
            return list;
        }
        // A leading byte-order mark is dropped before the JSON is tokenised.
        final Object root = new JSONTokener(body.startsWith("\ufeff") ? body.substring(1) : text).nextValue();
        final String[] items = path(recipe.items);
        final String[] hashPath = path(recipe.hash);
        final String[] magnetPath = path(recipe.magnet);
        final String[] titlePath = path(recipe.title);
        final String[] sizePath = path(recipe.size);
        final String[] seedersPath = path(recipe.seeders);
        // With no items path, the root itself is walked with an empty path, so a top-level array
        // spreads into its elements; at most 500 items are read and items that are not objects are
        // skipped.
        for (final Object item : values(root, items == null ? new String[0] : items, 500)) {
            if (!(item instanceof JSONObject)) continue;
            final JSONObject object = (JSONObject) item;
            final String hash = first(object, hashPath);
            final String magnet = first(object, magnetPath);
            final String title = first(object, titlePath);
            // Only the first size and seeder value is kept, in whatever JSON type it has, so
            // candidate can tell numbers from text.
            final ArrayList<Object> sizes = values(object, sizePath, 1);
            final Object size = sizes.isEmpty() ? null : sizes.get(0);
            final ArrayList<Object> seeds = values(object, seedersPath, 1);
            final Object seeders = seeds.isEmpty() ? null : seeds.get(0);
            candidate(list, hash, magnet, title, size, seeders, recipe.sizeUnit);
        }
        return list;
    }

    public static String recipeUrl(final Recipe recipe, final Query query, final String search, final int page) {
        // Episodes use the shows template and films the movies one; a query whose kind has no
        // template gets null.
        String template = query.isEpisode() ? recipe.shows : recipe.movies;
        if (template == null) return null;
        final String movedHost = moved.get(recipe.name);
        if (movedHost != null) {
            final int slash = template.indexOf('/', 8);
            template = movedHost + (slash < 0 ? "" : template.substring(slash));
        }
        // The title is encoded with the same spacing rule as the query.
        final String title = NOT_QUERY.matcher(query.isEpisode() ? showTitle(query) : filmTitle(query)).replaceAll("").trim();
        // Placeholders are filled in this order; year and imdb go in unencoded, and season and
        // episode are empty for films.
        return template.replace("{query}", spaced(recipe, search)).replace("{title}", spaced(recipe, title))
                .replace("{year}", query.year).replace("{imdb}", query.imdb)
                .replace("{season}", query.isEpisode() ? String.valueOf(query.season) : "")
                .replace("{episode}", query.isEpisode() ? String.valueOf(query.episode) : "")
                .replace("{page}", String.valueOf(page));
    }

    // Reads the custom site definitions. Each keeps a problem when it cannot
    // be used; built-in names are never overridden.
    public static void recipes(final JSONObject json) {
        // Insertion order is kept, so start adds recipes in the order the JSON lists them, with at
        // most 12 taken.
        final Map<String, Recipe> map = new LinkedHashMap<>();
        final Iterator<String> names = json == null ? Collections.emptyIterator() : json.keys();
        outer:
        while (names.hasNext() && map.size() < 12) {
            final String name = names.next();
            // Names that fail the pattern, built-in names and the two reserved names are skipped
            // without a recipe.
            if (!RECIPE_NAME.matcher(name).matches()) continue;
            for (final String fixed : PROVIDERS) {
                if (fixed.equals(name)) continue outer;
            }
            if (name.equals("torrentio") || name.equals("eztv")) continue;
            final JSONObject definition = json.optJSONObject(name);
            final Recipe recipe = new Recipe(name);
            read:
            {
                if (definition == null) {
                    recipe.problem = "not_an_object";
                    break read;
                }
                // search is the shared address; movies and shows each override it for their kind.
                // Each address goes through template, so a bad one reads as null.
                String search = template(definition.optString("search"));
                recipe.movies = definition.has("movies") ? template(definition.optString("movies")) : search;
                if (definition.has("shows")) search = template(definition.optString("shows"));
                recipe.shows = search;
                // A recipe without any usable address keeps a problem and is still stored, so the
                // failure can be reported.
                if (recipe.movies == null && search == null) {
                    recipe.problem = "no_search_address";
                    break read;
                }
                final String item = definition.optString("item").trim();
                // JSON mode is chosen unless the format says html or an item pattern is given; it
                // needs a path for hash or magnet.
                if (!definition.optString("format").equalsIgnoreCase("html") && item.isEmpty()) {
                    recipe.items = definition.optString("items");
                    recipe.hash = definition.optString("hash");
                    recipe.magnet = definition.optString("magnet");
                    recipe.title = definition.optString("title");
                    recipe.size = definition.optString("size");
                    recipe.seeders = definition.optString("seeders");
                    if (path(recipe.hash) == null && path(recipe.magnet) == null) {
                        recipe.problem = "no_hash_path";
                        break read;
                    }
                } else {
                    if (item.isEmpty() || item.length() > 2000) {
                        recipe.problem = "no_pattern";
                        break read;
                    }
                    try {
                        // The pattern is compiled once plainly to tell a syntax error apart from a
                        // pattern that ScraperText.safePattern rejects.
                        Pattern.compile(item);
                    } catch (RuntimeException e) {
                        recipe.problem = "pattern_error";
                        break read;
                    }
                    if ((recipe.item = ScraperText.safePattern(0, item)) == null) {
                        recipe.problem = "pattern_unsafe";
                        break read;
                    }
                    // Numbers the named groups by counting capturing groups,
                    // skipping escapes, quoted text and character classes.
                    final HashMap<String, Integer> groups = new HashMap<>();
                    final Matcher named = NAMED_GROUP.matcher(item);
                    // depth counts open character classes and count the capturing groups seen so
                    // far. For example, in "(\d+) (?<hash>\w{40})" the plain group is 1 and hash
                    // is recorded as 2.
                    int depth = 0;
                    int count = 0;
                    for (int at = 0; at < item.length(); at++) {
                        final char c = item.charAt(at);
                        int end;
                        // A backslash skips the next character, unless it starts a \Q quote, which
                        // is skipped up to its closing \E, or to the end when there is none.
                        if (c == '\\') {
                            final int next = at + 1;
                            if (next >= item.length() || item.charAt(next) != 'Q') {
                                at = next;
                                continue;
                            }
                            at += 2;
                            end = item.indexOf("\\E", at);
                            if (end < 0) {
                                end = item.length();
                            } else {
                                // end points at the E of the closing marker, so the loop's
                                // increment lands just after it.
                                end++;
                            }
                        } else {
                            if (c != '[') {
                                if (c == ']' && depth > 0) {
                                    depth--;
                                    continue;
                                }
                                if (c == '(' && depth == 0) {
                                    final int next = at + 1;
                                    // An opening parenthesis at depth 0 not followed by a question
                                    // mark is a capturing group; one at the very end of the
                                    // pattern falls through to the named-group test, which then
                                    // fails.
                                    if (next < item.length() && item.charAt(next) != '?') {
                                        count++;
                                        continue;
                                    }
                                    // Among "(?" forms, only named groups count; lookarounds and
                                    // non-capturing groups do not move the count.
                                    if (named.region(at, item.length()).lookingAt()) {
                                        final String group = named.group(1);
                                        count++;
                                        groups.put(group, count);
                                    }
                                }
                                continue;
                            }
                            depth++;
                            final int next = at + 1;
                            // After "[" or "[^", a "]" that comes first is a literal member of the
                            // class, so the scan jumps over it.
                            if (next < item.length() && item.charAt(next) == '^') at = next;
                            end = at + 1;
                            if (end >= item.length() || item.charAt(end) != ']') continue;
                        }
                        at = end;
                    }
                    recipe.groups = groups;
                    // A pattern must name a hash or a magnet group, or no candidate could get a
                    // hash.
                    if (!groups.containsKey("hash") && !recipe.groups.containsKey("magnet")) {
                        recipe.problem = "no_hash_part";
                        break read;
                    }
                }
                String unit = definition.optString("sizeUnit").toLowerCase(Locale.ROOT);
                // Unknown units become empty, which candidate reads as bytes.
                if (!unit.equals("bytes") && !unit.equals("kb") && !unit.equals("mb") && !unit.equals("gb")) unit = "";
                recipe.sizeUnit = unit;
                String spaces = "%20";
                final String given = definition.optString("spaces", "%20");
                // Only "+", "-" or "." are taken from the definition; anything else keeps "%20".
                if (given.equals("+") || given.equals("-") || given.equals(".")) spaces = given;
                recipe.spaces = spaces;
                String agent = definition.optString("agent").trim();
                if (!AGENT.matcher(agent).matches()) agent = null;
                recipe.agent = agent;
                recipe.packs = definition.optBoolean("packs");
                recipe.dates = definition.optBoolean("dates");
                // pages is held between 1 and 3 and timeoutMs between 2000 and 15000 milliseconds.
                recipe.pages = Math.max(1, Math.min(3, definition.optInt("pages", 1)));
                recipe.timeoutMs = Math.max(2000, Math.min(15000, definition.optInt("timeoutMs", 7000)));
            }
            map.put(name, recipe);
        }
        // The new set replaces the old one in a single assignment, and the cache is cleared
        // because results may depend on the recipes.
        recipes = Collections.unmodifiableMap(map);
        forget();
    }

    public static String searchUrl(final String which, final String query, final boolean tv) {
        return switch (which) {
            // Each site has its own query spelling: knaben encodes spaces as %20 in the path,
            // kickass2 adds a category term to the search, and bitsearch takes a query parameter
            // sorted by size.
            case "knaben" -> host(which, "https://knaben.org") + "/search/" + ScraperText.quotePlus(query).replace("+", "%20") + "/" + (tv ? "2000000" : "3000000") + "/1/seeders";
            case "kickass2" -> host(which, "https://kick4ss.com") + "/usearch/" + ScraperText.quotePlus(query) + "%20category:" + (tv ? "tv" : "movies") + "/?field=size&sorder=desc";
            default -> host(which, "https://bitsearch.eu") + "/search?q=" + ScraperText.quotePlus(query) + "&sort=size";
        };
    }

    // Season pack searches under the two usual spellings of a season.
    public static List<Row> seasonPacks(final String name, final Run run) {
        // The run must carry a Query; a season number below 10 is padded, so season 3 searches
        // "<title> S03" and "<title> Season 3".
        final Query q = (Query) run.query;
        final String title = showTitle(q);
        final String letters = NOT_QUERY.matcher(title).replaceAll("");
        final String season = String.valueOf(q.season);
        final String padded = season.length() >= 2 ? season : "0" + season;
        final String[] spellings = {letters + " S" + padded, letters + " Season " + season};
        final ArrayList<String> urls = new ArrayList<>();
        final Recipe recipe = recipes.get(name);
        for (final String spelling : spellings) {
            switch (name) {
                case "piratebay" -> urls.add(host(name, "https://apibay.org") + "/q.php?q=" + ScraperText.quotePlus(spelling).replace("+", "%20") + "&cat=0");
                case "knaben", "kickass2", "bitsearch" ->
                        urls.add(searchUrl(name, spelling, true));
                case "limetorrents" ->
                        urls.add((host(name, "https://www.limetorrents.fun") + "/search/tv/" + ScraperText.quotePlus(spelling) + "/1/").replace("+", "-"));
                case "torrentdownload" ->
                        urls.add(host(name, "https://www.torrentdownload.info") + "/search?q=" + ScraperText.quotePlus(spelling));
                default -> {
                    // For a recipe, a stuck read or a missing address ends the search with no
                    // rows; a return inside the loop skips the second spelling too.
                    if (recipe != null && recipe.stuck()) {
                        run.status("stuck");
                        return Collections.emptyList();
                    }
                    final String url = recipe == null || recipe.problem != null ? null : recipeUrl(recipe, q, spelling, 1);
                    if (url == null) return Collections.emptyList();
                    // Recipes whose template lacks {query} give the same address for both
                    // spellings, and it is fetched once.
                    if (!urls.contains(url)) urls.add(url);
                }
            }
        }
        final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
        // A recipe's own agent is used when it has one, otherwise browser; rows are added from
        // several page threads.
        pages(run, urls, recipe == null ? browser : recipe.agent == null ? browser : recipe.agent, html -> {
            // Candidates must carry the padded season tag, and each one kept is flagged as a pack.
            final String marker = "S" + (season.length() >= 2 ? season : "0" + season);
            for (final Candidate c : candidates(run, name, html)) {
                if (!ScraperText.checkTitle(title, c.name, marker, q.year, null)) continue;
                final String info = ScraperText.infoFromName(c.name, title, q.year, marker, null, null, false);
                if (ScraperText.removeLang(info) || ScraperText.any(info, ScraperText.UNDESIRABLES)) continue;
                final Row row = c.row(info);
                row.pack = true;
                rows.add(row);
            }
        });
        return rows;
    }

    public static String showTitle(final Query query) {
        // Like filmTitle, but also shortens "Special Victims Unit" to "SVU" before the other
        // replacements.
        return query.title.replace("&", "and").replace("Special Victims Unit", "SVU").replace("/", " ")
                .replace("$", "s");
    }

    // Vets one candidate against the request: by air date for dated shows,
    // otherwise by title and year or episode; movies drop episode names.
    public static Row single(final Query q, final String title, final String episodeTitle, final String[] years, final Candidate c) {
        // Dated queries are matched by the air date through AirDate instead of the title check.
        if (q.dated) {
            if (!AirDate.matches(c.name, title, q.aired)) return null;
            final String info = ScraperText.infoFromName(c.name, title, q.year, null, episodeTitle, null, false);
            if (ScraperText.removeLang(info) || ScraperText.any(info, ScraperText.UNDESIRABLES)) return null;
            return c.row(info);
        }
        if (!ScraperText.checkTitle(title, c.name, q.hdlr, q.year, years)) return null;
        final String info = ScraperText.infoFromName(c.name, title, q.year, q.hdlr, episodeTitle, null, false);
        if (ScraperText.removeLang(info) || ScraperText.any(info, ScraperText.UNDESIRABLES)) return null;
        // A film result is rejected when its lowercase name matches any episode pattern.
        if (!q.isEpisode()) {
            final String lower = c.name.toLowerCase(Locale.ROOT);
            for (final Pattern pattern : ScraperText.EPISODE_IN_MOVIE)
                if (pattern.matcher(lower).find()) return null;
        }
        return c.row(info);
    }

    /**
     * Runs one source for the run's query and returns the rows that pass vetting; the run must
     * carry a Search and a Query. Network and parse failures end in an empty or partial list with
     * the run's status set, not in an exception.
     */
    public static List<Row> sources(final String name, final Run run) {
        return switch (name) {
            case "torrentdownload" -> {
                final Query q = (Query) run.query;
                final String title = q.isEpisode() ? showTitle(q) : filmTitle(q);
                // The search words are the cleaned title plus the episode tag, air date or year
                // from hdlr.
                final String url = host("torrentdownload", "https://www.torrentdownload.info") + "/search?q="
                        + ScraperText.quotePlus(NOT_QUERY.matcher(title).replaceAll("") + " " + q.hdlr);
                final ArrayList<String> urls = new ArrayList<>();
                urls.add(url);
                // Pages 1 and 2 are fetched side by side through pages.
                urls.add(url + "&p=2");
                final String aired = q.isEpisode() ? q.episodeTitle : null;
                final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
                pages(run, urls, browser, html -> {
                    // Films may match the year before or after theirs; episodes have no year list.
                    final String[] years = q.isEpisode() ? null : q.years();
                    for (final Candidate c : candidates(run, "torrentdownload", html)) {
                        final Row one = single(q, title, aired, years, c);
                        if (one != null) rows.add(one);
                    }
                });
                yield rows;
            }
            case "limetorrents" -> {
                final Query q = (Query) run.query;
                final String title = q.isEpisode() ? showTitle(q) : filmTitle(q);
                final String query = NOT_QUERY.matcher(title).replaceAll("") + " " + q.hdlr;
                final String url = host("limetorrents", "https://www.limetorrents.fun")
                        + (q.isEpisode() ? "/search/tv/" : "/search/movies/")
                        + ScraperText.quotePlus(query) + "/1/";
                final ArrayList<String> urls = new ArrayList<>();
                urls.add(url);
                // The second page swaps the page segment of the address.
                urls.add(url.replace("/1/", "/2/"));
                final String aired = q.isEpisode() ? q.episodeTitle : null;
                final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
                pages(run, urls, browser, html -> {
                    final String[] years = q.isEpisode() ? null : q.years();
                    for (final Candidate c : candidates(run, "limetorrents", html)) {
                        final Row one = single(q, title, aired, years, c);
                        if (one != null) rows.add(one);
                    }
                });
                yield rows;
            }
            case "piratebay" -> {
                final Query q = (Query) run.query;
                final String title = (q.isEpisode() ? showTitle(q) : filmTitle(q)).replace("·", "-");
                final String query = NOT_QUERY.matcher(title).replaceAll("") + " " + q.hdlr;
                // piratebay is read with one request on the calling thread, so no page pool is
                // used.
                final String body = get(run, host("piratebay", "https://apibay.org") + "/q.php?q="
                        + ScraperText.quotePlus(query).replace("+", "%20") + "&cat=0", browser);
                final ArrayList<Row> rows = new ArrayList<>();
                if (body == null) yield rows;
                final String[] years = q.isEpisode() ? null : q.years();
                final String aired = q.isEpisode() ? q.episodeTitle : null;
                for (final Candidate c : candidates(run, "piratebay", body)) {
                    final Row one = single(q, title, aired, years, c);
                    if (one != null) rows.add(one);
                }
                yield rows;
            }
            case "knaben", "kickass2", "bitsearch" -> {
                final Query q = (Query) run.query;
                final String title = q.isEpisode() ? showTitle(q) : filmTitle(q);
                final String query = NOT_QUERY.matcher(title).replaceAll("") + " " + q.hdlr;
                final ArrayList<String> urls = new ArrayList<>();
                final String url = searchUrl(name, query, q.isEpisode());
                urls.add(url);
                // The kickass2 second page keeps everything before the last slash of the address
                // and appends "/2/".
                if (name.equals("kickass2")) urls.add(url.substring(0, url.lastIndexOf('/')) + "/2/");
                if (name.equals("bitsearch")) urls.add(url + "&page=2");
                final String aired = q.isEpisode() ? q.episodeTitle : null;
                final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
                pages(run, urls, browser, html -> {
                    final String[] years = q.isEpisode() ? null : q.years();
                    for (final Candidate c : candidates(run, name, html)) {
                        final Row one = single(q, title, aired, years, c);
                        if (one != null) rows.add(one);
                    }
                });
                yield rows;
            }
            case "nyaa" -> {
                final Query q = (Query) run.query;
                final String title = showTitle(q);
                final String hdlr = q.hdlr;
                // nyaa episodes use an unpadded tag: season 1, episode 5 gives "S1 - 5"; films use
                // the year.
                final String marker = q.isEpisode() ? "S" + q.season + " - " + q.episode : q.year;
                final String letters = NOT_QUERY.matcher(title).replaceAll("");
                final ArrayList<Row> rows = new ArrayList<>();
                final ArrayList<String> queries = new ArrayList<>();
                queries.add(letters + " " + hdlr);
                // The second query is only sent when the marker differs from hdlr, which is the
                // case for episodes.
                if (!marker.equals(hdlr)) queries.add(letters + " " + marker);
                for (final String query : queries) {
                    final String body = get(run, host("nyaa", "https://nyaa.si") + "/?f=0&c=0_0&q=" + ScraperText.quotePlus(query), browser);
                    // A failed request or a page without magnet links stops both queries.
                    if (body == null || !body.contains("magnet:")) break;
                    try {
                        final ArrayList<String> items = new ArrayList<>();
                        // Tabs and newlines are removed before rows are cut out of every tbody.
                        for (final String table : ScraperText.elements(body.replaceAll("[\\n\\t]", ""), "tbody", null, null))
                            items.addAll(ScraperText.elements(table, "tr", null, null));
                        for (final String item : items) {
                            final ArrayList<String> magnets = ScraperText.findAll(Pattern.CASE_INSENSITIVE | Pattern.DOTALL,
                                    "href\\s*=\\s*[\"'](magnet:[^\"']+)[\"']", item);
                            final ArrayList<String> sizes = ScraperText.findAll(Pattern.DOTALL,
                                    "((?:\\d+\\,\\d+\\.\\d+|\\d+\\.\\d+|\\d+\\,\\d+|\\d+)\\s*(?:GB|GiB|Gb|MB|MiB|Mb))", item);
                            final ArrayList<String> seeds = ScraperText.findAll(Pattern.DOTALL,
                                    "<td class\\s*=\\s*[\"']text-center[\"']>([0-9]+)</td>", item);
                            if (magnets.isEmpty() || sizes.isEmpty()) continue;
                            String link = ScraperText.unquotePlus(magnets.get(0)).replace("&amp;", "&");
                            // Trackers are cut off at the first "&tr", and spaces become dots
                            // before non-printable characters are removed.
                            final int trackers = link.indexOf("&tr");
                            if (trackers >= 0) link = link.substring(0, trackers);
                            final String url = ScraperText.printableAscii(link.replace(" ", "."));
                            final Matcher hashMatcher = BTIH_AMP.matcher(url);
                            if (!hashMatcher.find()) continue;
                            final int at = url.indexOf("&dn=");
                            if (at < 0) continue;
                            final String release = ScraperText.cleanName(url.substring(at + 4).split("&dn=", -1)[0]);
                            // A release must contain hdlr or the marker and not be flagged by
                            // removeLang; nyaa rows skip single.
                            if (!release.contains(hdlr) && !release.contains(marker) || ScraperText.removeLang(release)) continue;
                            int seeders = 0;
                            try {
                                seeders = Integer.parseInt(seeds.get(0));
                            } catch (RuntimeException ignored) {
                            }
                            // A row with a seeder cell needs at least one seeder; a row without
                            // one is kept with 0.
                            if (seeders < 1 && !seeds.isEmpty()) continue;
                            final ScraperText.Size size = ScraperText.size(sizes.get(0));
                            final Row row = new Row();
                            row.hash = hashMatcher.group(1);
                            row.name = release;
                            row.url = url;
                            row.seeders = seeders;
                            row.quality = ScraperText.releaseQuality(release, url);
                            row.info = size.label;
                            row.sizeGb = size.gb;
                            rows.add(row);
                        }
                    } catch (RuntimeException e) {
                        run.parserError();
                        break;
                    }
                }
                yield rows;
            }
            case "ytsmx" -> {
                final Query q = (Query) run.query;
                final List<Row> rows = new ArrayList<>();
                final String[] handles = YTS;
                // A moved host goes first.
                final List<String> order = new ArrayList<>();
                // A moved host is tried first, followed by the defaults that differ from it; the
                // first non-null body wins.
                final String good = moved.get("ytsmx");
                if (good != null) order.add(good);
                for (final String h : handles) if (!h.equals(good)) order.add(h);
                String body = null;
                for (final String h : order) {
                    body = get(run, h + "/api/v2/list_movies.json?query_term=" + q.imdb, browser);
                    if (body != null) break;
                }
                if (body == null) yield rows;
                try {
                    final JSONObject top = new JSONObject(body);
                    final JSONObject data = top.optJSONObject("data");
                    // An error status, missing data or a zero movie count means no rows without a
                    // parser error.
                    if ("error".equals(top.optString("status")) || data == null || data.optInt("movie_count") == 0)
                        yield rows;
                    // Only the first movie returned for the imdb id is read.
                    final JSONObject movie = data.getJSONArray("movies").getJSONObject(0);
                    final String title = movie.getString("title_long").replace(" ", ".");
                    final JSONArray torrents = movie.getJSONArray("torrents");
                    final String film = filmTitle(q);
                    for (int k = 0; k < torrents.length(); k++) {
                        final JSONObject t = torrents.getJSONObject(k);
                        final String hash = t.optString("hash");
                        // The release name is built from the long title, quality, type and a
                        // source tag, so the year check can find the year inside it.
                        final String release = title + ".[" + t.optString("quality") + "]" + ".[" + t.optString("type") + "]" + ".[YTS.MX]";
                        final String magnet = "magnet:?xt=urn:btih:" + hash + "&dn=" + release;
                        final int seeds = t.optInt("seeds");
                        final ScraperText.Size size = ScraperText.size(t.optString("size"));
                        // The year serves as both year and marker, and the years list lets a
                        // neighbouring year pass.
                        if (!ScraperText.checkTitle(film, release, q.year, q.year, q.years())) continue;
                        final String info = ScraperText.infoFromName(release, film, q.year, q.year, null, null, false);
                        if (ScraperText.removeLang(info) || ScraperText.any(info, ScraperText.UNDESIRABLES)) continue;
                        final Row row = new Row();
                        row.hash = hash;
                        row.name = release;
                        row.url = magnet;
                        row.seeders = seeds;
                        row.quality = ScraperText.releaseQuality(info, magnet);
                        row.info = size.label;
                        row.sizeGb = size.gb;
                        rows.add(row);
                    }
                } catch (Exception e) {
                    run.parserError();
                }
                yield rows;
            }
            default -> {
                final Recipe recipe = recipes.get(name);
                // Unknown names give an empty list with no status; a recipe with a problem or a
                // stuck read reports it.
                if (recipe == null) yield Collections.emptyList();
                if (recipe.problem != null) {
                    run.status("bad_recipe");
                    yield Collections.emptyList();
                }
                if (recipe.stuck()) {
                    run.status("stuck");
                    yield Collections.emptyList();
                }
                final Query q = (Query) run.query;
                final String title = q.isEpisode() ? showTitle(q) : filmTitle(q);
                final String query = NOT_QUERY.matcher(title).replaceAll("") + " " + q.hdlr;
                final ArrayList<String> urls = new ArrayList<>();
                // Addresses for up to recipe.pages pages are built; templates without {page}
                // collapse into one address.
                for (int p = 1; p <= recipe.pages; p++) {
                    final String u = recipeUrl(recipe, q, query, p);
                    if (u != null && !urls.contains(u)) urls.add(u);
                }
                if (urls.isEmpty()) {
                    run.status("not_applicable");
                    yield Collections.emptyList();
                }
                final String[] years = q.isEpisode() ? null : q.years();
                final String aired = q.isEpisode() ? q.episodeTitle : null;
                final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
                final String sent = recipe.agent == null ? browser : recipe.agent;
                pages(run, urls, sent, html -> {
                    // A recipe read that throws, including a Timed timeout, marks this run with
                    // parser_error and drops that page's rows.
                    try {
                        for (final Candidate c : recipeCandidates(recipe, html, run)) {
                            final Row one = single(q, title, aired, years, c);
                            if (one != null) rows.add(one);
                        }
                    } catch (final Exception e) {
                        run.parserError();
                    }
                });
                yield rows;
            }
        };
    }

    // Encodes a query part with the recipe's choice of space.
    public static String spaced(final Recipe recipe, final String text) {
        // Runs of whitespace collapse into one space before encoding, so "The  Office" becomes
        // "The+Office" with "+", "The-Office" with "-", and "The%20Office" by default.
        final String single = SPACES.matcher(text.trim()).replaceAll(" ");
        switch (recipe.spaces) {
            case "+":
                return ScraperText.quotePlus(single);
            case "-":
            case ".":
                return ScraperText.quotePlus(single).replace("+", recipe.spaces);
            default:
                return ScraperText.quotePlus(single).replace("+", "%20");
        }
    }

    public static Search start(final Query query) {
        final ArrayList<String> list = new ArrayList<>();
        // The skipped set is read once so that built-ins and recipes are filtered against the same
        // set; built-ins come first, then recipes in their load order.
        final Set<String> skipped = Scrapers.skipped;
        for (final String name : PROVIDERS) {
            if (!skipped.contains(name)) list.add(name);
        }
        for (final String name : recipes.keySet()) {
            if (!skipped.contains(name)) list.add(name);
        }
        return new Search(query, list);
    }

    // A recipe address: printable https only, with a fixed public host.
    public static String template(final String raw) {
        // Addresses must be printable ASCII with no spaces, start with https and be at most 600
        // characters long.
        final String url = raw == null ? "" : raw.trim();
        if (url.length() <= 600 && url.startsWith("https://")) {
            for (int at = 0; at < url.length(); at++) {
                if (url.charAt(at) <= ' ' || url.charAt(at) > '~') return null;
            }
            final int slash = url.indexOf('/', 8);
            final String origin = slash < 0 ? url : url.substring(0, slash);
            // The origin may not hold a placeholder, so a query value can never change the host,
            // and it must pass SourceRequestPolicy.publicAddress.
            return origin.indexOf('{') >= 0 || SourceRequestPolicy.publicAddress(origin.concat("/")) == null ? null : url;
        }
        return null;
    }

    public static String text(final Object value) {
        if (value instanceof Double || value instanceof Float) {
            final double number = ((Number) value).doubleValue();
            // Whole doubles lose their ".0": 3.0 gives "3" and 2.5 stays "2.5"; values of 1e15 or
            // more keep the default form.
            if (number == Math.rint(number) && Math.abs(number) < 1E15) return String.valueOf((long) number);
        }
        return value != null && value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray)
                ? String.valueOf(value).trim() : "";
    }

    public static String unescape(final String html) {
        if (html != null && html.indexOf('&') >= 0) {
            final Matcher matcher = ENTITY.matcher(html);
            final StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                int code = -1;
                try {
                    // Decimal unless the x is present, so "&#65;" and "&#x41;" both give "A"; code
                    // 0 or anything at or past 1114112 is removed.
                    code = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
                } catch (NumberFormatException ignored) {
                }
                matcher.appendReplacement(buffer,
                        code > 0 && code < 1114112 ? Matcher.quoteReplacement(new String(Character.toChars(code))) : "");
            }
            matcher.appendTail(buffer);
            // Named entities are replaced after numeric ones, with "&amp;" last. That way
            // "&amp;lt;" ends as "&lt;" and is not decoded twice into "<".
            return buffer.toString().replace("&nbsp;", " ").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        return html == null ? "" : html;
    }

    // Walks a dotted path through JSON: "name[]" spreads an array,
    // "name[2]" picks one element, a bare number indexes an array.
    public static ArrayList<Object> values(final Object root, final String[] path, final int limit) {
        // Starts from the root and replaces the working list at each step; a null path gives no
        // values at all.
        ArrayList<Object> found = new ArrayList<>();
        if (path == null) return found;
        found.add(root);
        for (String step : path) {
            // "name[]" spreads the array found under name, and "name[2]" keeps element 2; both
            // forms cannot apply to one step.
            final boolean spread = step.endsWith("[]");
            if (spread) step = step.substring(0, step.length() - 2);
            final Matcher indexed = PATH_INDEX.matcher(step);
            final int index;
            if (!spread && indexed.matches()) {
                step = indexed.group(1);
                index = Integer.parseInt(indexed.group(2));
            } else {
                index = -1;
            }
            final ArrayList<Object> next = new ArrayList<>();
            // Each step stops collecting once limit values are found, so a large JSON body is
            // never fully expanded.
            for (int k = 0; k < found.size() && next.size() < limit; k++) {
                final Object value = found.get(k);
                // An empty step, as in "[]" alone, applies the spread or index to the current
                // value itself.
                if (step.isEmpty()) {
                    pick(next, value, spread, index, limit);
                } else if (value instanceof JSONObject) {
                    pick(next, ((JSONObject) value).opt(step), spread, index, limit);
                } else {
                    final boolean array = value instanceof JSONArray;
                    if (array && DIGITS.matcher(step).matches()) {
                        pick(next, ((JSONArray) value).opt(Integer.parseInt(step)), spread, index, limit);
                    } else if (array) {
                        final JSONArray items = (JSONArray) value;
                        for (int j = 0; j < items.length() && next.size() < limit; j++) {
                            final Object item = items.opt(j);
                            if (item instanceof JSONObject) {
                                pick(next, ((JSONObject) item).opt(step), spread, index, limit);
                            }
                        }
                    }
                }
            }
            found = next;
        }
        // Arrays left at the end are spread one level, so a path ending on an array yields its
        // elements.
        final ArrayList<Object> flat = new ArrayList<>();
        for (final Object value : found) {
            add(flat, value, true, limit);
        }
        return flat;
    }

    /** One search across several providers, with the rows and statuses they hand in. */
    public static final class Search {

        public final List<String> providers;
        /** The criteria this search ran. */
        public final Query query;
        /**
         * Every run of this search shares this deadline through stopped.
         */
        public final long deadline = Scrapers.now() + Scrapers.searchMs;
        /** Rows handed in by the providers. */
        public final LinkedBlockingQueue<JSONObject> rows = new LinkedBlockingQueue<>(1_600);
        /**
         * One status per source; Run.status overwrites it while Run.parserError keeps any earlier
         * one.
         */
        public final ConcurrentHashMap<String, String> statuses = new ConcurrentHashMap<>();
        public final int total;
        /**
         * Starts equal to total and is volatile for readers on other threads.
         */
        public volatile int remaining;
        public volatile boolean cancelled;
        public final ArrayList<Future<?>> futures = new ArrayList<>();
        public final ConcurrentHashMap<String, String> unreached = new ConcurrentHashMap<>();
        public final ConcurrentHashMap<String, Integer> rowsOf = new ConcurrentHashMap<>();
        public final ConcurrentHashMap<String, Long> msOf = new ConcurrentHashMap<>();
        public final ConcurrentHashMap<String, Long> bytesOf = new ConcurrentHashMap<>();
        /**
         * The value of remembering when this search began.
         */
        public final int remembers = Scrapers.remembering;

        public Search(Query q, ArrayList<String> providers) {
            query = q;
            // The list is copied, so later changes to the caller's list do not reach the search.
            this.providers = Collections.unmodifiableList(new ArrayList<>(providers));
            remaining = total = providers.size();
            for (String p : providers) {
                // Each source name is submitted to the shared four-thread pool as soon as the
                // search is built.
                futures.add(Scrapers.PROVIDER_POOL.submit(new SyncWork(1, this, p)));
            }
        }

        public final void cancel() {
            cancelled = true;
            // Tasks are cancelled without an interrupt, so a running task ends by seeing cancelled
            // through stopped.
            for (Future<?> f : futures) f.cancel(false);
        }

        public final boolean stopped() {
            // True once cancelled or past the search deadline.
            return cancelled || Scrapers.now() >= deadline;
        }
    }

    /**
     * One provider's share of a search. The same fields also carry a Real-Debrid device sign-in code: the user code
     * in {@link #provider}, the device code in {@link #query} and the verification URL in {@link #search}.
     */
    public static final class Run {

        public final long deadline;
        public final int timeoutMs;

        /**
         * Builds a sign-in holder from a device-code response: expires_in defaults to 600 seconds
         * and is at least 1, interval is at least 5, and the response must carry both codes and
         * the expected verification address.
         */
        public Run(JSONObject code) throws IOException {
            provider = code.optString("user_code");
            query = code.optString("device_code");
            search = code.optString("verification_url");
            final int ttl = Math.max(1, code.optInt("expires_in", 600));
            timeoutMs = Math.max(5, code.optInt("interval", 5));
            // This deadline uses the platform's elapsed-realtime clock, not now().
            deadline = SystemClock.elapsedRealtime() + ttl * 1000L;
            if (provider.isEmpty() || ((String) query).isEmpty() || !((String) search)
                .equals("https://real-debrid.com/device")) {
                throw new IOException("Real-Debrid returned an unexpected sign-in response.");
            }
        }

        public Run(Search search, Query query, String provider, long deadline) {
            this.search = search;
            this.query = query;
            this.provider = provider;
            this.deadline = deadline;
            // Known sites get a fixed timeout; any other takes its recipe's, or a default.
            switch (provider) {
                // These four sites get 7000 ms; a recipe supplies its own timeout, and any other
                // name gets 5000 ms.
                case "bitsearch", "kickass2", "knaben", "limetorrents" -> timeoutMs = 7_000;
                default -> {
                    final Recipe recipe = (Recipe) Scrapers.recipes.get(provider);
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

        /**
         * Sign-in holder from separate values: expiry is held between 1 and 1800 seconds and the
         * interval is at least 5.
         */
        public Run(String userCode, String url, String deviceCode, int interval, long expiresIn)
                throws IOException {
            if (userCode.isEmpty() || deviceCode.isEmpty()) {
                throw new IOException("The service returned an invalid sign-in code.");
            }
            this.provider = userCode;
            this.search = url;
            this.query = deviceCode;
            deadline = SystemClock.elapsedRealtime() + Math.max(1L, Math.min(1800L, expiresIn)) * 1000L;
            timeoutMs = Math.max(5, interval);
        }

        /** Whether this run has been cancelled or run out of time. */
        public boolean stopped() {
            // Valid only when search holds a Search; the run stops when its search stops or its
            // own deadline passes.
            return ((Search) search).stopped() || Scrapers.now() >= deadline;
        }

        /**
         * Records this source's outcome, replacing any earlier status.
         */
        public void status(String status) {
            ((Search) search).statuses.put(provider, status);
        }

        /**
         * Keeps a status already set, such as "timeout", instead of masking it.
         */
        public void parserError() {
            ((Search) search).statuses.putIfAbsent(provider, "parser_error");
        }

        /** The same run, searching by air date. */
        public Run onDate() {
            // The copy keeps search, provider and deadline; only the dated flag changes to true.
            final Query query = (Query) this.query;
            return new Run((Search) search, new Query(query.imdb, query.title, query.year,
                    query.season, query.episode, query.episodeTitle, query.aired, true), provider, deadline);
        }
    }

    /** Everything needed to find a release of one film, episode, or aired day of a show. */
    public static final class Query {

        public final String imdb;
        public final String title;
        public final String year;
        public final int season;
        public final int episode;
        public final String episodeTitle;
        public final String aired;
        public final boolean dated;
        /** The air date, episode tag or year that identifies the wanted release. */
        public final String hdlr;

        public Query(String imdb, String title, String year, int season, int episode,
                       String episodeTitle, String aired, boolean dated) {
            this.imdb = imdb;
            this.title = title;
            this.year = year;
            this.season = season;
            this.episode = episode;
            this.episodeTitle = episodeTitle;
            this.aired = aired;
            this.dated = dated;
            // Undated episodes get a padded tag, so season 1 episode 5 gives "S01E05"; films, with
            // a negative season or episode, use the year; dated queries turn each hyphen in the
            // air date into a space.
            String hdlr = aired;
            if (!dated) {
                hdlr = season >= 0 && episode >= 0 ? String.format(Locale.US, "S%02dE%02d", season, episode) : year;
            } else {
                hdlr = hdlr.replace('-', ' ');
            }
            this.hdlr = hdlr;
        }

        public Query(String imdb, String title, int year, int season, int episode,
                       String episodeTitle, String aired) {
            // A missing episode title falls back to the show title, and an air date not matching
            // AirDate.DAY becomes empty; the query is always undated.
            this(imdb, title, String.valueOf(year), season, episode,
                    episodeTitle == null || episodeTitle.isEmpty() ? title : episodeTitle,
                    AirDate.DAY.matcher(aired).matches() ? aired : "", false);
        }

        public final boolean isEpisode() {
            // Films are expressed with a negative season or episode.
            return season >= 0 && episode >= 0;
        }

        /** The exact inputs of a search. */
        public final String key() {
            // Fields are joined with a pipe in a fixed order; the dated flag is not part of the
            // key.
            return imdb + '|' + title + '|' + year + '|' + season + '|' + episode + '|' + episodeTitle + '|' + aired;
        }

        public final String[] years() {
            // Throws NumberFormatException when year is not a number; 2010 gives 2009, 2010 and
            // 2011.
            final int year = Integer.parseInt(this.year);
            return new String[]{String.valueOf(year - 1), this.year, String.valueOf(year + 1)};
        }
    }

    /** One release a search found. */
    public static final class Row {

        /**
         * Fields start as empty strings and quality as "SD", so a Row built field by field never
         * holds null text.
         */
        public String hash = "", name = "", quality = "SD", info = "";
        /** Whether the release is a season pack. */
        public boolean pack;
        public String url = "";
        /** The release size in gigabytes. */
        public double sizeGb;
        public int seeders;
        /** The episode span a pack carries; 0 when it names none. */
        public int episodeStart, episodeEnd;
    }

    /** A release a provider listed, with its link, hash, seeders and size. */
    public static final class Candidate {

        public String hash, name, url;
        /**
         * Starts as NONE, so row never reads a null size.
         */
        public ScraperText.Size size = ScraperText.Size.NONE;
        public int seeders;

        /**
         * Copies the candidate into a Row; quality comes from the matched info text and the
         * magnet, and info holds the size label.
         */
        public final Row row(String match) {
            final Row row = new Row();
            row.hash = hash;
            row.name = name;
            row.url = url;
            row.seeders = seeders;
            row.quality = ScraperText.releaseQuality(match, url);
            row.info = size.label;
            row.sizeGb = size.gb;
            return row;
        }
    }

    /** A data-configured scraper. */
    public static final class Recipe {

        /** The configured scraper's name. */
        public final String name;
        /**
         * Null when the recipe is usable; otherwise a short code such as "no_pattern" that sources
         * reports as bad_recipe.
         */
        public String problem;
        /** How long to wait for the site. */
        public int timeoutMs = 7_000;
        /** When the current read began. */
        public volatile long readingSince;
        /**
         * Number of reads in progress, raised and lowered around each pattern read in
         * recipeCandidates.
         */
        public final AtomicInteger reading = new AtomicInteger();
        /**
         * sizeUnit is "", "bytes", "kb", "mb" or "gb"; path fields are used in JSON mode and item
         * in pattern mode.
         */
        public String agent, movies, shows, items, title, magnet, hash, seeders, size, sizeUnit = "";
        public boolean dates, packs;
        public String spaces = "%20";
        public Pattern item;
        /**
         * Named group numbers of item, counted by recipes.
         */
        public Map<String, Integer> groups = Collections.emptyMap();
        public int pages = 1;

        public Recipe(String name) {
            this.name = name;
        }

        /** Whether a read has run longer than this provider may take. */
        public final boolean stuck() {
            // With a 7000 ms timeout the limit is max(12000, 14000) = 14000 ms since the earliest
            // running read began.
            return reading.get() > 0
                    && Scrapers.now() - readingSince > Math.max(Scrapers.providerMs, (long) timeoutMs * 2);
        }
    }

    /** Text for pattern matching that gives up once its run has stopped. */
    public static final class Timed implements CharSequence {

        public final String s;
        public final Run run;
        /**
         * Not synchronized; each matcher gets its own Timed.
         */
        public int reads;

        public Timed(String s, Run run) {
            this.s = s;
            this.run = run;
        }

        @Override
        public final int length() {
            return s.length();
        }

        @Override
        public final char charAt(int i) {
            // The clock is checked once every 4096 reads.
            if ((++reads & 4095) == 0 && run.stopped()) {
                // Thrown from inside the regex engine, which abandons the match and lets the
                // exception reach the caller.
                throw new IllegalStateException("recipe pattern out of time");
            }
            return s.charAt(i);
        }

        @Override
        public final CharSequence subSequence(int start, int end) {
            // Substrings are plain strings without the time check.
            return s.substring(start, end);
        }

        @Override
        public final String toString() {
            return s;
        }
    }

    /** One fetched index page; redirects are not followed, so a 3xx comes back as its status. */
    public static final class Page {
        /**
         * The HTTP status; 3xx values arrive as is because redirects are not followed.
         */
        public int status;
        /**
         * The raw Retry-After header, or null when absent.
         */
        public String retryAfter;
        public String body = "";

        public Page() {}

        /**
         * Lets a Fetcher other than fetchUrl return a complete page.
         */
        public Page(int status, String retryAfter, String body) {
            this.status = status;
            this.retryAfter = retryAfter;
            this.body = body;
        }
    }
}
