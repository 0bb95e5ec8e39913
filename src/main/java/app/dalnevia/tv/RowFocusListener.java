package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Focus listener for a row. It swaps the background between f$2 (focused) and f$3 (unfocused),
 * recolours three texts and tints the icon.
 */
public final class RowFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ GradientDrawable f$2;
    public final /* synthetic */ GradientDrawable f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ IconDrawable f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ TextView f$9;

    public /* synthetic */ RowFocusListener(NativePlaybackActivity nativePlaybackActivity, LinearLayout linearLayout, GradientDrawable gradientDrawable, GradientDrawable gradientDrawable2, TextView textView, TextView textView2, TextView textView3, IconDrawable iconDrawable, boolean z, TextView textView4) {
        this.f$0 = nativePlaybackActivity;
        this.f$1 = linearLayout;
        this.f$2 = gradientDrawable;
        this.f$3 = gradientDrawable2;
        this.f$4 = textView;
        this.f$5 = textView2;
        this.f$6 = textView3;
        this.f$7 = iconDrawable;
        this.f$8 = z;
        this.f$9 = textView4;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        int i;
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        LinearLayout linearLayout = this.f$1;
        GradientDrawable gradientDrawable = this.f$2;
        GradientDrawable gradientDrawable2 = this.f$3;
        TextView textView = this.f$4;
        TextView textView2 = this.f$5;
        TextView textView3 = this.f$6;
        IconDrawable iconDrawable = this.f$7;
        boolean z2 = this.f$8;
        TextView textView4 = this.f$9;
        ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
        nativePlaybackActivity.getClass();
        if (!z) {
            gradientDrawable = gradientDrawable2;
        }
        linearLayout.setBackground(gradientDrawable);
        // i2 and i3 start as one colour pair and are overwritten when focus is lost. The icon
        // shares the first text's focused colour but has its own unfocused one.
        int i2 = -16315886;
        int i3 = -723205;
        textView.setTextColor(z ? -16315886 : -723205);
        textView2.setTextColor(z ? -1727591918 : 2061691126);
        textView3.setTextColor(z ? -1291384302 : -1193088778);
        if (!z) {
            i2 = -12785965;
        }
        iconDrawable.tint(i2);
        // The badge in f$9 is restyled only when f$8 is false. When f$8 is true, focus leaves its
        // background and colour untouched.
        if (!z2) {
            if (z) {
                i = 520555026;
            } else {
                i = 620756991;
            }
            // A new rounded background is built on every focus change, from a 10 dp value and the
            // colour for the current state.
            GradientDrawable gradientDrawableRound = Ui.round(Ui.dp(nativePlaybackActivity, 10.0f), i);
            textView4.setBackground(gradientDrawableRound);
            if (z) {
                // The badge text uses the same focused and unfocused pair as the first text.
                i3 = -16315886;
            }
            textView4.setTextColor(i3);
        }
    }
}
