package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Focus handlers selected by a kind tag.
 *
 * <p>kind selects; target:
 * <ul>
 *   <li>1 -> modal button focus: the rounded background is shown while focused and cleared
 *             otherwise. target = GradientDrawable roundRect.</li>
 *   <li>2 -> timeline focus: animate the focus amount towards 1 or 0 and report focus loss.
 *             target = TimelineView view.</li>
 * </ul>
 */
final class FocusHighlighter implements View.OnFocusChangeListener {
    private final int kind;
    private final Object target;

    /** Modal button: focus -> rounded background on / none off. */
    FocusHighlighter(GradientDrawable roundRect) {
        this.kind = 1; this.target = roundRect;
    }

    /** Timeline: focus-amount animation plus the focus-lost callback. target = TimelineView. */
    FocusHighlighter(TimelineView view) {
        this.kind = 2; this.target = view;
    }

    @Override public void onFocusChange(View v, boolean f) {
        switch (kind) {
            case 1:
                v.setBackground(f ? (GradientDrawable) target : null);
                break;
            // Any kind other than 1 is treated as the timeline case.
            default: {
                TimelineView tv = (TimelineView) target;
                // Cancel the running animation first so two animators never write focusAmount at
                // once.
                if (tv.focusAnim != null) tv.focusAnim.cancel();
                // Starts from the current amount, so a quick focus flip reverses midway, e.g. from
                // 0.4 back to 0 rather than from 1.
                tv.focusAnim = ValueAnimator.ofFloat(tv.focusAmount, f ? 1f : 0f);
                tv.focusAnim.setDuration(180);
                tv.focusAnim.addUpdateListener(a -> { tv.focusAmount = (float) a.getAnimatedValue(); tv.invalidate(); });
                tv.focusAnim.start();
                // Losing focus notifies the timeline's listener.
                if (!f && tv.onFocusLost != null) tv.onFocusLost.run();
                break;
            }
        }
    }
}
