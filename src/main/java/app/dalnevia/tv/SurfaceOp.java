package app.dalnevia.tv;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

// Hands one Surface to the stage process. A gen at or below the client's
// close cursor is already gone and is not sent.
public final class SurfaceOp implements StageClient.Op {
    private final StageClient client; private final int gen, id, x, y, w, h; private final Surface surface;

    public SurfaceOp(StageClient client, int gen, int id, Surface surface, int x, int y, int w, int h) {
        this.client = client; this.gen = gen; this.id = id; this.surface = surface;
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    @Override public final void send(IBinder b) throws RemoteException {
        // Checked at send time, not at construction, so a surface closed while this op was parked
        // is skipped.
        synchronized (client) { if (gen <= client.gone) return; }
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(id); data.writeInt(gen); surface.writeToParcel(data, 0);
            data.writeInt(x); data.writeInt(y); data.writeInt(w); data.writeInt(h);
            b.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally { data.recycle(); }
        // Reported on the main thread only after a transact that did not throw; a skipped gen
        // never reports.
        client.main.post(() -> { SyncState l = client.listener; if (l != null) l.surfaceOk(id); });
    }
}
