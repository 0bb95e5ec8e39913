/*
 * Sends launch command code 2 for one id. The LaunchWriter is built at send time, so an op parked
 * in waiting writes the startMode and preferences current when it actually leaves.
 */
package app.dalnevia.tv;

import android.os.IBinder;
import android.os.RemoteException;

// The launch by correlation id.
public final class StartOp implements StageClient.Op {
    private final StageClient client; private final int id; private final boolean starting, fromStart; private final String mode;

    public StartOp(StageClient client, int id, boolean starting, boolean fromStart, String mode) {
        this.client = client; this.id = id; this.starting = starting;
        this.fromStart = fromStart; this.mode = mode;
    }

    @Override public final void send(IBinder b) throws RemoteException {
        StageClient.transact(b, 2, id, new LaunchWriter(client, starting, fromStart, mode));
    }
}
