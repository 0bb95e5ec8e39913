package app.dalnevia.tv;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A player glyph drawn as plain shapes in one colour: 1 play, 2 pause, 3 and 4 seek back and
 * forward (label holds the seconds), 5 audio, 6 subtitles, 7 sources, 8 skip, 9 more, 10 check,
 * 11 alert, 12 retry, 13 bolt, 14 close, 15 episodes, 16 lock, 17 rotate; 0 draws nothing.
 * It has no size of its own and fills its bounds.
 */
public final class IconDrawable extends Drawable {
    /** Switched in place; call invalidateSelf after a change. */
    public int glyph;
    /** Text drawn inside the seek glyphs. */
    public String label;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();
    private ColorStateList tintList;

    public IconDrawable(int glyph, int argb) {
        this.glyph = glyph;
        fill.setStyle(Paint.Style.FILL);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        fill.setTextAlign(Paint.Align.CENTER);
        fill.setFakeBoldText(true);
        tint(argb);
    }

    public void tint(int argb) {
        fill.setColor(argb);
        line.setColor(argb);
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        tintList = tint;
        if (tint != null) tint(tint.getColorForState(getState(), tint.getDefaultColor()));
    }

    @Override
    public boolean isStateful() {
        return tintList != null && tintList.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tintList == null) return false;
        int c = tintList.getColorForState(state, tintList.getDefaultColor());
        if (c == fill.getColor()) return false;
        tint(c);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        if (s <= 0 || glyph == 0) return;
        // Every glyph is laid out on a 24-unit square centred in the bounds.
        float u = s / 24f;
        float x0 = b.exactCenterX() - 12 * u, y0 = b.exactCenterY() - 12 * u;
        line.setStrokeWidth(2 * u);
        path.reset();
        switch (glyph) {
            case 1: // play
                poly(x0, y0, u, 7, 4, 20, 12, 7, 20);
                canvas.drawPath(path, fill);
                break;
            case 2: // pause
                canvas.drawRect(x0 + 6 * u, y0 + 5 * u, x0 + 10 * u, y0 + 19 * u, fill);
                canvas.drawRect(x0 + 14 * u, y0 + 5 * u, x0 + 18 * u, y0 + 19 * u, fill);
                break;
            case 3: // back N seconds
            case 4: // forward N seconds
            case 12: // retry
            case 17: { // rotate
                boolean back = glyph == 3;
                oval.set(x0 + 3 * u, y0 + 3 * u, x0 + 21 * u, y0 + 21 * u);
                canvas.drawArc(oval, back ? 200 : -20, back ? 290 : -290, false, line);
                // The arrow head sits at the open end of the ring, at the top.
                if (back) poly(x0, y0, u, 5, 1, 11, 4, 5, 7);
                else poly(x0, y0, u, 19, 1, 13, 4, 19, 7);
                canvas.drawPath(path, fill);
                if ((glyph == 3 || glyph == 4) && label != null && !label.isEmpty()) {
                    fill.setTextSize(7.5f * u);
                    canvas.drawText(label, x0 + 12 * u, y0 + 15 * u, fill);
                }
                break;
            }
            case 5: // audio: a speaker
                poly(x0, y0, u, 3, 9, 8, 9, 14, 4, 14, 20, 8, 15, 3, 15);
                canvas.drawPath(path, fill);
                oval.set(x0 + 12 * u, y0 + 7 * u, x0 + 20 * u, y0 + 17 * u);
                canvas.drawArc(oval, -50, 100, false, line);
                break;
            case 6: // subtitles: a frame with two text lines
                oval.set(x0 + 2 * u, y0 + 5 * u, x0 + 22 * u, y0 + 19 * u);
                canvas.drawRoundRect(oval, 3 * u, 3 * u, line);
                canvas.drawLine(x0 + 6 * u, y0 + 11 * u, x0 + 18 * u, y0 + 11 * u, line);
                canvas.drawLine(x0 + 6 * u, y0 + 15 * u, x0 + 14 * u, y0 + 15 * u, line);
                break;
            case 7: // sources: a list
                for (int i = 0; i < 3; i++) {
                    float y = y0 + (6 + 6 * i) * u;
                    canvas.drawCircle(x0 + 4 * u, y, 1.3f * u, fill);
                    canvas.drawLine(x0 + 8 * u, y, x0 + 21 * u, y, line);
                }
                break;
            case 8: // skip: two triangles and a bar
                poly(x0, y0, u, 3, 5, 11, 12, 3, 19);
                poly(x0, y0, u, 11, 5, 19, 12, 11, 19);
                canvas.drawPath(path, fill);
                canvas.drawRect(x0 + 19 * u, y0 + 5 * u, x0 + 21.5f * u, y0 + 19 * u, fill);
                break;
            case 9: // more: three dots
                for (int i = 0; i < 3; i++) canvas.drawCircle(x0 + (5 + 7 * i) * u, y0 + 12 * u, 2 * u, fill);
                break;
            case 10: // check
                path.moveTo(x0 + 5 * u, y0 + 12.5f * u);
                path.lineTo(x0 + 10 * u, y0 + 17.5f * u);
                path.lineTo(x0 + 19 * u, y0 + 7 * u);
                canvas.drawPath(path, line);
                break;
            case 11: // alert: a triangle with a mark
                poly(x0, y0, u, 12, 3, 22, 20, 2, 20);
                canvas.drawPath(path, line);
                canvas.drawLine(x0 + 12 * u, y0 + 9 * u, x0 + 12 * u, y0 + 14 * u, line);
                canvas.drawCircle(x0 + 12 * u, y0 + 17 * u, 1.2f * u, fill);
                break;
            case 13: // bolt
                poly(x0, y0, u, 13, 2, 5, 14, 11, 14, 10, 22, 19, 10, 13, 10);
                canvas.drawPath(path, fill);
                break;
            case 14: // close
                canvas.drawLine(x0 + 6 * u, y0 + 6 * u, x0 + 18 * u, y0 + 18 * u, line);
                canvas.drawLine(x0 + 18 * u, y0 + 6 * u, x0 + 6 * u, y0 + 18 * u, line);
                break;
            case 15: // episodes: stacked cards
                canvas.drawRect(x0 + 3 * u, y0 + 8 * u, x0 + 17 * u, y0 + 20 * u, fill);
                canvas.drawLine(x0 + 6 * u, y0 + 5 * u, x0 + 20 * u, y0 + 5 * u, line);
                canvas.drawLine(x0 + 20 * u, y0 + 5 * u, x0 + 20 * u, y0 + 16 * u, line);
                break;
            case 16: // lock
                oval.set(x0 + 7 * u, y0 + 3 * u, x0 + 17 * u, y0 + 15 * u);
                canvas.drawArc(oval, 180, 180, false, line);
                canvas.drawLine(x0 + 7 * u, y0 + 9 * u, x0 + 7 * u, y0 + 11 * u, line);
                canvas.drawLine(x0 + 17 * u, y0 + 9 * u, x0 + 17 * u, y0 + 11 * u, line);
                canvas.drawRect(x0 + 5 * u, y0 + 11 * u, x0 + 19 * u, y0 + 21 * u, fill);
                break;
            default:
                break;
        }
    }

    /** Adds a closed polygon to path; points are x, y pairs on the 24-unit grid. */
    private void poly(float x0, float y0, float u, float... xy) {
        path.moveTo(x0 + xy[0] * u, y0 + xy[1] * u);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(x0 + xy[i] * u, y0 + xy[i + 1] * u);
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        line.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        fill.setColorFilter(filter);
        line.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
