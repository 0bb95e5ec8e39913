// Replaces the catalog and title server (v3-cinemeta.strem.io, its backup cinemeta-live.strem.io)
// and IMDb's suggestion server (v3.sg.media-imdb.com), computing every answer from titles.json.
package app.dalnevia.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Catalog implements Http.Site {
    private final Data store;

    public Catalog(Data store) {
        this.store = store;
    }

    @Override
    public Http.Res handle(Http.Req req) {
        Data data = store.fresh();
        String path = req.path;
        if (req.host.equals("v3.sg.media-imdb.com")) return suggestion(data, path);
        if (!path.endsWith(".json")) return Http.notFound();
        String[] parts = path.substring(1, path.length() - 5).split("/");
        if (parts.length == 3 && parts[0].equals("meta")) return meta(data, parts[1], parts[2]);
        if (parts.length >= 3 && parts[0].equals("catalog")) return catalog(data, parts[1], parts[2],
                parts.length > 3 ? parts[3] : "");
        return Http.notFound();
    }

    // catalog/<type>/<sort>[/genre=..&skip=..|search=..].json
    private Http.Res catalog(Data data, String type, String sort, String extras) {
        String genre = "", search = "";
        int skip = 0;
        for (String pair : extras.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = Http.decodePath(pair.substring(eq + 1));
            switch (key) {
                case "genre" -> genre = value;
                case "search" -> search = value;
                case "skip" -> skip = value.matches("\\d{1,6}") ? Integer.parseInt(value) : 0;
                default -> { }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> title : data.titles) {
            if (!Json.str(title, "type").equals(type)) continue;
            boolean yearRow = sort.equals("year") && genre.matches("\\d{4}");
            if (yearRow && !Json.str(title, "year").equals(genre)) continue;
            if (!yearRow && !genre.isEmpty() && !Json.strings(title.get("genres")).contains(genre)) continue;
            if (!search.isEmpty() && !matches(data, title, search)) continue;
            rows.add(title);
        }
        Comparator<Map<String, Object>> order = switch (sort) {
            case "year" -> Comparator.comparing((Map<String, Object> t) -> Json.str(t, "released")).reversed()
                    .thenComparing(Data.popular());
            case "imdbRating" -> Comparator.comparingDouble((Map<String, Object> t) -> -Json.real(t, "rating", 0))
                    .thenComparing(Data.popular());
            default -> Data.popular();
        };
        rows.sort(order);
        int page = Integer.getInteger("stubs.pageSize", 50);
        List<Object> metas = new ArrayList<>();
        for (int i = skip; i < rows.size() && metas.size() < page; i++) metas.add(card(data, rows.get(i)));
        return Http.json(Json.obj("metas", metas));
    }

    /** A search finds titles by their name or by the name of someone in them. */
    private static boolean matches(Data data, Map<String, Object> title, String query) {
        String folded = Data.fold(query);
        if (folded.isEmpty()) return false;
        if ((" " + Data.fold(Json.str(title, "name")) + " ").contains(" " + folded)) return true;
        for (String role : new String[]{"cast", "director"})
            for (String name : data.names(title, role)) if (Data.fold(name).equals(folded)) return true;
        return false;
    }

    private static Map<String, Object> card(Data data, Map<String, Object> title) {
        String id = Json.str(title, "imdb");
        boolean series = Data.series(title);
        String year = Json.str(title, "year");
        String releaseInfo = series ? year + "-" + Json.str(title, "endYear") : year;
        List<String> cast = data.names(title, "cast");
        return Json.obj("id", id, "imdb_id", id, "type", Json.str(title, "type"), "name", Json.str(title, "name"),
                "poster", Data.poster(id), "background", Data.ART + "background/medium/" + id + "/img",
                "logo", Data.ART + "logo/medium/" + id + "/img", "releaseInfo", releaseInfo, "year", year,
                "released", Data.iso(Json.str(title, "released")),
                "imdbRating", title.containsKey("rating") ? String.format(java.util.Locale.US, "%.1f",
                        Json.real(title, "rating", 0)) : null,
                "genres", Json.strings(title.get("genres")), "genre", Json.strings(title.get("genres")),
                "runtime", title.containsKey("runtime") ? Json.num(title, "runtime", 0) + " min" : null,
                "description", Json.str(title, "description"),
                "cast", cast.subList(0, Math.min(4, cast.size())), "director", data.names(title, "director"));
    }

    // meta/<type>/<tt>.json
    private Http.Res meta(Data data, String type, String id) {
        Map<String, Object> title = data.title(id);
        if (title == null || !Json.str(title, "type").equals(type)) return Http.json(404, Json.obj("err", "not found"));
        Map<String, Object> meta = card(data, title);
        meta.put("cast", data.names(title, "cast"));
        meta.put("writer", data.names(title, "writer"));
        for (String key : new String[]{"awards", "country", "status"})
            if (title.containsKey(key)) meta.put(key, Json.str(title, key));
        if (Data.series(title)) {
            List<Object> videos = new ArrayList<>();
            for (Object item : Json.list(title.get("episodes"))) {
                Map<String, Object> episode = Json.map(item);
                String s = Json.str(episode, "season"), e = Json.str(episode, "episode");
                videos.add(Json.obj("id", id + ":" + s + ":" + e, "season", Json.num(episode, "season", 0),
                        "episode", Json.num(episode, "episode", 0), "number", Json.num(episode, "episode", 0),
                        "name", Json.str(episode, "name"), "title", Json.str(episode, "name"),
                        "released", Data.iso(Json.str(episode, "released")),
                        "firstAired", Data.iso(Json.str(episode, "released")),
                        "overview", Json.str(episode, "overview"),
                        "thumbnail", Data.ART + "still/medium/" + id + ":" + s + ":" + e + "/img",
                        "runtime", episode.containsKey("runtime") ? Json.num(episode, "runtime", 0) + " min" : null));
            }
            meta.put("videos", videos);
        }
        return Http.json(Json.obj("meta", meta));
    }

    // suggestion/<c>/<q>.json: titles and people whose name words start with the query's words
    private Http.Res suggestion(Data data, String path) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("suggestion") || !parts[3].endsWith(".json")) return Http.notFound();
        String query = Http.decodePath(parts[3].substring(0, parts[3].length() - 5));
        List<String> words = Data.words(query);
        List<Object> found = new ArrayList<>();
        if (words.isEmpty()) return Http.json(Json.obj("d", found, "q", query, "v", 1));
        List<Map<String, Object>> titles = new ArrayList<>();
        for (Map<String, Object> title : data.titles)
            if (prefixes(words, Json.str(title, "name"))) titles.add(title);
        titles.sort(Data.popular());
        for (Map<String, Object> title : titles.subList(0, Math.min(8, titles.size()))) {
            String id = Json.str(title, "imdb");
            List<String> cast = data.names(title, "cast");
            boolean series = Data.series(title);
            found.add(Json.obj("id", id, "l", Json.str(title, "name"), "q", series ? "TV series" : "feature",
                    "qid", series ? "tvSeries" : "movie", "y", Json.num(title, "year", 0),
                    "s", String.join(", ", cast.subList(0, Math.min(2, cast.size()))),
                    "i", Json.obj("imageUrl", Data.poster(id) + ".jpg", "width", 400, "height", 600)));
        }
        for (Map<String, Object> person : data.people) {
            if (!prefixes(words, Json.str(person, "name"))) continue;
            String id = Json.str(person, "id");
            List<String> jobs = Json.strings(person.get("professions"));
            String known = "";
            for (Map<String, Object> title : data.titles)
                if (data.credited(person, title, "cast") || data.credited(person, title, "director")) {
                    known = Json.str(title, "name") + " (" + Json.str(title, "year") + ")";
                    break;
                }
            String about = (jobs.isEmpty() ? "" : jobs.get(0)) + (known.isEmpty() ? "" : (jobs.isEmpty() ? "" : ", ") + known);
            found.add(Json.obj("id", id, "l", Json.str(person, "name"), "s", about,
                    "i", Json.obj("imageUrl", Data.photo(id), "width", 400, "height", 600)));
        }
        return Http.json(Json.obj("d", found, "q", query, "v", 1));
    }

    private static boolean prefixes(List<String> words, String name) {
        List<String> parts = Data.words(name);
        for (String word : words) {
            boolean any = false;
            for (String part : parts) any |= part.startsWith(word);
            if (!any) return false;
        }
        return true;
    }
}
