package app.dalnevia.tv;

/** A release a provider listed, with its link, hash, seeders and size. */
public final class Scrapers$Candidate {

    public String hash, name, url;
    public ScraperText$Size size = ScraperText$Size.NONE;
    public int seeders;

    /**
     * Quality comes from the matched text and the link, and info and sizeGb come from size, which
     * defaults to NONE.
     */
    public final Scrapers$Row row(String match) {
        final Scrapers$Row row = new Scrapers$Row();
        row.hash = hash;
        row.name = name;
        row.url = url;
        row.seeders = seeders;
        row.quality = ScraperText.releaseQuality(match, url);
        row.info = size.label;
        row.sizeGb = size.gb;
        return row;
    }
}
