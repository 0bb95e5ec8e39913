package app.dalnevia.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Two focus styles picked by classId. Style 0 allows a null icon and scales to 1.04. The other
 * tints icon unconditionally and scales to 1.05. Both animate over 160 ms.
 */
public final class IconTextFocusListener implements View.OnFocusChangeListener {
    public final int classId;
    public final GradientDrawable focusedBackground;
    public final GradientDrawable unfocusedBackground;
    public final IconDrawable icon;
    public final TextView label;

    public IconTextFocusListener(GradientDrawable focusedBackground, GradientDrawable unfocusedBackground, IconDrawable icon, TextView label, int classId) {
        this.classId = classId;
        this.focusedBackground = focusedBackground;
        this.unfocusedBackground = unfocusedBackground;
        this.icon = icon;
        this.label = label;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        float scaleY = 1.0f;
        // textColour and iconColour start as the focused and unfocused colours. Each branch overwrites
        // one of them for the other state, so the icon and the text always end up with the same
        // colour.
        int textColour = -16315886;
        int iconColour = -723205;
        switch (this.classId) {
            case 0:
                view.setBackground(hasFocus ? this.focusedBackground : this.unfocusedBackground);
                if (this.icon != null) {
                    if (hasFocus) {
                        iconColour = -16315886;
                    }
                    this.icon.tint(iconColour);
                }
                if (!hasFocus) {
                    textColour = -723205;
                }
                this.label.setTextColor(textColour);
                // X and Y get equal factors, so the scale stays uniform.
                float scaleX = hasFocus ? 1.04f : 1.0f;
                if (hasFocus) {
                    scaleY = 1.04f;
                }
                view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(160L).start();
                break;
            default:
                view.setBackground(hasFocus ? this.focusedBackground : this.unfocusedBackground);
                this.icon.tint(hasFocus ? -16315886 : -723205);
                if (!hasFocus) {
                    textColour = -723205;
                }
                this.label.setTextColor(textColour);
                view.animate().scaleX(hasFocus ? 1.05f : 1.0f).scaleY(hasFocus ? 1.05f : 1.0f).setDuration(160L).start();
                break;
        }
    }
}
