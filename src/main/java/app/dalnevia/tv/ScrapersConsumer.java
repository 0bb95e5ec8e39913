/*
 * Collects result rows for each search term: for every candidate that Scrapers.candidates returns
 * for the term, it either asks Scrapers.single for a row or, in season mode, tests the release
 * name with seasonPack and builds a pack row itself. seasonPack runs a fixed order of checks: the
 * show title must match, single episodes are rejected, episode spans are read out, a tag for this
 * season must be present, and names that list other seasons are rejected. Every row found is
 * appended to the caller's list.
 */
package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;

/** Hands each search term to a provider and collects the rows that fit the query. */
public final class ScrapersConsumer implements Consumer<Object> {

    /**
     * Set by the constructor: 0 for single releases, 1 for season packs. The two constructors
     * differ only in whether query or showTitle comes second, so the argument types pick the mode.
     */
    public final int kind;
    public final String title;
    public final Scrapers.Run run;
    public final Scrapers.Query query;
    public final String showTitle;
    public final String season;
    /**
     * The caller's list, added to on each accept call and never cleared here.
     */
    public final List<Scrapers.Row> rows;

    /** Collects single releases. */
    public ScrapersConsumer(String title, Scrapers.Run run, Scrapers.Query query, String showTitle, String season,
                            List<Scrapers.Row> rows) {
        this.kind = 0;
        this.title = title;
        this.run = run;
        this.query = query;
        this.showTitle = showTitle;
        this.season = season;
        this.rows = rows;
    }

    /** Collects season packs for one season of a series. */
    public ScrapersConsumer(String title, Scrapers.Run run, String showTitle, Scrapers.Query query, String season,
                            List<Scrapers.Row> rows) {
        this.kind = 1;
        this.title = title;
        this.run = run;
        this.showTitle = showTitle;
        this.query = query;
        this.season = season;
        this.rows = rows;
    }

    @Override
    public final void accept(Object term) {
        // Any kind other than 0 takes the season-pack path.
        switch (kind) {
            case 0:
                // The term is cast to String, so any other type throws ClassCastException.
                for (final Scrapers.Candidate c : Scrapers.candidates(run, title, (String) term)) {
                    // A null row means Scrapers.single turned the candidate down. The fourth
                    // argument is always null on this path.
                    final Scrapers.Row row = Scrapers.single(query, showTitle, season, null, c);
                    if (row != null) rows.add(row);
                }
                break;
            default:
                season(term);
        }
    }

    private void season(Object term) {
        for (final Scrapers.Candidate c : Scrapers.candidates(run, title, (String) term)) {
            final int[] pack = seasonPack(c.name, showTitle, query.year, season);
            // pack[0] is 0 when the name is not a pack of this season.
            if (pack[0] == 0) continue;
            final String match = ScraperText.infoFromName(c.name, showTitle, query.year, null, null, season,
                    true);
            // The candidate is dropped if removeLang returns true or its info string contains any
            // UNDESIRABLES entry.
            if (ScraperText.removeLang(match) || ScraperText.any(match, ScraperText.UNDESIRABLES)) {
                continue;
            }
            final Scrapers.Row row = c.row(match);
            row.pack = true;
            // Episode bounds are set only for a span. A whole-season result of {1, 0, 0} leaves
            // them as c.row returned them.
            if (pack[1] != 0) {
                row.episodeStart = pack[1];
                row.episodeEnd = pack[2];
            }
            rows.add(row);
        }
    }

    /**
     * Whether a release is a pack of the given season: {1, 0, 0} for the whole season, {1, first, last} for a
     * span of episodes, {0, 0, 0} otherwise.
     */
    private static int[] seasonPack(String name, String show, String year, String season) {
        try {
            final List<String> titles = new ArrayList<>();
            // Only one title variant is built: the characters ! ( ) are removed, & becomes "and",
            // and the year is taken out. A null show, year or season throws here, and the catch
            // returns {0, 0, 0}.
            titles.add(show.replace("!", "").replace("(", "").replace(")", "").replace("&", "and")
                    .replace(year, ""));
            // A one-digit season gets a leading zero: "3" becomes "03", while "12" stays as it is.
            final String padded = season.length() >= 2 ? season : "0".concat(season);
            final String dotS = ".s" + season + ".";
            final String dotSPadded = ".s" + padded + ".";
            final String dotSEpisode = ".s" + padded + "e";
            final String dotSeason = ".season." + season + ".";
            final String joinedSeason = ".season" + season + ".";
            final String dotSeasonPadded = ".season." + padded + ".";
            final String joinedSeasonPadded = ".season" + padded + ".";
            final String numberSeason = "." + season + ".season";
            final String[] cuts = {dotS, dotSPadded, dotSEpisode, numberSeason, "total.season", "season",
                    "the.complete", "complete", year};
            final String[] seasonTags = {dotS, dotSPadded, dotSEpisode, dotSeason, joinedSeason, dotSeasonPadded,
                    joinedSeasonPadded};
            final String release = ScraperText.releaseTitleFormat(name);

            // The show's title is what precedes the first season, completeness or year tag.
            String cut = release.replace("-", ".");
            // Each tag found cuts the string short, and later tags are searched only in what
            // remains. For "show.name.s03.complete", ".s03." cuts it to "show.name".
            for (String tag : cuts) {
                // Every tag but the year has fixed text, so only an empty year reaches this
                // return, and then no release counts as a pack.
                if (tag.isEmpty()) return new int[]{0, 0, 0};
                final int at = cut.indexOf(tag);
                if (at >= 0) cut = cut.substring(0, at);
            }
            final String cleaned = ScraperText.clean(cut);
            boolean titled = false;
            for (String t : titles) {
                // Objects.equals also gives a result when clean returns null.
                if (Objects.equals(ScraperText.clean(t), cleaned)) {
                    titled = true;
                    break;
                }
            }
            if (!titled) return new int[]{0, 0, 0};

            // A single episode is not a pack.
            final String[] episodes = {"s\\d{1,3}e\\d{1,3}[-.](?!\\d{2,3}[-.])(?!e\\d{1,3})(?!\\d{2}gb)",
                    "season[.-]?\\d{1,3}[.-]?ep[.-]?\\d{1,3}[-.](?!\\d{2,3}[-.])(?!e\\d{1,3})(?!\\d{2}gb)",
                    "season[.-]?\\d{1,3}[.-]?episode[.-]?\\d{1,3}[-.](?!\\d{2,3}[-.])(?!e\\d{1,3})(?!\\d{2}gb)"};
            // Runs before the span check. "s03e05." is rejected as one episode, but "s03e05-06."
            // is not, because the lookahead sees "06." and fails.
            for (String regex : episodes) {
                if (ScraperText.pattern(0, regex).matcher(release).find()) return new int[]{0, 0, 0};
            }

            // A span of episodes within the season.
            final String[] spans = {"s\\d{1,3}e(\\d{1,3})[-.]e(\\d{1,3})",
                    "s\\d{1,3}e(\\d{1,3})[-.](\\d{1,3})(?!p|bit|gb)(?!\\d{1,3})",
                    "s\\d{1,3}[-.]e(\\d{1,3})[-.]e(\\d{1,3})",
                    "season[.-]?\\d{1,3}[.-]?ep[.-]?(\\d{1,3})[-.]ep[.-]?(\\d{1,3})",
                    "season[.-]?\\d{1,3}[.-]?episode[.-]?(\\d{1,3})[-.]episode[.-]?(\\d{1,3})"};
            for (String regex : spans) {
                final Matcher matcher = ScraperText.pattern(0, regex).matcher(release);
                if (matcher.find()) {
                    return new int[]{1, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
                }
            }

            // Dashes become dots so that dash-separated names still match the dotted season tags.
            final String dotted = release.replace("-", ".");
            boolean tagged = false;
            for (String tag : seasonTags) {
                if (dotted.contains(tag)) {
                    tagged = true;
                    break;
                }
            }
            if (!tagged) return new int[]{0, 0, 0};

            // A release that also names other seasons is not a pack of this one alone.
            final String sTrimmed = ScraperText.rstrip(dotS);
            final String sPaddedTrimmed = ScraperText.rstrip(dotSPadded);
            final String seasonTrimmed = ScraperText.rstrip(dotSeason);
            final String seasonPaddedTrimmed = ScraperText.rstrip(dotSeasonPadded);
            final String[] otherSeasons = {
                    sTrimmed + "[.-]s([2-9]{1}|[1-3]{1}[0-9]{1})(?:[.-]|$)",
                    sPaddedTrimmed + "[.-]s\\d{2}(?:[.-]|$)",
                    sPaddedTrimmed + "[.-]\\d{2}(?:[.-]|$)",
                    "\\Ws\\d{2}\\W" + ScraperText.lstrip(dotSPadded, "."),
                    seasonTrimmed + "[.-]to[.-]([2-9]{1}|[1-3]{1}[0-9]{1})(?:[.-]|$)",
                    seasonTrimmed + "[.-]season[.-]([2-9]{1}|[1-3]{1}[0-9]{1})(?:[.-]|$)",
                    seasonTrimmed + "[.-]([2-9]{1}|[1-3]{1}[0-9]{1})(?:[.-]|$)",
                    seasonTrimmed + "[.-]\\d{1}[.-]\\d{1,2}(?:[.-]|$)",
                    seasonTrimmed + "[.-]\\d{3}[.-](?:19|20)[0-9]{2}(?:[.-]|$)",
                    seasonPaddedTrimmed + "[.-]\\d{3}[.-]\\d{3}(?:[.-]|$)",
                    seasonPaddedTrimmed + "[.-]season[.-]\\d{2}(?:[.-]|$)"};
            for (String regex : otherSeasons) {
                if (ScraperText.pattern(0, regex).matcher(release).find()) return new int[]{0, 0, 0};
            }
            return new int[]{1, 0, 0};
        } catch (RuntimeException e) {
            return new int[]{0, 0, 0};
        }
    }
}
