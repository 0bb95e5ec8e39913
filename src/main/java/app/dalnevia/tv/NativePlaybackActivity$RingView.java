package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

// The loading spinner: a faint ring track with a rotating gradient arc.
public final class NativePlaybackActivity$RingView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    public final ValueAnimator spin = ValueAnimator.ofFloat(0, 360);
    public SweepGradient sweep;
    public float angle;

    public NativePlaybackActivity$RingView(NativePlaybackActivity host) {
        super(host);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 0 to 360 degrees in 900 ms, linear and repeating, makes a steady 400 degrees per second.
        spin.setDuration(900);   // one turn
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> {
            angle = (Float) a.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // The arc's gradient, centred on the view: from transparent into the arc's colours.
        float cx = w / 2f, cy = h / 2f;
        // The first stop is fully transparent, so the arc fades in from its start toward the last
        // colour.
        sweep = new SweepGradient(cx, cy,
                new int[]{ 0x003CE6D3, 0xFF3CE6D3, 0xFF6C8CFF, 0xFFA06BFF },
                new float[]{ 0f, 0.35f, 0.70f, 1f });
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        // The stroke is at least 3 px, for example 6 px for a 66 px view.
        float stroke = Math.max(3f, w / 11f);
        paint.setStrokeWidth(stroke);
        float inset = stroke;
        // Inset by the whole stroke so the centred stroke stays inside the view.
        oval.set(inset, inset, w - inset, getHeight() - inset);
        // The track: white at 15%.
        paint.setShader(null);
        paint.setColor(0x26FFFFFF);
        canvas.drawOval(oval, paint);
        // Opaque again so the track's alpha doesn't dim the gradient.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(sweep);
        canvas.save();
        canvas.rotate(angle, w / 2f, getHeight() / 2);
        // A 300-degree arc leaves a 60-degree gap and turns with the animated angle.
        canvas.drawArc(oval, 0, 300, false, paint);
        canvas.restore();
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        // Only spin while visible.
        if (visible) { if (!spin.isStarted()) spin.start(); }
        else spin.cancel();
    }
}
