package app.dalnevia.tv;

import org.json.JSONObject;

/** Fetches a card's catalog meta for the player, without throwing. */
public abstract class MetaClient {
    /** Starts what get returns for a failed fetch; no JSON body starts with it. */
    public static final String FAILED = "failed:";

    /** The body at url, or FAILED and the reason. */
    public static String get(String url) {
        try {
            return Meta.getText(10_000, url);
        } catch (Exception error) {
            return FAILED + Meta.why(error);
        }
    }

    public static boolean failed(String body) {
        return body == null || body.startsWith(FAILED);
    }

    /** The catalog meta URL of the card's title; an episode's is its series'. */
    public static String movieUrl(JSONObject card) {
        String imdb = card.optString("imdb");
        boolean series = "series".equals(card.optString("type")) || "episode".equals(card.optString("type"))
                || card.has("season");
        return SourceRequestPolicy.endpoint("cinemeta", "https://v3-cinemeta.strem.io/")
                + "meta/" + (series ? "series" : "movie") + "/" + imdb + ".json";
    }
}
