// Replaces the lookup services around a title: xREL's release search (api.xrel.to), IntroDB's
// segments (api.introdb.app), the similar-titles server (similar.example) and the score site's
// listing pages (www.rottentomatoes.com), answering from titles.json, releases.json and intros.json.
package app.dalnevia.stubs;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Lookups implements Http.Site {
    private final Data store;

    public Lookups(Data store) {
        this.store = store;
    }

    @Override
    public Http.Res handle(Http.Req req) {
        Data data = store.fresh();
        return switch (req.host) {
            case "api.xrel.to" -> req.path.equals("/v2/search/releases.json") ? xrel(data, req) : Http.notFound();
            case "api.introdb.app" -> req.path.equals("/segments") ? intro(data, req) : Http.notFound();
            case "similar.example" -> similar(data, req);
            default -> scores(data, req.path);
        };
    }

    // search/releases.json?limit=&q=<title year>: listed releases whose dirname holds every word
    private static Http.Res xrel(Data data, Http.Req req) {
        List<String> words = Data.words(req.param("q"));
        int limit = req.param("limit").matches("\\d+") ? Integer.parseInt(req.param("limit")) : 25;
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> release : data.releases) {
            String dirname = Json.str(release, "dirname");
            if (results.size() >= limit || words.isEmpty() || !Data.words(dirname).containsAll(words)) continue;
            results.add(Json.obj("id", Integer.toHexString(dirname.hashCode()), "dirname", dirname,
                    "time", Json.num(release, "time", 1700000000), "video_type", Json.str(release, "video_type"),
                    "group_name", dirname.contains("-") ? dirname.substring(dirname.lastIndexOf('-') + 1) : "",
                    "link_href", "https://www.xrel.to/release/" + Integer.toHexString(dirname.hashCode()) + ".html"));
        }
        return Http.json(Json.obj("total", results.size(), "pagination", Json.obj("current_page", 1, "per_page", limit,
                "total_pages", 1), "results", results));
    }

    // segments?imdb_id=&season=&episode= | &is_movie=true
    private static Http.Res intro(Data data, Http.Req req) {
        String key = req.param("imdb_id") + (req.param("season").isEmpty() ? ""
                : ":" + req.param("season") + ":" + req.param("episode"));
        Map<String, Object> found = Json.map(data.intros.get(key));
        if (found.isEmpty()) return Http.json(404, Json.obj("error", "no segments"));
        Map<String, Object> out = new LinkedHashMap<>(found);
        out.put("imdb_id", req.param("imdb_id"));
        return Http.json(out);
    }

    // v1/tmdb?ids=<type>:<tt>,…   v1/score?imdb=<tt>   v1/?purge=1
    private static Http.Res similar(Data data, Http.Req req) {
        switch (req.path) {
            case "/v1/tmdb" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                for (String pair : req.param("ids").split(",")) {
                    String id = pair.substring(pair.indexOf(':') + 1);
                    Map<String, Object> title = data.title(id);
                    if (title == null) continue;
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> other : data.similar(title, 20)) {
                        String imdb = Json.str(other, "imdb"), type = Json.str(other, "type");
                        list.add(Json.obj("id", type + ":" + imdb, "imdb", imdb, "type", type,
                                "title", Json.str(other, "name"), "year", Json.str(other, "year"),
                                "rating", Json.real(other, "rating", 0), "poster", Data.poster(imdb),
                                "genres", Json.strings(other.get("genres"))));
                    }
                    out.put(id, list);
                }
                return Http.json(out);
            }
            case "/v1/score" -> {
                Map<String, Object> title = data.title(req.param("imdb"));
                Map<String, Object> out = new LinkedHashMap<>();
                if (title != null && title.containsKey("critics")) out.put("critics", Json.num(title, "critics", -1));
                if (title != null && title.containsKey("audience")) out.put("audience", Json.num(title, "audience", -1));
                return Http.json(out);
            }
            case "/v1/", "/v1" -> { return Http.json(Json.obj("ok", true)); }
            default -> { return Http.notFound(); }
        }
    }

    // browse/<movies_at_home|tv_series_browse>/<critics:certified_fresh|audience:verified_hot>~sort:popular
    private static Http.Res scores(Data data, String rawPath) {
        String path = Http.decodePath(rawPath);
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("browse")) return Http.notFound();
        boolean series = parts[2].equals("tv_series_browse");
        boolean audience = parts[3].startsWith("audience:verified_hot");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> title : data.titles) {
            if (Data.series(title) != series) continue;
            if (audience ? Json.num(title, "audience", -1) >= 90 : Json.num(title, "critics", -1) >= 75) rows.add(title);
        }
        rows.sort(Data.popular());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><div class=\"discovery-tiles\">\n");
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
        for (Map<String, Object> title : rows) {
            String day = Data.day(Json.str(title, "released"));
            String slug = Data.fold(Json.str(title, "name")).replace(' ', '_') + "_" + Json.str(title, "year");
            html.append("<a class=\"js-tile-link\" href=\"/").append(series ? "tv" : "m").append('/').append(slug)
                    .append("\"><span data-qa=\"discovery-media-list-item-title\">")
                    .append(Http.escape(Json.str(title, "name"))).append("</span>");
            if (!day.isEmpty())
                html.append("<span data-qa=\"discovery-media-list-item-start-date\">Released ")
                        .append(LocalDate.parse(day).format(shown)).append("</span>");
            if (title.containsKey("critics"))
                html.append("<score-icon-critics certified=\"").append(Json.num(title, "critics", 0) >= 75)
                        .append("\"></score-icon-critics><rt-text slot=\"criticsScore\">")
                        .append(Json.num(title, "critics", 0)).append("%</rt-text>");
            if (title.containsKey("audience"))
                html.append("<score-icon-audience certified=\"").append(Json.num(title, "audience", 0) >= 90)
                        .append("\"></score-icon-audience><rt-text slot=\"audienceScore\">")
                        .append(Json.num(title, "audience", 0)).append("%</rt-text>");
            html.append("</a>\n");
        }
        return Http.html(html.append("</div></body></html>").toString());
    }
}
