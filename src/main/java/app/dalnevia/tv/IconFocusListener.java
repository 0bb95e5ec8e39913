package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class IconFocusListener implements View.OnFocusChangeListener {
    public final GradientDrawable focusedBackground;
    public final GradientDrawable unfocusedBackground;
    public final IconDrawable icon;

    public IconFocusListener(GradientDrawable focusedBackground, GradientDrawable unfocusedBackground, IconDrawable icon) {
        this.focusedBackground = focusedBackground;
        this.unfocusedBackground = unfocusedBackground;
        this.icon = icon;
    }

    /**
     * Swaps between the focused and unfocused backgrounds, tints the icon (which must
     * be non-null) and scales to 1.08 when focused, back to 1.0 otherwise, over 160 ms.
     */
    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        float scaleY = 1.08f;
        GradientDrawable background = this.focusedBackground;
        if (!hasFocus) {
            background = this.unfocusedBackground;
        }
        view.setBackground(background);
        this.icon.tint(hasFocus ? -16315886 : -723205);
        float scaleX = hasFocus ? 1.08f : 1.0f;
        if (!hasFocus) {
            scaleY = 1.0f;
        }
        view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(160L).start();
    }
}
