/*
 * Receives every call the web page makes through the JavaScript interface, parses its JSON
 * arguments and, for most calls, runs them on one of four executors chosen by method name, so
 * sign-ins, quick UI calls, check and report runs, and general data loads don't queue behind each
 * other. handle maps each method name to the catalog, rating, library, account, pairing, update
 * and device helpers and returns a JSON-ready value. RequestTask turns that value, or the thrown
 * exception, into a resolve call that evaluates script in the WebView on the main thread. Pushes
 * nobody asked for go out the same way through emit. The closed flag silences request, resolve and
 * emit alike, and the sign-in and pairing fields are guarded by this object's monitor.
 */
package app.dalnevia.tv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/** The bridge between the page and the native code. The page calls
    {@link #request}; the answer comes back through {@link #resolve}, and
    pushes to the page go out through {@link #emit}. */
public final class Bridge {

    /**
     * Used both as the Context for the helpers and as the target of UI work posted to the main
     * thread, such as play, splash dismissal and startActivity.
     */
    public final MainActivity activity;
    public final WebView web;

    /**
     * Built once per bridge in the constructor; library and sync come from their own get methods
     * instead of new instances.
     */
    public final Meta meta;
    public final Library library;
    public final CatalogClient prefs;
    public final Ratings ratings;
    public final Sync sync;
    /**
     * All script evaluation and UI actions are posted here, because handle runs on pool threads
     * while evaluateJavascript and activity calls belong on the main thread.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Four threads for every method not routed elsewhere in request; the cast holds because
     * Executors.newFixedThreadPool builds a ThreadPoolExecutor.
     */
    public final ThreadPoolExecutor io = (ThreadPoolExecutor) Executors.newFixedThreadPool(4,
            DalneviaApp.quiet("dalnevia-bridge"));
    /**
     * Two threads serving the names in QUICK.
     */
    public final ExecutorService quickIo = Executors.newFixedThreadPool(2, DalneviaApp.quiet("dalnevia-bridge-quick"));
    /**
     * A single thread, so checkStart, checkPage, checkStop and the report calls run strictly in
     * the order the page sent them.
     */
    public final ExecutorService checkIo = Executors.newSingleThreadExecutor(DalneviaApp.quiet("dalnevia-bridge-quick"));
    /**
     * A single thread for sign-in and key calls, so two account changes never run at once on this
     * bridge.
     */
    public final ExecutorService accountsIo = Executors.newSingleThreadExecutor(DalneviaApp.quiet("dalnevia-bridge-accounts"));
    /** Calls served by the quick pool, so they don't wait behind the general one. */
    public static final java.util.HashSet<String> QUICK = new java.util.HashSet<>(java.util.Arrays.asList(
        "play", "prefs", "setPref", "tally", "holidayPerf", "fx", "pageError", "control", "exit",
        "voice", "library", "legalStatus", "mark", "modulesReady", "screenShown", "keyLag",
        "recs", "setLike", "likeAsk", "syncStatus", "syncNearby", "syncAsked"));
    /** Calls of the check and report runs, served one at a time. */
    public static final java.util.HashSet<String> CHECK =
        new java.util.HashSet<>(java.util.Arrays.asList(
            "reportRecent", "checkStart", "checkStop", "checkPage", "reportCancel"));
    /** The running phone pairing, if any. A new one replaces the old. */
    public PhonePairing pairing;
    /**
     * The diagnostics report server, if any. It shares pairingGen with pairing, so one stopPairing
     * ends both, and a newer start replaces whichever was running.
     */
    public ReportPage reportPage;
    /** Bumped by every stopPairing. A pairing is kept only if nobody stopped
        pairing while it was starting. */
    public int pairingGen;
    /** At most one manual update install at a time. */
    public static final AtomicBoolean INSTALLING = new AtomicBoolean();
    /**
     * Makes watchdog:lifted go out once per bridge even if appReady arrives again; only read and
     * written inside the runnable posted to the main thread.
     */
    public boolean liftedTold;
    /**
     * Once true, request, resolve and emit do nothing, and connectPremiumize and accountsVerify
     * stop early. It is volatile so pool threads see the change without locking.
     */
    public volatile boolean closed;

    /** The newer release found by the last update check, or null. */
    public Updater.Release latest;

    /** The sign-in in progress; one at a time. */
    public SignInSession signIn;
    /** The session id of the sign-in the page started. Only a cancel carrying
        this id, or no id at all, ends it. Read and written under this. */
    public String signInId = "";
    /**
     * Service id of the live sign-in, used only to name the cancellation counter; written together
     * with signInId under this.
     */
    public String signInService = "";
    /** Sessions the page cancelled, so a connect still running for one of them
        doesn't save. Only the newest 32 are kept. */
    public final java.util.LinkedHashSet<String> cancelledSignIns = new java.util.LinkedHashSet<>();
    /**
     * Pushes a reportGone event with a null payload.
     */
    public final Runnable reportGone = () -> emit(null, "reportGone");
    /** Sync engine events, passed on to the page. */
    public final BiConsumer<String, JSONObject> syncEvents = (name, data) -> emit(data, name);
    /** Update progress, passed on to the page. */
    public final Sync.Emit updates = (name, data) -> emit(data, name);

    /** Posted by RecRows whenever the rows for a profile change, so the
        page re-reads them. */
    public final Runnable recsChanged = () -> emit(null, "recsChanged");

    /**
     * Besides building the helpers, the constructor points the static Recs.delivered and
     * RecRows.told, and sync.page, at this bridge, so building another Bridge redirects those
     * events to the newer one.
     */
    public Bridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.meta = new Meta(activity);
        this.library = Library.get(activity);
        this.prefs = new CatalogClient(activity);
        // Ratings that finish later reach the page through this callback as ratingReady events,
        // not as the answer to a request.
        this.ratings = new Ratings(activity, update -> emit(update, "ratingReady"));
        Recs.delivered = new BridgeConsumer(0, this);
        this.sync = Sync.get(activity);
        this.sync.page = new SyncEvent(1, this);
        RecRows.told = recsChanged;
    }

    /**
     * Reports progress of a companion app install through UpdateRun.say under the name app. A null
     * message becomes an empty string, and any JSON failure is dropped so a progress report can't
     * break the install thread.
     */
    public static void appSays(Updater.App app, String kind, int progress, String message) {
        try {
            UpdateRun.say("app", new JSONObject().put("app", app.folder).put("kind", kind)
                .put("progress", progress).put("message", message == null ? "" : message));
        } catch (Exception e) {}
    }

    /**
     * Same as appSays but for the app's own update, sent under update; updateInstall's thread
     * calls it with kind error.
     */
    public static void updateSays(int progress, String kind, String message) {
        try {
            UpdateRun.say("update", new JSONObject().put("kind", kind).put("progress", progress)
                .put("message", message == null ? "" : message));
        } catch (Exception e) {}
    }

    /** Entry point for every call from the page; the answer comes back
        through {@link #resolve}. */
    @JavascriptInterface
    public void request(String id, String method, String argsJson) {
        // Checked before parsing, so no work is queued once the bridge is closed.
        if (closed) return;
        JSONObject args;
        // Missing, empty or malformed argument JSON all become an empty object, so handle sees
        // optString-style defaults. A getString on a required key then fails inside handle and
        // comes back as an error answer.
        try {
            args = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
        } catch (Exception e) {
            args = new JSONObject();
        }
        // Page-ready handshake: answered at once, not queued on a pool.
        if (method.equals("appReady")) {
            // The splash dismissal and the one-time event are posted, while the answer goes out at
            // once, so the page's promise settles without waiting on any pool.
            main.post(() -> {
                activity.dismissSplash();
                if (!liftedTold) {
                    liftedTold = true;
                    emit(new JSONObject(), "watchdog:lifted");
                }
            });
            resolve(id, true, Boolean.TRUE);
            return;
        }
        // Tells an in-progress sign-in to stop.
        if (method.equals("signInCancel")) {
            // optString gives an empty string for a missing session, which below means cancel
            // whatever sign-in is live.
            String session = args.optString("session");
            synchronized (this) {
                // Posted even when the session doesn't match the live sign-in, so a browser opened
                // for that session still closes.
                activity.runOnUiThread(() -> AuthBrowser.close(activity, session));
                // Remember the cancelled session so a connect still running for
                // it can't save; keep only the newest 32.
                if (!session.isEmpty()) {
                    cancelledSignIns.add(session);
                    // A LinkedHashSet keeps insertion order, so the first element is the oldest:
                    // adding a 33rd id evicts the one added first. Adding an id that is already
                    // present doesn't move it.
                    while (cancelledSignIns.size() > 32) {
                        cancelledSignIns.remove(cancelledSignIns.iterator().next());
                    }
                }
                // Only a cancel with no id, or with the id of the sign-in the
                // page started, ends the live sign-in.
                if (session.isEmpty() || signInId.equals(session)) {
                    if (signIn != null) {
                        // Only sign-ins still open at the time are counted as cancelled; finished
                        // ones are cancelled without a count.
                        if (!signIn.closed) {
                            Telemetry.count("signin.cancelled." + signInService);
                        }
                        signIn.cancel();
                    }
                    // With signInId empty, a later cancel carrying a specific id no longer
                    // matches, while a cancel without an id still does.
                    signIn = null;
                    signInId = "";
                    SignInService.stop(activity);
                }
            }
            // Fall through, also resolve it
        }

        // Order matters: the account prefix is tested first, so accounts, accountAction and
        // accountsVerify go to accountsIo, as do signIn and premiumizeKeyPair. signInCancel
        // matches none of these tests and lands on io, where handle only answers true.
        ExecutorService pool = method.startsWith("account")
                || method.equals("signIn")
                || method.startsWith("premiumizeKey")
                || method.equals("mobilePremiumizeKey")
                ? accountsIo
                : QUICK.contains(method) ? quickIo
                : CHECK.contains(method) ? checkIo : io;
        // Calls on a single-thread executor run in arrival order, while those on io and quickIo
        // may finish in any order; the page matches answers by id.
        pool.execute(new RequestTask(id, method, args));
    }

    /** Deliver a result to window.__dalnevia's pending map. */
    public final void resolve(String id, boolean ok, Object data) {
        // Dropped once closed, so a pool thread that finishes after teardown leaves the WebView
        // alone.
        if (closed) return;
        String json;
        // Strings are quoted into a JavaScript string literal. Every other value is inserted
        // through toString, so it must already print as a valid literal, as JSONObject, JSONArray,
        // Boolean and numbers do.
        if (data == null) json = "null";
        else if (data instanceof String) json = JSONObject.quote((String) data);
        else json = data.toString();
        // For example, id 7 with data "hi" evaluates
        // window.__dalnevia&&__dalnevia.resolve("7",true,"hi"). The leading test makes the script
        // do nothing on a page that hasn't set up the object yet.
        String js = "window.__dalnevia&&__dalnevia.resolve(" + JSONObject.quote(id) + "," + ok + "," + json + ")";
        // The callback is null, so whatever the script returns is ignored.
        main.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Builds one row per service in the fixed order listed below. It reads a fresh SyncState on
     * each call, so the rows reflect what is stored right now.
     */
    public final org.json.JSONArray accounts() throws org.json.JSONException {
        SyncState accounts = new SyncState(activity);
        // A row can be marked preferred only when some debrid account exists; otherwise no row is.
        ServiceId live = accounts.hasDebrid() ? accounts.preferredService() : null;
        org.json.JSONArray rows = new org.json.JSONArray();
        for (ServiceId service : new ServiceId[] {
            ServiceId.TORBOX, ServiceId.PREMIUMIZE, ServiceId.REAL_DEBRID }) {
            boolean connected = accounts.hasAccount(service);
            // enabled and preferred are forced false for a service with no account. pairing tells
            // the page that the PREMIUMIZE entry is linked by key and the others by code.
            rows.put(new JSONObject()
                .put("id", service.id)
                .put("label", service.label)
                .put("connected", connected)
                .put("enabled", connected && accounts.isEnabled(service))
                .put("preferred", connected && service == live)
                .put("summary", connected ? accounts.accountSummary(service) : "Not connected")
                .put("pairing", service == ServiceId.PREMIUMIZE ? "key" : "code"));
        }
        return rows;
    }

    /** Loads one catalog page and reports its size, time and staleness. */
    public final JSONObject catalogCheck() throws org.json.JSONException {
        // Times meta.catalog for the movie top list using uptimeMillis, which doesn't jump when
        // the wall clock changes; the time includes any network wait. A page without an items
        // array throws JSONException to the caller.
        long start = android.os.SystemClock.uptimeMillis();
        JSONObject page = meta.catalog("movie", "top", "", 0, false);
        return new JSONObject()
            .put("count", page.getJSONArray("items").length())
            .put("ms", android.os.SystemClock.uptimeMillis() - start)
            .put("stale", page.optBoolean("stale"));
    }

    /**
     * Validates a pasted key, verifies it with the service and stores it. Cancellation is checked
     * both before and after the network step, so a cancel that lands while verifyToken runs still
     * prevents the save. An empty connection means the key isn't tied to a cancellable session.
     */
    public final void connectPremiumize(String text, String connection) throws IOException {
        synchronized (this) {
            if (!connection.isEmpty() && cancelledSignIns.contains(connection)) {
                throw new IllegalStateException("Connection canceled.");
            }
        }
        // A null key becomes empty and then fails the length test, so it is reported as a bad
        // paste instead of crashing.
        String key = text == null ? "" : text.trim();
        ServiceId service = ServiceId.PREMIUMIZE;
        Telemetry.count("signin.opened.premiumize");
        // Accepts 12 to 2048 characters with no whitespace anywhere. For example, a 40-character
        // key with an inner space is rejected before any network call.
        if (key.length() < 12 || key.length() > 2048 || key.matches(".*\\s.*")) {
            Telemetry.count("signin.failed.key");
            throw new IllegalArgumentException("Paste the API key shown in your Premiumize account.");
        }
        SyncState accounts = new SyncState(activity);
        // Snapshot of the service's account generation, taken before the slow verify, so the store
        // below can refuse if the account changed in the meantime.
        long generation = accounts.serviceGeneration(service);
        String subject;
        try {
            subject = new ServiceAuth(activity, service).verifyToken(key);
        } catch (Exception e) {
            // Every verify failure, whether network or rejection, becomes the same message and the
            // same counter.
            Telemetry.count("signin.failed.key");
            throw new IllegalArgumentException(
                "Premiumize didn't accept that key. Check it and try again.");
        }
        // The second check and the conditional store run under the lock signInCancel also holds,
        // so a cancel can't slip in between them.
        synchronized (this) {
            if (closed || (!connection.isEmpty()
                && cancelledSignIns.contains(connection))) {
                throw new IllegalStateException("Connection canceled.");
            }
            if (!accounts.storeServiceTokenIfUnchanged(
                service, key, subject, generation)) {
                throw new IllegalStateException(
                    "The account changed during setup. Try again.");
            }
        }
        Telemetry.count("signin.ok.premiumize");
    }

    /** Stops the phone pairing and the report page, if any. The returned
        generation lets a pairing that was starting meanwhile see that it was
        superseded. */
    public final synchronized int stopPairing() {
        // Closing the report server may throw; that is ignored because the page is being dropped
        // either way.
        if (pairing != null) { pairing.stop(); pairing = null; }
        if (reportPage != null) {
            reportPage.stopped = true;
            try { reportPage.server.close(); } catch (IOException ignored) {}
            reportPage = null;
        }
        // Pre-increment returns the new value. If a start received 5 and another stopPairing has
        // run since, pairingGen is 6, and that start stops its own pairing instead of storing it.
        return ++pairingGen;
    }

    /** Pushes an event to window.__dalnevia.event, on the main thread. */
    public final void emit(Object payload, String name) {
        // Unlike resolve, the payload goes in through toString with no quoting, so a string
        // payload must already be a JSON literal; that is why premiumizeKeyError and
        // authLinkClosed pass JSONObject.quote output. A null payload becomes the literal null.
        if (closed) return;
        String data = payload == null ? "null" : payload.toString();
        String js = "window.__dalnevia&&__dalnevia.event(" + JSONObject.quote(name) + "," + data + ")";
        main.post(() -> web.evaluateJavascript(js, null));
    }

    /** The real work. Returns the resolved value, or throws to reject. */
    public final Object handle(String method, JSONObject args) throws Exception {
        // Any method starting with sync goes to the sync engine before the switch, so no case
        // below may use that prefix. Only IOException is turned into the connection message; other
        // failures pass up unchanged.
        if (method.startsWith("sync")) {
            try {
                return sync.call(method, args);
            } catch (java.io.IOException dead) {
                throw new Exception("Couldn't reach the server. Check the internet and try again.");
            }
        }
        switch (method) {

            // When absent, type defaults to movie and id to top, while skip and cacheOnly get 0
            // and false from optInt and optBoolean.
            case "catalog": return meta.catalog(
                args.optString("type", "movie"), args.optString("id", "top"),
                args.optString("genre"), args.optInt("skip"), args.optBoolean("cacheOnly"));
            case "title": return meta.title(
                args.optString("type"), args.optString("imdb"));
            case "suggest": {
                // Empty (or whitespace) returns empty arrays without a request.
                String q = args.optString("q").trim();
                if (q.isEmpty()) {
                    return new JSONObject().put("movies", new org.json.JSONArray())
                                           .put("series", new org.json.JSONArray());
                }
                return Meta.suggest(q);
            }
            case "titleInfo": {
                // Best-effort: a miss returns an empty object.
                Object info = null;
                // Only IOException is swallowed; anything else is rethrown and rejects the call. A
                // null result and a swallowed failure both answer an empty object.
                try { info = Imdb.title(args.optString("imdb")); } catch (Exception failed) { if (!(failed instanceof IOException)) throw failed; }
                return info == null ? new org.json.JSONObject() : info;
            }
            // The same empty-query shortcut as suggest, but search goes through this instance's
            // meta, while suggest is a static call.
            case "search": {
                String q = args.optString("q").trim();
                if (q.isEmpty()) {
                    return new JSONObject().put("movies", new org.json.JSONArray())
                                           .put("series", new org.json.JSONArray());
                }
                return meta.search(q);
            }
              case "searchPeople": {
                  String q = args.optString("q").trim();
                  // An empty or whitespace query answers an empty people array without a lookup.
                  return q.isEmpty() ? new JSONObject().put("people", new org.json.JSONArray())
                      : Meta.searchPeople(q);
              }
              case "people": {
                  org.json.JSONArray names = args.optJSONArray("names");
                  // A missing or non-array names argument becomes an empty array; otherwise the
                  // same array is read again with getJSONArray.
                  return meta.people(names == null ? new org.json.JSONArray() : args.getJSONArray("names"));
              }
              case "person": {
                  String id = args.optString("id");
                  String name = args.optString("name");
                  // An id counts only if it is nm followed by digits. Otherwise the name lookup
                  // supplies the id, which is tested again and may still fail.
                  JSONObject search = null;
                  // Look the name up only when no IMDb id came in.
                  if (!id.matches("nm[0-9]+")) {
                      search = Meta.person(name);
                      id = search.optString("id");
                  }
                  JSONObject out = null;
                  if (id.matches("nm[0-9]+")) {
                      // Parsing the toString output gives a fresh JSONObject. An IOException here
                      // leaves out null, which falls through to the name-based record instead of
                      // failing.
                      try { out = new JSONObject(Imdb.person(id).toString()); }
                      catch (java.io.IOException fallback) {}
                  }
                  // No IMDb record: build the person from the name lookup and its credits.
                  if (out == null) {
                      if (search == null) search = Meta.person(name);
                      JSONObject credits = meta.credits(name);
                      // The fallback keeps every field of the name lookup and adds an empty
                      // profession, an empty known list and the two credit arrays; credits missing
                      // movies or series throw JSONException.
                      out = new JSONObject(search.toString())
                          .put("profession", "").put("known", new org.json.JSONArray())
                          .put("movies", credits.getJSONArray("movies"))
                          .put("series", credits.getJSONArray("series"));
                  }
                  return out;
              }
            case "artwork": {
                org.json.JSONArray ids = args.optJSONArray("ids");
                ArrayList<String> list = new ArrayList<>();
                // Only the first 50 ids are looked up, and a missing ids array gives an empty
                // list. Only hits that carry a poster field appear in the answer, keyed by id.
                for (int i = 0; ids != null && i < ids.length() && i < 50; i++) list.add(ids.optString(i));
                final JSONObject posters = new JSONObject();
                try {
                    Map<String, JSONObject> lookup = Imdb.titles(list);
                    for (Map.Entry<String, JSONObject> hit : lookup.entrySet()) {
                        if (hit.getValue().has("poster")) {
                            posters.put(hit.getKey(), hit.getValue().optString("poster"));
                        }
                    }
                } catch (Exception failed) {
                    // Imdb.titles throws its IOException undeclared.
                    if (!(failed instanceof IOException)) throw failed;
                }
                return posters;
            }
            case "trailerInfo": {
                JSONObject trailer = null;
                // When trailers are listed in Control.off, or the lookup fails with IOException,
                // the answer is available false instead of an error.
                if (!Control.off.contains("trailers")) {
                    try { trailer = Imdb.trailer(args.optString("imdb")); }
                    catch (IOException ignored) {}
                }
                return trailer == null ? new JSONObject().put("available", false)
                    : new JSONObject().put("available", true)
                        .put("name", trailer.optString("name"))
                        .put("seconds", trailer.optInt("seconds"));
            }
            case "trailer": {
                // Unlike trailerInfo, an IOException here rejects the call. A switched-off or
                // missing trailer is counted as trailer.missing and thrown as a message for the
                // user.
                JSONObject trailer = !Control.off.contains("trailers")
                    ? Imdb.trailer(args.optString("imdb")) : null;
                Telemetry.count(trailer == null ? "trailer.missing" : "trailer.played");
                if (trailer == null) {
                    throw new IllegalArgumentException("There's no trailer for this title yet.");
                }
                String title = args.optString("title");
                // Playback starts on the main thread after this call has already answered true.
                main.post(() -> activity.playTrailer(title, trailer));
                return true;
            }

            case "ratings": return ratings.get(
                args.optString("type"), args.optString("imdb"), args.optString("title"),
                args.optInt("year"), args.optBoolean("cacheOnly"));
            // Answers at once. prefetchLater receives whatever optJSONArray gives, which is null
            // when items is absent.
            case "ratingsPrefetch": ratings.prefetchLater(args.optJSONArray("items")); return true;
            case "ratingsRefresh": return ratings.refresh(
                args.optInt("year"), args.optString("type"), args.optString("imdb"), args.optString("title"));
            // The number of cards depends on kind: 40 for verified, 20 for any other kind.
            case "scoreRow": return meta.cardsFor(
                ratings.list(args.optString("kind"), args.optString("type")),
                "verified".equals(args.optString("kind")) ? 40 : 20);
            case "reportRecent": return Recs.recent(library.profile());
            case "reportMake": {
                String text = Recs.make(args);
                // The code field is the second element of Recs.made when it is set, and empty
                // otherwise.
                return Telemetry.of("text", text, "code",
                    Recs.made == null ? "" : Recs.made[1]);
            }
            case "reportSend": return Recs.send();
            case "reportCancel": Recs.cancel(); return true;
            case "checkStart": return Recs.checkStart(activity, this, args.optJSONArray("steps"));
            case "checkPage": Recs.checkPage(args.optInt("run"), args.optString("step"), args.optJSONObject("result")); return true;
            case "checkStop": Recs.checkStop(args.optInt("run")); return true;
            case "accountsVerify": {
                SyncState accounts = new SyncState(activity);
                for (ServiceId service : ServiceId.values()) {
                    // Each connected service is verified in turn and failures are ignored, so one
                    // unreachable service doesn't block the rest. Verifying stops once closed is
                    // set, and the rows come from a fresh read.
                    if (!closed && accounts.hasAccount(service)) {
                        try { new ServiceAuth(activity, service).verifyAccount(); }
                        catch (Exception ignored) {}
                    }
                }
                return accounts();
            }
            case "accounts": return accounts();
            case "accountAction": {
                // getString throws for a missing service or action, so the call is rejected before
                // anything changes; an id that fromId doesn't know gives null and the message
                // below.
                ServiceId service = ServiceId.fromId(args.getString("service"));
                if (service == null) throw new IllegalArgumentException("Unknown service.");
                SyncState accounts = new SyncState(activity);
                switch (args.getString("action")) {
                    case "enable": accounts.setEnabled(service, true); break;
                    case "disable": accounts.setEnabled(service, false); break;
                    case "prefer": accounts.setPreferredService(service); break;
                    case "disconnect": accounts.disconnect(service); break;
                    default: throw new IllegalArgumentException("Unknown action.");
                }
                return accounts();
            }

            // ── account sign-ins ───────────────────────────────────────────
              case "signIn": {
                  ServiceId service = ServiceId.fromId(args.getString("service"));
                  if (service == null) throw new IllegalArgumentException("Unknown service.");
                  // A non-empty id is allowed only when Recs.of doesn't report tv and the id is 8
                  // to 80 letters, digits or hyphens; an empty id skips both checks. For example,
                  // abc-1234 passes, while abc_1234 fails on the underscore.
                  String signInId = args.optString("session");
                  // The page sends a session id only for a sign-in the user
                  // started from a card; it must be well-formed.
                  if (!signInId.isEmpty() && ("tv".equals(Recs.of(activity))
                      || !signInId.matches("[A-Za-z0-9-]{8,80}"))) {
                      throw new IllegalArgumentException("Invalid mobile sign-in attempt.");
                  }
                  synchronized (this) {
                      // A sign-in whose session the page already cancelled isn't started and
                      // answers false. An empty id never matches, because empty ids are never
                      // added to the set.
                      if (cancelledSignIns.contains(signInId)) return false;
                      // Starting a new sign-in cancels the running one, so at most one
                      // SignInSession is live.
                      if (signIn != null) signIn.cancel();
                      // this. is required because the local signInId shadows the field.
                      this.signInId = signInId; // before the first callback can read it
                      this.signInService = service.id;
                      Telemetry.count("signin.opened." + service.id);
                      signIn = new SignInSession(activity, service, event -> emit(event, "signIn"));
                      SignInService.start(activity, service.label);
                      signIn.start();
                      return true;
                  }
              }
              // request has already ended the sign-in before queuing this call; here it is only
              // answered.
              case "signInCancel": return true;

              case "premiumizeKey":
                  // A key typed on the TV isn't tied to a session, so only the closed check and
                  // the generation check can stop the save.
                  connectPremiumize(args.optString("key"), "");
                  return accounts();
              case "premiumizeKeyPair": {
                  // Ends any earlier pairing or report page and returns the generation this start
                  // must still hold when it stores the new pairing.
                  int revision = stopPairing();
                  PhonePairing next = PhonePairing.start(
                      key -> {
                          try {
                              connectPremiumize(key.toString(), "");
                              emit(accounts(), "accounts");
                          } catch (Exception e) {
                              emit(JSONObject.quote(String.valueOf(e.getMessage())), "premiumizeKeyError");
                              // The phone shows the message and may send another key.
                              throw e;
                          }
                          return "Premiumize connected";
                      },
                      () -> emit(null, "pairingDone"));
                  // A null pairing answers an empty url and stores nothing.
                  if (next == null) return new JSONObject().put("url", "");
                  synchronized (this) {
                      // The pairing is stored only if no stopPairing has run since the start;
                      // otherwise the newer request wins and this one is stopped.
                      if (revision == pairingGen) pairing = next;
                      else next.stop();
                  }
                  return new JSONObject().put("url", next.address)
                      .put("qr", Qr.svg(next.address, false));
              }
              case "mobilePremiumizeKey": {
                  String connection = args.optString("session");
                  // Unlike signIn, a session is required here: an empty id fails the pattern and
                  // is rejected.
                  if ("tv".equals(Recs.of(activity))
                      || !connection.matches("[A-Za-z0-9-]{8,80}")) {
                      throw new IllegalArgumentException("Invalid mobile sign-in attempt.");
                  }
                  connectPremiumize(args.optString("key"), connection);
                  return accounts();
              }

            case "library": return library.snapshot();
            case "mark": {
                // Only short lowercase names are recorded.
                String name = args.optString("name");
                if (name.matches("[a-z]{1,12}")) activity.mark(name);
                return true;
            }
            case "screenShown": {
                String name = args.optString("name");
                // Screen names may be up to 16 lowercase letters, longer than mark allows. Other
                // names are ignored, but the call still answers true.
                if (name.matches("[a-z]{1,16}")) activity.screen(name);
                return true;
            }
            case "keyLag": {
                // How late a remote key landed in the page, in ms.
                long lag = args.optLong("ms", -1);
                // Accepts 0 to 599999 ms. A missing value defaults to -1 and is skipped, as is any
                // lag of ten minutes or more.
                if (lag >= 0 && lag < 600000) {
                    BrewData.keyLag(lag);
                    Telemetry.time(lag, "page.web.keyLag");
                }
                return true;
            }
            case "insets": {
                // System-bar insets for the page.
                return activity.insets();
            }
            case "modulesReady": {
                // The page's modules have loaded.
                activity.mark("modules");
                return true;
            }
            case "legalStatus": return new JSONObject()
                .put("accepted", KeptFile.accepted(activity));
            case "control": return Control.forPage(activity);
            case "holidayPerf": return HolidayPerf.page(activity, args);
            case "recs": return RecRows.forScreen(activity, library.profile(), args.optString("screen"));
            case "similar": return RecRows.forTitle(activity, meta, args.optString("type"), args.optString("imdb"));
            case "prewarm": {
                  JSONObject card = args.getJSONObject("card");
                  // Prewarming needs a debrid account; without one nothing starts, but the call
                  // still answers true. When the engine reports ready, the card goes to the page
                  // as prewarmed and the result goes to a BridgeResultConsumer.
                  if (new SyncState(activity).hasDebrid()) {
                      SourceEngine.prewarm(activity, Playable.toItem(card), ready -> {
                          emit(card, "prewarmed");
                          new BridgeResultConsumer(this, card, 0).accept(ready);
                      });
                  }
                  return true;
              }
            case "copyText": {
                String text = args.optString("text");
                // The clipboard is used on the main thread, and a missing clipboard service is
                // skipped.
                main.post(() -> {
                    ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("DALNEVIA", text));
                });
                return true;
            }
            case "diagnosticsStop": stopPairing(); return true;
            case "diagnosticsPage": {
                // getString makes text required. A report page is tried first, and its address is
                // what goes to Qr.svg.
                String text = args.getString("text");
                int revision = stopPairing();
                ReportPage next = null;
                // If the report server can't be created, next stays null and the text itself is
                // encoded.
                try { next = new ReportPage(text); } catch (IOException ignored) {}
                if (next != null) {
                    synchronized (this) {
                        // The same generation check as pairing: if a stop ran in the meantime,
                        // this server is closed instead of kept.
                        if (revision == pairingGen) reportPage = next;
                        else {
                            next.stopped = true;
                            try { next.server.close(); } catch (IOException ignored) {}
                        }
                    }
                    return new JSONObject().put("page", true)
                        .put("qr", Qr.svg(next.address, false));
                }
                // No report page: the text itself goes into the QR code, cut
                // down when it has too many bytes to fit.
                if (text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2300) {
                    // The real UTF-8 size decides whether to trim, but the cut uses a
                    // per-character estimate: 1 byte below 0x80, 2 below 0x800 or for each
                    // surrogate half (4 per pair), 3 otherwise. For 3000 ASCII characters, the
                    // count first exceeds 1900 at index 1900, so 1900 characters are kept before
                    // the newline and ellipsis.
                    int end = 0;
                    for (int bytes = 0; end < text.length(); end++) {
                        char c = text.charAt(end);
                        bytes += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate(c) ? 2 : 3;
                        if (bytes > 1900) break;
                    }
                    // If the cut would end on the high half of a surrogate pair, that half is
                    // dropped too, so no broken character is encoded.
                    if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
                    text = text.substring(0, end)
                        + "\n\u2026";
                }
                return new JSONObject().put("page", false)
                    .put("qr", Qr.svg(text, true));
            }
            case "shareText": {
                // The subject defaults to DALNEVIA and also serves as the chooser title; the
                // chooser is started on the main thread.
                Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, args.optString("subject", "DALNEVIA"))
                    .putExtra(Intent.EXTRA_TEXT, args.optString("text"));
                main.post(() -> activity.startActivity(
                    Intent.createChooser(share, args.optString("subject", "DALNEVIA"))));
                return true;
            }

            case "tally": {
                String metric = args.getString("key");
                // n is clamped to 1..1000: a missing n gives 1, zero or negative gives 1, and 5000
                // gives 1000. A missing key rejects the call.
                int by = Math.max(1, Math.min(1000, args.optInt("n", 1)));
                Telemetry.add(by, metric);
                return true;
            }

            // ── global pick prefs + play + exit ────────────────────────────
            // "prefs": every setting as one JSON object.
            case "prefs": return prefs.toJson();
            case "setPref": {
                String key = args.getString("key");
                Object value = args.opt("value");
                // share_stats can't be changed through this call; the current settings come back
                // unchanged and nothing is counted.
                if ("share_stats".equals(key)) return prefs.toJson();
                prefs.apply(value, key);
                // Turning startup_sound off closes a sound that is still active.
                if ("startup_sound".equals(key)
                    && !prefs.getBoolean("startup_sound", true)) {
                    StartupSound sound = StartupSound.active;
                    if (sound != null) sound.close(0L, "disabled");
                }
                // Keep the window awake or let it sleep, NOW, not at next start.
                if ("keep_awake".equals(key)) main.post(activity::applyKeepAwake);
                // Every accepted change is counted under setting.<key>, whatever the key.
                Telemetry.count("setting." + key);
                return prefs.toJson();
            }
            case "play": {
                // "no_account" is returned as a value, not thrown.
                if (!new SyncState(activity).hasDebrid()) {
                    return new JSONObject().put("error", "no_account");
                }
                JSONObject card = args.getJSONObject("card");
                // The picker is used if the page asks for it or source_mode is ask; the mode
                // defaults to auto, and startAt defaults to 0.
                boolean pick = args.optBoolean("pick")
                    || "ask".equals(prefs.getString("source_mode", "auto"));
                double at = args.optDouble("startAt", 0);
                main.post(() -> activity.play(card, at, pick));
                return new JSONObject().put("ok", true);
            }

            case "selectProfile": {
                JSONObject saved = library.selectProfile(args.optString("id"));
                // The rows are rescheduled after the new profile has been selected.
                RecRows.soon(activity, false);
                return saved;
            }
            case "clearList": library.clearList(); return library.snapshot();
            case "saveProfile": return library.saveProfile(args.getJSONObject("profile"));
            case "deleteProfile": {
                // Deleting a profile also drops its recent list and its
                // saved similar-title files.
                JSONObject saved = library.deleteProfile(args.optString("id"));
                // Both the recent list and the similar-title files use the id from args, not
                // anything returned by deleteProfile. A null from listFiles, as when the folder
                // can't be read, is skipped.
                Recent.forget(args.optString("id"));
                String profile = args.optString("id");
                File[] files = Similar.folder(activity).listFiles((dir, name) -> name.startsWith(profile + "."));
                if (files != null) {
                    for (File file : files) file.delete();
                }
                return saved;
            }
            case "toggleList": return new JSONObject().put("inList",
                library.toggleList(args.getJSONObject("card")));
            case "clearHistory":
                library.clearHistory();
                // Don't pick a show back up you chose to be finished with.
                Recent.forget(library.profile());
                return library.snapshot();
            case "removeProgress":
                library.removeProgress(args.getString("id"));
                return library.snapshot();
            case "setWatched":
                library.setWatched(args.getJSONObject("card"), args.optBoolean("watched", true));
                return library.snapshot();
            case "setWatchedAll":
                library.setWatchedAll(args.getJSONArray("episodes"), args.optBoolean("watched", true));
                return library.snapshot();
          case "setLike": {
              JSONObject card = args.getJSONObject("card");
              double value = library.setLike(card, args.optDouble("value"));
              Telemetry.count("like.set");
              RecRows.soon(activity, true); // manual thumbs land straight in the recs
              return value;
          }
          case "toggleCollection": library.toggleCollection(args.optString("id")); return library.snapshot();
          case "likeAsk": return library.askLike(args.optString("id"));
          case "addSearch": library.addSearch(args.optString("q")); return library.searches();
          case "removeSearch": library.removeSearch(args.optString("q")); return library.searches();
          case "clearSearches": library.clearSearches(); return library.searches();
          case "openAuthLink": {
              String connection = args.optString("session");
              // The link opens with a CancelledSignInCheck for this session. When it closes, the
              // page gets authLinkClosed with the session as a quoted string.
              KeptFile.open(activity, args.optString("url"), connection, new CancelledSignInCheck(this, connection),
                  () -> emit(JSONObject.quote(connection), "authLinkClosed"));
              return true;
          }

          case "backupPair": {
              int revision = stopPairing();
              // The phone is offered a JSON backup of the library and the portable settings. A
              // file the phone sends back goes to BridgeHandler, backupSent is pushed, and
              // BridgeHandler's reply is returned to the pairing.
              PhonePairing next = PhonePairing.backup(
                  new JSONObject().put("dalnevia", "backup").put("version", 1)
                      .put("app", "2.8.6")
                      .put("library", library.export())
                      .put("settings", prefs.exportPortable())
                      .toString(), sent -> {
                          // A backup file sent back from the phone is restored.
                          String said = new BridgeHandler(this, 1).accept(sent);
                          emit(null, "backupSent");
                          return said;
                      }, () -> emit(null, "pairingDone"));
              if (next == null) return new JSONObject().put("url", "");
              synchronized (this) {
                  if (revision == pairingGen) pairing = next;
                  else next.stop();
              }
              return new JSONObject().put("url", next.address)
                  .put("qr", Qr.svg(next.address, false));
          }

          case "pairingStop": stopPairing(); return true;

            // ── the sister app manager (install / open the companions) ─────
            case "appStatus": {
                // An installed code of 0 or less counts as not installed and gives a null version.
                // A failure to fetch the latest release goes into error instead of rejecting, so
                // the installed fields still arrive.
                Updater.App app = Updater.sister(args.getString("app"));
                Updater updater = new Updater(activity, app);
                int installed = updater.installedCode();
                JSONObject out = new JSONObject()
                    .put("installed", installed > 0)
                    .put("version", installed > 0 ? updater.installedName() : JSONObject.NULL)
                    .put("build", installed);
                try {
                    Updater.Release release = updater.latest();
                    out.put("latest", release.json())
                        .put("newer", release.versionCode > installed);
                } catch (IOException dead) {
                    out.put("error", dead.getMessage());
                }
                return out;
            }
            case "appInstall": {
                Updater.App app = Updater.sister(args.getString("app"));
                Updater updater = new Updater(activity, app);
                // Without install permission, the answer carries a settings path, filled in only
                // when the manufacturer string matches and empty elsewhere.
                if (!updater.canInstall()) {
                    return new JSONObject().put("state", "permission")
                        .put("where", "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                            ? "Settings \u203a My Fire TV \u203a Developer options \u203a Install unknown apps" : "");
                }
                Updater.Release release = updater.latest();
                // A release code equal to or older than the installed one counts as current, so
                // nothing is installed.
                if (release.versionCode <= updater.installedCode()) {
                    return new JSONObject().put("state", "current");
                }
                // The install runs on its own daemon thread.
                Thread thread = new Thread(() -> {
                    try {
                        updater.install(release);
                    } catch (Exception e) {
                        // The request has already answered started, so errors reach the page only
                        // through appSays.
                        appSays(app, "error", 0, e.getMessage());
                    }
                }, "dalnevia-app-install");
                // As a daemon, the thread won't keep the process alive.
                thread.setDaemon(true);
                thread.start();
                return new JSONObject().put("state", "started");
            }
            case "appOpen": {
                Updater.App app = Updater.sister(args.getString("app"));
                PackageManager packages = activity.getPackageManager();
                // The TV launcher intent is tried first, then the normal one. If neither exists,
                // the app isn't installed and the call is rejected with an IOException message.
                Intent launch = packages.getLeanbackLaunchIntentForPackage(app.pkg);
                if (launch == null) launch = packages.getLaunchIntentForPackage(app.pkg);
                if (launch == null) throw new IOException(app.name + " isn't on this TV.");
                Intent intent = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.post(() -> activity.startActivity(intent));
                Telemetry.count(app.stat + ".opened");
                return true;
            }

              // ── release notes, update, fx, the rest ────────────────────────
              case "openLink": {
                  // Only https, or plain http to a private LAN address.
                  Uri link = Uri.parse(args.optString("url"));
                  String host = link.getHost() == null ? "" : link.getHost();
                  boolean localHttp = "http".equals(link.getScheme())
                      && (host.startsWith("192.168.") || host.startsWith("10.")
                          || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*"));
                  if (!"https".equals(link.getScheme()) && !localHttp) {
                      throw new IllegalArgumentException("Invalid link.");
                  }
                  main.post(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, link)));
                  return true;
              }
            case "qr": {
                String link = args.optString("url");
                if (!link.startsWith("https://")) {
                    throw new IllegalArgumentException("Invalid link.");
                }
                return Qr.svg(link, false);
            }
            case "hotfixNotes": return Qr.latest(activity);
            case "device": {
                DeviceCapabilities capabilities = new DeviceCapabilities(activity);
                return new JSONObject()
                    .put("version", "2.8.6")
                    .put("build", 59)
                    .put("previewRevision", "")
                    .put("legalAccepted", KeptFile.accepted(activity))
                    .put("sizing", prefs.sizingStatus())
                    .put("capabilities", capabilities.summary())
                    .put("model", android.os.Build.MODEL)
                    .put("uhd", capabilities.suits4k(activity))
                    .put("hdr", capabilities.hdr10 || capabilities.dolbyVision || capabilities.hlg)
                    .put("hevc", capabilities.hevc)
                    .put("android", android.os.Build.VERSION.RELEASE)
                    .put("webview", Net.webView(activity));
            }
            case "preview": return new JSONObject()
                .put("previewRevision", "")
                .put("version", "2.8.6");
            case "updateCheck": {
                // configured is false when no built-in update source is set, and then nothing is
                // fetched.
                JSONObject out = new JSONObject()
                    .put("configured", !Updater.builtIn().isEmpty())
                    .put("current", "2.8.6");
                if (Updater.builtIn().isEmpty()) return out;
                Updater updater = new Updater(activity);
                Updater.Release release = updater.latest();
                // A release no newer than the installed code counts as none. The result is cached
                // in latest under this so updateInstall can reuse it.
                if (release.versionCode <= updater.installedCode()) release = null;
                synchronized (this) { latest = release; }
                Control.soon();
                return out.put("available", release == null ? JSONObject.NULL : release.json());
            }
            case "updateInstall": {
                // Only one install at a time; a second tap just reports started.
                Updater updater = new Updater(activity);
                Updater.Release release;
                // Read under the same lock updateCheck writes with. Without a cached release, the
                // check is repeated here.
                synchronized (this) { release = latest; }
                if (release == null) {
                    release = updater.latest();
                    if (release.versionCode <= updater.installedCode()) release = null;
                }
                if (release == null) return new JSONObject().put("state", "current");
                if (!updater.canInstall()) {
                    return new JSONObject().put("state", "permission")
                        .put("where", "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                            ? "Settings \u203a My Fire TV \u203a Developer options \u203a Install unknown apps" : "");
                }
                // INSTALLING is static, so the guard holds across every Bridge. compareAndSet lets
                // only one caller start, and the finally clause frees it however the install ends.
                if (!INSTALLING.compareAndSet(false, true)) {
                    return new JSONObject().put("state", "started");
                }
                Updater.Release pending = release;
                Thread thread = new Thread(() -> {
                    try {
                        updater.install(pending);
                    } catch (Exception e) {
                        updateSays(0, "error", e.getMessage());
                    } finally {
                        INSTALLING.set(false);
                    }
                }, "dalnevia-update");
                thread.setDaemon(true);
                thread.start();
                return new JSONObject().put("state", "started");
            }
            case "stopAway":
                main.post(() -> {
                    // Finishes whichever MainActivity is live when the runnable runs, which may
                    // not be this bridge's activity.
                    MainActivity live = MainActivity.live;
                    if (live != null) live.finish();
                });
                return true;
            case "clearCache":
                meta.clear();
                ratings.clear();
                // clearCache touches the WebView, so it goes to the UI thread, while meta and
                // ratings are cleared on the pool thread.
                activity.runOnUiThread(() -> web.clearCache(true));
                return true;
            case "devMode": {
                // Flips the flag read through prefs and writes it directly to
                // dalnevia_preferences; commit finishes the write before the new value is
                // answered.
                boolean on = !prefs.getBoolean("dev_mode", false);
                activity.getSharedPreferences("dalnevia_preferences", Context.MODE_PRIVATE).edit().putBoolean("dev_mode", on).commit();
                return on;
            }
            case "exit":
                main.post(activity::exitApp);
                return true;
            case "voice": main.post(activity::voiceSearch); return true;

            case "fx": {
                return activity.fxFromPage(args);
            }

            case "pageError": {
                // Record the page fault.
                Telemetry.pageError(args.optString("message"), args.optString("where"));
                // The splash is dismissed so a page that failed during startup isn't left hidden
                // behind it.
                main.post(() -> activity.dismissSplash());
                return true;
            }

            default:
                // Unknown names reject with the method name in the message.
                throw new IllegalArgumentException("Unknown request: " + method);
        }
    }

    /** A data call: run on a pool thread, answer through resolve. */
    private final class RequestTask implements Runnable {
        /**
         * The call's id, as sent by the page, and used only to match the answer.
         */
        private final String id;
        private final String method;
        private final JSONObject args;

        RequestTask(String requestId, String requestMethod, JSONObject requestArgs) {
            this.id = requestId;
            this.method = requestMethod;
            this.args = requestArgs;
        }

        /**
         * An exception from handle becomes a rejection whose data is ERR:, the simple class name,
         * a colon and the message. For example, IllegalArgumentException("Invalid link.") gives
         * ERR:IllegalArgumentException: Invalid link.. A null result resolves as the literal null.
         */
        @Override public void run() {
            Object out;
            String err = null;
            try {
                out = handle(method, args);
            } catch (Exception e) {
                out = null;
                err = "ERR:" + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            if (err != null) resolve(id, false, err);
            else resolve(id, true, out);
        }
    }
}
