/*
 * Callable that loads one title card through Meta.newCard with a fourteen-day maximum age. It
 * returns null instead of throwing when the card cannot be fetched or built.
 */
package app.dalnevia.tv;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class CardCall implements Callable<JSONObject> {
    private final Meta meta;
    private final String type;
    private final String imdb;

    public CardCall(Meta meta, String type, String imdb) {
        this.meta = meta;
        this.type = type;
        this.imdb = imdb;
    }

    @Override
    public JSONObject call() {
        try {
            return meta.newCard(type, 14L * 24 * 60 * 60_000, imdb);
        } catch (Exception unavailable) {
            return null;
        }
    }
}
