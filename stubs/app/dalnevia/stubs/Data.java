// Shared helper for the stub servers: the run's data folder (titles, people, torrents, releases,
// intro segments, accounts, mirror files), read again whenever a file changes, and the lookups
// every replaced service computes its answers from.
package app.dalnevia.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Data files (all optional; a missing file reads as empty):
 *  titles.json   [ {imdb, type: movie|series, name, original?, year, endYear?, genres[], rating, votes,
 *                   metascore?, certificate?, released: yyyy-MM-dd, streaming?: yyyy-MM-dd, runtime (min),
 *                   description, cast[], director[], writer[] (names or nm ids), country?, awards?,
 *                   status?, critics?, audience? (score %), similar?[tt ids], trailer? (default true),
 *                   episodes?[ {season, episode, name, released (date or ISO time), overview?, runtime?} ]} ]
 *  people.json   [ {id: nm…, name, professions[] e.g. "Actor", "Director"} ]
 *  torrents.json { "tt…" | "tt…:S:E" | "tt…:S" (season pack): [ {name, hash (40 hex), size (bytes), seeders,
 *                   providers?[] (torrentio, eztv, piratebay, ytsmx, knaben, kickass2, bitsearch,
 *                   limetorrents, torrentdownload, nyaa; absent = all), files?[ {name, size} ],
 *                   cached?[] (real_debrid, torbox, premiumize; absent = all)} ] }
 *  releases.json [ {dirname, video_type, time?} ]            (xREL listing)
 *  intros.json   { "tt…" | "tt…:S:E": {intro?, recap?, outro?: {start_ms, end_ms}} }
 *  accounts.json { real_debrid?: {type, expiration}, torbox?: {plan}, premiumize?: {premium_until},
 *                   approve?: "auto" | "manual" }
 *  mirror/       files of the update mirror (see Mirror)
 */
public final class Data {
    public static final String ART = "https://images.metahub.space/";

    public final File dir;
    private long stamp = -1;
    public List<Map<String, Object>> titles = new ArrayList<>();
    public List<Map<String, Object>> people = new ArrayList<>();
    public Map<String, Object> torrents = new LinkedHashMap<>();
    public List<Map<String, Object>> releases = new ArrayList<>();
    public Map<String, Object> intros = new LinkedHashMap<>();
    public Map<String, Object> accounts = new LinkedHashMap<>();

    public Data(File dir) {
        this.dir = dir;
    }

    /** Reads the files again when any of them changed. */
    public synchronized Data fresh() {
        long now = 0;
        for (String name : new String[]{"titles.json", "people.json", "torrents.json", "releases.json",
                "intros.json", "accounts.json"}) {
            File file = new File(dir, name);
            now = now * 31 + (file.exists() ? file.lastModified() + file.length() : 7);
        }
        if (now == stamp) return this;
        stamp = now;
        titles = maps(read("titles.json"));
        people = maps(read("people.json"));
        torrents = Json.map(read("torrents.json"));
        releases = maps(read("releases.json"));
        intros = Json.map(read("intros.json"));
        accounts = Json.map(read("accounts.json"));
        return this;
    }

    private Object read(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try {
            return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException unreadable) {
            System.err.println("stubs: " + name + " is unreadable: " + unreadable);
            return null;
        }
    }

    private static List<Map<String, Object>> maps(Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).size() == 1)
            value = ((Map<?, ?>) value).values().iterator().next();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : Json.list(value)) if (item instanceof Map) out.add(Json.map(item));
        return out;
    }

    // ---- titles and people

    public Map<String, Object> title(String imdb) {
        for (Map<String, Object> title : titles) if (Json.str(title, "imdb").equals(imdb)) return title;
        return null;
    }

    public static boolean series(Map<String, Object> title) {
        return "series".equals(Json.str(title, "type"));
    }

    public Map<String, Object> person(String id) {
        for (Map<String, Object> person : people) if (Json.str(person, "id").equals(id)) return person;
        return null;
    }

    /** A cast or crew entry (an nm id or a name) as a name. */
    public String nameOf(String entry) {
        Map<String, Object> person = entry.matches("nm\\d+") ? person(entry) : null;
        return person == null ? entry : Json.str(person, "name");
    }

    public List<String> names(Map<String, Object> title, String role) {
        List<String> out = new ArrayList<>();
        for (String entry : Json.strings(title.get(role))) out.add(nameOf(entry));
        return out;
    }

    /** Whether the person (by id or name) is credited in the title's role list. */
    public boolean credited(Map<String, Object> person, Map<String, Object> title, String role) {
        String id = Json.str(person, "id"), name = fold(Json.str(person, "name"));
        for (String entry : Json.strings(title.get(role)))
            if (entry.equals(id) || fold(entry).equals(name)) return true;
        return false;
    }

    /** Titles by popularity (votes, then rating). */
    public static Comparator<Map<String, Object>> popular() {
        return Comparator.comparingLong((Map<String, Object> t) -> -Json.num(t, "votes", 0))
                .thenComparingDouble(t -> -Json.real(t, "rating", 0));
    }

    /** The titles most like this one: its own "similar" list, else those sharing most genres. */
    public List<Map<String, Object>> similar(Map<String, Object> title, int count) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<String> listed = Json.strings(title.get("similar"));
        if (!listed.isEmpty()) {
            for (String id : listed) {
                Map<String, Object> other = title(id);
                if (other != null && out.size() < count) out.add(other);
            }
            return out;
        }
        List<String> genres = Json.strings(title.get("genres"));
        List<Map<String, Object>> others = new ArrayList<>();
        for (Map<String, Object> other : titles) {
            if (other == title || shared(genres, other) == 0) continue;
            others.add(other);
        }
        String type = Json.str(title, "type");
        others.sort(Comparator.comparingInt((Map<String, Object> o) -> Json.str(o, "type").equals(type) ? 0 : 1)
                .thenComparingInt(o -> -shared(genres, o)).thenComparing(popular()));
        return others.subList(0, Math.min(count, others.size()));
    }

    private static int shared(List<String> genres, Map<String, Object> other) {
        int n = 0;
        for (String genre : Json.strings(other.get("genres"))) if (genres.contains(genre)) n++;
        return n;
    }

    public static String poster(String id) {
        return ART + "poster/medium/" + id + "/img";
    }

    public static String photo(String id) {
        return ART + "person/medium/" + id + "/img.jpg";
    }

    /** yyyy-MM-dd of a date or ISO time, or "". */
    public static String day(String value) {
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}.*") ? value.substring(0, 10) : "";
    }

    public static String iso(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.length() == 10 ? value + "T00:00:00.000Z" : value;
    }

    public static String today() {
        return java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
    }

    // ---- torrents

    /** One listed release and the torrents.json key it sits under. */
    public static final class Release {
        public final String key;
        public final Map<String, Object> item;

        Release(String key, Map<String, Object> item) {
            this.key = key;
            this.item = item;
        }

        public String name() { return Json.str(item, "name"); }
        public String hash() { return Json.str(item, "hash").toLowerCase(Locale.ROOT); }
        public long size() { return Json.num(item, "size", 0); }
        public long seeders() { return Json.num(item, "seeders", 0); }
        public String imdb() { return key.split(":")[0]; }

        public boolean on(String provider) {
            List<String> providers = Json.strings(item.containsKey("providers") ? item.get("providers") : item.get("provider"));
            return providers.isEmpty() || providers.contains(provider);
        }

        public boolean cached(String service) {
            List<String> services = Json.strings(item.get("cached"));
            return !item.containsKey("cached") || services.contains(service);
        }

        /** The torrent's files: listed, or one video named after the release. */
        public List<Map<String, Object>> files() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object file : Json.list(item.get("files"))) out.add(Json.map(file));
            if (out.isEmpty()) out.add(Json.obj("name", name() + ".mkv", "size", size()));
            return out;
        }
    }

    public List<Release> releases(String key) {
        List<Release> out = new ArrayList<>();
        for (Object item : Json.list(torrents.get(key))) out.add(new Release(key, Json.map(item)));
        return out;
    }

    public List<Release> allReleases() {
        List<Release> out = new ArrayList<>();
        for (String key : torrents.keySet()) out.addAll(releases(key));
        return out;
    }

    public Release byHash(String hash) {
        for (Release release : allReleases()) if (release.hash().equalsIgnoreCase(hash)) return release;
        return null;
    }

    /** Releases listed on a provider whose name holds every word of the query. */
    public List<Release> search(String provider, String query) {
        List<String> words = words(query);
        List<Release> out = new ArrayList<>();
        for (Release release : allReleases()) {
            if (!release.on(provider)) continue;
            List<String> name = words(release.name());
            if (!words.isEmpty() && name.containsAll(words)) out.add(release);
        }
        out.sort(Comparator.comparingLong(r -> -r.seeders()));
        return out;
    }

    // ---- text

    /** Lower case without accents, with everything but letters and digits as single spaces. */
    public static String fold(String text) {
        String plain = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String word : fold(text).split(" ")) if (!word.isEmpty()) out.add(word);
        return out;
    }

    /** A size as the index sites print it, e.g. "4.20 GB". */
    public static String size(long bytes) {
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.2f GB", bytes / (double) (1L << 30));
        return String.format(Locale.US, "%.2f MB", bytes / (double) (1L << 20));
    }
}
