/*
 * IOException for account problems; both constructors store only the given message.
 */
package app.dalnevia.tv;

import java.io.IOException;

public final class SourceEngine$AccountException extends IOException {
    public SourceEngine$AccountException(String message) {
        super(message);
    }

    public SourceEngine$AccountException(String message, int code) {
        super(message);
    }
}
