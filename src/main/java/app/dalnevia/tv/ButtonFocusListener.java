package app.dalnevia.tv;

import android.view.View;
import android.widget.TextView;

/**
 * Swaps the rounded background and the text color on focus. The unfocused text color matches the
 * focused background.
 */
public final /* synthetic */ class ButtonFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ int f$0;
    public final /* synthetic */ TextView f$1;

    public /* synthetic */ ButtonFocusListener(int radius, TextView textView) {
        this.f$0 = radius;
        this.f$1 = textView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        String[] where = MainActivity.WHERE;
        view.setBackground(Ui.round(this.f$0, hasFocus ? -723205 : 738197503));
        this.f$1.setTextColor(hasFocus ? -16315886 : -723205);
    }
}
