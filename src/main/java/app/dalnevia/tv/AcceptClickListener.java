package app.dalnevia.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

/**
 * The accept button of the legal notice. On tap: under the KeptFile lock, writes
 * putBoolean("accepted", true) with commit(); on success it dismisses the dialog and runs the
 * callback, on failure it clears the key again and shows a "please try again" toast WITHOUT
 * calling the callback.
 *
 * <p>Fields: host = the owning MainActivity (for the prefs and the toast), dialogRef = the dialog
 * dismissed on success, callback = the Runnable run on commit success.
 */
final class AcceptClickListener implements View.OnClickListener {
    private final MainActivity host;
    private final AlertDialog dialogRef;
    private final Runnable callback;

    /**
     * @param host    the owning MainActivity (accepted-pref write and the toast)
     * @param dialogRef the dialog, dismissed on success
     * @param callback the Runnable run once the accepted pref is committed (called with no args)
     */
    AcceptClickListener(MainActivity host, AlertDialog dialogRef, Runnable callback) {
        this.host = host;
        this.dialogRef = dialogRef;
        this.callback = callback;
    }

    @Override public void onClick(View v) {
        MainActivity act = host;
        AlertDialog dialog = dialogRef;
        Runnable onAccept = callback;
        boolean committed;
        // commit (synchronous), not apply, so a failed write is known before leaving.
        synchronized (KeptFile.class) {
            SharedPreferences sp = act.getSharedPreferences("dalnevia_legal", Context.MODE_PRIVATE);
            committed = sp.edit().putBoolean("accepted", true).commit();
            // After a failed commit the key is removed again, asynchronously, so no stored value
            // claims acceptance.
            if (!committed) sp.edit().remove("accepted").apply();
        }
        // The dialog stays open and the callback is not run, so the user can simply tap again.
        if (!committed) {
            Toast.makeText(act, "Could not save your choice. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // Dismiss happens before the callback runs.
        dialog.dismiss();
        onAccept.run();
    }
}
