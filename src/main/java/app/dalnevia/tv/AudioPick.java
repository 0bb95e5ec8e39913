/*
 * Holds language helpers for choosing an audio track. NOT_ORIGINAL flags track titles that name a
 * dub, voice-over, translation or commentary, in Latin terms and in non-Latin stems, and
 * COMMENTARY flags commentary alone. primary reduces a language tag to its base code and merges
 * legacy and variant codes. countryLanguage maps the first listed country to a language code.
 */
package app.dalnevia.tv;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AudioPick {

    /**
     * Case-insensitive with Unicode matching; the Latin terms need word boundaries, but translat
     * and comment take any suffix ("Translated", "Commentary") and voice.?over takes "voiceover"
     * or "voice-over". The non-Latin stems match anywhere, even inside longer words.
     */
    public static final Pattern NOT_ORIGINAL = Pattern.compile(
            "(?iu)\\b(dub|dubbed|dubbing|mvo|dvo|avo|svo|voice.?over"
                    + "|lektor|lector|translat\\w*|comment\\w*)\\b"
                    + "|\u0434\u0443\u0431\u043b|\u043f\u0435\u0440\u0435\u0432\u043e\u0434"
                    + "|\u043c\u043d\u043e\u0433\u043e\u0433\u043e\u043b\u043e\u0441"
                    + "|\u0434\u0432\u0443\u0445\u0433\u043e\u043b\u043e\u0441"
                    + "|\u043e\u0434\u043d\u043e\u0433\u043e\u043b\u043e\u0441"
                    + "|\u0437\u0430\u043a\u0430\u0434\u0440"
                    + "|\u043a\u043e\u043c\u043c\u0435\u043d\u0442");
    /**
     * Holds only the commentary markers from NOT_ORIGINAL, with the same boundary rules.
     */
    public static final Pattern COMMENTARY = Pattern.compile(
            "(?iu)\\bcomment\\w*|\u043a\u043e\u043c\u043c\u0435\u043d\u0442");

    public static String primary(String value) {
        if (value == null)
            return "";
        // Null gives "". Otherwise the tag is lowercased and cut at the first hyphen or
        // underscore: "pt-BR" becomes "pt", "zh_Hant" becomes "zh". Unlisted codes pass through,
        // so "eng" stays three letters.
        value = value.toLowerCase(Locale.ROOT).split("[-_]", 2)[0].trim();
        switch (value) {
            // Chinese codes merge into "zh", old "iw" and "in" into "he" and "id", and Norwegian
            // forms into "no".
            case "chi":
            case "yue":
            case "zho":
                return "zh";
            case "iw":
                return "he";
            case "in":
                return "id";
            case "fil":
                return "tl";
            case "nb":
            case "nn":
            case "nob":
            case "nno":
            case "nor":
                return "no";
            default:
                return value;
        }
    }

    public static String countryLanguage(String country) {
        if (country == null || country.trim().isEmpty())
            return null;
        // Only the first comma-separated country counts: "Canada, France" gives "canada", then
        // "en". Blank, null or unlisted input gives null.
        country = country.split(",", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (country) {
            case "argentina":
            case "chile":
            case "colombia":
            case "cuba":
            case "mexico":
            case "peru":
            case "spain":
            case "uruguay":
            case "venezuela":
                return "es";
            case "brazil":
            case "portugal":
                return "pt";
            case "china":
            case "hong kong":
            case "taiwan":
                return "zh";
            case "russia":
            case "soviet union":
                return "ru";
            case "united states":
            case "usa":
            case "united kingdom":
            case "uk":
            case "new zealand":
            case "australia":
            case "canada":
            case "south africa":
            case "ireland":
            case "nigeria":
                return "en";
            case "japan":
                return "ja";
            case "egypt":
            case "lebanon":
            case "saudi arabia":
            case "united arab emirates":
                return "ar";
            case "france":
                return "fr";
            case "germany":
            case "austria":
            case "east germany":
            case "west germany":
                return "de";
            case "india":
                return "hi";
            case "korea":
            case "south korea":
                return "ko";
            case "iran":
                return "fa";
            case "italy":
                return "it";
            case "turkey":
            case "t\u00fcrkiye":
                return "tr";
            case "thailand":
                return "th";
            case "vietnam":
                return "vi";
            case "indonesia":
                return "id";
            case "poland":
                return "pl";
            case "israel":
                return "he";
            case "netherlands":
                return "nl";
            case "greece":
                return "el";
            case "sweden":
                return "sv";
            case "norway":
                return "no";
            case "denmark":
                return "da";
            case "finland":
                return "fi";
            // "ukraine" returns the language code "uk", while the country alias "uk" above returns
            // "en".
            case "ukraine":
                return "uk";
            case "romania":
                return "ro";
            case "hungary":
                return "hu";
            case "czechia":
            case "czech republic":
            case "czechoslovakia":
                return "cs";
            case "philippines":
                return "tl";
            case "iceland":
                return "is";
            default:
                return null;
        }
    }
}
