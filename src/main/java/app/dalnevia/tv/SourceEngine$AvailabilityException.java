/*
 * IOException whose message names the service that refused a file; the no-argument form names
 * Real-Debrid.
 */
package app.dalnevia.tv;

import java.io.IOException;

public final class SourceEngine$AvailabilityException extends IOException {
    public SourceEngine$AvailabilityException() {
        this("Real-Debrid");
    }

    public SourceEngine$AvailabilityException(String service) {
        super(service + " refused this source file. Choose another source.");
    }
}
