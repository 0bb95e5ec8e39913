/*
 * Carries one of three tasks chosen by kind: 0 sends a recovery live event with the caller's
 * details, 1 passes a video-output notice to the player's analytics collector and listeners, and
 * any other kind closes the playback panel and plays the given episode. first, second and at
 * change meaning with kind, so the constructor must match.
 */
package app.dalnevia.tv;

import androidx.media3.common.Format$$ExternalSyntheticLambda0;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda3;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.HashMap;

import org.json.JSONObject;

/** Recovery event, first-frame notice, or episode switch. */
public final class RecoveryJob implements Runnable {
    private final int kind;
    private final long at;
    private final Object first, second;

    public RecoveryJob(long at, String state, HashMap details) {
        this.kind = 0;
        this.at = at;
        this.first = state;
        this.second = details;
    }

    public RecoveryJob(Object first, Object second, long at, int kind) {
        this.kind = kind;
        this.at = at;
        this.first = first;
        this.second = second;
    }

    public void run() {
        if (kind == 0) {
            JSONObject ev = Telemetry.of("type", "recovery", "at", at,
                    "state", (String) first);
            Telemetry.details(ev, (HashMap) second);
            Telemetry.live(ev);
            return;
        }
        if (kind == 1) {
            FormatHolder holder = (FormatHolder) first;
            int sdk = Util.SDK_INT;
            // Reaches the ExoPlayerImpl that owns the listener held in holder.format;
            // holder.format must be that listener for the casts to succeed.
            ExoPlayerImpl player = ((ExoPlayerImpl.ComponentListener) (VideoRendererEventListener) holder.format).this$0;
            DefaultAnalyticsCollector collector = player.analyticsCollector;
            AnalyticsListener.EventTime time = collector.generateReadingMediaPeriodEventTime();
            collector.sendEvent(time, 26, new ExoPlayerImplInternal$$ExternalSyntheticLambda3(time, second, at));
            // Listeners hear of it only when second is still the player's current video output.
            if (player.videoOutput == second) {
                player.listeners.sendEvent(26, new Format$$ExternalSyntheticLambda0(3));
            }
            return;
        }
        NativePlaybackActivity activity = (NativePlaybackActivity) first;
        activity.panel.close();
        // second is the episode to play, and at is handed to playEpisode with it.
        activity.playEpisode((JSONObject) second, at, false);
    }
}
