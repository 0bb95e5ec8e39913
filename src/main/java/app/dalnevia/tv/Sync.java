/*
 * Keeps household sync for the process in a single instance made by get, and wires the Library's
 * gone, dropped and moved callbacks to SyncChange, SyncSink and SyncEvent. lifted starts a handler
 * thread whose first task, SyncTask kind 3, builds the SyncCore. Until that task runs, handler and
 * core are null, so kick, post and onThread either do nothing or start the thread first. call
 * dispatches the page's requests, mostly as SyncAction and SyncRequest run through onThread. run
 * performs one pass, then refreshes the cached fields through readKept, and status packs those
 * fields into the JSON the page reads.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Household sync. Schedules passes of {@link SyncCore} on its own thread, tells the sister apps
 * about the household, adopts one arriving from them, and answers the page's {@code sync*} calls.
 * Nearby pairing is driven by {@link SyncLan}.
 */
public final class Sync {

    /** Told the keys the library forgot, as a List of String. */
    public interface Gone extends Consumer { }

    /** Told the id of a profile the library dropped. */
    public interface Dropped extends Consumer { }

    /** Told a profile's old and new id when it moves. */
    public interface Apply extends BiConsumer { }

    /** An event for the page: its name and detail. */
    public interface Emit extends BiConsumer<String, JSONObject> { }

    public static Sync instance;

    /**
     * Stores the application context rather than the caller's, so the shared instance is not tied
     * to any one activity.
     */
    public static synchronized Sync get(ContextWrapper context) {
        if (instance == null) instance = new Sync(context.getApplicationContext());
        return instance;
    }

    public final Context app;
    public SyncState state;
    public volatile SyncCore core;
    public HandlerThread thread;
    public volatile Handler handler;
    public volatile boolean up;
    public volatile BiConsumer<String, JSONObject> page;
    public volatile SyncLan lan;
    public volatile boolean inView;
    /**
     * kick removes and reposts this same runnable, so at most one pass it scheduled waits in the
     * queue at a time.
     */
    public final SyncTask pass = new SyncTask(this, 0);

    /**
     * Set after the first linked pass, so the linking telemetry is counted once per process.
     */
    public boolean counted;
    public volatile boolean linked;
    public volatile boolean kept;
    public volatile boolean removed;
    public volatile boolean shareKeys;
    public volatile long lastSync;
    // Monotonic stamp of the last linked pass, reported as agoMs; -1 until one succeeds.
    public volatile long lastUptime = -1L;
    /**
     * Uptime at which the last scheduled pass began, set by SyncTask kind 0. kick measures its 20
     * s floor from it, and the starting value 0 leaves that floor already passed.
     */
    public long ranAt;
    /**
     * A link taken by incoming before lifted, handed to the page by lifted.
     */
    public volatile String pendingLink;

    // Keys gone before the engine was up, handed over once it is.
    public final ArrayList<String> goneEarly = new ArrayList<>();

    /**
     * True while run is inside a pass, which status reports as "syncing".
     */
    public volatile boolean passing;
    public volatile int devices;
    /**
     * Empty after a successful pass; any text makes status report "failed".
     */
    public volatile String failure = "";
    public volatile String name = "";
    public volatile String lanId = "";
    public volatile String tag = "";
    public volatile String form = "";

    public Sync(Context context) {
        app = context;
        Library library = Library.get(context);
        // The handlers are registered as soon as the instance exists. Keys gone before the engine
        // is up are therefore buffered in goneEarly rather than lost.
        library.goneTo = new SyncChange(this, 0);
        library.droppedTo = new SyncSink(0);
        library.movedTo = new SyncEvent(0, this);
    }

    /** Answers the page's sync requests; anything that touches the engine runs on the sync thread. */
    public final Object call(String request, JSONObject object) throws Exception {
        switch (request) {
            case "syncUnlink":
                return onThread(new SyncAction(this, 3));
            case "syncNow":
                return onThread(new SyncAction(this, 0));
            case "syncRemoveDevice":
                return onThread(new SyncRequest(this, object, 3));
            case "syncCodeStop":
                return onThread(new SyncAction(this, 2));
            case "syncDevices":
                return onThread(new SyncAction(this, 1));
            // Runs on the calling thread, not the sync thread. The id is appended to the kept
            // "asked" array without looking for an earlier copy, so the same id sent twice is
            // stored twice.
            case "syncAsked": {
                String id = object.optString("id");
                if (!id.isEmpty()) {
                    JSONObject keep = state().keep();
                    JSONArray asked = keep.optJSONArray("asked");
                    if (asked == null) asked = new JSONArray();
                    asked.put(id);
                    state().keep(keep.put("asked", asked));
                }
                return Boolean.TRUE;
            }
            case "syncSetShareKeys":
                return onThread(new SyncRequest(this, object, 4));
            // Answers one of two things. If the session matches askingSession, it is this device's
            // own ask, and sure or cancelled signals the thread started by SyncRequest kind 0.
            // Otherwise it is an incoming request waiting on the user here.
            case "syncPairAnswer": {
                SyncLan lan = this.lan;
                String session = object.optString("session");
                boolean yes = object.optBoolean("yes");
                if (session.equals(lan.askingSession)) {
                    if (yes) lan.sure = true;
                    else lan.cancelled = true;
                } else {
                    // An incoming request is confirmed only while its session is current and in
                    // "waiting". Yes moves it to "deciding"; no moves it to "no" and clears the
                    // pair. The test and the change share the lan lock, so a concurrent cancel
                    // cannot slip in between them.
                    boolean confirm;
                    synchronized (lan) {
                        confirm = session.equals(lan.session) && "waiting".equals(lan.state);
                        if (confirm) {
                            lan.state = yes ? "deciding" : "no";
                            if (!yes) {
                                lan.pair = null;
                                confirm = false;
                            }
                        }
                    }
                    // The peer is told "linking", and the invite is sealed by SyncWork kind 6 on
                    // the sync thread, outside the lock.
                    if (confirm) {
                        lan.say(session, "confirmer", "linking", lan.peerName, null, null);
                        lan.host.post(new SyncWork(6, lan, session));
                    }
                }
                return Boolean.TRUE;
            }
            // Cancels an own ask and an incoming session carrying this id. Either, both or neither
            // may match.
            case "syncPairCancel": {
                SyncLan lan = this.lan;
                String session = object.optString("session");
                if (session.equals(lan.askingSession)) lan.cancelled = true;
                synchronized (lan) {
                    if (session.equals(lan.session)) {
                        lan.state = "no";
                        lan.pair = null;
                    }
                }
                return Boolean.TRUE;
            }
            case "syncDeleteHousehold":
                return onThread(new SyncAction(this, 4));
            case "syncPairStart":
                return onThread(new SyncRequest(this, object, 0));
            case "syncJoin":
                return onThread(new SyncRequest(this, object, 2));
            case "syncCodeStart":
                return onThread(new SyncRequest(this, object, 1));
            // Walks a copy of the nearby peers, so discovery can change the map meanwhile. "same"
            // is true only when this device's tag is non-empty and the peer carries the same tag.
            case "syncNearby": {
                if (this.lan == null) return SyncApi.fields("devices", new JSONArray());
                SyncLan lan = this.lan;
                JSONArray nearby = new JSONArray();
                String tag = lan.host.tag;
                for (Object o : new ArrayList<>(lan.nearby.values())) {
                    SyncLan.Peer peer = (SyncLan.Peer) o;
                    boolean same = !tag.isEmpty() && tag.equals(peer.tag);
                    nearby.put(SyncApi.fields("id", peer.id, "name", peer.name, "form", peer.form,
                            "linked", peer.linked, "same", same));
                }
                return SyncApi.fields("devices", nearby);
            }
            case "syncRename":
                return onThread(new SyncRequest(this, object, 5));
            case "syncStatus": {
                JSONObject answer = status();
                // A removal is shown once, unless the page only peeks.
                if (removed && !object.optBoolean("peek")) {
                    removed = false;
                    JSONObject keep = state().keep();
                    keep.remove("removed");
                    state().keep(keep);
                }
                return answer;
            }
            default:
                throw new IllegalArgumentException("Unknown request.");
        }
    }

    /**
     * Events are dropped while no page listener is set.
     */
    public final void event(String type, JSONObject detail) {
        BiConsumer<String, JSONObject> page = this.page;
        if (page != null) page.accept(type, detail);
    }

    /** Accept a shared link; queue it until the page is up. */
    public final void incoming(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Only VIEW intents with the dalnevia-link scheme are taken. A link arriving before lifted()
        // is held, and a later one replaces it.
        if (uri != null && "android.intent.action.VIEW".equals(intent.getAction())
                && "dalnevia-link".equals(uri.getScheme())) {
            String link = uri.toString();
            if (up) event("syncIncoming", SyncApi.fields("link", link));
            else pendingLink = link;
        }
    }

    // Passes run at least 20 s apart.
    public final void kick(long delayMs) {
        Handler usable = handler;
        if (usable == null || Control.off.contains("sync")) return;
        // For example, with ranAt at 100000 and uptime at 110000, kick(8000) waits max(8000,
        // 10000) = 10000 ms. Before any scheduled pass, ranAt is 0, so the requested delay wins.
        long floor = ranAt + 20000L;
        usable.removeCallbacks(pass);
        usable.postDelayed(pass, Math.max(delayMs, floor - SystemClock.uptimeMillis()));
    }

    /**
     * Each other sister app is asked to unlink the given id, which is empty when no household was
     * known. The cached fields are then reread and the page gets a fresh state with the failure
     * cleared.
     */
    public final void left(String householdId) {
        for (String[] sister : SisterLink.APPS) {
            if (!sister[0].equals(app.getPackageName())) {
                SisterLink.ask(app, sister[0], "unlink", householdId, null);
            }
        }
        readKept();
        failure = "";
        event("syncState", status());
    }

    public final void lifted() {
        if (Control.off.contains("sync")) return;
        // The test and start happen under the instance lock, so two callers cannot start two
        // threads. The first task posted builds the engine.
        synchronized (this) {
            if (!up) {
                up = true;
                (thread = new HandlerThread("dalnevia-sync", 9)).start();
                handler = new Handler(thread.getLooper());
                handler.post(new SyncTask(this, 3));
            }
        }
        // A link held by incoming is released now that the page can take it.
        String pendingLink = this.pendingLink;
        if (pendingLink != null) {
            this.pendingLink = null;
            event("syncIncoming", SyncApi.fields("link", pendingLink));
        }
        // The first pass is asked for about 8 s from now, or later if the 20 s floor requires it.
        kick(8000L);
    }

    /** Hands the household to the sister apps and clears the removed flag. */
    public final void linkedNow() {
        readKept();
        SyncState.Household household = state().household();
        if (household != null) {
            // The household goes to the other sister apps as JSON under "json". If serializing
            // fails, the hand-off is skipped, but the removed flag below is still cleared.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("json", household.json().toString());
                for (String[] sister : SisterLink.APPS) {
                    if (!sister[0].equals(app.getPackageName())) {
                        SisterLink.ask(app, sister[0], "adopt", null, bundle);
                    }
                }
            } catch (JSONException ignored) {}
        }
        try {
            JSONObject keep = state().keep();
            keep.remove("removed");
            state().keep(keep);
        } catch (Exception ignored) {}
        removed = false;
    }

    /** Runs the work on the sync thread and waits for its answer. */
    public final <T> T onThread(Callable<T> callable) throws Exception {
        Handler usable = handler;
        // Starts the thread on demand. When sync is switched off, lifted returns early and handler
        // stays null, so the exception below is thrown.
        if (usable == null) {
            lifted();
            usable = handler;
        }
        if (usable == null) throw new IllegalStateException("Linking isn't available right now.");
        // On the sync thread itself the work runs inline, because posting it and then waiting
        // would block that thread on its own queue.
        if (Looper.myLooper() == usable.getLooper()) return callable.call();
        FutureTask<T> task = new FutureTask<>(callable);
        usable.post(task);
        try {
            return task.get();
        } catch (ExecutionException wrapped) {
            // The task's own exception is rethrown unwrapped, so callers see SyncApi.Refused or
            // IllegalStateException directly.
            if (wrapped.getCause() instanceof Exception) throw (Exception) wrapped.getCause();
            throw wrapped;
        }
    }

    /** Joins the household of a link, moving from this one only when takeOver is set. */
    public final Object joinLink(boolean takeOver, String link) throws IOException, GeneralSecurityException, JSONException {
        return new LanJoin(this, takeOver, link).call();
    }

    /** An invite for a nearby device: [0] the code, [1] the link. */
    public final String[] shareLink(Boolean offer) throws Exception {
        return (String[]) new SyncCall(0, this, offer).call();
    }

    /** Joins with the link a nearby device granted over the LAN, and ends that pairing. */
    public final void take(String session, String grantedLink, String via) {
        // BridgeTask's last kind joins, marks the session joined and tells the page.
        new BridgeTask(lan, grantedLink, session, 19).run();
    }

    /**
     * Work posted before lifted has created the handler is dropped, not queued.
     */
    public final void post(Runnable work) {
        Handler usable = handler;
        if (usable != null) usable.post(work);
    }

    /** Reads what the status shows from the kept state. */
    public final void readKept() {
        SyncState state = state();
        SyncState.Household household = state.household();
        JSONObject keep = state.keep();
        // Linked means a household exists and is no longer the alone one this device made by
        // itself.
        linked = household != null && !household.alone;
        name = household != null ? household.name : keep.optString("name");
        // With no name kept, falls back to the trimmed device_name from Settings, then to
        // Build.MODEL.
        if (name.isEmpty()) {
            String deviceName = null;
            try {
                deviceName = Settings.Global.getString(app.getContentResolver(), "device_name");
            } catch (RuntimeException ignored) {}
            name = deviceName != null && !deviceName.trim().isEmpty() ? deviceName.trim() : Build.MODEL;
        }
        shareKeys = linked && household.shareKeys && household.sendKeys;
        // The tag is the first 16 hex characters of a value derived from the household key.
        // Unlinked devices get an empty tag, which syncNearby never counts as a match.
        tag = !linked ? "" : Ui.hex(Ui.derive("dalnevia-sync-tag", Ui.unhex(household.key))).substring(0, 16);
        lastSync = keep.optLong("lastSync");
        devices = linked ? keep.optInt("devices") : 0;
        removed = keep.optBoolean("removed");
        lanId = keep.optString("lan");
        // A random lan id is made on first need and kept. If saving it fails, it lives only in
        // memory until a later call makes and saves a new one.
        if (lanId.isEmpty()) {
            lanId = Ui.randomHex(6);
            try {
                state.keep(keep.put("lan", lanId));
            } catch (Exception ignored) {}
        }
        // Marks the fields as loaded, so status does not reread them on every call.
        kept = true;
    }

    public final void run() {
        // Expects core to be built already; SyncTask kind 0 checks this before calling, while the
        // other callers run after the engine exists.
        passing = true;
        event("syncState", status());
        try {
            core.pass();
            failure = core.unreadable
                    ? "Some of what came from the server couldn't be read. It will try again."
                    : "";
            // Only a linked pass counts, and only once.
            SyncState.Household household = state().household();
            if (household != null && !household.alone) {
                // The first linked pass after adopting a household, for example one taken from a
                // sister app, hands it on with linkedNow.
                if (!linked) linkedNow();
                lastSync = System.currentTimeMillis();
                lastUptime = SystemClock.elapsedRealtime();
                devices = core.devices;
                state().keep(state().keep().put("lastSync", lastSync).put("devices", devices));
                if (!counted) {
                    counted = true;
                    Telemetry.count("sync.linked");
                    Telemetry.add(devices, "sync.devices");
                }
            }
        } catch (SyncApi.Refused refused) {
            // Only status 429 gets the busy wording; every other refusal gets the generic one.
            failure = refused.status == 429 ? "The server is busy. It will try again."
                    : "The server said no. It will try again.";
            Telemetry.count("sync.fail.refused");
        } catch (IOException networkDown) {
            failure = "Couldn't reach the server. It will try again.";
            Telemetry.count("sync.fail.network");
        } catch (Exception somethingElse) {
            failure = "Something went wrong. It will try again.";
            Telemetry.count("sync.fail.other");
        }
        // passing is cleared before readKept, so the closing syncState reports idle or failed
        // rather than syncing.
        passing = false;
        readKept();
        event("syncState", status());
    }

    /** A household this device made alone is kept once another device joined, else dropped. */
    public final void settleAlone() throws IOException, JSONException {
        SyncCore core = this.core;
        SyncState state = core.state;
        SyncState.Household household = state.household();
        if (household != null && household.alone) {
            int length = 0;
            boolean gone = false;
            try {
                // One listed device means only this one, so the alone household is unlinked. Two
                // or more means another device joined, so it is kept and saved as not alone.
                length = core.listDevices().length();
            } catch (SyncApi.Refused refused) {
                String why = refused.why;
                // These three reasons mean the household no longer exists for this device, so
                // local state is forgotten. Any other refusal propagates to the caller.
                if (!why.equals("no household") && !why.equals("deleted") && !why.equals("unknown device")) {
                    throw refused;
                }
                core.forget();
                gone = true;
            }
            if (!gone) {
                if (length > 1) {
                    household.alone = false;
                    state.save(household);
                } else {
                    core.unlink();
                }
            }
        }
        // If the household ends up linked, it is handed on and a pass runs at once.
        readKept();
        if (linked) {
            linkedNow();
            run();
        }
    }

    public final synchronized SyncState state() {
        // Made on first use under the instance lock, in the "sync" folder of the app's files
        // directory.
        if (state == null) state = new SyncState(new File(app.getFilesDir(), "sync"));
        return state;
    }

    public final JSONObject status() {
        if (!kept) readKept();
        // agoMs counts on elapsedRealtime, so changes to the wall clock do not skew it. It is -1
        // until a linked pass succeeds.
        long ago = lastUptime >= 0L ? SystemClock.elapsedRealtime() - lastUptime : -1L;
        boolean available = !Control.off.contains("sync");
        String phase = passing ? "syncing" : this.failure.isEmpty() ? "idle" : "failed";
        // hasKeys is read afresh on each call, through a separate SyncState over the app context.
        SyncState accounts = new SyncState(app);
        boolean hasKeys = accounts.hasAccount(ServiceId.TORBOX) || accounts.hasAccount(ServiceId.REAL_DEBRID);
        return SyncApi.fields("available", available, "linked", linked, "removed", removed, "name", name,
                "devices", devices, "lastSync", lastSync, "agoMs", ago, "state", phase, "failure", failure,
                "shareKeys", shareKeys, "hasKeys", hasKeys);
    }

    public final void takeGone() {
        ArrayList<String> scopes;
        // Drains the buffer under its lock into a copy. The copy is reported only when linked, so
        // keys drained while unlinked are discarded, and an IOException drops them as well.
        synchronized (goneEarly) {
            scopes = new ArrayList<>(goneEarly);
            goneEarly.clear();
        }
        if (linked && !scopes.isEmpty()) {
            try {
                core.appEngine.noteGone(scopes);
            } catch (IOException ignored) {}
        }
    }
}
