package app.dalnevia.tv;

import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Click listener that runs f$1 and then bumpOsd. Both $r8$classId values do the same thing.
 */
public final class OsdClickListener implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ Runnable f$1;

    public /* synthetic */ OsdClickListener(NativePlaybackActivity nativePlaybackActivity, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        Runnable runnable = this.f$1;
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (i) {
            case 0:
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                // bumpOsd runs after the action, so it is skipped if the runnable throws.
                runnable.run();
                nativePlaybackActivity.bumpOsd();
                return;
            default:
                ConcurrentHashMap concurrentHashMap2 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                runnable.run();
                nativePlaybackActivity.bumpOsd();
                return;
        }
    }
}
