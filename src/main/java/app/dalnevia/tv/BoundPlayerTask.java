package app.dalnevia.tv;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Runnable bound to one specific player. Cases 0 to 2 behave identically.
 */
public final class BoundPlayerTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final ExoPlayer player;

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        ExoPlayer boundPlayer = this.player;
        switch (this.classId) {
            case 0:
                // Prepares only while active and only if it is still the current player. A player
                // replaced in the meantime is left alone.
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == boundPlayer) {
                    boundPlayer.prepare();
                    break;
                }
                break;
            case 1:
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == boundPlayer) {
                    boundPlayer.prepare();
                    break;
                }
                break;
            case 2:
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == boundPlayer) {
                    boundPlayer.prepare();
                    break;
                }
                break;
            case 3:
                // A null override clears the text selection. The flag here is true, whereas a
                // picked track in TrackPickTask passes false.
                nativePlaybackActivity.setText(boundPlayer, null, true);
                nativePlaybackActivity.panel.close();
                break;
            case 4:
                // audioPicked is cleared before setAudio gets the null override, so it is already
                // false by the time setAudio runs.
                nativePlaybackActivity.audioPicked = false;
                nativePlaybackActivity.setAudio(boundPlayer, null);
                nativePlaybackActivity.panel.close();
                break;
            case 5:
                nativePlaybackActivity.releaseModeHold(boundPlayer);
                break;
            default:
                // finishMeasure runs only while measuring and only if it is still the current
                // player.
                if (nativePlaybackActivity.measuringFps && nativePlaybackActivity.player == boundPlayer) {
                    nativePlaybackActivity.finishMeasure();
                    break;
                }
                break;
        }
    }

    public BoundPlayerTask(NativePlaybackActivity activity, ExoPlayer player, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.player = player;
    }
}
