package app.dalnevia.tv;

import java.util.Locale;

/** Everything needed to find a release of one film, episode, or aired day of a show. */
public final class Scrapers$Query {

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

    public Scrapers$Query(String imdb, String title, String year, int season, int episode,
                   String episodeTitle, String aired, boolean dated) {
        this.imdb = imdb;
        this.title = title;
        this.year = year;
        this.season = season;
        this.episode = episode;
        this.episodeTitle = episodeTitle;
        this.aired = aired;
        this.dated = dated;
        // A non-dated query is identified by "SxxEyy" when season and episode are both
        // non-negative, otherwise by the year. For example, season 3 episode 7 gives "S03E07".
        String hdlr = aired;
        if (!dated) {
            hdlr = season >= 0 && episode >= 0 ? String.format(Locale.US, "S%02dE%02d", season, episode) : year;
        } else {
            // A dated query needs a non-null aired; its hyphens become spaces.
            hdlr = hdlr.replace('-', ' ');
        }
        this.hdlr = hdlr;
    }

    public Scrapers$Query(String imdb, String title, int year, int season, int episode,
                   String episodeTitle, String aired) {
        // An empty or null episode title falls back to the show title. An air date that does not
        // fully match AirDate.DAY becomes "". This constructor always builds an undated query.
        this(imdb, title, String.valueOf(year), season, episode,
                episodeTitle == null || episodeTitle.isEmpty() ? title : episodeTitle,
                AirDate.DAY.matcher(aired).matches() ? aired : "", false);
    }

    public final boolean isEpisode() {
        return season >= 0 && episode >= 0;
    }

    /** The exact inputs of a search. */
    public final String key() {
        // Two queries share a key when all seven fields render the same.
        return imdb + '|' + title + '|' + year + '|' + season + '|' + episode + '|' + episodeTitle + '|' + aired;
    }

    public final String[] years() {
        // The year must parse as an int, or this throws NumberFormatException. For example, "2010"
        // gives 2009, 2010 and 2011.
        final int year = Integer.parseInt(this.year);
        return new String[]{String.valueOf(year - 1), this.year, String.valueOf(year + 1)};
    }
}
