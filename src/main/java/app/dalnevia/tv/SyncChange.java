/*
 * Consumes library changes. Kind 0 receives forgotten keys and either posts them to the sync
 * thread or buffers them in Sync.goneEarly until the engine exists. Any other kind receives the
 * set of changed areas, refreshes the recommendation rows when "likes" is among them, and tells
 * the page.
 */
package app.dalnevia.tv;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

public final class SyncChange implements Consumer, Sync.Gone {

    public final int kind;
    public final Sync sync;

    public SyncChange(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final void accept(Object v) {
        switch (kind) {
        case 0: {
                List scopes = (List) v;
                // Keys gone while the engine was down are booked for its start.
                Handler handler = sync.handler;
                // Once the engine exists, keys that go while the device is unlinked are dropped
                // rather than buffered.
                if (handler != null && sync.core != null) {
                    // The list is copied, so later changes to the caller's list do not reach the
                    // posted work.
                    if (sync.linked) handler.post(new SyncWork(0, sync, new ArrayList<>(scopes)));
                } else {
                    synchronized (sync.goneEarly) {
                        sync.goneEarly.addAll(scopes);
                    }
                }
            }
            break;
        default: {
                Set areas = (Set) v;
                if (areas.contains("likes")) RecRows.soon(sync.app, true);
                sync.event("syncChanged", SyncApi.fields("what", new JSONArray(areas)));
            }
            break;
        }
    }
}
