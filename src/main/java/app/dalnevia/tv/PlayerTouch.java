package app.dalnevia.tv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlayerTouch {

	public interface Host {
		boolean playing();
		boolean controlsShown();

		void scrub(float fraction, boolean done);
		void showControls(boolean shown);
		void skip(long by);
		long step();
	}

	public final Activity activity;
	public final FrameLayout root;
	public final Host host;
	public final AudioManager audio;

	public final TextView bubble;
	public final ImageView lockBadge;
	public int pictureHeight;
	public final GestureDetector taps;

	public boolean locked;
	public long unlockArmedUntil;

	public int streakSide;
	public long streakUntil;
	public long streakTotal;

	public int adjusting;
	public float startY;
	public float startLevel;
	public int lastVolume;
	public int maxVolume;
	public int lastBrightness;

	public final PlayerTouchTimer hideBubble = new PlayerTouchTimer(this, 0);
	public final PlayerTouchTimer hideLock = new PlayerTouchTimer(this, 1);

	public void say(int align, long ms, String text) {
		bubble.setText(text);
		bubble.setTranslationX(root.getWidth() * align / 3f);
		bubble.setTranslationY(pictureHeight > 0 ? pictureHeight / 2f - root.getHeight() / 2f : 0f);
		bubble.animate().cancel();
		bubble.setAlpha(1f);
		bubble.removeCallbacks(hideBubble);
		bubble.postDelayed(hideBubble, ms);
	}

	public void showLock() {
		lockBadge.setVisibility(View.VISIBLE);
		lockBadge.animate().cancel();
		lockBadge.setAlpha(1f);
		lockBadge.removeCallbacks(hideLock);
		lockBadge.postDelayed(hideLock, 2500);
	}

	// -1 for the left third of the view, 1 for the right third, 0 for the middle
	private int side(float x) {
		float w = root.getWidth();
		return x < w / 3f ? -1 : x > w * 2f / 3f ? 1 : 0;
	}

	private void skip(int side) {
		long step = host.step();
		host.skip(side * step);
		streakSide = side;
		streakUntil = SystemClock.uptimeMillis() + 700;
		streakTotal += step;
		say(side, 650, (side < 0 ? "−" : "+") + streakTotal / 1000 + " s");
	}

	public PlayerTouch(Activity activity, FrameLayout root, final Host host) {
		this.activity = activity;
		this.root = root;
		this.host = host;
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		bubble = Ui.text(activity, "", 15, Ui.semibold, 0xFFF4F6FB);
		bubble.setBackground(Ui.round(Ui.dp(activity, 22), 0xB3000000));
		bubble.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 10), Ui.dp(activity, 18), Ui.dp(activity, 10));
		bubble.setAlpha(0f);
		root.addView(bubble, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		lockBadge = new ImageView(activity);
		lockBadge.setImageDrawable(new IconDrawable(16, 0xFFF4F6FB));
		int pad = Ui.dp(activity, 14);
		lockBadge.setPadding(pad, pad, pad, pad);
		lockBadge.setBackground(Ui.round(Ui.dp(activity, 30), 0x99000000));
		lockBadge.setAlpha(0f);
		lockBadge.setVisibility(View.GONE);
		lockBadge.setOnClickListener(v -> {
			locked = false;
			lockBadge.setVisibility(View.GONE);
		});
		FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(Ui.dp(activity, 56), Ui.dp(activity, 56), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lb.topMargin = Ui.dp(activity, 28);
		root.addView(lockBadge, lb);

		taps = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDown(MotionEvent event) {
				return true;
			}

			// further taps on the same side during a skip streak keep skipping
			@Override public boolean onSingleTapUp(MotionEvent event) {
				if (locked) return false;
				if (SystemClock.uptimeMillis() <= streakUntil) {
					int side = side(event.getX());
					if (side != 0 && side == streakSide) {
						skip(side);
						return true;
					}
				}
				return false;
			}

			@Override public boolean onDoubleTap(MotionEvent event) {
				if (locked || !host.playing()) return false;
				int side = side(event.getX());
				if (side == 0) {
					host.showControls(!host.controlsShown());
					return true;
				}
				if (SystemClock.uptimeMillis() > streakUntil || side != streakSide) streakTotal = 0;
				skip(side);
				return true;
			}

			@Override public boolean onSingleTapConfirmed(MotionEvent event) {
				if (locked) {
					showLock();
					return true;
				}
				if (SystemClock.uptimeMillis() <= streakUntil) return true;
				host.showControls(!host.controlsShown());
				return true;
			}
		});

		root.setOnTouchListener((v, e) -> {
			if (!host.playing() && !locked) return false;
			taps.onTouchEvent(e);
			if (locked) return true;
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					// swipes starting near the top or bottom edge adjust nothing
					float y = e.getY();
					float th = Ui.dp(activity, 40);
					adjusting = (y < th || y > root.getHeight() - th) ? -1 : 0;
					startY = e.getY();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					float dy = startY - e.getY();
					float h = root.getHeight();
					if (adjusting == 0) {
						if (Math.abs(dy) < Ui.dp(activity, 18)) break;
						if (e.getHistorySize() > 0 && Math.abs(e.getX() - e.getHistoricalX(0)) > 2f * Math.abs(e.getY() - e.getHistoricalY(0))) {
							adjusting = -1;
							break;
						}
						// right half adjusts the volume, left half the brightness
						adjusting = e.getX() > root.getWidth() / 2f ? 1 : 2;
						startY = e.getY();
						if (adjusting == 1) {
							maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
							startLevel = maxVolume <= 0 ? 0f : (float) lastVolume / maxVolume;
						} else {
							float b = activity.getWindow().getAttributes().screenBrightness;
							if (b < 0) {
								b = 0.5f;
								try { b = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; }
								catch (Settings.SettingNotFoundException ignored) { }
							}
							startLevel = b;
						}
						lastBrightness = -1;
						dy = 0f;
					}
					if (adjusting < 0) break;
					float delta = dy / (h * 0.7f);
					float level = Math.max(0f, Math.min(1f, startLevel + delta));
					if (adjusting == 1) {
						int vol = Math.round(level * maxVolume);
						if (vol != lastVolume) {
							audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
							lastVolume = vol;
						}
					} else {
						int pct = Math.round(level * 100f);
						if (pct != lastBrightness) {
							lastBrightness = pct;
							WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
							attributes.screenBrightness = Math.max(0.02f, level);
							activity.getWindow().setAttributes(attributes);
						}
					}
					say(0, 650, (adjusting == 1 ? "Volume " : "Brightness ") + Math.round(level * 100) + "%");
					break;
				}
			}
			return true;
		});
	}
}
