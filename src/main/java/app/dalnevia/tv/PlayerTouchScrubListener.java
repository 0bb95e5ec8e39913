package app.dalnevia.tv;

import android.view.MotionEvent;
import android.view.View;

public final class PlayerTouchScrubListener implements View.OnTouchListener {
	private final PlayerTouch touch;
	public PlayerTouchScrubListener(PlayerTouch touch) {
		this.touch = touch;
	}
	@Override public boolean onTouch(View v, MotionEvent e) {
		if (touch.locked) return false;
		// position along the bar, inside its horizontal padding, as a fraction
		float pad = Ui.dp(touch.activity, 10);
		float w = v.getWidth() - pad * 2;
		float f = Math.max(0f, Math.min(1f, (e.getX() - pad) / Math.max(1, w)));
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: touch.host.scrub(f, false); break;
			case MotionEvent.ACTION_UP: touch.host.scrub(f, true); break;
			case MotionEvent.ACTION_CANCEL: touch.host.scrub(-1f, true); break;
		}
		return true;
	}
}
