package app.dalnevia.tv;

import java.util.ArrayList;

/**
 * The download rate over one film, one reading a second, filled by TransferTimer. Every field is
 * read and written while holding this object's lock.
 */
public final class FilmLine {
    /** Mbit/s per second of loading, at most 3600. */
    public final ArrayList<Double> seconds = new ArrayList<>();
    /** System.nanoTime of the last chunk; -1 restarts the count. */
    public long lastAt = -1L;
    /** Start of the current one-second window, in ns. */
    public long windowAt;
    public long windowBytes;

    /** The mean of the readings in Mbit/s, 0 when there are none. */
    public synchronized double mbps() {
        if (seconds.isEmpty()) return 0.0;
        double sum = 0.0;
        for (double s : seconds) sum += s;
        return sum / seconds.size();
    }
}
