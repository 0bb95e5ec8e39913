/*
 * Decides whether a media file name is the episode of a show aired on a given yyyy-mm-dd day.
 * matches reduces the path to a bare title by dropping folders, any text after a newline, the
 * extension, leading bracketed tags and a bracketed year. It then collects every date written
 * numerically or with a month name, and the distinct dates must come to exactly one, equal to the
 * wanted day. The show is compared, after words normalizes both sides and compact joins them
 * without minor words, against the text before the date or, when that is empty, the text after it
 * up to the first release tag.
 */
package app.dalnevia.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AirDate {
    /**
     * Checks only the shape of the wanted day, not its month or day ranges.
     */
    public static final Pattern DAY =
            Pattern.compile("(?:19|20)\\d{2}-\\d{2}-\\d{2}");

    public static final Pattern NUMERIC =
            Pattern.compile("(?<!\\d)((?:19|20)\\d{2})[ ._-](\\d{1,2})[ ._-](\\d{1,2})(?!\\d)");

    /**
     * Applied right after a numeric date: another separator and one or two digits, as in
     * "2024-03-05-06", reads as a range and rejects the name.
     */
    public static final Pattern RANGE =
            Pattern.compile("^[ ._-]+\\d{1,2}(?!\\d)");

    /**
     * Group 1 is a day before the month, group 3 a day after it, group 4 the year: "5th March
     * 2024" fills group 1, "Mar. 5, 2024" fills group 3.
     */
    public static final Pattern WORDS = Pattern.compile(
            "(?i)(?<![a-z0-9])(?:(\\d{1,2})(?:st|nd|rd|th)?[ ._,-]+)?"
                    + "(january|february|march|april|may|june|july|august|september|"
                    + "october|november|december|jan|feb|mar|apr|jun|jul|aug|"
                    + "sept|sep|oct|nov|dec)(?![a-z])\\.?"
                    + "[ ._,-]+(?:(\\d{1,2})(?:st|nd|rd|th)?[ ._,-]+)?((?:19|20)\\d{2})(?!\\d)");

    /**
     * Three-letter prefixes indexed by month: "Sept" is cut to "sep", found at index 8, giving
     * month "9".
     */
    public static final List MONTHS = Arrays.asList("jan", "feb", "mar", "apr",
            "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec");

    public static final HashSet WEEKDAYS = new HashSet<>(Arrays.asList(
            "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
            "mon", "tue", "tues", "wed", "thu", "thur", "thurs", "fri", "sat", "sun"));

    public static final HashSet MINOR_WORDS = new HashSet<>(
            Arrays.asList("the", "a", "an", "and", "of"));

    /**
     * Has no case flag because it is matched against words that words() has already lowercased,
     * and only against whole words.
     */
    public static final Pattern TAG = Pattern.compile(
            "\\d{3,4}p|4k|uhd|hdtv|pdtv|web|webrip|webdl|hdrip|dvdrip|bluray|brrip"
                    + "|x264|x265|h264|h265|hevc|avc|xvid|aac|proper|repack|internal");

    public static final Pattern EXTENSION = Pattern.compile(
            "(?i)\\.(?:mkv|mp4|m4v|avi|ts|wmv|mov|webm|mpe?g|flv)$");

    /**
     * Removes one or more bracketed groups at the very start, e.g. "[Group] (Extra) Show".
     */
    public static final Pattern LEADING_TAGS =
            Pattern.compile("^(?:\\s*[\\[(][^\\])]*[\\])])+");

    public static final Pattern SHOW_YEAR =
            Pattern.compile("\\s*[\\[(](?:19|20)\\d{2}[\\])]");

    public static final Pattern MARKS = Pattern.compile("\\p{M}");

    public static final Pattern NOT_ALNUM = Pattern.compile("[^a-z0-9]+");

    // True when the file name carries exactly the given air date and the show name around it.
    public static boolean matches(String path, String show, String day) {
        if (path == null || show == null || day == null || !DAY.matcher(day).matches())
            return false;
        // Keeps only the last path segment, treating backslashes as separators too.
        String name = path.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        int newline = name.indexOf('\n');
        if (newline >= 0)
            name = name.substring(0, newline);
        name = EXTENSION.matcher(name.trim()).replaceAll("");
        name = LEADING_TAGS.matcher(name).replaceAll("");
        name = SHOW_YEAR.matcher(name).replaceAll("");

        HashSet days = new HashSet<>();
        int start = -1;
        int end = -1;
        Matcher numeric = NUMERIC.matcher(name);
        while (numeric.find()) {
            // A range after any numeric date fails the whole name at once, even when another date
            // would match.
            if (RANGE.matcher(name).region(numeric.end(), name.length()).lookingAt())
                return false;
            String made = day(numeric.group(1), numeric.group(2), numeric.group(3));
            // A month or day out of range is skipped and does not widen the date span.
            if (made == null)
                continue;
            days.add(made);
            // start and end span from the earliest date match to the end of the latest, across
            // both date forms.
            if (start < 0 || numeric.start() < start)
                start = numeric.start();
            end = Math.max(end, numeric.end());
        }
        Matcher words = WORDS.matcher(name);
        while (words.find()) {
            boolean before = words.group(1) != null;
            boolean after = words.group(3) != null;
            // Exactly one day number is needed: "March 2024" has none and "5 March 6 2024" has
            // two, so both are skipped.
            if (before == after)
                continue;
            String month = words.group(2).toLowerCase(Locale.ROOT).substring(0, 3);
            String monthNumber = String.valueOf(MONTHS.indexOf(month) + 1);
            String dayOfMonth = words.group(1) != null ? words.group(1) : words.group(3);
            String made = day(words.group(4), monthNumber, dayOfMonth);
            if (made == null)
                continue;
            days.add(made);
            if (start < 0 || words.start() < start)
                start = words.start();
            end = Math.max(end, words.end());
        }
        // The same date written twice, even in both forms, counts once; two different dates or a
        // different date fail.
        if (days.size() != 1 || !days.contains(day))
            return false;

        String wanted = compact(words(show));
        // A show name made only of minor words or symbols never matches.
        if (wanted.isEmpty())
            return false;

        // start is set here because days is not empty; weekday names just before the date are
        // ignored, as in "Show Mon 2024-03-05".
        ArrayList before = words(name.substring(0, start));
        while (!before.isEmpty() && WEEKDAYS.contains(before.get(before.size() - 1)))
            before.remove(before.size() - 1);
        // Any title text before the date decides alone; the text after the date is then not tried.
        if (!before.isEmpty())
            return compact(before).equals(wanted);

        // Otherwise the title follows the date, with leading weekdays skipped and the title ending
        // at the first tag such as "1080p".
        ArrayList title = words(name.substring(end));
        while (!title.isEmpty() && WEEKDAYS.contains(title.get(0)))
            title.remove(0);
        int stop = 0;
        while (stop < title.size()) {
            if (TAG.matcher((CharSequence) title.get(stop)).matches())
                break;
            stop++;
        }
        return compact(title.subList(0, stop)).equals(wanted);
    }

    /**
     * The strings come from digit-only regex groups, so parsing cannot fail; ("2024", "3", "5")
     * gives "2024-03-05", and a month of 13 gives null.
     */
    public static String day(String year, String month, String day) {
        int m = Integer.parseInt(month);
        int d = Integer.parseInt(day);
        return m < 1 || m > 12 || d < 1 || d > 31 ? null
                : String.format(Locale.US, "%s-%02d-%02d", year, m, d);
    }

    public static ArrayList words(String value) {
        // NFKD plus mark removal turns "é" into "e"; "&" becomes the word "and" and apostrophes
        // vanish, so "Grey's" becomes "greys".
        value = Normalizer.normalize(value, Normalizer.Form.NFKD);
        value = MARKS.matcher(value).replaceAll("").toLowerCase(Locale.ROOT);
        value = value.replace("&", " and ").replace("'", "").replace("\u2019", "");
        ArrayList out = new ArrayList<>();
        for (String word : NOT_ALNUM.matcher(value).replaceAll(" ").trim().split(" "))
            if (!word.isEmpty())
                out.add(word);
        return out;
    }

    /**
     * Words are joined without spaces, so "The Office" and "office" both become "office".
     */
    public static String compact(List value) {
        StringBuilder out = new StringBuilder();
        for (Object word : value)
            if (!MINOR_WORDS.contains(word))
                out.append(word);
        return out.toString();
    }
}
