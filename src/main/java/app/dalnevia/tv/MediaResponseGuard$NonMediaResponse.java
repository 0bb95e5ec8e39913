/*
 * A ParserException raised when a media request gets an error body, keeping its kind, html or
 * json, for callers to read.
 */
package app.dalnevia.tv;

import androidx.media3.common.ParserException;

public final class MediaResponseGuard$NonMediaResponse extends ParserException {
    public final String kind;

    public MediaResponseGuard$NonMediaResponse(String kind) {
        super("Source returned a " + kind + " error response", null, false, 1);
        this.kind = kind;
    }
}
