/*
 * Each instance holds the activity and a fixed classId, so one Runnable type serves several
 * deferred actions; FpsFrameListener posts classId 2 once it has collected enough frames.
 */
package app.dalnevia.tv;

import androidx.media3.ui.AspectRatioFrameLayout;

/* Posted callbacks for sleep timer, frame rate measuring and resize; classId picks which one runs. */
public final class ActionTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;

    public ActionTask(NativePlaybackActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public void run() {
        NativePlaybackActivity owner = activity;
        switch (classId) {
            case 0:
                // Cases 0 and 1 both clear the sleep timer with zero and differ only in the flag
                // passed to setSleep.
                owner.setSleep(0, false);
                break;
            case 1:
                owner.setSleep(0, true);
                break;
            case 2:
                owner.finishMeasure();
                break;
            case 3:
                owner.keepWatching();
                break;
            default:
                // Every classId other than 0 to 3 lands here: the fit mode is stored before it is
                // applied, so the field and the view agree, and then the panel closes.
                owner.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                owner.videoFrame.setResizeMode(owner.resizeMode);
                owner.panel.close();
                break;
        }
    }
}
