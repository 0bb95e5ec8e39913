package app.dalnevia.tv;

import android.os.IBinder;
import android.os.RemoteException;

// Asks the stage process to lift the stage with this id.
public final class LiftOp implements StageClient.Op {
    private final int id;

    public LiftOp(int id) { this.id = id; }

    /**
     * Code 5 carries only the id, with no body after it.
     */
    @Override public final void send(IBinder b) throws RemoteException { StageClient.transact(b, 5, id, null); }
}
