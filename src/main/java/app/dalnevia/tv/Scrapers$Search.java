package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/** One search across several providers, with the rows and statuses they hand in. */
public final class Scrapers$Search {

    public final List<String> providers;
    /** The criteria this search ran. */
    public final Scrapers$Query query;
    /**
     * Fixed when the search is built; later delays do not extend it.
     */
    public final long deadline = Scrapers.now() + Scrapers.searchMs;
    /** Rows handed in by the providers. */
    public final LinkedBlockingQueue<Scrapers$Row> rows = new LinkedBlockingQueue<>(1_600);
    public final ConcurrentHashMap<String, String> statuses = new ConcurrentHashMap<>();
    public final int total;
    public volatile int remaining;
    public volatile boolean cancelled;
    public final ArrayList<Future<?>> futures = new ArrayList<>();
    public final ConcurrentHashMap<String, Scrapers$Probe> unreached = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<Scrapers$Row>> rowsOf = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> msOf = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> bytesOf = new ConcurrentHashMap<>();
    public final int remembers = Scrapers.remembering;

    public Scrapers$Search(Scrapers$Query q, ArrayList<String> providers) {
        query = q;
        // A copy, so later changes to the caller's list do not reach this search.
        this.providers = Collections.unmodifiableList(new ArrayList<>(providers));
        remaining = total = providers.size();
        for (String p : providers) {
            // Tasks start before the constructor returns. Field initializers and the assignments
            // above already ran, so tasks see rows, statuses, query and remaining set.
            futures.add(Scrapers.PROVIDER_POOL.submit(() -> Scrapers.provider(this, p)));
        }
    }

    public final void cancel() {
        cancelled = true;
        // Running tasks are not interrupted; they must notice stopped() themselves.
        for (Future<?> f : futures) f.cancel(false);
    }

    public final boolean stopped() {
        return cancelled || Scrapers.now() >= deadline;
    }
}
