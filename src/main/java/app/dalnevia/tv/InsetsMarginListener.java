package app.dalnevia.tv;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/** Keeps a view's left and top margins at the given margin plus the safe
 *  inset on those edges.
 */
public final class InsetsMarginListener implements View.OnApplyWindowInsetsListener
{
	public final NativePlaybackActivity activity;
	public final int margin;

	public InsetsMarginListener(NativePlaybackActivity activity, int margin)
	{
		this.activity = activity;
		this.margin = margin;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
	{
		Rect cut = KeptFile.safe(activity, insets);
		// Assumes the view sits in a FrameLayout; any other parent's params fail this cast.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		int left = margin + cut.left;
		int top = margin + cut.top;
		// Params are set only on a change, so repeated insets dispatches do not keep requesting
		// layout.
		if (lp.leftMargin != left || lp.topMargin != top)
		{
			lp.leftMargin = left;
			lp.topMargin = top;
			v.setLayoutParams(lp);
		}
		// The insets are passed on unconsumed.
		return insets;
	}
}
