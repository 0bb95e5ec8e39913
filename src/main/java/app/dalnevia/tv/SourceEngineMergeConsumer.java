/*
 * Turns each search hit, a JSON object, into one call to SourceEngine.merge, so an instance is
 * meant to be handed to a forEach over hits. The engine, promo list, output list and seen map are
 * fixed at construction, so every hit handled by one instance merges into the same sources list
 * and shares the same seen map. Hits whose name matches a promo entry are dropped before any size
 * or provider is read.
 */
package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SourceEngineMergeConsumer implements Consumer {
    public final SourceEngine engine;
    public final List promos;
    public final ArrayList sources;
    public final HashMap seen;

    public SourceEngineMergeConsumer(SourceEngine engine, List promos, ArrayList sources, HashMap seen) {
        this.engine = engine;
        this.promos = promos;
        this.sources = sources;
        this.seen = seen;
    }

    @Override
    public final void accept(Object hit) {
        JSONObject json = (JSONObject) hit;
        // Lower-casing with Locale.ROOT makes one hash in upper and lower case compare equal on
        // any device locale; a missing hash becomes an empty string.
        String hash = json.optString("hash", "").toLowerCase(Locale.ROOT);
        // The name falls back to "title", then to an empty string.
        String name = json.optString("name", json.optString("title", ""));
        String context = name + " " + json.optString("quality", "") + " " + json.optString("info", "");
        List<String> promos = this.promos;
        // A null promo list turns promo filtering off.
        if (promos == null || !SourceEngine.promoAny(name, promos)) {
            // Without "sizeMB" the "size" value is scaled up by 1024 to megabytes.
            double mb = json.has("sizeMB") ? json.optDouble("sizeMB", 0.0d) : json.optDouble("size", 0.0d) * 1024.0d;
            String provider = json.optString("provider", "Provider");
            this.engine.merge(this.sources, hash, name, context, mb, provider, this.seen);
        }
    }
}
