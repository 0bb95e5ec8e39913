package app.dalnevia.tv;

import android.net.Uri;

import java.util.regex.Pattern;

public final class CatalogItem {
    /**
     * The whole parameter must match, so "tt123" passes but "tt" or "xtt123" does not.
     */
    public static final Pattern IMDB_ID = Pattern.compile("tt[0-9]+");
    public double duration;
    public int episode;
    public String file;
    public String mediaType;
    public int season;
    public String title;
    public int year;

    /** The IMDb id from the file's "imdb" query parameter, or "" when absent or malformed. */
    public final String imdbId() {
        String id = "";
        try {
            String parameter = Uri.parse(file).getQueryParameter("imdb");
            if (parameter != null && IMDB_ID.matcher(parameter).matches()) id = parameter;
        } catch (Exception ignored) { }
        return id;
    }

    /** Identifies the item by IMDb id, season and episode when known, else by its file. */
    public final String key() {
        // For example, "movie:tt123:0:0". With no valid id, the file itself is the key.
        String id = imdbId();
        return id.isEmpty() ? file : mediaType + ":" + id + ":" + season + ":" + episode;
    }
}
