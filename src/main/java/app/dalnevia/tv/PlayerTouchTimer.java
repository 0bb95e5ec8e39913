package app.dalnevia.tv;

import android.view.View;

public final class PlayerTouchTimer implements Runnable {
	private final int kind;
	private final PlayerTouch touch;

	public PlayerTouchTimer(PlayerTouch touch, int kind) {
		this.kind = kind;
		this.touch = touch;
	}

	@Override public void run() {
		switch (kind) {
			case 0: touch.bubble.animate().alpha(0f).setDuration(250).start(); break;
			case 1:
				touch.lockBadge.animate().alpha(0f).setDuration(250).withEndAction(new PlayerTouchTimer(touch, 2)).start();
				break;
			default: touch.lockBadge.setVisibility(View.GONE); break;
		}
	}
}
