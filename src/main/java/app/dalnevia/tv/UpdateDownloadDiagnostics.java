/*
 * Builds an ordered map of diagnostic fields for an update download from the source URL, a Trace
 * of its progress, and the failure with its cause chain. Trace fields are volatile, so values
 * written by one thread are visible to a thread that later builds the report. Each cause becomes
 * its class's simple name plus at most one tag taken from its message. An HTTP status found in a
 * tag fills httpStatus only when the trace recorded none.
 */
package app.dalnevia.tv;

import java.io.EOFException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public abstract class UpdateDownloadDiagnostics {
    public static final Pattern HTTP_STATUS = Pattern.compile("http ([1-5][0-9]{2})");

    public static LinkedHashMap<String, Object> fields(String source, UpdateDownloadDiagnostics.Trace trace, Throwable failure) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        // Stays "invalid" when the URI does not parse or has no host.
        String host = "invalid";
        try {
            URI uri = new URI(source);
            String value = uri.getHost();
            if (value != null) host = value.toLowerCase(java.util.Locale.ROOT);
        } catch (Exception ignored) { }
        fields.put("host", host);
        // The text after the last slash, with any query or fragment cut off. It is kept only for
        // release names, e.g. "DalneviaTube-1.2.apk".
        String filename = source.substring(source.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        if (filename.matches("(?i)(DALNEVIA|DalneviaTube|DalneviaSports)(-[0-9.]+){0,3}\\.apk")) {
            fields.put("releaseFilename", filename);
        }
        long now = System.nanoTime();
        long started = trace.startedNanos;
        // A trace that never started reports 0, and a negative difference is clamped to 0;
        // 2_500_000 ns elapsed gives 2 ms.
        fields.put("elapsedMs", started == 0L ? 0L : Math.max(0L, (now - started) / 1_000_000L));
        fields.put("downloadPhase", trace.phase);
        fields.put("bytesRead", trace.bytes);
        fields.put("expectedBytes", trace.expected);
        fields.put("resumedFrom", trace.resumedFrom);
        fields.put("httpStatus", trace.httpStatus);
        ArrayList<String> causes = new ArrayList<>();
        // Keeps at most five causes and stops at a throwable that is its own cause, so a
        // self-referencing chain cannot loop forever.
        for (Throwable current = failure; current != null && causes.size() < 5; current = current.getCause() == current ? null : current.getCause()) {
            // Characters outside letters, digits, underscore and dollar are dropped, and the name
            // is capped at 64.
            String type = current.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
            if (type.length() > 64) type = type.substring(0, 64);
            // A null message becomes "null", so the checks below need no null test.
            String message = String.valueOf(current.getMessage()).toLowerCase(java.util.Locale.ROOT);
            String cause = type;
            // The tags are tried in this order and only the first match is added.
            if (message.contains("bad_decrypt")) cause += ":BAD_DECRYPT";
            else if (message.contains("connection reset")) cause += ":CONNECTION_RESET";
            else if (message.contains("unexpected eof") || message.equals("unexpected end of stream")
                    || current instanceof EOFException) cause += ":UNEXPECTED_EOF";
            else {
                java.util.regex.Matcher matcher = HTTP_STATUS.matcher(message);
                // For example, the message "http 503 service unavailable" on an IOException yields
                // "IOException:HTTP_503".
                if (matcher.find()) cause += ":HTTP_" + matcher.group(1);
            }
            causes.add(cause);
        }
        if (trace.httpStatus == 0) for (String cause : causes) {
            int position = cause.indexOf(":HTTP_");
            // The offset 6 skips ":HTTP_", so "IOException:HTTP_503" parses to 503; the first such
            // cause wins.
            if (position >= 0) { fields.put("httpStatus", Integer.parseInt(cause.substring(position + 6))); break; }
        }
        fields.put("causes", causes);
        return fields;
    }

    public static final class Trace {
        public volatile long bytes;
        public volatile String phase = "connect";
        public volatile int httpStatus;
        public volatile long startedNanos;
        public volatile long resumedFrom;
        public volatile long expected;
    }
}
