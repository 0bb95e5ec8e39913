package app.dalnevia.tv;

/** One release a search found. */
public final class Scrapers$Row {

    /**
     * Text fields start non-null, but Candidate.row can overwrite them with null.
     */
    public String hash = "", name = "", quality = "SD", info = "";
    /** The kind of pack, such as {@code "season"}; {@code ""} for a single release. */
    public String pack = "";
    public String url = "";
    /** The release size in gigabytes. */
    public double sizeGb;
    public int seeders;
    /** The episode span a pack carries; 0 when it names none. */
    public int episodeStart, episodeEnd;
}
