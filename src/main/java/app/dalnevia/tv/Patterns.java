/*
 * Compiled regular expressions kept as static constants for matching links, long key-like tokens,
 * credential fields, identifiers and private network details in text.
 */
package app.dalnevia.tv;

import java.util.regex.Pattern;

/** Shared lexical patterns. */
abstract class Patterns {
    static final Pattern LINK           = Pattern.compile("(?i)\\b(?:https?|magnet|ftp):\\S+");
    static final Pattern KEYLIKE        = Pattern.compile("\\b(?!ERROR_CODE_)[A-Za-z0-9_\\-]{32,}");
    static final Pattern BEARER         = Pattern.compile("(?i)(bearer|token|api[_-]?key|apikey|password|authorization)([\"'=: ]+)[^\\s,;\"']+");
    static final Pattern SPACES         = Pattern.compile("\\s+");
    static final Pattern ID             = Pattern.compile("[a-z0-9._-]{1,40}");
    static final Pattern TITLE_ID       = Pattern.compile("[\\w:.-]{1,60}");
    static final Pattern REQUEST        = Pattern.compile("[\\w-]{1,40}");
    static final Pattern DEVICE         = Pattern.compile("TV|phone|tablet");

    /**
     * Alternatives in order: any scheme URL, dotted IPv4, full and compressed IPv6, colon- or
     * dash-separated MAC addresses, and email-like text.
     */
    static final Pattern PRIVATE        = Pattern.compile(
        "(?i)\\b[a-z][a-z0-9+.-]*://\\S+"
            + "|\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"
            + "|\\b[0-9a-f]{1,4}(:[0-9a-f]{0,4}){4,7}\\b"
            + "|(?<![\\w:.])(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?::(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?(?![\\w:]|\\.\\d)"
            + "|\\b[0-9a-f]{2}([:-][0-9a-f]{2}){5}\\b|\\S+@\\S+\\.\\S+");
    /**
     * Lookbehinds match only the suffix, e.g. "emetry" in "telemetry" and "istics" in
     * "statistics".
     */
    static final Pattern BARRED = Pattern.compile("(?i)(?<=tel)emetry|(?<=stat)istics?");

}
