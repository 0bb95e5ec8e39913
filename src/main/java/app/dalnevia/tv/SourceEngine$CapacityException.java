/*
 * IOException with a fixed message for when Real-Debrid reports its active download limit is
 * reached.
 */
package app.dalnevia.tv;

import java.io.IOException;

public final class SourceEngine$CapacityException extends IOException {
    public SourceEngine$CapacityException() {
        super("Real-Debrid has reached its active download limit. Manage active transfers in your Real-Debrid account, or choose a ready source from your library.");
    }
}
