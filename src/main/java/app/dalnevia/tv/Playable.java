package app.dalnevia.tv;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Builds playable catalog items from JSON. */
public abstract class Playable {

    /** A 4-digit year in whatever form providers send it. */
    public static final Pattern YEAR = Pattern.compile("(\\d{4})");

    /**
     * Build the item for a movie or an episode, with an dalnevia:// file URI
     * carrying what is needed to look it up.
     */
    public static CatalogItem toItem(JSONObject j) {
        CatalogItem it = new CatalogItem();
        // Season and episode of -1 mark a movie. The year stays 0 when none parses.
        it.title = ""; it.file = ""; it.mediaType = ""; it.season = -1; it.episode = -1; it.year = 0;
        String imdb = j.optString("imdb"), yearText = j.optString("year") == null ? "" : j.optString("year");
        Matcher yearMatch = YEAR.matcher(yearText);
        // Takes the first run of four digits anywhere: "2019–2021" gives "2019". No match leaves
        // "", which is still sent as the year parameter.
        String year = yearMatch.find() ? yearMatch.group(1) : "";
        it.title = j.optString("title");
        if ("episode".equals(j.optString("type"))) {
            // optInt gives 0 when a key is missing.
            int season = j.optInt("season"), episode = j.optInt("episode");
            it.mediaType = "episode"; it.season = season; it.episode = episode;
            String released = j.optString("released");
            // released wins when it has four or more chars: "2014-08-03" gives 2014. A non-numeric
            // start such as "TBA 2020" leaves 0 without trying year.
            try { it.year = released.length() >= 4
                    ? Integer.parseInt(released.substring(0, 4)) : Integer.parseInt(year); }
            catch (Exception ignored) {}
            Uri.Builder file = new Uri.Builder().scheme("dalnevia").authority("episode")
                    .appendQueryParameter("imdb", imdb)
                    .appendQueryParameter("season", Integer.toString(season))
                    .appendQueryParameter("episode", Integer.toString(episode))
                    .appendQueryParameter("tvshowtitle", j.optString("show"))
                    .appendQueryParameter("title", it.title)
                    .appendQueryParameter("year", year);
            // The air date, falling back to 'released', goes along when it is a full day.
            String aired = j.optString("airDate", released);
            if (AirDate.DAY.matcher(aired).matches())
                file.appendQueryParameter("aired", aired);
            if (j.optBoolean("daily")) file.appendQueryParameter("daily", "1");
            it.file = file.build().toString();
        } else {
            it.mediaType = "movie";
            try { it.year = Integer.parseInt(year); } catch (Exception ignored) {}
            it.file = new Uri.Builder().scheme("dalnevia").authority("movie")
                    .appendQueryParameter("imdb", imdb)
                    .appendQueryParameter("title", it.title)
                    .appendQueryParameter("year", year).build().toString();
        }
        // runtime is in minutes, so 45 becomes 2700.0 seconds. A missing runtime gives 0.
        it.duration = j.optInt("runtime") * 60.0;
        return it;
    }
}
