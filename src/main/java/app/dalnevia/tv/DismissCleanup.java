package app.dalnevia.tv;

import android.content.DialogInterface;
import android.view.View;

/**
 * AlertDialog{@code setOnDismissListener}: detaches the layout-change listener from both views and
 * removes the pending resize from the anchor.
 */
final class DismissCleanup implements DialogInterface.OnDismissListener {
    private final View anchor;
    private final LayoutChangeListener layoutListener;
    private final View anchorDecor;
    private final LayoutSizer sizer;

    /** anchor = view to detach the listener from and drop {@code sizer} from; anchorDecor = second view to detach from; l = the listener to remove. */
    DismissCleanup(View anchor, LayoutChangeListener l, View anchorDecor, LayoutSizer sizer) {
        this.anchor = anchor; this.layoutListener = l; this.anchorDecor = anchorDecor; this.sizer = sizer;
    }

    @Override public void onDismiss(DialogInterface di) {
        // The same listener is removed from both views; removing it from a view it is not on has
        // no effect.
        anchor.removeOnLayoutChangeListener(layoutListener);
        anchorDecor.removeOnLayoutChangeListener(layoutListener);
        // Drops a resize still queued on the anchor, so none runs after dismissal.
        anchor.removeCallbacks(sizer);
    }
}
