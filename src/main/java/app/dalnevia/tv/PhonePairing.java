package app.dalnevia.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

/**
 * A one-shot phone handoff. Runs a tiny HTTP server bound to the TV's LAN
 * address and lets the phone deliver a value a user would otherwise type with
 * a remote - a long API key, or an entire backup file.
 *
 *   - the URL carries a random token; anything not on it is a 404;
 *   - one value per PhonePairing. Delivering it stops the pairing.
 */
public final class PhonePairing {

    /** The phone's submitted value. It throws to stay open for a retry. */
    public interface Handler { String accept(String value) throws Exception; }

    /** Told once a value has been delivered. */
    public interface Listener { void done(); }

    /**
     * Ten minutes, or 600,000 ms.
     */
    private static final long DEADLINE_MS = 10 * 60 * 1000L;
    private static final int MAX_VALUE = 8192;
    /**
     * Both limits apply to the url-encoded form body, not the decoded value. Percent-encoding
     * makes a file's body larger than the file itself. MAX_UPLOAD is 8,388,608 bytes.
     */
    private static final int MAX_UPLOAD = 8 * 1024 * 1024;

    public final ServerSocket server;
    public final String token;
    public final String address;
    public final String title;
    public final String hint;
    public final String linkLabel;
    public final String linkUrl;
    public final Handler handler;
    public final Listener listener;
    /**
     * The clock starts at construction. Field initializers run before the constructor body, so the
     * deadline is set before the socket is even bound.
     */
    public final long deadline = System.currentTimeMillis() + DEADLINE_MS;
    /**
     * Null unless backing up. When set, the page offers the JSON to download
     * and accepts one back.
     */
    public final String backup;
    /**
     * Volatile because stop() writes it from another thread while the accept thread reads it.
     */
    public volatile boolean stopped;

    /**
     * Start a pairing for a backup, binding port 0 so the OS picks a free one.
     * Returns null on failure, like {@link #start}.
     */
    public static PhonePairing backup(String backup, Handler onValue, Listener onDone) {
        try {
            return new PhonePairing("Back up or restore",
                    "Save your profiles, My List, watch history and settings as a file, "
                            + "or choose a saved one to restore. Restoring replaces what's on "
                            + "the TV. Accounts aren't included.",
                    null, null, backup, onValue, onDone);
        } catch (IOException e) {
            return null;
        }
    }

    /** Escape a value for HTML text and attributes. */
    public static String esc(String s) {
        // Null becomes "" so page text can be appended without checks.
        if (s == null) return "";
        // "&" is replaced first so the entities added after it are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;". Single quotes are escaped because the page's attributes are
        // single-quoted.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The private-network IPv4 worth advertising - Ethernet if there is one,
     * otherwise the first site-local address found.
     */
    public static Inet4Address lanAddress() {
        Inet4Address fallback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down, loopback and virtual interfaces are never advertised.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    // An "eth" interface returns at once. Any other site-local IPv4 (10/8,
                    // 172.16/12, 192.168/16) only becomes the fallback, and only the first one
                    // found is kept.
                    if (ni.getName().startsWith("eth")) return (Inet4Address) a;
                    if (fallback == null) fallback = (Inet4Address) a;
                }
            }
        } catch (Exception e) {
            // keep whatever was found before the failure
        }
        // Null when nothing matched.
        return fallback;
    }

    public static String randomToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        // Masking with 0xF drops the byte's sign extension. 0xA7 is -89, -89 >> 4 is -6, and -6 &
        // 0xF is 10, so it prints "a7". Sixteen bytes give 32 lowercase hex characters.
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16))
                .append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    /**
     * Read the request line and headers byte by byte, stopping at the blank line.
     * Null if the stream ends first or the head grows past the limit.
     */
    public static String readHead(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // state counts progress through CRLF CRLF, and 4 means the blank line was seen. Any other
        // byte resets it, so bare LF line endings never end the head; reading goes on until the
        // limit or the end of the stream.
        int state = 0, b;
        while ((b = in.read()) != -1) {
            out.write(b);
            // Checked per byte, so at most limit + 1 bytes are consumed before giving up.
            if (out.size() > limit) return null;
            if ((b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3))) state++;
            else state = 0;
            if (state == 4) return out.toString("UTF-8");
        }
        return null;
    }

    public static void respond(OutputStream out, int code, String type, String body)
            throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Only 200, 404, 405 and 413 are sent. Any other code would also be labelled Payload Too
        // Large.
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found"
                : code == 405 ? "Method Not Allowed" : "Payload Too Large";
        // Content-Length counts UTF-8 bytes, not chars: "✓" is one char but three bytes.
        // Connection: close matches the accept loop closing each socket after one request.
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "X-Frame-Options: DENY\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    /** Premiumize pairing. Null if the TV has no network to pair over. */
    public static PhonePairing start(Handler onValue, Listener onDone) {
        try {
            return new PhonePairing("Connect Premiumize",
                    "Open your Premiumize account page, copy the API key, then paste it below.",
                    "https://www.premiumize.me/account", "Open Premiumize account",
                    null /* not a backup */, onValue, onDone);
        } catch (IOException e) {
            return null;
        }
    }

    /** Shared wiring. Everything a pairing varies is in the fields it sets. */
    public PhonePairing(String title, String hint, String linkUrl, String linkLabel,
                        String backup, Handler onValue, Listener onDone) throws IOException {
        InetAddress lan = lanAddress();
        // Thrown rather than returned so start and backup can turn it into null.
        if (lan == null) throw new IOException("No local network");
        this.title = title;
        this.hint = hint;
        this.linkUrl = linkUrl;
        this.linkLabel = linkLabel;
        this.backup = backup;
        handler = onValue;
        listener = onDone;
        token = randomToken();

        // Port 0 lets the OS pick a free port. The socket is bound to the LAN address only, with a
        // backlog of 8.
        server = new ServerSocket(0, 8, lan);
        // accept wakes every second so the loop can recheck stopped and deadline. Without this, a
        // pairing nobody visits would block in accept.
        server.setSoTimeout(1000);
        address = "http://" + lan.getHostAddress() + ":" + server.getLocalPort() + "/" + token;

        Thread t = new Thread(() -> {
            // The deadline is only checked between connections, so when idle the pairing ends
            // within about a second of it.
            while (!stopped && System.currentTimeMillis() < deadline) {
                try (Socket s = server.accept()) {
                    // Reads wake on the same interval as accept, so a silent connection is dropped.
                    s.setSoTimeout(server.getSoTimeout());
                    handle(s);
                } catch (java.net.SocketTimeoutException e) { /* keep waiting */ }
                  catch (IOException e) { if (stopped) return; }
            }
        }, "dalnevia-pairing");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        // Set before closing so the accept thread, woken by the close, sees it and exits.
        stopped = true;
        try { server.close(); } catch (IOException ignored) {}
    }

    public void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String head = readHead(in, 8192);
        if (head == null) return;
        String[] firstLine = head.split("\r\n", 2)[0].split(" ");
        if (firstLine.length < 2) return;
        String method = firstLine[0], path = firstLine[1];
        OutputStream out = socket.getOutputStream();

        // The backup download, under the same token as the page.
        if (backup != null && method.equals("GET") && path.equals("/" + token + "/dalnevia-backup.json")) {
            respond(out, 200, "application/json", backup);
            return;
        }
        // Exact match, so a query string or a trailing slash also gets a 404.
        if (!path.equals("/" + token)) {
            respond(out, 404, "text/plain", "Not found");
            return;
        }
        if (method.equals("GET")) {
            respond(out, 200, "text/html", page(null, null));
            return;
        }
        if (!method.equals("POST")) {
            respond(out, 405, "text/plain", "Method not allowed");
            return;
        }

        // The last Content-Length header wins. A missing or unparsable one leaves 0, which is
        // refused below as 413, as is a chunked body.
        int length = 0;
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                try { length = Integer.parseInt(line.substring("content-length:".length()).trim()); }
                catch (NumberFormatException ignored) {}
            }
        }
        // Bounded before allocating, so the buffer never exceeds MAX_UPLOAD.
        if (length <= 0 || length > (backup != null ? MAX_UPLOAD : MAX_VALUE)) {
            respond(out, 413, "text/html", page(null, backup != null
                    ? "That file is too big to be an DALNEVIA backup."
                    : "That was too long to be a key."));
            return;
        }
        byte[] body = new byte[length];
        int offset = 0;
        // Stops early if the stream ends; only the offset bytes actually received are decoded.
        while (offset < length) {
            int n = in.read(body, offset, length - offset);
            if (n < 0) break;
            offset += n;
        }
        String form = new String(body, 0, offset, StandardCharsets.UTF_8);
        String value = "";
        // The last value= pair wins. A malformed percent escape leaves "" rather than the raw
        // text, and a missing field passes "".
        for (String pair : form.split("&")) {
            if (pair.startsWith("value=")) {
                value = "";
                try { value = URLDecoder.decode(pair.substring(6), "UTF-8").trim(); }
                catch (IllegalArgumentException ignored) {}
            }
        }

        // One value per invocation. A delivered value stops the pairing.
        try {
            String result = handler.accept(value);
            respond(out, 200, "text/html", page(result, null));
            stopped = true;
        } catch (Exception e) {
            String msg = e.getMessage();
            respond(out, 200, "text/html", page(null, msg == null || msg.isEmpty()
                    ? "That didn’t work. Try again." : msg));
            // Failure returns here, so done() is never called and the pairing keeps accepting.
            return;
        }
        // Runs only after the confirmation is written, so the phone sees success before the TV
        // reacts. A throwing listener cannot undo the delivery.
        try { listener.done(); } catch (Exception ignored) {}
    }

    /** The phone page. `done` is our confirmation; `error` is a problem, shown inline. */
    public String page(String done, String error) {
        StringBuilder b = new StringBuilder();
        b.append("<!doctype html><html lang=en><head>"
                + "<meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<meta name=referrer content=no-referrer>"
                + "<title>DALNEVIA · ").append(esc(title)).append("</title>"
                + "<style>"
                + ":root{color-scheme:dark}*{box-sizing:border-box}"
                + "body{margin:0;min-height:100vh;background:radial-gradient(ellipse at 50% 0,#14204a,#05070d 70%);"
                + "color:#f4f6fb;font:16px/1.5 system-ui,-apple-system,Segoe UI,Roboto,sans-serif;display:flex;justify-content:center}"
                + "main{width:100%;max-width:440px;padding:40px 22px}"
                + ".brand{font-weight:600;letter-spacing:.3em;font-size:15px;margin-bottom:28px}"
                + ".brand b{background:linear-gradient(105deg,#3ce6d3,#6c8cff 52%,#a06bff);"
                + "-webkit-background-clip:text;background-clip:text;color:transparent}"
                + "h1{font-size:26px;line-height:1.2;margin:0 0 10px}"
                + "p{color:rgba(226,232,246,.72);margin:0 0 22px}"
                + "a.link{display:block;text-align:center;padding:14px;border-radius:12px;"
                + "background:rgba(255,255,255,.08);color:#f4f6fb;text-decoration:none;font-weight:600;margin-bottom:26px}"
                + "label{display:block;font-size:13px;letter-spacing:.12em;text-transform:uppercase;"
                + "color:rgba(226,232,246,.5);margin-bottom:8px}"
                + "input{box-sizing:border-box;width:100%;padding:15px 16px;border-radius:12px;"
                + "border:1px solid rgba(255,255,255,.18);background:rgba(255,255,255,.06);"
                + "color:#fff;font:16px ui-monospace,monospace}"
                + "button{width:100%;margin-top:14px;padding:15px;border:0;border-radius:12px;"
                + "font-weight:700;font-size:16px;color:#070a12;"
                + "background:linear-gradient(105deg,#3ce6d3,#6c8cff 52%,#a06bff)}"
                + ".err{color:#ff8da2;margin:12px 0 0}"
                + ".ok{font-size:44px;margin-bottom:6px}"
                + "</style></head><body><main>"
                + "<div class=brand>DALNEVI<b>A</b></div>");

        if (done != null) {
            b.append("<div class=ok>✓</div><h1>").append(esc(done)).append("</h1>"
                    + "<p>You can close this page — your TV is updating.</p>");
        } else {
            b.append("<h1>").append(esc(title)).append("</h1>"
                    + "<p>").append(esc(hint)).append("</p>");
            if (linkUrl != null) {
                b.append("<a class=link href='").append(esc(linkUrl))
                        .append("' target=_blank rel=noopener>").append(esc(linkLabel)).append(" ↗</a>");
            }
            if (backup != null) {
                // The download comes from this server, under the token.
                b.append("<a class=link href='/").append(token)
                        .append("/dalnevia-backup.json' download='DALNEVIA backup.json'>Save a backup</a>"
                        + "<form method=post><label for=f>Restore a backup</label>"
                        + "<input id=f type=file accept='.json,application/json' required>"
                        // Name the field, or the file never arrives.
                        + "<textarea name=value id=v hidden></textarea>"
                        + "<button>Restore to TV</button>"
                        + "<script>document.getElementById('f').onchange=function(e){"
                        + "var r=new FileReader();r.onload=function(){"
                        + "document.getElementById('v').value=r.result};"
                        + "r.readAsText(e.target.files[0])}</script>");
            } else {
                b.append("<form method=post><label for=v>Paste it here</label>"
                        + "<input id=v name=value autocomplete=off autocapitalize=off spellcheck=false required>"
                        + "<button>Send to TV</button>");
            }
            if (error != null) b.append("<p class=err>").append(esc(error)).append("</p>");
            b.append("</form>");
        }
        b.append("</main></body></html>");
        return b.toString();
    }
}
