package app.dalnevia.tv;

import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Waits for the display to report the mode that was requested, then, after a short settle
 * delay, posts the follow-up work for the player.
 */
public final class DisplayModeWatcher implements DisplayManager.DisplayListener {
	public final NativePlaybackActivity activity;

	public final Display display;

	public final ExoPlayer owner;

	public DisplayModeWatcher(NativePlaybackActivity activity, Display display, ExoPlayer owner) {
		this.activity = activity;
		this.display = display;
		this.owner = owner;
	}

	@Override
	public void onDisplayChanged(int d) {
		// Changes to any other mode are ignored.
		if (display.getMode().getModeId() != activity.modeRequested) return;
		// Every matching change posts its own releaseModeHold after 1200 ms, so repeated callbacks
		// post it again.
		activity.handler.postDelayed(() -> activity.releaseModeHold(owner), 1200);
	}

	@Override
	public void onDisplayAdded(int d) {
	}

	@Override
	public void onDisplayRemoved(int d) {
	}
}
