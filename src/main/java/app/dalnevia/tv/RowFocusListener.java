package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Focus listener for a row. It swaps the background between focusedBackground and
 * unfocusedBackground, recolours three texts and tints the icon.
 */
public final class RowFocusListener implements View.OnFocusChangeListener {
    public final NativePlaybackActivity activity;
    public final LinearLayout row;
    public final GradientDrawable focusedBackground;
    public final GradientDrawable unfocusedBackground;
    public final TextView title;
    public final TextView subtitle;
    public final TextView detail;
    public final IconDrawable icon;
    public final boolean keepBadgeStyle;
    public final TextView badge;

    public RowFocusListener(NativePlaybackActivity activity, LinearLayout row, GradientDrawable focusedBackground, GradientDrawable unfocusedBackground, TextView title, TextView subtitle, TextView detail, IconDrawable icon, boolean keepBadgeStyle, TextView badge) {
        this.activity = activity;
        this.row = row;
        this.focusedBackground = focusedBackground;
        this.unfocusedBackground = unfocusedBackground;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.icon = icon;
        this.keepBadgeStyle = keepBadgeStyle;
        this.badge = badge;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        int badgeColour;
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        GradientDrawable background = this.focusedBackground;
        if (!hasFocus) {
            background = this.unfocusedBackground;
        }
        this.row.setBackground(background);
        // iconColour and badgeTextColour start as one colour pair and are overwritten when focus
        // is lost. The icon shares the first text's focused colour but has its own unfocused one.
        int iconColour = -16315886;
        int badgeTextColour = -723205;
        this.title.setTextColor(hasFocus ? -16315886 : -723205);
        this.subtitle.setTextColor(hasFocus ? -1727591918 : 2061691126);
        this.detail.setTextColor(hasFocus ? -1291384302 : -1193088778);
        if (!hasFocus) {
            iconColour = -12785965;
        }
        this.icon.tint(iconColour);
        // The badge is restyled only when keepBadgeStyle is false. When it is true, focus leaves
        // its background and colour untouched.
        if (!this.keepBadgeStyle) {
            if (hasFocus) {
                badgeColour = 520555026;
            } else {
                badgeColour = 620756991;
            }
            // A new rounded background is built on every focus change, from a 10 dp value and the
            // colour for the current state.
            this.badge.setBackground(Ui.round(Ui.dp(nativePlaybackActivity, 10.0f), badgeColour));
            if (hasFocus) {
                // The badge text uses the same focused and unfocused pair as the first text.
                badgeTextColour = -16315886;
            }
            this.badge.setTextColor(badgeTextColour);
        }
    }
}
