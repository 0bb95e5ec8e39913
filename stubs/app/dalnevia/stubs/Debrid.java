// Plain stand-ins for the debrid services (api.real-debrid.com with its device page on
// real-debrid.com, api.torbox.app with torbox.app, www.premiumize.me): device-code sign-in, account
// info and the torrent calls the app makes, enough for a title to resolve to a media.example link.
// Not a rebuild of those services: one account per service, torrents known from torrents.json.
package app.dalnevia.stubs;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes each request by host to handlers for Real-Debrid and TorBox, and sends every other host
 * to the Premiumize handler. All three handlers share one map of device codes, one map of issued
 * tokens and one id counter, and the synchronized handle method guards them. A torrent's state
 * here comes only from whether its release in the data is marked cached for that service, and not
 * from any real download.
 */
public final class Debrid implements Http.Site {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** One device-code sign-in. */
    static final class Code {
        final String service, device, user;
        final long expires;
        volatile boolean approved;
        String clientId = "", clientSecret = "";

        Code(String service, long seconds) {
            this.service = service;
            this.device = random(32);
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
            this.user = code.toString();
            this.expires = System.currentTimeMillis() + seconds * 1000;
        }
    }

    /** One torrent added to a service's account. */
    static final class Transfer {
        final String id;
        final String hash;
        final Data.Release release;
        final List<Map<String, Object>> files;
        final Set<Integer> selected = ConcurrentHashMap.newKeySet();
        final long added = System.currentTimeMillis();

        Transfer(String id, String hash, Data.Release release) {
            this.id = id;
            this.hash = hash;
            this.release = release;
            this.files = release == null ? new ArrayList<>() : release.files();
        }

        String name() {
            return release == null ? hash : release.name();
        }

        long bytes() {
            long total = 0;
            for (Map<String, Object> file : files) total += Json.num(file, "size", 0);
            return total;
        }
    }

    private final Data store;
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** Issued tokens by service; refresh tokens of Real-Debrid map to their client id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refresh = new ConcurrentHashMap<>();
    private final Map<String, Transfer> rd = new LinkedHashMap<>(), torbox = new LinkedHashMap<>();
    private final List<Map<String, Object>> downloads = new ArrayList<>();
    /** Hosted links (Real-Debrid "real-debrid.com/d/…" codes and Premiumize item ids) to {transfer, file}. */
    private final Map<String, Object[]> links = new ConcurrentHashMap<>();
    private int nextId = 1000;

    public Debrid(Data store) {
        this.store = store;
    }

    static String random(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append("0123456789abcdef".charAt(RANDOM.nextInt(16)));
        return out.toString();
    }

    private Map<String, Object> account(Data data, String service) {
        return Json.map(data.accounts.get(service));
    }

    private boolean auto(Data data) {
        return !"manual".equals(Json.str(data.accounts, "approve"));
    }

    private long codeSeconds(Data data) {
        return Json.num(data.accounts, "codeSeconds", 600);
    }

    /** Approves a user code typed on a verification page; false when no such code waits. */
    public boolean approve(String service, String userCode) {
        for (Code code : codes.values())
            if (code.service.equals(service) && code.user.equalsIgnoreCase(userCode.trim().replace("-", ""))
                    && code.expires > System.currentTimeMillis()) {
                code.approved = true;
                return true;
            }
        return false;
    }

    @Override
    public synchronized Http.Res handle(Http.Req req) {
        Data data = store.fresh();
        return switch (req.host) {
            case "real-debrid.com" -> page(req, "real_debrid", "/device", "Real-Debrid");
            case "torbox.app" -> page(req, "torbox", "/link", "TorBox");
            case "api.real-debrid.com" -> realDebrid(data, req);
            case "api.torbox.app" -> req.path.startsWith("/v1/api/") ? torBox(data, req, req.path.substring(8)) : Http.notFound();
            default -> req.path.startsWith("/api/") ? premiumize(data, req, req.path.substring(5)) : Http.notFound();
        };
    }

    /** The verification page: a form for the user code; a code in the query or form approves it. */
    private Http.Res page(Http.Req req, String service, String path, String label) {
        if (!req.path.equals(path)) return Http.notFound();
        String typed = req.param("code").isEmpty() ? Http.form(req.text()).getOrDefault("code", List.of("")).get(0)
                : req.param("code");
        String said = typed.isEmpty() ? "" : approve(service, typed) ? "<p>Device connected.</p>" : "<p>Unknown or expired code.</p>";
        return Http.html("<!DOCTYPE html><html><body><h1>" + label + " device</h1>" + said
                + "<form method=\"post\"><input name=\"code\"><button>Connect</button></form></body></html>");
    }

    private Code polled(Data data, String device, String service) {
        Code code = codes.get(device);
        if (code == null || !code.service.equals(service) || code.expires <= System.currentTimeMillis()) return null;
        // Polling approves the code by itself unless accounts.approve is "manual". The real device
        // flows wait until the user enters the code on the verification page.
        if (auto(data)) code.approved = true;
        return code;
    }

    // ---- Real-Debrid

    private Http.Res realDebrid(Data data, Http.Req req) {
        String path = req.path;
        if (path.equals("/oauth/v2/device/code")) {
            Code code = new Code("real_debrid", codeSeconds(data));
            codes.put(code.device, code);
            return Http.json(Json.obj("device_code", code.device, "user_code", code.user, "interval", 5,
                    "expires_in", codeSeconds(data), "verification_url", "https://real-debrid.com/device",
                    "direct_verification_url", "https://real-debrid.com/device?code=" + code.user));
        }
        if (path.equals("/oauth/v2/device/credentials")) {
            Code code = polled(data, req.param("code"), "real_debrid");
            if (code == null || !code.approved)
                return Http.json(403, Json.obj("error", "authorization_pending", "error_code", 8));
            if (code.clientId.isEmpty()) {
                code.clientId = random(13).toUpperCase(Locale.ROOT);
                code.clientSecret = random(40);
            }
            return Http.json(Json.obj("client_id", code.clientId, "client_secret", code.clientSecret));
        }
        if (path.equals("/oauth/v2/token") && req.method.equals("POST")) {
            String client = req.field("client_id"), secret = req.field("client_secret"), given = req.field("code");
            boolean known = false;
            for (Code code : codes.values())
                known |= code.approved && code.clientId.equals(client) && code.clientSecret.equals(secret)
                        && code.device.equals(given);
            known |= client.equals(refresh.get(given));
            if (!known) return Http.json(400, Json.obj("error", "invalid_grant", "error_code", 9));
            refresh.remove(given);
            String token = random(40), again = random(40);
            // Access tokens are never removed, so they keep working after the 3600 seconds
            // reported in expires_in. Real Real-Debrid access tokens expire.
            tokens.put(token, "real_debrid");
            refresh.put(again, client);
            return Http.json(Json.obj("access_token", token, "expires_in", 3600, "token_type", "Bearer",
                    "refresh_token", again));
        }
        if (!path.startsWith("/rest/1.0/")) return Http.notFound();
        if (!"real_debrid".equals(tokens.get(req.bearer())))
            return Http.json(401, Json.obj("error", "bad_token", "error_code", 8));
        String call = path.substring(10);
        Map<String, Object> account = account(data, "real_debrid");
        if (call.equals("user")) {
            // Username, email, points and the 30-day premium time are fixed values, not the data
            // of a real account. Only type and expiration can come from the accounts data.
            return Http.json(Json.obj("id", 1, "username", "stub", "email", "stub@real-debrid.example", "points", 0,
                    "locale", "en", "type", account.containsKey("type") ? Json.str(account, "type") : "premium",
                    "premium", 30L * 86400, "expiration", account.containsKey("expiration") ? Json.str(account, "expiration")
                            : Instant.now().plusSeconds(30L * 86400).toString()));
        }
        if (call.equals("torrents")) {
            List<Object> out = new ArrayList<>();
            for (Transfer transfer : rd.values()) out.add(rdTorrent(transfer, false));
            return Http.json(out);
        }
        if (call.equals("downloads")) return Http.json(downloads);
        if (call.equals("torrents/addMagnet") && req.method.equals("POST")) {
            String hash = hashOf(req.field("magnet"));
            if (hash.isEmpty()) return Http.json(400, Json.obj("error", "parameter_missing", "error_code", 2));
            String id = "RD" + (nextId++);
            rd.put(id, new Transfer(id, hash, data.byHash(hash)));
            return Http.json(201, Json.obj("id", id, "uri", "https://api.real-debrid.com/rest/1.0/torrents/info/" + id));
        }
        if (call.startsWith("torrents/info/")) {
            Transfer transfer = rd.get(call.substring(14));
            return transfer == null ? rdMissing() : Http.json(rdTorrent(transfer, true));
        }
        if (call.startsWith("torrents/selectFiles/") && req.method.equals("POST")) {
            Transfer transfer = rd.get(call.substring(21));
            if (transfer == null) return rdMissing();
            String files = req.field("files");
            for (int i = 0; i < transfer.files.size(); i++)
                if (files.equals("all") || ("," + files + ",").contains("," + (i + 1) + ",")) transfer.selected.add(i);
            return Http.empty(204);
        }
        if (call.startsWith("torrents/delete/") && req.method.equals("DELETE")) {
            return rd.remove(call.substring(16)) == null ? rdMissing() : Http.empty(204);
        }
        if (call.equals("unrestrict/link") && req.method.equals("POST")) {
            String link = req.field("link");
            Object[] hosted = links.get(link);
            if (hosted == null) return Http.json(503, Json.obj("error", "unavailable_file", "error_code", 19));
            Transfer transfer = (Transfer) hosted[0];
            Map<String, Object> file = transfer.files.get((Integer) hosted[1]);
            String name = leaf(Json.str(file, "name"));
            String id = link.substring(link.lastIndexOf('/') + 1);
            // The MIME type is always video/x-matroska whatever the file is, where the real
            // service reports the file's own type. Chunks, crc and streamable are fixed values
            // too.
            Map<String, Object> download = Json.obj("id", id, "filename", name, "mimeType", "video/x-matroska",
                    "filesize", Json.num(file, "size", 0), "link", link, "host", "real-debrid.com", "chunks", 32,
                    "crc", 1, "download", media("rd/" + id, transfer, name), "streamable", 1,
                    "generated", Instant.now().toString());
            downloads.removeIf(old -> link.equals(old.get("link")));
            downloads.add(0, download);
            return Http.json(download);
        }
        return Http.json(404, Json.obj("error", "unknown_ressource", "error_code", 7));
    }

    private static Http.Res rdMissing() {
        return Http.json(404, Json.obj("error", "unknown_ressource", "error_code", 7));
    }

    private Map<String, Object> rdTorrent(Transfer transfer, boolean detail) {
        boolean cached = transfer.release != null && transfer.release.cached("real_debrid");
        // An uncached torrent stays "downloading" at progress 0 for as long as the data does not
        // mark it cached. A real service would advance it over time.
        String status = transfer.release == null ? "magnet_error" : transfer.selected.isEmpty()
                ? "waiting_files_selection" : cached ? "downloaded" : "downloading";
        List<Object> hosted = new ArrayList<>();
        if (status.equals("downloaded"))
            for (int i = 0; i < transfer.files.size(); i++) {
                if (!transfer.selected.contains(i)) continue;
                String link = "https://real-debrid.com/d/" + transfer.id + "F" + i;
                links.put(link, new Object[]{transfer, i});
                hosted.add(link);
            }
        Map<String, Object> out = Json.obj("id", transfer.id, "filename", transfer.name(),
                "original_filename", transfer.name(), "hash", transfer.hash, "bytes", transfer.bytes(),
                "original_bytes", transfer.bytes(), "host", "real-debrid.com", "split", 2000,
                "progress", status.equals("downloaded") ? 100 : 0, "status", status,
                "added", Instant.ofEpochMilli(transfer.added).toString(), "links", hosted);
        if (detail) {
            List<Object> files = new ArrayList<>();
            for (int i = 0; i < transfer.files.size(); i++) {
                Map<String, Object> file = transfer.files.get(i);
                files.add(Json.obj("id", i + 1, "path", "/" + Json.str(file, "name"), "bytes", Json.num(file, "size", 0),
                        "selected", transfer.selected.contains(i) ? 1 : 0));
            }
            out.put("files", files);
        }
        return out;
    }

    // ---- TorBox

    private Http.Res torBox(Data data, Http.Req req, String call) {
        if (call.equals("user/auth/device/start")) {
            Code code = new Code("torbox", codeSeconds(data));
            codes.put(code.device, code);
            return Http.json(Json.obj("success", true, "detail", "Device code created.", "data", Json.obj(
                    "code", code.user, "device_code", code.device, "verification_url", "https://torbox.app/link",
                    "friendly_verification_url", "https://torbox.app/link?code=" + code.user,
                    "expires_at", Instant.ofEpochMilli(code.expires).toString(), "interval", 5)));
        }
        if (call.equals("user/auth/device/token") && req.method.equals("POST")) {
            String device = Json.str(req.json(), "device_code");
            Code code = polled(data, device, "torbox");
            if (code == null) return Http.json(400, Json.obj("success", false, "error", "DEVICE_CODE_EXPIRED",
                    "detail", "This code is unknown or has expired.", "data", null));
            if (!code.approved) return Http.json(400, Json.obj("success", false, "error", "DEVICE_CODE_NOT_USED",
                    "detail", "The code has not been entered yet.", "data", null));
            codes.remove(device);
            String token = random(36);
            tokens.put(token, "torbox");
            return Http.json(Json.obj("success", true, "detail", "Device connected.", "data",
                    Json.obj("access_token", token, "token_type", "Bearer")));
        }
        String token = req.bearer().isEmpty() ? req.param("token") : req.bearer();
        if (!"torbox".equals(tokens.get(token)))
            return Http.json(401, Json.obj("success", false, "error", "BAD_TOKEN", "detail", "Invalid token.", "data", null));
        switch (call) {
            case "user/me" -> {
                Map<String, Object> account = account(data, "torbox");
                return ok(Json.obj("id", 1, "email", "stub@torbox.example", "plan", Json.num(account, "plan", 2),
                        "premium_expires_at", Instant.now().plusSeconds(30L * 86400).toString()));
            }
            case "torrents/checkcached" -> {
                Map<String, Object> found = new LinkedHashMap<>();
                for (String hash : req.param("hash").split(",")) {
                    Data.Release release = data.byHash(hash);
                    if (release == null || !release.cached("torbox")) continue;
                    found.put(hash, Json.obj("name", release.name(), "size", release.size(), "hash", release.hash(),
                            "files", tbFiles(release.files())));
                }
                return ok(found);
            }
            case "torrents/mylist" -> {
                if (!req.param("id").isEmpty()) {
                    Transfer transfer = torbox.get(req.param("id"));
                    return transfer == null ? Http.json(404, Json.obj("success", false, "error", "NOT_FOUND",
                            "detail", "No such torrent.", "data", null)) : ok(tbItem(transfer));
                }
                List<Object> out = new ArrayList<>();
                for (Transfer transfer : torbox.values()) out.add(tbItem(transfer));
                return ok(out);
            }
            case "torrents/createtorrent" -> {
                String hash = hashOf(req.field("magnet"));
                Data.Release release = data.byHash(hash);
                if (hash.isEmpty()) return Http.json(400, Json.obj("success", false, "error", "MISSING_REQUIRED_OPTION",
                        "detail", "No magnet.", "data", null));
                boolean cached = release != null && release.cached("torbox");
                if (!cached && "true".equals(req.field("add_only_if_cached")))
                    return Http.json(Json.obj("success", false, "error", "DOWNLOAD_NOT_CACHED",
                            "detail", "Not cached.", "data", null));
                for (Transfer transfer : torbox.values())
                    if (transfer.hash.equals(hash)) return ok(Json.obj("torrent_id", Integer.parseInt(transfer.id), "hash", hash));
                String id = String.valueOf(nextId++);
                torbox.put(id, new Transfer(id, hash, release));
                return ok(Json.obj("torrent_id", Integer.parseInt(id), "hash", hash, "auth_id", "stub"));
            }
            case "torrents/requestdl" -> {
                Transfer transfer = torbox.get(req.param("torrent_id"));
                String fileId = req.param("file_id");
                if (transfer == null || !fileId.matches("\\d+") || Integer.parseInt(fileId) >= transfer.files.size())
                    return Http.json(404, Json.obj("success", false, "error", "NOT_FOUND", "detail", "No such file.", "data", null));
                String name = leaf(Json.str(transfer.files.get(Integer.parseInt(fileId)), "name"));
                return ok(media("tb/" + transfer.id + "/" + fileId, transfer, name));
            }
            case "torrents/controltorrent" -> {
                Map<String, Object> body = req.json();
                String id = body.isEmpty() ? req.field("torrent_id") : Json.str(body, "torrent_id");
                String operation = body.isEmpty() ? req.field("operation") : Json.str(body, "operation");
                if (operation.equals("delete")) torbox.remove(id);
                return ok(null);
            }
            default -> { return Http.json(404, Json.obj("success", false, "error", "ENDPOINT_NOT_FOUND", "data", null)); }
        }
    }

    private static Http.Res ok(Object data) {
        Map<String, Object> out = Json.obj("success", true, "error", null, "detail", "ok");
        out.put("data", data);
        return Http.json(out);
    }

    private static List<Object> tbFiles(List<Map<String, Object>> files) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Map<String, Object> file = files.get(i);
            out.add(Json.obj("id", i, "name", Json.str(file, "name"), "short_name", leaf(Json.str(file, "name")),
                    "size", Json.num(file, "size", 0), "mimetype", "video/x-matroska"));
        }
        return out;
    }

    private static Map<String, Object> tbItem(Transfer transfer) {
        boolean ready = transfer.release != null && transfer.release.cached("torbox");
        return Json.obj("id", Integer.parseInt(transfer.id), "hash", transfer.hash, "name", transfer.name(),
                "size", transfer.bytes(), "download_finished", ready, "download_present", ready,
                "download_state", ready ? "cached" : "downloading", "progress", ready ? 1 : 0,
                "created_at", Instant.ofEpochMilli(transfer.added).toString(), "files", tbFiles(transfer.files));
    }

    // ---- Premiumize

    private Http.Res premiumize(Data data, Http.Req req, String call) {
        String key = req.bearer().isEmpty() ? req.param("apikey") : req.bearer();
        // Any non-empty key counts as logged in. Real Premiumize rejects keys it did not issue.
        if (key.isEmpty()) return Http.json(401, Json.obj("status", "error", "message", "Not logged in."));
        switch (call) {
            case "account/info" -> {
                Map<String, Object> account = account(data, "premiumize");
                return Http.json(Json.obj("status", "success", "customer_id", Math.abs(key.hashCode()),
                        "premium_until", Json.num(account, "premium_until", System.currentTimeMillis() / 1000 + 30L * 86400),
                        "limit_used", 0, "space_used", 0));
            }
            case "cache/check" -> {
                List<Object> flags = new ArrayList<>(), names = new ArrayList<>(), sizes = new ArrayList<>();
                for (String item : req.fields().getOrDefault("items[]", List.of())) {
                    Data.Release release = data.byHash(hashOf(item));
                    boolean cached = release != null && release.cached("premiumize");
                    flags.add(cached);
                    names.add(cached ? release.name() : null);
                    sizes.add(cached ? release.size() : null);
                }
                return Http.json(Json.obj("status", "success", "response", flags, "transcoded", flags,
                        "filename", names, "filesize", sizes));
            }
            // This always returns empty content. Real Premiumize searches the files in the
            // account's cloud.
            case "folder/search" -> { return Http.json(Json.obj("status", "success", "content", List.of())); }
            case "item/details" -> {
                Object[] hosted = links.get("pm:" + req.param("id"));
                if (hosted == null) return Http.json(Json.obj("status", "error", "message", "Item not found."));
                Map<String, Object> file = ((Transfer) hosted[0]).files.get((Integer) hosted[1]);
                return Http.json(pmFile(req.param("id"), (Transfer) hosted[0], file));
            }
            case "transfer/directdl" -> {
                String hash = hashOf(req.field("src"));
                Data.Release release = data.byHash(hash);
                if (release == null || !release.cached("premiumize"))
                    return Http.json(Json.obj("status", "error", "message", "Not available for direct download."));
                Transfer transfer = new Transfer("PM" + (nextId++), hash, release);
                List<Object> content = new ArrayList<>();
                for (int i = 0; i < transfer.files.size(); i++) {
                    String id = transfer.id + "F" + i;
                    links.put("pm:" + id, new Object[]{transfer, i});
                    Map<String, Object> file = pmFile(id, transfer, transfer.files.get(i));
                    file.put("path", Json.str(transfer.files.get(i), "name"));
                    content.add(file);
                }
                return Http.json(Json.obj("status", "success", "location", media("pm/" + transfer.id, transfer, release.name()),
                        "filename", release.name(), "filesize", release.size(), "content", content));
            }
            default -> { return Http.json(404, Json.obj("status", "error", "message", "Unknown call.")); }
        }
    }

    private Map<String, Object> pmFile(String id, Transfer transfer, Map<String, Object> file) {
        String name = leaf(Json.str(file, "name"));
        String link = media("pm/" + id, transfer, name);
        return Json.obj("status", "success", "id", id, "name", name, "type", "file", "size", Json.num(file, "size", 0),
                "link", link, "stream_link", link, "transcode_status", "finished");
    }

    // ---- shared

    /** The lower-case info hash of a magnet link, or "". */
    static String hashOf(String magnet) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)btih:([0-9a-f]{40})").matcher(magnet);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A media.example link lasting as long as the title (or episode) the torrent is listed under. */
    private String media(String where, Transfer transfer, String name) {
        long minutes = 90;
        String[] key = transfer.release == null ? new String[0] : transfer.release.key.split(":");
        Map<String, Object> title = key.length == 0 ? null : store.fresh().title(key[0]);
        if (title != null) minutes = Json.num(title, "runtime", minutes);
        if (title != null && key.length == 3)
            for (Object item : Json.list(title.get("episodes"))) {
                Map<String, Object> episode = Json.map(item);
                if (Json.str(episode, "season").equals(key[1]) && Json.str(episode, "episode").equals(key[2]))
                    minutes = Json.num(episode, "runtime", minutes);
            }
        return Media.link(where, minutes, name);
    }
}
