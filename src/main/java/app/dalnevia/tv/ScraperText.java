package app.dalnevia.tv;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScraperText {

    public static final class Size {
        public static final Size NONE = new Size(0.0, "");
        public final double gb;
        public final String label;

        public Size(double gb, String label) {
            this.gb = gb;
            this.label = label;
        }
    }

    public static final String[] RES_4K = {"2160", "216o", ".4k", "ultrahd", "ultra.hd", ".uhd."};
    public static final String[] RES_1080 = {"1080", "1o8o", "108o", "1o80", ".fhd."};
    public static final String[] RES_720 = {"720", "72o"};
    public static final String[] SCR = {"dvdscr", "screener", ".scr.", ".r5", ".r6"};
    public static final String[] CAM = {"1xbet", "betwin", ".cam.", "camrip", "cam.rip", "dvdcam", "dvd.cam",
            "dvdts", "hdcam", ".hd.cam", ".hctc", ".hc.tc", ".hdtc", ".hd.tc", "hdts", ".hd.ts",
            "hqcam", ".hg.cam", ".tc.", ".tc1", ".tc7", ".ts.", ".ts1", ".ts7", "tsrip",
            "telecine", "telesync", "tele.sync"};

    public static final String[] DUBBED = {"bengali.dub", "dublado", "dubbed", "pldub"};
    public static final String[] SUBS = {"subita", "subfrench", "subspanish", "subtitula", "swesub", "nl.subs"};
    public static final String[] SRT_CHECK = {"with.srt", ".avi", ".mkv", ".mp4"};

    public static final String[] UNDESIRABLES = {
            "400p.octopus", "720p.octopus", "1080p.octopus", "alexfilm", "amedia", "audiobook",
            "baibako", "bigsinema", "bonus.disc", "casstudio.tv", "courage.bambey", ".cbr", ".cbz",
            "coldfilm", "dilnix", "dutchreleaseteam", "e.book.collection", "empire.minutemen",
            "eniahd", ".exe", "exkinoray", "extras.only", "gears.media", "gearsmedia", "good.people",
            "gostfilm", "hamsterstudio", "hdrezka", "hdtvrip", "hurtom", "idea.film", "ideafilm",
            "jaskier", "kapatejl6", "kb.1080p", "kb.720p", "kb.400p", "kerob", "kinokopilka", "kravec",
            "kuraj.bambey", "lakefilm", "lostfilm", "megapeer", "minutemen.empire", "newstudio",
            "omskbird", ".ost.", "paravozik", "profix.media", "rifftrax", "sample", "soundtrack",
            "subtitle.only", "sunshinestudio", "teaser", "trailer", "tumbler.studio", "tvshows",
            "ultradox", "viruseproject", "vostfr", "vo.stfr", "web.dlrip", "webdlrip", "wish666",
            "pa.web.dl", ".p.web.dl", ".d.web.dl", ".dt.web.dl"
    };

    public static final String[] UNWANTED_TAGS = {
            "tamilrockers.com", "www.tamilrockers.com", "www.tamilrockers.ws", "www.tamilrockers.pl",
            "www-tamilrockers-cl", "www.tamilrockers.cl", "www.tamilrockers.li", "www-tamilrockers-tw",
            "www.tamilrockerrs.pl", "www.tamilmv.bid", "www.tamilmv.biz", "www.1tamilmv.org",
            "gktorrent-bz", "gktorrent-com", "www.torrenting.com", "www.torrenting.org",
            "www-torrenting-com", "www-torrenting-org", "katmoviehd.pw", "katmoviehd-pw",
            "www.torrent9.nz", "www-torrent9-uno", "torrent9-cz", "torrent9.cz", "torrent9-red",
            "torrent9-bz", "agusiq-torrents-pl", "oxtorrent-bz", "oxtorrent-com", "oxtorrent.com",
            "oxtorrent-sh", "oxtorrent-vc", "www.movcr.tv", "movcr-com", "www.movcr.to", "(imax)",
            "imax", "xtorrenty.org", "nastoletni.wilkoak", "www.scenetime.com", "kst-vn",
            "www.movierulz.vc", "www-movierulz-ht", "www.2movierulz.ac", "www.2movierulz.ms",
            "www.3movierulz.com", "www.3movierulz.tv", "www.3movierulz.ws", "www.3movierulz.ms",
            "www.7movierulz.pw", "www.8movierulz.ws", "mkvcinemas.live", "torrentcounter-to",
            "www.bludv.tv", "ramin.djawadi", "extramovies.casa", "extramovies.wiki", "13+", "18+",
            "taht.oyunlar", "crazy4tv.com", "karibu", "989pa.com", "best-torrents-net",
            "1-3-3-8.com", "ssrmovies.club", "va:", "zgxybbs-fdns-uk", "www.tamilblasters.mx",
            "www.1tamilmv.work", "www.xbay.me", "crazy4tv-com", "(es)"
    };

    public static final Pattern[] EPISODE_IN_MOVIE = {
            Pattern.compile("[.-]s\\d{2}e\\d{2}([.-]?)"),
            Pattern.compile("[.-]s\\d{2}([.-]?)"),
            Pattern.compile("[.-]season[.-]?\\d{1,2}[.-]?")
    };

    public static final ConcurrentHashMap COMPILED = new ConcurrentHashMap();

    public static final Pattern BRACE = Pattern.compile("([0-9]+)(,([0-9]*))?");
    public static final Pattern HTML_CODE_GAP = Pattern.compile("(&#[0-9]+)([^;^0-9]+)");
    public static final Pattern HTML_CODE = Pattern.compile("&#(\\d+);");
    public static final Pattern NUMBER_IN_PARENS = Pattern.compile("\\([^\\d]*(\\d+)[^\\d]*\\)");

    public static final Pattern NOT_WORD;
    public static final Pattern PAREN_YEAR;
    public static final Pattern RESOLUTION_SPLIT;
    public static final Pattern[] EPISODE_RANGES;
    public static final Pattern NOT_ALNUM;

    public static final Pattern NOT_RELEASE;
    public static final Pattern CJK_BRACKETS;
    public static final Pattern LEADING_BRACKET;
    public static final Pattern NOT_SIZE;
    public static final Pattern TAG_NAME;

    static {
        Pattern notWord;
        try {
            notWord = Pattern.compile("[<\\[{].*?[}\\]>]|[^\\w0-9]|[_]", Pattern.UNICODE_CHARACTER_CLASS);
        } catch (IllegalArgumentException e) {
            notWord = Pattern.compile("[<\\[{].*?[}\\]>]|[^\\w0-9]|[_]");
        }
        NOT_WORD = notWord;
        PAREN_YEAR = Pattern.compile("([(])(?=((19|20)[0-9]{2})).*?([)])");
        RESOLUTION_SPLIT = Pattern.compile(
                "2160p|216op|4k|1080p|1o8op|108op|1o80p|720p|72op|480p|48op", Pattern.CASE_INSENSITIVE);
        EPISODE_RANGES = new Pattern[] {
                Pattern.compile("s\\d{1,3}e\\d{1,3}[-.]e\\d{1,3}", Pattern.CASE_INSENSITIVE),
                Pattern.compile("s\\d{1,3}e\\d{1,3}[-.]\\d{1,3}(?!p|bit|gb)(?!\\d{1,3})", Pattern.CASE_INSENSITIVE),
                Pattern.compile("s\\d{1,3}[-.]e\\d{1,3}[-.]e\\d{1,3}", Pattern.CASE_INSENSITIVE),
                Pattern.compile("season[.-]?\\d{1,3}[.-]?ep[.-]?\\d{1,3}[-.]ep[.-]?\\d{1,3}", Pattern.CASE_INSENSITIVE),
                Pattern.compile("season[.-]?\\d{1,3}[.-]?episode[.-]?\\d{1,3}[-.]episode[.-]?\\d{1,3}", Pattern.CASE_INSENSITIVE)
        };
        NOT_ALNUM = Pattern.compile("[^a-z0-9]+");
        NOT_RELEASE = Pattern.compile("[^a-z0-9-~]+");
        CJK_BRACKETS = Pattern.compile("【.*?】");
        LEADING_BRACKET = Pattern.compile("^\\[.*?]", Pattern.CASE_INSENSITIVE);
        NOT_SIZE = Pattern.compile("[^0-9|/.|/,]");
        TAG_NAME = Pattern.compile("<([^\\s/>]+)");
    }

    public static boolean any(String text, String[] words) {
        for (String word : words) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    public static boolean checkTitle(String title, String fileName, String tag, String year, String[] ignoredList) {
        try {
            boolean hasMarker = false;
            if (ignoredList != null) {
                for (String marker : ignoredList) {
                    if (fileName.contains(marker)) {
                        hasMarker = true;
                        break;
                    }
                }
            } else {
                hasMarker = pattern(Pattern.CASE_INSENSITIVE, tag).matcher(fileName).find();
            }

            if (!hasMarker) return false;

            ArrayList checkList = new ArrayList();
            checkList.add(title.replace("&", "and").replace(year, ""));

            String yearCleaned = PAREN_YEAR.matcher(fileName).replaceAll("$2");
            String match = pattern(Pattern.CASE_INSENSITIVE, tag).split(yearCleaned, 2)[0]
                    .replace(year, "").replace("&", "and");

            if (ignoredList != null) {
                for (String ignored : ignoredList) {
                    int index = match.indexOf(ignored);
                    if (index >= 0) match = match.substring(0, index);
                }
            }

            String extractCandidate = clean(RESOLUTION_SPLIT.split(match, 2)[0]);

            for (String check : (ArrayList<String>) checkList) {
                if (Objects.equals(clean(check), extractCandidate)) {
                    if (!tag.equals(year)) {
                        for (Pattern episodeRange : EPISODE_RANGES) {
                            if (episodeRange.matcher(yearCleaned).find()) return false;
                        }
                    }
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    public static String clean(String title) {
        if (title != null && !title.isEmpty()) {
            String text = title;
            text = HTML_CODE_GAP.matcher(text).replaceAll("$1;$2");
            text = HTML_CODE.matcher(text).replaceAll("");
            text = text.toLowerCase(Locale.ROOT).replace("&quot;", "\"").replace("&amp;", "&").replace("&nbsp;", "");
            text = NUMBER_IN_PARENS.matcher(text).replaceAll("");
            return NOT_WORD.matcher(text).replaceAll("");
        }
        return null;
    }

    public static String cleanName(String name) {
        String text = lstrip(printableAscii(CJK_BRACKETS.matcher(name).replaceAll("")), "+.-:/ ").replace(' ', '.');

        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("rifftrax")) return text;

        for (String tag : UNWANTED_TAGS) {
            if (lower.startsWith(tag)) {
                text = pattern(Pattern.CASE_INSENSITIVE, "^" + Pattern.quote(tag)).matcher(text).replaceFirst("");
            }
        }

        text = lstrip(text, "+.-:/ ");
        return lstrip(LEADING_BRACKET.matcher(text).replaceFirst(""), ".-[](){}:/");
    }

    public static String dotted(String title) {
        String text = title.toLowerCase(Locale.ROOT).replace("&", "and").replace("'", "");
        return NOT_ALNUM.matcher(text).replaceAll(".");
    }

    public static ArrayList<String> elements(String html, String tag, String attrName, String attrValue) {
        ArrayList parts = new ArrayList();
        if (html == null) return parts;

        ArrayList opens = new ArrayList();

        if (attrName == null) {
            Matcher m = pattern(Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL,
                    "(<" + tag + "(?:\\s[^>]*>|/?>))").matcher(html);
            while (m.find()) opens.add(m.group(1));
        } else {
            Pattern valueMatcher = pattern(0, attrValue + (attrValue.isEmpty() ? "" : "$"));
            Matcher m = pattern(Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL,
                    "(<" + tag + "[^>]*\\s" + attrName + "=(?<delim>['\"])(.*?)\\k<delim>[^>]*>)").matcher(html);
            while (m.find()) {
                if (valueMatcher.matcher(m.group(3)).lookingAt()) {
                    opens.add(m.group(1));
                }
            }

            if (opens.isEmpty() && !attrValue.contains(" ")) {
                Matcher m2 = pattern(Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL,
                        "(<" + tag + "[^>]*\\s" + attrName + "=((?:[^\\s>]|/>)*)[^>]*>)").matcher(html);
                while (m2.find()) {
                    if (valueMatcher.matcher(m2.group(2)).lookingAt()) {
                        opens.add(m2.group(1));
                    }
                }
            }
        }

        int searchFrom = 0;
        for (String open : (ArrayList<String>) opens) {
            String closed = "";
            if (!open.endsWith("/>")) {
                Matcher tagMatch = TAG_NAME.matcher(open);
                String thisTag = tagMatch.lookingAt() ? tagMatch.group(1) : tag;

                String start = "<" + thisTag;
                String end = "</" + thisTag;

                int openIndex = html.indexOf(open, searchFrom);
                int closeIndex = html.indexOf(end, openIndex >= 0 ? openIndex : searchFrom);
                int innerStart = html.indexOf(start, openIndex >= 0 ? openIndex + 1 : searchFrom);

                // Skip past closing tags that belong to nested elements of the same name
                while (innerStart < closeIndex && innerStart != -1) {
                    int nextClose = html.indexOf(end, end.length() + closeIndex);
                    if (nextClose != -1) closeIndex = nextClose;
                    innerStart = html.indexOf(start, innerStart + 1);
                }

                if (openIndex == -1 && closeIndex == -1) {
                    closed = "";
                } else {
                    if (openIndex > -1 && closeIndex > -1) {
                        closed = html.substring(open.length() + openIndex, closeIndex);
                    } else if (closeIndex > -1) {
                        closed = html.substring(searchFrom, closeIndex);
                    } else {
                        closed = html.substring(open.length() + openIndex);
                    }
                }
            }

            String trimmed = closed.trim();
            parts.add(trimmed);

            int openPos = html.indexOf(open, searchFrom);
            searchFrom = openPos >= 0 ? openPos : searchFrom;
            int foundAt = html.indexOf(trimmed, searchFrom);
            if (foundAt < 0) {
                if (searchFrom >= html.length()) continue;
                foundAt = html.length() - 1;
            }
            searchFrom = foundAt;
        }
        return parts;
    }

    public static ArrayList findAll(int flags, String pattern, String html) {
        ArrayList out = new ArrayList();
        Matcher m = pattern(flags, pattern).matcher(html);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    public static Size fromBytes(double bytes) {
        if (bytes == 0.0) return Size.NONE;

        double gb = new BigDecimal(bytes / (1024.0 * 1024.0 * 1024.0))
                .setScale(2, RoundingMode.HALF_EVEN)
                .doubleValue();
        return new Size(gb, gb + " GB");
    }

    public static String infoFromName(String info, String query, String queryPlus, String altQuery, String altQueryPlus, String season, boolean isEpisode) {
        info = dotted(info);
        query = dotted(query);
        info = info.replace(query, "");
        info = info.replace(queryPlus, "");

        if (altQuery != null && !altQuery.isEmpty()) {
            info = info.replace(altQuery.toLowerCase(Locale.ROOT), "");
        }
        if (altQueryPlus != null && !altQueryPlus.isEmpty()) {
            info = info.replace(dotted(altQueryPlus), "");
        }

        if (isEpisode) {
            String s = season.length() >= 2 ? season : "0" + season;
            info = info.replace(".s" + season, "");
            info = info.replace(".s" + s, "");
            info = info.replace(".season." + season, "");
            info = info.replace(".season" + season, "");
            info = info.replace(".season." + s, "");
            info = info.replace(".season" + s, "");
            info = info.replace("complete", "");
        }

        return "." + rstrip(lstrip(info, ".")) + ".";
    }

    public static String lstrip(String text, String chars) {
        int i = 0;
        while (i < text.length() && chars.indexOf(text.charAt(i)) >= 0) i++;
        return text.substring(i);
    }

    public static Pattern pattern(int flags, String regex) {
        String key = flags + ":" + regex;
        Pattern pattern = (Pattern) COMPILED.get(key);
        if (pattern == null) {
            if (COMPILED.size() >= 512) {
                COMPILED.clear();
            }
            pattern = Pattern.compile(regex, flags);
            COMPILED.put(key, pattern);
        }
        return pattern;
    }

    public static String printableAscii(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 0x20 && c <= 0x7E) || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\u000C') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String qual(String check) {
        if (any(check, SCR)) return "SCR";
        if (any(check, CAM)) return "CAM";
        if (any(check, RES_720)) return "720p";
        if (any(check, RES_1080)) return "1080p";
        if (any(check, RES_4K)) return "4K";
        if (check.contains(".hd.")) return "720p";
        return "SD";
    }

    public static String quotePlus(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String releaseQuality(String releaseInfo, String fileName) {
        if (releaseInfo == null || releaseInfo.isEmpty()) {
             return fileName != null ? qual(fileName.toLowerCase(Locale.ROOT)) : "SD";
        }
        return qual(releaseInfo);
    }

    public static String releaseTitleFormat(String title) {
        String releaseName = rstrip(lstrip(title.toLowerCase(Locale.ROOT).replace("'", ""), "."));
        return "." + NOT_RELEASE.matcher(releaseName)
                .replaceAll(".")
                .replace(".-.", "-").replace("-.", "-").replace(".-", "-")
                .replace("--", "-") + ".";
    }

    public static boolean removeLang(String info) {
        if (info == null || info.isEmpty()) return false;
        return any(info, DUBBED) || any(info, SUBS) || (info.endsWith(".srt.") && !any(info, SRT_CHECK));
    }

    public static String rstrip(String text) {
        int end = text.length();
        while (end > 0 && ".".indexOf(text.charAt(end - 1)) >= 0) end--;
        return text.substring(0, end);
    }

    // Compiles a user-supplied regex only if it avoids constructs prone to catastrophic backtracking
    // (nested or stacked quantifiers, backreferences, comments, free-spacing mode); otherwise null.
    public static Pattern safePattern(int flags, String regex) {
        if (regex.isEmpty() || regex.length() > 2000) return null;
        // Each frame: {contains a quantifier, contains an alternation, is a lookaround/atomic group}
        ArrayDeque stack = new ArrayDeque();
        boolean charClass = false;
        boolean previousGroupQuantifies = false;
        boolean previousQuantifier = false;
        int quantCount = 0;

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            if (c == '\\') {
                int next = i + 1;
                i += (next < regex.length() && regex.charAt(next) == 'c') ? 2 : 1;
                if (i >= regex.length()) return null;
                char escape = regex.charAt(next);
                if (escape == 'Q') return null;
                if (!charClass && ((escape >= '1' && escape <= '9') || escape == 'k')) return null;
                previousGroupQuantifies = false;
                previousQuantifier = false;
                continue;
            }

            if (charClass) {
                if (c == '[') return null;
                if (c == ']') charClass = false;
                continue;
            }

            if (c == '(' && regex.startsWith("(?", i)) {
                int j = i + 2;
                if (j < regex.length() && regex.charAt(j) == '#') return null;
                while (j < regex.length()) {
                    char modifier = regex.charAt(j);
                    if (modifier == 'x') return null;
                    if ((modifier >= 'a' && modifier <= 'z') || (modifier >= 'A' && modifier <= 'Z') || modifier == '-' || modifier == '^') {
                        j++;
                    } else {
                        break;
                    }
                }
            }

            boolean isQuantifier = false;
            if (c == '*' || c == '+') {
                isQuantifier = true;
            } else if (c == '{') {
                int end = regex.indexOf('}', i);
                if (end >= 0) {
                    String braceContent = regex.substring(i + 1, end);
                    Matcher m = BRACE.matcher(braceContent);
                    if (m.matches()) {
                        if (m.group(2) == null) {
                            String min = m.group(1).replaceFirst("^0+(?=.)", "");
                            if (min.length() > 1 || min.charAt(0) >= '2') isQuantifier = true;
                        } else if (!m.group(3).isEmpty()) {
                            String min = m.group(3).replaceFirst("^0+(?=.)", "");
                            if (min.length() > 1 || min.charAt(0) >= '2') isQuantifier = true;
                        } else {
                            isQuantifier = true;
                        }
                    }
                }
            }

            if (isQuantifier) {
                if (previousGroupQuantifies) return null;
                if (!stack.isEmpty()) ((boolean[]) stack.peek())[0] = true;
                if (previousQuantifier && ++quantCount > 2) return null;
            }
            previousQuantifier = c == '.';

            if (c == '|') {
                if (!stack.isEmpty() && !((boolean[]) stack.peek())[2]) ((boolean[]) stack.peek())[1] = true;
                previousGroupQuantifies = false;
            } else if (c == '[') {
                charClass = true;
                int next = regex.startsWith("[^", i) ? i + 2 : i + 1;
                if (next < regex.length() && regex.charAt(next) == ']') return null;
                previousGroupQuantifies = false;
            } else if (c == '(') {
                boolean skipQuantifier = regex.startsWith("(?=", i) || regex.startsWith("(?!", i) ||
                        regex.startsWith("(?<=", i) || regex.startsWith("(?<!", i) || regex.startsWith("(?>", i);
                stack.push(new boolean[]{false, false, skipQuantifier});
                previousGroupQuantifies = false;
            } else if (c == ')') {
                if (stack.isEmpty()) return null;
                boolean[] frame = (boolean[]) stack.pop();
                previousGroupQuantifies = frame[0] || frame[1];
                if (!stack.isEmpty()) {
                    if (frame[0]) ((boolean[]) stack.peek())[0] = true;
                    if (frame[1] && !frame[2]) ((boolean[]) stack.peek())[1] = true;
                }
            } else {
                previousGroupQuantifies = false;
            }
        }

        if (charClass || !stack.isEmpty()) return null;
        try {
            return Pattern.compile(regex, flags);
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public static Size size(String sizeStr) {
        if (sizeStr == null || sizeStr.isEmpty() || sizeStr.equals("0")) return Size.NONE;
        try {
            boolean isGb = sizeStr.toLowerCase(Locale.ROOT).endsWith("gb") || sizeStr.toLowerCase(Locale.ROOT).endsWith("gib");
            double divisor = isGb ? 1.0 : 1024.0;

            int dots = 0;
            for (int i = 0; i < sizeStr.length(); i++) if (sizeStr.charAt(i) == '.') dots++;

            String processedStr = dots == 2 ? sizeStr.replaceFirst("\\.", ",") : sizeStr;

            processedStr = processedStr.replace(",", "");
            processedStr = NOT_SIZE.matcher(processedStr).replaceAll("");
            double val = Double.parseDouble(processedStr);
            val = val / divisor;

            double finalVal = new BigDecimal(val)
                    .setScale(2, RoundingMode.HALF_EVEN)
                    .doubleValue();

            return new Size(finalVal, new BigDecimal(finalVal).setScale(2, RoundingMode.HALF_EVEN).toPlainString() + " GB");
        } catch (RuntimeException ignored) {
        }
        return Size.NONE;
    }
    public static String unquotePlus(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                int cp = text.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
