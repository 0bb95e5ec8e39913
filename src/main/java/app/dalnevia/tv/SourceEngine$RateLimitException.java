/*
 * IOException for a service that is limiting requests, holding the wait in seconds, the service
 * name and a troubled flag. Its message comes from SourceRequestPolicy.busy given the same three
 * values. The class is not final, so Pause extends it.
 */
package app.dalnevia.tv;

import java.io.IOException;

public class SourceEngine$RateLimitException extends IOException {
    public final int retryAfterSeconds;
    public final String service;
    public final boolean troubled;

    public SourceEngine$RateLimitException(int retryAfterSeconds, String service) {
        // Same as passing troubled false.
        this(retryAfterSeconds, service, false);
    }

    public SourceEngine$RateLimitException(int retryAfterSeconds, String service, boolean troubled) {
        super(SourceRequestPolicy.busy(retryAfterSeconds, service, troubled));
        this.service = service;
        this.retryAfterSeconds = retryAfterSeconds;
        this.troubled = troubled;
    }
}
