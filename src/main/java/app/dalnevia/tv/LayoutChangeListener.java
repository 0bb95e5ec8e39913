package app.dalnevia.tv;

import android.view.View;

/**
 * OnLayoutChangeListener with two uses: re-running the dialog resize on every layout change, or,
 * for the player, posting a task on its handler when the view's width or height changed.
 */
final class LayoutChangeListener implements View.OnLayoutChangeListener {
    /** Single captured operand; which of the two uses above holds is fixed by {@link #kind}. */
    private final Object target;
    /** 0 = run the Runnable; 1 = post a task on the player's handler on a size change. */
    private final int kind;

    /** target = the Runnable (a LayoutSizer) run on every layout change. */
    LayoutChangeListener(Runnable r) { this.kind = 0; this.target = r; }
    /** target = the owning NativePlaybackActivity. */
    LayoutChangeListener(NativePlaybackActivity act) { this.kind = 1; this.target = act; }

    @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int oR, int oB) {
        switch (kind) {
            case 0:
                ((Runnable) target).run(); return;
            default:
                // Compares the new and old width and height; a move without a resize posts
                // nothing.
                if (r - l != oR - ol || b - t != oB - ot) {
                    NativePlaybackActivity act = (NativePlaybackActivity) target;
                    // Posted, so the task runs after the current layout pass.
                    act.handler.post(new PlayerCommand(act, 15));
                }
                return;
        }
    }
}
