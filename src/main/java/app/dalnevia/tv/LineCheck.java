package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregates per-slice throughput samples into one figure. The leading ramp-up samples are
 * skipped; the check is done once the sample cap is reached, a flag is set, or (unless thorough)
 * the last samples agree within the spread band.
 */
public final class LineCheck {
    /** Most samples taken before the check is done. */
    public final int most = maxSlices;
    /** Number of trailing settled samples that must agree for a steady reading. */
    public final int steadyCount = steadySlices;
    /** Allowed deviation from the window mean, as a fraction of it, for a steady reading. */
    public final double spread = steadySpread;
    /** Set when checking was disabled at construction; no figure is produced. */
    public final boolean off = !checking;
    /** Throughput samples in arrival order. */
    public final ArrayList slices = new ArrayList<>();
    /** When set, the check is done and steady. */
    public boolean full;
    /** When set, a steady reading alone does not end the check. */
    public boolean thorough;
    /** When set, the check is done and steady. */
    public boolean ample;

    /**
     * Read only when an instance is built; later changes affect only new instances.
     */
    public static volatile int maxSlices = 24;
    public static volatile int steadySlices = 4;
    public static volatile double steadySpread = 0.1;
    public static volatile boolean checking = true;

    /** Median of a sorted list: the middle value, or the mean of the two middle values for an even count. */
    public static double median(ArrayList s) {
        // Precondition: s is sorted and non-empty; an empty list throws.
        return s.size() % 2 == 1 ? (Double) s.get(s.size() / 2)
                : ((Double) s.get(s.size() / 2 - 1) + (Double) s.get(s.size() / 2)) / 2;
    }

    /**
     * The settled samples: starting at index 2 (looking at most at the first 8), skip every sample
     * that is at least 1.25x the one before it; the rest from the first sample that isn't are kept.
     */
    public final List settled() {
        ArrayList s = slices;
        // Samples 0 and 1 are always skipped. Example: [1, 2, 3, 3.2, 3.1]: 3 >= 2.5 is skipped,
        // 3.2 < 3.75 stops, leaving [3.2, 3.1]. With fewer than three samples nothing is settled.
        int i = 2;
        while (i < Math.min(s.size(), 8)
                && !((Double) s.get(i) < (Double) s.get(i - 1) * 1.25)) i++;
        // If the ramp never ends within the first 8, only samples from index 8 on are kept.
        if (i >= Math.min(s.size(), 8)) i = Math.min(s.size(), 8);
        // This is a view backed by slices; mbps copies it before sorting, so the arrival order is
        // kept.
        return s.subList(Math.min(i, s.size()), s.size());
    }

    public final boolean done() { return off || full || ample || slices.size() >= most || (!thorough && steadyNow()); }

    /**
     * The representative throughput: the plain mean of all samples when fewer than two have settled;
     * otherwise the median of the settled samples once steady, or their lower quartile before that.
     */
    public final double mbps() {
        if (off) return 0; // checking is off -> no figure
        ArrayList v = new ArrayList<>(settled());
        if (v.size() < 2) { // too few settled samples - plain mean
            if (slices.isEmpty()) return 0;
            // This mean includes the ramp-up samples.
            double sum = 0; for (double m : (ArrayList<Double>) slices) sum += m; return sum / slices.size();
        }
        Collections.sort(v);
        if (steady()) return median(v);
        // Lower quartile before steady, e.g. index 1 of 6 sorted samples; the figure stays
        // conservative while readings still vary.
        return (Double) v.get((v.size() - 1) / 4);
    }

    /** True once checking is off, a flag is set, or the trailing settled samples agree. */
    public final boolean steady() {
        return off || full || ample || steadyNow();
    }

    /** Whether the last steadyCount settled samples all lie within spread of their mean. */
    public final boolean steadyNow() {
        List w = settled();
        if (w.size() < steadyCount) return false;
        w = w.subList(w.size() - steadyCount, w.size());
        double sum = 0;
        for (double m : (List<Double>) w) sum += m;
        double avg = sum / w.size();
        // A window averaging zero or less never counts as steady.
        if (avg <= 0) return false;
        // Example with spread 0.1: [10, 10.5, 9.8, 9.7] averages 10, all lie within 9..11, so it
        // is steady.
        for (double m : (List<Double>) w) if (Math.abs(m - avg) > spread * avg) return false;
        return true;
    }
}
