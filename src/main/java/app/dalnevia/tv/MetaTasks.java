/*
 * Runnable whose kind picks one housekeeping step. Kind 0 empties the in-memory caches, and kind 4
 * runs each trim registered in DalneviaApp.kept. Other kinds close a kept-alive playback screen,
 * end a splash, count an error, stop the process when no stage is alive, or save and send
 * telemetry. Kind 9 loads recent.json into Recent, merges in whatever was recorded before the
 * load, and then records build changes and unclean ends. The two-argument constructor yields kind
 * 1, which returns at once.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import androidx.media3.ui.DefaultTrackNameProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetaTasks implements Runnable {
    public MetaTasks(int kind) {
        this.kind = kind;
    }

    public MetaTasks(ScrapersFunctions lambda, DefaultTrackNameProvider provider) {
        this.kind = 1;
    }

    private final int kind;

    @Override
    public void run() {
        switch (kind) {
        case 0:
            // Each cache is emptied under its own lock, the same lock Meta takes around them.
            synchronized (Meta.memory) {
                Meta.memory.evictAll();
            }
            synchronized (Meta.PEOPLE) {
                Meta.PEOPLE.evictAll();
            }
            synchronized (Meta.FAILED) {
                Meta.FAILED.evictAll();
            }
            Imdb.forget();
            synchronized (Ratings.MEMORY) {
                Ratings.MEMORY.evictAll();
            }
            SourceEngine.trimMemory();
            return;
        case 1:
            return;
        case 2: {
            Reference live = NativePlaybackActivity.live;
            NativePlaybackActivity current = live == null
                    ? null
                    : (NativePlaybackActivity) live.get();
            // Only a screen in picture-in-picture or kept alive is finished; an ordinary
            // foreground screen stays open.
            if (current != null && !current.isFinishing()
                    && (current.inPip || current.keptAlive))
                current.finish();
            return;
        }
        case 3: {
            // reading ORDER loads Checks
            String[] order = Checks.ORDER;
            return;
        }
        case 4:
            for (Runnable trim : DalneviaApp.kept) {
                trim.run();
            }
            return;
        case 5:
            if (FestiveSplash.letGo != null) {
                FestiveSplash.MAIN.removeCallbacks(FestiveSplash.letGo);
                FestiveSplash.letGo = null;
            }
            return;
        case 6:
            if (HolidayPerf.splashShowing) {
                HolidayPerf.splashShowing = false;
                HolidayPerf.Frames cover = HolidayPerf.splashFrames;
                HolidayPerf.splashFrames = null;
                if (cover != null) cover.stop();
                HolidayPerf.Run run = HolidayPerf.run;
                if (run != null && run.waiting) run.startOn();
            }
            return;
        case 7: {
            HolidayPerf.Run current = HolidayPerf.run;
            if (current != null) current.errors += 1;
            return;
        }
        case 8:
            if (StageService.alive == 0) android.os.Process.killProcess(android.os.Process.myPid());
            return;
        case 9:
            loadRecent();
            return;
        case 10:
            Recs.sendHeld();
            return;
        case 11:
            try {
                // Returns early when telemetry is not in use or is off; any error during the tick
                // is swallowed.
                if (!Telemetry.inUse || !Telemetry.on()) return;
                Telemetry.load();
                Telemetry.mark();
                Recent.minute(Telemetry.appContext);
                Telemetry.sender.execute(new MetaTasks(10));
                // Indexes are sent from this tick at most once per 600000 ms, and only when some
                // are waiting.
                if (!Telemetry.indexNow.isEmpty()
                        && System.currentTimeMillis() - Telemetry.indexesAt >= 600000) Telemetry.sendIndexes();
                Telemetry.sendIfDue(false);
            } catch (Throwable ignored) {
            }
            return;
        case 12:
            Telemetry.load();
            Telemetry.write();
            return;
        case 13:
            Telemetry.write();
            return;
        case 14:
            Telemetry.indexesSoon = false;
            if (!Telemetry.indexNow.isEmpty()) Telemetry.sendIndexes();
            return;
        case 15:
            long pss = Debug.getPss();
            // PSS in kB rounded down to a 50 MB bucket, so 173000 kB gives 168 and then 150.
            long bucket = pss / 1024 / 50 * 50;
            Telemetry.bump(1L, "mem.hidden." + bucket);
            Telemetry.write();
            return;
        default:
            // Marks telemetry as out of use, removes the stats-running marker and cancels the
            // tick, then flushes waiting indexes and calls sendIfDue with true.
            Telemetry.inUse = false;
            new File(Telemetry.appContext.getNoBackupFilesDir(), "stats-running").delete();
            Telemetry.markedPlaying = false;
            Recent.front(false);
            Future tickTask = Telemetry.tickTask;
            if (tickTask != null) {
                tickTask.cancel(false);
                Telemetry.tickTask = null;
            }
            Telemetry.ticking = false;
            if (!Telemetry.indexNow.isEmpty()) Telemetry.sendIndexes();
            Telemetry.write();
            Telemetry.sendIfDue(true);
            return;
        }
    }

    /**
     * Rebuilds Recent from recent.json; finding the recent-running marker still present means the
     * previous run ended without a clean stop.
     */
    private void loadRecent() {
        Context app = Telemetry.appContext;
        // reading STAGES loads Recent
        String[] stages = Recent.STAGES;
        File directory = app.getNoBackupFilesDir();
        File history = new File(directory, "recent.json");
        File started = new File(directory, "recent-running");
        boolean unclean = started.delete();
        JSONObject saved = null;
        try {
            // Reads at most 64 * 1024 bytes; a missing or unreadable file leaves saved null, and
            // Recent then only gets its file handles.
            byte[] data = new byte[(int) Math.min(history.length(), 64 * 1024)];
            int length = 0;
            try (InputStream input = new FileInputStream(history)) {
                for (int d; length < data.length && (d = input.read(data, length, data.length - length)) > 0;)
                    length += d;
            }
            saved = new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8));
        } catch (Exception none) {
        }
        synchronized (Recent.class) {
            Recent.file = history;
            Recent.running = started;
            if (saved != null) {
                // Saved events are replayed first and those recorded before the load after them,
                // so the latter land newest in the 150-slot ring; beyond 150 events in total, the
                // earliest are overwritten.
                JSONArray beforeTimeline = Recent.timeline(), beforeReadings = Recent.readings();
                Recent.minutes = 0;
                Recent.events = 0;
                JSONArray[] timelines = {saved.optJSONArray("timeline"), beforeTimeline};
                for (JSONArray timeline : timelines) {
                    for (int i = 0; timeline != null && i < timeline.length(); i++) {
                        JSONArray event = timeline.optJSONArray(i);
                        if (event == null) continue;
                        long at = event.optLong(0);
                        String eventKind = event.optString(1);
                        String what = event.optString(2);
                        int slot = Recent.events++ % 150;
                        Recent.eventAt[slot] = at;
                        Recent.eventKind[slot] = eventKind;
                        Recent.eventWhat[slot] = what;
                    }
                }
                JSONArray[] memories = {saved.optJSONArray("memory"), beforeReadings};
                for (JSONArray memory : memories) {
                    for (int i = 0; memory != null && i < memory.length(); i++) {
                        JSONArray reading = memory.optJSONArray(i);
                        if (reading == null) continue;
                        long at = reading.optLong(0);
                        Recent.reading(reading.optInt(1), reading.optInt(2), reading.optInt(3), at);
                    }
                }
                Recent.older(Recent.launches, saved.optJSONArray("launches"), 10);
                Recent.older(Recent.titles, saved.optJSONArray("titles"), 48);
                Recent.older(Recent.stops, saved.optJSONArray("stops"), 10);
                if (Recent.crash == null) Recent.crash = saved.optJSONObject("crash");
                long savedAt = saved.optLong("saved");
                // The saved time becomes a stop entry marked clean or unclean, and only the last
                // 10 stops are kept.
                if (savedAt > 0) Recent.stops.addLast(Recent.of("at", savedAt, "why", unclean ? "unclean" : "clean"));
                while (Recent.stops.size() > 10) Recent.stops.removeFirst();
            }
        }
        DalneviaApp.awaitStart();
        // aggregateOriginBuild is set only once: to fromBuild when any counts, times or errors
        // already exist, and otherwise to 59.
        if (!Telemetry.sp().contains("aggregateOriginBuild"))
            Telemetry.sp().edit().putInt("aggregateOriginBuild",
                    Telemetry.counts.length() > 0 || Telemetry.times.length() > 0 || Telemetry.errors.length() > 0
                    ? Telemetry.sp().getInt("fromBuild", 0) : 59).commit();
        int previous = Telemetry.sp().getInt("build", 0);
        // When the stored build differs from 59, an update from a known earlier build is counted,
        // and that build is kept as fromBuild if none was stored yet.
        if (previous != 59) {
            if (previous != 0) Telemetry.bump(1L, "update.arrived." + previous + "to59");
            SharedPreferences.Editor migration = Telemetry.sp().edit().putInt("build", 59);
            if (previous != 0 && !Telemetry.sp().contains("fromBuild")) migration.putInt("fromBuild", previous);
            migration.commit();
            Telemetry.write();
        }
        File stageMarker = new File(Telemetry.appContext.getNoBackupFilesDir(), "stats-running");
        // A leftover stats-running marker counts as an unclean end, recorded as during playback
        // when the marker holds any bytes.
        if (stageMarker.exists()) {
            Telemetry.bump(1L, stageMarker.length() > 0 ? "app.uncleanEnd.playing" : "app.uncleanEnd");
            stageMarker.delete();
        }
    }

	}
