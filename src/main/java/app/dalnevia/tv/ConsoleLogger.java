/*
 * Sends WebView console messages to the Android log under the DalneviaWeb tag, with each message's
 * source and line number. Quieter levels are logged only when the debuggable flag was set.
 */
package app.dalnevia.tv;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogger extends WebChromeClient {
    public final boolean debuggable;

    public ConsoleLogger(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING || this.debuggable) {
            // Errors are written at ERROR priority and all other levels at INFO; returning true
            // marks the message as handled.
            Log.println(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR ? Log.ERROR : Log.INFO, "DalneviaWeb", consoleMessage.message() + " @" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
        }
        return true;
    }
}
