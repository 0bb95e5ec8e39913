/*
 * Collects app telemetry as JSON counters, timing buckets and short capped lists of trouble, keeps
 * them in a shared-preferences file, and sends them two ways: single live events batched to the
 * stats URL, and a pulse report that carries every stored aggregate. Callers hand work to run(),
 * which queues it on the single-thread saver executor behind load(), so the static state is filled
 * before use and is changed from that one thread. Network posts run on the separate sender
 * executor so a slow request never blocks recording. Changes only mark the state dirty; later()
 * arranges one write() about 30 seconds on.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Telemetry {
    /**
     * Web set most recently reported as on by web(); stamp() copies it onto every event as webSet,
     * and it is cleared only when that same set turns bad.
     */
    public static volatile String activeWebSet;
    /**
     * Null until set elsewhere; while it is null on() is false, so run() drops tasks rather than
     * queueing them and report() returns an empty object.
     */
    public static volatile Context appContext;
    /**
     * Time and outcome of the last catalog event sent; CatalogEvent compares against them, and a
     * null catalogOk means none has been sent yet.
     */
    public static long catalogAt;
    public static Boolean catalogOk;
    /**
     * Counter totals by key, capped at 600 keys in bump(); null until load() runs, and load() uses
     * that null to load only once.
     */
    public static JSONObject counts;
    public static JSONArray crashes;
    public static JSONArray diagnosticEvents;
    /**
     * Set by later() and cleared by write() just before it commits, so a change made during a
     * commit waits for the next write.
     */
    public static boolean dirty;
    public static JSONObject errors;
    /**
     * Wall time of the last hello event; EventJob skips a second hello that comes within ten
     * seconds of it while the app is already in use.
     */
    public static long helloAt;
    public static JSONArray holidayRuns;
    public static boolean inUse;
    /**
     * Wall time used as now by sendIndexes(), so only outcomes seen in the 30 minutes before it
     * are rolled up.
     */
    public static long indexesAt;
    public static boolean indexesSoon;
    /**
     * Elapsed-realtime start of the current 24-hour send window; zero until the first live send.
     */
    public static long liveDay;
    /**
     * Elapsed-realtime time before which flushLive() does not send, set by LiveJob after a failed
     * delivery and zeroed after a good one.
     */
    public static long liveHoldUntil;
    /**
     * Elapsed-realtime time of the last live send, used by live() to keep flushes at least five
     * seconds apart.
     */
    public static long liveLast;
    /**
     * Live batches sent in the current window; at 3000, further batches are dropped until the
     * window restarts.
     */
    public static int liveSends;
    /**
     * True while a flushLive() is scheduled, so many events in a row share one flush.
     */
    public static boolean liveSoon;
    /**
     * What the marker file last recorded, so mark() rewrites it only when playback opens or
     * closes.
     */
    public static boolean markedPlaying;
    /**
     * True from the moment a pulse is handed to the sender until PulseDone runs, so sendIfDue
     * never starts two at once.
     */
    public static boolean pulseGoing;
    /**
     * Failed pulses in a row, which choose the retry wait in PulseDone; pulseRetryAt is the
     * elapsed-realtime time before which sendIfDue won't try again.
     */
    public static int pulseMisses;
    public static long pulseRetryAt;
    /**
     * UTC day number (wall ms divided by 86400000) and the holiday runs kept on it; TelemetryJob
     * allows 12 per day.
     */
    public static long runsDay;
    public static int runsKept;
    /**
     * True while a write() is scheduled, so later() never schedules a second.
     */
    public static boolean saving;
    /**
     * Refreshed before each pulse; when true, stamp() marks every event with test true.
     */
    public static volatile boolean testDevice;
    /**
     * Repeating 60-second task started by the first hello; ticking keeps it from being started
     * twice.
     */
    public static ScheduledFuture<?> tickTask;
    public static boolean ticking;
    /**
     * Per-key timing buckets, filled by EventJob kind 2 and capped at 600 keys.
     */
    public static JSONObject times;
    /**
     * Newest 20 failed, retrying or installFailed update events, kept for the next pulse.
     */
    public static JSONArray updateFailures;

    /** Upper bounds, in seconds, of the timing buckets. */
    public static final double[] EDGES = {0.5, 1, 2, 3, 5, 8, 13, 20, 30};
    public static final Pattern SSL_SESSION = Pattern.compile("ssl=0x[0-9a-f]+");
    /**
     * Guards the crashNotes preference between CrashHandler, which adds a note, and load(), which
     * moves the notes into crashes and removes them.
     */
    public static final Object notesLock = new Object();

    /** Session correlation stamped onto each event. */
    public static final TelemetryContext eventContext = new TelemetryContext();

    /**
     * Single thread that owns the counters and lists: run() tasks, scheduled writes, flushes and
     * index roll-ups all run here in order.
     */
    public static final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(DalneviaApp.quiet("dalnevia-stats"));
    /**
     * Single thread for network work, pulses and live batches, so uploads go out one at a time and
     * never hold up the saver.
     */
    public static final ExecutorService sender = Executors.newSingleThreadExecutor(DalneviaApp.quiet("dalnevia-send"));
    /**
     * Lock for id(), so two threads asking at once cannot each create and store a different id.
     */
    public static final Object ID = new Object();
    /** Latest outcome per index, when it was seen, and whether it last failed. */
    public static final HashMap<String, JSONObject> indexNow = new HashMap<>();
    public static final HashMap<String, Long> indexWhen = new HashMap<>();
    public static final HashMap<String, Boolean> indexBad = new HashMap<>();
    /**
     * Last reported state per service name, and the time a service event was last sent for it;
     * used only by ResultEvent.
     */
    public static final HashMap<String, String> serviceNow = new HashMap<>();
    public static final HashMap<String, Long> serviceAt = new HashMap<>();
    /**
     * Matches runs of characters other than letters, digits, underscore, dot, colon and hyphen;
     * name() removes them.
     */
    public static final Pattern NOT_WORD = Pattern.compile("[^A-Za-z0-9_.:-]+");
    /**
     * Events waiting to be sent, at most 120; replaced rather than cleared when a batch goes out.
     */
    public static JSONArray liveQueue = new JSONArray();
    /**
     * Hold applied after the next failed send; LiveJob doubles it up to ten minutes and resets it
     * to 30 seconds after any delivered or rejected batch.
     */
    public static long liveRetryMs = 30000L;

    /** Sends the queued live events, unless held back after a failed send or over the daily cap. */
    public static void flushLive() {
        // Elapsed realtime is used so holds and the daily window are not moved by changes to the
        // wall clock.
        long now = SystemClock.elapsedRealtime();
        // Cleared first so the next live() can schedule a new flush; it is set again below when
        // the hold has not yet ended.
        liveSoon = false;
        String url = Control.statsUrl();
        if (url == null) {
            // Without a stats URL, queued events are discarded, not kept for later.
            liveQueue = new JSONArray();
        } else if (liveQueue.length() != 0) {
            if (now < liveHoldUntil) {
                liveSoon = true;
                saver.schedule(Telemetry::flushLive, liveHoldUntil - now, TimeUnit.MILLISECONDS);
            } else {
                // The window starts with the first send and restarts 24 hours of elapsed time
                // later, not at midnight.
                if (liveDay == 0L || now - liveDay > 86400000L) {
                    liveDay = now;
                    liveSends = 0;
                }
                // The cap counts batches, not events; once it is reached, the whole queue is
                // thrown away.
                if (liveSends >= 3000) {
                    liveQueue = new JSONArray();
                } else {
                    liveSends++;
                    liveLast = now;
                    // The queue is swapped for an empty one before the handoff, so events added
                    // while the batch is in flight go into the new queue and the batch belongs to
                    // the sender task alone.
                    JSONArray batch = liveQueue;
                    liveQueue = new JSONArray();
                    sender.execute(new SyncWork(10, batch, url));
                }
            }
        }
    }

    /**
     * Zero amounts are skipped; any other amount, negative included, is added by bump() on the
     * saver thread.
     */
    public static void add(long amount, String key) {
        if (amount != 0L) {
            run(new EventJob(0, amount, key));
        }
    }

    /**
     * Adds amount to the counter for key and, for update keys, also sends an update event for the
     * step the key names. For example update.downloadedFromMirror gives downloaded,
     * update.verifyFailed gives failed, and update.install.begin gives install (the text before
     * the first dot), while update.check, update.downloadFailedAt.* and update.permission.* send
     * no event.
     */
    public static void bump(long amount, String key) {
        String step = null;
        if (key.startsWith("update.") && !key.equals("update.check")) {
            String rest = key.substring(7);
            if (rest.startsWith("downloadedFrom")) {
                step = "downloaded";
            } else if (!rest.startsWith("downloadFailedAt.")) {
                if (rest.contains("Failed") || rest.endsWith(".failed")) {
                    step = "failed";
                } else if (rest.equals("confirm")) {
                    step = "installing";
                } else if (rest.equals("permission")) {
                    step = "permission";
                } else if (!rest.startsWith("permission.")) {
                    if (rest.startsWith("arrived")) {
                        step = "arrived";
                    } else {
                        int dot = rest.indexOf('.');
                        step = name(24, dot >= 0 ? rest.substring(0, dot) : rest);
                    }
                }
            }
        }
        if (step != null) {
            JSONObject event = of("type", "update", "at", System.currentTimeMillis(), "step", step);
            if (step.equals("arrived")) {
                // For an arrived step, the text after the last to in the key becomes the target,
                // cleaned and cut to 12 characters.
                put(event, "to", name(12, key.substring(key.lastIndexOf("to") + 2)));
            }
            live(event);
        }
        // New keys stop being added at 600 keys while existing keys keep counting; the live event
        // above is still sent for a dropped key.
        if (!counts.has(key) && counts.length() >= 600) {
            return;
        }
        // optLong gives 0 for a key not yet present, so the first bump stores amount itself.
        put(counts, key, counts.optLong(key) + amount);
        later();
    }

    /**
     * Deep copy by round trip through text, so the result shares nothing with the live array; an
     * unparseable array yields an empty one.
     */
    public static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void count(String key) {
        add(1L, key);
    }

    /**
     * Copies each entry into object, turning List values into JSON arrays; keys must be Strings,
     * and values the JSON library rejects are dropped by put().
     */
    public static void details(JSONObject object, Map map) {
        for (Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Object value = entry.getValue();
            put(object, (String) entry.getKey(), value instanceof List ? new JSONArray((List) value) : value);
        }
    }

    /**
     * One editor holding every stored aggregate, so a single commit writes them together; the id,
     * since, sent, pulses and crashTold values are left as they are.
     */
    public static SharedPreferences.Editor editAll() {
        return sp().edit().putString("counts", counts.toString()).putString("times", times.toString())
                .putString("errors", errors.toString()).putString("diagnosticEvents", diagnosticEvents.toString())
                .putString("updateFailures", updateFailures.toString()).putString("crashes", crashes.toString())
                .putString("holidayRuns", holidayRuns.toString()).putLong("runsDay", runsDay)
                .putInt("runsKept", runsKept);
    }

    /**
     * Queued on the saver thread like every other recording call; nothing is recorded before
     * appContext is set.
     */
    public static void error(String where, String message) {
        run(new SyncWork(9, message, where));
    }

    /**
     * The details map is copied on the calling thread, so later changes by the caller don't reach
     * the queued event; map must not be null.
     */
    public static void failure(String phase, String why, String service, String source, Map map) {
        long now = System.currentTimeMillis();
        HashMap copy = new HashMap<>(map);
        run(new FailureEvent(why, phase, now, service, source, copy));
    }

    /**
     * Text of the throwable cut to 300 characters plus an ellipsis; a null throwable gives the
     * text null.
     */
    public static String head(Throwable error) {
        String text = String.valueOf(error);
        return text.length() > 300 ? text.substring(0, 300) + "\u2026" : text;
    }

    /**
     * Returns the install's random id, creating it on first call: 8 random bytes written as 16
     * lowercase hex digits and kept under id in the stats preferences.
     */
    public static String id() {
        String id;
        synchronized (ID) {
            id = sp().getString("id", "");
            if (id.isEmpty()) {
                byte[] bytes = new byte[8];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    // The mask keeps only the high nibble, so a negative byte works too: byte -1
                    // gives f then f.
                    hex.append(Character.forDigit(b >> 4 & 0xf, 16));
                    hex.append(Character.forDigit(b & 0xf, 16));
                }
                id = hex.toString();
                // apply() updates the in-memory preferences at once, so any later call sees the
                // stored id even before the disk write ends.
                sp().edit().putString("id", id).apply();
            }
        }
        return id;
    }

    /** Marks the stats dirty and writes them out within 30 seconds. */
    public static void later() {
        dirty = true;
        // Only one write is ever pending; changes made before it runs ride on it because dirty
        // stays set.
        if (saving) {
            return;
        }
        saving = true;
        saver.schedule(Telemetry::write, 30L, TimeUnit.SECONDS);
    }

    /**
     * Parses the array stored under key; a missing or malformed value gives an empty array.
     */
    public static JSONArray list(SharedPreferences preferences, String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Stamps the event, keeps a local copy when it signals trouble, and queues it for the next
     * live flush.
     */
    public static void live(JSONObject event) {
        stamp(event);
        boolean keep;
        switch (event.optString("type")) {
            case "failure":
            case "recovery":
            case "source_skip":
            case "crash":
            case "nothing":
                keep = true;
                break;
            case "play":
                // A play is trouble only when it needed a fallback or recovered; a catalog only
                // when ok is false, a missing ok counting as success.
                keep = event.optInt("fallbacks") > 0 || event.optBoolean("recovered");
                break;
            case "catalog":
                keep = !event.optBoolean("ok", true);
                break;
            case "startup_sound": {
                String outcome = event.optString("outcome");
                keep = outcome.equals("media-error") || outcome.startsWith("prepare-error")
                        || outcome.startsWith("start-error");
                break;
            }
            case "service":
                keep = !"ok".equals(event.optString("state"));
                break;
            default:
                keep = false;
                break;
        }
        // Trouble is also kept locally for the next pulse.
        if (keep) {
            // A copy made from the text is kept, so later edits to the queued event don't change
            // the stored one; the list keeps the newest 20, newest first.
            diagnosticEvents = prepend(diagnosticEvents, obj(event.toString()), 20);
            later();
        }
        // With no stats URL, the event is still kept locally above but never queued.
        if (Control.statsUrl() == null) {
            return;
        }
        // At 120 queued events, the oldest is dropped to make room.
        if (liveQueue.length() >= 120) {
            liveQueue.remove(0);
        }
        liveQueue.put(event);
        // A flush is already scheduled and will take this event with the rest.
        if (liveSoon) {
            return;
        }
        liveSoon = true;
        long now = SystemClock.elapsedRealtime();
        // The flush waits at least five seconds, at least until five seconds past the last send,
        // and until any hold ends. Example: last send at 100000, now 102000 and a hold ending at
        // 160000 give max(5000, 3000, 58000) = 58000 ms.
        long delay = Math.max(Math.max(5000L, liveLast + 5000L - now), liveHoldUntil - now);
        saver.schedule(Telemetry::flushLive, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Fills the static state from the stats preferences the first time it runs; later calls return
     * at once.
     */
    public static void load() {
        if (counts != null) {
            return;
        }
        SharedPreferences preferences = sp();
        counts = obj(preferences.getString("counts", "{}"));
        times = obj(preferences.getString("times", "{}"));
        errors = obj(preferences.getString("errors", "{}"));
        crashes = list(preferences, "crashes");
        holidayRuns = list(preferences, "holidayRuns");
        updateFailures = list(preferences, "updateFailures");
        diagnosticEvents = list(preferences, "diagnosticEvents");
        runsDay = preferences.getLong("runsDay", 0L);
        runsKept = preferences.getInt("runsKept", 0);
        // since marks when stats began on this install; report() uses it as the start of the
        // period and to filter exit records.
        if (preferences.getLong("since", 0L) == 0L) {
            preferences.edit().putLong("since", System.currentTimeMillis()).commit();
        }
        // Crash notes left by the uncaught-exception handler join the crash list.
        synchronized (notesLock) {
            JSONArray notes = list(preferences, "crashNotes");
            // Notes are kept newest first, so walking them from the end and prepending each keeps
            // that order; crashes keeps the newest five.
            for (int i = notes.length() - 1; i >= 0; i--) {
                crashes = prepend(crashes, notes.optJSONObject(i), 5);
            }
            if (notes.length() > 0) {
                // The merged list and the removal of the notes go in one synchronous commit under
                // the lock, so a note CrashHandler adds cannot be lost between the read and the
                // removal.
                preferences.edit().putString("crashes", crashes.toString()).remove("crashNotes").commit();
            }
        }
    }

    /** Marker file present while in use; holds one byte while playback is open. */
    public static void mark() {
        boolean playing = NativePlaybackActivity.open();
        File file = new File(appContext.getNoBackupFilesDir(), "stats-running");
        // The file is rewritten only when it is missing or playback has opened or closed since the
        // last mark.
        if (file.exists() && playing == markedPlaying) {
            return;
        }
        // Opening the stream empties the file, so when not playing the file exists with no bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (playing) {
                out.write(1);
            }
        } catch (IOException e) {
        }
        markedPlaying = playing;
    }

    /**
     * Per-key growth from before to now, keeping only positive changes; keys found only in before
     * are ignored, and a null before counts as all zeros. Example: now {a:5, b:2} and before {a:3,
     * b:4} give {a:2}.
     */
    public static JSONObject minus(JSONObject now, JSONObject before) {
        JSONObject diff = new JSONObject();
        Iterator<String> keys = now.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            long delta = now.optLong(key) - (before == null ? 0L : before.optLong(key));
            if (delta > 0L) {
                put(diff, key, delta);
            }
        }
        return diff;
    }

    /**
     * Removes the characters NOT_WORD matches and cuts the rest to max characters; null stays
     * null. Example: name(8, hello world!) gives hellowor.
     */
    public static String name(int max, String text) {
        if (text == null) {
            return null;
        }
        String clean = NOT_WORD.matcher(text).replaceAll("");
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /**
     * Returns events whose at is later than the latest at in sent; a null or empty sent lets every
     * event through, and an event with the same at as the latest sent one is left out.
     */
    public static JSONArray newer(JSONArray events, JSONArray sent) {
        long latest = 0L;
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject event = sent.optJSONObject(i);
            if (event != null) {
                latest = Math.max(latest, event.optLong("at"));
            }
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && event.optLong("at") > latest) {
                result.put(event);
            }
        }
        return result;
    }

    public static void nothing(String why, String kind) {
        long now = System.currentTimeMillis();
        run(new ResultEvent(why, now, kind));
    }

    public static JSONObject obj(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Builds an object from key/value pairs, skipping null values. */
    public static JSONObject of(Object... pairs) {
        JSONObject object = new JSONObject();
        // A trailing key with no value is ignored, and keys are turned to text with
        // String.valueOf.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                put(object, String.valueOf(pairs[i]), pairs[i + 1]);
            }
        }
        return object;
    }

    /**
     * True once appContext has been set; every recording call goes through this check.
     */
    public static boolean on() {
        return appContext != null;
    }

    public static void pageError(String message, String where) {
        // where is appended after an @ only when it is non-empty.
        error("page", message + (where != null && !where.isEmpty() ? " @ ".concat(where) : ""));
        if (HolidayPerf.used) {
            HolidayPerf.post(new MetaTasks(7));
        }
    }

    /**
     * Returns the HTTP status, or 0 when the request throws, so callers can treat anything outside
     * 200 to 299 as a failure.
     */
    public static int post(String url, String body) {
        try {
            HashMap headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            return Net.request("POST", url, headers, body.getBytes(StandardCharsets.UTF_8), 20000, 4096).code;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns a new array with first at its head, followed by as many items of array as fit in
     * max; array itself is not changed. Example: max 5 and a full array of five keep first plus
     * that array's first four.
     */
    public static JSONArray prepend(JSONArray array, JSONObject first, int max) {
        JSONArray result = new JSONArray().put(first);
        for (int i = 0; i < array.length() && result.length() < max; i++) {
            result.put(array.opt(i));
        }
        return result;
    }

    /**
     * Errors from the JSON library are swallowed, so a value it rejects is simply left out.
     */
    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void recovery(String state, LinkedHashMap map) {
        long now = System.currentTimeMillis();
        // The map is copied before queueing, so the caller can keep changing its own.
        HashMap copy = new HashMap<>(map);
        run(new RecoveryJob(now, state, copy));
    }

    /**
     * Builds the pulse body: install id, build, report period, device, settings, linked services,
     * library sizes and recent process exits, then the stored aggregates, copied in on the saver
     * thread.
     */
    public static JSONObject report() throws JSONException {
        if (appContext == null) {
            return new JSONObject();
        }
        // Without a stored since, the period starts now, so no earlier exits are counted.
        long since = sp().getLong("since", System.currentTimeMillis());
        JSONObject tv = Recs.tv(appContext);
        JSONObject settings = new CatalogClient(appContext).toJson();
        SyncState state = new SyncState(appContext);
        JSONObject services = new JSONObject();
        ServiceId preferred = state.hasDebrid() ? state.preferredService() : null;
        for (ServiceId service : ServiceId.values()) {
            if (state.hasAccount(service)) {
                String plan = state.accountSummary(service);
                // The expiry part of the summary is cut off so only the plan goes out; a marker at
                // position 0 leaves the text whole.
                int expires = plan.indexOf(" \u00b7 expires");
                JSONObject account = new JSONObject().put("enabled", state.isEnabled(service))
                        .put("preferred", service == preferred);
                if (expires > 0) {
                    plan = plan.substring(0, expires);
                }
                services.put(service.id, account.put("plan", Recs.scrub(plan)));
            }
        }
        Library library = Library.get(appContext);
        JSONObject libraryCounts;
        // Read under the library's own lock so the five sizes come from one consistent state.
        synchronized (library) {
            libraryCounts = new JSONObject().put("profiles", library.profileArray().length())
                    .put("list", library.list().length()).put("collections", library.collections().length())
                    .put("history", library.progressMap().length()).put("searches", library.searches().length());
        }
        JSONObject stops = new JSONObject();
        JSONArray exits = new JSONArray();
        Context app = appContext;
        // Exit records need API level 30 or later; older devices report empty stops and exits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                for (ApplicationExitInfo info : (List<ApplicationExitInfo>) Api30Calls.INSTANCE.exitReasons50(
                        (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE), app.getPackageName())) {
                    // Only exits of this package's main process since the period began are
                    // counted.
                    if (info.getTimestamp() < since || !app.getPackageName().equals(info.getProcessName())) {
                        continue;
                    }
                    String note = info.getDescription() == null ? "" : info.getDescription();
                    String why;
                    // ApplicationExitInfo reason codes become short labels; any code not listed
                    // becomes other.
                    switch (info.getReason()) {
                        case 3:
                            why = "lowMemory";
                            break;
                        case 4:
                            why = "crash";
                            break;
                        case 5:
                            why = "nativeCrash";
                            break;
                        case 6:
                            why = "frozen";
                            break;
                        case 9:
                            why = "tooBusy";
                            break;
                        case 10:
                            // Stops made while installing a package are not counted.
                            if (note.contains("installPackage")) {
                                continue;
                            }
                            // A requested stop whose description mentions remove task becomes
                            // closedFromRecents; the rest become forceStopped.
                            why = note.contains("remove task") ? "closedFromRecents" : "forceStopped";
                            break;
                        case 12:
                            why = "dependencyGone";
                            break;
                        case 14:
                            why = "freezer";
                            break;
                        case 16:
                            why = "updated";
                            break;
                        default:
                            why = "other";
                            break;
                    }
                    // Importance 200 or lower, the foreground and visible levels, adds InUse, as
                    // in crashInUse.
                    if (info.getImportance() <= 200) {
                        why = why + "InUse";
                    }
                    // Every exit is tallied, but details are kept for the first eight only.
                    stops.put(why, stops.optInt(why) + 1);
                    if (exits.length() < 8) {
                        JSONObject exit = of("why", why, "at", info.getTimestamp(), "importance",
                                info.getImportance(), "pssMb", info.getPss() >> 10, "rssMb", info.getRss() >> 10);
                        // The description is sent only for other exits, cut to 80 characters and
                        // scrubbed.
                        if (why.startsWith("other") && !note.isEmpty()) {
                            if (note.length() > 80) {
                                note = note.substring(0, 80);
                            }
                            exit.put("note", Recs.scrub(note));
                        }
                        if (why.startsWith("frozen")) {
                            String where = Recs.frozenAt(info);
                            if (!where.isEmpty()) {
                                exit.put("where", where);
                            }
                        }
                        exits.put(exit);
                    }
                }
            } catch (RuntimeException | JSONException e) {
            }
        }
        // aggregateProvenanceKnown is true only when a positive aggregateOriginBuild is stored.
        JSONObject report = new JSONObject().put("v", 1).put("tv_id", id()).put("app", "2.8.6").put("build", 59)
                .put("aggregateOriginBuild", sp().getInt("aggregateOriginBuild", 0))
                .put("aggregateProvenanceKnown", sp().getInt("aggregateOriginBuild", 0) > 0)
                .put("fromBuild", sp().getInt("fromBuild", 59)).put("from", since).put("control", Control.serial())
                .put("website", Control.live.optLong("website"));
        Object holiday = Ui.active(appContext);
        report.put("holiday", holiday == null ? JSONObject.NULL : holiday).put("tv", tv)
                .put("settings", settings).put("services", services).put("library", libraryCounts)
                .put("stops", stops).put("exits", exits);
        stamp(report);
        // The stored counters are copied in on the stats thread.
        TelemetryJob snapshot = new TelemetryJob(report, 1);
        try {
            // Waits up to ten seconds for the saver thread; because it runs tasks in order, the
            // copy reflects all recording queued before it. A timeout or failure becomes
            // IllegalStateException, and calling this on the saver thread itself would always end
            // in that timeout.
            saver.submit(new Ui.UiLambda1(19, snapshot)).get(10L, TimeUnit.SECONDS);
            return report;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tasks submitted before appContext is set are dropped, not held; RunJob loads the stored
     * state before each task.
     */
    public static void run(Runnable task) {
        if (on()) {
            saver.execute(new RunJob(0, task));
        }
    }

    /** Builds a live event on the saver thread and sends it; an event that fails to build is dropped. */
    public static void run(java.util.concurrent.Callable<JSONObject> event) {
        run(() -> {
            try {
                live(event.call());
            } catch (Exception ignored) {
            }
        });
    }

    /** The start of a live event; stamp() adds the correlation fields when it is sent. */
    public static JSONObject base() {
        return of("at", System.currentTimeMillis());
    }

    /** The report kind that files a holiday run. */
    public static final String HOLIDAY = "holiday";

    /** On the saver thread: a HOLIDAY report is kept as a holiday run, any other goes out live. */
    public static void report(String kind, JSONObject out) {
        if (HOLIDAY.equals(kind)) {
            new TelemetryJob(out, 2).run();
        } else {
            put(out, "type", kind);
            new TelemetryJob(out, 0).run();
        }
    }

    /** On the saver thread: one provider answer of a source lookup. */
    public static void providerResult(String provider, String status, long at, int found, long ms, long bytes) {
        new IndexEvent(provider, status, at, found, ms, bytes).run();
    }

    /** One torrent index request. */
    public static void index(String provider, String status, int rows, long ms, long bytes) {
        long now = System.currentTimeMillis();
        run(new IndexEvent(provider, status, now, rows, ms, bytes));
    }

    /** On the saver thread: a source skipped for the device's decoders. */
    public static void capability(long at, String phase, String service, String provider, HashMap details) {
        new SourceSkipEvent(at, phase, service, provider, details).run();
    }

    /** On the saver thread: playback started. */
    public static void playStarted(String kind, String service, String from, int height, long elapsedMs, long at,
            long foundMs, boolean hdr, boolean byHand, int fallbacks, HashMap details) {
        new PlayEvent(kind, service, from, height, elapsedMs, at, foundMs, hdr, byHand, fallbacks, details).run();
    }

    /** A periodic watch report; the details are copied on the calling thread. */
    public static void watched(String kind, String service, int height, int stalls, long minutes, Map details) {
        long now = System.currentTimeMillis();
        HashMap copy = new HashMap<>(details);
        run(new WatchEvent(now, kind, service, height, stalls, minutes, copy));
    }

    /**
     * Starts a pulse on the sender when one is due: 30 minutes since the last send, a wall clock
     * that went backwards, or early while fewer than three pulses have been sent. It also waits
     * out any retry hold and needs something to report. Example: a last send 20 minutes ago with
     * early true sends only while pulses is below 3.
     */
    public static void sendIfDue(boolean early) {
        String url = Control.statsUrl();
        if (url != null && !pulseGoing) {
            long now = System.currentTimeMillis();
            long sinceSent = now - sp().getLong("sent", 0L);
            if ((sinceSent < 0L || sinceSent >= 1800000L || early && sp().getInt("pulses", 0) < 3)
                    && SystemClock.elapsedRealtime() >= pulseRetryAt && (counts.length() != 0 || times.length() != 0
                    || errors.length() != 0 || crashes.length() != 0 || holidayRuns.length() != 0
                    || updateFailures.length() != 0 || diagnosticEvents.length() != 0)) {
                // Set before handing off so no second pulse starts; PulseDone clears it whether or
                // not the send worked.
                pulseGoing = true;
                sender.execute(new EventJob(1, now, url));
            }
        }
    }

    /**
     * Sends one indexes event summing outcomes from the last 30 minutes. It runs on the saver
     * thread ten seconds after IndexEvent asks, and clears the roll-up so the next one covers only
     * newer requests.
     */
    public static void sendIndexes() {
        indexesAt = System.currentTimeMillis();
        JSONObject indexes = new JSONObject();
        int offline = 0;
        boolean failed = false;
        for (Map.Entry<String, JSONObject> entry : indexNow.entrySet()) {
            Long when = indexWhen.get(entry.getKey());
            // An index with no recorded time, or one last seen over 30 minutes ago, is left out.
            if (when != null && indexesAt - when <= 1800000L) {
                put(indexes, entry.getKey(), entry.getValue());
                String status = entry.getValue().optString("status");
                if (status.equals("network_error") || status.equals("timeout")) {
                    offline++;
                }
                failed |= entry.getValue().has("failed");
            }
        }
        // indexBad is not cleared, so flips between healthy and failing are judged across
        // roll-ups.
        indexNow.clear();
        indexWhen.clear();
        if (indexes.length() == 0) {
            return;
        }
        JSONObject event = of("type", "indexes", "at", indexesAt, "indexes", indexes);
        // Marked offline when at least three indexes, and at least three quarters of those
        // reported, ended in network_error or timeout. Example: 4 of 5 gives 16 >= 15, offline; 3
        // of 5 gives 12 < 15, not offline.
        if (offline >= 3 && offline * 4 >= indexes.length() * 3) {
            put(event, "offline", Boolean.TRUE);
        }
        if (failed) {
            // Stamped before the local copy is made, so the kept copy and the sent event share one
            // eventId.
            stamp(event);
            diagnosticEvents = prepend(diagnosticEvents, obj(event.toString()), 20);
            later();
        }
        live(event);
    }

    public static void service(String name, String state) {
        long now = System.currentTimeMillis();
        run(new ResultEvent(name, state, now));
    }

    /**
     * Mode 0 is private to the app; appContext must be set before this is called.
     */
    public static SharedPreferences sp() {
        return appContext.getSharedPreferences("dalnevia_stats", Context.MODE_PRIVATE);
    }

    /**
     * Adds the correlation fields an event lacks; fields already present are kept, which lets a
     * replayed crash keep the session and id of the crash itself.
     */
    public static void stamp(JSONObject event) {
        TelemetryContext context = eventContext;
        long serial = Control.serial();
        long website = Control.live.optLong("website");
        try {
            if (!event.has("eventId")) {
                event.put("eventId", UUID.randomUUID().toString());
            }
            if (!event.has("sessionId")) {
                event.put("sessionId", context.sessionId);
            }
            if (!event.has("build")) {
                event.put("build", 59);
            }
            // A version is added only for events of this build; an event from another build keeps
            // its build and gets no version.
            if (!event.has("version") && event.optInt("build") == 59) {
                event.put("version", "2.8.6");
            }
            if (!event.has("control")) {
                event.put("control", serial);
            }
            if (!event.has("website")) {
                event.put("website", website);
            }
        } catch (JSONException e) {
        }
        if (activeWebSet != null && !event.has("webSet")) {
            put(event, "webSet", activeWebSet);
        }
        if (testDevice) {
            put(event, "test", Boolean.TRUE);
        }
    }

    public static void startupSound(JSONObject event) {
        String[] stages = Recent.STAGES;
        synchronized (Recent.class) {
            // Figures are added to the current launch record only while one exists, under Recent's
            // lock. A negative offset means the sound played before the animation: -120 is stored
            // as soundAhead 120.
            if (Recent.launch != null) {
                Object offset = event.opt("playRelativeToAnimationMs");
                if (offset instanceof Number) {
                    long ms = ((Number) offset).longValue();
                    Recent.put(Recent.launch, ms < 0L ? "soundAhead" : "soundLate", Math.abs(ms));
                }
                // A missing processToPlayMs reads as -1 and is skipped.
                long processMs = event.optLong("processToPlayMs", -1L);
                if (processMs >= 0L) {
                    Recent.put(Recent.launch, "soundMs", processMs);
                }
                Recent.put(Recent.launch, "sound", event.optString("outcome"));
                Recent.dirty = true;
            }
        }
        put(event, "type", "startup_sound");
        put(event, "at", System.currentTimeMillis());
        // TelemetryJob kind 0 passes the event to live() on the saver thread.
        run(new TelemetryJob(event, 0));
    }

    public static void time(long ms, String key) {
        // Negative durations are ignored; zero is counted.
        if (ms < 0L) {
            return;
        }
        run(new EventJob(2, ms, key));
    }

    /**
     * Returns events whose eventId is not among those in sent; a null sent lets every event
     * through.
     */
    public static JSONArray unsent(JSONArray events, JSONArray sent) {
        HashSet<String> sentIds = new HashSet<>();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject event = sent.optJSONObject(i);
            if (event != null) {
                sentIds.add(event.optString("eventId"));
            }
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && !sentIds.contains(event.optString("eventId"))) {
                result.put(event);
            }
        }
        return result;
    }

    public static void updateManifest(String targetApp, int targetBuild, String targetVersion, int mirror,
            String step, String why, int observedBuild, LinkedHashMap map) {
        // The caller's map is changed and handed on without a copy; these entries later override
        // phase download in UpdateEvent, since details are applied after the fixed fields.
        map.put("phase", "manifest");
        map.put("observedBuild", observedBuild);
        long now = System.currentTimeMillis();
        run(new UpdateEvent(now, step, why, 1, mirror, targetApp, targetBuild, targetVersion, map));
    }

    public static void web(String set, String state, String reason) {
        long now = System.currentTimeMillis();
        String setName = name(64, set);
        // Turning a set on makes it active; a bad report clears it only when it names the active
        // set, and other states change nothing here.
        if ("on".equals(state)) {
            activeWebSet = setName;
        } else if ("bad".equals(state) && setName.equals(activeWebSet)) {
            activeWebSet = null;
        }
        // Recent is noted on the calling thread; the event itself is built on the saver thread.
        Recent.note("fix", state);
        run(new ActionJob(now, setName, state, reason));
    }

    public static void write() {
        // Cleared first so a later() during the commit schedules a new write; the commit runs
        // synchronously on the saver thread.
        saving = false;
        if (dirty && counts != null && appContext != null) {
            dirty = false;
            editAll().commit();
        }
    }
}
