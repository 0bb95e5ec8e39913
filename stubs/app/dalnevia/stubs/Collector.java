// Replaces the telemetry collector (stats.example/t/: pulse, live, report), keeping what it is sent
// in memory and appending it to telemetry.log in the data folder; also answers the connectivity
// check host the quick checks reach (connectivitycheck.gstatic.com/generate_204).
package app.dalnevia.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Collector implements Http.Site {
    /** One received post: its kind (pulse, live, report) and body. */
    public static final class Post {
        public final String kind;
        public final String body;
        public final long at = System.currentTimeMillis();

        Post(String kind, String body) {
            this.kind = kind;
            this.body = body;
        }
    }

    private final File log;
    private final List<Post> posts = new ArrayList<>();

    public Collector(File dataDir) {
        this.log = new File(dataDir, "telemetry.log");
    }

    /** What has been posted of one kind (all kinds for null), oldest first. */
    public synchronized List<Post> received(String kind) {
        List<Post> out = new ArrayList<>();
        for (Post post : posts) if (kind == null || post.kind.equals(kind)) out.add(post);
        return out;
    }

    @Override
    public Http.Res handle(Http.Req req) {
        if (req.host.equals("connectivitycheck.gstatic.com"))
            return req.path.equals("/generate_204") ? Http.empty(204) : Http.notFound();
        String[] parts = req.path.split("/");
        if (parts.length != 3 || !parts[1].equals("t")) return Http.notFound();
        String kind = parts[2];
        if (!kind.equals("pulse") && !kind.equals("live") && !kind.equals("report")) return Http.notFound();
        if (!req.method.equals("POST")) return Http.empty(405);
        String body = req.text();
        Object json;
        try {
            json = Json.parse(body);
        } catch (RuntimeException unreadable) {
            return Http.json(400, Json.obj("error", "unreadable"));
        }
        synchronized (this) {
            posts.add(new Post(kind, body));
            try (FileOutputStream out = new FileOutputStream(log, true)) {
                out.write((kind + " " + Json.write(json) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException unwritable) {
                System.err.println("stubs: telemetry.log: " + unwritable);
            }
        }
        return Http.json(Json.obj("ok", true));
    }
}
