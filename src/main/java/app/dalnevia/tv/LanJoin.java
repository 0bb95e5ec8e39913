/*
 * Joins a household through SyncCore.join with a session link, refusing when this device is
 * already linked unless move is set. After joining, it hands the household to the sister apps with
 * linkedNow, runs one pass at once and schedules another no sooner than 20 s later.
 */
package app.dalnevia.tv;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class LanJoin implements Callable {

    public final Sync sync;
    public final boolean move;
    public final String session;

    public LanJoin(Sync sync, boolean move, String session) {
        this.sync = sync;
        this.move = move;
        this.session = session;
    }

    @Override
    public final Object call() throws IOException, GeneralSecurityException, JSONException {
        if (sync.linked && !move) throw new IllegalStateException("This device is in a household now. Try again to move it.");
        sync.core.join(session, sync.name);
        Telemetry.count("sync.link.lan");
        sync.linkedNow();
        sync.run();
        sync.kick(20000L);
        return Boolean.TRUE;
    }
}
