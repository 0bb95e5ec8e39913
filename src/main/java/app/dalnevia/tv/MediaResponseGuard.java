/*
 * Wraps a Media3 HTTP data source so that bodies read from the start are checked before the player
 * sees them. On open it reads up to 256 bytes, and an HTML page or a JSON object keyed error or
 * errors makes open throw NonMediaResponse. Otherwise read replays the sniffed bytes before
 * pulling from upstream, so the player still gets the body from byte zero. open and close reset
 * offset and size, and every other call passes straight through.
 */
package app.dalnevia.tv;

import android.net.Uri;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.datasource.TransferListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaResponseGuard implements DataSource {
    public final DefaultHttpDataSource upstream;
    /**
     * The buffer is reused across opens; size counts its valid bytes and offset counts how many
     * read has already handed out.
     */
    public final byte[] prefix = new byte[256];

    public int offset;

    public int size;

    public MediaResponseGuard(DefaultHttpDataSource upstream) {
        this.upstream = upstream;
    }

    @Override // androidx.media3.datasource.DataSource
    public void addTransferListener(TransferListener transferListener) {
        this.upstream.addTransferListener(transferListener);
    }

    @Override // androidx.media3.datasource.DataSource
    public void close() throws HttpDataSourceException {
        this.offset = 0;
        this.size = 0;
        this.upstream.close();
    }

    @Override // androidx.media3.datasource.DataSource
    public Map<String, List<String>> getResponseHeaders() {
        return this.upstream.getResponseHeaders();
    }

    @Override // androidx.media3.datasource.DataSource
    public Uri getUri() {
        return this.upstream.getUri();
    }

    @Override // androidx.media3.datasource.DataSource
    public long open(DataSpec dataSpec) throws HttpDataSourceException, NonMediaResponse {
        this.offset = 0;
        this.size = 0;
        long open = this.upstream.open(dataSpec);
        // sniff the start of the body so error pages are not fed to the player
        if (dataSpec.position == 0 && open != 0) {
            byte[] buffer = this.prefix;
            // An unknown length (-1) asks for the whole buffer, while a known length of 100 asks
            // for at most 100; upstream may still return fewer bytes.
            int read = this.upstream.read(buffer, 0, open == -1 ? buffer.length : (int) Math.min(buffer.length, open));
            if (read > 0) {
                this.size = read;
                String kind = "";
                // Bodies of 32 bytes or fewer are never classified, only replayed. A leading BOM
                // and surrounding whitespace are removed and the text is lowercased, so "  <HTML>"
                // matches, and (?s) lets the patterns span newlines.
                if (read > 32) {
                    String text = new String(this.prefix, 0, read, StandardCharsets.UTF_8);
                    if (text.startsWith("\ufeff")) {
                        text = text.substring(1);
                    }
                    String lowerCase = text.trim().toLowerCase(Locale.ROOT);
                    if (lowerCase.startsWith("<!doctype html") || lowerCase.matches("(?s)^<html(?:\\s|>).*")) {
                        kind = "html";
                    } else if (lowerCase.matches("(?s)^\\{\\s*\"errors?\"\\s*:.*")) {
                        kind = "json";
                    }
                }
                if (!kind.isEmpty()) {
                    throw new NonMediaResponse(kind);
                }
            }
        }
        return open;
    }

    @Override // androidx.media3.datasource.DataSource
    public int read(byte[] buffer, int bufferOffset, int length) throws HttpDataSourceException {
        // A zero-length request returns 0 and leaves offset unchanged.
        if (length == 0) {
            return 0;
        }
        int offset = this.offset;
        int size = this.size;
        // hand out the sniffed bytes first
        if (offset < size) {
            // With size 256, offset 200 and length 100, this copies 56 bytes and returns 56, and
            // the next call goes upstream.
            int min = Math.min(length, size - offset);
            System.arraycopy(this.prefix, this.offset, buffer, bufferOffset, min);
            this.offset += min;
            return min;
        }
        return this.upstream.read(buffer, bufferOffset, length);
    }

    /** Data-source factory for playback: wraps each source of the HTTP factory in a guard. */
    public static final class Factory implements DataSource.Factory {
        public final DefaultHttpDataSource.Factory upstream;

        public Factory(DefaultHttpDataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override
        public DataSource createDataSource() {
            return new MediaResponseGuard(upstream.createDataSource());
        }
    }

    /*
     * A ParserException raised when a media request gets an error body, keeping its kind, html or
     * json, for callers to read.
     */
    public static final class NonMediaResponse extends ParserException {
        public final String kind;

        public NonMediaResponse(String kind) {
            super("Source returned a " + kind + " error response", null, false, 1);
            this.kind = kind;
        }
    }
}
