/*
 * IOException for a search that ended with no sources, carrying the lowQuality and refused counts
 * alongside the message for callers to read.
 */
package app.dalnevia.tv;

import java.io.IOException;

public final class SourceEngine$NoSourcesException extends IOException {
    public final int lowQuality;
    public final int refused;

    public SourceEngine$NoSourcesException(int lowQuality, String message, int refused) {
        super(message);
        this.lowQuality = lowQuality;
        this.refused = refused;
    }
}
