package app.dalnevia.tv;

import android.view.Choreographer;

/**
 * Runs the action after {@code frames} frame callbacks: with 3 it runs on the third frame. Values
 * of 1 or less run it on the next frame.
 */
public final class AfterFrames implements Choreographer.FrameCallback {
    public final MainActivity activity;
    public final int frames;
    public final Runnable action;

    public AfterFrames(MainActivity mainActivity, int frames, Runnable runnable) {
        this.activity = mainActivity;
        this.frames = frames;
        this.action = runnable;
    }

    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long frameTimeNanos) {
        if (this.frames <= 1) {
            this.activity.getClass();
            this.action.run();
        } else {
            this.activity.getClass();
            Choreographer.getInstance().postFrameCallback(new AfterFrames(this.activity, this.frames - 1, this.action));
        }
    }
}
