package app.dalnevia.tv;

import android.view.Choreographer;

/**
 * Runs the runnable after f$1 frame callbacks: with 3 it runs on the third frame. Values of 1 or
 * less run it on the next frame.
 */
public final /* synthetic */ class AfterFrames implements Choreographer.FrameCallback {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Runnable f$2;

    public /* synthetic */ AfterFrames(MainActivity mainActivity, int frames, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = frames;
        this.f$2 = runnable;
    }

    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long frameTimeNanos) {
        String[] where = MainActivity.WHERE;
        if (this.f$1 <= 1) {
            this.f$0.getClass();
            this.f$2.run();
        } else {
            this.f$0.getClass();
            Choreographer.getInstance().postFrameCallback(new AfterFrames(this.f$0, this.f$1 - 1, this.f$2));
        }
    }
}
