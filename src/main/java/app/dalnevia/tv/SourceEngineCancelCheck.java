/*
 * Reports whether a source search should stop: true once the engine is cancelled or the clock
 * passes 30 seconds before its deadline.
 */
package app.dalnevia.tv;

import java.util.function.BooleanSupplier;

public final class SourceEngineCancelCheck implements BooleanSupplier {
    public final SourceEngine engine;

    public SourceEngineCancelCheck(SourceEngine engine) {
        this.engine = engine;
    }

    @Override
    public final boolean getAsBoolean() {
        SourceEngine engine = this.engine;
        // With a deadline of 100000 ms, any time above 70000 returns true even when not cancelled.
        return engine.cancelled || System.currentTimeMillis() > engine.deadline - 30000;
    }
}
