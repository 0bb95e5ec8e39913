package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

/** Draws the progress bar straight on a canvas: the track, the buffered and
 *  played parts, the marked spans and a thumb that grows with focus. While
 *  scrubbing, a line and a time bubble show the scrub position.
 */
public final class TimelineView extends View
{
	/**
	 * Run each time the view loses focus, after the shrink animation has started.
	 */
	public Runnable onFocusLost;

	public final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint buffered = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint played = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** The scrub bubble, so you can see the time you're aiming at rather than
	 *  where you're holding it.
	 */
	public final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bubbleText = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** A line at the scrub position. */
	public final Paint ghost = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Paint mark = new Paint();
	public final Paint gap = new Paint();
	public final RectF rect = new RectF();

	/** Only there below Pie, which is where there's no real shadow to cast. */
	public Paint softShadow;
	public LinearGradient shader;
	/**
	 * The width the cached gradient was built for; a new width rebuilds it so the colours span the
	 * bar from pad to end.
	 */
	public int shaderWidth;

	/**
	 * 0 when unfocused, 1 when focused, in between while animating.
	 */
	public float focusAmount;
	public ValueAnimator focusAnim;

	public long position;
	public long bufferedPosition;
	public long duration;
	/** The scrub position, or -1 when not scrubbing. */
	public long scrub = -1L;
	public IntroDb.Span[] marks = new IntroDb.Span[0];

	public TimelineView(Activity activity)
	{
		super(activity);
		setFocusable(true);
		track.setColor(0x40FFFFFF);
		buffered.setColor(0x4DFFFFFF);
		thumb.setColor(0xFFF4F6FB);
		ghost.setColor(0xCCFFFFFF);
		mark.setColor(0x59FFFFFF);
		gap.setColor(0xB3000000);
		bubble.setColor(0xFFF4F6FB);
		bubbleText.setColor(0xFF070A12);
		bubbleText.setTypeface(Ui.bold);
		bubbleText.setTextSize(dp(13));
		bubbleText.setTextAlign(Paint.Align.CENTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// a genuinely soft edge instead of a hard outlined circle
			thumb.setShadowLayer(dp(6), 0, dp(1), 0x66000000);
		}
		else
		{
			// below Pie, fake the shadow with a radial gradient
			softShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			softShadow.setShader(new RadialGradient(0, 0, 1,
				new int[] {0x33000000, 0x33000000, 0},
				new float[] {0, 0.55f, 1}, Shader.TileMode.CLAMP));
		}
		setOnFocusChangeListener((v, focused) ->
		{
			animate(focused);
			if (!focused && onFocusLost != null) onFocusLost.run();
		});
	}

	public void set(long position, long bufferedPosition, long duration)
	{
		// Unchanged values skip invalidate, so frequent progress updates redraw only on change.
		if (position == this.position && bufferedPosition == this.bufferedPosition && duration == this.duration)
		{
			return;
		}
		this.position = position;
		this.bufferedPosition = bufferedPosition;
		this.duration = duration;
		invalidate();
	}

	public void scrub(long ms)
	{
		scrub = ms;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		float width = getWidth();
		float height = getHeight();
		float pad = dp(10);
		float end = width - pad;
		float span = end - pad;
		float midline = height - dp(14);
		// Bar height grows from 4dp to 6.5dp as focusAmount goes from 0 to 1; half of it is the
		// corner radius, keeping the ends round.
		float h = dp(4) + focusAmount * dp(2.5f);
		float radius = h / 2;
		if (shader == null || shaderWidth != (int) width)
		{
			shaderWidth = (int) width;
			shader = new LinearGradient(pad, 0, end, 0, Ui.GRADIENT, null, Shader.TileMode.CLAMP);
			played.setShader(shader);
		}
		rect.set(pad, midline - radius, end, midline + radius);
		canvas.drawRoundRect(rect, radius, radius, track);
		// With no known duration only the empty track is drawn, which also keeps at() from
		// dividing by zero.
		if (duration <= 0) return;
		float buffedX = pad + Math.min(1f, (float)bufferedPosition / duration) * span;
		// A right edge of at least pad + h keeps the rounded bar as wide as it is tall, even near
		// zero.
		rect.set(pad, midline - radius, Math.max(pad + h, buffedX), midline + radius);
		canvas.drawRoundRect(rect, radius, radius, buffered);
		// marked spans, under the played part
		for (IntroDb.Span s : marks)
		{
			if (s != null)
			{
				float a = at(s.start, pad, span);
				float b = at(s.end, pad, span);
				canvas.drawRect(a, midline - radius, b, midline + radius, mark);
			}
		}
		float playedX = at(position, pad, span);
		rect.set(pad, midline - radius, Math.max(pad + h, playedX), midline + radius);
		canvas.drawRoundRect(rect, radius, radius, played);
		for (IntroDb.Span s : marks)
		{
			if (s != null)
			{
				float a = at(s.start, pad, span);
				float b = at(s.end, pad, span);
				// 2dp dark cuts mark each span edge, except where the edge falls inside the
				// rounded end caps.
				if (a > pad + radius) canvas.drawRect(a - (dp(1)), midline - radius, a + (dp(1)), midline + radius, gap);
				if (b < end - radius) canvas.drawRect(b - (dp(1)), midline - radius, b + (dp(1)), midline + radius, gap);
			}
		}
		boolean scrubbing = scrub >= 0;
		// Scrubbing moves the head to the scrub time, clamped at the right end like at().
		float headX = scrubbing ? pad + Math.min(1f, (float)scrub / duration) * span : playedX;
		if (scrubbing)
		{
			canvas.drawRect(headX - (dp(1)), midline - dp(9), headX + (dp(1)), midline + dp(9), ghost);
			String label = clock(scrub);
			float labelW = bubbleText.measureText(label);
			// padded pill, clamped so it stays inside the view
			float pillW = labelW + dp(20);
			float half = pillW / 2;
			// Keeps the pill inside the view: with a 60dp pill, half is 30dp, so a head at 5dp
			// centres the bubble at 30dp.
			float cx = Math.max(half, Math.min(width - half, headX));
			rect.set(cx - half, midline - dp(46), cx + half, midline - dp(18));
			canvas.drawRoundRect(rect, dp(8), dp(8), bubble);
			canvas.drawText(label, cx, midline - dp(27), bubbleText);
		}
		// thumb radius grows with focus
		float gripR = dp(5) + focusAmount * dp(4);
		if (softShadow != null)
		{
			int save = canvas.save();
			canvas.translate(headX, midline + (dp(1)));
			// The gradient is a unit circle, so scaling by gripR + 6dp sizes the fake shadow just
			// past the thumb, shifted 1dp down like the Pie shadow layer.
			canvas.scale(gripR + (dp(6)), gripR + (dp(6)));
			canvas.drawCircle(0, 0, 1, softShadow);
			canvas.restoreToCount(save);
		}
		canvas.drawCircle(headX, midline, gripR, thumb);
	}

	public float at(long ms, float left, float span)
	{
		// Linear map clamped at the right end: duration 600000, ms 150000, left 10, span 300 gives
		// 10 + 0.25 * 300 = 85.
		return left + Math.min(1f, (float)ms / duration) * span;
	}

	private void animate(boolean focused)
	{
		if (focusAnim != null) focusAnim.cancel();
		// Starting from the current focusAmount lets a quick refocus reverse without a jump; the
		// old animator is cancelled first so two never fight.
		focusAnim = ValueAnimator.ofFloat(focusAmount, focused ? 1 : 0);
		focusAnim.setDuration(160);
		focusAnim.setInterpolator(new DecelerateInterpolator());
		focusAnim.addUpdateListener(a ->
		{
			focusAmount = (float)a.getAnimatedValue();
			invalidate();
		});
		focusAnim.start();
	}

	public static String clock(long ms)
	{
		// Negative times show as 0:00; 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
		long s = Math.max(0, ms / 1000);
		if (s >= 3600)
		{
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	public float dp(float dp)
	{
		// Converts dp to pixels; at density 2, dp(10) is 20.
		return dp * getResources().getDisplayMetrics().density;
	}
}
