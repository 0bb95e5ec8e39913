/*
 * Gathers device, app and usage facts into a support report, posts it, and keeps a failed report
 * on the device for later retries. It also holds helpers for picking similar titles and for
 * matching frame timings to standard rates. checkStart starts a check run on its own thread, and
 * checkPage feeds that run its page answers. make copies the run's results, builds the readable
 * text with text, and stores the trimmed body with its spoken code in made. send posts made under
 * HELD and writes a failed body to a file that sendHeld retries on the NEXT_TRY_MS ladder, and the
 * static fields are shared across threads.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.exoplayer.audio.AudioCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Recs {

    /**
     * Counts check runs; each checkStart takes the next number, so page answers and stop requests
     * can name the run they belong to. It only changes inside the synchronized checkStart.
     */
    public static int runs;
    /**
     * The current check run, or null. Readers copy it into a local first, because cancel or send
     * may set it to null at any moment.
     */
    public static volatile Checks check;
    /**
     * Told the code of a held report once sendHeld gets it through; while null, nobody is told.
     */
    public static volatile Consumer<String> delivered;
    /**
     * Cached answer of of(): null until first worked out, then reused so the system is asked only
     * once.
     */
    public static volatile Boolean tv;
    /**
     * Cached answer of testMachine, null until the first call works it out.
     */
    public static volatile Boolean virtual;


    /**
     * While true, a run started by checkStart is marked stopped right after its thread starts.
     */
    public static volatile boolean away;

    /**
     * Stops any run, forgets the stored report and bumps makes. A make already under way then
     * finds its generation stale and does not store its result.
     */
    public static synchronized void cancel() {
        checkStop(0);
        check = null;
        made = null;
        makes++;
    }

    /**
     * Stops the previous run before numbering a new one, so at most one run is live and its number
     * is the newest. The worker is a daemon thread, so it never keeps the process alive. Returns
     * the run number and the step list for the page to show.
     */
    public static synchronized JSONObject checkStart(MainActivity home, Bridge bridge,
                                                     JSONArray asking) {
        checkStop(0);
        Context ctx = home.getApplicationContext();
        CatalogClient client = new CatalogClient(home, bridge);
        int run = ++runs;
        Checks next = new Checks(ctx, client, run, asking);
        Thread worker = new Thread(next::work, "dalnevia-check");
        worker.setDaemon(true);
        worker.start();
        // Published only after the thread has started; checkPage and checkStop reach the new run
        // from this point on.
        check = next;
        // A run started while away is stopped at once.
        if (away) {
            // The same stop that checkStop applies, done directly on the new run because it was
            // started while away.
            next.stopped = true;
            var running = next.running;
            if (running != null) {
                running.cancel(true);
            }
        }
        return Telemetry.of("run", next.run, "steps", new JSONArray(next.steps));
    }

    /**
     * A run of 0 stops whatever run is current. Any other number stops only that run, so a late
     * stop meant for an old run leaves a newer one going.
     */
    public static void checkStop(int run) {
        Checks r = check;
        if (r != null && (run == 0 || r.run == run)) {
            r.stopped = true;
            var running = r.running;
            if (running != null) {
                running.cancel(true);
            }
        }
    }

    /**
     * Ignored unless the run number matches and the run is waiting, which it shows by having
     * answered set.
     */
    public static void checkPage(int run, String page, JSONObject numbers) {
        Checks r = check;
        if (r != null && r.run == run) {
            CountDownLatch answered = r.answered;
            // Only the page the run is waiting for may answer it.
            if (answered != null && page.equals(r.asking)) {
                // answer is written before countDown, so the worker released from the latch reads
                // this value and not an older one.
                r.answer = Checks.numbers(numbers);
                answered.countDown();
            }
        }
    }

    /**
     * Notes what is playing under current in the diagnostics preferences, prefixed by month, day
     * and time; null clears it. An entry still present when a report is built is listed as the
     * play the app stopped during. Runtime failures are swallowed so that noting never disturbs
     * playback.
     */
    public static synchronized void checkpoint(Context context, String what) {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("dalnevia_diagnostics", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            if (what == null) {
                edit.remove("current");
            } else {
                edit.putString("current", new java.text.SimpleDateFormat("MMM d HH:mm", Locale.US)
                        .format(new java.util.Date()) + " " + scrub(what));
            }
            edit.apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Retry waits after a post that fails with status 0: one, five, fifteen, then sixty minutes.
     * The index is min(misses, 3), so from the fourth miss on every wait is an hour.
     */
    public static final long[] NEXT_TRY_MS =
            {60_000, 5 * 60_000, 15 * 60_000, 60 * 60_000};

    /**
     * Counter name prefixes shown under How it has been running. Counters with any other prefix
     * stay out of the text, though they remain in the JSON.
     */
    public static final String[] COUNTED = {"ui.", "mem.", "web.", "app.", "launch.",
            "play.", "provider.", "service.", "signin.", "webfix."};

    /**
     * The frame rates measure snaps to. 59.94 and 60 lie only 0.1% apart, so measure keeps the
     * nearest one rather than the first within tolerance.
     */
    public static final float[] STANDARD = {23.976F, 24.0F, 25.0F, 29.97F, 30.0F,
            47.952F, 48.0F, 50.0F, 59.94F, 60.0F};

    /**
     * The last report built: element 0 is the JSON body, element 1 its six-letter code. It is only
     * ever replaced as a whole array, so send can compare by identity to tell whether a newer
     * report came in.
     */
    public static volatile String[] made;

    /**
     * Generation counter bumped by each make and each cancel. A make stores its report only if
     * nothing bumped it in the meantime.
     */
    public static int makes;

    /**
     * Lock shared by send and sendHeld so that only one post of a report is in flight.
     */
    public static final Object HELD = new Object();

    /**
     * True once no held file is known to exist; sendHeld then returns without touching the disk.
     * send sets it false after keeping a file.
     */
    public static volatile boolean noneHeld;

    /**
     * Index into NEXT_TRY_MS; it rises by one each time a post fails with status 0.
     */
    public static int misses;

    /**
     * Uptime in ms before which sendHeld won't retry. Uptime does not run during deep sleep, so
     * waits stretch across it.
     */
    public static long nextTry;

    /**
     * Builds the full report from the user's answers in asked, the current check results and the
     * recent rings, stores it in made, and returns the readable text. Every user-given string is
     * either matched against a pattern or passed through shortly before it enters the report. The
     * JSON body is trimmed until its UTF-8 size is at most 1,000,000 bytes.
     */
    public static String make(JSONObject asked) {
        int generation;
        synchronized (Recs.class) {
            // Taken first, so a cancel or a newer make that happens during the slow work below
            // outranks this one.
            generation = ++makes;
        }
        DalneviaApp app = DalneviaApp.context;
        // Copied under the results' lock while the checks may still be writing.
        Checks r = check;
        // Stays null when no run exists; the report then carries an empty checks object and text
        // gets null.
        JSONObject checks;
        if (r == null) {
            checks = null;
        } else {
            synchronized (r.results) {
                try {
                    checks = new JSONObject(r.results.toString());
                } catch (Exception bad) {
                    checks = new JSONObject();
                }
            }
        }
        JSONObject diag;
        try {
            // If the report source fails, diag is left empty and text falls back to tv(app) for
            // the device facts.
            diag = Telemetry.report();
        } catch (JSONException | RuntimeException bad) {
            diag = new JSONObject();
        }
        JSONArray reasons = new JSONArray();
        JSONArray labels = new JSONArray();
        JSONArray picked = asked.optJSONArray("reasons");
        JSONArray words = asked.optJSONArray("labels");
        // At most 60 reasons are kept. Ids that don't match the ID pattern are skipped without
        // counting, so later valid ids can still fill the list.
        for (int i = 0; picked != null && i < picked.length() && reasons.length() < 60; i++) {
            if (Patterns.ID.matcher(picked.optString(i)).matches()) {
                reasons.put(picked.optString(i));
            }
        }
        // Labels are kept whatever they say, but each is scrubbed and cut to 120 characters; at
        // most 60 are kept.
        for (int i = 0; words != null && i < words.length() && labels.length() < 60; i++) {
            labels.put(shortly(120, words.optString(i)));
        }
        JSONObject said = asked.optJSONObject("how");
        JSONObject game = asked.optJSONObject("game");
        JSONObject how = new JSONObject();
        if (said != null) {
            // Only non-empty answers are kept; note is handled below with a longer limit of 300
            // characters.
            for (String field : new String[]{"often", "since", "item"}) {
                if (!said.optString(field).isEmpty()) {
                    Checks.put(how, field, shortly(120, said.optString(field)));
                }
            }
        }
        if (said != null && !said.optString("note").isEmpty()) {
            Checks.put(how, "note", shortly(300, said.optString("note")));
        }
        if (game != null) {
            // The id may arrive under game or under id, and it is kept only if it matches the
            // title id pattern.
            String id = game.optString("game", game.optString("id"));
            if (Patterns.TITLE_ID.matcher(id).matches()) {
                Checks.put(how, "game", id);
            }
            // The game's title fills item only when the user didn't already give one.
            if (!game.optString("title").isEmpty() && !how.has("item")) {
                Checks.put(how, "item", shortly(120, game.optString("title")));
            }
            if (!game.optString("stream").isEmpty()) {
                Checks.put(how, "stream", shortly(120, game.optString("stream")));
            }
            if (Patterns.ID.matcher(game.optString("source")).matches()) {
                Checks.put(how, "source", game.optString("source"));
            }
            if (!game.optString("said").isEmpty()) {
                Checks.put(how, "said", shortly(120, game.optString("said")));
            }
        }
        // Frame counts are copied out before the lock is taken. A stream's row is added only if it
        // has a screen name and its first cell is above zero. Row i starts at i * Recent.WIDTH, so
        // with a width of 8, row 3 starts at cell 24.
        int[] grid = new int[16 * Recent.WIDTH];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = Recent.frames.get(i);
        }
        JSONObject frames = new JSONObject();
        synchronized (Recent.class) {
            for (int i = 0; i < 16; i++) {
                String stream = Recent.screens[i];
                if (stream != null && grid[i * Recent.WIDTH] > 0) {
                    Recent.put(frames, stream, Recent.row(grid, i * Recent.WIDTH));
                }
            }
        }
        JSONArray stops = null;
        // Exit reasons exist only from API 30. On older systems, or when anything here throws,
        // stops stays null and the stored Recent.stops ring is used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                JSONArray found = new JSONArray();
                for (ApplicationExitInfo e :
                        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                                .getHistoricalProcessExitReasons(app.getPackageName(), 0, 10)) {
                    // Exits of other processes of the package are skipped, and at most 10 entries
                    // are kept.
                    if (!app.getPackageName().equals(e.getProcessName())
                            || found.length() >= 10) {
                        continue;
                    }
                    String note = e.getDescription() == null ? "" : e.getDescription();
                    String why;
                    switch (e.getReason()) {
                        case ApplicationExitInfo.REASON_LOW_MEMORY -> why = "out of memory";
                        case ApplicationExitInfo.REASON_CRASH -> why = "crash";
                        case ApplicationExitInfo.REASON_CRASH_NATIVE -> why = "native crash";
                        case ApplicationExitInfo.REASON_ANR -> why = "froze";
                        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> why = "too busy";
                        // A user stop caused by an install is left out, just as package updates
                        // are below. A stop whose description mentions remove task reads as closed
                        // from recent apps; any other user stop reads as stopped from settings.
                        case ApplicationExitInfo.REASON_USER_REQUESTED -> {
                            if (note.contains("installPackage")) {
                                continue;
                            }
                            why = note.contains("remove task")
                                    ? "closed from recent apps" : "stopped from settings";
                        }
                        case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> {
                            continue;
                        }
                        default -> why = "closed by Android";
                    }
                    // inUse is true when the process was visible or more important. rss arrives in
                    // kilobytes, and shifting by 10 gives megabytes, so 524,288 KB becomes 512.
                    found.put(Recent.of("at", e.getTimestamp(), "why", why,
                            "inUse", e.getImportance() <= ActivityManager.RunningAppProcessInfo
                                    .IMPORTANCE_VISIBLE,
                            "mb", e.getRss() >> 10));
                }
                // The list is rebuilt back to front, so it runs in the reverse of the order the
                // system returned.
                stops = new JSONArray();
                for (int i = found.length() - 1; i >= 0; i--) {
                    stops.put(found.opt(i));
                }
            } catch (RuntimeException ignored) {
            }
        }
        JSONObject rings;
        // The rings are read under Recent's lock so they agree with each other. launches is copied
        // by a round trip so that trimming below does not touch the live list.
        synchronized (Recent.class) {
            JSONArray launches;
            try {
                launches = new JSONArray(Recent.list(Recent.launches).toString());
            } catch (JSONException bad) {
                launches = new JSONArray();
            }
            rings = Recent.of("frames", frames,
                    "timeline", Recent.timeline(),
                    "memory", Recent.readings(),
                    "launches", launches,
                    "stops", stops != null ? stops : Recent.list(Recent.stops),
                    "crash", Recent.crash);
        }
        // Key timing numbers from the page are added only when numbers() kept at least one of
        // them.
        JSONObject keys = Checks.numbers(asked.optJSONObject("keys"));
        if (keys.length() > 0) {
            Checks.put(rings, "keys", keys);
        }
        // asked is kept only if it matches the request pattern. device falls back to TV, which
        // also picks the TV wording in text.
        String asking = !asked.isNull("asked")
                && Patterns.REQUEST.matcher(asked.optString("asked")).matches()
                ? asked.optString("asked") : null;
        String device = Patterns.DEVICE.matcher(asked.optString("device")).matches()
                ? asked.optString("device") : "TV";
        boolean test = testMachine(app);
        String text = text(app, diag, labels, how, asking, checks, rings, device, test);
        // Six characters easy to read out: no 0/O, 1/I/L.
        Random random = new SecureRandom();
        StringBuilder letters = new StringBuilder();
        // nextInt(31) matches the alphabet's length, so every character can come up. That gives
        // 31^6, about 887 million, codes.
        for (int i = 0; i < 6; i++) {
            letters.append("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(random.nextInt(31)));
        }
        String code = letters.toString();
        // The tv id is null while Telemetry.appContext is unset.
        JSONObject report = Telemetry.of("code", code, "app", "2.8.6",
                "build", 59,
                "tv", Telemetry.appContext != null ? Telemetry.id() : null,
                "reasons", reasons, "labels", labels, "how", how,
                "checks", checks != null ? checks : new JSONObject(),
                "rings", rings, "text", text);
        if (asking != null) {
            Checks.put(report, "asked", asking);
        }
        if (test) {
            Checks.put(report, "test", true);
        }
        // Trimmed until it fits: the longest ring loses its oldest quarter
        // first, and only then is the text cut from its end.
        String body;
        // Example: a body of 1,200,400 bytes is 200,400 over. If launches is the longest ring with
        // 40 entries, its oldest 10 go and the size is checked again; a ring of 3 loses 1. With
        // every ring empty, text of 5,000 characters and over at 1,200, the text keeps its first
        // 3,768 characters. Each character takes at least one byte, so one cut removes enough.
        for (;;) {
            body = report.toString();
            int over = body.getBytes(StandardCharsets.UTF_8).length - 1_000_000;
            if (over <= 0) {
                break;
            }
            JSONObject parts = report.optJSONObject("rings");
            JSONArray biggest = null;
            for (String ring : Recent.RINGS) {
                JSONArray entries = parts == null ? null : parts.optJSONArray(ring);
                if (entries != null && entries.length() > 0
                        && (biggest == null || entries.length() > biggest.length())) {
                    biggest = entries;
                }
            }
            if (biggest != null) {
                for (int drop = Math.max(1, biggest.length() / 4); drop > 0; drop--) {
                    biggest.remove(0);
                }
                continue;
            }
            String logText = report.optString("text");
            // Text of 32 characters or fewer is left alone, and the loop then ends even if the
            // body is still over, so it cannot spin.
            if (logText.length() <= 32) {
                break;
            }
            Recent.put(report, "text", logText.substring(0, Math.max(0, logText.length() - over - 32))
                    + "\n(cut short)");
        }
        // The code is read back from the report so that it always matches the body stored with it.
        String[] keep = {body, report.optString("code")};
        synchronized (Recs.class) {
            // A newer make, or a cancel, since this one began wins.
            if (generation == makes) {
                made = keep;
            }
        }
        // The returned text is the trimmed one, so it matches what the stored body carries.
        return report.optString("text");
    }

    /**
     * Tells the device form. It answers tv when the UI mode is television, the leanback feature is
     * present or there is no touchscreen. Otherwise it answers tablet for a smallest width of 600
     * dp or more, and phone below that. Only the tv answer is cached; the tablet-or-phone choice
     * is read on each call, so it follows configuration changes.
     */
    public static String of(Context context) {
        Boolean answer = tv;
        if (answer == null) {
            UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            answer = modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                    || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            tv = answer;
        }
        if (answer) {
            return "tv";
        }
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? "tablet" : "phone";
    }

    /**
     * True when the lowercased build strings contain one of the known virtual-device marks, or
     * when the GPU name from Qr.about mentions swiftshader. The answer is cached in virtual after
     * the first call. Two threads may both work it out the first time, and they reach the same
     * answer.
     */
    public static boolean testMachine(Context context) {
        Boolean answer = virtual;
        if (answer != null) {
            return answer;
        }
        String hw = ((android.os.Build.HARDWARE + " " + Build.DEVICE + " "
                + Build.PRODUCT + " " + Build.FINGERPRINT)).toLowerCase(Locale.US);
        boolean found = false;
        for (String mark : new String[]{"vsoc", "cuttlefish", "goldfish", "ranchu",
                "generic_x86", "sdk_g"}) {
            found |= hw.contains(mark);
        }
        String gpu = Qr.about(context).get("gpu");
        found |= gpu != null && gpu.toLowerCase(Locale.US).contains("swiftshader");
        virtual = found;
        return found;
    }

    /**
     * A short device summary. If anything throws part way, whatever was put before it is still
     * returned.
     */
    public static JSONObject brief(Context context) {
        JSONObject self = new JSONObject();
        try {
            self.put("form", of(context))
                    .put("make", android.os.Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("android", android.os.Build.VERSION.RELEASE)
                    .put("network", network(context));
            String chip = Qr.about(context).get("chip");
            if (chip != null) {
                self.put("chip", chip);
            }
            if (testMachine(context)) {
                self.put("test", true);
            }
        } catch (JSONException | RuntimeException ignored) {
        }
        return self;
    }

    /**
     * Names the active network's transport, and Ethernet wins when both it and Wi-Fi are reported.
     * No active network or a runtime error gives unknown, which also holds sendHeld back.
     */
    public static String network(Context context) {
        try {
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkCapabilities caps =
                    connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            if (caps != null) {
                return caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
                        ? "Ethernet"
                        : caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                        ? "Wi-Fi" : "other";
            }
        } catch (RuntimeException ignored) {
        }
        return "unknown";
    }

    /**
     * Writes a heading and one indented line per item. A null or empty list writes nothing, not
     * even the heading.
     */
    public static void lines(StringBuilder text, String heading, JSONArray items) {
        if (items == null || items.length() == 0) {
            return;
        }
        text.append(heading).append("\n");
        for (int i = 0; i < items.length(); i++) {
            text.append("  ").append(items.opt(i)).append("\n");
        }
    }

    /**
     * Builds the readable report in a fixed order. It starts with the header, the reason and
     * answers, device facts and live health. Then come checks, recent rings, usage, settings,
     * services, link state, plays, problems, the control summary and the app log. why is the
     * device word matched by make, used throughout the wording, not the reason. The assembled text
     * is scrubbed and the last crash trace is appended, and barred patterns are removed at the
     * very end.
     */
    public static String text(DalneviaApp app, JSONObject diag, JSONArray labels, JSONObject how,
                              String asking, JSONObject checks, JSONObject rings,
                              String why, boolean test) {
        StringBuilder text = new StringBuilder();
        // The zone offset is printed in hours with one decimal, so an offset of 19,800,000 ms
        // prints as +5.5.
        text.append("DALNEVIA diagnostics ")
                .append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date()))
                .append(" (UTC").append(String.format(Locale.US, "%+.1f",
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000.0))
                .append(")\n");
        StringBuilder reasonLine = new StringBuilder();
        for (int i = 0; i < labels.length(); i++) {
            reasonLine.append(i > 0 ? ", " : "").append(labels.optString(i));
        }
        // With no labels, the line reads Asked for when a request id came, and (not said)
        // otherwise.
        text.append("Why ").append(reasonLine.length() > 0 ? reasonLine
                : asking != null ? "Asked for" : "(not said)").append("\n");
        if (asking != null) {
            text.append("Asked for (").append(asking).append(")\n");
        }
        var fields = how.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            // The item and game keys are shown as title and title id; other keys print as they
            // are.
            text.append("  ").append(field.equals("item") ? "title"
                    : field.equals("game") ? "title id" : field).append(": ")
                    .append(how.optString(field)).append("\n");
        }
        text.append(why.equals("TV") ? "TV number " : "Device number ").append(Telemetry.appContext != null ? Telemetry.id() : null)
                .append(test ? " (a test machine)" : "").append("\n\nThis ");
        // Device facts come from diag's tv object when present; otherwise they are read now.
        JSONObject tvInfo = diag.optJSONObject("tv");
        if (tvInfo == null) {
            tvInfo = tv(app);
        }
        CatalogClient prefs = new CatalogClient(app);
        // Minutes since this process started, measured on elapsed realtime, so time in deep sleep
        // counts.
        long runtime = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        text.append(why).append("\n")
                .append("  ").append(tvInfo.optString("make")).append(" ")
                .append(tvInfo.optString("model")).append(" (")
                .append(tvInfo.optString("device")).append(") \u00b7 Android ")
                .append(tvInfo.optString("android")).append(" (API ")
                .append(tvInfo.optString("api")).append(") ")
                .append(tvInfo.optString("abi")).append(" \u00b7 DALNEVIA ")
                .append("2.8.6").append(" (")
                .append(59).append("), running for ")
                .append(runtime / 60_000).append(" min\n")
                .append("  Chip ").append(tvInfo.optString("chip", "?"))
                .append(" | ").append(tvInfo.optString("cpu", "?")).append("\n")
                .append("  Graphics ").append(tvInfo.optString("gpu", "?"))
                .append(" (").append(tvInfo.optString("gl", "?")).append(")\n")
                .append("  Web engine ").append(tvInfo.optString("webview")).append("\n")
                .append("  Memory ").append(tvInfo.optDouble("memoryGb")).append(" GB")
                .append(tvInfo.optBoolean("lowRam") ? " (low-RAM device)" : "")
                .append(", ").append(tvInfo.optInt("cores")).append(" cores")
                .append(" | app limit ").append(tvInfo.optLong("appLimitMb")).append(" MB")
                .append(DeviceCapabilities.lowMemory(app) ? " | small playback buffer" : "")
                .append("\n")
                .append("  Display ").append(tvInfo.optString("display").replace("@", " @ "))
                .append(" Hz | rates ").append(tvInfo.optString("rates"))
                .append(" | HDR ").append(tvInfo.optString("hdr")).append("\n")
                .append("  Decoders ").append(tvInfo.optString("decoders")).append("\n")
                .append("  Sound volume buttons ").append("surround".equals(prefs.volumeButtons())
                        ? "surround untouched" : "always work")
                .append(audio != null && audio.isVolumeFixed() ? " | fixed volume" : "")
                .append(" | passthrough ").append(tvInfo.optString("passthrough"))
                .append("\n")
                .append("  Network ").append(tvInfo.optString("network")).append(" | ")
                .append(prefs.sizingStatus()).append("\n")
                .append("  ");
        // Memory and storage readings; any runtime failure adds (unreadable) after whatever was
        // already written. PSS arrives in KB, so it is shifted by 10, while byte counts are
        // shifted by 20 to give MB.
        StringBuilder health = new StringBuilder("Health now");
        try {
            Runtime dart = Runtime.getRuntime();
            Debug.MemoryInfo mine = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mine);
            ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
            ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(device);
            health.append(" | app ").append(mine.getTotalPss() >> 10).append(" MB")
                    .append(" (Java ").append((dart.totalMemory() - dart.freeMemory()) >> 20)
                    .append(" of ").append(dart.maxMemory() >> 20)
                    .append(", native ").append(Debug.getNativeHeapAllocatedSize() >> 20)
                    .append(')')
                    .append(" | memory free ").append(device.availMem >> 20).append(" MB")
                    .append(device.lowMemory ? " (low)" : "")
                    .append(" | threads ").append(Thread.activeCount());
            StatFs space = new StatFs(app.getFilesDir().getPath());
            // The cache and files sizes walk every folder through size(), so a large tree costs
            // time here.
            health.append(" | storage free ").append(space.getAvailableBytes() >> 20).append(" MB")
                    .append(" | cache ").append(size(app.getCacheDir()) >> 10).append(" KB")
                    .append(", files ").append(size(app.getFilesDir()) >> 10).append(" KB");
        } catch (RuntimeException ignored) {
            health.append(" (unreadable)");
        }
        text.append(health).append("\n");
        Checks.text(text, checks);
        text.append("\nHow this ").append(why).append(" has been doing\n");
        JSONObject key = rings.optJSONObject("keys");
        // Key delays are printed only when at least one press was counted, with one line per
        // screen under the total.
        if (key != null && key.optInt("n") > 0) {
            text.append(why.equals("TV") ? "  Remote delay, last " : "  Tap delay, last ")
                    .append(key.optInt("n"))
                    .append(why.equals("TV") ? " presses: " : " taps: ")
                    .append(Recent.delay(key)).append("\n");
            JSONObject at = key.optJSONObject("screens");
            var screens = at == null ? null : at.keys();
            while (screens != null && screens.hasNext()) {
                String screen = screens.next();
                text.append("    ").append(screen).append(": ")
                        .append(Recent.delay(at.optJSONObject(screen))).append("\n");
            }
        }
        JSONObject drops = rings.optJSONObject("frames");
        if (drops != null && drops.length() > 0) {
            text.append("  Frames that came late\n");
            var streams = drops.keys();
            while (streams.hasNext()) {
                String stream = streams.next();
                JSONObject row = drops.optJSONObject(stream);
                text.append("    ").append(stream).append(": ")
                        .append(Recent.lateLine(row)).append("\n");
            }
        }
        JSONArray begun = rings.optJSONArray("launches");
        if (begun != null && begun.length() > 0) {
            // Each launch line starts with its time and is marked (already running) unless it was
            // cold. The marks follow in the order they are stored, then any sound timings.
            text.append("  Launches (created: ms from the app's process starting; the rest: ms from then)\n");
            for (int i = 0; i < begun.length(); i++) {
                text.append("    ");
                JSONObject one = begun.optJSONObject(i);
                StringBuilder row = new StringBuilder(Recent.when(one.optLong("at"), "MMM d HH:mm"))
                        .append(one.optBoolean("cold") ? "" : " (already running)").append(":");
                JSONObject marks = one.optJSONObject("marks");
                var which = marks == null ? null : marks.keys();
                while (which != null && which.hasNext()) {
                    String name = which.next();
                    row.append(" ").append(name).append(" ").append(marks.optLong(name));
                }
                if (one.has("soundMs")) {
                    row.append(" \u00b7 sound began ").append(one.optLong("soundMs"))
                            .append(" ms from the process starting");
                }
                if (one.has("soundAhead")) {
                    row.append(" \u00b7 sound ").append(one.optLong("soundAhead"))
                            .append(" ms ahead of the picture");
                }
                if (one.has("soundLate")) {
                    row.append(" \u00b7 sound ").append(one.optLong("soundLate"))
                            .append(" ms behind the picture");
                }
                if (!one.optString("sound").isEmpty()) {
                    row.append(" \u00b7 sound ended: ").append(one.optString("sound"));
                }
                text.append(row).append("\n");
            }
        }
        // Six readings to a line.
        JSONArray trail = rings.optJSONArray("memory");
        if (trail != null && trail.length() > 0) {
            text.append("  Memory, a reading a minute (time, free MB, this app's MB, without the web engine where it runs apart)");
            for (int i = 0; i < trail.length(); i++) {
                JSONArray row = trail.optJSONArray(i);
                // i % 6 starts a new indented line at readings 0, 6, 12 and so on. A fourth value
                // above zero marks that reading low.
                text.append(i % 6 == 0 ? "\n    " : "   ")
                        .append(Recent.when(row.optLong(0), "HH:mm"))
                        .append(" ").append(row.optInt(1))
                        .append(" ").append(row.optInt(2))
                        .append(row.optInt(3) > 0 ? " low" : "");
            }
            text.append("\n");
        }
        JSONArray exits = rings.optJSONArray("stops");
        if (exits != null && exits.length() > 0) {
            text.append("  How the app last ended\n");
            for (int i = 0; i < exits.length(); i++) {
                JSONObject one = exits.optJSONObject(i);
                // clean and unclean get readable wording. The system reasons written by make print
                // as they are.
                String why2 = one.optString("why");
                text.append("    ").append(Recent.when(one.optLong("at"), "MMM d HH:mm")).append(": ")
                        .append(why2.equals("clean") ? "left the screen, then ended"
                                : why2.equals("unclean") ? "ended without closing" : why2)
                        .append(one.optBoolean("inUse") ? " while in use" : "")
                        .append(one.optLong("mb") > 0 ? " (using " + one.optLong("mb") + " MB)" : "")
                        .append("\n");
            }
        }
        JSONArray trace = rings.optJSONArray("timeline");
        if (trace != null && trace.length() > 0) {
            text.append("  What happened lately\n");
            for (int i = 0; i < trace.length(); i++) {
                JSONArray event = trace.optJSONArray(i);
                text.append("    ").append(Recent.when(event.optLong(0), "MMM d HH:mm:ss"))
                        .append(" ").append(event.optString(1))
                        .append(" ").append(event.optString(2)).append("\n");
            }
        }
        var dayStamp = new java.text.SimpleDateFormat("MMM d HH:mm", Locale.US);
        // from names the start of diag's counting window, or reads lately when diag has none.
        String from = diag.optLong("from") > 0
                ? " since " + dayStamp.format(new java.util.Date(diag.optLong("from"))) : " lately";
        // Only counters under the known areas are listed.
        StringBuilder usage = new StringBuilder();
        JSONObject means = diag.optJSONObject("times");
        JSONObject counts = diag.optJSONObject("counts");
        for (var lasts = means == null ? null : means.keys(); lasts != null && lasts.hasNext(); ) {
            String name = lasts.next();
            JSONObject one = means.optJSONObject(name);
            if (one != null && one.optLong("n") > 0) {
                // The average is totalMs over n in whole ms, so 900 ms over 4 reads 225. Requiring
                // n above zero keeps this from dividing by zero.
                usage.append("  ").append(name).append(": average ")
                        .append(one.optLong("totalMs") / one.optLong("n")).append(" ms over ")
                        .append(one.optLong("n")).append(", longest ")
                        .append(one.optLong("maxMs")).append(" ms\n");
            }
        }
        for (var total = counts == null ? null : counts.keys();
             total != null && total.hasNext(); ) {
            String name = total.next();
            for (String area : COUNTED) {
                if (name.startsWith(area)) {
                    usage.append("  ").append(name).append(" ").append(counts.optLong(name)).append("\n");
                    break;
                }
            }
        }
        if (usage.length() > 0) {
            text.append("\nHow it has been running").append(from).append("\n").append(usage);
        }
        CatalogClient settings = new CatalogClient(app);
        PlaybackPreferences playback = settings.playbackPreferences();
        String celebrating = Ui.active(app);
        JSONObject all = settings.toJson();
        // share_stats is left out of the dump of all settings.
        all.remove("share_stats");
        text.append("\nSettings\n  max ")
                .append(playback.maxResolution).append("p | ")
                .append(playback.codecMode).append(" | HDR ")
                .append(playback.allowHdr ? "on" : "off")
                .append(" | match rate ")
                .append(settings.getBoolean("match_frame_rate", true) ? "on" : "off")
                .append(" | animations ")
                .append(settings.getBoolean("animation", true) ? "on" : "off")
                .append(" | holidays ")
                .append(settings.getBoolean("holiday_themes", true) ? "on" : "off")
                .append(" | updates ").append(settings.getBoolean("update_check", true) ? "on" : "off")
                .append(" | holiday now ")
                .append(celebrating == null ? "none" : celebrating)
                .append("\n  All settings ").append(scrub(all.toString())).append("\n");
        SyncState services = new SyncState(app);
        StringBuilder signed = new StringBuilder();
        // Only services with an account are listed, each with its scrubbed summary and marks for
        // the preferred one and for those turned off.
        for (ServiceId service : ServiceId.values()) {
            if (services.hasAccount(service)) {
                signed.append(signed.length() > 0 ? ", " : "").append(service.label)
                        .append(" (").append(scrub(services.accountSummary(service))).append(')')
                        .append(service == services.preferredService() ? " (preferred)" : "")
                        .append(services.isEnabled(service) ? "" : " (off)");
            }
        }
        text.append("  Services ").append(signed.length() > 0 ? signed : "none").append("\n");
        Sync link = Sync.get(app);
        // Stored link state is read from disk if this process hasn't loaded it yet.
        if (!link.kept) {
            link.readKept();
        }
        String linkLine;
        if (!link.linked) {
            linkLine = "Linked devices: not linked";
        } else {
            // A lastUptime below zero means no sync since this start. Then a lastSync above zero
            // reads before this start, and zero reads never.
            long ago = link.lastUptime >= 0
                    ? (SystemClock.elapsedRealtime() - link.lastUptime) / 60_000 : -1;
            linkLine = "Linked devices: linked, " + link.devices + " in the household, last sync "
                    + (ago >= 0 ? ago + " minutes ago"
                    : link.lastSync > 0 ? "before this start" : "never")
                    + (link.failure.isEmpty() ? "" : ", last failure: " + link.failure);
        }
        text.append(linkLine).append("\n");
        JSONArray plays = read(app, "plays");
        JSONArray errs = read(app, "errors");
        // An entry left by checkpoint means a play was under way when the app last stopped, and it
        // is listed above the kept plays.
        String dying = app.getSharedPreferences("dalnevia_diagnostics", Context.MODE_PRIVATE)
                .getString("current", "");
        text.append("\nRecent plays\n");
        if (plays.length() == 0 && dying.isEmpty()) {
            text.append("  none\n");
        }
        if (!dying.isEmpty()) {
            text.append("  ").append(dying)
                    .append(" | the app stopped during this play (last noted at that time)").append("\n");
        }
        for (int i = 0; i < plays.length(); i++) {
            text.append("  ").append(plays.optString(i)).append("\n");
        }
        text.append("\nRecent problems\n");
        if (errs.length() == 0) {
            text.append("  none\n");
        }
        for (int i = 0; i < errs.length(); i++) {
            text.append("  ").append(errs.optString(i)).append("\n");
        }
        lines(text, "\nWhat went wrong along the way" + from,
                diag.optJSONArray("diagnosticEvents"));
        lines(text, "\nUpdates that didn't go through" + from,
                diag.optJSONArray("updateFailures"));
        JSONArray days = diag.optJSONArray("holidayRuns");
        if (days != null && days.length() > 0) {
            text.append("\nHoliday effects").append(from).append("\n");
            for (int i = 0; i < days.length(); i++) {
                text.append("  ");
                JSONObject day = days.optJSONObject(i);
                JSONObject beforeMe = null;
                JSONObject afterMe = null;
                if (day != null) {
                    JSONObject on = day.optJSONObject("on");
                    if (on != null) {
                        beforeMe = on.optJSONObject("cpu");
                    }
                    JSONObject beforeLaunch = day.optJSONObject("splash");
                    JSONObject alloc = day.optJSONObject("memory");
                    if (alloc != null) {
                        afterMe = alloc.optJSONObject("end");
                    }
                    StringBuilder line = new StringBuilder("- holiday ")
                            .append(day.optString("mode")).append(" (").append(day.optString("why")).append(")");
                    if (on != null) {
                        line.append(" ").append(on.optLong("ms") / 1000).append(" s: ")
                                .append(on.optDouble("fps")).append(" fps, ")
                                .append(on.optDouble("slowPct")).append("% slow, 99th ")
                                .append(on.optDouble("p99")).append(" ms, worst ")
                                .append(on.optDouble("worst")).append(" ms");
                    }
                    if (beforeMe != null) {
                        line.append(", app ").append(beforeMe.optDouble("app")).append("% cpu (gpu ")
                                .append(beforeMe.optDouble("gpu")).append("%, render ")
                                .append(beforeMe.optDouble("render")).append("%)");
                    }
                    if (afterMe != null) {
                        line.append(", ").append(afterMe.optLong("totalMb")).append(" MB");
                    }
                    if (beforeLaunch != null) {
                        line.append("; launch screen ").append(beforeLaunch.optDouble("fps"))
                                .append(" fps, ").append(beforeLaunch.optDouble("slowPct")).append("% slow");
                    }
                    if (day.has("cut")) {
                        line.append("; cut short: ").append(day.optString("cut"));
                    }
                    text.append(line);
                }
                text.append("\n");
            }
        }
        JSONObject problems = diag.optJSONObject("errors");
        if (problems != null && problems.length() > 0) {
            text.append("\nProblems").append(from).append("\n");
            var keys = problems.keys();
            while (keys.hasNext()) {
                String problem = keys.next();
                text.append("  ").append(problems.optLong(problem)).append("\u00d7 ").append(problem)
                        .append("\n");
            }
        }
        text.append("\nControl file\n  ").append(Control.summary()).append("\n");
        text.append("\nApp log (latest last)\n");
        text.append(log());
        // Private patterns are hidden first, then links and keys are scrubbed, across the whole
        // assembled text.
        StringBuilder out = new StringBuilder(scrubLines(Patterns.PRIVATE
                .matcher(text.toString()).replaceAll("<hidden>")));
        JSONArray crashes = diag.optJSONArray("crashes");
        JSONObject last = rings.optJSONObject("crash");
        // The crash from the rings wins; otherwise the first crash in diag is used.
        if (last == null && crashes != null) {
            last = crashes.optJSONObject(0);
        }
        if (last != null) {
            out.append("\nLast crash, ").append(dayStamp.format(new java.util.Date(last.optLong("at"))))
                    .append("\n")
                    .append(Patterns.PRIVATE.matcher(last.optString("trace")).replaceAll("<hidden>"))
                    .append("\n");
        }
        // Barred patterns are removed after the crash trace is added, so the trace is covered too.
        return Patterns.BARRED.matcher(out.toString()).replaceAll("");
    }

    /**
     * Reads at most the last 200 lines this process wrote to the system log, each scrubbed and cut
     * to 240 characters. Any failure to start or read the capture gives a single couldn't be read
     * line instead.
     */
    public static String log() {
        List<String> lines = new ArrayList<>();
        try {
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d",
                    "-v", "time", "-t", String.valueOf(200),
                    "--pid=" + android.os.Process.myPid()});
            try (BufferedReader read = new BufferedReader(new InputStreamReader(logcat.getInputStream(),
                    java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = read.readLine()) != null) {
                    // Network names stay out of the report.
                    if (line.toUpperCase(Locale.US).contains("SSID")) {
                        continue;
                    }
                    lines.add(shortly(240, line));
                }
            } finally {
                // Whether reading ends normally or by an error, the capture process is destroyed
                // before leaving.
                logcat.destroy();
            }
        } catch (Exception failed) {
            return "  couldn't be read\n";
        }
        StringBuilder out = new StringBuilder();
        // subList keeps the last 200 lines if more arrived; with fewer, all are kept.
        for (String line : lines.subList(Math.max(0, lines.size() - 200),
                lines.size())) {
            out.append(line).append("\n");
        }
        return out.toString();
    }

    /**
     * Hides private patterns, scrubs links and keys, folds whitespace, then cuts to limit
     * characters. A 500-character note with a limit of 300 keeps its first 300 characters after
     * scrubbing. The cut comes last, so the text is never cut before it is scrubbed.
     */
    public static String shortly(int limit, String text) {
        String scrubbed = scrub(Patterns.PRIVATE.matcher(text).replaceAll("<hidden>"));
        return scrubbed.length() > limit ? scrubbed.substring(0, limit) : scrubbed;
    }

    /**
     * Works like scrubLines, then turns every SPACES match into one space and trims the ends,
     * giving a single line.
     */
    public static String scrub(String text) {
        return Patterns.SPACES.matcher(scrubLines(text)).replaceAll(" ").trim();
    }

    /**
     * Replaces links with [link], then bearer values while keeping their first two groups, then
     * key-like strings with [id]. null becomes an empty string, so callers can pass missing values
     * straight in.
     */
    public static String scrubLines(String text) {
        if (text == null) {
            return "";
        }
        String safe = Patterns.LINK.matcher(text).replaceAll("[link]");
        safe = Patterns.BEARER.matcher(safe).replaceAll("$1$2[hidden]");
        return Patterns.KEYLIKE.matcher(safe).replaceAll("[id]");
    }

    /**
     * Adds a timestamped, scrubbed entry to the list named by line in the diagnostics preferences.
     * read() later fetches the plays and errors lists from there for the report.
     */
    public static synchronized void push(NativePlaybackActivity session, String line, String area) {
        try {
            SharedPreferences prefs = session.getSharedPreferences("dalnevia_diagnostics", Context.MODE_PRIVATE);
            pushEntry(prefs, line, new java.text.SimpleDateFormat("MMM d HH:mm", Locale.US).format(new java.util.Date()) + " " + scrub(area));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A stored value that isn't a JSON array counts as empty. With five entries already stored,
     * the new one goes first and the oldest drops.
     */
    public static void pushEntry(SharedPreferences prefs, String key, String value) {
        JSONArray current;
        try {
            current = new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception bad) {
            current = new JSONArray();
        }
        // Newest first, five kept.
        JSONArray updated = new JSONArray().put(value);
        for (int i = 0; i < current.length() && updated.length() < 5; i++) {
            updated.put(current.optString(i));
        }
        prefs.edit().putString(key, updated.toString()).apply();
    }

    /**
     * Missing or unreadable lists come back empty, so text can loop over the result without
     * checking it.
     */
    public static JSONArray read(DalneviaApp app, String key) {
        try {
            return new JSONArray(app.getSharedPreferences("dalnevia_diagnostics", Context.MODE_PRIVATE).getString(key, "[]"));
        } catch (Exception bad) {
            return new JSONArray();
        }
    }

    /**
     * Lists the titles for one profile, walked in the reverse of Recent.titles' order under
     * Recent's lock. profile must not be null, since equals is called on it.
     */
    public static JSONObject recent(String profile) {
        JSONArray items = new JSONArray();
        synchronized (Recent.class) {
            var each = Recent.titles.descendingIterator();
            while (each.hasNext()) {
                JSONObject one = each.next();
                if (profile.equals(one.optString("profile"))) {
                    items.put(Recent.of("id", one.optString("id"), "title", one.optString("title")));
                }
            }
        }
        return Telemetry.of("items", items);
    }

    /**
     * Collects device facts for the report. Memory and display readings each sit in their own try,
     * so a failure in one leaves the other keys in place. A JSON failure ends the collection with
     * whatever was put so far.
     */
    public static JSONObject tv(Context context) {
        JSONObject self = new JSONObject();
        try {
            self.put("make", android.os.Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("android", android.os.Build.VERSION.RELEASE)
                    .put("api", android.os.Build.VERSION.SDK_INT)
                    .put("abi", android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "")
                    .put("webview", Net.webView(context))
                    .put("cores", Runtime.getRuntime().availableProcessors())
                    .put("appLimitMb", Runtime.getRuntime().maxMemory() >> 20)
                    .put("language", Locale.getDefault().toLanguageTag())
                    .put("form", of(context))
                    .put("ui", of(context));
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memory);
                // Total memory is rounded to tenths of a GB, so 3,900,000,000 bytes gives 39 after
                // dividing by 1e8, then 3.9.
                self.put("memoryGb", Math.round(memory.totalMem / 1e8) / 10.0)
                        .put("lowRam", manager.isLowRamDevice());
            } catch (RuntimeException ignored) {
            }
            try {
                WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windows.getDefaultDisplay();
                Display.Mode current = display.getMode();
                // Rates offered at the current resolution.
                TreeSet<String> rates = new TreeSet<>(java.util.Comparator.comparingDouble(
                        value -> -Double.parseDouble(value)));
                // Only modes at the current height are kept. They are sorted high to low by value,
                // and strings of equal value count once. Formatting turns 59.940 into 59.94 and
                // 60.000 into 60.
                for (Display.Mode mode : display.getSupportedModes()) {
                    if (mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                        rates.add(String.format(Locale.US, "%.3f", mode.getRefreshRate())
                                .replaceAll("\\.?0+$", ""));
                    }
                }
                StringBuilder hdr = new StringBuilder();
                // Types beyond the four named ones print as type followed by the number; no types
                // gives none.
                for (int type : display.getHdrCapabilities().getSupportedHdrTypes()) {
                    hdr.append(hdr.length() > 0 ? "/" : "")
                            .append(type == 1 ? "DV" : type == 2 ? "HDR10" : type == 3 ? "HLG"
                                    : type == 4 ? "HDR10+" : "type" + type);
                }
                self.put("display", current.getPhysicalWidth() + "x" + current.getPhysicalHeight()
                                + "@" + String.format(Locale.US, "%.3f", current.getRefreshRate())
                                .replaceAll("\\.?0+$", ""))
                        .put("rates", String.join("/", rates))
                        .put("hdr", hdr.length() > 0 ? hdr.toString() : "none");
            } catch (RuntimeException ignored) {
            }
            DeviceCapabilities capabilities = new DeviceCapabilities(context);
            self.put("decoders", capabilities.summary().replace(" \u00b7 ", " / ")
                    + (capabilities.vp9Profile2 ? " / VP9" : ""))
                    .put("passthrough", passthrough(context));
            self.put("network", network(context));
            CatalogClient prefs = new CatalogClient(context);
            // Only the first comma-separated field of line_mbps counts. A reading of zero or less
            // leaves both line keys out.
            double line = CatalogClient.reading(prefs.getString("line_mbps", "0").split(",")[0]);
            if (line > 0) {
                self.put("lineMbps", Math.round(line))
                        .put("lineSteady", prefs.getBoolean("line_steady", true));
            }
            var learned = prefs.decodeLimits();
            if (!learned.isEmpty()) {
                self.put("decodeLimits", new JSONObject(learned));
            }
            // Entries from Qr.about are added last, so a key they share with one above replaces
            // that value.
            for (var entry : Qr.about(context).entrySet()) {
                self.put(entry.getKey(), entry.getValue());
            }
            if (testMachine(context)) {
                self.put("test", true);
            }
        } catch (JSONException ignored) {
        }
        return self;
    }

    /**
     * Sums file lengths under path recursively. A folder that can't be listed adds 0.
     */
    public static long size(File path) {
        if (path.isFile()) {
            return path.length();
        }
        File[] children = path.listFiles();
        long total = 0;
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /**
     * Lists the compressed formats the audio output accepts, followed by its max channel count,
     * for example AC3 EAC3 (8ch), or PCM only (2ch) when there are none. A runtime error gives
     * unknown.
     */
    public static String passthrough(Context context) {
        try {
            AudioCapabilities surround = AudioCapabilities.getCapabilities(context);
            StringBuilder names = new StringBuilder();
            if (surround.supportsEncoding(AudioFormat.ENCODING_AC3)) {
                names.append("AC3 ");
            }
            if (surround.supportsEncoding(AudioFormat.ENCODING_E_AC3)) {
                names.append("EAC3 ");
            }
            if (surround.supportsEncoding(AudioFormat.ENCODING_E_AC3_JOC)) {
                names.append("Atmos ");
            }
            if (surround.supportsEncoding(AudioFormat.ENCODING_DTS)) {
                names.append("DTS ");
            }
            if (surround.supportsEncoding(AudioFormat.ENCODING_DOLBY_TRUEHD)) {
                names.append("TrueHD ");
            }
            return names.length() > 0 ? names.toString().trim() + " (" + surround.getMaxChannelCount() + "ch)"
                    : "PCM only (" + surround.getMaxChannelCount() + "ch)";
        } catch (RuntimeException rejected) {
            return "unknown";
        }
    }

    /**
     * Posts the last report built by make. 200 or 409 count as delivered, and 400 or 413 throw so
     * the user hears it was refused. Any other result keeps the body in the no-backup folder for
     * sendHeld. It throws IllegalStateException when nothing was made. It returns the code,
     * whether the report was held, busy for a failure with a non-zero status, and whether an older
     * held report was overwritten.
     */
    public static JSONObject send() throws IOException {
        String[] sent;
        String url;
        boolean splitIt;
        int status;
        boolean done;
        boolean replaced;
        // One send or retry at a time, so a report is never posted twice.
        synchronized (HELD) {
            sent = made;
            if (sent == null) {
                throw new IllegalStateException("There\u2019s no report to send. Please start again.");
            }
            String base = Control.statsUrl();
            // A null stats base falls back to the built-in address.
            status = Telemetry.post((base == null ? "https://stats.example/t/" : base).concat("report"), sent[0]);
            done = status == HttpURLConnection.HTTP_OK
                    || status == HttpURLConnection.HTTP_CONFLICT;
            splitIt = !done;
            boolean rejected = status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
            replaced = false;
            if (rejected) {
                throw new IOException("The server turned the report away. Try again in a moment.");
            }
            if (splitIt) {
                // Kept on the device to be sent later, over any report held before.
                File pin = new File(DalneviaApp.context.getNoBackupFilesDir(), "report-held.json");
                // replaced records that an earlier held report is being overwritten by this one.
                replaced = pin.exists();
                if (!KeptFile.write(
                        new File(DalneviaApp.context.getNoBackupFilesDir(), "report-held.json"), sent[0])) {
                    throw new IOException("The report couldn\u2019t reach the server, and it couldn\u2019t be kept here either. Try again in a moment.");
                }
                // noneHeld is cleared so that sendHeld looks at the file again.
                noneHeld = false;
                misses = 0;
                // misses was set to 0 just above, so a status of 0 here takes the first step of
                // 60,000 ms and leaves misses at 1. Any other status waits a flat 15 minutes.
                nextTry = SystemClock.uptimeMillis()
                        + (status != 0
                                ? 15 * 60_000L
                                : NEXT_TRY_MS[Math.min(misses++, NEXT_TRY_MS.length - 1)]);
            }
            // made and the check run are cleared whether the report was sent or held, since either
            // way it has left made.
            synchronized (Recs.class) {
                // Cleared only if no newer report was made in the meantime.
                if (made == sent) {
                    made = null;
                    check = null;
                }
            }
            url = splitIt ? "diagnostics.held" : "diagnostics.sent";
        }
        // The count, the note and the reply are handled outside HELD, after the post has settled.
        String code = sent[1];
        Telemetry.count(url);
        Recent.note("report", !splitIt ? "sent" : "kept");
        return Telemetry.of("code", code, "held", splitIt,
                "busy", !done && status != 0,
                "replaced", replaced);
    }

    /**
     * Retries the held report once its wait has passed and a network is known. Success or a
     * refusal (400 or 413) deletes the file, while other failures push nextTry further out. Only
     * success tells delivered, with the code read from the file, and that call is made outside
     * HELD.
     */
    public static void sendHeld() {
        DalneviaApp app = DalneviaApp.context;
        if (noneHeld || app == null) {
            return;
        }
        // One send or retry at a time, so a held report is never posted twice.
        String spoken;
        synchronized (HELD) {
            File pin = new File(app.getNoBackupFilesDir(), "report-held.json");
            if (!pin.exists()) {
                noneHeld = true;
                return;
            }
            // Held reports older than a week are dropped.
            if (System.currentTimeMillis() - pin.lastModified()
                    > 604_800_000L) {
                // Age counts from the file's last write, which is when send last kept a report.
                pin.delete();
                noneHeld = true;
                Recent.note("report", "kept too long, dropped");
                return;
            }
            // Returns quietly before the wait is over or while no network is known, and the file
            // stays for a later call.
            if (SystemClock.uptimeMillis() < nextTry || "unknown".equals(network(app))) {
                return;
            }
            String json;
            try {
                json = KeptFile.read(pin);
            } catch (IOException kept) {
                return;
            }
            String base = Control.statsUrl();
            int status = Telemetry.post((base == null ? "https://stats.example/t/" : base).concat("report"), json);
            boolean gone = status == HttpURLConnection.HTTP_OK
                    || status == HttpURLConnection.HTTP_CONFLICT;
            // A refused report is dropped, not retried.
            if (!gone && status != HttpURLConnection.HTTP_BAD_REQUEST
                    && status != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                // With status 0, misses of 0, 1 and 2 give waits of 1, 5 and 15 minutes, and from
                // 3 on an hour. A non-zero failing status waits a flat 15 minutes.
                nextTry = SystemClock.uptimeMillis()
                        + (status != 0
                                ? 15 * 60_000L
                                : NEXT_TRY_MS[Math.min(misses++, NEXT_TRY_MS.length - 1)]);
                return;
            }
            pin.delete();
            noneHeld = true;
            // A refused report is already deleted by this point and returns without telling
            // delivered.
            if (status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                return;
            }
            try {
                // A file whose JSON can't be parsed is already deleted by now, and delivered is
                // not told.
                spoken = new JSONObject(json).optString("code");
            } catch (Exception ignored) {
                return;
            }
        }
        Recent.note("report", "sent");
        Consumer<String> to = delivered;
        if (to != null) {
            to.accept(spoken);
        }
    }

    // Appends under the owning object's lock.
    public static void add(JSONObject owner, JSONArray list, String value) {
        // Locking on owner lets writers of its lists agree with readers that copy owner under the
        // same lock, as make does with the results.
        synchronized (owner) {
            list.put(value);
        }
    }

    // Up to twenty titles like the given one, not yet seen, of the asked kind.
    public static ArrayList<String> because(String id, HashMap<String, List<String>> similar,
                                            HashMap<String, Title> titles, HashSet<String> seen,
                                            String kind) {
        ArrayList<String> picks = new ArrayList<>();
        // Counts picks per franchise for this call only, so limits don't carry over between calls.
        HashMap<String, Integer> perFranchise = new HashMap<>();
        List<String> near = similar.get(id);
        if (near == null) {
            return picks;
        }
        // Walks near in its given order, so the first qualifying titles win. The size check comes
        // before the tests, so the loop stops once 20 are picked.
        for (String other : near) {
            Title title = titles.get(other);
            if (picks.size() >= 20) {
                break;
            }
            // kind means series for ids starting with series: and movie otherwise, and null
            // accepts both. Titles rated above 0 and below 6 are skipped, while unrated ones pass.
            // take runs last, so only titles that pass every other test count toward a franchise.
            if (title != null && !seen.contains(other) && !other.equals(id)
                    && (kind == null || kind.equals(title.id.startsWith("series:") ? "series" : "movie"))
                    && !tooLow(title.rating, 1) && take(other, titles, perFranchise)) {
                picks.add(other);
            }
        }
        return picks;
    }

    // At most two titles from one franchise.
    public static boolean take(String id, HashMap<String, Title> titles,
                               HashMap<String, Integer> perFranchise) {
        // titles must hold id, since franchise is read straight off it. An empty franchise is
        // never limited. After two picks keyed long road, a third returns false without raising
        // the count.
        String franchise = titles.get(id).franchise;
        if (franchise.isEmpty()) {
            return true;
        }
        if (perFranchise.getOrDefault(franchise, 0) >= 2) {
            return false;
        }
        perFranchise.merge(franchise, 1, Integer::sum);
        return true;
    }

    /**
     * A rating of 0 counts as unrated and passes. At level 2 or above nothing is too low. At level
     * 1, 5.5 is too low and 6.0 is not.
     */
    public static boolean tooLow(double rating, int level) {
        return rating > 0.0 && rating < 6.0 && level < 2;
    }

    // The standard frame rate the timestamps match, or -1 when none does.
    public static float measure(ArrayList<Long> times) {
        int size = times.size();
        float rate = -1.0F;
        if (size < 24) {
            return -1.0F;
        }
        // Fewer than 24 stamps, a span that doesn't rise, or a median gap of zero or less all give
        // -1.
        int gaps = size - 1;
        long span = times.get(gaps) - times.get(0);
        if (span <= 0L) {
            return -1.0F;
        }
        // Sorting the gaps and taking the middle one means a few dropped or doubled frames don't
        // skew the result the way a mean would.
        long[] steps = new long[gaps];
        for (int i = 1; i < size; i++) {
            steps[i - 1] = times.get(i) - times.get(i - 1);
        }
        Arrays.sort(steps);
        long median = steps[gaps / 2];
        if (median <= 0L) {
            return -1.0F;
        }
        double whole = span;
        // frames counts median-sized gaps across the span, and 1E06 turns a count per microsecond
        // into per second. Example: 25 stamps 41,708 apart span 1,000,992, which gives 24 frames.
        // That measures 23.976, which matches the 23.976 standard.
        long frames = Math.round(whole / median);
        if (frames >= 1L) {
            float measured = (float) (frames * 1E06 / whole);
            // The tolerance is 0.25% of the standard, so at 60 it is about ±0.15 fps. Because best
            // shrinks with each match, a measurement within range of both 59.94 and 60 goes to the
            // nearer one.
            double best = 0.0025;
            for (float standard : STANDARD) {
                double off = Math.abs(measured - standard) / standard;
                if (off < best) {
                    rate = standard;
                    best = off;
                }
            }
        }
        return rate;
    }

    // How many times base fits into rate, when it does so evenly; else 0.
    public static int multiple(float rate, float base) {
        int times = 0;
        if (!(rate <= 0.0F) && !(base <= 0.0F)) {
            double ratio = (double) rate / base;
            long round = Math.round(ratio);
            if (round >= 1L) {
                double nearest = round;
                // The allowed error is 0.04% of the multiple. 59.94 over 29.97 gives exactly 2.
                // 59.94 over 30 gives 1.998, 0.002 off against 0.0008 allowed, so the answer is 0.
                // 60 over 23.976 rounds to 3 but is 0.4975 off, so it is also 0.
                if (Math.abs(ratio - nearest) <= nearest * 0.0004) {
                    times = (int) round;
                }
            }
        }
        return times;
    }

    // The top frames of the main thread from an ANR trace, innermost first.
    public static String frozenAt(ApplicationExitInfo info) {
        try (InputStream trace = info.getTraceInputStream()) {
            if (trace == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(trace,
                    StandardCharsets.UTF_8));
            StringBuilder frames = new StringBuilder();
            int read = 0;
            boolean inMain = false;
            int taken = 0;
            String line;
            // Reads at most 50,000 lines. It skips ahead to the thread whose header starts with
            // main in quotes, and stops at a blank line or the next thread header.
            while ((line = reader.readLine()) != null && read++ < 50000) {
                if (!inMain) {
                    inMain = line.startsWith("\"main\"");
                    continue;
                }
                if (line.isEmpty() || line.startsWith("\"")) {
                    break;
                }
                String frame = line.trim();
                if (!frame.startsWith("at ")) {
                    continue;
                }
                // A frame such as at com.x.Foo.bar(Foo.java:12) becomes com.x.Foo.bar. Frames are
                // joined with <, up to six, and the result is cut to 400 characters. A missing
                // trace or any error gives an empty string.
                frame = frame.substring(3);
                int paren = frame.indexOf('(');
                if (paren > 0) {
                    frame = frame.substring(0, paren);
                }
                frames.append(frames.length() == 0 ? "" : " < ");
                frames.append(frame);
                if (++taken >= 6) {
                    break;
                }
            }
            return frames.length() > 400 ? frames.substring(0, 400) : frames.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A candidate title with its id, rating, people and genres, plus a franchise key derived from
     * its name that take() limits picks by.
     */
    public static final class Title {
        public final HashSet<String> genres = new HashSet<>();
        public final HashSet<String> cast = new HashSet<>();
        public final HashSet<String> directors = new HashSet<>();
        public final String id;
        public final double rating;
        /**
         * Not final, so it can be changed after construction. take reads it and treats an empty
         * value as no franchise.
         */
        public String franchise;

        public Title(String id, String name, double rating) {
            this.id = id;
            this.rating = rating;
            // The name's first words, without article or numbering.
            String p = (name == null ? "" : name).toLowerCase(java.util.Locale.US)
                    .split(":| - | part ")[0]
                    .replaceAll("^(the|a|an) ", "");
            p = p.replaceAll("[^a-z0-9 ]", "").trim();
            String[] w = p.split(" +");
            // Names of up to two words lose a trailing number or roman numeral, while longer names
            // keep their first two words. The Long Road 2 becomes long road, Star Run: Origins
            // becomes star run, and Wave II becomes wave. A name with nothing left gives an empty
            // franchise.
            franchise = w.length <= 2 ? p.replaceAll(" (\\d+|ii|iii|iv|v|vi)$", "")
                    : w[0] + " " + w[1];
        }
    }

    /**
     * A value tied to an id at a moment in time, whose weight fades with age.
     */
    public static final class Signal {
        public final String id;
        public final double value;
        public final long at;
        public final boolean quiet;

        public Signal(String id, double value, long at, boolean quiet) {
            this.id = id; this.value = value; this.at = at; this.quiet = quiet;
        }

        // Halves every 180 days.
        public final double weight(long now) {
            // Six 30-day months in ms, which is 15,552,000,000. A value of 8 seen 360 days ago
            // weighs 2. An at in the future counts as now, so the weight is never larger than the
            // value.
            double halfLifeMs = 6 * 30.0 * 24 * 60 * 60 * 1000;
            return value * Math.pow(0.5, Math.max(0, now - at) / halfLifeMs);
        }
    }
}
