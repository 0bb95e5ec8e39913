package app.dalnevia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own memory of itself: the last 60 minutes of memory readings, the last 150
 * events, recent launches, stops and titles, a crash note, and per-screen frame totals.
 * Kept in RAM and written as a small JSON file at the moments that matter: a crash, a move
 * to the background, and each minute when something has changed.
 */
public abstract class Recent {

    /**
     * Ring sizes: 60 memory readings, 150 events, and 16 rows of frame totals, the last row shared
     * by every screen past the fifteenth.
     */
    private static final int MINUTES = 60;
    private static final int EVENTS = 150;
    private static final int SLOTS = 16;

    public static JSONObject crash;
    public static boolean dirty;
    public static File file;
    public static JSONObject launch;
    /** Exists while the app is in the foreground. */
    public static File running;

    /**
     * Keeps at most 4000 characters of the trace. It saves at once rather than waiting for the
     * next minute.
     */
    public static void crashed(String what, String trace) {
        synchronized (Recent.class) {
            crash = of("at", System.currentTimeMillis(), "trace",
                    trace.length() > 4000 ? trace.substring(0, 4000) : trace);
        }
        note("crash", what);
        save();
    }

    /** Drops the remembered titles of one profile, or all of them for null. */
    public static void forget(String profile) {
        synchronized (Recent.class) {
            // A null profile removes every entry. When nothing was removed, it returns without
            // writing the file.
            if (!titles.removeIf(t -> profile == null || profile.equals(t.optString("profile")))) return;
        }
        save();
    }

    public static void front(boolean foreground) {
        File marker;
        synchronized (Recent.class) {
            // The marker is read under the lock, but the file itself is touched outside it.
            marker = running;
        }
        if (marker == null) return;
        try {
            if (foreground) {
                marker.createNewFile();
            } else {
                // Leaving the foreground deletes the marker and writes the file straight away.
                marker.delete();
                save();
            }
        } catch (IOException ignored) {
        }
    }

    public static void minute(Context c) {
        int mpb = -1;
        boolean low = false;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(info);
            // Converts bytes to MB by shifting 20 bits, e.g. 3221225472 >> 20 = 3072. It stays -1
            // when the system service call fails.
            mpb = (int) (info.availMem >> 20);
            low = info.lowMemory;
        } catch (RuntimeException ignored) {
        }
        int mrss = rssMb(statm);
        boolean changed;
        synchronized (Recent.class) {
            // The reading alone does not set dirty, so a quiet minute stays in RAM until the next
            // save writes it.
            reading(mpb, mrss, low ? 1 : 0, System.currentTimeMillis());
            changed = dirty;
        }
        if (changed) save();
    }

    /** The stages a frame's work is split into. */
    public static final String[] STAGES = {
            "wait", "input", "anim+layout", "draw", "sync", "issue+swap", "gpu"};
    public static final String[] RINGS = {"timeline", "memory", "launches", "stops"};
    /** Per screen: frames, late frames, unseen frames, draw time, then one count per stage. */
    public static final int WIDTH = STAGES.length + 4;
    public static final String[] screens = new String[SLOTS];
    public static final AtomicIntegerArray frames = new AtomicIntegerArray(WIDTH * SLOTS);

    public static synchronized void mark(long at, String what) {
        JSONObject current = launch;
        // Marks are kept only while a launch is being recorded; with none, the call does nothing.
        if (current != null) {
            put(current.optJSONObject("marks"), what, at);
            dirty = true;
        }
    }

    public static synchronized void note(String kind, String what) {
        long t = System.currentTimeMillis();
        // Null becomes "" and longer text is cut to 48 characters.
        String w = what == null ? "" : what.length() > 48 ? what.substring(0, 48) : what;

        // Ring write: the 151st event (events = 150) lands in slot 0, over the oldest one.
        int bSlot = events++ % EVENTS;
        eventAt[bSlot] = t;
        eventKind[bSlot] = kind;
        eventWhat[bSlot] = w;
        dirty = true;
    }

    public static String when(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(t));
    }

    public static int events, minutes;
    public static final long[] eventAt = new long[EVENTS];
    public static final long[] memoryAt = new long[MINUTES];
    public static final String[] eventKind = new String[EVENTS];
    public static final String[] eventWhat = new String[EVENTS];
    /** Per minute, three numbers: free RAM in MB (-1 if unknown), RSS in MB, and a low-memory flag. */
    public static final int[] memory = new int[MINUTES * 3];

    /**
     * The caller holds the Recent.class monitor, as minute() does. Free RAM, RSS and the flag go
     * to slot*3, +1 and +2.
     */
    public static void reading(int mpb, int mrss, int low, long at) {
        int slot = minutes++ % MINUTES;
        memoryAt[slot] = at;
        memory[slot * 3] = mpb;
        memory[slot * 3 + 1] = mrss;
        memory[slot * 3 + 2] = low;
    }

    public static JSONArray readings() {
        JSONArray a = new JSONArray();
        // Walks the last min(minutes, 60) readings, oldest first. With minutes = 75 that is slots
        // 15..59, then 0..14.
        for (int i = minutes - Math.min(minutes, MINUTES); i < minutes; i++) {
            int slot = i % MINUTES;
            a.put(new JSONArray().put(memoryAt[slot]).put(memory[slot * 3]).put(memory[slot * 3 + 1])
                    .put(memory[slot * 3 + 2]));
        }
        return a;
    }

    public static JSONArray timeline() {
        JSONArray a = new JSONArray();
        // The same walk over the event ring: at most the newest 150, oldest first.
        for (int i = events - Math.min(events, EVENTS); i < events; i++) {
            int slot = i % EVENTS;
            a.put(new JSONArray().put(eventAt[slot]).put(eventKind[slot]).put(eventWhat[slot]));
        }
        return a;
    }

    public static final ArrayDeque<JSONObject> launches = new ArrayDeque<>();
    public static final ArrayDeque<JSONObject> stops = new ArrayDeque<>();
    public static final ArrayDeque<JSONObject> titles = new ArrayDeque<>();

    public static JSONArray list(ArrayDeque<JSONObject> ring) {
        JSONArray a = new JSONArray();
        for (JSONObject o : ring) a.put(o);
        return a;
    }

    /** Puts saved entries in front of the ring, keeping at most {@code max} of the newest. */
    public static void older(ArrayDeque<JSONObject> ring, JSONArray saved, int max) {
        // Adding from the last saved entry backwards keeps the saved order and puts it ahead of
        // current entries. A null array adds nothing but still trims, and non-object entries are
        // skipped.
        for (int i = saved == null ? -1 : saved.length() - 1; i >= 0; i--)
            if (saved.optJSONObject(i) != null) ring.addFirst(saved.optJSONObject(i));
        while (ring.size() > max) ring.removeFirst();
    }

    /** A measured duration as the report speaks it: the median, the 95th percentile, then the worst. */
    public static String delay(JSONObject m) {
        // Missing keys read as 0.
        return "usually " + m.optInt("median") + " ms, 95 of 100 under " + m.optInt("p95")
                + " ms, worst " + m.optInt("worst") + " ms";
    }

    public static String lateLine(JSONObject s) {
        int frames = s.optInt("frames");
        int late = s.optInt("late");
        StringBuilder l = new StringBuilder(100);
        // Widened to long before multiplying; with no frames the share is 0. E.g. 30 late of 600
        // gives "5% of 600".
        l.append(frames == 0 ? 0 : late * 100L / frames).append("% of ").append(frames);
        long work = 0;
        // Each stage share is rounded down, so the shares may add up to less than 100.
        for (String stage : STAGES) work += s.optLong(stage);
        if (work > 0) {
            l.append(" (");
            String glue = "";
            for (String stage : STAGES)
                if (s.optLong(stage) > 0) {
                    l.append(glue).append(stage).append(' ').append(s.optLong(stage) * 100 / work)
                            .append('%');
                    glue = ", ";
                }
            l.append(')');
        }
        if (s.optInt("unseen") > 0) l.append(", ").append(s.optInt("unseen")).append(" more unseen");
        // E.g. drawMs 1200 over 600 frames prints "2.0 ms".
        if (frames > 0 && s.optLong("drawMs") > 0)
            l.append("; drawing ").append(String.format(Locale.US, "%.1f", s.optLong("drawMs") / (double) frames))
                    .append(" ms a frame on average");
        return l.toString();
    }

    /** One screen's row of frame totals, starting at {@code at}. */
    public static JSONObject row(int[] totals, int at) {
        JSONObject o = of("frames", totals[at], "late", totals[at + 1]);
        // Zero fields are left out. The draw total is divided by 100, so 12345 becomes 123.
        if (totals[at + 2] != 0) put(o, "unseen", totals[at + 2]);
        if (totals[at + 3] != 0) put(o, "drawMs", totals[at + 3] / 100);
        for (int i = 0; i < STAGES.length; i++)
            if (totals[at + 4 + i] != 0) put(o, STAGES[i], totals[at + 4 + i]);
        return o;
    }

    /** The frame totals of all screens added up. */
    public static int[] totals() {
        int[] sum = new int[WIDTH];
        // i % WIDTH picks the field, so column k of every row lands in sum[k]. Each int is read on
        // its own, so the sum is not one instant while frames keep counting.
        for (int i = 0; i < WIDTH * SLOTS; i++) sum[i % WIDTH] += frames.get(i);
        return sum;
    }

    public static synchronized int slot(String screen) {
        for (int i = 0; i < SLOTS - 1; i++) {
            // An unknown screen claims the first empty slot; the method is synchronized so two
            // callers cannot claim the same one. The screen must not be null.
            if (screens[i] == null) screens[i] = screen;
            if (screens[i].equals(screen)) return i;
        }
        screens[SLOTS - 1] = "other"; // the last slot collects every further screen
        return SLOTS - 1;
    }

    public static JSONObject of(Object... pairs) {
        JSONObject o = new JSONObject();
        // Keys and values alternate, and an odd last element is dropped. A null value leaves the
        // key out, so with no crash there is no "crash" entry.
        for (int i = 0; i + 1 < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    public static void put(JSONObject o, String key, Object value) {
        try {
            // JSON errors are swallowed so callers need no try block.
            o.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /** Reused for each minute's memory reading. */
    public static final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    public static final byte[] statm = new byte[96];
    public static final Object writing = new Object();

    /** Resident memory in MB: the second field of /proc/self/statm, counted in pages. */
    public static int rssMb(byte[] buffer) {
        try (InputStream in = new FileInputStream("/proc/self/statm")) {
            int read = in.read(buffer);
            int i = 0;
            while (i < read && buffer[i] != ' ') i++;
            i++;
            long pages = 0;
            for (; i < read; i++) {
                byte b = buffer[i];
                if (b < '0' || b > '9') break;
                pages = pages * 10 + b - '0';
            }
            // Used when the page size cannot be asked for.
            long pageSize = 4096;
            try {
                pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
            } catch (RuntimeException ignored) {
            }
            // E.g. 12800 pages of 4096 bytes: 52428800 >> 20 = 50 MB. An empty read parses as 0
            // pages.
            return (int) (pages * pageSize >> 20);
        } catch (IOException e) {
            return -1;
        }
    }

    public static void save() {
        // Snapshot under the class monitor, then write outside it.
        File f;
        String json;
        synchronized (Recent.class) {
            f = file;
            // Nothing is written until file is set.
            if (f == null) return;
            // Cleared inside the same lock as the snapshot, so a change made after the snapshot
            // sets dirty again and is not lost.
            dirty = false;
            json = of("saved", System.currentTimeMillis(), "timeline", timeline(),
                    "memory", readings(), "launches", list(launches),
                    "stops", list(stops), "titles", list(titles), "crash", crash).toString();
        }
        // One writer at a time, so two saves never share the .part file.
        synchronized (writing) {
            // Written beside the file and renamed over it, so a reader never sees half a file.
            File part = new File(f.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                part.delete();
                return;
            }
            // A rename over an existing file can fail. The target is then deleted and the rename
            // tried once more; a part file that still fails is dropped.
            if (!part.renameTo(f)) {
                f.delete();
                if (!part.renameTo(f)) part.delete();
            }
        }
    }
}
