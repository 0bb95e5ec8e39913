package app.dalnevia.tv;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the latest release of this app or a sister app on the mirrors, downloads it, checks it
 * and hands it to the package installer.
 */
public final class Updater {

    /** One app the updater looks after. */
    public static final class App {
        public final String pkg;
        public final String name;
        /** Telemetry key prefix. */
        public final String stat;
        /** The id the page uses, sent as "app" in appSays. */
        public final String folder;
        /** The release's file name on the mirrors, without ".apk" / ".json". */
        public final String file;

        App(String pkg, String name, String stat, String folder, String file) {
            this.pkg = pkg;
            this.name = name;
            this.stat = stat;
            this.folder = folder;
            this.file = file;
        }
    }

    public static final App SELF = new App("app.dalnevia.tv", "DALNEVIA", "update", "tv", "DALNEVIA");
    public static final App[] SISTERS = {
            new App("app.dalnevia.tube", "DalneviaTube", "sister.tube", "tube", "DalneviaTube"),
            new App("app.dalnevia.sports", "DalneviaSports", "sister.sports", "sports", "DalneviaSports"),
    };

    /** The built-in mirror bases, main first; each can be moved by the control document's endpoints. */
    static final List<String> BUILT_IN = List.of(
            "https://get.example/dalnevia/",
            "https://mirror.example/dalnevia/");

    /** One release as a mirror describes it. */
    public static final class Release {
        public final int versionCode;
        public final String version;
        public final String sha256;
        public final long size;
        public final String notes;
        /** 1-based number of the mirror that described it. */
        public final int mirror;

        Release(JSONObject manifest, int mirror) throws IOException {
            versionCode = manifest.optInt("versionCode");
            version = manifest.optString("versionName");
            sha256 = manifest.optString("sha256");
            size = manifest.optLong("size");
            notes = manifest.optString("notes");
            this.mirror = mirror;
            if (versionCode <= 0 || size <= 0 || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("The update information is damaged. Please try again later.");
            }
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("versionCode", versionCode).put("version", version)
                    .put("size", size).put("notes", notes);
        }
    }

    public final Context context;
    public final App app;

    public Updater(Context context) {
        this(context, SELF);
    }

    public Updater(Context context, App app) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.app = app;
    }

    /** The mirror bases, main first, each ending in "/" (endpoints "updates", "updates2"). */
    public static ArrayList<String> addresses(Context context) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < BUILT_IN.size(); i++) {
            String base = SourceRequestPolicy.endpoint(i == 0 ? "updates" : "updates" + (i + 1), BUILT_IN.get(i));
            if (!out.contains(base)) out.add(base);
        }
        return out;
    }

    /** The update sources this build ships with; empty means updates are not set up. */
    public static List<String> builtIn() {
        return BUILT_IN;
    }

    /** The sister app the page names; an unknown id throws. */
    public static App sister(String id) {
        for (App one : SISTERS) if (one.folder.equals(id) || one.pkg.equals(id)) return one;
        throw new IllegalArgumentException("Unknown app.");
    }

    /** The installed version code, or 0 when the app isn't installed. */
    public int installedCode() {
        PackageInfo info = installed();
        if (info == null) return 0;
        return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    public String installedName() {
        PackageInfo info = installed();
        return info == null ? null : info.versionName;
    }

    private PackageInfo installed() {
        try {
            return context.getPackageManager().getPackageInfo(app.pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean canInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /** The release the first answering mirror describes. */
    public Release latest() throws IOException {
        Telemetry.count(app.stat + ".check");
        ArrayList<String> bases = addresses(context);
        IOException last = null, said = null;
        for (int i = 0; i < bases.size(); i++) {
            Net.Response answer = null;
            try {
                answer = Net.get(10000, bases.get(i) + app.file + ".json?t="
                        + System.currentTimeMillis() / 1000L, 64 * 1024);
                if (!answer.ok()) throw new IOException("http " + answer.code);
                return new Release(new JSONObject(new String((byte[]) answer.body, StandardCharsets.UTF_8)), i + 1);
            } catch (JSONException e) {
                said = new IOException("The update information is damaged. Please try again later.");
            } catch (IOException e) {
                // Only a mirror that gave no answer counts as unreachable; one that answered gives its own failure.
                if (answer == null) last = e; else said = e;
            }
        }
        if (said != null) throw said;
        if (last == null) throw new IOException("Updates aren't set up in this build.");
        throw new IOException("The update server couldn't be reached. Please try again later.", last);
    }

    /** Installs with progress and status going to the page's "update" or "app" events. */
    public void install(Release release) throws Exception {
        if (app == SELF) install(release, new SyncSink(1), new SyncSink(2));
        else install(release, new BridgeStatusConsumer(app, 0), new BridgeStatusConsumer(app, 1));
    }

    /**
     * Downloads the release from the mirrors in order, checks its length, SHA-256, package,
     * version and signer, then commits it to the package installer. progress takes an Integer
     * percentage, status a String.
     */
    public void install(Release release, Consumer progress, Consumer status) throws Exception {
        if (!canInstall()) throw new IOException("Allow installs from this app first.");
        if (release.versionCode <= installedCode()) throw new IOException(app.name + " is already up to date.");
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        File file = new File(dir, app.file + "-" + release.versionCode + ".apk");
        synchronized (UpdateStaging.class) {
            if (!UpdateStaging.active.add(app.pkg)) throw new IOException(app.name + " is already being downloaded.");
        }
        try (UpdateStaging.Lease lease = new UpdateStaging.Lease(file, app.pkg)) {
            Telemetry.count(app.stat + ".install.begin");
            status.accept("Downloading " + app.name + " " + release.version);
            progress.accept(0);
            download(release, file, progress);
            status.accept("Checking the download");
            LinkedHashMap evidence = new LinkedHashMap();
            String why = BrewData.inspect(new SyncState(context.getPackageManager()), file, app.pkg,
                    release.versionCode, pin(app.pkg), evidence);
            if (why != null) {
                Telemetry.count(app.stat + ".verifyFailed");
                Telemetry.run(new UpdateEvent(System.currentTimeMillis(), "failed", why, 1, release.mirror,
                        app.stat, release.versionCode, release.version, new java.util.HashMap<>(evidence)));
                throw new IOException("The download isn't a genuine " + app.name + " release.");
            }
            status.accept("Installing " + app.name);
            commit(lease.file, status);
        }
    }

    /** The pinned signer digest of one of the family's packages. */
    static String pin(String pkg) {
        for (String[] one : SisterLink.APPS) if (one[0].equals(pkg)) return one[1];
        return null;
    }

    /** Tries each mirror in turn; each gets Net.run's attempts. */
    private void download(Release release, File file, Consumer progress) throws IOException {
        ArrayList<String> bases = addresses(context);
        // The mirror that described the release goes first.
        int first = Math.max(0, Math.min(bases.size() - 1, release.mirror - 1));
        ArrayList<String> order = new ArrayList<>();
        order.add(bases.get(first));
        for (String base : bases) if (!order.contains(base)) order.add(base);
        IOException last = null;
        for (int m = 0; m < order.size(); m++) {
            String url = order.get(m) + app.file + ".apk";
            int mirror = bases.indexOf(order.get(m)) + 1;
            UpdateDownloadDiagnostics.Trace trace = new UpdateDownloadDiagnostics.Trace();
            try {
                Net.run(file, () -> fetch(url, file, release, trace, progress),
                        (attempt, state, category, cause) -> Telemetry.run(new UpdateEvent(System.currentTimeMillis(),
                                state, category, attempt, mirror, app.stat, release.versionCode, release.version,
                                new java.util.HashMap<>(UpdateDownloadDiagnostics.fields(url, trace, cause)))));
                Telemetry.count(app.stat + ".downloadedFromMirror" + mirror);
                return;
            } catch (java.io.InterruptedIOException stop) {
                throw stop;
            } catch (IOException e) {
                Telemetry.count(app.stat + ".downloadFailedAt." + mirror);
                last = e;
                file.delete();
            }
        }
        throw last != null ? last : new IOException("The update couldn't be downloaded.");
    }

    /** One attempt: resumes the partial file, then checks the whole file's length and SHA-256. */
    private void fetch(String url, File file, Release release, UpdateDownloadDiagnostics.Trace trace,
            Consumer progress) throws IOException {
        trace.startedNanos = System.nanoTime();
        trace.phase = "connect";
        trace.expected = release.size;
        long have = file.isFile() ? file.length() : 0L;
        if (have > release.size) {
            throw new UpdateDownloadRetry.IntegrityException("The download is larger than the release.");
        }
        if (have < release.size) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
                int code = connection.getResponseCode();
                trace.httpStatus = code;
                // A server that ignores the range sends the whole file again.
                if (code == 200) have = 0;
                else if (code != 206 || have == 0) throw new IOException("http " + code);
                trace.resumedFrom = have;
                trace.phase = "read";
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, have > 0)) {
                    byte[] chunk = new byte[65536];
                    long got = have;
                    int told = -1;
                    for (int n; (n = in.read(chunk)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new java.io.InterruptedIOException("The update download was interrupted.");
                        }
                        got += n;
                        if (got > release.size) {
                            throw new UpdateDownloadRetry.IntegrityException("The download is larger than the release.");
                        }
                        out.write(chunk, 0, n);
                        trace.bytes = got - have;
                        int percent = (int) (got * 100 / release.size);
                        if (percent != told) {
                            told = percent;
                            progress.accept(percent);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
        trace.phase = "verify";
        try {
            UpdateStaging.verify(file, release.size, release.sha256);
        } catch (IOException rejected) {
            throw new UpdateDownloadRetry.IntegrityException(rejected.getMessage());
        }
    }

    /** Writes the checked file into an installer session and commits it; the outcome comes by broadcast. */
    private void commit(File file, Consumer status) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.pkg);
        params.setSize(file.length());
        int id = installer.createSession(params);
        String action = context.getPackageName() + ".INSTALLED." + id;
        BroadcastReceiver outcome = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        Telemetry.count(app.stat + ".confirm");
                        status.accept("Confirm the install on screen");
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
                c.unregisterReceiver(this);
                if (code == PackageInstaller.STATUS_SUCCESS) {
                    status.accept(app.name + " is installed");
                } else {
                    Telemetry.count(app.stat + ".installFailed");
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    status.accept(app.name + " wasn't installed" + (message == null ? "." : ": " + message));
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(outcome, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(outcome, filter);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite(app.file + ".apk", 0, file.length())) {
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
                session.fsync(out);
            }
            PendingIntent told = PendingIntent.getBroadcast(context, id,
                    new Intent(action).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(told.getIntentSender());
        } catch (IOException | RuntimeException e) {
            context.unregisterReceiver(outcome);
            installer.abandonSession(id);
            throw e;
        }
    }
}
