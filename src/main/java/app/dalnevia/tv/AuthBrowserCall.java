/*
 * Launches the given intent for result with request code 7422 from the activity, as a Callable
 * that returns null on success. It throws an IllegalStateException carrying a message when the
 * activity is finishing, destroyed or out of view. With an approval id it first checks for
 * cancelation and records an AuthBrowser.Approval on the activity; with no id it launches
 * directly.
 */
package app.dalnevia.tv;

import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

public final class AuthBrowserCall implements Callable {
    public final MainActivity activity;
    public final String browser;
    public final String approvalId;
    public final Intent intent;
    public final BooleanSupplier cancelCheck;

    public AuthBrowserCall(final MainActivity owner, final String id,
                           final BooleanSupplier canceled, final String packageName, final Intent data) {
        super();
        activity = owner;
        approvalId = id;
        cancelCheck = canceled;
        browser = packageName;
        intent = data;
    }

    @Override
    public final Object call() {
        MainActivity owner = activity;
        if (owner.isFinishing() || owner.isDestroyed() || !owner.inView)
            throw new IllegalStateException("Return to the app and try again.");
        String id = approvalId;
        // With no id, the cancel check is skipped and no approval is recorded.
        if (id == null || id.isEmpty())
            activity.startActivityForResult(intent, 7422);
        else if (cancelCheck.getAsBoolean())
            throw new IllegalStateException("Connection canceled.");
        else {
            // Recorded before the launch so AuthBrowserTask can later match its task id, id and
            // browser package against the browser's task.
            activity.approval = new AuthBrowser.Approval(activity.getTaskId(), id, browser);
            activity.startActivityForResult(intent, 7422);
        }
        return null;
    }
}
