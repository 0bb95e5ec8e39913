// Replaces the household sync relay (sync.example/h/<op>): create, salts, invite, join, remove,
// devices, pull, rejoin, push, snapshot, uninvite, delete. Keeps households, seats (token hashes
// only), invites (proof hashes and boxed blobs) and each channel's records in memory.
package app.dalnevia.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Relay implements Http.Site {
    private static final long INVITE_MS = 10 * 60_000L, DAY_MS = 86_400_000L;
    private static final int CHANNEL_CAP = 8 << 20, SNAPSHOT_CAP = 4 << 20, BATCHES = 100, SALTS = 4;

    static final class Channel {
        long head, bytes;
        Map<String, Object> snapshot;
        final List<Map<String, Object>> batches = new ArrayList<>();
    }

    static final class House {
        final String id;
        int gen;
        String rejoinHash;
        String epoch = Debrid.random(16);
        final Map<String, String> seats = new LinkedHashMap<>();
        final Map<String, Long> seen = new LinkedHashMap<>();
        final Map<String, Channel> channels = new LinkedHashMap<>();

        House(String id) {
            this.id = id;
        }
    }

    static final class Invite {
        final String hh, proofHash, blob, salt;
        final long expires = System.currentTimeMillis() + INVITE_MS;

        Invite(String hh, Map<String, Object> part) {
            this.hh = hh;
            this.proofHash = Json.str(part, "proof_hash");
            this.blob = Json.str(part, "blob");
            this.salt = Json.str(part, "salt");
        }
    }

    /** A refusal the app reads from the answer's "error". */
    private static final class No extends Exception {
        final int status;

        No(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    private final Map<String, House> houses = new LinkedHashMap<>();
    private final Set<String> deleted = new HashSet<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();

    @Override
    public synchronized Http.Res handle(Http.Req req) {
        if (!req.path.startsWith("/h/")) return Http.notFound();
        if (!req.method.equals("POST")) return Http.empty(405);
        invites.values().removeIf(invite -> invite.expires < System.currentTimeMillis());
        try {
            return Http.json(op(req.path.substring(3), req.bearer(), req.json()));
        } catch (No no) {
            return Http.json(no.status, Json.obj("error", no.getMessage()));
        }
    }

    private Map<String, Object> op(String op, String auth, Map<String, Object> body) throws No {
        switch (op) {
            case "create" -> {
                String hh = Json.str(body, "hh");
                if (!hh.matches("[0-9a-f]{8,64}")) throw new No(400, "bad request");
                if (deleted.contains(hh)) throw new No(410, "deleted");
                if (houses.containsKey(hh)) throw new No(409, "exists");
                House house = new House(hh);
                house.gen = (int) Json.num(body, "gen", 0);
                house.rejoinHash = Json.str(body, "rejoin_hash");
                seat(house, Json.str(body, "did"), Json.str(body, "token_hash"));
                houses.put(hh, house);
                return Json.obj("ok", true, "epoch", house.epoch, "gen", house.gen);
            }
            case "salts" -> {
                List<Object> salts = new ArrayList<>();
                List<Invite> newest = new ArrayList<>(invites.values());
                java.util.Collections.reverse(newest);
                for (Invite invite : newest)
                    if (!invite.salt.isEmpty() && !salts.contains(invite.salt) && salts.size() < SALTS) salts.add(invite.salt);
                return Json.obj("salts", salts, "full", salts.size() >= SALTS);
            }
            case "join" -> {
                Invite invite = invites.get(Json.str(body, "slot"));
                House house = invite == null ? null : houses.get(invite.hh);
                if (house == null) throw new No(404, "no invite");
                if (!hash(Json.str(body, "proof")).equals(invite.proofHash)) throw new No(403, "wrong");
                seat(house, Json.str(body, "did"), Json.str(body, "token_hash"));
                if (!invite.salt.isEmpty()) invites.remove(Json.str(body, "slot"));
                return Json.obj("blob", invite.blob, "hh", house.id);
            }
            case "rejoin" -> {
                String hh = Json.str(body, "hh");
                if (deleted.contains(hh)) throw new No(410, "deleted");
                House house = houses.get(hh);
                if (house == null) throw new No(404, "no household");
                if (!hash(Json.str(body, "rejoin")).equals(house.rejoinHash)) throw new No(403, "wrong");
                seat(house, Json.str(body, "did"), Json.str(body, "token_hash"));
                return Json.obj("ok", true, "gen", house.gen);
            }
            default -> { }
        }
        House house = seated(auth);
        String me = auth.split("\\.")[1];
        house.seen.put(me, System.currentTimeMillis());
        switch (op) {
            case "invite" -> {
                Map<String, Object> qr = Json.map(body.get("qr")), code = Json.map(body.get("code"));
                if (!code.isEmpty() && invites.containsKey(Json.str(code, "slot"))) throw new No(409, "taken");
                if (Json.str(qr, "slot").isEmpty()) throw new No(400, "bad request");
                invites.put(Json.str(qr, "slot"), new Invite(house.id, qr));
                if (!code.isEmpty()) invites.put(Json.str(code, "slot"), new Invite(house.id, code));
                return Json.obj("ok", true, "expires", System.currentTimeMillis() + INVITE_MS);
            }
            case "uninvite" -> {
                invites.values().removeIf(invite -> invite.hh.equals(house.id));
                return Json.obj("ok", true);
            }
            case "remove" -> {
                String did = Json.str(body, "did");
                house.seats.remove(did);
                house.seen.remove(did);
                if (!Json.str(body, "rejoin_hash").isEmpty()) {
                    house.rejoinHash = Json.str(body, "rejoin_hash");
                    house.gen++;
                }
                return Json.obj("ok", true, "gen", house.gen);
            }
            case "devices" -> {
                List<Object> devices = new ArrayList<>();
                for (String did : house.seats.keySet())
                    devices.add(Json.obj("id", did, "seen", house.seen.getOrDefault(did, 0L) / DAY_MS));
                return Json.obj("devices", devices, "today", System.currentTimeMillis() / DAY_MS);
            }
            case "delete" -> {
                houses.remove(house.id);
                deleted.add(house.id);
                invites.values().removeIf(invite -> invite.hh.equals(house.id));
                return Json.obj("ok", true);
            }
            case "pull" -> {
                Map<String, Object> after = Json.map(body.get("after")), channels = new LinkedHashMap<>();
                for (String name : after.keySet()) {
                    Channel channel = house.channels.computeIfAbsent(name, n -> new Channel());
                    long from = Json.num(after, name, 0);
                    Map<String, Object> entry = Json.obj("head", channel.head, "bytes", channel.bytes);
                    if (channel.snapshot != null && Json.num(channel.snapshot, "seq", 0) > from) {
                        entry.put("snapshot", channel.snapshot);
                        from = Json.num(channel.snapshot, "seq", 0);
                    }
                    List<Object> batches = new ArrayList<>();
                    boolean more = false;
                    for (Map<String, Object> batch : channel.batches) {
                        if (Json.num(batch, "seq", 0) <= from) continue;
                        if (batches.size() >= BATCHES) {
                            more = true;
                            break;
                        }
                        batches.add(batch);
                    }
                    entry.put("batches", batches);
                    entry.put("more", more);
                    channels.put(name, entry);
                }
                return Json.obj("devices", house.seats.size(), "epoch", house.epoch,
                        "now", System.currentTimeMillis(), "ch", channels);
            }
            case "push" -> {
                Channel channel = house.channels.computeIfAbsent(Json.str(body, "ch"), n -> new Channel());
                String blob = Json.str(body, "blob");
                if (body.containsKey("upto") && Json.num(body, "upto", -1) != channel.head) throw new No(409, "behind");
                if (channel.bytes + blob.length() > CHANNEL_CAP) throw new No(413, "full");
                long seq = ++channel.head;
                channel.batches.add(Json.obj("seq", seq, "at", System.currentTimeMillis(), "blob", blob));
                channel.bytes += blob.length();
                return Json.obj("seq", seq);
            }
            case "snapshot" -> {
                Channel channel = house.channels.computeIfAbsent(Json.str(body, "ch"), n -> new Channel());
                String blob = Json.str(body, "blob");
                if (Json.num(body, "upto", -1) < channel.head) throw new No(409, "behind");
                if (blob.length() > SNAPSHOT_CAP) throw new No(413, "too large");
                long seq = ++channel.head;
                channel.snapshot = Json.obj("seq", seq, "blob", blob);
                channel.batches.clear();
                channel.bytes = blob.length();
                return Json.obj("seq", seq);
            }
            default -> throw new No(404, "unknown op");
        }
    }

    private static void seat(House house, String did, String tokenHash) throws No {
        if (did.isEmpty() || tokenHash.isEmpty()) throw new No(400, "bad request");
        house.seats.put(did, tokenHash);
        house.seen.put(did, System.currentTimeMillis());
    }

    /** The household of a "hh.device.token" seat whose token matches its stored hash. */
    private House seated(String auth) throws No {
        String[] parts = auth.split("\\.");
        if (parts.length != 3) throw new No(401, "unknown device");
        if (deleted.contains(parts[0])) throw new No(410, "deleted");
        House house = houses.get(parts[0]);
        if (house == null) throw new No(404, "no household");
        if (!hash(parts[2]).equals(house.seats.get(parts[1]))) throw new No(403, "unknown device");
        return house;
    }

    /** SHA-256 of the text as lower-case hex, as the app's seat and proof hashes are made. */
    static String hash(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format("%02x", b));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
