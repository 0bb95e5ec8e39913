/*
 * Runs the page's sync requests that carry a JSON argument, chosen by kind: 0 starts a nearby
 * pairing, 1 makes an invite code, 2 joins by code or link, 3 removes a device, 4 sets key
 * sharing, and any other kind renames this device. Kind 0 starts its own thread and returns at
 * once. The other kinds work on the engine and then read the kept state back, usually followed by
 * a pass. User-facing failures are thrown as exceptions with short messages, which onThread
 * rethrows to the caller of Sync.call.
 */
package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class SyncRequest implements Callable {

    public final int kind;
    public final Sync sync;
    public final JSONObject object;

    public SyncRequest(Sync sync, JSONObject object, int kind) {
        this.kind = kind;
        this.sync = sync;
        this.object = object;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
        case 0: {
                JSONObject request = object;
                SyncLan engine = sync.lan;
                String id = request.optString("id");
                // null when the page did not send shareKeys, so "not sent" stays distinct from
                // false further on.
                Boolean shareKeys = request.has("shareKeys") ? Boolean.valueOf(request.optBoolean("shareKeys")) : null;
                boolean move = request.optBoolean("move");
                // One link at a time.
                synchronized (engine) {
                    if (engine.asking || engine.busy()) throw new IllegalStateException(
                            "Another link is under way. Finish that one first.");
                    // asking is set inside the same lock as the check, so two starts cannot both
                    // get past it.
                    engine.asking = true;
                }
                SyncLan.Peer peer = engine.nearby.get(id);
                String asker = peer == null ? "" : peer.name;
                // The ask state is reset before the thread starts, so sure or cancelled from an
                // earlier ask cannot carry over.
                String session = "a" + System.nanoTime();
                engine.askingSession = session;
                engine.sure = false;
                engine.cancelled = false;
                // Waiting happens on a daemon thread, so the page gets the session id at once
                // instead of blocking the sync thread.
                Thread waiting = new Thread(new PairAsk(engine,
                        session, peer, asker, shareKeys, move), "dalnevia-sync-pair");
                waiting.setDaemon(true);
                waiting.start();
                return SyncApi.fields("session", session);
            }
        case 1: {
                JSONObject request = object;
                String[] code = sync.core.invite(sync.name,
                        request.has("shareKeys") ? Boolean.valueOf(request.optBoolean("shareKeys")) : null, true);
                sync.readKept();
                // Only a device that is now linked hands the household on and runs a pass. A new
                // alone household waits for another device to join.
                if (sync.linked) {
                    sync.linkedNow();
                    sync.post(new SyncTask(sync, 1));
                }
                // For example, a code "AB12CD34" is shown as "AB12-CD34". The QR encodes the link
                // at code[1], and the page is told the code lasts 600000 ms, which is ten minutes.
                return SyncApi.fields("code", code[0].substring(0, 4) + "-" + code[0].substring(4),
                        "qr", Qr.svg(code[1], false),
                        "expiresMs", 600000);
            }
        case 2: {
                JSONObject request = object;
                // When both are present, the link wins over the code; the same join call handles
                // either.
                String link = request.has("link") ? request.optString("link") : request.optString("code");
                if (sync.linked && !request.optBoolean("move")) {
                    throw new IllegalStateException("This device is already in a household.");
                }
                try {
                    sync.core.join(link, sync.name);
                } catch (IllegalArgumentException badCode) {
                    // The message is chosen by the refusal reason; any reason other than these two
                    // gets the generic wording.
                    throw new Exception("That code isn't right. Codes have 8 letters and numbers.");
                } catch (SyncApi.Refused refused) {
                    if (refused.why.equals("no invite")) {
                        throw new Exception("That code isn't right, or it has run out. Make a new one on the other device.");
                    }
                    if (refused.why.equals("too many devices")) {
                        throw new Exception("This household is full.");
                    }
                    throw new Exception("The server said no. Try again in a moment.");
                }
                // Telemetry records whether the join came from a QR link or a typed code.
                Telemetry.count(request.has("link") ? "sync.link.qr" : "sync.link.code");
                sync.linkedNow();
                sync.run();
                sync.kick(20000L);
                return SyncApi.fields("devices", sync.devices, "moved", request.optBoolean("move"));
            }
        case 3: {
                JSONObject request = object;
                SyncCore core = sync.core;
                String device = request.getString("id");
                SyncState state = core.state;
                SyncState.Household household = state.household();
                if (household != null) {
                    // Removing this device's own id is simply an unlink.
                    if (device.equals(household.device)) {
                        core.unlink();
                    } else {
                        // The removed device may rejoin only with this secret.
                        String rejoin = Ui.randomHex(32);
                        // Only the hash of the rejoin secret goes to the server. The secret itself
                        // stays in the household and is published in the house record "r" together
                        // with the generation.
                        String auth = household.auth();
                        JSONObject remove = SyncApi.fields("did", device,
                                "rejoin_hash", Ui.textHash(rejoin));
                        JSONObject answer = core.api.call("remove", auth, remove);
                        household.rejoin = rejoin;
                        // Takes the generation from the server's answer; without one, the local
                        // generation goes up by one, for example 4 becomes 5.
                        household.gen = answer.optInt("gen", household.gen + 1);
                        state.save(household);
                        JSONObject record = SyncApi.fields("s", rejoin, "g", household.gen);
                        SyncCore.House house = core.house;
                        house.put("r", record);
                        // The removed device's "d|" row is deleted from the local house rows and
                        // passed to noteGone, and the house revision is then raised.
                        String gone = "d|".concat(device);
                        SyncCore owner = house.core;
                        JSONObject rows = owner.state.house();
                        rows.remove(gone);
                        owner.state.house(rows);
                        ArrayList<String> scopes = new ArrayList<>(Arrays.asList(new String[]{gone}));
                        core.houseEngine.noteGone(scopes);
                        house.revision += 1L;
                    }
                }
                // The read-back, pass and listing happen even when no household exists.
                sync.readKept();
                sync.run();
                return SyncApi.fields("devices", sync.core.listDevices());
            }
        case 4: {
                JSONObject request = object;
                sync.core.setShareKeys(request.optBoolean("on"));
                sync.readKept();
                if (sync.linked) sync.run();
                return sync.status();
            }
        default: {
                JSONObject request = object;
                // The name is trimmed first, so an all-blank name counts as empty and is refused;
                // anything over 30 characters is refused too.
                String nick = request.optString("name").trim();
                if (nick.isEmpty() || nick.length() > 30) throw new IllegalArgumentException("Give this device a name (up to 30 letters).");
                SyncState state = sync.core.state;
                SyncState.Household household = state.household();
                // The name goes into the household when there is one, and always into keep, so
                // readKept finds it either way.
                if (household != null) { household.name = nick; state.save(household); }
                sync.state().keep(sync.state().keep().put("name", nick));
                sync.readKept();
                if (sync.linked) sync.run();
                return sync.status();
            }
        }
    }
}
