// Shared helper for the stub servers: one request as a handler sees it, one answer, and the
// handler interface each replaced service implements.
package app.dalnevia.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the request and answer shapes the stub sites exchange. Req parses the query string into a
 * multi-valued map when it is built. Its lookups for params, headers and body fields give an empty
 * string, not null, when a value is missing. Header lookups lower-case the name, so they find a
 * header only if its key was stored in lower case. Multipart bodies are split on the boundary text
 * and read only the name attribute of each part, with none of a full parser's handling of per-part
 * headers. Res carries either a whole byte body or a Stream read by ranges, and the static
 * factories build the common answers.
 */
public final class Http {
    private Http() {}

    /** One replaced service: answers the requests sent to its host names. */
    public interface Site {
        Res handle(Req request) throws Exception;
    }

    /** A request: method, host (no port), raw path (no query), decoded query, headers, body. */
    public static final class Req {
        public final String method;
        public final String host;
        public final String path;
        public final String rawQuery;
        public final Map<String, List<String>> query;
        public final Map<String, String> headers;
        public final byte[] body;

        public Req(String method, String host, String path, String rawQuery, Map<String, String> headers,
                   byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery == null ? "" : rawQuery;
            this.query = form(this.rawQuery);
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        public String header(String name) {
            String value = headers.get(name.toLowerCase());
            return value == null ? "" : value;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The bearer token of the Authorization header, or "". */
        public String bearer() {
            String value = header("authorization");
            return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : "";
        }

        /** The body's fields: url-encoded, or multipart/form-data. */
        public Map<String, List<String>> fields() {
            String type = header("content-type");
            int mark = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || mark < 0) return form(text());
            String boundary = "--" + type.substring(mark + 9).replace("\"", "").trim();
            Map<String, List<String>> out = new LinkedHashMap<>();
            for (String part : text().split(java.util.regex.Pattern.quote(boundary))) {
                int name = part.indexOf("name=\"");
                int split = part.indexOf("\r\n\r\n");
                if (name < 0 || split < 0) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
            return out;
        }

        public String field(String name) {
            List<String> values = fields().get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        /** The JSON body as an object (empty when the body is not a JSON object). */
        public Map<String, Object> json() {
            try {
                return Json.map(Json.parse(text()));
            } catch (RuntimeException unreadable) {
                return new LinkedHashMap<>();
            }
        }
    }

    /** A body made on demand, byte range by byte range, for media too long to hold in memory. */
    public interface Stream {
        long length();

        byte[] read(long from, int count);
    }

    /**
     * An answer. A 200 answer with an Accept-Ranges header is served in ranges when the request
     * asks for one.
     */
    public static final class Res {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Stream stream;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.stream = null;
        }

        public Res(String type, Stream stream) {
            this.status = 200;
            this.type = type;
            this.body = null;
            this.stream = stream;
        }

        public Res with(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static Res json(int status, Object value) {
        return new Res(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Res json(Object value) {
        return json(200, value);
    }

    public static Res text(int status, String type, String body) {
        return new Res(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Res html(String body) {
        return text(200, "text/html; charset=utf-8", body);
    }

    public static Res empty(int status) {
        return new Res(status, "text/plain", new byte[0]);
    }

    public static Res notFound() {
        return text(404, "text/plain", "not found");
    }

    public static Map<String, List<String>> form(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException malformed) {
            return text;
        }
    }

    /** Path percent-decoding, where "+" stays a plus. */
    public static String decodePath(String text) {
        return decode(text.replace("+", "%2B"));
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
