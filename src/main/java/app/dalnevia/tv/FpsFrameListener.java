/*
 * Collects the presentation timestamps of rendered video frames into the activity's shared
 * frameTimes list while measuring is on, and hands off to the main thread when the list reaches 40
 * entries.
 */
package app.dalnevia.tv;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public final class FpsFrameListener implements VideoFrameMetadataListener {
    public final NativePlaybackActivity activity;

    public FpsFrameListener(NativePlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationUs, long releaseNs, Format format, MediaFormat rawFormat) {
        NativePlaybackActivity owner = activity;
        if (!owner.measuringFps) return;
        // frameTimes is locked so that adding to it cannot overlap other synchronized access to
        // the same list.
        synchronized (owner.frameTimes) {
            owner.frameTimes.add(presentationUs);
            // The check is for exactly 40, not at least 40, so the finish task is posted once even
            // if more frames arrive before measuring stops.
            if (owner.frameTimes.size() == 40) {
                // Enough frames collected: finish the measurement on the main thread.
                owner.handler.post(new ActionTask(owner, 2));
            }
        }
    }

}
