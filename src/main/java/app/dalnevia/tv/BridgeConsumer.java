/*
 * Turns one Consumer type into three callbacks, chosen by the id given at construction. Id 0
 * reports a delivered code through the bridge as telemetry, id 2 collects strings into a list, and
 * any other id stores a resolved source list on a stream resolver and forwards it.
 */
package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class BridgeConsumer implements Consumer {
    // Selects which of the merged callbacks this instance runs.
    public final int classId;
    public final Object target;

    public BridgeConsumer(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.classId) {
            case 0:
                String code = (String) obj;
                Bridge bridge = (Bridge) this.target;
                // Throws NullPointerException here if the target is null, before any event is
                // built.
                bridge.getClass();
                bridge.emit(Telemetry.of(new Object[] {"code", code}), "reportDelivered");
                return;
            case 2:
                ((ArrayList) this.target).add((String) obj);
                return;
            default:
                // Every id other than 0 and 2 lands here, so the target must be a StreamResolver
                // or the cast fails.
                StreamResolver streamResolver = (StreamResolver) this.target;
                // The list is stored on the resolver before the listener runs, so the listener
                // sees the field already set.
                List sources = streamResolver.sources = (List) obj;
                streamResolver.sourcesListener.accept(sources);
                return;
        }
    }
}
