// Replaces the torrent indexes the app searches: torrentio.strem.fun (stream lists), eztvx.to
// (api/get-torrents), and the sites Scrapers reads: apibay.org, YTS (movies-api.accel.li, yts.lt),
// knaben.org, kick4ss.com, bitsearch.eu, www.limetorrents.fun, www.torrentdownload.info and nyaa.si,
// each answering from torrents.json in the form its parser reads.
package app.dalnevia.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes each request by host name to a builder that reads releases from a fresh Data snapshot.
 * The builder renders them as JSON or minimal HTML in the shape that site's parser expects, and
 * unknown hosts or paths get 404. The HTML searches are cut into pages of 25, and a missing or
 * non-numeric page number counts as page 1. The real sites report live leecher counts and
 * per-release upload dates, but these answers always give zero leechers and one fixed added date
 * or age.
 */
public final class Indexes implements Http.Site {
    private static final int PAGE = 25;
    private static final String TRACKER = "&tr=udp%3A%2F%2Ftracker.example%3A1337%2Fannounce";

    private final Data store;

    public Indexes(Data store) {
        this.store = store;
    }

    @Override
    public Http.Res handle(Http.Req req) {
        Data data = store.fresh();
        String path = req.path;
        switch (req.host) {
            case "torrentio.strem.fun" -> { return torrentio(data, path); }
            case "eztvx.to" -> { return path.equals("/api/get-torrents") ? eztv(data, req.param("imdb_id")) : Http.notFound(); }
            case "apibay.org" -> { return path.equals("/q.php") ? apibay(data.search("piratebay", req.param("q"))) : Http.notFound(); }
            case "movies-api.accel.li", "yts.lt" -> {
                return path.equals("/api/v2/list_movies.json") ? yts(data, req.param("query_term")) : Http.notFound();
            }
            case "knaben.org" -> {
                // /search/<q>/<category>/<page>/seeders
                String[] parts = path.split("/");
                if (parts.length < 5 || !parts[1].equals("search")) return Http.notFound();
                return Http.html(knaben(page(data.search("knaben", Http.decodePath(parts[2])), parts[4])));
            }
            case "kick4ss.com" -> {
                // /usearch/<q> category:<kind>/[<page>/]
                String[] parts = path.split("/");
                if (parts.length < 3 || !parts[1].equals("usearch")) return Http.notFound();
                String query = Http.decodePath(parts[2]).replaceAll("\\s*category:\\w+$", "");
                return Http.html(kickass(page(data.search("kickass2", query), parts.length > 3 ? parts[3] : "1")));
            }
            case "bitsearch.eu" -> {
                return path.equals("/search") ? Http.html(bitsearch(page(data.search("bitsearch", req.param("q")),
                        req.param("page")))) : Http.notFound();
            }
            case "www.limetorrents.fun" -> {
                // /search/<movies|tv>/<words-with-dashes>/<page>/
                String[] parts = path.split("/");
                if (parts.length < 5 || !parts[1].equals("search")) return Http.notFound();
                String query = Http.decodePath(parts[3]).replace('-', ' ');
                return Http.html(limetorrents(page(data.search("limetorrents", query), parts[4])));
            }
            case "www.torrentdownload.info" -> {
                return path.equals("/search") ? Http.html(torrentdownload(page(data.search("torrentdownload",
                        req.param("q")), req.param("p")))) : Http.notFound();
            }
            case "nyaa.si" -> { return path.equals("/") ? Http.html(nyaa(page(data.search("nyaa", req.param("q")), "1"))) : Http.notFound(); }
            default -> { return Http.notFound(); }
        }
    }

    private static List<Data.Release> page(List<Data.Release> all, String number) {
        int page = number == null || !number.matches("\\d+") ? 1 : Math.max(1, Integer.parseInt(number));
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    private static String magnet(Data.Release release) {
        return "magnet:?xt=urn:btih:" + release.hash() + "&dn=" + java.net.URLEncoder.encode(release.name(),
                java.nio.charset.StandardCharsets.UTF_8) + TRACKER;
    }

    private static String quality(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("2160p") || lower.contains("4k") ? "2160p" : lower.contains("1080p") ? "1080p"
                : lower.contains("720p") ? "720p" : "480p";
    }

    private static String label(Data.Release release) {
        List<String> providers = Json.strings(release.item.get("providers"));
        for (String provider : providers) if (!provider.equals("torrentio")) return provider;
        return "index";
    }

    // stream/movie/<tt>.json, stream/series/<tt>:<s>:<e>.json (episode releases, then season packs)
    private Http.Res torrentio(Data data, String path) {
        String decoded = Http.decodePath(path);
        if (!decoded.startsWith("/stream/") || !decoded.endsWith(".json")) return Http.notFound();
        String[] parts = decoded.substring(8, decoded.length() - 5).split("/");
        if (parts.length != 2) return Http.notFound();
        List<Data.Release> found = new ArrayList<>(data.releases(parts[1]));
        String[] id = parts[1].split(":");
        if (parts[0].equals("series") && id.length == 3) found.addAll(data.releases(id[0] + ":" + id[1]));
        List<Object> streams = new ArrayList<>();
        for (Data.Release release : found) {
            if (!release.on("torrentio")) continue;
            String resolution = quality(release.name());
            Map<String, Object> stream = Json.obj("name", "Torrentio\n" + (resolution.equals("2160p") ? "4k" : resolution),
                    "title", release.name() + "\n👤 " + release.seeders() + " 💾 " + Data.size(release.size())
                            + " ⚙️ " + label(release),
                    "infoHash", release.hash(),
                    "behaviorHints", Json.obj("bingeGroup", "torrentio|" + resolution));
            if (release.key.split(":").length == 2) stream.put("fileIdx", 0);
            streams.add(stream);
        }
        return Http.json(Json.obj("streams", streams));
    }

    // api/get-torrents?imdb_id=<digits>
    private Http.Res eztv(Data data, String digits) {
        List<Object> torrents = new ArrayList<>();
        for (Data.Release release : data.allReleases()) {
            String[] key = release.key.split(":");
            if (key.length < 2 || !key[0].equals("tt" + digits) || !release.on("eztv")) continue;
            torrents.add(Json.obj("id", Math.abs(release.hash().hashCode()), "hash", release.hash(),
                    "filename", release.name() + ".mkv", "title", release.name().replace('.', ' ') + " EZTV",
                    "magnet_url", magnet(release), "imdb_id", digits, "season", key[1],
                    "episode", key.length > 2 ? key[2] : "0", "seeds", release.seeders(), "peers", 0,
                    "size_bytes", String.valueOf(release.size())));
        }
        return Http.json(Json.obj("imdb_id", digits, "torrents_count", torrents.size(), "limit", 100, "page", 1,
                "torrents", torrents));
    }

    private static Http.Res apibay(List<Data.Release> found) {
        List<Object> out = new ArrayList<>();
        for (Data.Release release : found)
            out.add(Json.obj("id", String.valueOf(Math.abs(release.hash().hashCode())), "name", release.name(),
                    "info_hash", release.hash().toUpperCase(Locale.ROOT), "leechers", "0",
                    "seeders", String.valueOf(release.seeders()), "num_files", String.valueOf(release.files().size()),
                    "size", String.valueOf(release.size()), "username", "stub", "added", "1700000000",
                    "status", "member", "category", "207", "imdb", release.imdb()));
        if (out.isEmpty())
            out.add(Json.obj("id", "0", "name", "No results returned", "info_hash", "0000000000000000000000000000000000000000",
                    "leechers", "0", "seeders", "0", "num_files", "0", "size", "0", "username", "", "added", "0",
                    "status", "member", "category", "0", "imdb", ""));
        return Http.json(out);
    }

    // list_movies.json?query_term=<tt>: the movie and its YTS-listed releases
    private Http.Res yts(Data data, String imdb) {
        Map<String, Object> title = data.title(imdb);
        List<Object> torrents = new ArrayList<>();
        for (Data.Release release : data.releases(imdb)) {
            if (!release.on("ytsmx")) continue;
            String lower = release.name().toLowerCase(Locale.ROOT);
            torrents.add(Json.obj("hash", release.hash().toUpperCase(Locale.ROOT), "quality", quality(release.name()),
                    "type", lower.contains("bluray") || lower.contains("blu-ray") ? "bluray" : "web",
                    "seeds", release.seeders(), "peers", 0, "size", Data.size(release.size()),
                    "size_bytes", release.size()));
        }
        if (title == null || torrents.isEmpty())
            return Http.json(Json.obj("status", "ok", "status_message", "Query was successful",
                    "data", Json.obj("movie_count", 0, "limit", 20, "page_number", 1)));
        String name = Json.str(title, "name"), year = Json.str(title, "year");
        return Http.json(Json.obj("status", "ok", "status_message", "Query was successful", "data", Json.obj(
                "movie_count", 1, "limit", 20, "page_number", 1, "movies", List.of(Json.obj(
                        "id", Math.abs(imdb.hashCode()), "imdb_code", imdb, "title", name,
                        "title_long", name + " (" + year + ")", "year", Json.num(title, "year", 0),
                        "rating", Json.real(title, "rating", 0), "torrents", torrents)))));
    }

    private static String knaben(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"table\"><tbody>\n");
        for (Data.Release release : found)
            html.append("<tr class=\"text-nowrap border-start\"><td>Movies</td><td><a href=\"")
                    .append(Http.escape(magnet(release))).append("\" title=\"").append(Http.escape(release.name()))
                    .append("\">").append(Http.escape(release.name())).append("</a></td><td>")
                    .append(Data.size(release.size())).append("</td><td>2024-01-01</td><td>")
                    .append(release.seeders()).append("</td><td>0</td></tr>\n");
        return html.append("</tbody></table></body></html>").toString();
    }

    private static String kickass(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"data\">\n");
        for (Data.Release release : found)
            html.append("<tr id=\"torrent_latest_torrents\"><td><a href=\"").append(Http.escape(magnet(release)))
                    .append("\">").append(Http.escape(release.name())).append("</a></td><td>")
                    .append(Data.size(release.size())).append("</td><td>1</td><td>").append(release.seeders())
                    .append("</td><td>0</td></tr>\n");
        return html.append("</table></body></html>").toString();
    }

    private static String bitsearch(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body>\n");
        for (Data.Release release : found)
            html.append("<div class=\"torrent-result-card\"><h3>").append(Http.escape(release.name()))
                    .append("</h3><div><i class=\"fa-download\"></i> <span>").append(Data.size(release.size()))
                    .append("</span></div><div><span class=\"font-medium\">").append(release.seeders())
                    .append("</span> <span>seeders</span></div><a href=\"").append(Http.escape(magnet(release)))
                    .append("\">Magnet</a></div>\n");
        return html.append("</body></html>").toString();
    }

    private static String limetorrents(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"table2\">"
                + "<tr><th>Torrent Name</th><th>Added</th><th>Size</th><th>Seed</th></tr>\n");
        for (Data.Release release : found) {
            String page = "/" + release.name().replaceAll("[^A-Za-z0-9]+", "-") + "-torrent-"
                    + Math.abs(release.hash().hashCode()) + ".html";
            html.append("<tr><td><div class=\"tt-name\"><a href=\"https://www.limetorrents.fun/torrent/")
                    .append(release.hash().toUpperCase(Locale.ROOT)).append(".torrent\" class=\"csprite_dl14\"></a><a href=\"")
                    .append(page).append("\">").append(Http.escape(release.name()))
                    .append("</a></div></td><td class=\"tdnormal\">1 day ago</td><td class=\"tdnormal\">")
                    .append(Data.size(release.size())).append("</td><td class=\"tdseed\">").append(release.seeders())
                    .append("</td><td class=\"tdleech\">0</td></tr>\n");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String torrentdownload(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"table2\">"
                + "<tr><th>Torrent Name</th><th>Added</th><th>Size</th><th>Seeds</th></tr>\n");
        for (Data.Release release : found)
            html.append("<tr><td class=\"tdleft\"><div class=\"tt-name\"><a href=\"/")
                    .append(release.hash().toUpperCase(Locale.ROOT)).append('/')
                    .append(java.net.URLEncoder.encode(release.name(), java.nio.charset.StandardCharsets.UTF_8))
                    .append("\">").append(Http.escape(release.name())).append("</a></div></td><td>1 day ago</td><td>")
                    .append(Data.size(release.size())).append("</td><td>").append(release.seeders())
                    .append("</td></tr>\n");
        return html.append("</table></body></html>").toString();
    }

    private static String nyaa(List<Data.Release> found) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"torrent-list\"><thead>"
                + "<tr><th>Name</th><th>Size</th></tr></thead><tbody>\n");
        for (Data.Release release : found)
            html.append("<tr class=\"default\"><td>Anime</td><td colspan=\"2\"><a href=\"/view/1\">")
                    .append(Http.escape(release.name())).append("</a></td><td class=\"text-center\"><a href=\"")
                    .append(Http.escape(magnet(release))).append("\"><i class=\"fa fa-magnet\"></i></a></td>")
                    .append("<td class=\"text-center\">").append(Data.size(release.size()).replace("GB", "GiB")
                            .replace("MB", "MiB")).append("</td><td class=\"text-center\" data-timestamp=\"1700000000\">2024-01-01</td>")
                    .append("<td class=\"text-center\">").append(release.seeders()).append("</td>")
                    .append("<td class=\"text-center\">0</td></tr>\n");
        return html.append("</tbody></table></body></html>").toString();
    }
}
