package app.dalnevia.tv;

import java.io.IOException;

/** Thrown when the service asks the client to wait before retrying. */
public final class RetryException extends IOException {
    /**
     * Delay as computed by SourceRequestPolicy.retryAfter for this response.
     */
    public final int delay;

    public RetryException(int delay) {
        super("The service requested a brief pause.");
        this.delay = delay;
    }
}
