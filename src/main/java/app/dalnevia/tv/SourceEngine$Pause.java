/*
 * A RateLimitException whose troubled flag is always false, giving callers a separate type to
 * catch.
 */
package app.dalnevia.tv;

public final class SourceEngine$Pause extends SourceEngine$RateLimitException {
    public SourceEngine$Pause(int retryAfterSeconds, String service) {
        super(retryAfterSeconds, service, false);
    }
}
