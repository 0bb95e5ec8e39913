package app.dalnevia.tv;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ConcurrentHashMap;

public final class TrackPickTask implements Runnable {
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ ExoPlayer f$2;
    public final /* synthetic */ TrackSelectionOverride f$3;
    public final /* synthetic */ Format f$4;

    public /* synthetic */ TrackPickTask(NativePlaybackActivity nativePlaybackActivity, boolean z, ExoPlayer exoPlayerImpl, TrackSelectionOverride trackSelectionOverride, Format format) {
        this.f$0 = nativePlaybackActivity;
        this.f$1 = z;
        this.f$2 = exoPlayerImpl;
        this.f$3 = trackSelectionOverride;
        this.f$4 = format;
    }

    /**
     * f$1 true means a text track and false means an audio track. Either way the override applies
     * to the player in f$2.
     */
    @Override // java.lang.Runnable
    public final void run() {
        ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        boolean z = this.f$1;
        ExoPlayer exoPlayerImpl = this.f$2;
        TrackSelectionOverride trackSelectionOverride = this.f$3;
        Format format = this.f$4;
        if (z) {
            nativePlaybackActivity.setText(exoPlayerImpl, trackSelectionOverride, false);
            // The language is saved only when the format has one. A null language keeps the
            // previously stored preference.
            if (format.language != null) {
                nativePlaybackActivity.prefs.putString("subtitle_language", format.language);
            }
        } else {
            nativePlaybackActivity.setAudio(exoPlayerImpl, trackSelectionOverride);
            if (format.language != null) {
                nativePlaybackActivity.prefs.putString("audio_language", format.language);
            }
        }
        nativePlaybackActivity.panel.close();
    }
}
