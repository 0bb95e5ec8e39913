/*
 * Callable that runs a lookup for Meta on a pool thread, chosen by kind: 0 resolves a person by
 * name with failure memory on, 1 finds series crediting the query, 2 searches movies, and any
 * other kind finds movies crediting it.
 */
package app.dalnevia.tv;

import java.util.concurrent.Callable;

import org.json.JSONException;

public final class MetaCall implements Callable {
    private final int kind;
    private final Meta meta;
    private final String query;

    public MetaCall(Meta meta, String query, int kind) {
        this.kind = kind;
        this.meta = meta;
        this.query = query;
    }

    @Override
    public Object call() throws JSONException {
        switch (kind) {
        case 0:
            return Meta.lookUp(query, true);
        case 1:
            return meta.creditsKind("series", query);
        case 2:
            return meta.searchKind("movie", query);
        default:
            return meta.creditsKind("movie", query);
        }
    }
}
