/*
 * Applies one picked track. run hands the override to setText or setAudio for the bound player,
 * stores the format's language as the preferred subtitle or audio language, and then closes the
 * panel.
 */
package app.dalnevia.tv;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

public final class TrackPickTask implements Runnable {
    public final NativePlaybackActivity activity;
    public final boolean isText;
    public final ExoPlayer player;
    public final TrackSelectionOverride override;
    public final Format format;

    public TrackPickTask(NativePlaybackActivity activity, boolean isText, ExoPlayer player, TrackSelectionOverride override, Format format) {
        this.activity = activity;
        this.isText = isText;
        this.player = player;
        this.override = override;
        this.format = format;
    }

    /**
     * isText true means a text track and false means an audio track. Either way the override applies
     * to the given player.
     */
    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        ExoPlayer player = this.player;
        TrackSelectionOverride trackSelectionOverride = this.override;
        Format format = this.format;
        if (this.isText) {
            nativePlaybackActivity.setText(player, trackSelectionOverride, false);
            // A format with no language leaves the stored subtitle_language untouched. format
            // itself must be non-null, because its language is read without a null check.
            if (format.language != null) {
                nativePlaybackActivity.prefs.putString("subtitle_language", format.language);
            }
        } else {
            nativePlaybackActivity.setAudio(player, trackSelectionOverride);
            // Likewise, audio_language is written only when the format carries a language.
            if (format.language != null) {
                nativePlaybackActivity.prefs.putString("audio_language", format.language);
            }
        }
        // The panel closes only after the selection and the preference write, whichever kind of
        // track was picked.
        nativePlaybackActivity.panel.close();
    }
}
