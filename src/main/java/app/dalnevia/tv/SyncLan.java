/*
 * Pairs this device with another on the local network through a small hand-built HTTP exchange.
 * start opens a listening socket and hands it to a daemon thread. It also registers an NSD service
 * and browses for the same type. Found services are queued and resolved one at a time through
 * resolveNext and the listener classes, which move onto the host's thread with host.post. Incoming
 * requests are parsed by readRequest and answered by route, which moves the shared session, state,
 * pair and box fields through open, reveal, give, joined and cancel. askOn drives the other side
 * with talk and polls state until it gets a result, while say reports each step to the page.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a second device on the same network and pairs with it directly.
 *
 * <p>It listens on an OS‑assigned port and registers {@code _dalnevialink._tcp} so any Dalnevia device on
 * the same network can find it, and it browses for the same.</p>
 *
 * <p>Every step is local and bounded: a byte‑capped HTTP request with a deadline and fixed routes,
 * per‑sender rate limits, one pairing at a time.</p>
 */
public final class SyncLan {

    /** A device seen on the network, by what it said about itself. */
    public static final class Peer {
        /**
         * id, name, form, tag and linked match the fields route returns for hello; address and
         * port are where talk connects.
         */
        public String id, name, form, tag, service, address;
        public int port;
        public boolean linked;
    }

    /** One {@code open} attempt: who sent it and when. */
    public static final class Knock {
        /**
         * at is taken from the monotonic now() when the knock is built, so tooMany can age knocks
         * against its 60-second window.
         */
        public final String from; public final long at = now();
        public Knock(String from) { this.from = from; }
    }

    public final Context app;
    public final Sync host;

    /**
     * A non-null server means start has run; stop clears it first, and Discovery drops late
     * results once it is null.
     */
    public ServerSocket server;
    public NsdManager nsd;
    public Registered registration;
    public Discovery discovery;
    /**
     * Found services wait here because resolving is true while one resolve is in flight; the flag
     * is cleared on failure by Resolver and by stop.
     */
    public final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    public boolean resolving;
    /** Peers seen on the network, by id. */
    public final ConcurrentHashMap<String, Peer> nearby = new ConcurrentHashMap<>();
    /**
     * Maps the NSD service name to its peer, so Discovery can skip names it already knows and map
     * a lost service back to its id in nearby.
     */
    public final LinkedHashMap<String, Peer> byService = new LinkedHashMap<>();
    /** Recent knocks, for the rate limit in {@link #tooMany}. */
    public final ArrayDeque<Knock> opens = new ArrayDeque<>();
    public SyncLan(Context app, Sync host) { this.app = app; this.host = host; }

    /** Elapsed‑time milliseconds that cannot jump backwards when the wall clock is corrected. */
    public static long now() { return System.nanoTime() / 1_000_000L; }

    /** Start listening and announcing. Safe to call again. */
    public void start() {
        // A second call returns here, so no second socket, thread or registration is created.
        if (server != null) { return;
        }
        // The backlog of 4 limits how many connections can wait to be accepted. Any failure here
        // or in the NSD setup reaches the catch, which calls stop to undo whatever part already
        // ran.
        try {
            // port 0 leaves it to the OS
            ServerSocket taken = new ServerSocket(
                0, 4);
            server = taken;
            // The worker gets the same socket that stop closes; as a daemon it does not keep the
            // process alive.
            Thread thread = new Thread(new SyncWork(7, this, taken), "dalnevia-sync-lan");
            thread.setDaemon(true);
            thread.start();
            nsd = ((NsdManager) app.getSystemService(Context.NSD_SERVICE));
            // Without the NSD service the socket still listens, but nothing is announced or
            // browsed, and registration and discovery stay null.
            if (nsd == null) {
                return;
            }
            NsdServiceInfo mine = new NsdServiceInfo();
            // Discovery compares found names against this exact string to ignore this device's own
            // announcement.
            mine.setServiceName(
                "Dalnevia " + host.lanId
            );
            mine.setServiceType(
                "_dalnevialink._tcp."
            );
            // The port announced is whatever the OS picked for the socket opened above.
            mine.setPort(
                taken.getLocalPort()
            );
            registration = new Registered();
            nsd.registerService(
                mine, 
                NsdManager.PROTOCOL_DNS_SD, 
                registration
            );
            discovery = new Discovery(this);
            nsd.discoverServices(
                "_dalnevialink._tcp."
                , 
                NsdManager.PROTOCOL_DNS_SD, 
                discovery
            );
        } catch (IOException | RuntimeException e) {
            // stop can run on any partial state, since it checks each piece before releasing it.
            stop();
        }
    }

    /**
     * Each NSD call has its own try, so a failed unregister does not skip stopping discovery; the
     * peer lists are cleared so a restart begins empty.
     */
    public void stop() {
        // server is set to null before it is closed, so callbacks that arrive during shutdown
        // already see it as stopped.
        ServerSocket was = server; server = null;
        if (was != null) {
            try { was.close();
            } catch (IOException ignored) {
            }
        }
        if (nsd != null) {
            try {
                if (registration != null) { nsd.unregisterService(
                    registration
                );
                }
            } catch (RuntimeException ignored) {
            }
            try {
                if (discovery != null) { nsd.stopServiceDiscovery(
                    discovery
                );
                }
            } catch (RuntimeException ignored) {
            }
        }
        // resolving is reset as well; otherwise resolveNext would stay blocked after a restart.
        registration = null; discovery = null; resolving = false;
        toResolve.clear(); nearby.clear(); byService.clear();
    }

    /** Pull names one at a time off the resolve queue. */
    public void resolveNext() {
        // Only one resolve runs at a time; nsd is null when start never obtained the NSD service.
        if (resolving || toResolve.isEmpty() || nsd == null) { return;
        }
        // The flag is set before the call and cleared if it throws, so the queue does not stall;
        // the entry already polled is dropped in that case.
        resolving = true;
        try {
            nsd.resolveService(
                toResolve.poll(), 
                new Resolver(this)
            );
        } catch (RuntimeException e) { 
            resolving = false;
        }
    }

    /** The pairing this device is being asked to confirm. */
    public String session = "", state = "";
    /**
     * pair holds the keys for the current session. startedAt times it for busy. sessions counts
     * opens for the session id. peerName is capped at 30 characters. box, when set, goes out with
     * each state answer.
     */
    public SyncPair pair;
    public long startedAt;
    public int sessions;
    public String peerName = "";
    public String box;

    /** Whether a pairing is still in progress and has not yet run out of time. */
    public boolean busy() {
        // "", "no" and "joined" are never busy; "open" lapses after 8 s and every other state
        // after 120 s, all timed from the open. For example, an open left for 9000 ms is not busy,
        // so a new open replaces it; a "waiting" started 60 s ago still is.
        return !state.isEmpty() && !state.equals(
            "no"
        ) && !state.equals(
            "joined"
        ) && now() - startedAt < (
            state.equals(
                "open"
            ) 
            ? 8000 
            : 120_000
        );
    }

    /** Marks the pairing as failed if it is still the current one, and tells the page. */
    public volatile boolean asking, sure;
    public volatile String askingSession = "";
    /**
     * cancelled and sure are volatile because askOn reads them on its own thread between polls.
     * cancelled ends the wait and sends a cancel, and sure must be set before a yes from the other
     * side is acted on.
     */
    public volatile boolean cancelled;
    /**
     * The state changes only if the session is still current, so a late failure cannot overwrite a
     * newer pairing; the page is told either way.
     */
    public void fail(String session) {
        synchronized (this) { if (session.equals(
            this.session
        )) state = "failed";
        }
        say(session, 
            "confirmer", "failed", peerName, null, "It didn't work.");
    }

    /** Answers one request from another device; anything wrong comes back as an {@code error} field. */
    public synchronized JSONObject route(String what, JSONObject body) {
        try {
            JSONObject b = body == null ? new JSONObject() : body;
            // hello needs no session and answers any caller.
            if (what.equals(
                "hello"
            )) { return SyncApi.fields("id", host.lanId, 
                    "name", host.name, 
                    "form", host.form, 
                    "linked", host.linked, 
                    "tag", host.tag
                );
            }
            if (what.equals(
                "open"
            )) {
                // An open that arrives while a pairing is live is refused instead of replacing it.
                if (busy()) { return SyncApi.fields("error", "busy"
                    );
                }
                String their = b.getString("commit");
                // The commit must be exactly 64 lowercase hex characters; uppercase or any other
                // length is refused.
                if (!their.matches("[a-f0-9]{64}")) { return SyncApi.fields("error", "unreadable"
                    );
                }
                // The answering side builds its pair with false, and askOn builds the asking side
                // with true.
                SyncPair mine = new SyncPair(
                    false
                );
                mine.theirCommit = Ui.unhex(
                    their
                );
                pair = mine;
                // The counter is incremented first, so the first session is "s1" followed by the
                // hex time; the time part keeps ids from repeating after a restart resets the
                // counter.
                session = "s" + ++sessions + Long.toHexString(
                    System.nanoTime()
                );
                // Clearing box and restarting the clock begins the 8-second window in which a
                // reveal must arrive.
                state = "open"; box = null; startedAt = now();
                String name = b.optString("name");
                // optString yields "" when the name is missing; longer names are cut to their
                // first 30 characters.
                peerName = name.length() > 30 
                    ? name.substring(0, 30) 
                    : name;
                return SyncApi.fields("session", session, 
                        "commit", Ui.hex(
                            mine.commit
                        )
                            , 
                        "linked", host.linked
                    );
            }
            // Every later route needs the current session; before any open, session is empty and
            // everything is rejected, even a request that sends an empty session.
            if (!b.optString("session").equals(
                session
            ) || session.isEmpty()) { return SyncApi.fields("error", "unknown"
                );
            }
            switch (what) {
                // reveal is accepted only straight after open, so the asker has committed before
                // it sees this side's key. It replies with this side's own key and nonce.
                case "reveal": if (state.equals(
                    "open"
                )) {
                        pair.revealed(
                            b.getString("key"), b.getString("nonce")
                        );
                        // startedAt is not reset, so the 120-second limit counts from the open.
                        state = "waiting";
                        say(session, 
                            "confirmer", "number", peerName, pair.number(), null);
                        return SyncApi.fields("key", Base64.encodeToString(
                                pair.mine, Base64.NO_WRAP
                            )
                                , 
                            "nonce", Ui.hex(
                                pair.nonce
                            )
                        );
                    }
                    return SyncApi.fields("error", "unknown");
                // give is accepted only once, in state "yes" and before any box of this side's own
                // is set; any other case falls through to the error below.
                case "give": if (state.equals(
                    "yes"
                )) {
                    if (box == null) {
                        // The locals hold the session and pair as they are now, because the posted
                        // task runs later and the fields may change by then.
                        final String session = this.session;
                        final SyncPair pair = this.pair;
                        // The box is opened with the pair's key under the "dalnevia-link" label; a
                        // wrong key or damaged data throws, and the catch reports it as
                        // unreadable.
                        String granted = new String(Ui.open(
                                pair.
                        box, 
                                Base64.decode(b.getString("box"), Base64.NO_WRAP), "dalnevia-link"
                            ),
                            StandardCharsets.UTF_8
                        );
                        // "joining" still counts as busy, so no new open can cut in while
                        // host.take runs.
                        state = "joining";
                        host.post(() -> host.take(session, granted, "lan"
                            ));
                        return SyncApi.fields("ok", true);
                    }
                }
                return SyncApi.fields("error", "unknown");
                // "joined" ends the pairing, which frees busy for the next open.
                case "joined": state = "joined";
                    say(session, 
                        "confirmer", "done", peerName, null, null);
                    return SyncApi.fields("ok", true);
                // "deciding" and "open" are both reported as "waiting", so the asker sees no
                // difference between them.
                case "state": JSONObject say = SyncApi.fields(
                        "state", 
                        state.equals(
                            "deciding"
                        ) || state.equals(
                            "open"
                        ) 
                            ? "waiting" 
                            : state
                    );
                    // Sending box with a state answer tells askOn, on a "yes", to join this side's
                    // household instead of giving its own.
                    if (box != null) { say.put(
                        "box", box
                    );
                    }
                    return say;
                // The page hears of a cancel only if the pairing had not already joined; state and
                // pair are cleared in every case.
                case "cancel": if (!state.equals(
                    "joined"
                )) {
                            say(session, 
                            "confirmer", 
                            "failed", 
                            peerName, null, 
                            "The other device stopped."
                            );
                        }
                    state = "no"; pair = null;
                    return SyncApi.fields("ok", true);
                default: return SyncApi.fields("error", "unknown");
            }
        } catch (Exception e) {
            // A missing key, bad hex or a failed box open all come back as the same "unreadable"
            // error.
            return SyncApi.fields("error", "unreadable");
        }
    }

    /**
     * Reports one step of a pairing to the page as a {@code syncPair} event. {@code why} and
     * {@code number} are only added when given.
     */
    public void say(String session, String role, String state, String name, String number, String why) {
        // A failed put leaves out only that field; the event is still sent.
        JSONObject detail = SyncApi.fields("session", session, "role", role, "state", state, "name", name);
        try {
            if (number != null) {
                detail.put("number", number); }
            if (why != null) {
                detail.put("why", why); }
        } catch (org.json.JSONException ignored) { }
        host.event("syncPair", detail);
    }

    /** One round trip: a POST and its answer on one connection. */
    public static JSONObject talk(Peer d, String what, JSONObject body) throws IOException, JSONException {
        // Each call uses a new connection: at most 4 s to connect, then 4 s in total for the whole
        // reply. Connection: close makes the reply end when the socket closes.
        try (Socket s = new Socket()) {
            s.setSoTimeout(4000);
            s.connect(new InetSocketAddress(d.address, d.port), 4000);
            long until = now() + 4000;
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            String head = "POST /" + what + " HTTP/1.1\r\nHost: tv\r\nContent-Length: " + bytes.length + 
                "\r\nConnection: close\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();
            String text = new String(readAll(s, until), StandardCharsets.UTF_8);
            // The status line is not checked; the body after the first blank line is parsed as
            // JSON.
            int cut = text.indexOf("\r\n\r\n");
            if (cut < 0) {
                throw new IOException("no answer");
            }
            JSONObject out = new JSONObject(text.substring(cut + 4));
            // An error answer becomes an IOException carrying its text, so askOn treats a refusal
            // like a network failure.
            if (out.has("error")) {
                throw new java.io.IOException(out.getString("error"));
            }
            return out;
        }
    }

    /** Everything the other end sends before it closes, byte‑capped and deadline‑bound. */
    public static byte[] readAll(Socket s, long until) throws java.io.IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        while (true) {
            // Each read gets only the time left, so trickling data cannot stretch the total. For
            // example, 3500 ms into a 4000 ms deadline, the next read waits at most 500 ms.
            long left = until - now();
            if (left <= 0) {
                throw new IOException("too slow");
            }
            s.setSoTimeout((int) 
                left
            );
            int n = in.read(
                chunk
            );
            // End of stream (-1) ends the reply; that is how a Connection: close answer finishes.
            if (n <= 0) {
                return got.toByteArray();
            }
            got.write(chunk, 0, n);
            // The check comes after the write, so up to one extra chunk beyond 16384 bytes is held
            // before the exception.
            if (got.size() > 16 * 1024) {
                throw new IOException("too long");
            }
        }
    }

    /** Reads one POST request, capped in size and time; null if it is not a readable one. */
    public static JSONObject readRequest(Socket s) throws IOException {
        // The 4-second deadline and the 2048-byte head cap are checked after each byte that
        // arrives.
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        long until = now() + 4000L;
        int last = 0;
        // read the head up to the blank line, "\r\n\r\n"
        do {
            int read = in.read();
            if (read < 0) {
                break;
            }
            head.write(read);
            if (head.size() > 2048 || now() > until) {
                return null;
            }
            // last keeps the four most recent bytes, so it equals 0x0D0A0D0A just after
            // "\r\n\r\n"; end of stream before that leaves the loop and parses what was read.
            last = last << 8 | read;
        } while (last != 0x0D0A0D0A);
        String text = head.toString("UTF-8");
        // For "POST /open HTTP/1.1", first[1] is "/open" and what becomes "open".
        String[] first = text.split("\r\n", 2)[0].split(" ");
        if (first.length >= 2 && first[0].equals("POST")) {
            int length = 0;
            for (String line : text.split("\r\n")) {
                // The header name is matched in any case, and a later Content-Length line
                // overrides an earlier one; a value that is not a number rejects the request.
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    try {
                        length = Integer.parseInt(line.substring(15).trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            // A missing length stays 0, so the body is "" and fails to parse as JSON; a negative
            // or a length over 8192 falls through to null.
            if (length >= 0 && length <= 8192) {
                byte[] bytes = new byte[length];
                int read;
                // Reads repeat until the body is complete, since one read may return only part of
                // it.
                for (int got = 0; got < length; got += read) {
                    read = in.read(bytes, got, length - got);
                    if (read < 0 || now() > until) {
                        return null;
                    }
                }
                try {
                    return SyncApi.fields("what", first[1].substring(1), "body",
                            new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Tells the other device to drop the session, ignoring any failure. */
    public static void quietly(Peer peer, String session) {
        // An empty session means open never returned one, so there is nothing to cancel.
        if (session.isEmpty()) {
            return;
        }
        try {
            talk(peer, "cancel", SyncApi.fields("session", session));
        } catch (Exception ignored) {
        }
    }

    /**
     * The asking side of a pairing: open, reveal, show the number, then poll the other device until
     * it answers, times out or this side is cancelled.
     */
    public void askOn(String askId, Peer peer, String name, Boolean offer, boolean takeOver) {
        if (peer == null) {
            say(askId, "asker", "failed", name, null, "That device has gone.");
            return;
        }
        say(askId, "asker", "reaching", name, null, null);
        // session is declared outside the try, so the catch blocks can cancel the remote session
        // once it exists.
        String session = "";
        try {
            SyncPair pair = new SyncPair(true);
            JSONObject opened = talk(peer, "open", SyncApi.fields(
                    "commit", Ui.hex(pair.commit),
                    "name", host.name,
                    "id", host.lanId,
                    "linked", host.linked));
            session = opened.getString("session");
            // Their commit is stored before this side reveals its key, so both sides are bound
            // before either key is seen.
            pair.theirCommit = Ui.unhex(opened.getString("commit"));
            JSONObject revealed = talk(peer, "reveal", SyncApi.fields(
                    "session", session,
                    "key", Base64.encodeToString(pair.mine, Base64.NO_WRAP),
                    "nonce", Ui.hex(pair.nonce)));
            pair.revealed(revealed.getString("key"), revealed.getString("nonce"));
            say(askId, "asker", "number", name, pair.number(), null);
            // The other person gets 90 s to answer; after this side gives its household, the limit
            // becomes 30 s from that moment.
            long until = now() + 90000L;
            boolean gave = false;
            do {
                // Polls run about once a second, and cancelled is checked before each one.
                Thread.sleep(1000L);
                if (cancelled) {
                    quietly(peer, session);
                    return;
                }
                JSONObject status = talk(peer, "state", SyncApi.fields("session", session));
                switch (status.optString("state")) {
                    case "no":
                        say(askId, "asker", "declined", name, null, null);
                        return;
                    case "joined":
                        // "joined" counts only after this side has given; before that, polling
                        // goes on.
                        if (gave) {
                            say(askId, "asker", "done", name, null, null);
                            return;
                        }
                        break;
                    case "failed":
                        say(askId, "asker", "failed", name, null, "It didn't work on the other device.");
                        return;
                    case "yes":
                        // A "yes" is ignored until this side's own sure flag is set.
                        if (!sure) {
                            break;
                        }
                        if (status.has("box")) {
                            // the other device already belongs to a household and sent it over
                            say(askId, "asker", "linking", name, null, null);
                            // The other side's household link is opened with the pair's key,
                            // joined on the host thread, and then confirmed with joined.
                            String link = new String(Ui.open(pair.box,
                                    Base64.decode(status.getString("box"), Base64.NO_WRAP), "dalnevia-link"),
                                    StandardCharsets.UTF_8);
                            host.onThread(() -> {
                                host.joinLink(takeOver, link);
                                return null;
                            });
                            talk(peer, "joined", SyncApi.fields("session", session));
                            say(askId, "asker", "done", name, null, null);
                            return;
                        }
                        if (!gave) {
                            // hand this device's household over once, then wait for "joined"
                            say(askId, "asker", "linking", name, null, null);
                            // Index 1 of shareLink's result is the link that is sealed and sent.
                            String link = host.onThread(() -> host.shareLink(offer))[1];
                            talk(peer, "give", SyncApi.fields(
                                    "session", session,
                                    "box", Base64.encodeToString(Ui.seal(pair.box,
                                            link.getBytes(StandardCharsets.UTF_8), "dalnevia-link"), Base64.NO_WRAP)));
                            // For example, a give 70 s into the 90-second wait moves the deadline
                            // to 30 s from now.
                            until = now() + 30000L;
                            gave = true;
                        }
                        break;
                    default:
                        break;
                }
            } while (now() < until);
            // The deadline passed without a result, so the session is cancelled on the other side
            // before the page is told.
            quietly(peer, session);
            say(askId, "asker", "timeout", name, null, null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored; no event is sent and no cancel goes out.
            Thread.currentThread().interrupt();
        } catch (SyncApi.Refused e) {
            // A refusal is reported with a fixed message, and no cancel is sent to the other
            // device.
            say(askId, "asker", "failed", name, null, "The household server said no.");
        } catch (IllegalStateException e) {
            quietly(peer, session);
            // The exception's own message is shown to the page as the reason.
            say(askId, "asker", "failed", name, null, e.getMessage());
        } catch (Exception e) {
            // Everything else, including the other side's error text from talk, gets a generic
            // message.
            quietly(peer, session);
            say(askId, "asker", "failed", name, null, "The two devices couldn't reach each other.");
        }
    }

    /**
     * Whether {@code from} has knocked too often in the last minute, or too many have; if not, the
     * knock is counted.
     */
    public synchronized boolean tooMany(String from) {
        // Knocks are added in time order, so expired ones are always at the head.
        while (!opens.isEmpty() && now() - opens.peek().at > 60000L) {
            opens.poll();
        }
        int count = 0;
        for (Knock knock : opens) {
            if (knock.from.equals(from)) {
                count++;
            }
        }
        // The limit is 3 knocks per sender and 12 in total within a minute. A refused knock is not
        // recorded, so refusals do not extend the block; a fourth knock from one sender within 60
        // s returns true.
        if (count < 3 && opens.size() < 12) {
            opens.add(new Knock(from));
            return false;
        }
        return true;
    }

    /** Resolves one found service. A resolved one is greeted from the sync thread, which goes on to the next. */
    public static final class Resolver implements NsdManager.ResolveListener {
        public Resolver(SyncLan lan) { this.lan = lan; }
        public final SyncLan lan;

        @Override
        public void onResolveFailed(NsdServiceInfo info, int code) {
            // A failed resolve frees the flag on the host thread and moves on to the next queued
            // service.
            lan.host.post(() -> {
                lan.resolving = false;
                lan.resolveNext();
            });
        }
        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            // The resolved service is handed to SyncWork on the host thread.
            lan.host.post(new SyncWork(8, this, info));
        }
    }

    public static final class Discovery implements NsdManager.DiscoveryListener {
        public Discovery(SyncLan lan) { this.lan = lan; }
        private final SyncLan lan;

        @Override
        public void onServiceFound(NsdServiceInfo s) {
            // A found service is skipped when the server is stopped, when it is this device's own
            // name, when the name is already known, or once nearby has 12 peers.
            lan.host.post(() -> {
                if (lan.server == null || s.getServiceName().equals(
                    "Dalnevia " + lan.host.lanId
                ) || lan.byService.containsKey(
                    s.getServiceName()
                ) || lan.nearby.size() >= 12) { return;
                }
                lan.toResolve.add(s);
                lan.resolveNext();
            });
        }
        @Override
        public void onServiceLost(NsdServiceInfo s) {
            lan.host.post(() -> {
                // The lost name is mapped back to its peer id so the entry in nearby is removed
                // too.
                Peer gone = lan.byService.remove(
                    s.getServiceName()
                );
                if (gone != null) { lan.nearby.remove(gone.id);
                }
            });
        }
        /**
         * Start, stop and their failures are not acted on.
         */
        @Override
        public void onDiscoveryStarted(String type) {
        }
        @Override
        public void onDiscoveryStopped(String type) {
        }
        @Override
        public void onStartDiscoveryFailed(String t, int e) {
        }
        @Override
        public void onStopDiscoveryFailed(String t, int e) {
        }
    }

    /**
     * The callbacks are empty; start keeps the object so stop can pass it to unregisterService.
     */
    public static final class Registered implements NsdManager.RegistrationListener {
        @Override public void onServiceRegistered(NsdServiceInfo info) { }
        @Override public void onRegistrationFailed(NsdServiceInfo info, int code) { }
        @Override public void onServiceUnregistered(NsdServiceInfo info) { }
        @Override public void onUnregistrationFailed(NsdServiceInfo info, int code) { }
    }
}
