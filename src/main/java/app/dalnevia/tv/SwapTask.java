/*
 * Two steps share this class. The lookup step runs in the background: it resolves the given source
 * and posts the switch step with the result, or on failure marks the source as failed and posts
 * SleepTask case 1 to keep the current stream. The switch step runs on the main thread and
 * replaces playback only if the generation, the active state and the player object are unchanged
 * and filmInUse returns false.
 */
package app.dalnevia.tv;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.HashMap;

/* Resolves another version in the background (classId 0) and switches playback to it on the main thread (classId 1). */
public final class SwapTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    // StreamResolver for the lookup step, SourceEngine.Result for the switch step.
    public final Object resolver;
    public final SourceEngine.Source source;
    public final int generation;
    public final ExoPlayer player;
    public final long startedAt;
    public final String message;

    /**
     * Lookup step, classId 0, where resolver is the StreamResolver to use.
     */
    public SwapTask(NativePlaybackActivity activity, StreamResolver resolver, SourceEngine.Source source, int generation, ExoPlayer player, long startedAt, String message) {
        this.classId = 0;
        this.activity = activity;
        this.resolver = resolver;
        this.source = source;
        this.generation = generation;
        this.player = player;
        this.startedAt = startedAt;
        this.message = message;
    }

    /**
     * Switch step, classId 1, built by the lookup step with the same generation, player and start
     * time.
     */
    public SwapTask(NativePlaybackActivity activity, int generation, ExoPlayer player, long startedAt, SourceEngine.Source source, SourceEngine.Result result, String message) {
        this.classId = 1;
        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.startedAt = startedAt;
        this.source = source;
        this.resolver = result;
        this.message = message;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0: {
                Handler handler = activity.handler;
                try {
                    SourceEngine.Result result = ((StreamResolver) resolver).resolveSource(activity.session.item, source, option -> {
                    });
                    handler.post(new SwapTask(activity, generation, player, startedAt, source, result, message));
                } catch (Exception exception) {
                    Log.i("DalneviaPlayer", "the other version didn't open (" + exception.getClass().getSimpleName() + "): staying on this one");
                    SourceEngine.markFailed(activity.session.item, source);
                    // SleepTask case 1 clears the lookup handles only if the generation is
                    // unchanged, and leaves playback as it was.
                    handler.post(new SleepTask(activity, generation, 1));
                }
                break;
            }
            default: {
                if (generation != activity.generation || !activity.active) return;
                activity.resolver = null;
                activity.task = null;
                // If the player was replaced or filmInUse returns true, the found link is dropped
                // and the swap is abandoned.
                if (activity.player != player || activity.filmInUse()) {
                    Telemetry.count("play.line.left");
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // The swap is timed from the startedAt passed in, not from resolveStarted, which
                // is reset to now below for the new stream.
                long took = now - startedAt;
                activity.foundMs = took;
                Telemetry.time(took, "play.findSwap");
                Recent.note("switch", "by itself");
                // The old player is released before the session fields change; then the new source
                // is marked as auto-chosen, and play starts with the loader showing message.
                activity.releasePlayer();
                activity.session.chosen = source;
                activity.autoChosen = true;
                activity.session.url = ((SourceEngine.Result) resolver).url;
                activity.session.headers = new HashMap<>(((SourceEngine.Result) resolver).headers);
                activity.networkRetries = 0;
                activity.resolvedUnder = Control.serial();
                activity.resolveStarted = now;
                activity.showLoader(message);
                activity.play();
                break;
            }
        }
    }
}
