package app.dalnevia.tv;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/** A data-configured scraper. */
public final class Scrapers$Recipe {

    /** The configured scraper's name. */
    public final String name;
    public String problem;
    /** How long to wait for the site. */
    public int timeoutMs = 7_000;
    /** When the current read began. */
    public volatile long readingSince;
    /**
     * Count of reads in progress; stuck() only applies while it is above 0.
     */
    public final AtomicInteger reading = new AtomicInteger();
    /**
     * All of these except sizeUnit start as null.
     */
    public String agent, movies, shows, items, title, magnet, hash, seeders, size, sizeUnit = "";
    public boolean dates, packs;
    public String spaces = "%20";
    public Pattern item;
    public Map<String, String> groups = Collections.emptyMap();
    public int pages = 1;

    public Scrapers$Recipe(String name) {
        this.name = name;
    }

    /** Whether a read has run longer than this provider may take. */
    public final boolean stuck() {
        // The limit is the larger of providerMs and twice timeoutMs. For example, with timeoutMs
        // 7000 it is at least 14000 ms.
        return reading.get() > 0
                && Scrapers.now() - readingSince > Math.max(Scrapers.providerMs, (long) timeoutMs * 2);
    }
}
