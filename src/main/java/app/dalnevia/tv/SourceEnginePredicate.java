/*
 * Time-window tests for cache entries, all measured against the single now captured at
 * construction, so one pass uses one clock reading. Kind picks the entry shape and cutoff: 0
 * resolved sources older than a day, 1 arrays whose first Long is due, 2 plain times before now, 3
 * failure entries older than failureTtl, and any other kind request-policy entries.
 */
package app.dalnevia.tv;

import java.util.Map;
import java.util.function.Predicate;

public final class SourceEnginePredicate implements Predicate {
    public final int kind;
    public final long now;

    public SourceEnginePredicate(int kind, long now) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                // 86400000 ms is 24 hours, so an entry created 25 hours before now matches.
                return ((SourceEngine.ResolvedSource) ((Map.Entry) obj).getValue()).time < this.now - 86400000;
            case 1:
                // Inclusive: a time equal to now already matches, unlike kind 2.
                return ((Long) ((Object[]) obj)[0]).longValue() <= this.now;
            case 2:
                return ((Long) obj).longValue() < this.now;
            case 3:
                return ((Long) ((Map.Entry) obj).getValue()).longValue() < this.now - SourceEngine.failureTtl;
            default:
                long expires = ((SourceRequestPolicy.Entry) obj).expires;
                long now = this.now;
                // Expired, or set further ahead than the cache allows.
                return expires < now || expires - now > SourceRequestPolicy.cacheMs;
        }
    }
}
