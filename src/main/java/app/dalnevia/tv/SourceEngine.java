/*
 * Finds playable sources for a catalog title across the user's debrid accounts and public stream
 * lists, filters them by title, episode, year and device support, ranks them, and turns the chosen
 * one into a direct stream URL. listSources drives discovery: it reads the Real-Debrid library and
 * download history, then Torrentio, addons, EZTV and installed providers, and refreshServices adds
 * ready copies on the other services; each stage goes through publish to sourcesListener.
 * resolveSourceInternal turns one Source into a Result and holds RD_GATE so only one resolve talks
 * to a service at a time. Static tables (FAILED, REFUSED_FILES, RESOLVED, the persisted block
 * list, WARM) keep outcomes across engine instances. Every network step calls check(), which stops
 * work on cancel, on the deadline or on the request budget that freshBudget sets. prewarm runs
 * discovery for a likely next title on WARMER, and useWarm later restores that snapshot instead of
 * searching again.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Finds playable sources across the connected debrid services and resolves the chosen one into a direct link. */
public final class SourceEngine {

    /** Retry pause we're willing to absorb inside the resolve budget. */
    private static final int WAIT_OUT_LIMIT_SECONDS = 15;

    /**
     * Persisted block list, loaded lazily by blockedFiles(Context): scoped hash to expiry time in
     * ms. Insertion order is eviction order, and every access goes through class-synchronized
     * methods.
     */
    public static LinkedHashMap<String, Long> blockedFiles;
    /**
     * The engine currently searching for a prewarm, kept so a newer prewarm for another title can
     * cancel it. Read and written only while holding WARM.
     */
    public static SourceEngine warmEngine;
    /**
     * Callback of the latest prewarm request. The run that finishes hands its sources to it once
     * and clears it, so a newer request replaces an older waiting one.
     */
    public static Consumer<List<Source>> warmFound;
    public static int warmTid;
    /**
     * Fair lock that lets one resolve at a time talk to a debrid account. Resolves poll it with a
     * 250 ms tryLock so check() still runs, and cancellation or the budget can end the wait.
     */
    public static final ReentrantLock RD_GATE = new ReentrantLock(true);
    /**
     * The NAMES_ patterns are matched against the lower-cased description in Source to derive
     * display labels. The ".?" in the codec patterns lets forms like "h265", "h.265" and "h 265"
     * all match.
     */
    public static final Pattern NAMES_AV1 = Pattern.compile("av1|av01");
    public static final Pattern NAMES_HEVC = Pattern.compile("hevc|x265|h.?265");
    public static final Pattern NAMES_AVC = Pattern.compile("avc|x264|h.?264");
    public static final Pattern NAMES_DV = Pattern.compile("dolby.?vision|dovi|\\bdv\\b");
    public static final Pattern NAMES_ENGLISH = Pattern.compile("english|\\beng\\b|\ud83c\uddec\ud83c\udde7|\ud83c\uddfa\ud83c\uddf8");
    public static final Pattern NAMES_DDP = Pattern.compile("ddp|eac3|e-ac3");
    /**
     * PCM only as a word not joined to letters, so "lpcm" does not match here (Source tests "lpcm"
     * first anyway).
     */
    public static final Pattern NAMES_PCM = Pattern.compile("(?:^|[^a-z])pcm(?:[^a-z]|$)");
    public static final Pattern NAMES_AC3 = Pattern.compile("\\bac3\\b|\\bac-3\\b");
    /**
     * A 40-character lower-case hex info hash. Callers lower-case before matching, and matches()
     * requires the whole string, so a hash with extra text is rejected.
     */
    public static final Pattern HASH = Pattern.compile("[a-f0-9]{40}");
    /**
     * Stream URL to the source key and hash that produced it, filled by remember and capped at 128
     * by pruneFailures.
     */
    public static final LinkedHashMap<String, ResolvedSource> RESOLVED = new LinkedHashMap<>();
    /**
     * Key "itemKey:scopedHash" to the time the attempt failed. failed() counts an entry for
     * failureTtl ms.
     */
    public static final LinkedHashMap<String, Long> FAILED = new LinkedHashMap<>();
    /**
     * Same key shape as FAILED, but the value is the expiry time, set by refuse() to now plus
     * failureTtl.
     */
    public static final LinkedHashMap<String, Long> REFUSED_FILES = new LinkedHashMap<>();
    /**
     * Swapped as a whole by steer(), so readers such as lowQuality take one snapshot and see a
     * consistent set of pattern lists.
     */
    public static volatile Rules rules = new Rules(null);
    /**
     * 20 minutes by default; steer() tunes it between 1 minute and 2 hours. It also sets how long
     * refusals last.
     */
    public static volatile long failureTtl = 20L * 60 * 1000;
    /**
     * 14 days by default; steer() tunes it between 1 hour and 60 days. Applied to each new entry
     * of the persisted block list.
     */
    public static volatile long blockedTtl = 14L * 24 * 60 * 60 * 1000;
    /**
     * The word "and" with its leading space, or at the very start. In titleNames, "tom and jerry"
     * becomes "tom jerry", the same as "Tom & Jerry" after normalize.
     */
    public static final Pattern AND = Pattern.compile("(?:^| )and(?= |$)");
    /**
     * Cached pool for the background fetches of one discovery (TorBox library, IMDb lookup, public
     * lists). Daemon threads do not keep the process alive.
     */
    public static final ExecutorService PARALLEL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    /**
     * Item key to prewarmed snapshot. All reads and writes synchronize on this map itself.
     */
    public static final LinkedHashMap<String, Warm> WARM = new LinkedHashMap<>();
    /**
     * One low-priority daemon thread, so at most one prewarm discovery runs at a time and later
     * ones queue behind it.
     */
    public static final ExecutorService WARMER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dalnevia-warm");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Key of the title the latest prewarm targets, "" when none. A queued task whose key no longer
     * equals it returns without searching.
     */
    public static volatile String warming = "";
    /**
     * "5.1" or "7.1" (or with a space) not inside a longer number. For example, "DDP5.1" gives
     * group "5", while "15.1" does not match.
     */
    public static final Pattern CHANNELS = Pattern.compile("(?<![\\d.])([57])[ .]1(?!\\d)");
    /**
     * The whole path must end in one of these extensions, case-insensitively. "movie.mkv" passes;
     * "movie.mkv.part" does not.
     */
    public static final Pattern VIDEO = Pattern.compile("(?i).*\\.(mkv|mp4|m4v|avi|mov|ts|m2ts|webm)$");
    /**
     * Extras words standing between separators or at the ends. "Movie.Sample.mkv" matches, but
     * "Samples" does not, because a separator must follow.
     */
    public static final Pattern EXTRA = Pattern.compile("(?i)(?:^|[ _./\\\\-])(sample|trailer|teaser|tlr\\d*|tsr\\d*|extras?|featurette|behind.the.scenes)(?:[ _./\\\\-]|$)");
    /**
     * Addon keys must be 2–20 lower-case letters, digits or hyphens; addons under any other key
     * are skipped.
     */
    public static final Pattern ADDON_NAME = Pattern.compile("[a-z0-9-]{2,20}");
    /**
     * A configured label is shown only if it is 1–24 letters, digits, spaces or the listed
     * punctuation; otherwise the addon key is shown.
     */
    public static final Pattern ADDON_LABEL = Pattern.compile("[\\p{L}\\p{N} .&'+-]{1,24}");
    /**
     * Either SxxEyy, with optional separators between the parts, or NxM, with no digit right
     * after. "Show.S02E05" gives groups 1 and 2 as 2 and 5; "Show 3x07" gives groups 3 and 4 as 3
     * and 7.
     */
    public static final Pattern EPISODE_TAG = Pattern.compile("(?i)(?:s(\\d{1,2})[ ._-]*e(\\d{1,3})|(?<!\\d)(\\d{1,2})x(\\d{1,3}))(?!\\d)");
    /**
     * Tested right after a tag to catch a second episode, such as "-E02", "E03" or "-02" following
     * "S01E01".
     */
    public static final Pattern EPISODE_RANGE = Pattern.compile("(?i)^(?:[ ._-]*e\\d|[-_]\\d)");
    /**
     * The first token of a normalized name that ends its title part: a season or series word, a
     * 19xx/20xx year, a resolution, or an episode marker. It needs spaces or string ends around
     * it, so it only works on normalize() output.
     */
    public static final Pattern LEAD_END = Pattern.compile("(?:^| )(?:s\\d{1,2}(?:e\\d{1,3})?|season|series|complete|temporada|stagione|saison|staffel|(?:19|20)\\d{2}|\\d{3,4}p|\\d{1,2}x\\d{1,3})(?: |$)");
    public static final HashSet<String> MINOR_WORDS = new HashSet<>(Arrays.asList("the", "a", "an", "and", "of"));
    /**
     * Filled by the static block below. Only the seven listed roman forms map to digits; single
     * letters such as "i", "v" or "x" stay as words.
     */
    public static final HashMap<String, String> NUMERALS = new HashMap<>();
    public static final Pattern PATH_PARTS = Pattern.compile("[/\\\\]");
    /**
     * Promo phrases as whole words of a normalized string; promo() checks them only after the
     * title.
     */
    public static final Pattern PROMO = Pattern.compile("(?:^| )(prologue|preview|sneak peek|first look|special look|making of)(?: |$)");
    /**
     * A 19xx or 20xx number not inside a longer number, captured in group 1. "2160" never counts
     * as a year.
     */
    public static final Pattern YEAR_TOKEN = Pattern.compile("(?:^|[^0-9])((?:19|20)[0-9]{2})(?=[^0-9]|$)");
    /**
     * Combining marks that NFKD splits off accented letters; removing them turns "é" into "e".
     */
    public static final Pattern MARKS = Pattern.compile("\\p{M}");
    public static final Pattern NOT_ALNUM = Pattern.compile("[^a-z0-9]+");
    /**
     * Theater recording tags as whole tokens. "ts" is one of them, so lowQuality first strips a
     * ".ts" file extension.
     */
    public static final Pattern THEATER_RECORDING = Pattern.compile("(?i)(?:^|[^a-z0-9])(?:cam|cams|camrip|cam-?rip|hd-?cam|hqcam|telesync|tele-?sync|ts|tsrip|hd-?ts|hqts|(?:hd-?)?tscr|pdvd|pre-?dvd(?:rip)?|hq[ ._-]?pre|s[ ._-]print)(?:$|[^a-z0-9])");
    /**
     * ".ts" followed by whitespace or the end, that is, a file extension rather than a telesync
     * tag.
     */
    public static final Pattern TS_EXTENSION = Pattern.compile("(?i)\\.ts(?=\\s|$)");
    public static final Pattern DIGITS = Pattern.compile("[0-9]+");
    public static final Pattern RESOLUTION = Pattern.compile("480|576|720|1080|2160");
    /**
     * Three or four digits or the letters o, i, l before "p", such as "1o80p". lowQuality ignores
     * all-digit values and looks only at spellings that use letters.
     */
    public static final Pattern RESOLUTION_TOKEN = Pattern.compile("(?i)(?<![a-z0-9])([0-9oil]{3,4})p(?![a-z0-9])");
    /**
     * A size with its unit. "4.7 GB" gives value 4.7 and unit GB, which streamsFrom turns into
     * 4812.8 MB.
     */
    public static final Pattern SIZE = Pattern.compile("(?i)([0-9]+(?:\\.[0-9]+)?)\\s*(GB|GiB|MB|MiB)");
    /**
     * Limits which status text reaches the diagnostic log; anything else is logged as
     * "unavailable".
     */
    public static final Pattern STATUS = Pattern.compile("[a-z_]{1,40}");

    static {
        // Roman numerals and their digits are paired by index, so compactName reads "Rocky II" as
        // "rocky2".
        String[] roman = {"ii", "iii", "iv", "vi", "vii", "viii", "ix"};
        String[] arabic = {"2", "3", "4", "6", "7", "8", "9"};
        for (int i = 0; i < roman.length; i++) {
            NUMERALS.put(roman[i], arabic[i]);
        }
    }

    /**
     * Sources hidden in the last publish only because the service had refused them before
     * (blocked()).
     */
    public volatile int blockedHidden;
    /**
     * Set by cancel(). From then on, check() throws "Playback canceled" on the next call.
     */
    public volatile boolean cancelled;
    /**
     * Set when Real-Debrid answers with error 21. From then on, eligible() keeps only cached
     * Real-Debrid sources, and resolving a new magnet throws CapacityException.
     */
    public volatile boolean capacityLimited;
    /**
     * Absolute time in ms, set by freshBudget. check() throws once it passes, and request timeouts
     * shrink toward it.
     */
    public long deadline;
    public int imdbYear; // IMDb's release year when it differs from the catalog's
    /**
     * When true, listSources returns after the first service refresh and skips EZTV and the
     * installed providers.
     */
    public boolean quickDiscovery;
    /**
     * Time of the last Real-Debrid library read. resolveSourceInternal reuses that read for 60 s
     * unless it was given a fresh budget.
     */
    public long rdLibraryAt;
    /**
     * Torrent count of the last library read. New magnets are only added while it is below 5000,
     * the read limit.
     */
    public int rdLibrarySize;
    /**
     * Set by checkTheaterWindow, with sceneTelecine below. recording() lets the matching scene
     * copies through during the theater window.
     */
    public volatile boolean sceneScreener;
    public volatile boolean sceneTelecine;
    public volatile boolean theaterWindow;
    /**
     * Background TorBox library fetch started by listSources, taken once by libraryFor and
     * interrupted by cancel().
     */
    public volatile Future<List<DebridServices.Cached>> torboxLibrary;
    /**
     * Services taken out for the rest of this engine's life by stopService: the exception here,
     * and the message shown to the user in stoppedServices.
     */
    public final EnumMap<ServiceId, IOException> stoppedErrors = new EnumMap<>(ServiceId.class);
    public final EnumMap<ServiceId, String> stoppedServices = new EnumMap<>(ServiceId.class);
    /**
     * Per service, the hashes already sent for a cache check, so later refreshServices calls ask
     * only about new hashes.
     */
    public final EnumMap<ServiceId, Set<String>> checkedHashes = new EnumMap<>(ServiceId.class);
    /**
     * Services whose library has been read. EnumSet.add returning false is how refreshServices
     * reads each library only once.
     */
    public final EnumSet<ServiceId> loadedLibraries = EnumSet.noneOf(ServiceId.class);
    /**
     * Ready sources on services other than Real-Debrid, one per id through addServiceSource.
     * publish includes them even when Real-Debrid is stopped.
     */
    public final ArrayList<Source> serviceSources = new ArrayList<>();
    /** YYYY-MM-DD from the item's "aired" hint ("" for movies); disambiguates episode identity. */
    public String currentAired = "";
    /**
     * Description of the source being resolved; chooseNamed merges it with each file path before
     * ranking.
     */
    public String resolvingDescription = "";
    /**
     * The last published list: ranked and unmodifiable, with recordings and blocked files removed.
     */
    public volatile List<Source> sourcePool = Collections.emptyList();
    /**
     * Cleared at the start of each listSources and filled with one line per provider outcome.
     */
    public final ArrayList<String> providerDiagnostics = new ArrayList<>();
    /**
     * Provider call keys (URL, or "eztv:" plus the IMDb id) already sent to telemetry, so repeated
     * searches report each call once per engine.
     */
    public final Set<String> toldSources = Collections.synchronizedSet(new HashSet<>());
    /**
     * When false, listSources keeps the current deadline and request counter instead of starting a
     * new budget.
     */
    public boolean resetDiscoveryBudget = true;
    public Consumer<List<Source>> sourcesListener = found -> {};
    /**
     * The item key used in FAILED and REFUSED_FILES lookups during this search or resolve.
     */
    public String currentItemKey = "";
    public volatile Object[] named = {"", Collections.emptyList()}; // titleNames cache for the current title
    public String currentImdb = "";
    /**
     * Progress message sink, replaced at the start of each listSources and resolve. pause()
     * reports its waits here.
     */
    public volatile Consumer<String> announce = message -> {};
    /**
     * Connections in flight, apart from cleanup requests. cancel() disconnects them so blocked
     * reads fail at once.
     */
    public final ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> open = ConcurrentHashMap.newKeySet();
    /**
     * Incremented by requestOnce and by DebridServices through the supplier given in the
     * constructor, so both count against requestBudget.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * check() throws once requests reaches this count. freshBudget tunes it between 100 and 1500,
     * 400 by default.
     */
    public int requestBudget = 400;
    /**
     * Ids and hashes of transfers already in the Real-Debrid account. cleanup() and
     * resolveCandidate never delete a transfer listed here.
     */
    public final HashSet<String> existingIds = new HashSet<>();
    public final HashSet<String> existingHashes = new HashSet<>();
    /**
     * Info hash to torrent id for library torrents whose status is "downloaded".
     */
    public HashMap<String, String> rdReady = new HashMap<>();
    /**
     * Ids and hashes of recordings seen during discovery. Each caller adds only while the set
     * holds fewer than 500 entries.
     */
    public final Set<String> lowQualitySeen = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Context context;
    public final SyncState credentials;
    public final DeviceCapabilities capabilities;
    /**
     * Saved playback preferences, with TrueHD taken from the device. preferences is derived from
     * it per title, using the runtime.
     */
    public final PlaybackPreferences basePreferences;
    public PlaybackPreferences preferences;
    public final DebridServices services;

    /**
     * Builds device capabilities and base preferences, then wires DebridServices to this engine's
     * check() and request counter, so service calls share the same cancellation and budget.
     */
    public SourceEngine(Context context, SyncState credentials) {
        this.context = context;
        this.credentials = credentials;
        capabilities = new DeviceCapabilities(context);
        PlaybackPreferences saved = new CatalogClient(context).playbackPreferences();
        // Every saved choice is copied except TrueHD, which comes from what the device reports.
        basePreferences = new PlaybackPreferences(saved.maxResolution, saved.allowHdr, saved.codecMode,
                capabilities.trueHd, saved.minutes, saved.connectionMbps, saved.connectionSteady, saved.decodeLimits);
        preferences = basePreferences;
        services = new DebridServices(credentials, this::check, requests::incrementAndGet);
        // steer() updates static rules and thresholds that every engine shares.
        steer();
    }

    /**
     * Reads at most four usable addons from the "addons" control section. Addons whose key fails
     * ADDON_NAME, the reserved keys torrentio and eztv, addons switched off and addons meant for
     * the other kind of title are skipped. A runtime error while reading returns the addons
     * collected so far.
     */
    public static ArrayList<Addon> addons(boolean episode) {
        ArrayList<Addon> result = new ArrayList<>();
        try {
            JSONObject all = Control.section("addons");
            Iterator<String> names = all.keys();
            // The cap counts accepted addons only; skipped entries do not use up a slot.
            while (names.hasNext() && result.size() < 4) {
                String name = names.next(), origin;
                JSONObject sp = all.optJSONObject(name);
                if (sp == null || !ADDON_NAME.matcher(name).matches()
                        || name.equals("torrentio") || name.equals("eztv") || sp.optBoolean("off")) continue;
                String wanted = sp.optString("for", "both");
                // "movies" excludes episodes and "shows" excludes movies; any other value, or
                // none, serves both.
                if (episode ? wanted.equals("movies") : wanted.equals("shows")) continue;
                origin = SourceRequestPolicy.publicAddress(sp.optString("url"));
                // A URL that SourceRequestPolicy.publicAddress answers with null drops the addon.
                if (origin == null) continue;
                // A trailing "manifest.json" and every trailing slash are removed, then exactly
                // one "/" is appended. Stream paths are joined onto this base.
                if (origin.endsWith("/manifest.json"))
                    origin = origin.substring(0, origin.length() - "manifest.json".length());
                while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
                String displayName = sp.optString("label").trim();
                // "always" addons are fetched on every search; the others only when Torrentio
                // fails or is switched off.
                result.add(new Addon(name, ADDON_LABEL.matcher(displayName).matches() ? displayName : name,
                        origin + "/", "always".equals(sp.optString("when"))));
            }
        } catch (RuntimeException missingData) {
        }
        return result;
    }

    /**
     * The item's "aired" query parameter when it has AirDate.DAY's form, otherwise "". A malformed
     * file URI also gives "".
     */
    public static String aired(CatalogItem item) {
        try {
            String hint = Uri.parse(item.file).getQueryParameter("aired");
            return hint != null && AirDate.DAY.matcher(hint).matches() ? hint : "";
        } catch (Exception malformed) {
            return "";
        }
    }

    /** Quality badges of the first compatible source. */
    public static JSONArray badges(Context context, List<Source> sources) {
        JSONArray badges = new JSONArray();
        Source best = null;
        for (Source source : sources) {
            if (source.compatible) {
                best = source;
                break;
            }
        }
        if (best == null) return badges;
        // An 8K source gets the "4K" badge too; no separate 8K badge exists.
        if (best.quality.equals("4K") || best.quality.equals("8K")) badges.put("4K");
        boolean dolbyVision = new DeviceCapabilities(context).dolbyVision;
        // The Dolby Vision badge needs device support. Otherwise any hdr label containing "HDR"
        // gives "HDR", so "Dolby Vision + HDR" on a non-DV device shows "HDR".
        if (dolbyVision && best.hdr.startsWith("Dolby Vision")) {
            badges.put("Dolby Vision");
        } else if (best.hdr.contains("HDR")) {
            badges.put("HDR");
        }
        Matcher channels = CHANNELS.matcher(best.description);
        // Atmos wins over the channel count. Otherwise a description with "DDP 5.1" gives the
        // badge "5.1".
        if (best.audio.equals("Atmos")) {
            badges.put("Atmos");
        } else if (channels.find()) {
            badges.put(channels.group(1) + ".1");
        }
        return badges;
    }

    /**
     * Blocks a scoped hash until now plus blockedTtl and saves the list. At most 3000 entries are
     * kept, the oldest dropped first.
     */
    public static synchronized void block(Context context, String key) {
        Map<String, Long> blocked = blockedFiles(context);
        // Re-inserting moves the key to the end, so eviction drops the oldest entries first.
        blocked.remove(key);
        blocked.put(key, System.currentTimeMillis() + blockedTtl);
        while (blocked.size() > 3000) blocked.remove(blocked.keySet().iterator().next());
        // Without a context the block lives only in memory for this process.
        if (context != null)
            context.getSharedPreferences("dalnevia_sources", Context.MODE_PRIVATE).edit()
               .putString("blocked", new JSONObject(blocked).toString()).apply();
    }

    /** Loads the persisted block list once, dropping expired entries. */
    public static synchronized Map<String, Long> blockedFiles(Context context) {
        // Loaded once per process, so expiry is filtered here only on load. Later readers such as
        // blocked() compare the expiry time themselves.
        if (blockedFiles != null) return blockedFiles;
        blockedFiles = new LinkedHashMap<>();
        if (context == null) return blockedFiles;
        try {
            JSONObject stored = new JSONObject(context.getSharedPreferences("dalnevia_sources",
                    Context.MODE_PRIVATE).getString("blocked", "{}"));
            long now = System.currentTimeMillis();
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long expires = stored.optLong(key);
                if (expires > now) blockedFiles.put(key, expires);
            }
        } catch (JSONException ignored) {}
        return blockedFiles;
    }

    /**
     * A null name is never blocked; otherwise any steered "block" pattern found in it blocks it.
     */
    public static boolean blockedName(String name) {
        return name != null && matchesOne(name, rules.block);
    }

    /**
     * Built-in extras words, or any steered "clip" pattern.
     */
    public static boolean clip(String name) {
        return EXTRA.matcher(name).find() || matchesOne(name, rules.clip);
    }

    /** Normalized title without minor words and spaces, with roman numerals as digits. */
    public static String compactName(String title) {
        StringBuilder compact = new StringBuilder();
        for (String word : normalize(title).split(" ")) {
            if (!word.isEmpty() && !MINOR_WORDS.contains(word)) {
                compact.append(NUMERALS.getOrDefault(word, word));
            }
        }
        return compact.toString();
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the AssertionError path is not
     * reached in practice.
     */
    public static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** True when the file name carries exactly one episode tag and it is the wanted one; untagged names fall back to the air date. */
    public static boolean episodeMatches(int season, int episode, String path, String title, String aired) {
        String normalized = path.replace('\\', '/');
        // Only the last path segment is read, so a season folder such as "Season 1" or "S01" does
        // not add tags.
        String name = normalized.substring(normalized.lastIndexOf('/') + 1);
        Matcher tag = EPISODE_TAG.matcher(name);
        int tags = 0;
        boolean hit = false;
        while (tag.find()) {
            tags++;
            // Group 1 or 3 holds the season, group 2 or 4 the episode. "Show.S01E03.mkv" has one
            // tag, and it matches season 1 episode 3.
            int taggedSeason = Integer.parseInt(tag.group(1) != null ? tag.group(1) : tag.group(3));
            int taggedEpisode = Integer.parseInt(tag.group(tag.group(2) == null ? 4 : 2));
            // Multi-episode files (S01E01-E02, 1x01-02) never count as one episode.
            if (EPISODE_RANGE.matcher(name).region(tag.end(), name.length()).lookingAt()) {
                return false;
            }
            if (taggedSeason == season && taggedEpisode == episode) {
                hit = true;
            }
        }
        if (tags == 0) {
            // A name without any tag falls back to AirDate.matches, which compares it with the air
            // date.
            return AirDate.matches(name, title, aired);
        }
        // Two tags reject the file even if one of them is the wanted episode: "S01E03.S01E04"
        // gives tags 2.
        return tags == 1 && hit;
    }

    /** Real-Debrid's numeric error_code from the error body, or -1. */
    public static int errorCode(HttpURLConnection connection) {
        try (InputStream errorStream = connection.getErrorStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (errorStream == null) return -1;
            byte[] chunk = new byte[1024];
            // At most 4096 bytes are read, so a large error page stays cheap. A truncated or
            // non-JSON body lands in the catch and gives -1.
            while (buffer.size() < 4096) {
                int read = errorStream.read(chunk);
                if (read == -1) break;
                buffer.write(chunk, 0, Math.min(read, 4096 - buffer.size()));
            }
            return new JSONObject(buffer.toString("UTF-8")).optInt("error_code", -1);
        } catch (Exception unreadable) {
            return -1;
        }
    }

    /**
     * The limited case wins. Otherwise "all refused" needs checked above 0: checked 5 and refused
     * 5 gives the refusal message, while checked 0 gives "No other sources".
     */
    public static String exhaustedMessage(int checked, int refused, int unavailable, boolean limited) {
        if (limited) {
            return "Checked " + checked + " independent files within the search limit: " + refused
                    + " refused by Real-Debrid, " + unavailable
                    + " not ready or unavailable. Choose a source yourself to see the rest.";
        }
        if (checked > 0 && refused == checked) {
            return "Real-Debrid refused the available files after checking " + checked
                    + " compatible alternatives. No playable source was found.";
        }
        if (checked == 0) {
            return "No other sources are available right now.";
        }
        return "Checked " + checked + " compatible files: " + refused + " refused by Real-Debrid, " + unavailable
                + " not ready or unavailable. No playable source was found.";
    }

    /**
     * A failure counts for failureTtl (20 minutes by default). A refusal that has not yet expired
     * counts as failed too.
     */
    public static synchronized boolean failed(String durableSourceKey, String hash) {
        Long failedAt = FAILED.get(durableSourceKey + ":" + hash);
        return (failedAt != null && failedAt >= System.currentTimeMillis() - failureTtl)
                || refused(durableSourceKey, hash);
    }

    /**
     * Uses the same key as markFailed: the item key, then the service-scoped hash.
     */
    public static synchronized boolean failedRecently(CatalogItem item, Source source) {
        return item != null && failed(item.key(), scopedHash(source.service, source.hash));
    }

    /**
     * Counts a failure per service and reason, and also a "rested" count when
     * SourceRequestPolicy.failed(host) returns true. Real-Debrid's state goes to telemetry as
     * rested or failing.
     */
    public static void failing(String service, String host, String reason) {
        String stat = SourceRequestPolicy.statName(service);
        Telemetry.count("service.failing." + stat + "." + reason);
        if (SourceRequestPolicy.failed(host)) {
            Telemetry.count("service.rested." + stat);
        }
        if ("api.real-debrid.com".equals(host)) {
            Telemetry.service("real_debrid", SourceRequestPolicy.troubled(host) ? "rested" : "failing");
        }
    }

    /** Short outcome name of a provider failure for telemetry. */
    public static String failure(IOException e) {
        if (e instanceof RateLimitException) {
            return "limited";
        }
        // String.valueOf turns a null message into "null", which falls through to "error".
        String message = String.valueOf(e.getMessage());
        if (message.startsWith("DALNEVIA stopped")) {
            return "skipped";
        }
        if (message.contains("could not be reached")) {
            return "network_error";
        }
        if (message.contains("(HTTP")) {
            return "http_error";
        }
        if (message.contains("oversized")) {
            return "too_large";
        }
        return "error";
    }

    /**
     * The text before the first newline; public stream titles put the release name on that line.
     */
    public static String firstLine(String text) {
        int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(0, newline) : text;
    }

    /** IMDb's year for the title when it differs from the catalog year, else 0. */
    public static int imdbYearFor(int year, String imdb) {
        int found = 0;
        if (imdb != null && CatalogItem.IMDB_ID.matcher(imdb).matches()) {
            try {
                JSONObject info = Imdb.title(imdb);
                int listed = info == null ? 0 : info.optInt("year");
                // Years at or before 1880 count as absent. Any lookup error also gives 0. Example:
                // catalog 2019 and IMDb 2020 give 2020.
                if (listed > 1880 && listed != year) {
                    found = listed;
                }
            } catch (Exception unavailable) {}
        }
        return found;
    }

    /**
     * Records the cooldown for the host in SourceRequestPolicy, then counts telemetry by service,
     * operation and wait bucket.
     */
    public static void limited(String service, URL url, int seconds) {
        SourceRequestPolicy.limited(seconds, url.getHost());
        if ("api.real-debrid.com".equals(url.getHost())) {
            Telemetry.service("real_debrid", "limited");
        }
        Telemetry.count("service.limited." + SourceRequestPolicy.statName(service) + "."
                + SourceRequestPolicy.operation(url.getPath()));
        Telemetry.count("service.limitedFor.".concat(SourceRequestPolicy.bucket(seconds)));
    }

    /** Camera/telesync copies and names that spell their resolution with letters (1o80p) count as low quality. */
    public static boolean lowQuality(String d) {
        if (d == null) return false;
        Rules r = rules;
        // Stripping ".ts" first means "Show.S01E01.ts" is not read as a telesync copy; the
        // original text is still used for the rules below.
        String name = TS_EXTENSION.matcher(d).replaceAll("");
        // A steered notRecording pattern overrides a built-in recording tag.
        if (THEATER_RECORDING.matcher(name).find() && !matchesOne(d, r.notRecording)) return true;
        Matcher resolutionToken = RESOLUTION_TOKEN.matcher(d);
        while (resolutionToken.find()) {
            String value = resolutionToken.group(1).toLowerCase(Locale.ROOT);
            // Normal spellings such as "1080p" are skipped; only spellings with letters are looked
            // at.
            if (DIGITS.matcher(value).matches()) continue;
            // Letters map to digits: "1o80p" becomes "1080" and counts as low quality, while
            // "lolp" becomes "1011" and does not.
            if (RESOLUTION.matcher(value.replace('o', '0').replace('l', '1').replace('i', '1')).matches())
                return true;
        }
        return matchesOne(d, r.recording);
    }

    /**
     * Marks the source as failed for this item. pruneFailures then keeps FAILED at 128 entries or
     * fewer.
     */
    public static synchronized void markFailed(CatalogItem item, Source source) {
        if (item == null || source == null) return;
        FAILED.put(item.key() + ":" + scopedHash(source.service, source.hash), System.currentTimeMillis());
        pruneFailures();
    }

    public static boolean matchesAny(String name, List<String> titles) {
        for (String title : titles) {
            if (titleMatches(name, title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * find(), not matches(), so a pattern hit anywhere in the name is enough.
     */
    public static boolean matchesOne(String name, List<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(name).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plain join with a space, so later checks see both the release name and the file path. For
     * example, a 4K pack plus "Extras/clip.mkv" is judged on both.
     */
    public static String mergeDescription(String baseDescription, String filename) {
        return baseDescription + " " + filename;
    }

    /** Lower-case ASCII words: accents removed, everything else a single space. */
    public static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD);
        // "&" becomes a space so "Tom & Jerry" and "Tom Jerry" normalize alike. "Amélie" becomes
        // "amelie" once its accent mark is removed.
        String plain = MARKS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT).replace('&', ' ');
        return NOT_ALNUM.matcher(plain).replaceAll(" ").trim();
    }

    /** True when the file leads with the title's first word but names a different, longer title. */
    public static boolean otherTitle(String path, String title) {
        String normalized = path.replace('\\', '/');
        String name = normalize(firstLine(normalized.substring(normalized.lastIndexOf('/') + 1)));
        String wanted = normalize(title);
        // If the whole title appears as words anywhere in the name, it is not another title.
        if (wanted.isEmpty() || (" " + name + " ").contains(" " + wanted + " ")) {
            return false;
        }
        Matcher end = LEAD_END.matcher(name);
        // The lead is the text before the first LEAD_END token. "The Officer S01E01" for "The
        // Office" gives lead "the officer": first words agree and the leads differ, so the result
        // is true.
        String lead = (end.find() ? name.substring(0, end.start()) : name).trim();
        if (lead.isEmpty()) {
            return false;
        }
        return lead.split(" ")[0].equals(wanted.split(" ")[0]) && !lead.equals(wanted);
    }

    /**
     * The text "None" is treated the same as an absent parameter.
     */
    public static String param(Uri uri, String name, String fallback) {
        String value = uri.getQueryParameter(name);
        return value != null && !value.equals("None") ? value : fallback;
    }

    /** Full discovery for the next probable title, in the background. */
    public static void prewarm(Context context, CatalogItem next, Consumer<List<Source>> found) {
        String key = next.key();
        SourceEngine stale;
        List<Source> pool;
        synchronized (WARM) {
            // Stale entries go first, so an expired snapshot is never handed out.
            pruneWarm();
            Warm have = WARM.get(key);
            stale = null;
            // Entries close to expiry are recomputed rather than handed out.
            if (have != null && System.currentTimeMillis() - have.at
                    < Control.tune("warmMs", 180_000L, 60_000L, 900_000L) - 30_000L
                    && have.control == Control.changes.get()) {
                pool = have.pool;
            } else {
                // The newest callback replaces an older one. A run already searching this key will
                // deliver to it, so nothing more is started.
                warmFound = found;
                if (key.equals(warming)) return;
                warming = key;
                // A different title is being warmed: its engine is cancelled outside the lock, and
                // this title takes its place.
                stale = warmEngine;
                warmEngine = null;
                warmTid = 0;
                pool = null;
            }
        }
        if (stale != null) {
            stale.cancel();
        }
        if (pool != null) {
            found.accept(pool);
            return;
        }
        // The background engine holds the application context, not the caller's.
        Context app = context.getApplicationContext();
        WARMER.execute(() -> {
            SourceEngine engine = new SourceEngine(app, new SyncState(app));
            synchronized (WARM) {
                // A newer prewarm replaced this key while the task was queued, so the task does no
                // work.
                if (!key.equals(warming)) return;
                warmEngine = engine;
            }
            // The counter is read before searching, so a control change during the search makes
            // the stored snapshot stale in pruneWarm.
            int control = Control.changes.get();
            try {
                List<Source> sources = engine.listSources(next, message -> {});
                Consumer<List<Source>> waiting;
                synchronized (WARM) {
                    // A cancelled engine's results are not stored, and its waiting callback is
                    // left for the run that replaced it.
                    if (engine.cancelled) return;
                    // The state is copied so the snapshot no longer depends on the engine it came
                    // from.
                    WARM.put(key, new Warm(System.currentTimeMillis(), new ArrayList<>(sources),
                            new HashSet<>(engine.existingIds), new HashSet<>(engine.existingHashes),
                            new HashMap<>(engine.rdReady), engine.rdLibrarySize, engine.rdLibraryAt,
                            new HashSet<>(engine.lowQualitySeen), control));
                    waiting = warmFound;
                    warmFound = null;
                }
                // The callback runs outside the lock, with the list the engine returned.
                if (waiting != null) waiting.accept(sources);
            } catch (Exception ignored) {
            } finally {
                // Clears warmEngine and warming only if they still point at this run, so a newer
                // prewarm's state is kept.
                synchronized (WARM) {
                    if (warmEngine == engine) warmEngine = null;
                    if (key.equals(warming)) warming = "";
                }
            }
        });
    }

    /** True when a path part names the title followed by a promo word (preview, making of, ...). */
    public static boolean promo(String path, String title) {
        String wanted = normalize(title);
        if (wanted.isEmpty()) {
            return false;
        }
        // Each folder and the file name are checked separately; only the first line of the path is
        // used.
        for (String part : PATH_PARTS.split(firstLine(path))) {
            String padded = " " + normalize(part) + " ";
            int at = padded.indexOf(" " + wanted + " ");
            if (at >= 0) {
                // Only the text after the title is searched. For title "Dune", the part "Dune
                // Prologue" matches "prologue".
                Matcher matcher = PROMO.matcher(padded.substring(at + wanted.length() + 1));
                // A promo word that is itself part of the title, as in a title containing "making
                // of", does not count.
                if (matcher.find() && !(" " + wanted + " ").contains(" " + matcher.group(1) + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean promoAny(String path, List<String> titles) {
        for (String title : titles) {
            if (promo(path, title)) {
                return true;
            }
        }
        return false;
    }

    /** Drop expired entries and cap both tables so failure memory stays bounded. */
    public static synchronized void pruneFailures() {
         long now = System.currentTimeMillis();
         // Entries with a null key or value are removed before the size cap.
         RESOLVED.entrySet().removeIf(e -> e.getValue() == null || e.getKey() == null);
         FAILED.entrySet().removeIf(e -> e.getValue() < now - failureTtl);
         while (RESOLVED.size() > 128) RESOLVED.remove(RESOLVED.keySet().iterator().next());
         while (FAILED.size() > 128) FAILED.remove(FAILED.keySet().iterator().next());
    }

    public static void pruneWarm() {
        long ttl = Control.tune("warmMs", 180_000L, 60_000L, 900_000L);
        long now = System.currentTimeMillis();
        int control = Control.changes.get();
        // A snapshot expires after warmMs or as soon as the control counter has moved on.
        WARM.values().removeIf(entry -> now - entry.at >= ttl || entry.control != control);
    }

    public static IOException publicFailure(DebridServices.Failure failure) {
        // A pause the service asked for becomes a RateLimitException. A service-stopping failure
        // becomes an AccountException. Any other failure is returned unchanged, and the original
        // stays as the cause.
        if (failure.retrySeconds > 0) {
            IOException rateLimited = new RateLimitException(failure.retrySeconds,
                    failure.service.label, failure.troubled);
            rateLimited.initCause(failure);
            return rateLimited;
        }
        if (!failure.stopService) return failure;
        IOException mapped = new AccountException(failure.getMessage(), 0);
        mapped.initCause(failure);
        return mapped;
    }

    public static String rdErrorDescription(int code) {
        // Codes Real-Debrid returns in error_code. Any other value, including -1 from errorCode,
        // reads "request rejected".
        switch (code) {
            case 1:
                return "missing parameter";
            case 2:
                return "invalid parameter";
            case 8:
                return "expired token";
            case 9:
                return "permission denied";
            case 21:
                return "active download limit";
            case 22:
                return "IP address not allowed";
            case 23:
                return "traffic exhausted";
            case 24:
                return "file unavailable";
            case 25:
                return "service unavailable";
            case 28:
                return "file not allowed";
            case 29:
                return "torrent too large";
            case 30:
                return "invalid torrent";
            case 31:
                return "action already completed";
            case 33:
                return "torrent already active";
            case 34:
                return "too many requests";
            case 35:
                return "provider flagged the file as infringing";
            case 36:
                return "fair usage limit";
            case 37:
                return "endpoint disabled";
            default:
                return "request rejected";
        }
    }

    public static void recordDiagnostic(String message) {
        Log.i("DalneviaEngine", message);
    }

    /**
     * Expired refusals are dropped first. The new one lasts failureTtl, and at most 128 are kept,
     * oldest dropped first.
     */
    public static synchronized void refuse(String durableSourceKey, String hash) {
        long now = System.currentTimeMillis();
        REFUSED_FILES.values().removeIf(expires -> expires < now);
        REFUSED_FILES.put(durableSourceKey + ":" + hash, now + failureTtl);
        while (REFUSED_FILES.size() > 128)
            REFUSED_FILES.remove(REFUSED_FILES.keySet().iterator().next());
    }

    public static synchronized boolean refused(String durableSourceKey, String hash) {
        Long expires = REFUSED_FILES.get(durableSourceKey + ":" + hash);
        return expires != null && expires >= System.currentTimeMillis();
    }

    /**
     * The callers shown pass the resolved stream URL as itemUrl, so resolvedHash maps a played URL
     * back to its source hash. An empty hash is not stored.
     */
    public static synchronized void remember(String durableSourceKey, String itemUrl, String hash) {
        if (hash.isEmpty()) return;
        RESOLVED.put(itemUrl, new ResolvedSource(durableSourceKey, hash));
        pruneFailures();
    }

    public static synchronized String resolvedHash(String itemUrl) {
        ResolvedSource remembered = itemUrl == null ? null : RESOLVED.get(itemUrl);
        return remembered == null ? null : remembered.hash;
    }

    /** Real-Debrid hashes stay bare; other services are prefixed with their id. */
    public static String scopedHash(ServiceId service, String hash) {
        return service == ServiceId.REAL_DEBRID ? hash : service.id + ":" + hash;
    }

    /** Best matching video file of a service listing, or null. */
    public static DebridServices.File selectServiceFile(List<DebridServices.File> files, String description,
            String title, int year, int season, int episode, String aired, PlaybackPreferences preferences,
            Predicate<String> compatible) {
        // Candidates pass when they are video files, are not extras, match the title or episode,
        // and pass the preference check. The best-ranked one is kept.
        DebridServices.File best = null;
        for (DebridServices.File file : files) {
            String path = file.path;
            String merged = mergeDescription(description, path);
            // Episodes need the wanted episode tag and no other title. Movies need the title words
            // and a fitting year, with no promo word after the title in the path or in the release
            // description.
            boolean matches = season >= 0 && episode >= 0
                    ? episodeMatches(season, episode, path, title, aired) && !otherTitle(path, title)
                    : titleMatches(path, title) && yearMatches(year, path, title) && !promo(path, title)
                            && !promo(description, title);
            if (VIDEO.matcher(path).matches() && !clip(path) && matches
                    && preferences.evaluate(merged, compatible.test(merged)).buildCalled) {
                if (best != null) {
                    String bestMerged = mergeDescription(description, best.path);
                    // A result of 0 or more keeps the current best, so among equal ranks the first
                    // file listed wins.
                    if (PlaybackPreferences.compare(preferences.rank(file.bytes, merged), false, 0,
                            preferences.rank(best.bytes, bestMerged), false, 0) >= 0) {
                        continue;
                    }
                }
                best = file;
            }
        }
        return best;
    }

    public static String serviceName(String host) {
        if ("api.real-debrid.com".equals(host)) {
            return "Real-Debrid";
        }
        if (host.equals("torrentio.strem.fun")) {
            return "Torrentio";
        }
        try {
            // Also recognizes a Torrentio endpoint moved by control; a malformed override leaves
            // the raw host.
            if (host.equals(new URL(SourceRequestPolicy.endpoint("torrentio", "https://torrentio.strem.fun/")).getHost())) {
                return "Torrentio";
            }
        } catch (IOException malformed) {}
        return host;
    }

    /** Applies the remotely steered rules and thresholds; failures keep the previous values. */
    public static void steer() {
        try {
            JSONObject release = Control.section("releases");
            // An empty section counts as no rules, so Rules(null) gives empty pattern lists.
            if (release.length() == 0) release = null;
            // Compares by identity, so the rules are rebuilt only when Control returns a different
            // section object.
            if (release != rules.from) rules = new Rules(release);
            failureTtl = Control.tune("failedSourceMs", 20L * 60 * 1000, 60L * 1000, 2L * 60 * 60 * 1000);
            blockedTtl = Control.tune("refusedSourceMs",
                    14L * 24 * 60 * 60 * 1000, 60L * 60 * 1000, 60L * 24 * 60 * 60 * 1000);
            boolean lineCheck = Control.flag("lineCheck");
            long lineCheckMs = Control.tune("lineCheckMs", 6000L, 1000L, 30000L);
            long lineSteadyMs = Control.tune("lineSteadyMs", 1000L, 500L, 5000L);
            double spread = Control.tune("lineSpread", 0.10, 0.03, 0.50);
            LineCheck.checking = lineCheck;
            // Durations become 250 ms slices. The default 6000 ms gives 24 slices, kept between 4
            // and 240.
            LineCheck.maxSlices = (int) Math.max(4L, Math.min(240L, lineCheckMs / 250L));
            // The default 1000 ms gives 4 steady slices, never fewer than 2 or more than
            // maxSlices.
            LineCheck.steadySlices = (int) Math.max(2L, Math.min(LineCheck.maxSlices, lineSteadyMs / 250L));
            // A spread outside (0, 1) falls back to 0.10.
            LineCheck.steadySpread = spread > 0 && spread < 1 ? spread : 0.10;
            long publicCacheMs = Control.tune("publicCacheMs", 90_000L, 0L, 30L * 60 * 1000);
            int after = (int) Control.tune("restAfter", 3L, 2L, 10L);
            long rest = Control.tune("restMs", 30_000L, 5_000L, 600_000L);
            SourceRequestPolicy.cacheMs = Math.max(0L, publicCacheMs);
            SourceRequestPolicy.restAfter = Math.max(2, after);
            SourceRequestPolicy.restMs = Math.max(1000L, rest);
        } catch (RuntimeException bad) {
            Log.w("DalneviaEngine", "steering: " + bad);
        }
    }

    /**
     * Returns the snapshot without removing it, so the same snapshot can be taken again while it
     * stays fresh.
     */
    public static Warm takeWarm(String key) {
        synchronized (WARM) {
            pruneWarm();
            Warm warm = WARM.get(key);
            if (warm == null || System.currentTimeMillis() - warm.at
                    >= Control.tune("warmMs", 180_000L, 60_000L, 900_000L)
                    || warm.control != Control.changes.get()) return null;
            return warm;
        }
    }

    /**
     * Word-bounded containment after normalization. "Up" matches "Up.2009.1080p", but not
     * "Upgrade.2018".
     */
    public static boolean titleMatches(String name, String title) {
        String normalizedName = normalize(name);
        String wanted = normalize(title);
        return !wanted.isEmpty() && (" " + normalizedName + " ").contains(" " + wanted + " ");
    }

    /** The title plus up to three steered aliases, looked up by IMDb id or by normalized title. */
    public static ArrayList<String> titleNames(String imdb, String title) {
        Pattern and = AND;
        ArrayList<String> names = new ArrayList<>();
        // The title itself always comes first, as "" when null, so callers always get at least one
        // name.
        names.add(title == null ? "" : title);
        try {
            JSONObject aliases = Control.section("aliases");
            if (aliases.length() == 0) {
                return names;
            }
            // An alias entry under the IMDb id is used first; a title key is looked up only when
            // none exists.
            Object found = imdb != null && !imdb.isEmpty() ? aliases.opt(imdb) : null;
            String wanted = and.matcher(normalize(names.get(0))).replaceAll("").replace("  ", " ").trim();
            Iterator<String> keys = aliases.keys();
            int scanned = 0;
            // Scans at most 500 keys and compares them with "and" removed, so "Tom & Jerry" and
            // "Tom and Jerry" both read "tom jerry".
            while (found == null && !wanted.isEmpty() && keys.hasNext() && scanned++ < 500) {
                String key = keys.next();
                if (and.matcher(normalize(key)).replaceAll("").replace("  ", " ").trim().equals(wanted)) {
                    found = aliases.opt(key);
                }
            }
            JSONArray list = null;
            // An alias entry can be a JSON array or a single string; any other value adds no
            // names.
            if (found instanceof JSONArray) {
                list = (JSONArray) found;
            } else if (found instanceof String) {
                list = new JSONArray().put(found);
            }
            // Stops at four names in all, so at most three aliases are added.
            for (int i = 0; list != null && i < list.length() && names.size() < 4; i++) {
                String alias = list.optString(i).trim();
                boolean known = false;
                for (String name : names) {
                    known |= normalize(name).equals(normalize(alias));
                }
                // Aliases longer than 120 characters, empty after normalizing, or equal to a
                // listed name after normalizing are skipped.
                if (alias.length() <= 120 && !normalize(alias).isEmpty() && !known) {
                    names.add(alias);
                }
            }
            return names;
        } catch (RuntimeException missingData) {}
        return names;
    }

    /**
     * Frees memory by pruning stale prewarm snapshots, dropping scraper data and emptying the
     * public request cache.
     */
    public static void trimMemory() {
        synchronized (WARM) {
            pruneWarm();
        }
        Scrapers.forget();
        synchronized (SourceRequestPolicy.class) {
            SourceRequestPolicy.CACHE.clear();
        }
    }

    /** True when no year follows the title in the file name, or one within a year of the wanted one does. */
    public static boolean yearMatches(int year, String path, String title) {
        if (year <= 0) {
            return true;
        }
        String normalized = path.replace('\\', '/');
        String name = normalize(normalized.substring(normalized.lastIndexOf('/') + 1));
        String wanted = normalize(title);
        // A plain substring search, so only the text after the first occurrence of the title is
        // scanned. If the title is absent, the whole name is scanned.
        int at = name.indexOf(wanted);
        String rest = at >= 0 ? name.substring(at + wanted.length()) : name;
        Matcher matcher = YEAR_TOKEN.matcher(rest);
        boolean sawYear = false;
        while (matcher.find()) {
            // Within one year counts. For 2021, "Dune.2021.2160p" passes, "Dune.1984" fails, and a
            // name with no year passes.
            if (Math.abs(Integer.parseInt(matcher.group(1)) - year) <= 1) {
                return true;
            }
            sawYear = true;
        }
        return !sawYear;
    }

    public final String accountProblem(int code) {
        // Error 9 breaks out of the switch to the premium check below; 22, 23 and 36 have their
        // own messages; the rest, such as 37, get the default.
        switch (code) {
            case 9:
                break;
            case 22:
                return "Real-Debrid doesn’t allow streaming over this internet connection (it blocks most VPNs). TorBox works best with DALNEVIA — connect it in Accounts.";
            case 23:
                return "The Real-Debrid account connected here has used up its traffic for now. TorBox works best with DALNEVIA — connect it in Accounts.";
            case 36:
                return "The Real-Debrid account connected here has reached its fair-use limit for now. TorBox works best with DALNEVIA — connect it in Accounts.";
            default:
                return "Real-Debrid has switched this off for now. TorBox works best with DALNEVIA — connect it in Accounts.";
        }
        String accountType = "";
        try {
            // verifyAccount runs first, then account_type is read under SyncState.LOCK. Any error
            // leaves it empty, and the generic message is used.
            new DebridAuth(context).verifyAccount();
            synchronized (SyncState.LOCK) {
                accountType = credentials.read().optString("account_type");
            }
        } catch (Exception unavailable) {}
        if (!accountType.isEmpty() && !"premium".equals(accountType)) {
            return "The Real-Debrid account connected here has no premium, so it can’t stream. TorBox works best with DALNEVIA — connect it in Accounts.";
        }
        return "The Real-Debrid account connected here isn’t allowed to stream this. TorBox works best with DALNEVIA — connect it in Accounts.";
    }

    /**
     * One entry per service and hash. A later copy that has a library id replaces a cache-only
     * copy; otherwise the first copy stays.
     */
    public final void addServiceSource(Source source) {
        for (int index = 0; index < serviceSources.size(); index++) {
            Source existing = serviceSources.get(index);
            if (!existing.id.equals(source.id)) continue;
            if (existing.existingId == null && source.existingId != null) {
                serviceSources.set(index, source);
            }
            return;
        }
        serviceSources.add(source);
    }

    /** Whether this device can play a release with the given description. */
    public final boolean allowed(String description) {
        // Recordings and steered block names are never allowed, whatever the device supports.
        if (recording(description) || blockedName(description)) return false;
        DeviceCapabilities device = capabilities;
        String d = description == null ? "" : description.toLowerCase(Locale.ROOT);
        boolean hevcName = PlaybackPreferences.has(d, "hevc|h[ ._-]?265|x265");
        // Dolby Vision is recognized by its short tags or by DeviceCapabilities.DOLBY_VISION.
        boolean dolbyVisionName = PlaybackPreferences.has(d, "dv|dovi|dvhe|dvh1")
                || DeviceCapabilities.DOLBY_VISION.matcher(d).find();
        boolean hdrName = PlaybackPreferences.has(d, "hdr|hdr10|hdr10plus|hdr10\\+");
        return (!PlaybackPreferences.has(d, "hlg") || device.hlg)
                /* The reported VP9 incompatibility can come from either 10-bit/HDR
                   material or the independently detected Profile 2 form. Keep Profile-0
                   8-bit SDR available when the device can actually decode it. */
                && (!PlaybackPreferences.has(d, "vp9[ ._-]?(?:2|p2|profile[ ._-]?2)")
                        && (!PlaybackPreferences.has(d, "vp9")
                            || !PlaybackPreferences.has(d, "hdr|hdr10|hlg|10[ ._-]?bit")) || device.vp9Profile2)
                && (!PlaybackPreferences.has(d, "av[ ._-]?1|av01") || device.av1)
                && (!hevcName || device.hevc)
                && (!hevcName || !PlaybackPreferences.has(d, "10[ ._-]?bits?|main[ ._-]?10") || device.hevcMain10)
                && (!PlaybackPreferences.has(d, "hdr10plus|hdr10\\+")
                        || device.hevc && PlaybackPreferences.has(d, "hevc|h[ ._-]?265|x265"))
                // Dolby Vision needs DV support, unless it is not profile 5 and carries an HDR10 fallback.
                && (!dolbyVisionName || device.dolbyVision
                        || !PlaybackPreferences.has(d, "(?:dv|dovi|dolby[ ._-]*vision)[ ._-]*(?:p(?:rofile)?[ ._-]*)?0?5|(?:dvhe|dvh1)[ ._-]*0?5")
                                && device.hevc && device.hdr10
                                && PlaybackPreferences.has(d, "hdr10(?:plus|\\+)?|hdr[ ._-]*fallback"))
                && (!hdrName || device.hdr10 || dolbyVisionName && device.dolbyVision)
                && PlaybackPreferences.resolution(d) <= device.maxHeight;
    }

    public final boolean blocked(Source source) {
        // The block list uses the service-scoped hash, and it is read under the class lock that
        // block() and blockedFiles() use.
        String key = scopedHash(source.service, source.hash);
        synchronized (SourceEngine.class) {
            Long expires = blockedFiles(context).get(key);
            return expires != null && expires > System.currentTimeMillis();
        }
    }

    public final void cancel() {
        // The flag is set first so running steps fail at their next check(). Then the TorBox fetch
        // is interrupted and every open connection is cut to end blocking reads.
        cancelled = true;
        Future<List<DebridServices.Cached>> current = torboxLibrary;
        if (current != null) current.cancel(true);
        services.cancelled = true;
        HttpURLConnection active = services.active;
        if (active != null) active.disconnect();
        for (HttpURLConnection connection : open) connection.disconnect();
    }

    public final void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Playback canceled");
        }
        // The message starts with "DALNEVIA stopped", which failure() reports as skipped.
        if (System.currentTimeMillis() > deadline || requests.get() >= requestBudget) {
            throw new IOException("DALNEVIA stopped after checking a lot of sources. Choose a source yourself to see the rest.");
        }
    }

    /** Decides whether a film is still in its theatrical window and which scene copies exist for it. */
    public final void checkTheaterWindow(String imdb, String title, int year, boolean episode) {
        boolean inWindow = false;
        if (!episode && Control.flag("theaterWindow") && CatalogItem.IMDB_ID.matcher(imdb).matches()) {
            boolean recent = false;
            try {
                JSONObject info = Imdb.title(imdb);
                // The window length is tuned between 30 and 365 days, 120 by default.
                int days = (int) Control.tune("theaterDays", 120L, 30L, 365L);
                if (info != null) {
                    String theatrical = info.optString("theatrical");
                    String streaming = info.optString("streaming");
                    String today = Imdb.day(0);
                    String windowStart = Imdb.day(-days);
                    // With a known streaming date, the film counts as recent until that date,
                    // compared as strings. Without one, a theatrical date inside the last window
                    // days counts as recent.
                    recent = !streaming.isEmpty()
                            ? streaming.compareTo(today) > 0
                            : !theatrical.isEmpty() && theatrical.compareTo(windowStart) >= 0;
                }
            } catch (Exception unavailable) {
                recent = false;
            }
            if (recent) {
                long[] listed = SceneReleases.listed(year, title);
                inWindow = listed != null && listed[1] != 1L;
            }
        }
        // Written once per call, so readers see the new value only after the IMDb and scene
        // lookups finish.
        theaterWindow = inWindow;
        boolean screener = false;
        if (theaterWindow) {
            long[] listed = SceneReleases.listed(year, title);
            screener = listed != null && listed[2] == 1L;
        }
        sceneScreener = screener;
        boolean telecine = false;
        if (theaterWindow) {
            long[] listed = SceneReleases.listed(year, title);
            telecine = listed != null && listed[3] == 1L;
        }
        sceneTelecine = telecine;
    }

    public final JSONObject choose(JSONArray files, String title, int year, int season, int episode,
            boolean selectedOnly) throws JSONException {
        // Each known name is tried with the catalog year first; the first name that yields a file
        // wins.
        for (String name : names(title)) {
            JSONObject file = chooseNamed(files, name, year, season, episode, selectedOnly);
            if (file != null) {
                return file;
            }
        }
        // Episodes never retry with another year. Movies retry with IMDb's year, taken from
        // discovery or looked up now.
        int otherYear = season >= 0 ? 0 : imdbYear != 0 ? imdbYear : imdbYearFor(year, currentImdb);
        if (otherYear > 0) {
            for (String name : names(title)) {
                JSONObject file = chooseNamed(files, name, otherYear, season, episode, selectedOnly);
                if (file != null) {
                    return file;
                }
            }
        }
        return null;
    }

    public final JSONObject chooseNamed(JSONArray files, String title, int year, int season, int episode,
            boolean selectedOnly) throws JSONException {
        if (files == null) {
            return null;
        }
        JSONObject best = null;
        long bestBytes = -1L;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.optString("path", "");
            boolean matches = season >= 0 && episode >= 0
                    ? episodeMatches(season, episode, path, title, currentAired) && !otherTitle(path, title)
                    : titleMatches(path, title) && yearMatches(year, path, title) && !promo(path, title);
            // selectedOnly limits the search to files marked selected in the transfer info, such
            // as after selectFiles.
            if ((!selectedOnly || file.optInt("selected") == 1) && VIDEO.matcher(path).matches() && !clip(path)
                    && allowed(path) && matches) {
                long bytes = file.optLong("bytes");
                String merged = mergeDescription(resolvingDescription, path);
                if (preferences.evaluate(merged, allowed(merged)).buildCalled) {
                    if (best != null) {
                        String bestMerged = mergeDescription(resolvingDescription, best.optString("path"));
                        if (PlaybackPreferences.compare(preferences.rank(bytes, merged), false, 0,
                                preferences.rank(bestBytes, bestMerged), false, 0) >= 0) {
                            continue;
                        }
                    }
                    best = file;
                    bestBytes = bytes;
                }
            }
        }
        return best;
    }

    public final DebridServices.File chooseOther(List<DebridServices.File> files, String description,
                                                 String title, int year, int season, int episode) {
        // Same two-step search as choose(): all names with the catalog year, then, for movies,
        // IMDb's year.
        for (String name : names(title)) {
            DebridServices.File file = selectServiceFile(files, description, name, year,
                    season, episode, currentAired, preferences, this::allowed);
            if (file != null) return file;
        }
        int otherYear = season >= 0 ? 0 : imdbYear != 0 ? imdbYear : imdbYearFor(year, currentImdb);
        if (otherYear > 0) {
            for (String name : names(title)) {
                DebridServices.File file = selectServiceFile(files, description, name,
                        otherYear, season, episode, currentAired, preferences, this::allowed);
                if (file != null) return file;
            }
        }
        return null;
    }

    /** Deletes a transfer this lookup added. Never aborts playback because cleanup could not finish. */
    public final void cleanup(String sourceId) {
        // Blank ids and transfers the account already had are never deleted.
        if (sourceId.isEmpty() || existingIds.contains(sourceId)) return;
        // The interrupt flag is cleared for the delete, because sleepUntil would otherwise turn a
        // pending interrupt into a failure. The flag is set again afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            // Cleanup mode skips check() and has a 2.5 s limit, so a cancelled or expired lookup
            // can still remove its transfer.
            requestInternal("DELETE", "https://api.real-debrid.com/rest/1.0/torrents/delete/"
                    + enc(sourceId), null, true, true, false);
        } catch (Exception ignored) {
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    public final boolean eligible(Source source) {
        ServiceId service = source.service;
        // A source is eligible when its service is not stopped, it is cached on Real-Debrid if the
        // download limit was hit, it has not failed or been blocked, and it passes preferences.
        return !stoppedServices.containsKey(service)
                && (service != ServiceId.REAL_DEBRID || !capacityLimited || source.cached)
                && !failed(currentItemKey, scopedHash(source.service, source.hash)) && !blocked(source)
                && preferences.evaluate(source.description, source.compatible).buildCalled;
    }

    public final void freshBudget() {
        // Defaults: 240 s, tuned between 60 and 600 s, and 400 requests. The request counter
        // starts again from zero.
        deadline = System.currentTimeMillis() + Control.tune("resolveBudgetMs", 240_000L, 60_000L, 600_000L);
        requestBudget = (int) Control.tune("requestBudget", 400L, 100L, 1500L);
        requests.set(0);
    }

    /** Unrestricts the link of the chosen file from a downloaded torrent's info. */
    public final Result fromInfo(JSONObject info, String title, int year,
                                 int season, int episode) throws IOException, JSONException {
        String fingerprint = info.optString("hash", "").toLowerCase(Locale.ROOT);
        // The torrent's hash is lower-cased and checked bare, in the form Real-Debrid sources use.
        if (failed(currentItemKey, fingerprint)) return null;
        JSONArray files = info.optJSONArray("files");
        JSONArray links = info.optJSONArray("links");
        if (files == null || links == null) return null;

        JSONObject video = choose(files, title, year, season, episode, true);
        if (video != null) {
            // Links are listed in the order of the selected files.
            int linkIndex = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                if (file.optInt("selected") != 1) continue;
                if (file.optInt("id") == video.optInt("id")) {
                    // A link list shorter than the selected files gives null rather than an index
                    // error.
                    if (linkIndex >= links.length()) return null;
                    JSONObject unrestricted = rd("POST", "unrestrict/link",
                            "link=" + enc(links.getString(linkIndex)));
                    String url = unrestricted.optString("download", "");
                    Uri parsed = Uri.parse(url);
                    // Only http and https download URLs are accepted; anything else gives null.
                    if (!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) return null;
                    remember(currentItemKey, url, fingerprint);
                    return new Result(url);
                }
                linkIndex++;
            }
        }
        return null;
    }

    /** Leaves Real-Debrid out when the connected account has no premium. */
    public final void leaveOutUnpaid() {
        if (!credentials.isEnabled(ServiceId.REAL_DEBRID)
                || stoppedServices.containsKey(ServiceId.REAL_DEBRID) || !credentials.rdWithoutPremium()) return;
        long now = System.currentTimeMillis();
        long verifiedAt;
        synchronized (SyncState.LOCK) {
            verifiedAt = credentials.read().optLong("verified_at");
        }
        // The account is checked again if its last check is over 12 hours old, and the flag is
        // read again afterwards.
        if (now - verifiedAt > 12 * 60 * 60 * 1000L) {
            try { new DebridAuth(context).verifyAccount(); } catch (Exception ignored) {}
        }
        if (!credentials.rdWithoutPremium()) return;
        Telemetry.count("service.realdebrid.noPremium");
        stopService(ServiceId.REAL_DEBRID, new AccountException(
                "The Real-Debrid account connected here has no premium, so it can’t stream. "
                        + "TorBox works best with DALNEVIA — connect it in Accounts.", 0));
    }

    public final List<DebridServices.Cached> libraryFor(ServiceId service, String title) throws Exception {
        // Only TorBox has a prefetch. It is taken once and cleared, so a later call reads the
        // library fresh.
        Future<List<DebridServices.Cached>> warm = service == ServiceId.TORBOX ? torboxLibrary : null;
        if (warm == null) return services.library(service, title);
        torboxLibrary = null;
        try { return warm.get(); }
        catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // The ExecutionException is unwrapped so callers see the fetch's own exception, such
            // as DebridServices.Failure.
            if (cause instanceof Exception) throw (Exception) cause;
            throw failed;
        }
    }

    /**
     * Main entry: search the connected services and public providers for the title and return
     * an ordered list of playable sources, publishing intermediate results as they arrive.
     */
    public final List<Source> listSources(CatalogItem item, Consumer<String> announceAction) throws Exception {
        // The runtime in minutes comes from item.duration divided by 60, so duration is in
        // seconds. It tunes preferences for this title.
        preferences = basePreferences.forRuntime(item.duration / 60.0);
        announce = announceAction;
        Consumer<String> progress = announce;
        services.progress = progress == null ? message -> {} : progress;
        if (resetDiscoveryBudget) freshBudget();
        currentItemKey = item.key();
        providerDiagnostics.clear();
        // Fails at once on cancellation or an already spent budget, before any account checks.
        check();

        if (!credentials.hasDebrid()) {
            throw new IOException("Connect an enabled streaming service in Settings to play this title.");
        }
        // May stop Real-Debrid for this engine, so later steps skip it.
        leaveOutUnpaid();

        Uri file = Uri.parse(item.file);
        String imdb = param(file, "imdb", "");
        String seasonText = param(file, "season", "");
        int season = item.season;
        // Numeric season and episode query parameters override the item's own; unreadable ones
        // leave the item's values.
        try { season = Integer.parseInt(seasonText); } catch (Exception ignored) {}
        String episodeText = param(file, "episode", "");
        int episode = item.episode;
        try { episode = Integer.parseInt(episodeText); } catch (Exception ignored) {}
        boolean isEpisode = season >= 0 && episode >= 0;

        currentAired = aired(item);
        currentImdb = imdb;
        // Set again later from the IMDb lookup; reset here so a previous title's year does not
        // leak in.
        imdbYear = 0;

        // Episodes search by show title, movies by title. An empty parameter falls back to the
        // item title.
        String candidate = param(file, isEpisode ? "tvshowtitle" : "title", item.title);
        String title = candidate.isEmpty() ? item.title : candidate;

        List<String> titleNames = names(title);
        boolean idSearchable = CatalogItem.IMDB_ID.matcher(imdb).matches();
        checkTheaterWindow(imdb, title, item.year, isEpisode);
        announceAction.accept("Finding the best compatible source…");

        // The TorBox library starts loading now and is read in refreshServices.
        if (torboxLibrary == null && credentials.isEnabled(ServiceId.TORBOX)
                && !stoppedServices.containsKey(ServiceId.TORBOX)
                && !loadedLibraries.contains(ServiceId.TORBOX)) {
            torboxLibrary = PARALLEL.submit(() -> services.library(ServiceId.TORBOX, title));
        }

        // Only movies look up IMDb, for alternate titles and the year.
        Future<JSONObject> idFuture = !isEpisode && idSearchable
                ? PARALLEL.submit(() -> Imdb.title(imdb))
                : null;

        // For example, season 2 episode 5 gives "stream/series/<imdb>:2:5.json"; addons use the
        // same path on their own base.
        String streamPath = "stream/" + (isEpisode ? "series/" + imdb + ":" + season + ":" + episode
                                                   : "movie/" + imdb) + ".json";
        String streamUrl = SourceRequestPolicy.endpoint("torrentio", "https://torrentio.strem.fun/") + streamPath;
        // Torrentio needs a valid IMDb id and must not be switched off in control.
        boolean torrentioEnabled = idSearchable && !Control.off.contains("torrentio");
        List<Addon> addons = idSearchable ? addons(isEpisode) : Collections.emptyList();

        // Public lists are fetched in the background while the library is read; their answers
        // land in the shared request cache and are merged further below.
        long scraperClock = System.currentTimeMillis();
        AtomicLong torrentioMs = new AtomicLong(-1);
        if (torrentioEnabled) PARALLEL.execute(() -> {
            try {
                request(streamUrl, false);
            } catch (IOException ignored) {
            }
            // The time of the background call, preferred later in telemetry over the time of the
            // cached read.
            torrentioMs.set(System.currentTimeMillis() - scraperClock);
        });
        for (Addon addon : addons) {
            // Only "always" addons are prefetched; fallback addons are fetched only when needed.
            if (!addon.always) continue;
            PARALLEL.execute(() -> {
                try {
                    request(addon.base + streamPath, false);
                } catch (IOException ignored) {
                }
                addon.ms.set(System.currentTimeMillis() - scraperClock);
            });
        }

        existingIds.clear();
        existingHashes.clear();
        JSONArray library = new JSONArray();
        HashMap<String, String> ready = new HashMap<>();
        if (credentials.isEnabled(ServiceId.REAL_DEBRID) && !stoppedServices.containsKey(ServiceId.REAL_DEBRID)) {
            try {
                library = rdLibrary(ready);
            } catch (IOException unavailable) {
                // A cancellation is rethrown; any other library error stops Real-Debrid for this
                // engine.
                if (cancelled) throw unavailable;
                stopService(ServiceId.REAL_DEBRID, unavailable);
            }
        }
        rdReady = new HashMap<>(ready);
        rdLibrarySize = library.length();
        rdLibraryAt = System.currentTimeMillis();

        ArrayList<Source> sources = new ArrayList<>();
        HashSet<String> seenHashes = new HashSet<>();
        // Downloaded torrents in the user's own library that name the title.
        for (int i = 0; i < library.length(); i++) {
            JSONObject torrent = library.optJSONObject(i);
            if (torrent == null) continue;
            String hash = torrent.optString("hash").toLowerCase(Locale.ROOT);
            String name = torrent.optString("filename", "");
            // Only downloaded torrents with a valid hash can play at once.
            if (!HASH.matcher(hash).matches() || !ready.containsKey(hash)) continue;
            if (failed(currentItemKey, hash)) continue;

            if (!matchesAny(name, titleNames)) continue;
            if (!isEpisode && promoAny(name, titleNames)) continue;
            // Each hash appears once, even if several library torrents carry it.
            if (!seenHashes.add(hash)) continue;

            // The ready map supplies the torrent id, so the source is marked as already in the
            // account; bytes become MB.
            sources.add(source(hash, name, name, ready.get(hash),
                    torrent.optDouble("bytes", 0) / (1024.0 * 1024.0), "Your library"));
        }

        // Files from the account's download history that match the title.
        if (credentials.isEnabled(ServiceId.REAL_DEBRID)
                && !stoppedServices.containsKey(ServiceId.REAL_DEBRID)) {
            try {
                JSONArray dl = new JSONArray(request(
                        "https://api.real-debrid.com/rest/1.0/downloads?limit=100", true));
                HashSet<String> seen = new HashSet<>();
                for (int i = 0; i < dl.length(); i++) {
                    JSONObject d = dl.getJSONObject(i);
                    String dname = d.optString("filename", "");
                    if (!matchesAny(dname, titleNames)
                            || !VIDEO.matcher(dname).matches() || clip(dname)) continue;
                    // Recordings are noted before the device check, so they are still counted
                    // after allowed() drops them.
                    if (lowQualitySeen.size() < 500 && recording(dname)) {
                        lowQualitySeen.add("download:" + dname + "|" + d.optLong("filesize", 0L));
                    }
                    if (!allowed(dname)) continue;
                    if (!isEpisode) {
                        boolean yearHit = false;
                        for (String titleName : titleNames) {
                            if (!yearMatches(item.year, dname, titleName)) continue;
                            yearHit = true;
                            break;
                        }
                        // A second chance with IMDb's year, used only when it differs from the
                        // catalog year.
                        if (!yearHit && imdbYear > 0 && imdbYear != item.year) {
                            for (String titleName : titleNames) {
                                if (!yearMatches(imdbYear, dname, titleName)) continue;
                                yearHit = true;
                                break;
                            }
                        }
                        if (!yearHit || promoAny(dname, titleNames)) continue;
                    }
                    if (isEpisode) {
                        boolean episodeHit = false;
                        for (String titleName : titleNames) {
                            if (!episodeMatches(season, episode, dname, titleName, currentAired)) continue;
                            episodeHit = true;
                            break;
                        }
                        if (!episodeHit) continue;
                    }
                    // History entries use "download:" plus their id in place of a hash, and that
                    // key is also what failed() checks.
                    String fp = "download:" + d.optString("id");
                    if (failed(currentItemKey, fp)) continue;
                    String link = d.optString("link", "");
                    // Only https links are kept; resolveSourceInternal unrestricts this link
                    // instead of adding a magnet.
                    if (!link.startsWith("https://")) continue;
                    PlaybackPreferences.Verdict decision = preferences.evaluate(dname, allowed(dname));
                    Source source = new Source(fp, dname, dname, fp,
                            d.optDouble("filesize", 0) / (1024.0 * 1024.0),
                            decision.buildCalled, (String) decision.flags);
                    source.downloadLink = link;
                    // The same file under a second id repeats with the same size.
                    if (seen.add(dname + "|" + d.optLong("filesize", 0))) sources.add(source);
                }
            } catch (IOException unavailable) {
                if (cancelled) throw unavailable;
                stopService(ServiceId.REAL_DEBRID, unavailable);
            }
            catch (JSONException ignored) { providerDiagnostics.add("Download history response unavailable."); }
        }

        // The user's own files are shown before the slower public lists are read.
        publish(sources);

        // IMDb's own titles and year widen the names public listings are matched against.
        ArrayList<String> allNames = new ArrayList<>(titleNames);
        if (idFuture != null) {
            try {
                // Waits at most 4 s for the IMDb lookup; timeouts and errors leave the names as
                // they are.
                JSONObject info = idFuture.get(4, TimeUnit.SECONDS);
                if (info != null) {
                    for (String key : new String[]{"title", "original"})
                        if (!info.optString(key).isEmpty()) allNames.add(info.optString(key));
                    int year = info.optInt("year");
                    if (year > 1880 && year != item.year) imdbYear = year;
                }
            } catch (Exception ignored) {}
        }

        // Also index each name's "Title: Subtitle" head on its own.
        for (String name : new ArrayList<>(allNames)) {
            int colon = name.indexOf(':');
            // "Alien: Romulus" also adds "Alien". A colon at index 2 or earlier, as in "X: Y", is
            // not split.
            if (colon > 2) allNames.add(name.substring(0, colon));
        }

        int[] skipped = {0};
        // If Torrentio is switched off, every addon is asked.
        boolean askAddons = idSearchable && Control.off.contains("torrentio");
        if (torrentioEnabled) {
            String outcome;
            int count = 0;
            long bytes = -1;
            try {
                // Usually answered from the cache the background fetch filled.
                String body = request(streamUrl, false);
                bytes = body.length();
                JSONArray streams = new JSONObject(body).optJSONArray("streams");
                count = streamsFrom(streams, "Torrentio", isEpisode, titleNames, allNames, item.year, sources, seenHashes, ready, skipped);
                outcome = streams != null && streams.length() > 0 ? "results" : "empty";
                providerDiagnostics.add("Torrentio: response received"
                        + (skipped[0] > 0 ? " (" + skipped[0] + " releases of other films skipped)" : ""));
                Telemetry.count(streams != null && streams.length() > 0
                        ? "provider.torrentio.found" : "provider.torrentio.none");
                if (skipped[0] > 0) Telemetry.add(skipped[0], "provider.torrentio.misfiledSkipped");
            } catch (IOException unavailable) {
                if (cancelled) throw unavailable;
                providerDiagnostics.add(unavailable.getMessage());
                outcome = failure(unavailable);
            } catch (JSONException invalid) {
                providerDiagnostics.add("Torrentio returned an invalid response.");
                Telemetry.count("provider.torrentio.unreadable");
                outcome = "unreadable";
            }
            // The background fetch's own time is the truth when it made the call.
            long measured = torrentioMs.get();
            // Telemetry is sent only on the first report of this URL per engine.
            boolean firstReport = toldSources.add(streamUrl);
            if (firstReport) {
                long callMs = measured < 0 ? System.currentTimeMillis() - scraperClock : measured;
                long at = System.currentTimeMillis();
                String told = outcome;
                int found = count;
                long size = bytes;
                Telemetry.run(() -> Telemetry.providerResult("torrentio", told, at, found, callMs, size));
            }
            // A failure such as "limited", "network_error" or "unreadable" makes the fallback
            // addons be asked, and the first report also calls Control.soon().
            if (!outcome.equals("results") && !outcome.equals("empty") && !outcome.equals("skipped")) {
                if (firstReport) Control.soon();
                askAddons = true;
            }
        }

        for (Addon addon : addons) {
            // Fallback addons run only when Torrentio failed or is off.
            if (!addon.always && !askAddons) continue;
            long callClock = System.currentTimeMillis();
            String outcome;
            int count = 0;
            long bytes = -1;
            try {
                String body = request(addon.base + streamPath, false);
                bytes = body.length();
                JSONArray streams = new JSONObject(body).optJSONArray("streams");
                count = streamsFrom(streams, addon.label, isEpisode, titleNames, allNames, item.year, sources, seenHashes, ready, skipped);
                outcome = streams != null && streams.length() > 0 ? "results" : "empty";
                providerDiagnostics.add(addon.label + ": " + count + " matching sources");
            } catch (IOException unavailable) {
                if (cancelled) throw unavailable;
                providerDiagnostics.add(unavailable.getMessage());
                outcome = failure(unavailable);
            } catch (JSONException invalid) {
                providerDiagnostics.add(addon.label + " returned an invalid response.");
                outcome = "unreadable";
            }
            if (toldSources.add(addon.base + streamPath)) {
                Telemetry.count("provider." + addon.name.replace("-", "") + "." + outcome);
                long measured = addon.ms.get();
                // Uses the background fetch time if there was one, else the time of this call.
                long callMs = measured < 0 ? System.currentTimeMillis() - callClock : measured;
                long at = System.currentTimeMillis();
                String told = outcome;
                int found = count;
                long size = bytes;
                Telemetry.run(() -> Telemetry.providerResult(addon.name, told, at, found, callMs, size));
            }
        }

        publish(sources);
        // Service cache checks need the hashes gathered so far, so they come after the public
        // lists.
        refreshServices(item, title, season, episode, sources, announceAction);
        publish(sources);
        // Quick discovery stops here, before EZTV and the installed providers.
        if (quickDiscovery) return sourcePool;

        // EZTV lists torrents for series; each matching episode becomes a candidate.
        if (isEpisode && idSearchable && !Control.off.contains("eztv")) {
            long callClock = System.currentTimeMillis();
            String outcome;
            int count = 0;
            long bytes = -1;
            try {
                announceAction.accept("Checking EZTV…");
                String body = request(SourceRequestPolicy.endpoint("eztv", "https://eztvx.to/") +
                        "api/get-torrents?limit=100&imdb_id=" + imdb.substring(2), false);
                bytes = body.length();
                JSONArray torrents = new JSONObject(body).optJSONArray("torrents");
                if (torrents != null) for (int i = 0; i < torrents.length(); i++) {
                    JSONObject torrent = torrents.optJSONObject(i);
                    if (torrent == null) continue;
                    String name = torrent.optString("title", "");
                    String filename = torrent.optString("filename", name);
                    boolean episodeMatch = false;
                    for (String n : titleNames) {
                        if (!episodeMatches(season, episode, filename, n, currentAired)) continue;
                        episodeMatch = true;
                        break;
                    }
                    if (!episodeMatch) continue;
                    // The release is dropped only if every known name flags it as another title.
                    boolean other = true;
                    for (String n : titleNames) {
                        if (otherTitle(filename, n)) continue;
                        other = false;
                        break;
                    }
                    if (other) continue;
                    if (merge(sources, torrent.optString("hash", "").toLowerCase(Locale.ROOT), filename, filename,
                            torrent.optDouble("size_bytes", 0) / (1024.0 * 1024.0), "EZTV", ready)) count++;
                }
                outcome = torrents != null && torrents.length() > 0 ? "results" : "empty";
                providerDiagnostics.add("EZTV: " + count + " matching sources");
                Telemetry.count(count > 0 ? "provider.eztv.found" : "provider.eztv.none");
            } catch (IOException unavailable) {
                if (cancelled) throw unavailable;
                providerDiagnostics.add(unavailable.getMessage());
                outcome = failure(unavailable);
            } catch (JSONException invalid) {
                providerDiagnostics.add("EZTV returned an invalid response.");
                Telemetry.count("provider.eztv.unreadable");
                outcome = "unreadable";
            }
            if (toldSources.add("eztv:" + imdb)) {
                long callMs = System.currentTimeMillis() - callClock;
                long at = System.currentTimeMillis();
                String told = outcome;
                int found = count;
                long size = bytes;
                Telemetry.run(() -> Telemetry.providerResult("eztv", told, at, found, callMs, size));
            }
        }

        publish(sources);
        announceAction.accept("Checking your remaining providers…");
        // Episodes take every row the providers return; movies keep only rows naming a known
        // title.
        List<String> providerNames = isEpisode ? null : titleNames;
        try {
            Net.discover(
                    item,
                    row -> {
                        String name = row.optString("name");
                        if (providerNames == null || matchesAny(name, providerNames))
                            merge(sources, row.optString("hash"), name, name, row.optDouble("sizeMB", 0),
                                    row.optString("provider"), ready);
                    },
                    () -> publish(sources),
                    announceAction,
                    () -> cancelled,
                    providerDiagnostics::add);
        } catch (Exception | LinkageError discoveryUnavailable) {
            if (cancelled) throw new IOException("Playback canceled");
            providerDiagnostics.add("Some installed providers were unavailable.");
        }
        // A second refresh checks the hashes added by EZTV and the providers.
        refreshServices(item, title, season, episode, sources, announceAction);

        publish(sources);
        return sourcePool;
    }

    public final synchronized boolean merge(ArrayList<Source> sources, String hash, String name,
                                            String description, double size, String service,
                                            HashMap<String, String> rdReady) {
        // Only an invalid hash or an extras name returns false. A known hash merges in place and
        // returns true.
        if (!HASH.matcher(hash).matches() || clip(name)) return false;
        for (int i = 0; i < sources.size(); i++) {
            Source source = sources.get(i);
            if (!source.hash.equals(hash)) continue;
            // Providers are joined once each, such as "Torrentio · EZTV". The description is
            // joined and the size becomes the larger of the two in MB.
            String services = source.provider.contains(service)
                    ? source.provider : source.provider + " · " + service;
            sources.set(i, source(hash, source.name, mergeDescription(source.description, description),
                    source.existingId, Math.max(source.sizeBytes / (1024.0 * 1024.0), size), services));
            return true;
        }
        sources.add(source(hash, name, description, rdReady.get(hash), size, service));
        return true;
    }

    public final List<String> names(String title) {
        Object[] memo = named; // single volatile read: key and names always match
        String key = currentImdb + "|" + title;
        // Reuses the list while the IMDb id and title are unchanged.
        if (key.equals(memo[0]))
            return (List<String>) memo[1];
        ArrayList<String> found = titleNames(currentImdb, title);
        named = new Object[]{key, found};
        return found;
    }

    public final void pause(int seconds, String service, boolean trouble) throws IOException {
        announce.accept(service + (trouble ? " isn’t answering." : " is busy.")
                + " Trying again in a moment…");
        Telemetry.count("service.waitedOut." + SourceRequestPolicy.statName(service));
        // Waits in checked slices, so cancellation or the budget can end the pause early.
        sleepUntil(System.currentTimeMillis() + seconds * 1000L, true);
    }

    /** Publishes the current candidates, minus recordings and blocked files, ranked. */
    public final synchronized void publish(ArrayList<Source> candidates) {
        ArrayList<Source> combined = new ArrayList<>();
        // Real-Debrid candidates are shown only while that service is enabled and not stopped.
        if (credentials.isEnabled(ServiceId.REAL_DEBRID)
                && !stoppedServices.containsKey(ServiceId.REAL_DEBRID)) {
            combined.addAll(candidates);
        }
        combined.addAll(serviceSources);
        int hidden = 0;
        for (Iterator<Source> visible = combined.iterator(); visible.hasNext();) {
            Source source = visible.next();
            // Recordings and block-rule names are dropped silently; refused files are dropped but
            // counted.
            if (recording(source.description) || blockedName(source.description)) {
                visible.remove();
            } else if (blocked(source)) {
                // Hidden only because the service refused this file before.
                visible.remove();
                hidden++;
            }
        }
        blockedHidden = hidden;
        rank(combined);
        sourcePool = Collections.unmodifiableList(combined);
        sourcesListener.accept(sourcePool);
    }

    public final void rank(ArrayList<Source> candidates) {
        // Ranks are computed once per source, not per comparison. Compatible sources come first;
        // then PlaybackPreferences.compare weighs the rank, cached state and preferred service.
        ServiceId preferred = credentials.preferredService();
        IdentityHashMap<Source, PlaybackPreferences.Rank> ranking = new IdentityHashMap<>();
        for (Source candidate : candidates) {
            ranking.put(candidate, preferences.rank((long) candidate.sizeBytes, candidate.description));
        }
        candidates.sort((first, second) -> {
            if (first.compatible != second.compatible) return first.compatible ? -1 : 1;
            return PlaybackPreferences.compare(ranking.get(first), first.cached,
                    first.service == preferred ? 1 : 0, ranking.get(second), second.cached,
                    second.service == preferred ? 1 : 0);
        });
    }

    public final JSONObject rd(String method, String path, String body) throws IOException, JSONException {
        String response = requestInternal(method, "https://api.real-debrid.com/rest/1.0/" + path, body, true, false, false);
        // An empty body becomes an empty object, so callers can use optString safely.
        return response.isEmpty() ? new JSONObject() : new JSONObject(response);
    }

    /** Reads the account's torrents; fills the ids/hashes known to the account and the downloaded ones. */
    public final JSONArray rdLibrary(HashMap<String, String> ready) throws IOException {
        // Reads up to 5000 torrents; resolveSourceInternal adds new magnets only while the library
        // is smaller than that.
        String response = requestInternal("GET", "https://api.real-debrid.com/rest/1.0/torrents?limit=5000", null, true, false,
                false);
        JSONArray torrents;
        try {
            torrents = response.trim().isEmpty() ? new JSONArray() : new JSONArray(response);
        } catch (JSONException unreadable) {
            throw new IOException("Real-Debrid returned an unreadable library.");
        }
        // The sets are rebuilt from this read, so transfers removed elsewhere drop out.
        existingIds.clear();
        existingHashes.clear();
        ready.clear();
        for (int i = 0; i < torrents.length(); i++) {
            JSONObject torrent = torrents.optJSONObject(i);
            if (torrent == null) continue;
            String hash = torrent.optString("hash").toLowerCase(Locale.ROOT);
            existingIds.add(torrent.optString("id"));
            existingHashes.add(hash);
            if ("downloaded".equals(torrent.optString("status"))) {
                ready.put(hash, torrent.optString("id"));
            }
        }
        return torrents;
    }

    /**
     * Low-quality copies always count as recordings; while a film is in theaters, everything
     * else does too except the screener/telecine copies the scene actually released.
     */
    public final boolean recording(String description) {
        if (lowQuality(description)) {
            return true;
        }
        if (!theaterWindow) {
            return false;
        }
        return !(sceneScreener && PlaybackPreferences.has(PlaybackPreferences.normal(description),
                "scr|screener|dvd[ ._-]?scr|bd[ ._-]?scr|web[ ._-]?scr|r5")
                || sceneTelecine && PlaybackPreferences.has(PlaybackPreferences.normal(description),
                "telecine|tele[ ._-]?cine|tc|hd[ ._-]?tc"));
    }

    /** Adds ready sources from the other enabled services: their libraries, then cache checks of the known hashes. */
    public final void refreshServices(CatalogItem item, String title, int season, int episode,
                                      ArrayList<Source> sources, Consumer<String> announceAction)
            throws Exception {
        for (ServiceId service : credentials.enabledServices()) {
            // Real-Debrid is handled elsewhere; stopped services are skipped.
            if (service == ServiceId.REAL_DEBRID || stoppedServices.containsKey(service)) continue;
            try {
                announceAction.accept("Checking " + service.label + " ready sources…");
                if (loadedLibraries.add(service)) {
                    for (DebridServices.Cached cached : libraryFor(service, title)) {
                        // Library entries must name the title before a file is chosen from them.
                        if (!matchesAny(cached.name, names(title))) continue;
                        DebridServices.File file = chooseOther(cached.files, cached.name, title,
                                item.year, season, episode);
                        if (file == null) {
                            // A matching library entry without a usable file is noted if it is a
                            // recording.
                            if (lowQualitySeen.size() < 500 && recording(cached.name))
                                lowQualitySeen.add(cached.hash.toLowerCase(Locale.ROOT));
                            continue;
                        }
                        // Library copies carry their transfer id, and cached and size verified are
                        // both true.
                        addServiceSource(new Source(cached.hash, file.path,
                                mergeDescription(cached.name, file.path), cached.id,
                                file.bytes / (1024.0 * 1024.0), "Your library",
                                true, "", service, true, true));
                    }
                }
                Set<String> checked = checkedHashes.computeIfAbsent(service,
                        ignored -> new HashSet<>());
                ArrayList<String> candidates = new ArrayList<>();
                HashMap<String, Source> byHash = new HashMap<>();
                for (Source source : sources) {
                    // Only valid hashes not failed on this service are considered; checked hashes
                    // are still indexed for the lookup below.
                    if (!HASH.matcher(source.hash).matches()
                            || failed(currentItemKey, scopedHash(service, source.hash))) continue;
                    byHash.put(source.hash, source);
                    if (!checked.contains(source.hash)
                            && preferences.evaluate(source.description, source.compatible).buildCalled)
                        candidates.add(source.hash);
                }
                if (candidates.isEmpty()) continue;
                HashMap<String, DebridServices.Cached> cache = services.cached(service, candidates);
                // Marked as checked only after the call succeeds, so a failed check is asked again
                // on the next refresh.
                checked.addAll(candidates);
                for (Map.Entry<String, DebridServices.Cached> entry : cache.entrySet()) {
                    Source original = byHash.get(entry.getKey());
                    if (original == null) continue;
                    DebridServices.File selected = chooseOther(entry.getValue().files,
                            original.description, title, item.year, season, episode);
                    // If the service lists files but none fits, the hash is skipped. An empty file
                    // list keeps the original name and size, unverified.
                    if (!entry.getValue().files.isEmpty() && selected == null) continue;
                    addServiceSource(new Source(original.hash, selected == null
                            ? original.name : selected.path,
                            selected == null ? original.description
                                    : mergeDescription(original.description, selected.path),
                            null, (selected == null ? original.sizeBytes : selected.bytes)
                                    / (1024.0 * 1024.0), original.provider, true, "",
                            service, true, selected != null));
                }
            } catch (DebridServices.Failure unavailable) {
                if (cancelled) throw unavailable;
                // Failures that stop the service take it out for this engine; others only add a
                // diagnostic.
                if (unavailable.stopService) stopService(service, unavailable);
                else providerDiagnostics.add(unavailable.getMessage());
            } catch (IOException unavailable) {
                if (cancelled) throw unavailable;
                providerDiagnostics.add(service.label.concat(": ready sources could not be checked."));
            }
        }
    }

    /** GET; public answers are cached and fetched once per URL at a time. */
    public final String request(String url, boolean authorize) throws IOException {
        if (!authorize) {
            // Callers with the same URL share one lock slot: the first fetches, and the rest wait
            // and then read the cache. The mask keeps the index non-negative.
            int slot = (url.hashCode() & 0x7fffffff) % SourceRequestPolicy.LOCKS.length;
            synchronized (SourceRequestPolicy.LOCKS[slot]) {
                // check() runs inside the lock, so a request that waited behind another still
                // fails on cancellation.
                check();
                String cached = SourceRequestPolicy.cached(url);
                if (cached != null) return cached;
                String body = requestInternal("GET", url, null, false, false, false);
                SourceRequestPolicy.cache(url, body);
                return body;
            }
        }
        return requestInternal("GET", url, null, authorize, false, false);
    }

    /** One request with a single retry after a short pause the service asked for. */
    public final String requestInternal(String method, String url, String body, boolean authorize, boolean cleanup,
            boolean retry) throws IOException {
        try {
            return requestOnce(method, url, body, authorize, cleanup, retry);
        } catch (Pause once) {
            try {
                return requestOnce(method, url, body, authorize, cleanup, retry);
            } catch (Pause still) {
                throw new RateLimitException(still.retryAfterSeconds, still.service, false);
            }
        }
    }

    public final String requestOnce(String method, String url, String body, boolean authorize, boolean cleanup,
            boolean retry) throws IOException {
        // Cleanup requests must finish within 2.5 s from here.
        long connectionDeadline = System.currentTimeMillis() + 2500;
        if (!cleanup) check();
        requests.incrementAndGet();
        URL target = new URL(url);
        // Account requests go only to Real-Debrid over https, so the bearer token is never sent
        // elsewhere.
        if (authorize && (!"https".equals(target.getProtocol()) || !"api.real-debrid.com".equals(target.getHost())))
            throw new IOException("Invalid account endpoint");

        String serviceName = serviceName(target.getHost());
        int retryAfter = SourceRequestPolicy.cooldown(target.getHost());
        // A cooldown up to WAIT_OUT_LIMIT_SECONDS is waited out. A longer one, or one still
        // running after the wait, fails at once.
        if (!cleanup && retryAfter > 0 && retryAfter <= WAIT_OUT_LIMIT_SECONDS) {
            pause(retryAfter, serviceName, SourceRequestPolicy.troubled(target.getHost()));
            retryAfter = SourceRequestPolicy.cooldown(target.getHost());
        }
        if (retryAfter > 0)
            throw new RateLimitException(retryAfter, serviceName, SourceRequestPolicy.troubled(target.getHost()));
        if (authorize) {
            long paceUntil = System.currentTimeMillis() + SourceRequestPolicy.accountRequestDelay(target.getHost());
            // Cleanup gives up instead of waiting past its own limit.
            if (cleanup && paceUntil >= connectionDeadline) throw new IOException("Cleanup pacing exceeds its time limit");
            sleepUntil(paceUntil, !cleanup);
        }
        if (authorize && !cleanup && !credentials.isEnabled(ServiceId.REAL_DEBRID)) {
            throw new AccountException("Real-Debrid was disabled in Settings.");
        }
        String accessToken = "";
        if (authorize) {
            // Cleanup uses the stored token without refreshing it. A failed refresh on normal
            // calls means the user must reconnect.
            try { accessToken = cleanup ? credentials.rdToken() : credentials.ensureValidToken(); }
            catch (IOException reconnectRequired) { throw new AccountException("Real-Debrid connection expired. Reconnect in Settings."); }
        }
        HttpURLConnection http = (HttpURLConnection) target.openConnection();
        // Cleanup connections are kept out of open, so cancel() does not cut them; the timer below
        // does.
        if (!cleanup) open.add(http);
        // Cleanup requests are not cancellable, so a timer cuts them off at their deadline.
        Timer forceKill = cleanup ? new Timer(true) : null;
        try {
            if (forceKill != null) forceKill.schedule(new TimerTask() {
                @Override public void run() { http.disconnect(); }
            }, Math.max(1, connectionDeadline - System.currentTimeMillis()));
            if (!cleanup && cancelled) throw new IOException("Playback canceled");
            http.setRequestMethod(method);
            // Redirects are not followed, so an account request is not carried to another host.
            http.setInstanceFollowRedirects(false);
            // The timeout is requestMs (12 s by default) capped by the time left but at least 1 s:
            // with 5 s left it is 5 s, with 0.3 s left it is 1 s.
            int timeout = (int) Math.max(1000, Math.min(Control.tune("requestMs", 12_000L, 4000L, 30_000L), deadline - System.currentTimeMillis()));
            http.setConnectTimeout(cleanup ? 2500 : timeout);
            http.setReadTimeout(cleanup ? 2500 : timeout);
            http.setRequestProperty("Accept", "application/json");
            if (authorize) http.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }

            int code = http.getResponseCode();
            if (authorize && code == 401) {
                // A second 401, or one during cleanup, means the user must reconnect.
                if (retry || cleanup) throw new AccountException("Real-Debrid connection expired. Reconnect in Settings.");
                http.disconnect();
                open.remove(http);
                check();
                try { credentials.refreshAfterUnauthorized(accessToken); }
                catch (IOException refreshFailed) { throw new AccountException("Real-Debrid connection expired. Reconnect in Settings."); }
                // After the token is refreshed, the request is sent again once, with retry set.
                return requestInternal(method, url, body, true, false, true);
            }
            if (code == 429) {
                // A missing or unreadable Retry-After counts as 60 s.
                int delay = SourceRequestPolicy.retryAfter(60, http.getHeaderField("Retry-After"));
                limited(serviceName, target, delay);
                // Short waits become a Pause, which requestInternal waits out and retries once.
                if (!cleanup && delay > 0 && delay <= WAIT_OUT_LIMIT_SECONDS) throw new Pause(delay, serviceName);
                throw new RateLimitException(delay, serviceName);
            }
            if (code < 200 || code >= 300) {
                // Public lists fail with a plain message; only 5xx answers count against the
                // host's health.
                if (!authorize) {
                    if (code >= 500) failing(serviceName, target.getHost(), "http" + code);
                    throw new IOException(serviceName + " is unavailable (HTTP " + code + ").");
                }
                int error = errorCode(http);
                // HTTP 451 or error 35 means the file itself is refused; resolveSourceInternal
                // then blocks it.
                if (isLegalRestriction(code, error)) throw new AvailabilityException();
                String what = target.getPath().contains("addMagnet") ? "adding source"
                        : target.getPath().contains("selectFiles") ? "selecting file"
                        : target.getPath().contains("unrestrict") ? "opening file" : "account request";
                String detail = "Real-Debrid " + what + ": " + rdErrorDescription(error) + " (HTTP " + code + ", code " + error + ").";
                // Error 34 is treated like a 429 with a fixed 60 s wait.
                if (error == 34) {
                    limited(serviceName, target, 60);
                    throw new RateLimitException(60, serviceName);
                }
                if (error == 21) {
                    // Error 21 is the active download limit; the flag stays set for this engine.
                    capacityLimited = true;
                    throw new CapacityException();
                }
                if (isAccountRestriction(error)) {
                    recordDiagnostic(detail);
                    throw new AccountException(accountProblem(error));
                }
                // Only server errors without a specific code, or with code 25, count against the
                // host's health.
                if (code >= 500 && (error == -1 || error == 25)) failing(serviceName, target.getHost(), "http" + code);
                throw new IOException(detail);
            }
            String result;
            try (InputStream response = http.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = response.read(chunk)) != -1; ) {
                    // check() runs per 8 KB chunk, and a body over 6 MiB is rejected.
                    if (!cleanup) check();
                    buffer.write(chunk, 0, n);
                    if (buffer.size() > 6 * 1024 * 1024) throw new IOException(serviceName + " returned an oversized response.");
                }
                SourceRequestPolicy.succeeded(target.getHost());
                if (authorize) Telemetry.service("real_debrid", "ok");
                result = buffer.toString("UTF-8");
            }
            return result;
        } catch (SocketTimeoutException | UnknownHostException | SocketException | SSLException unreachable) {
            if (!cancelled && !cleanup) failing(serviceName, target.getHost(), "unreachable");
            throw new IOException(serviceName + " could not be reached. Try another provider or retry later.");
        } finally {
            if (forceKill != null) forceKill.cancel();
            // Every path disconnects, leaves the open set, and stops the cleanup timer.
            http.disconnect();
            open.remove(http);
        }
    }

    /**
     * Adds the source via magnet, selects the right video file and unrestricts it once
     * Real-Debrid reports it downloaded. Returns null if it is not ready; transfers this
     * lookup added are removed again unless they produced the result.
     */
    public final Result resolveCandidate(Source source, String title,
                                         int year, int season, int episode) throws IOException, JSONException {
        String id = null;
        Result result = null;
        try {
            String magnet = "magnet:?xt=urn:btih:" + source.hash;
            id = rd("POST", "torrents/addMagnet", "magnet=" + enc(magnet)).optString("id", "");
            if (id.isEmpty()) {
                recordDiagnostic("Real-Debrid did not return a source identifier.");
                return null;
            }
            if (existingIds.contains(id)) {
                // A transfer the user already had is never deleted.
                recordDiagnostic("Real-Debrid returned an existing transfer; left unchanged.");
                return null;
            }
            // Waits for readiness for up to 4.5 s, but stops 12 s before the deadline.
            long readyBy = Math.min(deadline - 12_000, System.currentTimeMillis() + 4500);
            JSONObject info = rd("GET", "torrents/info/" + enc(id), null);
            // File metadata may take a moment to appear.
            if (info.optJSONArray("files") == null && System.currentTimeMillis() < readyBy) {
                sleepUntil(System.currentTimeMillis() + 1000, true);
                check();
                info = rd("GET", "torrents/info/" + enc(id), null);
            }
            JSONObject file = choose(info.optJSONArray("files"), title, year, season, episode, false);
            if (file == null) {
                return null;
            }
            rd("POST", "torrents/selectFiles/" + enc(id),
                    "files=" + enc(file.get("id").toString()));

            // Up to three status reads, with pauses of 750 ms and then 1500 ms before the second
            // and third.
            for (int attempt = 0; attempt < 3; attempt++) {
                if (attempt > 0) {
                    sleepUntil(System.currentTimeMillis() + (attempt == 1 ? 750 : 1500), true);
                    check();
                }
                JSONObject state = rd("GET", "torrents/info/" + enc(id), null);
                if ("downloaded".equals(state.optString("status"))) {
                    result = fromInfo(state, title, year, season, episode);
                    return result;
                }
                String status = state.optString("status");
                recordDiagnostic("Real-Debrid readiness: " + (STATUS.matcher(status).matches() ? status : "unavailable"));
                // Stops polling on an error or dead status, on "downloading" (not ready now), or
                // when the wait time is up.
                if (status.contains("error") || status.equals("dead") || status.equals("downloading")
                        || System.currentTimeMillis() >= readyBy) break;
            }
            return null;
        } finally {
            // A transfer that gave no result is deleted, unless the account already had it.
            if (result == null && id != null) cleanup(id);
        }
    }

    /** Turns a chosen source into a stream URL. */
    public final Result resolveSourceInternal(CatalogItem item, Source source,
                                              Consumer<String> progress, boolean freshBudget)
            throws IOException, InterruptedException, JSONException {
        announce = progress;
        Consumer<String> current = announce;
        // Services report progress through the same sink as this resolve.
        services.progress = current == null ? message -> {} : current;
        currentAired = aired(item);
        currentImdb = item.imdbId();
        resolvingDescription = source.description;
        if (freshBudget) {
            freshBudget();
            currentItemKey = item.key();
        }
        check();

        if (!credentials.isEnabled(source.service)) {
            throw new IOException("Enable " + source.serviceName + " in Settings.");
        }
        if (!source.compatible || !allowed(source.description)) {
            throw new IOException("This source is not supported by the current device or display.");
        }
        // Refused or blocked files fail at once with AvailabilityException, before any request.
        if (refused(item.key(), scopedHash(source.service, source.hash)) || blocked(source)) throw new AvailabilityException(source.serviceName);
        if (failed(item.key(), scopedHash(source.service, source.hash))) {
            throw new IOException("The last attempt with this source did not work. Choose another source to continue.");
        }
        // TorBox and Premiumize sources resolve here; Real-Debrid continues after this block.
        if (source.service != ServiceId.REAL_DEBRID) {
            ServiceId service = source.service;
            if (stoppedServices.containsKey(service))
                throw new IOException(stoppedServices.get(service));
            Uri identity = Uri.parse(item.file);
            String seasonText = param(identity, "season", "");
            int season = item.season;
            try { season = Integer.parseInt(seasonText); } catch (Exception ignored) {}
            String episodeText = param(identity, "episode", "");
            int episode = item.episode;
            try { episode = Integer.parseInt(episodeText); } catch (Exception ignored) {}
            String title = param(identity, season >= 0 && episode >= 0 ? "tvshowtitle" : "title", item.title);
            String existingId = source.existingId == null ? "" : source.existingId;
            String serviceName = source.serviceName;
            progress.accept("Opening " + serviceName + " source…");
            while (!RD_GATE.tryLock(250, TimeUnit.MILLISECONDS)) check();
            boolean ready = false;
            String torboxId = "";
            try {
                List<DebridServices.File> files;
                if (service == ServiceId.TORBOX) {
                    DebridServices.Cached cached = services.openTorBox(source.hash, existingId);
                    files = cached.files;
                    torboxId = cached.id;
                } else {
                    files = services.openPremiumize(source.hash, existingId);
                }
                DebridServices.File selectedFile = chooseOther(files,
                        source.description, title, item.year, season, episode);
                if (selectedFile == null) throw new IOException(serviceName
                        + ": no exact video file meets the device and playback limits.");
                // The chosen file is checked against preferences with its path merged in; a
                // failure explains why.
                verifySelected(mergeDescription(source.description, selectedFile.path));
                String media = service == ServiceId.TORBOX
                        ? services.torBoxLink(torboxId, selectedFile.id) : selectedFile.url;
                URL url;
                try { url = new URL(media); } catch (Exception malformed) {
                    throw new IOException(serviceName + ": did not return a playable link.");
                }
                if (!"https".equals(url.getProtocol()) || url.getHost().equals(
                        DebridServices.host(service))) {
                    throw new IOException(serviceName + ": did not return a secure media link.");
                }
                // The hash is stored service-scoped here, unlike the bare Real-Debrid hashes
                // below.
                remember(item.key(), media, scopedHash(service, source.hash));
                ready = true;
                return new Result(media);
            } catch (DebridServices.Failure unavailable) {
                if (unavailable.refused) {
                    // A refused file is remembered for this item and blocked across sessions.
                    refuse(item.key(), scopedHash(service, source.hash));
                    block(context, scopedHash(service, source.hash));
                }
                if (unavailable.stopService) stopService(service, unavailable);
                throw unavailable;
            } finally {
                // A TorBox transfer this attempt created is removed again when it did not play.
                if (!ready && !torboxId.isEmpty() && services.ownedTorBox.remove(torboxId)
                        && torboxId.matches("[0-9]+")) {
                    boolean interrupted = Thread.interrupted();
                    try {
                        services.cleanupTorBox(torboxId);
                    } finally {
                        if (interrupted) Thread.currentThread().interrupt();
                    }
                }
                RD_GATE.unlock();
            }
        }

        while (!RD_GATE.tryLock(250, TimeUnit.MILLISECONDS)) check();
        try {
            try {
                check();
            } catch (AvailabilityException capacityRefused) {
                refuse(item.key(), source.hash);
                block(context, source.hash);
                throw capacityRefused;
            }
            Uri identity = Uri.parse(item.file);
            String seasonText = param(identity, "season", "");
            int season = item.season;
            try { season = Integer.parseInt(seasonText); } catch (Exception ignored) {}
            String episodeText = param(identity, "episode", "");
            int episode = item.episode;
            try { episode = Integer.parseInt(episodeText); } catch (Exception ignored) {}
            String title = param(identity, season >= 0 && episode >= 0 ? "tvshowtitle" : "title", item.title);
            // A download-history source is unrestricted directly, with no magnet or transfer.
            if (!source.downloadLink.isEmpty()) {
                JSONObject download = rd("POST", "unrestrict/link",
                        "link=" + enc(source.downloadLink));
                verifySelected(source.description);
                String url = download.optString("download", "");
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    throw new IOException("The saved download is no longer available.");
                }
                remember(item.key(), url, source.hash);
                return new Result(url);
            }
            // The library read during discovery is reused for a minute.
            String existing;
            int size;
            if (!freshBudget && System.currentTimeMillis() - rdLibraryAt < 60_000) {
                existing = rdReady.get(source.hash);
                size = rdLibrarySize;
            } else {
                JSONArray torrents = rdLibrary(rdReady);
                existing = rdReady.get(source.hash);
                rdLibrarySize = size = torrents.length();
                rdLibraryAt = System.currentTimeMillis();
            }
            Result result = null;
            if (existing != null) {
                progress.accept("Opening your saved source…");
                JSONObject detail = rd("GET",
                        "torrents/info/" + enc(existing), null);
                result = fromInfo(detail, title, item.year, season, episode);
            } else if (!existingHashes.contains(source.hash) && size < 5000) {
                if (capacityLimited) throw new CapacityException();
                result = resolveCandidate(source, title, item.year, season, episode);
            }
            // Every not-ready case ends here, including a hash in the account that is not
            // downloaded.
            if (result == null) throw new IOException("This source is not ready to stream. Try another one.");
            return result;
        } catch (AvailabilityException access) {
            // Refusals seen anywhere in the Real-Debrid path block the bare hash for this item and
            // across sessions.
            refuse(item.key(), source.hash);
            block(context, source.hash);
            throw access;
        } finally {
            RD_GATE.unlock();
        }
    }

    public final void sleepUntil(long endMs, boolean checking) throws IOException {
        // Sleeps in slices of at most 200 ms, running check() between them when checking is true.
        while (System.currentTimeMillis() < endMs) {
            if (checking) check();
            try {
                Thread.sleep(Math.min(200, Math.max(1, endMs - System.currentTimeMillis())));
            } catch (InterruptedException interrupted) {
                // The interrupt flag is set again before the cancel message is thrown.
                Thread.currentThread().interrupt();
                throw new IOException("Playback canceled");
            }
        }
    }

    public final Source source(String id, String name, String description, String existingId,
                               double size, String provider) {
        // Recordings are noted here, up to 500 entries, even when publish later hides them.
        if (lowQualitySeen.size() < 500 && recording(description)) lowQualitySeen.add(id);
        PlaybackPreferences.Verdict decision = preferences.evaluate(description, allowed(description));
        // A non-null existingId marks the source as cached, that is, already in the account.
        return new Source(id, name, description, existingId, size, provider,
                decision.buildCalled, (String) decision.flags, ServiceId.REAL_DEBRID,
                existingId != null, false);
    }

    public final void stopService(ServiceId service, IOException reason) {
        // Service failures are mapped first, so the stored message is the user-facing one.
        if (reason instanceof DebridServices.Failure)
            reason = publicFailure((DebridServices.Failure) reason);
        stoppedErrors.put(service, reason);
        stoppedServices.put(service, reason.getMessage());
        recordDiagnostic(reason.getMessage());
    }

    /**
     * Merges a public stream list into the sources and returns how many new hashes it added.
     * For movies, releases of other films filed under the title are counted in {@code skipped}.
     */
    public final int streamsFrom(JSONArray streams, String provider, boolean episode, List<String> titleNames,
                                 ArrayList<String> allNames, int year, ArrayList<Source> sources,
                                 HashSet<String> seenHashes, HashMap<String, String> ready, int[] skipped) {
        int added = 0;
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null) continue;
            String hash = stream.optString("infoHash", "").toLowerCase(Locale.ROOT);
            String title = stream.optString("title", "");
            // The description joins the addon's short name and the full title text, so size and
            // tags from both are seen.
            String description = stream.optString("name", "") + " " + title;
            if (!HASH.matcher(hash).matches() || clip(firstLine(title))) continue;
            // A stream is dropped only if every known name flags it as another title.
            boolean named = false;
            for (String name : titleNames) {
                if (otherTitle(title, name)) continue;
                named = true;
                break;
            }
            if (!named) continue;
            if (!episode) {
                String head = firstLine(title);
                String lead = normalize(head);
                Matcher end = LEAD_END.matcher(lead);
                if (end.find()) lead = lead.substring(0, end.start());
                lead = lead.trim();
                int letters = 0;
                // Counts up to three letters in the lead. Leads such as "1917" or "" are treated
                // as having no title part and pass.
                for (int c = 0; c < lead.length() && letters < 3; c++) {
                    if (lead.charAt(c) >= 'a' && lead.charAt(c) <= 'z') letters++;
                }
                // A name with a real title part must contain one of the known names.
                boolean namesTitle = letters < 3;
                if (!namesTitle) {
                    // Compact forms ignore punctuation and minor words:
                    // "Spider-Man.No.Way.Home.2021" contains "spidermannowayhome".
                    String compact = compactName(head);
                    for (String name : allNames) {
                        String compactTitle = compactName(name);
                        if (!compactTitle.isEmpty() && compact.contains(compactTitle)) {
                            namesTitle = true;
                            break;
                        }
                    }
                }
                boolean yearHit = false;
                if (namesTitle) {
                    for (String name : titleNames) {
                        if (yearMatches(year, head, name)) {
                            yearHit = true;
                            break;
                        }
                    }
                    // A second chance with IMDb's year, used only when it differs from the catalog
                    // year.
                    if (!yearHit && imdbYear > 0 && imdbYear != year) {
                        for (String name : titleNames) {
                            if (yearMatches(imdbYear, head, name)) {
                                yearHit = true;
                                break;
                            }
                        }
                    }
                }
                // Releases of other films filed under this title are counted as skipped.
                if (!namesTitle || !yearHit || promoAny(title, titleNames)) {
                    skipped[0]++;
                    continue;
                }
            }
            boolean fresh = seenHashes.add(hash);
            String name = firstLine(title);
            Matcher size = SIZE.matcher(description);
            double megabytes = 0.0;
            if (size.find()) {
                double value = Double.parseDouble(size.group(1));
                // GB and GiB are multiplied by 1024, MB and MiB by 1. A stream without a size
                // gives 0.
                megabytes = value * (size.group(2).toUpperCase(Locale.ROOT).startsWith("G") ? 1024 : 1);
            }
            merge(sources, hash, name, description, megabytes, provider, ready);
            // Only hashes new to this search count as added; known ones merge their provider in.
            if (fresh) added++;
        }
        return added;
    }

    public final List<Source> useWarm(Warm warm, CatalogItem item) {
        currentItemKey = item.key();
        boolean isEpisode = item.season >= 0 && item.episode >= 0;
        currentAired = aired(item);
        currentImdb = item.imdbId();
        // Starts a new budget, since no discovery runs for a prewarmed title.
        freshBudget();

        existingIds.clear();
        // Restores the account view the prewarm saw, so resolves can reuse its library read.
        existingIds.addAll(warm.ids);
        existingHashes.clear();
        existingHashes.addAll(warm.hashes);
        rdReady = new HashMap<>(warm.rdReady);
        rdLibrarySize = warm.rdSize;
        rdLibraryAt = warm.rdAt;
        lowQualitySeen.addAll(warm.lowQuality);

        // The theater window is checked again, and recordings and block names are filtered with
        // the current rules.
        checkTheaterWindow(item.imdbId(), item.title, item.year, isEpisode);
        ArrayList<Source> list = new ArrayList<>(warm.pool);
        list.removeIf(source -> recording(source.description) || blockedName(source.description));
        rank(list);
        sourcePool = Collections.unmodifiableList(list);
        sourcesListener.accept(sourcePool);
        Log.i("DalneviaEngine", "using prewarmed sources ("
                + list.size() + ")");
        return sourcePool;
    }

    public final void verifySelected(String description) throws IOException {
        PlaybackPreferences.Verdict decision = preferences.evaluate(description, allowed(description));
        // flags holds the preference's reason text, shown to the user.
        if (!decision.buildCalled) {
            throw new IOException(((String) decision.flags)
                    .concat(". Choose another source or adjust Playback settings."));
        }
    }

    public static boolean isAccountRestriction(int code) {
        // Codes that accountProblem explains as account restrictions.
        return code == 9 || code == 22 || code == 23 || code == 36 || code == 37;
    }

    /**
     * HTTP 451 or Real-Debrid error 35 means the file itself is refused.
     */
    public static boolean isLegalRestriction(int status, int code) {
        return status == 451 || code == 35;
    }

    /*
     * Describes one playable candidate on a service and derives display labels from its description
     * when built. The short constructor marks a download-history entry: Real-Debrid, cached, size
     * verified, provider "Your download history". Size arrives in megabytes and is stored in bytes,
     * and id joins the service id and the hash. Each label comes from keyword checks on the
     * lower-cased description in a fixed order, and the first match decides.
     */
    public static final class Source {
        public final String audio;
        public final String codec;
        public final boolean compatible;
        public final String compatibilityReason;
        public final String description;
        /**
         * The only mutable field, starting empty.
         */
        public String downloadLink = "";
        /**
         * Transfer or torrent id when the file is already in the account, otherwise null.
         */
        public final String existingId;
        public final String hdr;
        public final String hash;
        public final String id;
        public final String language;
        public final String name;
        public final boolean cached;
        public final String provider;
        public final String quality;
        public final String serviceName;
        public final ServiceId service;
        public final double sizeBytes;
        public final boolean sizeVerified;

        public Source(String hash, String title, String description, String existingId, double sizeMb, boolean compatible, String compatibilityReason) {
            this(hash, title, description, existingId, sizeMb, "Your download history", compatible, compatibilityReason, ServiceId.REAL_DEBRID, true, true);
        }

        public Source(String hash, String title, String description, String existingId, double sizeMb, String provider, boolean compatible, String compatibilityReason, ServiceId service, boolean cached, boolean sizeVerified) {
            this.service = service;
            String label = service.label;
            this.serviceName = label;
            this.sizeVerified = sizeVerified;
            this.hash = hash;
            // The same hash on two services gives two different ids.
            this.id = service.id + ":" + hash;
            this.name = SourceEngine.firstLine(title);
            this.description = description;
            this.existingId = existingId;
            // For example 1536 MB becomes 1,610,612,736 bytes.
            this.sizeBytes = sizeMb * 1024.0d * 1024.0d;
            this.provider = provider;
            this.cached = cached;
            this.compatible = compatible;
            this.compatibilityReason = compatibilityReason;
            int resolution = PlaybackPreferences.resolution(description);
            // Thresholds are lower bounds: 2160 gives "4K", 1440 gives "1080p", and anything under 720
            // gives "Unknown".
            this.quality = resolution >= 4320 ? "8K" : resolution >= 2160 ? "4K" : resolution >= 1080 ? "1080p" : resolution >= 720 ? "720p" : "Unknown";
            String text = description.toLowerCase(Locale.ROOT);
            // Checks run AV1, HEVC, then H.264, so a description matching both the AV1 and HEVC
            // patterns is labelled AV1.
            this.codec = SourceEngine.NAMES_AV1.matcher(text).find() ? "AV1" : SourceEngine.NAMES_HEVC.matcher(text).find() ? "HEVC" : SourceEngine.NAMES_AVC.matcher(text).find() ? "H.264" : "Unknown";
            // Dolby Vision together with the substring "hdr" gives the combined label, "hdr" alone
            // gives "HDR", and neither gives "SDR / unknown".
            this.hdr = SourceEngine.NAMES_DV.matcher(text).find() ? text.contains("hdr") ? "Dolby Vision + HDR" : "Dolby Vision" : text.contains("hdr") ? "HDR" : "SDR / unknown";
            // English tags and flag symbols are checked first; otherwise "multi" anywhere gives
            // "Multi-language".
            this.language = SourceEngine.NAMES_ENGLISH.matcher(text).find() ? "English" : text.contains("multi") ? "Multi-language" : "Unspecified";
            // The first hit in the listed order wins, so a description naming both atmos and truehd
            // reads "Atmos".
            this.audio = text.contains("atmos") ? "Atmos" : text.contains("truehd") ? "TrueHD" : text.contains("dts") ? "DTS" : SourceEngine.NAMES_DDP.matcher(text).find() ? "Dolby Digital+" : text.contains("lpcm") ? "LPCM" : SourceEngine.NAMES_PCM.matcher(text).find() ? "PCM" : text.contains("flac") ? "FLAC" : SourceEngine.NAMES_AC3.matcher(text).find() ? "Dolby Digital" : text.contains("aac") ? "AAC" : "Unspecified";
        }
    }

    /*
     * Given a JSON object it compiles pattern lists for the block, recording, notRecording and clip
     * keys.
     */
    public static final class Rules {
        public final List<Pattern> block;
        public final List<Pattern> clip;
        public final Object from;
        public final List<Pattern> notRecording;
        public final List<Pattern> recording;

        /**
         * Reads one rule key as a list of compiled patterns. A JSON array is used as it is, a single
         * string becomes a one-element array, and a missing key, null rules or any other value give an
         * empty list. Entries that are empty, longer than 300 characters or rejected by
         * ScraperText.safePattern are skipped without counting, and scanning continues past them.
         */
        public static List<Pattern> patterns(String key, JSONObject rules) {
            JSONArray array;
            Pattern pattern;
            List result;
            if (rules == null) {
                return Collections.emptyList();
            }
            Object value = rules.opt(key);
            if (value instanceof JSONArray) {
                array = (JSONArray) value;
            } else {
                array = value instanceof String ? new JSONArray().put(value) : null;
            }
            ArrayList list = new ArrayList();
            int i = 0;
            // The cap checks the accepted count, so with 50 valid entries the loop stops after index
            // 39 and keeps 40.
            while (array != null && i < array.length() && list.size() < 40) {
                String text = array.optString(i);
                if (!text.isEmpty() && text.length() <= 300 && (pattern = ScraperText.safePattern(66, text)) != null) {
                    list.add(pattern);
                }
                i++;
            }
            if (list.isEmpty()) {
                result = Collections.emptyList();
            } else {
                result = Collections.unmodifiableList(list);
            }
            return result;
        }

        /**
         * Rules form: from keeps the source JSON and each other field holds the pattern list for its
         * matching key.
         */
        public Rules(JSONObject rules) {
            this.from = rules;
            this.block = patterns("block", rules);
            this.recording = patterns("recording", rules);
            this.notRecording = patterns("notRecording", rules);
            this.clip = patterns("clip", rules);
        }
    }

    /*
     * A URL paired with request headers; the one-argument form uses an empty immutable map, so headers
     * is not null there.
     */
    public static final class Result {
        public final Map headers;
        public final String url;

        public Result(String url, Map headers) {
            this.url = url;
            this.headers = headers;
        }

        public Result(String url) {
            this.headers = Collections.emptyMap();
            this.url = url;
        }
    }

    /*
     * Captures a snapshot of engine source state along with the time and Control's change counter.
     * SourceEngineWarmPredicate compares both later to judge staleness. The ready map, ids, hashes and
     * low-quality set are copied into new collections, so later engine changes do not show here, while
     * pool keeps the engine's own list reference.
     */
    public static final class Warm {
        public final HashSet ids;
        public final HashSet lowQuality;
        public final List pool;
        public final long rdAt;
        public final HashMap rdReady;
        public final int rdSize;
        /**
         * Filled from the engine's existing hashes in the constructor.
         */
        public final HashSet hashes;
        public final long at;
        public final int control;

        public Warm(SourceEngine engine) {
            this.at = System.currentTimeMillis();
            this.control = Control.changes.get();
            this.pool = engine.sourcePool;
            this.rdReady = new HashMap(engine.rdReady);
            this.rdSize = engine.rdLibrarySize;
            this.rdAt = engine.rdLibraryAt;
            this.ids = new HashSet(engine.existingIds);
            this.hashes = new HashSet(engine.existingHashes);
            this.lowQuality = new HashSet(engine.lowQualitySeen);
        }

        /** Takes the given copies as they are; control is the change count when the search began. */
        public Warm(long at, List pool, HashSet ids, HashSet hashes, HashMap rdReady, int rdSize, long rdAt,
                HashSet lowQuality, int control) {
            this.at = at;
            this.pool = pool;
            this.ids = ids;
            this.hashes = hashes;
            this.rdReady = rdReady;
            this.rdSize = rdSize;
            this.rdAt = rdAt;
            this.lowQuality = lowQuality;
            this.control = control;
        }
    }

    /*
     * Holds one addon's name, label, base and always flag, plus an AtomicLong that starts at -1 and
     * can be updated from several threads without locking.
     */
    public static final class Addon {
        public final String base;
        public final String label;
        public final boolean always;
        public final String name;
        /**
         * -1 until the background prefetch finishes; listSources then measures its own call
         * instead.
         */
        public final AtomicLong ms = new AtomicLong(-1);

        public Addon(String name, String label, String base, boolean always) {
            this.name = name;
            this.label = label;
            this.base = base;
            this.always = always;
        }
    }

    /*
     * Pairs an item with a hash and stamps its creation time, which expiry checks compare against.
     */
    public static final class ResolvedSource {
        public final String hash;
        public final String item;
        public final long time = System.currentTimeMillis();

        public ResolvedSource(String item, String hash) {
            this.item = item;
            this.hash = hash;
        }
    }

    /*
     * IOException for a service that is limiting requests, holding the wait in seconds, the service
     * name and a troubled flag. Its message comes from SourceRequestPolicy.busy given the same three
     * values. The class is not final, so Pause extends it.
     */
    public static class RateLimitException extends IOException {
        public final int retryAfterSeconds;
        public final String service;
        public final boolean troubled;

        public RateLimitException(int retryAfterSeconds, String service) {
            // Same as passing troubled false.
            this(retryAfterSeconds, service, false);
        }

        public RateLimitException(int retryAfterSeconds, String service, boolean troubled) {
            super(SourceRequestPolicy.busy(retryAfterSeconds, service, troubled));
            this.service = service;
            this.retryAfterSeconds = retryAfterSeconds;
            this.troubled = troubled;
        }
    }

    /*
     * A RateLimitException whose troubled flag is always false, giving callers a separate type to
     * catch.
     */
    public static final class Pause extends RateLimitException {
        public Pause(int retryAfterSeconds, String service) {
            super(retryAfterSeconds, service, false);
        }
    }

    /*
     * IOException for account problems; both constructors store only the given message.
     */
    public static final class AccountException extends IOException {
        public AccountException(String message) {
            super(message);
        }

        public AccountException(String message, int code) {
            super(message);
        }
    }

    /*
     * IOException whose message names the service that refused a file; the no-argument form names
     * Real-Debrid.
     */
    public static final class AvailabilityException extends IOException {
        public AvailabilityException() {
            this("Real-Debrid");
        }

        public AvailabilityException(String service) {
            super(service + " refused this source file. Choose another source.");
        }
    }

    /*
     * IOException with a fixed message for when Real-Debrid reports its active download limit is
     * reached.
     */
    public static final class CapacityException extends IOException {
        public CapacityException() {
            super("Real-Debrid has reached its active download limit. Manage active transfers in your Real-Debrid account, or choose a ready source from your library.");
        }
    }

    /*
     * IOException for a search that ended with no sources, carrying the lowQuality and refused counts
     * alongside the message for callers to read.
     */
    public static final class NoSourcesException extends IOException {
        public final int lowQuality;
        public final int refused;

        public NoSourcesException(int lowQuality, String message, int refused) {
            super(message);
            this.lowQuality = lowQuality;
            this.refused = refused;
        }
    }

    /** The cancellation and time-budget check the services run between steps. */
    @FunctionalInterface
    public interface Budget {
        void check() throws IOException;
    }
}
