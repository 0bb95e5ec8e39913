/*
 * Handles two unrelated kinds. Kind 0 applies the outcome of a live send, with code the HTTP
 * status, payload the batch sent and index how many of its events count as handled; it rebuilds
 * the queue and sets the retry hold. Any other kind applies a subtitle timing choice to a playback
 * activity, comparing code with index to see whether the shift changed.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/** Delivery result or queued subtitle-timing command owned by the writer. */
public final class LiveJob implements Runnable {
    private final int kind;
    private final Object payload;
    private final int code;
    private final int index;

    public LiveJob(Object payload, int code, int index, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.code = code;
        this.index = index;
    }

    public void run() {
        if (kind == 0) {
            // 400 and 413 count as final rejections: those events are dropped like delivered ones
            // rather than retried.
            boolean ok = code >= 200 && code < 300, permanent = code == 400 || code == 413;
            if (!ok) Telemetry.bump(1, "tele.live." + code);
            JSONArray kept = new JSONArray();
            // Delivered or rejected events drop up to the index; otherwise the whole batch is kept.
            int cursor = (ok || permanent) ? index : 0;
            for (JSONArray current = (JSONArray) payload; cursor < current.length(); cursor++)
                kept.put(current.opt(cursor));
            // The rest of the batch goes ahead of events queued meanwhile, keeping their order,
            // then the oldest are trimmed to 120. Example: a 503 for a batch of 10 with 115 queued
            // keeps all 125 and then drops the first five.
            for (int i = 0; i < Telemetry.liveQueue.length(); i++)
                kept.put(Telemetry.liveQueue.opt(i));
            while (kept.length() > 120) kept.remove(0);
            Telemetry.liveQueue = kept;
            if (ok || permanent) {
                Telemetry.liveRetryMs = 30_000;
                Telemetry.liveHoldUntil = 0;
            } else {
                // Back off, doubling up to ten minutes.
                Telemetry.liveHoldUntil = SystemClock.elapsedRealtime() + Telemetry.liveRetryMs;
                Telemetry.liveRetryMs = Math.min(10 * 60_000L, Telemetry.liveRetryMs * 2);
            }
            // A flush is rescheduled only if none is pending, at least five seconds out or when
            // the hold ends.
            if (Telemetry.liveQueue.length() > 0 && !Telemetry.liveSoon) {
                Telemetry.liveSoon = true;
                Telemetry.saver.schedule(Telemetry::flushLive,
                        Math.max(5000, Telemetry.liveHoldUntil - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            }
            return;
        }
        NativePlaybackActivity activity = (NativePlaybackActivity) payload;
        // A different value is stored as the new shift in microseconds and playback steps back; an
        // equal one changes nothing but the panel refresh.
        if (code != index) {
            // Step back three seconds so the new shift shows at once.
            if (activity.player != null) {
                activity.subtitleShiftUs = code * 1000L;
                activity.player.seekTo(Math.max(0, activity.player.getCurrentPosition() - 3000));
            }
        }
        activity.subtitleTimingPanel();
    }
}
