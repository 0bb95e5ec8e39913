package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativePlaybackActivity extends Activity {

	/** The player screen currently alive, if any. */
	public static WeakReference<NativePlaybackActivity> live;

	/** Parked playback sessions, kept only while the app lives. */
	public static final ConcurrentHashMap<String, NativePlaybackActivity.Session> SESSIONS =
			new ConcurrentHashMap<>();

	public boolean active;
	public int dropStrikes;
	public int fallbacks;
	public long foundMs;
	public ImageLoader images;
	public boolean inPip;
	/** Playback was paused behind the lock screen rather than torn down. */
	public boolean keptAlive;
	public boolean leftPip;
	public Library library;
	public FrameLayout loader;
	public PlayerSession media;
	public int memoryWarning;
	public TextView note;
	public FrameLayout osd;
	public SidePanel panel;
	/** The control that had focus when the side panel opened. */
	public View panelOpener;
	public boolean pipAllowed;
	public ImageView playButton;
	public ExoPlayer player;
	public long positionMs;
	public long resolveStarted;
	public NativePlaybackActivity.Session session;
	public String sessionKey;
	public ValueAnimator shimmerAnim;
	public long shownAt;
	public boolean sideways;
	public RingView spinner;
	public TextView stats;
	public SurfaceView surface;
	public ImageView touchExit;
	public boolean touchUi;
	public boolean turnedByHand;
	public FrameLayout upNext;
	public UprightHold upright;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ExecutorService worker = Executors.newSingleThreadExecutor();
	public final ExecutorService lookups = Executors.newSingleThreadExecutor();
	public int stage = 1;
	public String device = "TV";
	public final Runnable hideOsd = () -> setOsd(false);
	/**
	 * Re-posts itself every second until its callbacks are removed in onStop or onDestroy.
	 */
	public final Runnable tick = new Runnable() {
		@Override
		public void run() {
			updateTime();
			handler.postDelayed(this, 1000L);
		}
	};
	public final Runnable idleExit = () -> finish();
	/**
	 * Saves progress every 30 seconds while scheduled; onStart cancels it on return from the lock
	 * screen.
	 */
	public final Runnable lockTick = new Runnable() {
		@Override
		public void run() {
			saveProgress();
			handler.postDelayed(this, 30000L);
		}
	};
	public final ArrayList<TextView> pillLabels = new ArrayList<>();
	public String filter = "all";
	public final Runnable onControl = () -> bumpOsd();

	@Override
	public final void onDestroy() {
		active = false;
		// Drop every pending tick, save and exit first, so none of them runs against views or a
		// player being torn down below.
		handler.removeCallbacksAndMessages(null);
		ValueAnimator shimmerAnim = this.shimmerAnim;
		if (shimmerAnim != null) {
			shimmerAnim.cancel();
		}
		Control.listeners.remove(onControl);
		PlayerSession media = this.media;
		if (media != null) {
			media.hide();
			try {
				media.activity.unregisterReceiver(media.buttons);
			} catch (IllegalArgumentException e) {
				// The receiver was never registered.
			}
			MediaSession session = media.session;
			session.setActive(false);
			session.release();
			this.media = null;
		}
		WeakReference<NativePlaybackActivity> live = NativePlaybackActivity.live;
		// A newer screen may already have replaced the reference; only clear it if it is still
		// this one.
		if (live != null && live.get() == this) {
			NativePlaybackActivity.live = null;
		}
		cancelWork();
		stopModeWait();
		releasePlayer();
		worker.shutdownNow();
		lookups.shutdownNow();
		ImageLoader images = this.images;
		if (images != null) {
			images.closed = true;
			images.workers.shutdownNow();
			images.heroes.shutdownNow();
			images.main.removeCallbacksAndMessages(null);
			for (HttpURLConnection connection : images.connections) {
				connection.disconnect();
			}
			images.connections.clear();
			images.jobs.clear();
			images.cache.evictAll();
		}
		// Sessions are dropped only when the screen is really leaving, so a destroy for recreation
		// keeps the parked session for the next instance.
		if (isFinishing()) {
			String sessionKey = this.sessionKey;
			if (sessionKey != null) {
				SESSIONS.remove(sessionKey);
			}
		}
		super.onDestroy();
	}

	public final void onFirstReady() {
		// resolveStarted is set in onStart just before play(), so this measures start to first
		// ready frame.
		long elapsed = SystemClock.elapsedRealtime() - resolveStarted;
		Log.i("DalneviaPlayer", "playback ready after " + elapsed + " ms");
		Telemetry.time(elapsed, "play.start");
		NativePlaybackActivity.Session session = this.session;
		// The start is tallied once per session, even if readiness fires again after a later
		// restart.
		if (!session.counted) {
			session.counted = true;
			try {
				tallyStart();
			} catch (RuntimeException e) {
				// Counting must never stop playback.
			}
		}
		try {
			livePlay(elapsed);
		} catch (RuntimeException e) {
			// Reporting must never stop playback.
		}
		stage = 2;
		// Keep the first time the picture appeared; later ready events must not move it.
		if (shownAt == 0L) {
			shownAt = SystemClock.elapsedRealtime();
		}
		notePicture();
		// A phone turns sideways on its own only once, and never after the user turned it by hand
		// or while in picture-in-picture.
		if ("phone".equals(device) && !turnedByHand && !sideways && !inPip) {
			sideways = true;
			applyTurn();
		}
		mediaChanged();
		settleStruggle(15000L);
		if (loader.getVisibility() == View.VISIBLE) {
			shimmerAnim.cancel();
			loader.animate().alpha(0.0F).setDuration(450L)
					.withEndAction(() -> loader.setVisibility(View.GONE)).start();
		}
		// Reaching ready means the current source works, so the fallback count starts over.
		fallbacks = 0;
		spinner.setVisibility(View.GONE);
		setOsd(true);
		playButton.requestFocus();
		bumpOsd();
		lookUpNext();
		keepScreenOn();
	}

	@Override
	public final void onPause() {
		saveProgress();
		super.onPause();
	}

	@Override
	public final void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
		super.onPictureInPictureModeChanged(inPip, configuration);
		View touchExit = this.touchExit;
		if (touchExit != null) {
			touchExit.setVisibility(inPip ? View.GONE : View.VISIBLE);
		}
		this.inPip = inPip;
		settleStruggle(8000L);
		dropStrikes = 0;
		if (inPip) {
			Telemetry.count("player.pip");
			leftPip = false;
			setOsd(false);
			panel.close();
			stats.setVisibility(View.GONE);
			hideSkip();
			upNext.setAlpha(0.0F);
		} else {
			leftPip = true;
			if (upNext.getVisibility() == View.VISIBLE) {
				upNext.setAlpha(1.0F);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		leftPip = false;
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		ExoPlayer player = this.player;
		// Without a player, fall back to the last position stored in positionMs.
		bundle.putLong("position", player != null ? player.getCurrentPosition() : positionMs);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// With no session there is nothing to play, and active stays false.
		if (this.session == null) {
			return;
		}
		active = true;
		if (touchUi) {
			watchFolds(true);
		}
		UprightHold upright = this.upright;
		if (upright != null) {
			// Listen for orientation only while the upright hold is on and the device can report
			// orientation.
			if (upright.held && upright.canDetectOrientation()) {
				upright.enable();
			} else {
				upright.disable();
			}
		}
		Handler handler = this.handler;
		handler.post(tick);
		if (keptAlive) {
			// Back from the lock screen: turn the picture on again and carry on.
			keptAlive = false;
			// Cancel the idle exit and the periodic save that may be scheduled while the screen
			// was locked.
			handler.removeCallbacks(idleExit);
			handler.removeCallbacks(lockTick);
			ExoPlayer player = this.player;
			if (player != null) {
				TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();
				// Turn video back on; onStop disabled it when the screen locked.
				player.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
						.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build());
			}
			settleStruggle(8000L);
			updateTime();
			setOsd(true);
			bumpOsd();
			return;
		}
		loadSegments();
		NativePlaybackActivity.Session session = this.session;
		// A known URL plays at once; a pending pick opens the version list once and clears the
		// flag so the next start resolves as usual.
		if (session.url != null) {
			resolveStarted = SystemClock.elapsedRealtime();
			foundMs = 0L;
			showLoader(null);
			play();
		} else if (session.pick) {
			session.pick = false;
			findVersions(true);
		} else {
			resolve(null, "Finding the best source for your " + device + "\u2026", false);
		}
	}

	@Override
	public final void onStop() {
		OrientationEventListener upright = this.upright;
		if (upright != null) {
			upright.disable();
		}
		boolean touchUi = this.touchUi;
		Handler handler = this.handler;
		// Only a touch device that has reached playback and whose screen went dark takes this
		// path; keptAlive sends the next onStart down its resume branch.
		if (touchUi && !isFinishing() && this.player != null && stage == 2
				&& !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) {
			// The screen was locked mid-film: pause and drop the video track instead of
			// tearing playback down.
			keptAlive = true;
			Telemetry.count("player.lockScreen");
			this.player.pause();
			saveProgress();
			Library library = this.library;
			Handler writer = library.writer;
			Runnable writeProgress = library.writeProgress;
			writer.removeCallbacks(writeProgress);
			writer.post(writeProgress);
			watchFolds(false);
			panel.close();
			handler.removeCallbacks(tick);
			handler.removeCallbacks(hideOsd);
			ExoPlayer player = this.player;
			TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();
			player.setTrackSelectionParameters(trackSelectionParameters.buildUpon()
					.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
			mediaChanged();
			// Return before the release steps below so the player and its position survive the
			// lock.
			super.onStop();
			return;
		}
		// Decided before any state changes: a touch device stopped while in picture-in-picture, or
		// after leaving it without a resume, finishes instead of lingering stopped.
		boolean finishAfter = this.touchUi && !isFinishing() && (leftPip || inPip);
		active = false;
		session.pressedAt = 0L;
		if (this.touchUi) {
			watchFolds(false);
		}
		stopModeWait();
		saveProgress();
		learnFilmLine();
		Library library = this.library;
		Handler writer = library.writer;
		Runnable writeProgress = library.writeProgress;
		writer.removeCallbacks(writeProgress);
		writer.post(writeProgress);
		Sync.get(this).kick(2500L);
		cancelWork();
		releasePlayer();
		panel.close();
		// Clears the one-second tick and the OSD timer; onStart posts the tick again.
		handler.removeCallbacksAndMessages(null);
		note.animate().cancel();
		note.setVisibility(View.GONE);
		shimmerAnim.cancel();
		PlayerSession media = this.media;
		if (media != null) {
			media.hide();
		}
		super.onStop();
		if (finishAfter) {
			finish();
		}
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Levels below UI_HIDDEN are the running-state warnings; keep the highest one seen.
		if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			memoryWarning = Math.max(memoryWarning, level);
		}
		// RUNNING_LOW and every higher level, including all background levels, empty the image
		// cache.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			ImageLoader images = this.images;
			if (images != null) {
				images.cache.evictAll();
			}
		}
	}

	@Override
	public final void onUserLeaveHint() {
		super.onUserLeaveHint();
		int sdk = Build.VERSION.SDK_INT;
		// From Android 12 on, auto-enter in the params does this instead.
		if (sdk >= 26 && sdk < 31 && pipAllowed && stage == 2) {
			ExoPlayer player = this.player;
			// Only a screen that is actually set to play goes into picture-in-picture.
			if (player != null && player.getPlayWhenReady()) {
				try {
					enterPictureInPictureMode(pipParams());
				} catch (RuntimeException e) {
					// The system may refuse picture-in-picture.
				}
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Immersive sticky fullscreen.
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}
	}

	public final void openPanel() {
		View currentFocus = getCurrentFocus();
		// Remember the opener only when focus was inside the OSD, so closing the panel returns
		// focus there.
		if (currentFocus != null && osd.findFocus() == currentFocus) {
			panelOpener = currentFocus;
		}
		// Block focus into the OSD and the up-next card so D-pad moves stay in the panel; onClose
		// lifts the block.
		osd.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		upNext.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		boolean playing = stage == 2;
		SidePanel panel = this.panel;
		panel.onClose = () -> {
			osd.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			upNext.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			if (panelOpener != null) {
				panelOpener.requestFocus();
			}
			bumpOsd();
		};
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		View sheet = panel.panel;
		// Room is the widest content the 380 dp cap allows; both loops stop once a row reaches it,
		// since more measuring cannot change the result.
		int room = panel.dp(380.0F) - sheet.getPaddingLeft() - sheet.getPaddingRight();
		// Size the sheet to its widest row, within bounds.
		int widest = 0;
		ViewGroup list = panel.list;
		for (int i = 0; i < list.getChildCount() && widest < room; i++) {
			View child = list.getChildAt(i);
			int childWidth;
			if (child.getVisibility() == View.GONE) {
				childWidth = 0;
			} else {
				child.measure(unspecified, unspecified);
				childWidth = child.getMeasuredWidth();
			}
			widest = Math.max(widest, childWidth);
		}
		ViewGroup header = panel.header;
		// Header children start at index 1 and skip the subtitle view.
		for (int i = 1; i < header.getChildCount() && widest < room; i++) {
			if (header.getChildAt(i) != panel.sub) {
				View child = header.getChildAt(i);
				int childWidth;
				if (child.getVisibility() == View.GONE) {
					childWidth = 0;
				} else {
					child.measure(unspecified, unspecified);
					childWidth = child.getMeasuredWidth();
				}
				widest = Math.max(widest, childWidth);
			}
		}
		// Clamped to 280..380 dp including padding; for example 24 dp padding each side around a
		// 200 dp row gives 248, raised to 280.
		panel.width = Math.max(panel.dp(280.0F),
				Math.min(panel.dp(380.0F), sheet.getPaddingLeft() + widest + sheet.getPaddingRight()));
		ValueAnimator resize = panel.resize;
		// Stop a running resize so two animators never fight over the width.
		if (resize != null) {
			resize.cancel();
		}
		int width = sheet.getLayoutParams().width;
		boolean lowRate = panel.lowRate();
		if (!panel.open) {
			sheet.getLayoutParams().width = panel.width;
			sheet.requestLayout();
			panel.open = true;
			panel.setVisibility(View.VISIBLE);
			// On low frame rates the sheet fades in from a 28 dp offset instead of sliding its
			// full width.
			sheet.setAlpha(lowRate ? 0.0F : 1.0F);
			sheet.setTranslationX(lowRate ? panel.dp(28.0F) : panel.width);
			sheet.animate().translationX(0.0F).alpha(1.0F).setDuration(lowRate ? 160L : 280L)
					.setInterpolator(new DecelerateInterpolator(lowRate ? 1.6F : 2.2F)).start();
			View scrim = panel.scrim;
			scrim.animate().cancel();
			scrim.setAlpha(0.0F);
			// The scrim dims only when nothing plays; during playback the video is moved aside
			// instead.
			if (!playing) {
				scrim.animate().alpha(1.0F).setDuration(220L).start();
			}
		} else {
			int newWidth = panel.width;
			if (newWidth != width && lowRate) {
				sheet.getLayoutParams().width = newWidth;
				sheet.requestLayout();
			} else if (newWidth != width) {
				panel.resize = ValueAnimator.ofInt(sheet.getLayoutParams().width, panel.width).setDuration(220L);
				panel.resize.addUpdateListener(animation -> {
					panel.panel.getLayoutParams().width = (Integer) animation.getAnimatedValue();
					panel.panel.requestLayout();
				});
				panel.resize.start();
			}
		}
		panel.scroll.scrollTo(0, 0);
		// Focus the selected row, else the first focusable row, else the header's buttons.
		boolean focused = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// The selected row is marked with Boolean.TRUE as its tag.
			if (child.isFocusable() && child.getTag() == Boolean.TRUE) {
				child.requestFocus();
				focused = true;
				break;
			}
		}
		if (!focused) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i).isFocusable()) {
					list.getChildAt(i).requestFocus();
					focused = true;
					break;
				}
			}
		}
		if (!focused) {
			// Header buttons from index 3 on are tried in order until one takes focus.
			for (int i = 3; i < header.getChildCount() && !header.getChildAt(i).requestFocus(); i++) {}
		}
		if (playing) {
			setOsd(false);
			moveVideo(true);
		}
		// Keep the OSD from hiding on its timer while the panel is open.
		handler.removeCallbacks(hideOsd);
	}

	/** Tag holds the chip's filter, then its focused, selected and plain backgrounds. */
	public final void paintChip(TextView view, boolean focused) {
		Object[] tag = (Object[]) view.getTag();
		Object chipFilter = tag[0];
		// A chip with a null filter is never shown as selected; focus outranks selection.
		boolean selected = chipFilter != null && chipFilter.equals(filter);
		view.setBackground((Drawable) tag[focused ? 1 : selected ? 2 : 3]);
		view.setTextColor(focused ? -16315886 : selected ? -723205 : -1193088778);
	}

	public final LinearLayout pill(LinearLayout row, int icon, String label, Runnable action) {
		LinearLayout pill = Ui.row(this, 16);
		pill.setPadding(Ui.dp(this, 16.0F), 0, Ui.dp(this, 18.0F), 0);
		pill.setFocusable(true);
		pill.setContentDescription(label);
		IconDrawable iconDrawable = new IconDrawable(icon, -723205);
		ImageView iconView = new ImageView(this);
		iconView.setImageDrawable(iconDrawable);
		pill.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(this, 20.0F), Ui.dp(this, 20.0F)));
		TextView text = Ui.line(this, label, 14.0F, Ui.semibold, -723205);
		text.setPadding(Ui.dp(this, 9.0F), 0, 0, 0);
		pill.addView(text);
		if (touchUi) {
			pillLabels.add(text);
		}
		GradientDrawable focusedBackground = Ui.round(Ui.dp(this, 22.0F), -723205);
		GradientDrawable plainBackground = Ui.round(Ui.dp(this, 22.0F), 536870911);
		pill.setBackground(plainBackground);
		pill.setOnFocusChangeListener((v, hasFocus) -> {
			v.setBackground(hasFocus ? focusedBackground : plainBackground);
			iconDrawable.setTint(hasFocus ? -16315886 : -723205);
			text.setTextColor(hasFocus ? -16315886 : -723205);
		});
		pill.setOnClickListener(v -> {
			bumpOsd();
			action.run();
		});
		if (touchUi) {
			KeptFile.pressable(pill, Ui.dp(this, 22.0F));
		}
		// Wrap the pill's content in width with a fixed height of 44 dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.dp(this, 44.0F));
		params.leftMargin = Ui.dp(this, 10.0F);
		row.addView(pill, params);
		return pill;
	}

	public final PictureInPictureParams pipParams() {
		PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
		PlayerSession media = this.media;
		ArrayList<RemoteAction> actions = new ArrayList<>();
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 26) {
			boolean playing = media.host.playing();
			NativePlaybackActivity activity = media.activity;
			// Integer division drops the remainder, so a 15500 ms step reads "15 seconds".
			String back = "Back " + media.host.step() / 1000L + " seconds";
			actions.add(new RemoteAction(Icon.createWithResource(activity, R.drawable.ic_media_back),
					back, back, media.button(1)));
			actions.add(new RemoteAction(Icon.createWithResource(activity,
					playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play), playing ? "Pause" : "Play",
					playing ? "Pause" : "Play", media.button(2)));
			String forward = "Forward " + media.host.step() / 1000L + " seconds";
			actions.add(new RemoteAction(Icon.createWithResource(activity, R.drawable.ic_media_forward),
					forward, forward, media.button(3)));
		}
		PictureInPictureParams.Builder params = builder.setActions(actions);
		ExoPlayer player = this.player;
		VideoSize videoSize = player != null ? player.getVideoSize() : VideoSize.UNKNOWN;
		int width = videoSize.width;
		if (width > 0) {
			int height = videoSize.height;
			if (height > 0) {
				// The system only accepts aspect ratios between 1:2.39 and 2.39:1.
				float ratio = Math.max(0.42016804F, Math.min(2.38F, width * videoSize.pixelWidthHeightRatio / height));
				params.setAspectRatio(new Rational(Math.round(ratio * 1000.0F), 1000));
				Rect rect = new Rect();
				View surface = this.surface;
				if (surface != null && surface.getGlobalVisibleRect(rect)) {
					params.setSourceRectHint(rect);
				}
			}
		}
		if (sdk >= 31) {
			ExoPlayer current = this.player;
			// The flag reflects state at the time of this call and stays so until new params are
			// built and applied.
			boolean autoEnter = pipAllowed && stage == 2 && current != null && current.getPlayWhenReady();
			params.setAutoEnterEnabled(autoEnter);
		}
		return params.build();
	}
}
