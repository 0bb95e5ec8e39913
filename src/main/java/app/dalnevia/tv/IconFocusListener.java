package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

public final class IconFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ GradientDrawable f$0;
    public final /* synthetic */ GradientDrawable f$1;
    public final /* synthetic */ IconDrawable f$2;

    public /* synthetic */ IconFocusListener(GradientDrawable gradientDrawable, GradientDrawable gradientDrawable2, IconDrawable iconDrawable) {
        this.f$0 = gradientDrawable;
        this.f$1 = gradientDrawable2;
        this.f$2 = iconDrawable;
    }

    /**
     * Swaps between the focused (f$0) and unfocused (f$1) backgrounds, tints the icon (which must
     * be non-null) and scales to 1.08 when focused, back to 1.0 otherwise, over 160 ms.
     */
    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        float f = 1.08f;
        ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
        GradientDrawable gradientDrawable = this.f$0;
        if (!z) {
            gradientDrawable = this.f$1;
        }
        view.setBackground(gradientDrawable);
        this.f$2.tint(z ? -16315886 : -723205);
        float f3 = z ? 1.08f : 1.0f;
        if (!z) {
            f = 1.0f;
        }
        view.animate().scaleX(f3).scaleY(f).setDuration(160L).start();
    }
}
