package app.dalnevia.tv;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable bound to one specific player in f$1. Cases 0 to 2 behave identically.
 */
public final class BoundPlayerTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ ExoPlayer f$1;

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        ExoPlayer exoPlayerImpl = this.f$1;
        switch (i) {
            case 0:
                // Prepares only while active and only if f$1 is still the current player. A player
                // replaced in the meantime is left alone.
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == exoPlayerImpl) {
                    exoPlayerImpl.prepare();
                    break;
                }
                break;
            case 1:
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == exoPlayerImpl) {
                    exoPlayerImpl.prepare();
                    break;
                }
                break;
            case 2:
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == exoPlayerImpl) {
                    exoPlayerImpl.prepare();
                    break;
                }
                break;
            case 3:
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                // A null override clears the text selection. The flag here is true, whereas a
                // picked track in TrackPickTask passes false.
                nativePlaybackActivity.setText(exoPlayerImpl, null, true);
                nativePlaybackActivity.panel.close();
                break;
            case 4:
                // audioPicked is cleared before setAudio gets the null override, so it is already
                // false by the time setAudio runs.
                nativePlaybackActivity.audioPicked = false;
                nativePlaybackActivity.setAudio(exoPlayerImpl, null);
                nativePlaybackActivity.panel.close();
                break;
            case 5:
                ConcurrentHashMap concurrentHashMap2 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.releaseModeHold(exoPlayerImpl);
                break;
            default:
                // finishMeasure runs only while measuring and only if f$1 is still the current
                // player.
                if (nativePlaybackActivity.measuringFps && nativePlaybackActivity.player == exoPlayerImpl) {
                    nativePlaybackActivity.finishMeasure();
                    break;
                }
                break;
        }
    }

    public /* synthetic */ BoundPlayerTask(NativePlaybackActivity nativePlaybackActivity, ExoPlayer exoPlayerImpl, int i) {
        this.$r8$classId = i;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = exoPlayerImpl;
    }
}
