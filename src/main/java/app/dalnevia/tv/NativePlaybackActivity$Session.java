package app.dalnevia.tv;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// What a watch started with: the stream, its sources and the one chosen, and the catalog card.
public final class NativePlaybackActivity$Session {
    /**
     * Public mutable fields with no defaults beyond null, 0 and false, and nothing here checks
     * them.
     */
    public String url;
    public HashMap<String, String> headers;
    public long startAtMs;
    public List<SourceEngine.Source> sources;
    public SourceEngine.Source chosen;
    public CatalogItem item;
    public JSONObject card;
    public boolean pick, counted;
    public long pressedAt;
}
