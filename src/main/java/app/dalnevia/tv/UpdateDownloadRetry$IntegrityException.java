package app.dalnevia.tv;

import java.io.IOException;

/**
 * Extends IOException, so handlers for IOException also catch it.
 */
public final class UpdateDownloadRetry$IntegrityException extends IOException {
    public UpdateDownloadRetry$IntegrityException(String message) { super(message); }
}
