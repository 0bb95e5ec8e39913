/*
 * Two-argument handler whose kind picks the job. Kind 0 follows a profile from its old id to a new
 * one, moving its Recent rows and its rows file. The other kinds forward an action and a message
 * to a Bridge.
 */
package app.dalnevia.tv;

import android.content.Context;

import java.io.File;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class SyncEvent implements BiConsumer, Sync.Apply {

    public final int kind;
    public final Object target;

    public SyncEvent(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object v, Object v1) {
        switch (kind) {
        case 0: {
                Sync sync = (Sync) target;
                String previous = (String) v;
                String remote = (String) v1;
                // Recent rows under the old profile id move to the new one.
                boolean any = false;
                // Recent.class guards the titles list here. The save happens outside the lock, and
                // only when a row actually changed.
                synchronized (Recent.class) {
                    for (JSONObject row : Recent.titles) {
                        if (previous.equals(row.optString("profile"))) {
                            Recent.put(row, "profile", remote);
                            any = true;
                        }
                    }
                }
                if (any) Recent.save();
                // The profile's rows file follows it.
                Context context = sync.app;
                // When the old id has no rows file, there is nothing to rename.
                File moved = RecRows.file(context, previous);
                File landed = RecRows.file(context, remote);
                moved.renameTo(landed);
                Telemetry.count("sync.link.apart");
            }
            break;
        // Both forwarding kinds receive the action first and the message second, so each ends in
        // emit(message, action).
        case 1:
                ((Bridge) this.target).emit(v1, (String) v);
            break;
        default: {
                String action = (String) v;
                JSONObject message = (JSONObject) v1;
                ((Bridge) this.target).emit(message, action);
            }
            break;
        }
    }
}
