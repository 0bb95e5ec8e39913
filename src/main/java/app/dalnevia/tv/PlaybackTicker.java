/*
 * Runs one of five recurring jobs on the host activity's handler, picked by the kind fixed at
 * construction. Each run does its checks and then either reposts itself on the same handler or
 * returns, so one instance keeps looping until one of its guards fails. The trailer clock and the
 * playback tick repeat every 500 ms, the kept-alive tick and the countdown every second, and the
 * line check every 20 to 250 ms. Kind 0 needs a TrailerActivity host and every other kind a
 * NativePlaybackActivity, since each case casts it. State is read and written directly on the
 * host's fields.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The players' recurring tasks, chosen by kind: 0 the trailer's clock, 1 the
 *  line check, 2 the playback tick, 3 the tick while kept alive, and any other
 *  the up-next countdown. */
final class PlaybackTicker implements Runnable {
    /**
     * Decides which case run takes, and so which activity type host is cast to.
     */
    private final int kind;
    private final Activity host;

    PlaybackTicker(Activity host, int kind) { this.kind = kind; this.host = host; }

    @Override public void run() {
        switch (kind) {
            case 0: { // trailer clock
                TrailerActivity a = (TrailerActivity) host;
                // A released player stops the clock for good, because returning here does not
                // repost.
                if (a.player == null) return;
                if (a.overlay.getVisibility() == View.VISIBLE) a.updateTime();
                // Reposts even while the overlay is hidden, so the clock is current as soon as the
                // overlay shows again.
                a.handler.postDelayed(this, 500);
                return;
            }
            case 1: { // line check
                {
                    NativePlaybackActivity a = (NativePlaybackActivity) host;
                    // If any of these is missing, the loop ends quietly without calling
                    // finishLineCheck.
                    if (a.checkingLine && a.lineCheck != null && a.player != null) {
                        long now = SystemClock.elapsedRealtime();
                        long first = a.firstByteAt;
                        if (first == 0) {
                            // Nothing has arrived yet: keep waiting, for up to 20 seconds.
                            if (now - a.checkStartedAt > 20000) a.finishLineCheck();
                            else a.handler.postDelayed(this, 50);
                            return;
                        }
                        // The first slice starts at the first byte's arrival, so the wait before
                        // it does not lower the measured rate.
                        if (a.sliceAt == 0) a.sliceAt = first;
                        long bytes = a.loadedBytes.get();
                        long since = now - a.sliceAt;
                        // Readings are taken over slices of at least 250 ms.
                        if (since >= 250) {
                            // No new bytes while the player is not loading: the buffer is full.
                            boolean pinned = (bytes == a.sliceBytes) && !a.player.isLoading();
                            if (pinned) a.lineCheck.full = true;
                            else {
                                LineCheck l = a.lineCheck;
                                // Bytes per millisecond times 8, divided by 1000, gives Mbps:
                                // 3,125,000 bytes in 250 ms is 3,125,000 × 8 / 250 / 1000 = 100
                                // Mbps.
                                double mbps = (bytes - a.sliceBytes) * 8.0 / since / 1000.0;
                                // Negative or non-finite readings are dropped, and no slice is
                                // added once the check reports done.
                                if (!l.done() && mbps >= 0 && Double.isFinite(mbps)) l.slices.add(mbps);
                            }
                            // The next slice starts now, from the current byte count, whether or
                            // not this reading was kept.
                            a.sliceAt = now;
                            a.sliceBytes = bytes;
                        }
                        // Every settled reading at or above the need: the line is ample.
                        LineCheck l = a.lineCheck;
                        double need = a.lineNeed;
                        List<Double> s = l.settled();
                        // Needs a positive need, the check not switched off and at least two
                        // settled readings; a single reading below the need clears it.
                        boolean certain = !l.off && need > 0 && s.size() >= 2;
                        if (certain) {
                            for (double x : s) if (x < need) { certain = false; break; }
                        }
                        if (certain) {
                            l.ample = true;
                        } else if (!a.lineCheck.done()) {
                            // Wakes when the current 250 ms slice is due, but never sooner than 20
                            // ms: 180 ms into a slice, the next run comes 70 ms later.
                            a.handler.postDelayed(this, Math.max(20, 250 - (now - a.sliceAt)));
                            return;
                        } else {
                            // One thorough round more, when the reading so far would pick
                            // another version.
                            LineCheck c = a.lineCheck;
                            // A thorough round happens at most once per check, only if the buffer
                            // never filled, and only while fewer slices than the cap in most have
                            // been taken.
                            if (!c.thorough && !c.full && c.slices.size() < c.most) {
                                double rec = c.mbps();
                                boolean carry = rec > 0
                                        && a.suitedVersion(a.playingSource(), rec, c.steady()) != null;
                                if (carry) {
                                    c.thorough = true;
                                    Telemetry.count("play.line.thorough");
                                    a.handler.postDelayed(this, Math.max(20, 250 - (now - a.sliceAt)));
                                    return;
                                }
                            }
                        }
                        // Reached when the line is found ample, or when the check is done and no
                        // thorough round starts.
                        a.finishLineCheck();
                    }
                    return;
                }
            }
            case 2: { // playback tick
                NativePlaybackActivity a = (NativePlaybackActivity) host;
                // Returning here does not repost, so the tick stays stopped until it is posted
                // again.
                if (!a.active) return;

                a.updateTime();

                if (a.player != null && a.player.isPlaying()) {
                    long now = SystemClock.elapsedRealtime();
                    // Saves once more than 10 s have passed since lastSave, and only while
                    // playing.
                    if (now - a.lastSave > 10000) a.saveProgress();
                }
                if (a.sleepAt > 0) {
                    long now = SystemClock.elapsedRealtime();
                    if (now >= a.sleepAt) a.sleepNow();
                }
                if (a.stats.getVisibility() == View.VISIBLE) a.updateStats();

                // Dropped-frame watch over 10 s windows (BALLOT). A window with 12 or more drops
                // (DROPS) adds a strike and a calmer one removes one; 3 strikes (TRIES) offer a
                // lighter version. 60 calm windows in a row (CALM, ten minutes) can lift a stored
                // decode limit.
                int DROPS = 12, CALM = 60, TRIES = 3; long BALLOT = 10000;
                // A baseline of -1 makes the next measured window start fresh, so drops during a
                // pause, the panel, picture-in-picture or the settle period never count.
                if (a.struggleOffered) { a.dropBaseline = -1; }
                else if (a.player == null || a.stage != 2 || !a.player.isPlaying()
                        || a.panel.open || a.inPip || a.keptAlive) { a.dropBaseline = -1; }
                else {
                    long warm = SystemClock.elapsedRealtime();
                    DecoderCounters c = a.player.getVideoDecoderCounters();
                    if (c == null || warm < a.struggleSettleUntil) { a.dropBaseline = -1; }
                    else {
                        // The count is read under the counters' own lock.
                        int dropped; synchronized (c) { dropped = c.droppedBufferCount; }
                        if (a.dropBaseline < 0) { a.dropBaseline = dropped; a.dropWindowAt = warm; }
                        else if (warm - a.dropWindowAt >= BALLOT) {
                            // Example: baseline 40 and 55 dropped gives a delta of 15, which is 12
                            // or more, so a strike is added and the calm run restarts at 0; a
                            // delta of 5 would instead remove a strike, never going below 0.
                            int delta = dropped - a.dropBaseline; a.worstDrops = Math.max(a.worstDrops, delta); a.dropBaseline = dropped; a.dropWindowAt = warm;
                            a.dropStrikes = delta >= DROPS ? a.dropStrikes + 1 : Math.max(0, a.dropStrikes - 1);
                            a.cleanWindows = delta >= DROPS ? 0 : a.cleanWindows + 1;
                            // Equality, not >=, so the limit is checked once, at the 60th calm
                            // window, even though cleanWindows keeps counting past it.
                            if (a.cleanWindows == CALM) {
                                SourceEngine.Source s = a.playingSource();
                                if (s != null) {
                                    CatalogClient prefs = a.prefs;
                                    // The key comes from the playing source's resolution, with 4K
                                    // read as 2160p, and from its codec.
                                    String key = PlaybackPreferences.decodeKey(PlaybackPreferences.resolution(s.quality.replace("4K", "2160p")), PlaybackPreferences.codec(s.codec));
                                    double mbps = a.sourceMbps(s);
                                    Map<String, Double> limits = prefs.decodeLimits(); Double top = limits.get(key);
                                    // A stored limit for this key is removed once the source has
                                    // run at 90% of it or more without trouble: with a 20 Mbps
                                    // limit, an 18 Mbps source qualifies. The remaining limits are
                                    // written back as JSON under decode_limits.
                                    if (top != null && mbps >= top * 0.9) { limits.remove(key); ((SharedPreferences) prefs.credentials).edit().putString("decode_limits", new JSONObject(limits).toString()).apply(); }
                                }
                            }
                            // Three net strikes, for example three heavy windows in a row starting
                            // from none, offer a lighter version.
                            if (a.dropStrikes >= TRIES) a.offerLighter(false);
                        }
                    }
                }
                if (a.player != null && a.stage == 2) {
                    a.tallyWatched(false);
                    Runtime rt = Runtime.getRuntime();
                    // Tracks the highest Java heap use seen during playback, measured as total
                    // heap minus free heap.
                    a.memoryPeak = Math.max(a.memoryPeak, rt.totalMemory() - rt.freeMemory());
                    long now = SystemClock.elapsedRealtime();
                    // A checkpoint is written at most once a minute; a runtime failure inside it
                    // is ignored so the tick keeps running.
                    if (now - a.lastCheckpoint >= 60000) {
                        a.lastCheckpoint = now;
                        try {
                            Recs.checkpoint(
                                    a, a.playSummary());
                        } catch (RuntimeException ignored) {}
                    }
                }
                if (a.watchAt > 0) {
                    long now = SystemClock.elapsedRealtime();
                    if (now >= a.watchAt) {
                        // The next report time is set before this report is sent, so a paused
                        // player skips a report rather than pushing the schedule back.
                        a.watchAt = now + Control.tune("watchMinutes", 5, 1, 60) * 60000L;
                        if (a.player != null && a.stage == 2 && a.player.getPlayWhenReady()) {
                            SourceEngine.Source ps = a.playingSource();
                            Format vf = a.player.getVideoFormat();
                            // Video height is 0 when no format is known, and the minutes count
                            // from playingSince. The stall count restarts at zero after each
                            // report.
                            Telemetry.watched(
                                    a.isEpisode() ? "episode" : "movie", ps == null ? null : ps.service.id,
                                    vf == null ? 0 : vf.height, a.stallsSince, (now - a.playingSince) / 60000, a.playbackDetails());
                            a.stallsSince = 0;
                        }
                    }
                }
                // Keeps refreshing the badges while audio is not yet badged and an audio format is
                // known.
                if (a.player != null && !a.audioBadged && a.player.getAudioFormat() != null) a.updateBadges();
                a.handler.postDelayed(this, 500);
                return;
            }
            case 3: { // tick while kept alive
                NativePlaybackActivity a = (NativePlaybackActivity) host;
                // Runs at a slower one-second pace and handles only the progress save and the
                // sleep timer.
                if (!a.keptAlive || a.player == null) return;

                long now = SystemClock.elapsedRealtime();
                if (a.player.isPlaying() && now - a.lastSave > 10000) a.saveProgress();
                // Once the sleep timer fires, this loop stops instead of reposting.
                if (a.sleepAt > 0 && now >= a.sleepAt) { a.sleepNow(); return; }
                a.handler.postDelayed(this, 1000);
                return;
            }
            default: { // up-next countdown
                NativePlaybackActivity a = (NativePlaybackActivity) host;
                if (!a.active || a.isFinishing()) return;

                // A hidden or dismissed card ends the countdown without reposting.
                if (a.upNext.getVisibility() != View.VISIBLE || a.upNextDismissed) return;
                // The countdown waits while playback is paused.
                if (a.player != null && !a.player.isPlaying() && a.player.getPlaybackState() != Player.STATE_ENDED) {
                    a.handler.postDelayed(this, 1000); return;
                }
                // Example: starting from 3, unpaused runs show 2, then 1, and the third run
                // reaches 0 and plays the next title or goes to sleep.
                a.upNextSeconds--;
                if (a.upNextSeconds <= 0) {
                    if (a.sleepAtEnd) a.sleepNow(); else a.playNext();
                } else {
                    a.upNextCount.setText("UP NEXT IN " + a.upNextSeconds);
                    a.handler.postDelayed(this, 1000);
                }
                return;
            }
        }
    }
}
