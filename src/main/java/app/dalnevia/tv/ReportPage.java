/*
 * Serves one text report over plain HTTP on a local-network address for a limited time. The
 * constructor binds a server socket to a free port on that address, builds the full URL into
 * address, and starts a daemon thread that handles one connection at a time. For each connection
 * it reads the request head and answers 200 with page() only when the request target equals path;
 * any other target gets a 404 with an empty body. After each accept attempt the thread checks
 * stopped and deadline, and once either ends the loop it closes the socket. page() puts the report
 * into the HTML twice: URL-encoded inside the sms and mailto links, and escaped inside a textarea.
 */
package app.dalnevia.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A short-lived page on the local network from which a phone can copy or send the report.
 * The address carries a random path, and the page is served for ten minutes at most.
 */
public final class ReportPage {
    public final String report;
    public final ServerSocket server;
    public final String path;
    /**
     * Fixed at construction: 10 × 60000 = 600000 ms after the object is created.
     */
    public final long deadline = System.currentTimeMillis() + 10 * 60_000;
    public final String address;
    /**
     * Volatile because the server thread reads it in its loop while it may be set from another
     * thread, and the thread also sets it itself once the deadline passes.
     */
    public volatile boolean stopped;

    public ReportPage(String report) throws IOException {
        InetAddress address = PhonePairing.lanAddress();
        // Throwing here happens before any socket is opened, so no server thread is started.
        if (address == null) throw new IOException("No local network");
        this.report = report;
        path = "/" + PhonePairing.randomToken();
        // Port 0 lets the system pick a free port, and the backlog is 8. Binding to this one
        // address means the page listens only on that interface.
        server = new ServerSocket(0, 8, address);
        // accept() then throws SocketTimeoutException every second when no one connects. The catch
        // below absorbs it, so stopped and deadline are rechecked at least once a second.
        server.setSoTimeout(1000);
        this.address = "http://" + address.getHostAddress() + ":" + server.getLocalPort() + path;
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try (Socket client = server.accept()) {
                    // Bounds a slow or silent client: a read timeout lands in the catch, and
                    // try-with-resources closes the connection.
                    client.setSoTimeout(2500);
                    InputStream input = client.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads one byte at a time until the blank line that ends the head (CR LF CR
                    // LF) or the end of the stream; any body is never read.
                    for (int b; (b = input.read()) >= 0; ) {
                        head.write(b);
                        byte[] h = head.toByteArray();
                        int n = h.length;
                        if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n'
                                && h[n - 2] == '\r' && h[n - 1] == '\n') break;
                        // Past 8192 bytes reading stops, and the request line is still parsed from
                        // what has arrived.
                        if (n > 8192) break;
                    }
                    // "GET /tok HTTP/1.1" splits into ["GET", "/tok", "HTTP/1.1"], so request[1]
                    // is the target. The method is not checked, and a target with a query string
                    // no longer equals path.
                    String[] request = head.toString("UTF-8").split("\r\n", 2)[0].split(" ", 3);
                    // Only the random path gets the report.
                    boolean ours = request.length > 1 && path.equals(request[1]);
                    byte[] bytes = ours ? page().getBytes(StandardCharsets.UTF_8) : new byte[0];
                    String mime = "text/html;charset=utf-8";
                    OutputStream out = client.getOutputStream();
                    // Content-Length is the UTF-8 byte count, not the character count. Each
                    // response is followed by closing the socket.
                    out.write(((ours ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                            + "\r\nContent-Type: " + mime + "\r\n"
                            + "Content-Length: " + bytes.length + "\r\n\r\n")
                            .getBytes("UTF-8"));
                    out.write(bytes);
                    out.flush();
                } catch (IOException ignored) {
                }
                // This check runs after timeouts as well as after served requests, so the server
                // stops soon after the ten minutes are up.
                if (System.currentTimeMillis() > deadline) stopped = true;
            }
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }, "dalnevia-report");
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public final String page() {
        String encoded;
        try {
            // URLEncoder encodes a space as "+", which the sms and mailto bodies would show
            // literally, so it is turned into %20. A real "+" in the report is already %2B, so the
            // replacement leaves it intact.
            encoded = URLEncoder.encode(report, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            encoded = "";
        }
        // The script rewrites the sms link to "sms:&body=" on iPhone, iPad or iPod user agents and
        // to "sms:?body=" elsewhere. Copy uses the clipboard API only in a secure context, which a
        // plain-http LAN page normally is not; otherwise it selects the text and falls back to
        // execCommand. The Share button is unhidden only where navigator.share exists.
        return "<!doctype html><html lang=en><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<meta name=referrer content=no-referrer><title>DALNEVIA report</title>"
                + "<style>:root{color-scheme:dark}*{box-sizing:border-box}body{margin:0;"
                + "min-height:100vh;background:radial-gradient(ellipse at 50% 0,#14204a,#05070d 70%);"
                + "color:#f4f6fb;font:16px/1.5 system-ui,-apple-system,Segoe UI,Roboto,sans-serif;"
                + "display:flex;justify-content:center}main{width:100%;max-width:520px;padding:36px 20px}"
                + ".brand{font-weight:600;letter-spacing:.3em;font-size:15px;margin-bottom:26px}"
                + ".brand b{background:linear-gradient(105deg,#3ce6d3,#6c8cff 52%,#a06bff);"
                + "-webkit-background-clip:text;background-clip:text;color:transparent}"
                + "h1{font-size:26px;line-height:1.2;margin:0 0 10px}p{color:rgba(226,232,246,.72);"
                + "margin:0 0 22px}.actions{display:grid;gap:12px;margin:0 0 22px}.btn{display:block;"
                + "width:100%;text-align:center;padding:15px;border:0;border-radius:12px;"
                + "font:700 16px system-ui,-apple-system,Segoe UI,Roboto,sans-serif;text-decoration:none;"
                + "cursor:pointer}.primary{color:#070a12;background:linear-gradient(105deg,#3ce6d3,#6c8cff 52%,#a06bff)}"
                + ".ghost{color:#f4f6fb;background:rgba(255,255,255,.09)}textarea{width:100%;height:42vh;"
                + "padding:14px;border-radius:12px;border:1px solid rgba(255,255,255,.16);"
                + "background:rgba(255,255,255,.05);color:#e2e8f6;font:12.5px/1.5 "
                + "ui-monospace,Menlo,Consolas,monospace;white-space:pre;resize:vertical}</style>"
                + "</head><body><main><div class=brand>ELI<b>X</b>R</div><h1>Your report</h1>"
                + "<p>Send this to whoever helps you with DALNEVIA. It describes your TV, its settings "
                + "and recent playback — no accounts, passwords or links.</p>"
                + "<div class=actions><a class='btn primary' id=sms href='sms:?&amp;body="
                + encoded + "'>Send as a text</a>"
                + "<a class='btn ghost' href='mailto:?subject=DALNEVIA%20report&amp;body="
                + encoded + "'>Send by email</a>"
                + "<button class='btn ghost' id=share hidden>Share…</button>"
                + "<button class='btn ghost' id=copy>Copy the text</button></div>"
                + "<textarea id=t readonly>" + PhonePairing.esc(report) + "</textarea>"
                + "<script>var t=document.getElementById('t'),c=document.getElementById('copy'),"
                + "s=document.getElementById('share'),m=document.getElementById('sms');"
                + "if(/iPhone|iPad|iPod/.test(navigator.userAgent))m.href=m.href.replace('sms:?&','sms:&');"
                + "else m.href=m.href.replace('sms:?&','sms:?');"
                + "c.onclick=function(){function done(){c.textContent='Copied \\u2713'}"
                + "if(navigator.clipboard&&window.isSecureContext)navigator.clipboard.writeText(t.value).then(done);"
                + "else{t.focus();t.select();try{document.execCommand('copy');done()}catch(e){}}};"
                + "if(navigator.share){s.hidden=false;s.onclick=function(){navigator.share("
                + "{title:'DALNEVIA report',text:t.value}).catch(function(){})}}</script></main></body></html>";
    }
}
