package app.dalnevia.tv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Runs script in the page, or copies text to the clipboard. */
public final class BridgeRunner implements Runnable {

    public final int kind;
    public final Bridge owner;
    public final String text;

    public BridgeRunner(Bridge owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        // kind 0 and the default case do the same thing. kind 1 copies text to the clipboard
        // labelled "DALNEVIA".
        switch (kind) {
            case 0 -> {
                if (owner.closed) return; // the bridge closed while this waited its turn
                // WebView must be called on the thread that created it, so this runs as a posted
                // task.
                owner.web.evaluateJavascript(text, null);
            }
            case 1 -> ((ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("DALNEVIA", text));
            default -> {
                if (owner.closed) return; // the bridge closed while this waited its turn
                owner.web.evaluateJavascript(text, null);
            }
        }
    }
}
