package app.dalnevia.tv;

/** Told when the auth link's browser tab is closed. */
public interface BrowserCallback {
    void closed();
}
