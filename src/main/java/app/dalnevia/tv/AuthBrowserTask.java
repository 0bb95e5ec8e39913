/*
 * Acts on the approval that AuthBrowserCall records on the activity, doing one of two jobs chosen
 * by kind. Kind 0 clears that approval when the given id is empty or equal to it. Any other kind
 * needs the approval to match the id and be visible, and the activity to be in view and alive. It
 * then looks through the app's tasks for the recorded task with the recorded browser on top; on a
 * match it clears the approval and starts MainActivity with clear-top and single-top flags.
 * Runtime errors during that lookup are swallowed.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

public final class AuthBrowserTask implements Runnable {
    public final MainActivity activity;
    public final String approvalId;
    // 0 drops a pending approval; anything else brings the app back over the browser's task.
    public final int kind;

    public AuthBrowserTask(final MainActivity owner, final String id, final int selector) {
        super();
        this.kind = selector;
        activity = owner;
        approvalId = id;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity owner = activity;
                AuthBrowser.Approval approval = owner.approval;
                if (approval != null) {
                    String id = approvalId;
                    // A null or empty id clears whatever approval is pending.
                    if (id == null || id.isEmpty() || approval.id.equals(id))
                        owner.approval = null;
                }
                break;
            default:
                owner = activity;
                approval = owner.approval;
                if (approval != null) {
                    if (approval.id.equals(approvalId) && approval.visible && owner.inView && !owner.isFinishing() && !owner.isDestroyed()) {
                        ActivityManager manager = (ActivityManager) owner.getSystemService(Context.ACTIVITY_SERVICE);
                        // Without the activity manager nothing happens and the approval stays.
                        if (manager != null)
                            try {
                                Iterator tasks = manager.getAppTasks().iterator();

                                Object task;
                                while (true) {
                                    // No matching task ends the run and leaves the approval
                                    // pending.
                                    if (!tasks.hasNext()) return;
                                    task = tasks.next();
                                    ActivityManager.RecentTaskInfo info = ((ActivityManager.AppTask) task).getTaskInfo();
                                    // All three must hold: the recorded task id, a top activity,
                                    // and that activity's package equal to the recorded browser.
                                    if (info.id == approval.task && info.topActivity != null && approval.browser.equals(info.topActivity.getPackageName()))
                                        break;
                                }
                                // Cleared before the restart, so a second run finds no approval.
                                owner.approval = null;
                                owner.startActivity(new Intent(owner, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } catch (final RuntimeException unused) {
                            }
                    }
                }
                break;
        }
    }
}
