/*
 * Applies a chosen playback speed: run stores it on the activity, passes it to the current player
 * if one exists, closes the panel and then calls updateTime.
 */
package app.dalnevia.tv;

import androidx.media3.exoplayer.ExoPlayer;

public final class SpeedTask implements Runnable {
    public final NativePlaybackActivity activity;
    public final float speed;

    public SpeedTask(NativePlaybackActivity activity, float speed) {
        this.activity = activity;
        this.speed = speed;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        float newSpeed = this.speed;
        // Stored even when player is null, so the field still holds the choice.
        nativePlaybackActivity.speed = newSpeed;
        ExoPlayer player = nativePlaybackActivity.player;
        if (player != null) {
            player.setPlaybackSpeed(newSpeed);
        }
        nativePlaybackActivity.panel.close();
        nativePlaybackActivity.updateTime();
    }
}
