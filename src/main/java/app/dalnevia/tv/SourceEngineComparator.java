/*
 * Orders Source objects by passing each side's rank, cached flag and preferred-service flag to
 * PlaybackPreferences.compare. Ranks come from an IdentityHashMap the caller fills, so lookups
 * match only the exact Source instances used as keys, not equal copies, and a source missing from
 * the map gives a null rank. The preferred service is also compared by reference.
 */
package app.dalnevia.tv;

import java.util.Comparator;
import java.util.IdentityHashMap;

public final class SourceEngineComparator implements Comparator {
    public final SourceEngine engine;
    public final IdentityHashMap ranks;
    public final ServiceId preferred;

    public SourceEngineComparator(SourceEngine engine, IdentityHashMap ranks, ServiceId preferred) {
        this.engine = engine;
        this.ranks = ranks;
        this.preferred = preferred;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        SourceEngine.Source source = (SourceEngine.Source) obj;
        SourceEngine.Source source2 = (SourceEngine.Source) obj2;
        PlaybackPreferences preferences = this.engine.preferences;
        IdentityHashMap ranks = this.ranks;
        PlaybackPreferences.Rank rank = (PlaybackPreferences.Rank) ranks.get(source);
        boolean cached = source.cached;
        ServiceId preferred = this.preferred;
        // Flattened to 1 or 0 so compare receives being on the preferred service as a number.
        int onPreferred = (source.service == preferred) ? 1 : 0;
        PlaybackPreferences.Rank rank2 = (PlaybackPreferences.Rank) ranks.get(source2);
        boolean cached2 = source2.cached;
        int onPreferred2 = (source2.service == preferred) ? 1 : 0;
        preferences.getClass();
        return PlaybackPreferences.compare(rank, cached, onPreferred, rank2, cached2, onPreferred2);
    }
}
