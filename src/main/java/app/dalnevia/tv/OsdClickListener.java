/*
 * Wraps a click action so that each click runs the supplied Runnable and then calls bumpOsd on the
 * activity, in that order, so bumpOsd sees whatever state the action changed.
 */
package app.dalnevia.tv;

import android.view.View;

/**
 * Click listener that runs action and then bumpOsd. Both classId values do the same thing.
 */
public final class OsdClickListener implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; any value other than 0 takes the default branch.
     */
    public final int classId;
    public final NativePlaybackActivity activity;
    public final Runnable action;

    public OsdClickListener(NativePlaybackActivity activity, Runnable action, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Runnable runnable = this.action;
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                runnable.run();
                nativePlaybackActivity.bumpOsd();
                return;
            default:
                runnable.run();
                nativePlaybackActivity.bumpOsd();
                return;
        }
    }
}
