package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Two focus styles picked by $r8$classId. Style 0 allows a null icon and scales to 1.04. The other
 * tints f$2 unconditionally and scales to 1.05. Both animate over 160 ms.
 */
public final class IconTextFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GradientDrawable f$0;
    public final /* synthetic */ GradientDrawable f$1;
    public final /* synthetic */ IconDrawable f$2;
    public final /* synthetic */ TextView f$3;

    public /* synthetic */ IconTextFocusListener(GradientDrawable gradientDrawable, GradientDrawable gradientDrawable2, IconDrawable iconDrawable, TextView textView, int i) {
        this.$r8$classId = i;
        this.f$0 = gradientDrawable;
        this.f$1 = gradientDrawable2;
        this.f$2 = iconDrawable;
        this.f$3 = textView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        float f = 1.0f;
        TextView textView = this.f$3;
        IconDrawable iconDrawable = this.f$2;
        // i3 and i4 start as the focused and unfocused colours. Each branch overwrites one of them
        // for the other state, so the icon and the text always end up with the same colour.
        int i3 = -16315886;
        int i4 = -723205;
        switch (this.$r8$classId) {
            case 0:
                GradientDrawable gradientDrawable = this.f$0;
                GradientDrawable gradientDrawable1 = this.f$1;
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                view.setBackground(z ? gradientDrawable : gradientDrawable1);
                if (iconDrawable != null) {
                    if (z) {
                        i4 = -16315886;
                    }
                    iconDrawable.tint(i4);
                }
                if (!z) {
                    i3 = -723205;
                }
                textView.setTextColor(i3);
                // X and Y get equal factors, so the scale stays uniform.
                float f2 = z ? 1.04f : 1.0f;
                if (z) {
                    f = 1.04f;
                }
                view.animate().scaleX(f2).scaleY(f).setDuration(160L).start();
                break;
            default:
                GradientDrawable gradientDrawable2 = this.f$0;
                GradientDrawable gradientDrawable3 = this.f$1;
                IconDrawable iconDrawable2 = this.f$2;
                TextView textView2 = this.f$3;
                ConcurrentHashMap concurrentHashMap2 = NativePlaybackActivity.SESSIONS;
                view.setBackground(z ? gradientDrawable2 : gradientDrawable3);
                iconDrawable2.tint(z ? -16315886 : -723205);
                if (!z) {
                    i3 = -723205;
                }
                textView2.setTextColor(i3);
                view.animate().scaleX(z ? 1.05f : 1.0f).scaleY(z ? 1.05f : 1.0f).setDuration(160L).start();
                break;
        }
    }
}
