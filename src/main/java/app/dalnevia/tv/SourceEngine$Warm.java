/*
 * Captures a snapshot of engine source state along with the time and Control's change counter.
 * SourceEngineWarmPredicate compares both later to judge staleness. The ready map, ids, hashes and
 * low-quality set are copied into new collections, so later engine changes do not show here, while
 * pool keeps the engine's own list reference.
 */
package app.dalnevia.tv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class SourceEngine$Warm {
    public final HashSet ids;
    public final HashSet lowQuality;
    public final List pool;
    public final long rdAt;
    public final HashMap rdReady;
    public final int rdSize;
    /**
     * Starts empty and is filled from the engine's existing hashes in the constructor.
     */
    public final HashSet hashes = new HashSet();
    public final long at = System.currentTimeMillis();
    public final int control = Control.changes.get();

    public SourceEngine$Warm(SourceEngine engine) {
        this.pool = engine.sourcePool;
        this.rdReady = new HashMap(engine.rdReady);
        this.rdSize = engine.rdLibrarySize;
        this.rdAt = engine.rdLibraryAt;
        this.ids = new HashSet(engine.existingIds);
        this.hashes.addAll(engine.existingHashes);
        this.lowQuality = new HashSet(engine.lowQualitySeen);
    }
}
