package app.dalnevia.tv;

import java.io.IOException;

/** Download failures that Net.run treats apart from transport faults. */
public abstract class UpdateDownloadRetry {

    /**
     * Extends IOException, so handlers for IOException also catch it.
     */
    public static final class IntegrityException extends IOException {
        public IntegrityException(String message) { super(message); }
    }
}
