package app.dalnevia.tv;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync-thread work for the page. Kind 0 syncs now, 1 lists devices, 2 stops a code invite, 3
 * leaves the household, and any other kind deletes it.
 */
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
        case 0: {
                Sync q = sync;
                q.readKept();
                // An unlinked device gets its status without a pass.
                if (q.linked) q.run();
                return q.status();
            }
        case 1: {
                Sync q = sync;
                int spare = q.devices;
                JSONArray roster = q.core.listDevices();
                q.devices = q.core.devices;
                // A changed count gets a pass first, then the list again.
                if (q.devices != spare) { q.run(); roster = q.core.listDevices(); q.devices = q.core.devices; }
                return SyncApi.fields("devices", roster);
            }
        case 2: {
                Sync q = sync;
                // Network errors are ignored, so stopping always answers true. A household made
                // alone for the code that nobody joined is then settled.
                try {
                    SyncCore core = q.core;
                    SyncState.Household household = core.state.household();
                    if (household != null) {
                        String auth = household.auth();
                        core.api.call("uninvite", auth, new JSONObject());
                    }
                    if (!q.linked) q.settleAlone();
                } catch (IOException ignored) {}
                return Boolean.TRUE;
            }
        case 3: {
                Sync q = sync;
                SyncState.Household household = q.state().household();
                // The id is read before unlinking, so the sister apps are told which household was
                // left.
                String id = household == null ? "" : household.id;
                q.core.unlink();
                q.left(id);
                return Boolean.TRUE;
            }
        default: {
                Sync q = sync;
                SyncState.Household household = q.state().household();
                String id = household == null ? "" : household.id;
                SyncCore core = q.core;
                SyncState.Household current = core.state.household();
                // The household is forgotten only after the server has accepted the delete. A
                // failed call leaves it in place and the sisters untold.
                if (current != null) {
                    String auth = current.auth();
                    core.api.call("delete", auth, new JSONObject());
                    core.forget();
                }
                q.left(id);
                return Boolean.TRUE;
            }
        }
    }
}
