package app.dalnevia.tv;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

// Watchdog for the first picture, re-checked every 5 s while the start is pending. With no
// panel open it fails the start once the player has stopped loading with no mode listener
// pending, or once the hard limit has passed; with a panel open it only re-arms.
public final class FirstPictureWatchdog implements Runnable {
    public final NativePlaybackActivity host;
    public final ExoPlayer owner;
    public final long since, most;

    public FirstPictureWatchdog(NativePlaybackActivity host, ExoPlayer owner,
                             long since, long most) {
        this.host = host;
        this.owner = owner;
        this.since = since;
        this.most = most;
    }

    @Override
    public void run() {
        // Stops re-arming once the activity is inactive, the player has been replaced, stage 1 has
        // ended or a format is being refused.
        if (!host.active || host.player != owner || host.stage != 1
                || host.rejectingFormat) return;
        final long elapsed = SystemClock.elapsedRealtime() - since;
        if (!host.panel.open) {
            // Either the player is no longer loading with no mode listener pending, or the hard
            // cap, counted from since, has been reached.
            if ((!owner.isLoading() && host.modeListener == null) || elapsed >= most) {
                // Seconds are truncated, so 12 500 ms reads as 12 s.
                host.playbackFailed(new PlaybackException("No picture after " + (elapsed / 1000) + " s", null,
                        PlaybackException.ERROR_CODE_DECODING_FAILED), false);
                return;
            }
        }
        // With a panel open this always re-arms, even past most.
        host.handler.postDelayed(this, 5_000);
    }
}
