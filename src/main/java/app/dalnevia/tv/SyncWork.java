/*
 * Carries one of many unrelated jobs, chosen by kind, with two untyped arguments cast per case.
 * The jobs are reporting gone keys, running one scraper provider for a search, nudging a sign-in
 * step, publishing sources, closing a stage surface, sealing a LAN pairing invite, two accept
 * loops, resolving a discovered peer, recording an error, sending telemetry, and marking a notice
 * applied. Each case runs on whichever thread posted or started it. Loops 7 and 11 keep that
 * thread until their ServerSocket is closed.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncWork implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public SyncWork(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /** Sends the queued telemetry events, as many as fit in about 60 kB, and hands on what went through. */
    private void sendLive() {
        JSONArray events = (JSONArray) first;
        String base = (String) second;
        int status = 0;
        int sent = 0;
        try {
            Telemetry.testDevice = Recs.testMachine(Telemetry.appContext);
            JSONObject body = new JSONObject().put("v", 2).put("tv_id", Telemetry.id()).put("app", "2.8.6")
                    .put("build", 59).put("control", Control.serial()).put("website", Control.live.optLong("website"))
                    .put("at", System.currentTimeMillis()).put("tv", Recs.brief(Telemetry.appContext));
            Telemetry.stamp(body);
            JSONArray batch = new JSONArray();
            // The size starts at the body's UTF-8 bytes plus 16 of headroom for the events field.
            // Each event then adds its own UTF-8 length plus one for a comma.
            int size = body.toString().getBytes(StandardCharsets.UTF_8).length + 16;
            for (sent = 0; sent < events.length(); sent++) {
                int one = String.valueOf(events.opt(sent)).getBytes(StandardCharsets.UTF_8).length + 1;
                // The first event is always taken, even when it alone passes 60000 bytes, so a
                // non-empty queue sends at least one event. For example, a 1000-byte body starts
                // at 1016; a 30000-byte event brings it to 31017, and a 29000-byte one would make
                // 60018, so the loop stops with sent at 1.
                if (sent > 0 && size + one > 60000) break;
                size += one;
                batch.put(events.opt(sent));
            }
            body.put("events", batch);
            status = Telemetry.post(base + "live", body.toString());
        } catch (JSONException | RuntimeException ignored) {}
        // On a JSON or runtime failure, status stays 0; LiveJob gets the status and the count
        // reached either way.
        Telemetry.run(new LiveJob(events, status, sent, 0));
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
                Sync sync = (Sync) first;
                ArrayList<String> scopes = (ArrayList<String>) second;
                // A failure to report is dropped.
                try { sync.core.appEngine.noteGone(scopes); }
                catch (IOException ignored) {}
            }
            break;
        case 1: {
                Scrapers.Search search = (Scrapers.Search) first;
                String name = (String) second;
                long ran = Scrapers.now();
                int offered = 0;
                try {
                    if (search.stopped()) return;
                    // The cache slot is per provider and per query key.
                    String slot = name + "|" + search.query.key();
                    Object[] hit;
                    synchronized (Scrapers.CACHE) { hit = (Object[]) Scrapers.CACHE.get(slot); }
                    // A cache entry is [expiry, rows], and only an unexpired entry is used.
                    if (hit != null && (Long) hit[0] > Scrapers.now()) {
                        // A stopped search walks the rest without offering it.
                        for (Object row : (List) hit[1]) {
                            if (!search.stopped() && !search.rows.offer((JSONObject) row)) break;
                        }
                        // offered counts every cached row, including any not offered because of a
                        // stop or a full queue.
                        offered = ((List) hit[1]).size();
                        search.statuses.put(name, "cached");
                        return;
                    }
                    // Each provider stops at its own time limit or at the search deadline,
                    // whichever comes sooner.
                    long deadline = Math.min(search.deadline, Scrapers.now() + Scrapers.providerMs);
                    Scrapers.Run run = new Scrapers.Run(search, search.query, name, deadline);
                    if (search.query.isEpisode()) {
                        // A provider without a show search has nothing for an episode.
                        Scrapers.Recipe recipe = Scrapers.recipes.get(name);
                        // A recipe with no shows and no problem marks a movie-only provider.
                        // Without a recipe, only "ytsmx" is treated that way.
                        if (recipe != null ? recipe.shows == null && recipe.problem == null : name.equals("ytsmx")) {
                            run.status("not_applicable");
                            return;
                        }
                    }
                    List<Scrapers.Row> got = new ArrayList<>(Scrapers.sources(name, run));
                    Scrapers.Query query = search.query;
                    // The aired-date search and season packs are extra lookups, each made only
                    // while the search is running and the deadline has not passed.
                    if (query.isEpisode() && !query.aired.isEmpty()
                            && Scrapers.dates(name) && !search.stopped()
                            && Scrapers.now() < deadline) {
                        got.addAll(Scrapers.sources(name, run.onDate()));
                    }
                    if (search.query.isEpisode() && Scrapers.packs(name)
                            && !search.stopped() && Scrapers.now() < deadline) {
                        got.addAll(Scrapers.seasonPacks(name, run));
                    }
                    List<JSONObject> kept = new ArrayList<>();
                    for (Scrapers.Row candidate : got) {
                        if (search.stopped()) break;
                        JSONObject row = Scrapers.normalize(candidate, name);
                        if (row == null) continue;
                        // A refused offer ends the loop, so later rows are neither offered nor
                        // cached.
                        if (!search.rows.offer(row)) break;
                        kept.add(row);
                    }
                    offered = kept.size();
                    // With no rows, a status already set for this provider during the run is kept
                    // instead of "empty".
                    if (!kept.isEmpty()) search.statuses.put(name, "results");
                    else search.statuses.putIfAbsent(name, "empty");
                    final long cacheMs = Scrapers.cacheMs;
                    // Only real results or a clean empty answer are cached. Errors, other statuses
                    // and stopped searches are not.
                    if (cacheMs > 0 && !search.stopped() && (!kept.isEmpty() || "empty".equals(search.statuses.get(name)))) {
                        synchronized (Scrapers.CACHE) {
                            if (search.remembers == Scrapers.remembering) {
                                long now = Scrapers.now();
                                // Expired entries are removed first. At 64 entries, the first key
                                // in iteration order is evicted, so the cache never grows past 64.
                                Scrapers.CACHE.values().removeIf(v -> (Long) ((Object[]) v)[0] < now);
                                if (Scrapers.CACHE.size() >= 64) Scrapers.CACHE.remove(Scrapers.CACHE.keySet().iterator().next());
                                Scrapers.CACHE.put(slot, new Object[]{Scrapers.now() + cacheMs, kept});
                            }
                        }
                    }
                } catch (RuntimeException failed) {
                    search.statuses.putIfAbsent(name, "error");
                } finally {
                    // The finally block runs on early returns and errors too, so each provider run
                    // records its count and time and lowers remaining exactly once.
                    search.rowsOf.put(name, offered);
                    search.msOf.put(name, Scrapers.now() - ran);
                    synchronized (search) {
                        search.remaining--;
                    }
                }
            }
            break;
        case 2: {
                SignInSession session = (SignInSession) first;
                Runnable step = (Runnable) second;
                // Runs the pending step early, once, when its timer is still at least 1.5 s away.
                if (session.closed || session.pending != step || session.nudged) return;
                if (session.nextAt - SystemClock.elapsedRealtime() < 1500) return;
                Future<?> timer = session.next;
                // If the timer already ran or was cancelled, cancel(false) fails and the step is
                // not run here.
                if (timer != null && !timer.cancel(false)) return;
                // nudged is set before the step runs, so it cannot be run early a second time.
                session.nudged = true;
                step.run();
            }
            break;
        case 3: {
                SourceEngine provider = (SourceEngine) first;
                ArrayList freshSources = (ArrayList) second;
                provider.publish(freshSources);
            }
            break;
        // Counting down the latch releases a thread that waits for the surface to close.
        case 4:
                ((Stage) first).closeSurface();
                ((CountDownLatch) second).countDown();
            break;
        case 5: {
                LaunchScene scene = (LaunchScene) first;
                scene.withEffects(new AvoidJob((float[]) second));
            }
            break;
        case 6: {
                SyncLan engine = (SyncLan) first;
                String session = (String) second;
                String sealed;
                try {
                    boolean linked = engine.host.linked;
                    sealed = null;
                    // Only a device already in a household has an invite to seal for the peer.
                    if (linked) {
                        SyncPair spoke;
                        synchronized (engine) { spoke = engine.pair; }
                        Sync sync = engine.host;
                        // This job is posted to the sync thread, so onThread runs the invite
                        // inline. Element [1] of the result is the link.
                        String link = ((String[]) sync.onThread(new SyncCall(0, sync, null)))[1];
                        // The link's UTF-8 bytes are sealed with the pair's box under the
                        // "dalnevia-link" label and encoded as Base64 without line breaks.
                        sealed = Base64.encodeToString(Ui.seal(spoke.box,
                                link.getBytes(StandardCharsets.UTF_8), "dalnevia-link"), Base64.NO_WRAP);
                    }
                } catch (Exception failed) {
                    // Any failure, including a missing pair, fails the session.
                    engine.fail(session);
                    return;
                }
                // The result lands only if the session is still current. An unlinked device stores
                // a null box and still moves the session to "yes".
                synchronized (engine) {
                    if (session.equals(engine.session)) {
                        engine.box = sealed;
                        engine.state = "yes";
                    }
                }
            }
            break;
        case 7: {
                SyncLan host = (SyncLan) first;
                ServerSocket gate = (ServerSocket) second;
                while (!gate.isClosed()) {
                    try (Socket guest = gate.accept()) {
                        InetAddress from = guest.getInetAddress();
                        // Only the local network is answered.
                        if (!(from.isSiteLocalAddress() || from.isLinkLocalAddress() || from.isLoopbackAddress())) continue;
                        // Each connection is answered and closed before the next accept, so the 4
                        // s read timeout keeps one slow guest from holding the loop for long.
                        guest.setSoTimeout(4000);
                        JSONObject request = SyncLan.readRequest(guest);
                        // A request that cannot be read is closed without an answer.
                        if (request == null) continue;
                        String route = request.optString("what");
                        // Too many opens from one address get a busy answer.
                        String answer = (route.equals("open") && host.tooMany(guest.getInetAddress().getHostAddress())
                                ? SyncApi.fields("error", "busy") : host.route(route, request.optJSONObject("body"))).toString();
                        // Any answer, including a busy or error body, goes out as 200 with JSON.
                        // Content-Length is the UTF-8 byte count, not the character count.
                        byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
                        String head = String.format(Locale.US, "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                                + "Content-Length: %d\r\nConnection: close\r\n\r\n", payload.length);
                        guest.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
                        guest.getOutputStream().write(payload);
                        guest.getOutputStream().flush();
                    } catch (IOException | RuntimeException dropped) { }
                }
            }
            break;
        case 8: {
                SyncLan engine = ((SyncLan.Resolver) first).lan;
                NsdServiceInfo found = (NsdServiceInfo) second;
                InetAddress address = found.getHost();
                ServerSocket gate = engine.server;
                // A peer with no address, one outside the local network, or any peer found while
                // no server socket exists is skipped, and the next pending resolve begins.
                if (address == null || gate == null || !(address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress())) {
                    engine.resolving = false;
                    engine.resolveNext();
                    return;
                }
                Thread greeter = new Thread(new MetaActions(engine, address, found, gate, 7), "dalnevia-sync-greet");
                // never block app exit on a greeting
                greeter.setDaemon(true);
                greeter.start();
            }
            break;
        case 9: {
                String detail = (String) first;
                // Media errors are kept whole; anything else is cut and scrubbed.
                if (detail == null || !TelemetryContext.MEDIA_ERROR.matcher(detail).matches()) {
                    // For example, a 500-character detail is cut to 300 before scrubbing.
                    if (detail != null && detail.length() > 300) detail = detail.substring(0, 300);
                    detail = Recs.scrub(detail);
                }
                // Session strings are replaced after the cut and scrub, so a media error kept
                // whole is replaced too.
                detail = Telemetry.SSL_SESSION.matcher(detail).replaceAll("ssl");
                String where = (String) second;
                // For example, a 200-character detail is recorded as its first 160 characters
                // followed by an ellipsis.
                String recorded = where + ": " + (detail.length() > 160 ? detail.substring(0, 160) + "\u2026" : detail);
                // Once 40 distinct entries exist, a new one is counted under "where: (others)",
                // while existing entries keep counting.
                if (!Telemetry.errors.has(recorded) && Telemetry.errors.length() >= 40) recorded = where + ": (others)";
                Telemetry.put(Telemetry.errors, recorded, Telemetry.errors.optLong(recorded) + 1L);
                Telemetry.later();
            }
            break;
        case 10:
                sendLive();
            break;
        case 11: {
                ServerSocket gate = (ServerSocket) second;
                // Uses the same local-only accept loop as kind 7, but TvLink.handle reads and
                // writes the stream itself, with an 8 s timeout.
                while (!gate.isClosed()) {
                    try (Socket guest = gate.accept()) {
                        InetAddress from = guest.getInetAddress();
                        // Only the local network is answered.
                        if (from.isSiteLocalAddress() || from.isLinkLocalAddress() || from.isLoopbackAddress()) {
                            guest.setSoTimeout(8000);
                            TvLink.handle(guest.getInputStream(), guest.getOutputStream());
                        }
                    } catch (IOException dropped) { }
                }
            }
            break;
        default: {
                SyncLibrary holder = (SyncLibrary) second;
                // The SyncLibrary only carries a string in its library field. That string is
                // compared with the stored "set" value, so a different notice set in the meantime
                // is not marked.
                String kept = (String) holder.library;
                SharedPreferences prefs = ((Context) first).getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE);
                // The notice is marked applied only while it is still the one set.
                if (kept.equals(prefs.getString("set", ""))) {
                    prefs.edit().putString("state", "applied").apply();
                }
            }
            break;
        }
    }
}
