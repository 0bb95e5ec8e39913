/*
 * Runs one of the page's sync actions that take no argument, chosen by kind through the mapping in
 * Sync.call: 0 syncs now, 1 lists devices, 2 stops an invite code, 3 unlinks this device, and any
 * other kind deletes the household. Each case returns the fresh status, a devices list or TRUE.
 */
package app.dalnevia.tv;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncAction implements Callable<Object> {

    public final int kind;
    public final Sync sync;

    public SyncAction(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (kind) {
        // Without a household, only the status is read back; no pass runs.
        case 0: {
                sync.readKept();
                if (sync.linked) sync.run();
                return sync.status();
            }
        case 1: {
                int before = sync.devices;
                JSONArray roster = sync.core.listDevices();
                sync.devices = sync.core.devices;
                // A changed count gets a pass first, then the list again.
                if (sync.devices != before) { sync.run(); roster = sync.core.listDevices(); sync.devices = sync.core.devices; }
                return SyncApi.fields("devices", roster);
            }
        // A failed uninvite is ignored. An unlinked device then settles any alone household that
        // was made for the code.
        case 2: {
                try {
                    SyncCore core = sync.core;
                    SyncState.Household household = core.state.household();
                    if (household != null) {
                        core.api.call("uninvite", household.auth(), new JSONObject());
                    }
                    if (!sync.linked) sync.settleAlone();
                } catch (IOException ignored) {}
                return Boolean.TRUE;
            }
        case 3: {
                SyncState.Household household = sync.state().household();
                String id = household == null ? "" : household.id;
                sync.core.unlink();
                sync.left(id);
                return Boolean.TRUE;
            }
        // The id is read before the delete, so left can still name it to the sister apps.
        default: {
                SyncState.Household household = sync.state().household();
                String id = household == null ? "" : household.id;
                SyncCore core = sync.core;
                SyncState.Household current = core.state.household();
                if (current != null) {
                    core.api.call("delete", current.auth(), new JSONObject());
                    core.forget();
                }
                sync.left(id);
                return Boolean.TRUE;
            }
        }
    }
}
