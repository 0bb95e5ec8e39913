package app.dalnevia.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Measures frame pacing, CPU time, memory and thermal state around a page
 *  change and reports the result through Telemetry.
 *
 *  One measurement at a time: a new one reserves `measuring` first and is
 *  refused while it is taken. `used` is set once anything has begun, so later
 *  page messages are ignored until then. */
abstract class HolidayPerf {

    /** Thread groups for CPU time; a group's slot in {@link #cpu()} is its
     *  index here plus one, slot 0 being the process total. */
    static final String[] GROUPS = {"main", "render", "gpu", "display", "other"};

    /** A measurement has begun at least once in this process. */
    static volatile boolean used;

    /** Stage view whose own frame gaps are used instead of frame metrics; null
     *  when there is none. */
    static volatile StageView onStage;

    /** One measurement is open or reserved. */
    static volatile boolean measuring;

    /** The launch splash is still being measured. */
    static boolean splashShowing;

    /** The frame watcher for the launch splash. */
    static Frames splashFrames;

    /** Mode the splash showed, and its report while no run has taken it. */
    static String splashMode;
    /**
     * Held until a Run of the same mode takes it or the one-minute timer in SplashEnd sends it.
     */
    static JSONObject splash;

    /** The measurement currently open. */
    static Run run;

    /**
     * Frame listeners are registered on this handler, and Cleanup runs on it.
     */
    static final Handler main = new Handler(Looper.getMainLooper());

    /** Handles a page message: "begin" starts a measurement, "after", "done"
     *  and "cancel" advance or end it. Returns whether a measurement began for
     *  "begin", null otherwise. */
    static Boolean page(Activity activity, JSONObject change) {
        // A missing "act" reads as the empty string and matches none of the cases below.
        String act = change.optString("act");
        if ("begin".equals(act)) {
            if (!Telemetry.on() || measuring) return false;
            // Reserved here, before the run is built, so a second "begin" arriving before the
            // posted work runs is refused.
            measuring = true;
            used = true;
            post(() -> {
                run = new Run(activity, change);
            });
            return true;
        }
        // Before any measurement has begun, page messages are ignored without posting anything.
        if (!used) return null;
        JSONObject page = change.optJSONObject("page");
        post(() -> {
            Run now = run;
            if (now == null) return;
            if ("after".equals(act)) now.after(page);
            else if ("done".equals(act)) {
                // A "done" that arrives while the first phase is still open closes that phase
                // first, so "on" is written before "after".
                if (now.on) now.after(null);
                put(now.out, "after", now.close(page));
                now.finish();
            }
            else if ("cancel".equals(act)) now.cut("switched");
        });
        return null;
    }

    /** Measures the page after a holiday launch screen, as a page "begin" would; on the perf work's thread. */
    static void begin(String mode, Activity activity) {
        if (measuring) return;
        measuring = true;
        new DispatchRunnable(20, activity, of("mode", mode, "why", "launch")).run();
    }

    /** Runs work through Telemetry. */
    static void post(Runnable on) {
        Telemetry.run(() -> on.run());
    }

    static JSONObject of(Object... kv) {
        JSONObject out = new JSONObject();
        // Keys must be Strings. An odd trailing key with no value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) put(out, (String) kv[i], kv[i + 1]);
        return out;
    }

    static void put(JSONObject out, String key, Object value) {
        // Null values are skipped rather than removing the key.
        if (value == null) return;
        // A value that JSONObject rejects, such as a non-finite double, is dropped without notice.
        try { out.put(key, value); } catch (JSONException impossible) { }
    }

    /**
     * One decimal place, e.g. 12.34 becomes 123.4, rounds to 123 and comes back as 12.3.
     */
    static double round1(double value) { return Math.round(value * 10) / 10.0; }

    /** CPU ticks (user plus system) of this process's threads, total first,
     *  then one slot per entry of {@link #GROUPS}. */
    static long[] cpu() {
        long[] tmp = new long[GROUPS.length + 1];
        // The list is null when the directory can't be read, and then every slot stays zero.
        String[] tids = new File("/proc/self/task").list();
        if (tids != null) for (String tid : tids) {
            // An empty read leaves this as "", which has no '(' and is skipped below.
            String stat = "";
            try (FileInputStream in = new FileInputStream("/proc/self/task/" + tid + "/stat")) {
                byte[] buf = new byte[512];
                int read = in.read(buf);
                if (read > 0) stat = new String(buf, 0, read);
            } catch (Exception gone) { continue; }
            // The thread name sits between the first '(' and the last ')', because the name itself
            // may contain spaces or parentheses.
            int open = stat.indexOf('('), close = stat.lastIndexOf(')');
            if (open < 0 || close < 0) continue;
            // Splitting after ") " makes index 0 the state field, so indexes 11 and 12 are utime
            // and stime, counted in clock ticks.
            String[] fields = stat.substring(close + 2).split(" ");
            if (fields.length < 13) continue;
            try {
                long t = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
                tmp[0] += t;
                int pid = Integer.parseInt(tid);
                String comm = stat.substring(open + 1, close);
                // The main thread's id equals the process id. Other threads are grouped by name,
                // and anything unmatched falls into "other".
                tmp[1 + (
                    pid == Process.myPid() ? 0
                    : comm.equals("RenderThread") ? 1
                    : (comm.startsWith("Chrome_InProcGp") || comm.startsWith("CrGpuMain")) ? 2
                    : (comm.startsWith("VizWebView") || comm.startsWith("VizCompositor")) ? 3 : 4)] += t;
            } catch (NumberFormatException torn) { /* skip unparsable entries */ }
        }
        return tmp;
    }

    static long kb(Debug.MemoryInfo info, String key) {
        // A missing stat makes parseLong throw, and the value counts as 0.
        try { return Long.parseLong(info.getMemoryStat(key)); }
        catch (RuntimeException n) { return 0; }
    }

    static JSONObject memory(Context context) {
        JSONObject out = new JSONObject();
        try {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Debug.getMemoryInfo(info);
            // Values are in kilobytes, and integer division gives whole megabytes, e.g. 153600 KB
            // gives 150.
            put(out, "totalMb", info.getTotalPss() / 1024);
            put(out, "javaMb", kb(info, "summary.java-heap") / 1024);
            put(out, "nativeMb", kb(info, "summary.native-heap") / 1024);
            put(out, "graphicsMb", kb(info, "summary.graphics") / 1024);
            put(out, "otherMb", kb(info, "summary.private-other") / 1024);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            // availMem is in bytes.
            put(out, "freeMb", mem.availMem / (1024 * 1024));
            if (mem.lowMemory) put(out, "low", true);
        }
        catch (RuntimeException nothing) { }
        return out;
    }

    static JSONObject thermal(Context context) {
        // The thermal status needs API 29 and the headroom needs API 30. A null return makes put()
        // skip the entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            JSONObject out = of("status", power.getCurrentThermalStatus());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Forecast 10 seconds ahead. NaN means no value is available.
                float headroom = power.getThermalHeadroom(10);
                if (!Float.isNaN(headroom)) put(out, "headroom", Math.round(headroom * 100) / 100.0);
            }
            return out;
        } catch (RuntimeException nothing) { return null; }
    }

    /** Below API 31 the frame's total duration; from 31 on, the sum of its
     *  stage durations. */
    static long frameWorkNs(FrameMetrics metrics) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return metrics.getMetric(FrameMetrics.TOTAL_DURATION);
        return metrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION)
            + metrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION)
            + metrics.getMetric(FrameMetrics.ANIMATION_DURATION)
            + metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
            + metrics.getMetric(FrameMetrics.DRAW_DURATION)
            + metrics.getMetric(FrameMetrics.SYNC_DURATION)
            + metrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
            + metrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION);
    }

    static final class FrameListener implements Window.OnFrameMetricsAvailableListener {
        private final Frames frames;
        FrameListener(Frames frames) { this.frames = frames; }
        /**
         * Runs on the main looper. dropCount is not used.
         */
        @Override public void onFrameMetricsAvailable(Window window, FrameMetrics metrics, int dropCount) {
            Frames f = frames;
            // First-draw frames are skipped.
            if (metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) return;
            // Nanoseconds to milliseconds.
            f.add(frameWorkNs(metrics) / 1e6f);
        }
    }

    /** Collects the frame times of one window, either from frame metrics or
     *  from the gaps a stage reports itself, and summarizes them against the
     *  display's refresh period. */
    static final class Frames {
        /**
         * Grows by doubling in add(), e.g. 1024, then 2048.
         */
        private float[] samples = new float[1024];
        private int frameCount;
        private final double period;
        private final long since = SystemClock.uptimeMillis();
        private final boolean fed;
        volatile boolean stopped;
        Window window;
        FrameListener listener;

        Frames(Activity activity, boolean fed) {
            float hz = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            // A reported rate of 1 Hz or less falls back to 60 Hz. At 60 Hz the period is 16.67
            // ms.
            period = 1000.0 / (hz > 1 ? hz : 60f);
            this.fed = fed;
            // Fed frames come from the stage's gaps, so no listener is added.
            if (fed) return;
            main.post(() -> {
                // Stopped before this ran: nothing is registered, so Cleanup has nothing to
                // remove.
                if (stopped) return;
                Window mine = activity.getWindow();
                FrameListener mine2 = new FrameListener(this);
                mine.addOnFrameMetricsAvailableListener(mine2, main);
                // Set only after registration, so Cleanup removes only a listener that was
                // actually added.
                window = mine;
                listener = mine2;
            });
        }

        /** Records one frame time in milliseconds; ignored after stop(). */
        void add(float framems) {
            if (stopped) return;
            if (frameCount == samples.length) samples = Arrays.copyOf(samples, frameCount * 2);
            samples[frameCount++] = framems;
        }

        /** Stops recording, removes the listener on main and summarizes the
         *  frames; null when no time has passed. */
        JSONObject stop() {
            stopped = true;
            main.post(new Cleanup(this, 1));
            // Wall time since construction, replaced below by the summed gaps when they are fed.
            double seconds = (SystemClock.uptimeMillis() - since) / 1e3;
            if (fed && frameCount >= 10) {
                // Fed gaps add up to the time they cover.
                double spanned = 0;
                for (int i = 0; i < frameCount; i++) spanned += samples[i];
                seconds = spanned / 1e3;
            }
            if (seconds <= 0) return null;
            // Under 10 frames only the count and rate are reported. There are no percentiles.
            if (frameCount < 10) return of("frames", frameCount, "fps", round1(frameCount / seconds));
            float[] s = Arrays.copyOf(samples, frameCount);
            Arrays.sort(s);
            int slow = 0, dropped = 0, big = 0;
            // Stage-fed gaps get half a period of slack.
            double miss = fed ? period * 1.5 : period;
            for (float gap : s) {
                if (gap > miss) slow++;
                if (gap > period + miss) dropped++;
                // Gaps over 700 ms count as frozen.
                if (gap > 700) big++;
            }
            return of("frames", frameCount,
                "fps", round1(frameCount / seconds),
                "slowPct", round1(100.0 * slow / frameCount),
                "droppedPct", round1(100.0 * dropped / frameCount),
                "frozen", big,
                "p50", round1(percentile(s, 0.50)),
                "p95", round1(percentile(s, 0.95)),
                "p99", round1(percentile(s, 0.99)),
                "worst", round1(s[frameCount - 1]));
        }

        /** Value at the given fraction of a sorted array. */
        static float percentile(float[] sorted, double fraction) {
            // For example, 200 samples at 0.95 give index 190. The index is clamped so 1.0 can't
            // run past the end.
            return sorted[Math.min(sorted.length - 1, (int) Math.floor(fraction * sorted.length))];
        }
    }

    /** Kind 0 ends the splash measurement if it still belongs to these frames;
     *  any other kind removes the frames' metrics listener. */
    static final class Cleanup implements Runnable {
        private final int kind;
        private final Frames frames;
        Cleanup(Frames frames, int kind) { this.kind = kind; this.frames = frames; }
        @Override public void run() {
            switch (kind) {
            case 0:
                // Stale when the splash already ended or a later splash owns the watcher.
                // Whichever of this and SplashEnd runs first ends the splash.
                if (!splashShowing || splashFrames != frames) break;
                splashShowing = false;
                Frames f = splashFrames;
                splashFrames = null;
                if (f != null) f.stop();
                // A run that was waiting for the splash to end starts now.
                if (run != null && run.waiting) run.startOn();
                break;
            default:
                Window window = frames.window;
                if (window == null) break;
                FrameListener listener = frames.listener;
                if (listener == null) break;
                // The window may already be gone.
                try { window.removeOnFrameMetricsAvailableListener(listener); }
                catch (RuntimeException gone) { }
                break;
            }
        }
    }

    static final class TrimUpdate implements Runnable {
        private final int value;
        TrimUpdate(int value) { this.value = value; }
        @Override public void run() {
            Run now = run;
            // Keeps the highest trim level seen during the run. With no run open, the value is
            // dropped.
            if (now != null) now.trim = Math.max(now.trim, value);
        }
    }

    /** Ends the splash measurement, folding in the stage's gaps between
     *  `from` and `to`. */
    static final class SplashEnd implements Runnable {
        private final StageView view;
        private final long from, to, readyMs;
        SplashEnd(StageView view, long from, long to, long readyMs) {
            this.view = view; this.from = from; this.to = to; this.readyMs = readyMs;
        }
        @Override public void run() {
            if (!splashShowing) return;
            splashShowing = false;
            Frames f = splashFrames;
            splashFrames = null;
            // Gaps are folded in only when both the watcher and the stage view exist.
            float[] gaps = f == null || view == null ? null : view.gaps(from, to);
            if (gaps != null) for (float gap : gaps) f.add(gap);
            JSONObject report = f == null ? null : f.stop();
            if (report == null) return;
            if (gaps != null) put(report, "how", "ownThread");
            // A negative readyMs means none and is left out.
            if (readyMs >= 0) put(report, "readyMs", readyMs);
            // An open run takes the report; otherwise it is held for a minute
            // and then sent on its own unless a run has taken it.
            if (run != null) {
                put(run.out, "splash", report);
                if (run.waiting) run.startOn();
            }
            else {
                splash = report;
                String doneMode = splashMode;
                // Runs on the perf thread. Comparing by identity sends the report only if no Run
                // took it (a Run nulls `splash`) and no newer report replaced it.
                PerfHandler.handler.postDelayed(() -> {
                    if (splash == report) {
                        JSONObject out = of(
                            "at", System.currentTimeMillis(), "mode", doneMode, "why", "launch");
                        put(out, "splash", report);
                        Telemetry.run(() -> Telemetry.report(Telemetry.HOLIDAY, out));
                        splash = null;
                    }
                }, 60_000);
            }
        }
    }

    static final class Run {
        final JSONObject out;
        final WeakReference<Activity> activityRef;
        final Context appContext;
        StageView drawn;
        Frames frames;
        long[] cpu0;
        long since;
        int trim;
        int errors;
        /** Still in the first phase, before the hand-off. */
        boolean on = true;
        /** Measurement waits for the splash to end. */
        boolean waiting;

        Run(Activity activity, JSONObject change) {
            activityRef = new WeakReference<>(activity);
            appContext = activity.getApplicationContext();
            Display d = activity.getWindowManager().getDefaultDisplay();
            Display.Mode mode = d.getMode();
            out = HolidayPerf.of(
                "at", System.currentTimeMillis(),
                "mode", change.optString("mode"),
                "why", change.optString("why"),
                "parts", change.optJSONObject("parts"),
                "plannedMs", change.optLong("ms"),
                "nodes", change.optInt("nodes"),
                "screen", HolidayPerf.of(
                    "hz", Math.round(d.getRefreshRate() * 10) / 10.0,
                    "size", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()),
                "cores", Runtime.getRuntime().availableProcessors(),
                "how", "frameMetrics");
            // A held splash report joins only a run of the same mode, and only once.
            if (splash != null
                && change.optString("mode").equals(splashMode)) {
                put(out, "splash", splash);
                splash = null;
            }
            put(out, "memory", HolidayPerf.of("before", memory(appContext)));
            put(out, "thermal", HolidayPerf.of("before", thermal(appContext)));
            // Measuring starts when the splash ends, from Cleanup or SplashEnd.
            if (splashShowing) waiting = true;
            else startOn();
        }

        /** Starts measuring the first phase. */
        void startOn() {
            waiting = false;
            Activity activity = activityRef.get();
            drawn = HolidayPerf.onStage;
            // A present stage view makes the frames fed. When the activity is gone, frames stays
            // null and close() reports nothing.
            frames = activity == null ? null : new Frames(activity, drawn != null);
            cpu0 = HolidayPerf.cpu();
            since = SystemClock.uptimeMillis();
        }

        /** Hand-off reported: closes the first phase once and starts the
         *  phase after it. */
        void after(JSONObject page) {
            // Only the first hand-off counts.
            if (!on) return;
            on = false;
            waiting = false;
            put(out, "on", close(page));
            // The "end" memory and thermal values are taken at the hand-off, not when the run is
            // done.
            put(out.optJSONObject("memory"), "end", memory(appContext));
            put(out.optJSONObject("thermal"), "end", thermal(appContext));
            Activity activity = activityRef.get();
            drawn = HolidayPerf.onStage;
            frames = activity == null ? null : new Frames(activity, drawn != null);
            cpu0 = HolidayPerf.cpu();
            since = SystemClock.uptimeMillis();
        }

        /** Stops the current phase and returns its report; null when nothing
         *  was measured or the phase ran under two seconds. */
        JSONObject close(JSONObject page) {
            // Nothing was measured: the activity was gone or the run was still waiting.
            if (frames == null) return null;
            // Fold in the stage's own frame gaps since this phase began.
            if (drawn != null) {
                for (float gap : drawn.gaps(since, SystemClock.uptimeMillis())) frames.add(gap);
            }
            JSONObject result = frames.stop();
            if (result != null && drawn != null) put(result, "how", "ownThread");
            long ms = SystemClock.uptimeMillis() - since;
            frames = null;
            // The frames are stopped even when the phase is discarded.
            if (result == null || ms < 2000) return null;
            put(result, "ms", ms);
            long[] cpu1 = HolidayPerf.cpu();
            JSONObject cpu = null;
            if (cpu0 != null) {
                // Ticks to percent of one core over the phase.
                double scale = 100 / ((double) Os.sysconf(OsConstants._SC_CLK_TCK) * ms / 1000);
                cpu = of("app", round1((cpu1[0] - cpu0[0]) * scale));
                for (int i = 0; i < GROUPS.length; i++)
                    put(cpu, GROUPS[i], round1((cpu1[i + 1] - cpu0[i + 1]) * scale));
            }
            put(result, "cpu", cpu);
            if (page != null) put(result, "page", page);
            return result;
        }

        /** Ends the measurement early, recording why. */
        void cut(String reason) {
            put(out, "cut", reason);
            if (on) {
                JSONObject result = close(null);
                // With no first-phase report, the run is dropped unreported and the slot is freed.
                if (result == null) {
                    if (frames != null) frames.stop();
                    frames = null;
                    run = null;
                    measuring = false;
                    return;
                }
                put(out, "on", result);
                put(out.optJSONObject("memory"), "end", memory(appContext));
                put(out.optJSONObject("thermal"), "end", thermal(appContext));
            }
            else put(out, "after", close(null));
            finish();
        }

        void finish() {
            if (trim > 0) put(out, "trim", trim);
            if (errors > 0) put(out, "errors", errors);
            // Freed before reporting, so a new "begin" is accepted right away.
            run = null;
            measuring = false;
            // A run whose first phase gave no report is never sent.
            if (out.has("on") && !out.isNull("on")) Telemetry.run(() -> Telemetry.report(Telemetry.HOLIDAY, out));
        }
    }
}
