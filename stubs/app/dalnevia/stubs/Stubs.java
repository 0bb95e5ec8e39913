// Entry point of the stub servers that replace every outside server the app calls: one HTTPS
// server on 127.0.0.1:443 that hands each request to the replacement for its Host header.
package app.dalnevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start(File)}: the key store comes from the system properties stubs.keystore
 * (PKCS12) and stubs.storepass; stubs.port moves the port (443 by default); stubs.share uses the
 * servers already on that port when it is taken, instead of failing. The app's JVM maps the
 * host names in stubs/hosts.txt to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the certificate
 * (-Djavax.net.ssl.trustStore). Every thread is a daemon, so the servers end with the JVM.
 */
public final class Stubs {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** The name of the thread that stops a running set when interrupted. */
    private static final String KEEPER = "app.dalnevia.stubs.keeper";

    public final Data data;
    public final Collector collector;
    public final Relay relay;
    public final Debrid debrid;
    /** Host names answering 503, for outage runs. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    private final Map<String, Http.Site> sites = new LinkedHashMap<>();
    private HttpsServer server;
    private ExecutorService pool;

    private Stubs(File dataDir) {
        data = new Data(dataDir);
        collector = new Collector(dataDir);
        relay = new Relay();
        debrid = new Debrid(data);
        Catalog catalog = new Catalog(data);
        Indexes indexes = new Indexes(data);
        Lookups lookups = new Lookups(data);
        Media media = new Media();
        Mirror mirror = new Mirror(new File(dataDir, "mirror"));
        site(catalog, "v3-cinemeta.strem.io", "cinemeta-live.strem.io", "v3.sg.media-imdb.com");
        site(new ImdbGraph(data), "graphql.imdb.com");
        site(media, "images.metahub.space", Media.HOST);
        site(indexes, "torrentio.strem.fun", "eztvx.to", "apibay.org", "movies-api.accel.li", "yts.lt",
                "knaben.org", "kick4ss.com", "bitsearch.eu", "www.limetorrents.fun", "www.torrentdownload.info",
                "nyaa.si");
        site(debrid, "api.real-debrid.com", "real-debrid.com", "api.torbox.app", "torbox.app", "www.premiumize.me");
        site(lookups, "api.xrel.to", "api.introdb.app", "similar.example", "www.rottentomatoes.com");
        site(collector, "stats.example", "connectivitycheck.gstatic.com");
        site(relay, "sync.example");
        site(mirror, "get.example", "mirror.example");
    }

    private void site(Http.Site site, String... hosts) {
        for (String host : hosts) sites.put(host, site);
    }

    /** The host names served, as stubs/hosts.txt lists them. */
    public Set<String> hosts() {
        return sites.keySet();
    }

    /**
     * Starts the servers on a data folder. One set runs per JVM: a running set is stopped first.
     * Each set has a keeper thread that stops it when interrupted, so that copies of this class in
     * other class loaders (each Robolectric sandbox has its own) find it too.
     */
    public static Stubs start(File dataDir) throws Exception {
        synchronized (KEEPER) { // an interned literal: the same lock in every class loader
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!thread.getName().equals(KEEPER)) continue;
                thread.interrupt();
                thread.join();
            }
            Stubs stubs = new Stubs(dataDir);
            stubs.open();
            Thread keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException stopAsked) {
                    stubs.stop();
                }
            }, KEEPER);
            keeper.setDaemon(true);
            keeper.start();
            return stubs;
        }
    }

    private void open() throws Exception {
        String store = System.getProperty("stubs.keystore", "");
        if (store.isEmpty()) throw new IllegalStateException("Set -Dstubs.keystore to the stubs' PKCS12 key store.");
        char[] password = System.getProperty("stubs.storepass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        int port = Integer.getInteger("stubs.port", 443);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        } catch (java.net.BindException taken) {
            // With stubs.share (a second ./start beside a first), the servers already there answer.
            if (!Boolean.getBoolean("stubs.share")) throw taken;
            System.out.println("stubs: 127.0.0.1:" + port + " is taken; the servers running there answer");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubs");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start, "stubs-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Http.Res res;
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet())
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), String.join(",", entry.getValue()));
            Http.Site site = sites.get(host);
            if (site == null) res = Http.text(421, "text/plain", "no stub for " + host);
            else if (down.contains(host)) res = Http.text(503, "text/plain", "down");
            else res = site.handle(new Http.Req(exchange.getRequestMethod(), host,
                    exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), headers, body));
            if (res == null) res = Http.notFound();
        } catch (Exception failure) {
            failure.printStackTrace();
            res = Http.text(500, "text/plain", String.valueOf(failure));
        }
        send(exchange, res);
    }

    private static void send(HttpExchange exchange, Http.Res res) throws IOException {
        int status = res.status;
        long total = res.stream != null ? res.stream.length() : res.body.length;
        long from = 0, length = total;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && res.headers.containsKey("Accept-Ranges")) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long first, last;
                if (m.group(1).isEmpty()) {
                    first = Math.max(0, total - Long.parseLong(m.group(2)));
                    last = total - 1;
                } else {
                    first = Long.parseLong(m.group(1));
                    last = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
                }
                if (first >= total || first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                status = 206;
                from = first;
                length = last - first + 1;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> header : res.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        boolean bodyless = status == 204 || status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, bodyless || length == 0 ? -1 : length);
        if (!bodyless && length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                if (res.stream == null) {
                    out.write(res.body, (int) from, (int) length);
                } else {
                    // A reader that goes away (the player seeking or stopping) ends the copy.
                    for (long done = 0; done < length; ) {
                        int count = (int) Math.min(64 * 1024, length - done);
                        out.write(res.stream.read(from + done, count));
                        done += count;
                    }
                }
            } catch (IOException readerLeft) {
                // nothing to do: the connection is gone
            }
        }
        exchange.close();
    }

    /** Manual runs: java app.dalnevia.stubs.Stubs <data dir>; runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Stubs <data dir>   (with -Dstubs.keystore=… -Dstubs.storepass=…)");
            System.exit(2);
        }
        Stubs stubs = start(new File(args[0]));
        System.out.println("stubs: serving " + stubs.hosts().size() + " hosts on 127.0.0.1:"
                + Integer.getInteger("stubs.port", 443));
        Thread.currentThread().join();
    }
}
