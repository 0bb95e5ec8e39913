package app.dalnevia.tv;

import androidx.media3.exoplayer.ExoPlayer;

public final class SpeedTask implements Runnable {
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ float f$1;

    public /* synthetic */ SpeedTask(NativePlaybackActivity nativePlaybackActivity, float f) {
        this.f$0 = nativePlaybackActivity;
        this.f$1 = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        float f = this.f$1;
        // The speed is stored even when there is no player. Only an existing player gets it
        // applied, and the time display is refreshed either way.
        nativePlaybackActivity.speed = f;
        ExoPlayer player = nativePlaybackActivity.player;
        if (player != null) {
            player.setPlaybackSpeed(f);
        }
        nativePlaybackActivity.panel.close();
        nativePlaybackActivity.updateTime();
    }
}
