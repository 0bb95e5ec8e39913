/*
 * A URL paired with request headers; the one-argument form uses an empty immutable map, so headers
 * is not null there.
 */
package app.dalnevia.tv;

import java.util.Collections;
import java.util.Map;

public final class SourceEngine$Result {
    public final Map headers;
    public final String url;

    public SourceEngine$Result(String url, Map headers) {
        this.url = url;
        this.headers = headers;
    }

    public SourceEngine$Result(String url) {
        this.headers = Collections.emptyMap();
        this.url = url;
    }
}
