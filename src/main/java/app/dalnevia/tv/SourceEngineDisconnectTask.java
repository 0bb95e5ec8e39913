/*
 * A TimerTask that disconnects the given HttpURLConnection when it runs, so scheduling it on a
 * Timer ends a request that is still open at that time. Both kinds perform the same disconnect.
 */
package app.dalnevia.tv;

import java.net.HttpURLConnection;
import java.util.TimerTask;

public final class SourceEngineDisconnectTask extends TimerTask {
    public final int kind;
    public final HttpURLConnection connection;

    public SourceEngineDisconnectTask(HttpURLConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connection.disconnect();
                return;
            default:
                this.connection.disconnect();
                return;
        }
    }
}
