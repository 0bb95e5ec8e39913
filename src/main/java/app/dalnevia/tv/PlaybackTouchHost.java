/*
 * Connects touch gestures to the playback activity's player, timers and controls. Kind 0 counts as
 * playing when the player will play when ready and calls mediaChanged after a skip; other kinds
 * count as playing in stage 2 with the panel closed. Scrubbing moves a timeline target and seeks
 * only on commit.
 */
package app.dalnevia.tv;

import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackTouchHost implements PlayerTouch.Host {
	public final int kind;

	public final NativePlaybackActivity activity;

	@Override
	public final boolean playing() {
		switch (kind) {
			case 0:
				return activity.player != null && activity.player.getPlayWhenReady();
			default:
				return activity.stage == 2 && !activity.panel.open;
		}
	}

	public void play() {
		final ExoPlayer player = activity.player;
		if (player == null) return;
		// The sleep check runs only when keptAlive is set and playback has not ended.
		if (activity.keptAlive && player.getPlaybackState() != Player.STATE_ENDED &&
				(activity.sleepCard.getVisibility() == View.VISIBLE || activity.sleepAt > 0 &&
						SystemClock.elapsedRealtime() >= activity.sleepAt)) {
			// Resuming while the sleep countdown runs or is due cancels the sleep timer.
			Telemetry.count("player.sleep.keptWatching");
			activity.sleepAt = 0L;
			activity.handler.removeCallbacks(activity.sleepExit);
			activity.sleepCard.setVisibility(View.GONE);
		}
		activity.player.play();
		// Resuming also cancels any pending idle exit.
		activity.handler.removeCallbacks(activity.idleExit);
	}

	@Override
	public void scrub(float frac, boolean commit) {
		// A negative fraction cancels the scrub.
		if (frac < 0) {
			activity.cancelScrub();
			return;
		}
		ExoPlayer player = activity.player;
		if (player == null || !player.isCurrentMediaItemSeekable() || player.getDuration() <= 0) return;
		// A negative scrubTarget means no scrub is active, so the play state is saved only when a
		// scrub starts.
		if (activity.scrubTarget < 0) activity.scrubResume = player.getPlayWhenReady();
		// The target stays at least 1000 ms before the end: at duration 60000, frac 1.0 gives
		// 59000, and durations under 1000 clamp to 0.
		activity.scrubTarget = Math.max(0, Math
				.min(player.getDuration() - 1000, (long) (frac * player.getDuration())));
		// The bar follows the finger; the player only seeks when the scrub is committed.
		activity.timeline.scrub(activity.scrubTarget);
		activity.updateTime();
		activity.bumpOsd();
		if (commit) activity.commitScrub();
	}

	@Override
	public void showControls(boolean show) {
		// In tabletop mode the controls stay up unless the touch lock is on.
		if (!show && activity.tabletop && !activity.touch.locked) return;
		activity.setOsd(show);
		if (show) activity.bumpOsd();
	}

	@Override
	public final void skip(long delta) {
		// Both kinds seek the same way and differ only in what is refreshed afterwards.
		switch (kind) {
			case 0:
				activity.seekBy(delta);
				activity.mediaChanged();
				return;
			default:
				activity.seekBy(delta);
				if (activity.osdUp) activity.bumpOsd();
				return;
		}
	}

	@Override
	public final long step() {
		switch (kind) {
			case 0:
				return activity.prefs.seekStepMs();
			default:
				return activity.prefs.seekStepMs();
		}
	}

	@Override
	public boolean controlsShown() {
		return activity.osdUp;
	}

	public PlaybackTouchHost(NativePlaybackActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
}
