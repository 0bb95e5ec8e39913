/*
 * Small seeded random source, so the backdrop's star field comes out the same on every launch.
 */
package app.dalnevia.tv;

/** Deterministic scatter: the same seed always places the same stars. */
public final class FestiveSplash$Seeded {
    public int a;

    public FestiveSplash$Seeded(int seed) {
        this.a = seed;
    }

    public FestiveSplash$Seeded() {
    }

    /**
     * Advances the state, scrambles a copy of it, and returns the unsigned 32-bit result scaled
     * into 0 to 1.
     */
    public float next() {
        a += 0x6D2B79F5;
        int t = a;
        t = (t ^ t >>> 15) * (t | 1);
        t = t + (t ^ t >>> 7) * (t | 61) ^ t;
        return ((t ^ t >>> 14) & 0xFFFFFFFFL) / 4294967296f;
    }
}
