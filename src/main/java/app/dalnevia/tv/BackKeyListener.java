package app.dalnevia.tv;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** BACK key on a dialog runs onBack when released; the key is always consumed. */
final class BackKeyListener implements DialogInterface.OnKeyListener {
    private final Runnable onBack;

    /** onBack = the back action, run on ACTION_UP. */
    BackKeyListener(Runnable onBack) { this.onBack = onBack; }

    @Override public boolean onKey(DialogInterface d, int code, KeyEvent e) {
        // Other keys return false and go on to the dialog's normal handling.
        if (code != KeyEvent.KEYCODE_BACK) return false;
        // ACTION_DOWN is consumed but ignored, so one press runs onBack once.
        if (e.getAction() == KeyEvent.ACTION_UP) onBack.run();
        return true;
    }
}
