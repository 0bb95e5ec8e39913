package app.dalnevia.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * The AlertDialog setOnShowListener of the legal notice: applies the fonts to the title and the
 * buttons, sets whether accept is enabled, wires the accept and decline buttons and focuses the
 * scroll view.
 *
 * <p>Fields: host = the owning MainActivity (for resources and the accept listener), dialogRef = the
 * dialog being shown, enableAccept = whether the positive button starts enabled, onAccept = Runnable
 * run after a successful accept, onDecline = Runnable run on BUTTON_NEGATIVE, scroll = the ScrollView
 * that receives focus.
 */
final class DialogShowListener implements DialogInterface.OnShowListener {
    private final MainActivity host;
    private final android.app.AlertDialog dialogRef;
    private final boolean enableAccept;
    private final Runnable onAccept;
    private final Runnable onDecline;
    private final android.widget.ScrollView scroll;

    DialogShowListener(MainActivity host, android.app.AlertDialog dialogRef, boolean enableAccept,
                       Runnable onAccept, Runnable onDecline, android.widget.ScrollView scroll) {
        this.host = host; this.dialogRef = dialogRef; this.enableAccept = enableAccept;
        this.onAccept = onAccept; this.onDecline = onDecline; this.scroll = scroll;
    }

    @Override public void onShow(DialogInterface di) {
        android.app.AlertDialog dialog = dialogRef;
        // The title is looked up by name in the platform package; it may not be found, hence the
        // null check below.
        int alertTitleId = host.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleView = dialog.findViewById(alertTitleId);
        if (titleView != null) titleView.setTypeface(Ui.display);
        // The buttons exist only once the dialog is shown, which is why this setup runs here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Ui.semibold);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Ui.semibold);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableAccept);
        // Replacing the button's click listener stops the dialog from closing by itself;
        // AcceptClickListener dismisses it only after the write succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new AcceptClickListener(host, dialog, onAccept));
        // Decline does not close the dialog itself either; whether it closes is up to onDecline.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> onDecline.run());
        // Initial focus goes to the scroll view rather than to a button.
        scroll.requestFocus();
    }
}
