package app.dalnevia.tv;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

public final class ChipFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ TextView f$1;

    /**
     * Repaints the chip captured in f$1 on every focus change. The view argument is ignored.
     */
    public /* synthetic */ ChipFocusListener(NativePlaybackActivity nativePlaybackActivity, TextView textView) {
        this.f$0 = nativePlaybackActivity;
        this.f$1 = textView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        TextView textView = this.f$1;
        ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
        nativePlaybackActivity.paintChip(textView, z);
    }
}
