package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A holiday theme's vector art, from {@code assets/web/holidays/<theme>.json}: {@code show} is the
 * theme's plan, {@code pieces} its drawings by name. A piece is
 * {@code {"w", "h", "at": [x, y], "anchor": [x, y], "facing": 1 | -1, "paths": [{"d", "fill",
 * "stroke", "width", "a"}]}}, with SVG path data in its own w by h units.
 */
public final class Art {

    public JSONObject show;
    /** The drawings as read; null once they have been rasterized. */
    public JSONObject pieces;
    public final Map<String, Piece> parsed = new HashMap<>();

    public Art(JSONObject theme) {
        show = theme.optJSONObject("show");
        pieces = theme.optJSONObject("pieces");
    }

    /** Null for a null or unknown name, or a drawing that can't be read. */
    public Piece piece(String name) {
        if (name == null) return null;
        Piece p = parsed.get(name);
        if (p != null || pieces == null) return p;
        JSONObject o = pieces.optJSONObject(name);
        if (o == null) return null;
        try {
            p = new Piece(o);
        } catch (RuntimeException e) {
            return null;
        }
        parsed.put(name, p);
        return p;
    }

    /**
     * CSS colour to ARGB: #rgb, #rgba, #rrggbb, #rrggbbaa, rgb(), rgba() or a colour name; 0 when
     * it can't be read.
     */
    public static int color(String css) {
        if (css == null) return 0;
        String c = css.trim().toLowerCase(Locale.ROOT);
        try {
            if (c.startsWith("#")) {
                String h = c.substring(1);
                if (h.length() == 3 || h.length() == 4) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < h.length(); i++) b.append(h.charAt(i)).append(h.charAt(i));
                    h = b.toString();
                }
                if (h.length() == 6) return 0xFF000000 | Integer.parseInt(h, 16);
                if (h.length() == 8) {
                    long v = Long.parseLong(h, 16);
                    return (int) ((v & 0xFF) << 24 | v >>> 8);
                }
                return 0;
            }
            if (c.startsWith("rgb")) {
                String[] p = c.substring(c.indexOf('(') + 1, c.lastIndexOf(')')).split("[,\\s/]+");
                int a = p.length > 3 ? Math.round(255 * Float.parseFloat(p[3].trim())) : 255;
                return Color.argb(Math.max(0, Math.min(255, a)), Integer.parseInt(p[0].trim()),
                        Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            }
            return Color.parseColor(c);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** One drawing. */
    public static final class Piece {
        /** Size in the drawing's own units. */
        public float w, h;
        /** Where the theme's scene places it, or null. */
        public float[] at;
        /** The point it hangs from or stands on, in its own units. */
        public float ax, ay;
        /** 1 when it faces right, -1 left, 0 neither. */
        public float facing;
        /** Each path with its fill (0 for none) and stroke (null for none); null once rasterized. */
        public Path[] paths;
        public Paint[] strokes;
        public int[] fills;

        public Piece(JSONObject o) {
            w = (float) o.optDouble("w", 100);
            h = (float) o.optDouble("h", 100);
            JSONArray spot = o.optJSONArray("at");
            if (spot != null) at = new float[]{(float) spot.optDouble(0), (float) spot.optDouble(1)};
            JSONArray anchor = o.optJSONArray("anchor");
            ax = anchor != null ? (float) anchor.optDouble(0) : w / 2;
            ay = anchor != null ? (float) anchor.optDouble(1) : h;
            facing = (float) o.optDouble("facing", 0);
            JSONArray list = o.optJSONArray("paths");
            int n = list == null ? 0 : list.length();
            Path[] p = new Path[n];
            int[] f = new int[n];
            Paint[] s = new Paint[n];
            for (int i = 0; i < n; i++) {
                JSONObject e = list.optJSONObject(i);
                if (e == null) continue;
                p[i] = PathParser.createPathFromPathData(e.optString("d"));
                float a = (float) e.optDouble("a", 1);
                f[i] = e.has("fill") ? alpha(color(e.optString("fill")), a) : 0;
                if (e.has("stroke")) {
                    Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                    line.setStyle(Paint.Style.STROKE);
                    line.setStrokeCap(Paint.Cap.ROUND);
                    line.setStrokeJoin(Paint.Join.ROUND);
                    line.setStrokeWidth((float) e.optDouble("width", 1));
                    line.setColor(alpha(color(e.optString("stroke")), a));
                    s[i] = line;
                }
            }
            paths = p;
            fills = f;
            strokes = s;
        }

        public static int alpha(int argb, float a) {
            return Math.round((argb >>> 24) * Math.max(0, Math.min(1, a))) << 24 | argb & 0xFFFFFF;
        }

        /** The drawing at the given pixel width, keeping its aspect. */
        public Bitmap bitmap(int width) {
            int height = Math.max(1, Math.round(width * h / w));
            Bitmap b = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.scale(width / w, height / h);
            draw(c);
            return b;
        }

        /** Draws in the piece's own units. */
        public void draw(Canvas c) {
            Path[] p = paths;
            if (p == null) return;
            int[] f = fills;
            Paint[] s = strokes;
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < p.length; i++) {
                if (p[i] == null) continue;
                if (f[i] != 0) {
                    fill.setColor(f[i]);
                    c.drawPath(p[i], fill);
                }
                if (s[i] != null) c.drawPath(p[i], s[i]);
            }
        }
    }
}
