package app.dalnevia.tv;

import android.view.View;
import android.widget.TextView;

public final class ChipFocusListener implements View.OnFocusChangeListener {
    public final NativePlaybackActivity activity;
    public final TextView chip;

    /**
     * Repaints the chip captured in chip on every focus change. The view argument is ignored.
     */
    public ChipFocusListener(NativePlaybackActivity activity, TextView chip) {
        this.activity = activity;
        this.chip = chip;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        TextView textView = this.chip;
        nativePlaybackActivity.paintChip(textView, hasFocus);
    }
}
