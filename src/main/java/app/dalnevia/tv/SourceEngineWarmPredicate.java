/*
 * Decides whether a Warm snapshot is stale: it matches once the snapshot's age reaches maxAge or
 * when the control value given here differs from the one the snapshot captured.
 */
package app.dalnevia.tv;

import java.util.function.Predicate;

public final class SourceEngineWarmPredicate implements Predicate {
    public final long now;
    public final long maxAge;
    public final int control;

    public SourceEngineWarmPredicate(int control, long now, long maxAge) {
        this.now = now;
        this.maxAge = maxAge;
        this.control = control;
    }

    @Override
    public final boolean test(Object obj) {
        SourceEngine.Warm warm = (SourceEngine.Warm) obj;
        // With maxAge 60000, a snapshot taken exactly 60000 ms before now already matches, since
        // the test is >=.
        return this.now - warm.at >= this.maxAge || warm.control != this.control;
    }
}
