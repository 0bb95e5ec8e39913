// Replaces the update mirrors (get.example/dalnevia/, mirror.example/dalnevia/): serves the files of
// the data folder's mirror/ (control.json/.sig, content.json/.sig, web/59/…, <App>.apk), with
// control.serial and content.serial read from the documents' "serial", dalnevia-update.code and
// <App>.json computed from mirror/apps.json and the APK's size and SHA-256. It holds no signing key:
// documents it serves carry whatever signature file the data folder has, and the app checks them.
package app.dalnevia.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

public final class Mirror implements Http.Site {
    private static final String BASE = "/dalnevia/";

    private final File dir;

    public Mirror(File dir) {
        this.dir = dir;
    }

    @Override
    public Http.Res handle(Http.Req req) throws IOException {
        if (!req.method.equals("GET") && !req.method.equals("HEAD")) return Http.empty(405);
        if (!req.path.startsWith(BASE)) return Http.notFound();
        String name = Http.decodePath(req.path.substring(BASE.length()));
        File file = new File(dir, name).getCanonicalFile();
        if (!file.toPath().startsWith(dir.getCanonicalFile().toPath())) return Http.notFound();
        if (file.isFile()) {
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : name.endsWith(".html") ? "text/html"
                    : name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : "application/octet-stream";
            return new Http.Res(200, type, Files.readAllBytes(file.toPath())).with("Accept-Ranges", "bytes");
        }
        Map<String, Object> apps = Json.map(read("apps.json"));
        switch (name) {
            case "control.serial", "content.serial" -> {
                Map<String, Object> document = Json.map(read(name.replace(".serial", ".json")));
                return document.containsKey("serial")
                        ? Http.text(200, "text/plain", Json.str(document, "serial") + "\n") : Http.notFound();
            }
            case "dalnevia-update.code" -> {
                Map<String, Object> self = Json.map(apps.get("DALNEVIA"));
                return self.containsKey("versionCode")
                        ? Http.text(200, "text/plain", Json.str(self, "versionCode") + "\n") : Http.notFound();
            }
            default -> { }
        }
        if (name.endsWith(".json") && apps.containsKey(name.substring(0, name.length() - 5))) {
            String app = name.substring(0, name.length() - 5);
            File apk = new File(dir, app + ".apk");
            if (!apk.isFile()) return Http.notFound();
            byte[] bytes = Files.readAllBytes(apk.toPath());
            Map<String, Object> release = Json.map(apps.get(app));
            return Http.json(Json.obj("versionCode", Json.num(release, "versionCode", 0),
                    "versionName", Json.str(release, "versionName"), "notes", Json.str(release, "notes"),
                    "size", bytes.length, "sha256", sha256(bytes)));
        }
        return Http.notFound();
    }

    private Object read(String name) {
        File file = new File(dir, name);
        try {
            return file.isFile() ? Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
