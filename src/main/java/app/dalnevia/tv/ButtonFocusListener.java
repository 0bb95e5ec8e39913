/*
 * Restyles a button on focus change by swapping a rounded background, drawn with the stored
 * radius, and the label's text color between two colors.
 */
package app.dalnevia.tv;

import android.view.View;
import android.widget.TextView;

public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final int radius;
    public final TextView label;

    public ButtonFocusListener(int radius, TextView textView) {
        this.radius = radius;
        this.label = textView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // The background takes the focused fill only when the view has focus. The label's
        // unfocused color matches that focused fill, so the two invert.
        view.setBackground(Ui.round(this.radius, hasFocus ? -723205 : 738197503));
        this.label.setTextColor(hasFocus ? -16315886 : -723205);
    }
}
