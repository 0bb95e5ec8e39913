/*
 * Forwards one value from an app update to the page through Bridge.appSays. With kind 0 the value
 * is a progress number, and with any other kind it is a status text, sent with -1 in place of
 * progress.
 */
package app.dalnevia.tv;

import java.util.function.Consumer;

/** Passes an app update's progress and status on to the page. */
public final class BridgeStatusConsumer implements Consumer {

    public final int kind;
    public final Updater.App app;

    public BridgeStatusConsumer(Updater.App app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            // The value must be an Integer here, or the cast throws.
            case 0 -> Bridge.appSays(app, "progress", (int) value, null);
            default -> Bridge.appSays(app, "status", -1, (String) value);
        }
    }
}
