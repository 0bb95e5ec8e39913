package app.dalnevia.tv;

// Hands an EffectsJob to the scene: kind 0 runs job kind 1, any other kind runs job kind 0.
record ScheduledEffects(LaunchScene r, long seed, int kind) implements Runnable {
        @Override public void run() {
            final long s = seed;
            // The seed passes through unchanged, and only the job kind differs between the
            // branches.
            switch (kind) {
            case 0:
                r.withEffects(new EffectsJob(1, s));
                return;
            default:
                r.withEffects(new EffectsJob(0, s));
            }
        }
    }
