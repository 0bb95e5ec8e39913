// Replaces IMDb's GraphQL endpoint (graphql.imdb.com) for the queries the app sends: titles,
// title search by alias, names search, person, trailer (primaryVideos) and more-like-this.
package app.dalnevia.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POSTed GraphQL text from a fresh Data snapshot. It matches the query against fixed
 * regular expressions in a set order: person, names search, trailer, more-like-this, titles, then
 * any number of aliased title searches. It then builds the JSON from the stored titles and people.
 * Unlike a real GraphQL server, it never parses the query or honours its selection sets: node
 * always returns the same full field set. A query whose text differs in spacing from these
 * patterns gets a 400.
 */
public final class ImdbGraph implements Http.Site {
    private static final String QUOTED = "(\"(?:[^\"\\\\]|\\\\.)*\")";
    private static final Pattern PERSON = Pattern.compile("\\bname\\(id: (\"nm\\d+\")\\)");
    private static final Pattern NAMES = Pattern.compile("mainSearch\\(first: (\\d+), options: \\{ searchTerm: " + QUOTED + ", type: NAME");
    private static final Pattern TITLE_SEARCH = Pattern.compile("(a\\d+): mainSearch\\(first: (\\d+), options: \\{searchTerm: "
            + QUOTED + ", type: TITLE, titleSearchOptions: \\{type: \\[(TV|MOVIE)\\]");
    private static final Pattern SIMILAR = Pattern.compile("titles\\(ids: \\[([^\\]]*)\\]\\) \\{ id moreLikeThisTitles\\(first: (\\d+)\\)");
    private static final Pattern TITLES = Pattern.compile("titles\\(ids: \\[([^\\]]*)\\]\\)");
    private static final Pattern TRAILER = Pattern.compile("\\btitle\\(id: \"(tt\\d+)\"\\) \\{ primaryVideos");

    private final Data store;

    public ImdbGraph(Data store) {
        this.store = store;
    }

    @Override
    public Http.Res handle(Http.Req req) {
        if (!req.method.equals("POST")) return Http.json(405, Json.obj("errors", List.of(Json.obj("message", "POST only"))));
        Data data = store.fresh();
        String query = Json.str(req.json(), "query");
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher m;
        if ((m = PERSON.matcher(query)).find()) {
            out.put("name", person(data, (String) Json.parse(m.group(1))));
        } else if ((m = NAMES.matcher(query)).find()) {
            out.put("mainSearch", names(data, (String) Json.parse(m.group(2)), Integer.parseInt(m.group(1))));
        } else if ((m = TRAILER.matcher(query)).find()) {
            Map<String, Object> title = data.title(m.group(1));
            out.put("title", title == null ? null : Json.obj("primaryVideos", videos(title)));
        } else if ((m = SIMILAR.matcher(query)).find()) {
            List<Object> titles = new ArrayList<>();
            for (Map<String, Object> title : titles(data, m.group(1))) {
                List<Object> edges = new ArrayList<>();
                for (Map<String, Object> other : data.similar(title, Integer.parseInt(m.group(2))))
                    edges.add(Json.obj("node", node(data, other)));
                titles.add(Json.obj("id", Json.str(title, "imdb"), "moreLikeThisTitles", Json.obj("edges", edges)));
            }
            out.put("titles", titles);
        } else if ((m = TITLES.matcher(query)).find()) {
            List<Object> titles = new ArrayList<>();
            for (Map<String, Object> title : titles(data, m.group(1))) titles.add(node(data, title));
            out.put("titles", titles);
        } else {
            boolean any = false;
            m = TITLE_SEARCH.matcher(query);
            while (m.find()) {
                any = true;
                out.put(m.group(1), titleSearch(data, (String) Json.parse(m.group(3)), m.group(4).equals("TV"),
                        Integer.parseInt(m.group(2))));
            }
            if (!any) return Http.json(400, Json.obj("errors", List.of(Json.obj("message", "unsupported query"))));
        }
        return Http.json(Json.obj("data", out));
    }

    private static List<Map<String, Object>> titles(Data data, String ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids.replace("\"", "").split(",")) {
            Map<String, Object> title = data.title(id.trim());
            if (title != null) out.add(title);
        }
        return out;
    }

    /** A title with every field the app's queries ask for. */
    private static Map<String, Object> node(Data data, Map<String, Object> title) {
        String id = Json.str(title, "imdb");
        boolean series = Data.series(title);
        List<Object> genres = new ArrayList<>();
        for (String genre : Json.strings(title.get("genres"))) genres.add(Json.obj("genre", Json.obj("text", genre)));
        String released = Data.day(Json.str(title, "released"));
        List<Object> dates = new ArrayList<>();
        if (!released.isEmpty()) dates.add(Json.obj("node", date(released, List.of())));
        String streaming = Data.day(Json.str(title, "streaming"));
        if (!streaming.isEmpty())
            dates.add(Json.obj("node", date(streaming, List.of(Json.obj("text", "internet")))));
        String name = Json.str(title, "name");
        Map<String, Object> node = Json.obj("id", id, "titleText", Json.obj("text", name),
                "originalTitleText", Json.obj("text", title.containsKey("original") ? Json.str(title, "original") : name),
                "releaseYear", Json.obj("year", Json.num(title, "year", 0)),
                "titleType", Json.obj("id", series ? "tvSeries" : "movie", "canHaveEpisodes", series),
                "ratingsSummary", Json.obj("aggregateRating", title.containsKey("rating") ? Json.real(title, "rating", 0) : null,
                        "voteCount", Json.num(title, "votes", 0)),
                "primaryImage", Json.obj("url", Data.poster(id) + ".jpg"),
                "releaseDate", released.isEmpty() ? null : date(released, null),
                "productionStatus", Json.obj("currentProductionStage", Json.obj("id",
                        !released.isEmpty() && released.compareTo(Data.today()) <= 0 ? "released" : "post-production")),
                "releaseDates", Json.obj("edges", dates),
                "titleGenres", Json.obj("genres", genres));
        node.put("metacritic", title.containsKey("metascore")
                ? Json.obj("metascore", Json.obj("score", Json.num(title, "metascore", 0))) : null);
        node.put("certificate", title.containsKey("certificate") ? Json.obj("rating", Json.str(title, "certificate")) : null);
        return node;
    }

    private static Map<String, Object> date(String day, List<Object> attributes) {
        Map<String, Object> out = Json.obj("year", Integer.parseInt(day.substring(0, 4)),
                "month", Integer.parseInt(day.substring(5, 7)), "day", Integer.parseInt(day.substring(8, 10)));
        if (attributes != null) out.put("attributes", attributes);
        return out;
    }

    private static Map<String, Object> titleSearch(Data data, String term, boolean tv, int first) {
        List<String> words = Data.words(term);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> title : data.titles) {
            if (Data.series(title) != tv) continue;
            List<String> name = Data.words(Json.str(title, "name"));
            if (!words.isEmpty() && name.containsAll(words)) found.add(title);
        }
        found.sort(Data.popular());
        List<Object> edges = new ArrayList<>();
        for (Map<String, Object> title : found.subList(0, Math.min(first, found.size())))
            edges.add(Json.obj("node", Json.obj("entity", node(data, title))));
        return Json.obj("edges", edges);
    }

    private static Map<String, Object> names(Data data, String term, int first) {
        List<String> words = Data.words(term);
        List<Object> edges = new ArrayList<>();
        for (Map<String, Object> person : data.people) {
            if (edges.size() >= first) break;
            List<String> name = Data.words(Json.str(person, "name"));
            boolean all = !words.isEmpty();
            for (String word : words) {
                boolean any = false;
                for (String part : name) any |= part.startsWith(word);
                all &= any;
            }
            if (!all) continue;
            Map<String, Object> entity = personCore(person);
            List<Object> known = new ArrayList<>();
            for (Map<String, Object> title : credits(data, person, null))
                if (known.isEmpty()) known.add(Json.obj("node", Json.obj("title", Json.obj("titleText",
                        Json.obj("text", Json.str(title, "name"))))));
            entity.put("knownFor", Json.obj("edges", known));
            edges.add(Json.obj("node", Json.obj("entity", entity)));
        }
        return Json.obj("edges", edges);
    }

    private static Map<String, Object> personCore(Map<String, Object> person) {
        String id = Json.str(person, "id");
        List<Object> jobs = new ArrayList<>();
        for (String job : Json.strings(person.get("professions"))) jobs.add(Json.obj("category", Json.obj("text", job)));
        return Json.obj("id", id, "nameText", Json.obj("text", Json.str(person, "name")),
                "primaryImage", Json.obj("url", Data.photo(id)), "primaryProfessions", jobs);
    }

    /** The person's titles in a role ("cast", "director", or null for either), most voted first. */
    private static List<Map<String, Object>> credits(Data data, Map<String, Object> person, String role) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> title : data.titles)
            if ((role == null || role.equals("cast")) && data.credited(person, title, "cast")
                    || (role == null || role.equals("director")) && data.credited(person, title, "director"))
                out.add(title);
        out.sort(Data.popular());
        return out;
    }

    private static Map<String, Object> person(Data data, String id) {
        Map<String, Object> person = data.person(id);
        if (person == null) return null;
        Map<String, Object> out = personCore(person);
        List<Object> known = new ArrayList<>();
        for (Map<String, Object> title : credits(data, person, null))
            if (known.size() < 8) known.add(Json.obj("node", Json.obj("title", node(data, title))));
        out.put("knownFor", Json.obj("edges", known));
        boolean actress = Json.strings(person.get("professions")).contains("Actress");
        List<Object> edges = new ArrayList<>();
        for (Map<String, Object> title : credits(data, person, "cast"))
            edges.add(Json.obj("node", Json.obj("category", Json.obj("id", actress ? "actress" : "actor"),
                    "title", node(data, title))));
        for (Map<String, Object> title : credits(data, person, "director"))
            edges.add(Json.obj("node", Json.obj("category", Json.obj("id", "director"), "title", node(data, title))));
        out.put("credits", Json.obj("edges", edges));
        return out;
    }

    /**
     * Each title not marked trailer false gets exactly one trailer, with a fixed 150-second
     * runtime, served from Media.HOST. The real service lists a title's actual videos instead.
     */
    private static Map<String, Object> videos(Map<String, Object> title) {
        List<Object> edges = new ArrayList<>();
        if (!Boolean.FALSE.equals(title.get("trailer"))) {
            String id = Json.str(title, "imdb");
            edges.add(Json.obj("node", Json.obj("name", Json.obj("value", Json.str(title, "name") + " Trailer"),
                    "contentType", Json.obj("id", "amzn1.imdb.video.contenttype.trailer"),
                    "runtime", Json.obj("value", 150),
                    "playbackURLs", List.of(Json.obj("url", "https://" + Media.HOST + "/trailer/" + id + "/150s/trailer.wav",
                            "videoMimeType", "MP4", "videoDefinition", "DEF_1080p")))));
        }
        return Json.obj("edges", edges);
    }
}
