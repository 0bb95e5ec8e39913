package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stage's GLES2 sprite batcher. Quads are queued in {@link #v}, 11 floats a corner (x, y, s, t,
 * three shape values, then a premultiplied r, g, b, a), and drawn in one call per program and
 * texture. Positions are view pixels with y down; colours are premultiplied.
 */
public final class Gl {

    /** A texture, or a region of a packed sheet. */
    public static final class Tex {
        public int id;
        /** Size in pixels of the region. */
        public int w, h;
        public float u0, v0, u1, v1;
    }

    /** Sprites packed into one bitmap, uploaded as one texture by {@link #adopt}. */
    public static final class Sheet {
        public final List<Bitmap> parts = new ArrayList<>();
        /** Each part's top-left corner in the sheet, two ints a part. */
        public int[] at = new int[0];
        public Bitmap pixels;
    }

    /** Widest and tallest sheet; a sprite that does not fit gets its own texture. */
    public static final int SHEET = 2048;
    public static final int QUADS = 1024;

    /** Positions are in pixels, so fragments use high precision where there is one. */
    public static final String PRECISION =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n";
    /** Sprite, sprite clipped to a circle, plain colour, rounded box. */
    public static final String[] FRAGMENTS = {
        PRECISION
            + "uniform sampler2D u_tex; varying vec2 v_st; varying vec4 v_color;"
            + "void main() { gl_FragColor = texture2D(u_tex, v_st) * v_color; }",
        PRECISION
            + "uniform sampler2D u_tex; varying vec2 v_st; varying vec3 v_shape; varying vec2 v_pos; varying vec4 v_color;"
            + "void main() { float inside = clamp(v_shape.z - distance(v_pos, v_shape.xy) + 0.5, 0.0, 1.0);"
            + " gl_FragColor = texture2D(u_tex, v_st) * v_color * inside; }",
        PRECISION
            + "varying vec4 v_color;"
            + "void main() { gl_FragColor = v_color; }",
        PRECISION
            + "varying vec2 v_st; varying vec3 v_shape; varying vec4 v_color;"
            + "void main() { vec2 q = abs(v_st) - (v_shape.xy - vec2(v_shape.z));"
            + " float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - v_shape.z;"
            + " gl_FragColor = v_color * clamp(0.5 - d, 0.0, 1.0); }",
    };
    public static final String VERTEX =
        "uniform vec2 u_view;"
            + "attribute vec2 a_pos; attribute vec2 a_st; attribute vec3 a_shape; attribute vec4 a_color;"
            + "varying vec2 v_st; varying vec3 v_shape; varying vec2 v_pos; varying vec4 v_color;"
            + "void main() { v_st = a_st; v_shape = a_shape; v_pos = a_pos; v_color = a_color;"
            + " gl_Position = vec4(a_pos.x / u_view.x * 2.0 - 1.0, 1.0 - a_pos.y / u_view.y * 2.0, 0.0, 1.0); }";

    /** The scene's size in pixels, and the surface buffer's. */
    public float viewW, viewH, bufW, bufH;

    /** Queued quads: 44 floats each, {@link #n} of them. */
    public final float[] v = new float[QUADS * 44];
    public int n;

    /** Textures made so far, by bitmap; sheet parts share their sheet's id. */
    public final Map<Bitmap, Tex> made = new HashMap<>();
    /** Ids of the sheet textures {@link #adopt} made. */
    public final Set<Integer> sheetsMade = new HashSet<>();
    /** One white pixel, for plain colour through the sprite program. */
    public final Tex white;

    public final int[] programs = new int[FRAGMENTS.length];
    public final int[][] slots = new int[FRAGMENTS.length][5];
    public final FloatBuffer vertices = ByteBuffer.allocateDirect(QUADS * 44 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public final ShortBuffer indices = ByteBuffer.allocateDirect(QUADS * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    /** The program and texture of the quads queued now. */
    public int program = -1, tex;
    public final float[] pts = new float[8];

    /** Needs the stage's EGL context to be current. */
    public Gl(float viewW, float viewH, float bufW, float bufH) {
        this.viewW = viewW; this.viewH = viewH; this.bufW = bufW; this.bufH = bufH;
        for (int q = 0; q < QUADS; q++) {
            int c = q * 4;
            indices.put((short) c).put((short) (c + 1)).put((short) (c + 2))
                   .put((short) c).put((short) (c + 2)).put((short) (c + 3));
        }
        indices.position(0);
        int vs = shader(GLES20.GL_VERTEX_SHADER, VERTEX);
        for (int i = 0; i < FRAGMENTS.length; i++) {
            int p = GLES20.glCreateProgram();
            GLES20.glAttachShader(p, vs);
            GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENTS[i]));
            GLES20.glLinkProgram(p);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException("program " + i + ": " + GLES20.glGetProgramInfoLog(p));
            programs[i] = p;
            slots[i][0] = GLES20.glGetAttribLocation(p, "a_pos");
            slots[i][1] = GLES20.glGetAttribLocation(p, "a_st");
            slots[i][2] = GLES20.glGetAttribLocation(p, "a_shape");
            slots[i][3] = GLES20.glGetAttribLocation(p, "a_color");
            slots[i][4] = GLES20.glGetUniformLocation(p, "u_view");
        }
        Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        dot.eraseColor(0xFFFFFFFF);
        white = upload(dot);
        dot.recycle();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    // ---- textures ----------------------------------------------------------

    /**
     * Packs sprites into shelves of shared sheets, tallest first, with a pixel of space around each.
     * Runs off the GL thread; sprites too big for a sheet are left out and get their own texture.
     */
    public static ArrayList<Sheet> pack(ArrayList<Bitmap> sprites) {
        ArrayList<Bitmap> order = new ArrayList<>();
        for (Bitmap b : sprites) {
            if (b != null && !order.contains(b) && b.getWidth() + 2 <= SHEET && b.getHeight() + 2 <= SHEET) order.add(b);
        }
        Collections.sort(order, (a, b) -> Integer.compare(b.getHeight(), a.getHeight()));
        ArrayList<Sheet> sheets = new ArrayList<>();
        ArrayList<int[]> places = new ArrayList<>();
        Sheet sheet = null;
        int x = 0, y = 0, shelf = 0, wide = 0;
        for (Bitmap b : order) {
            int w = b.getWidth() + 2, h = b.getHeight() + 2;
            if (sheet != null && x + w > SHEET) { x = 0; y += shelf; shelf = 0; }
            if (sheet == null || y + h > SHEET) {
                if (sheet != null) draw(sheet, places, wide, y + shelf);
                sheet = new Sheet();
                sheets.add(sheet);
                places.clear();
                x = 0; y = 0; shelf = 0; wide = 0;
            }
            sheet.parts.add(b);
            places.add(new int[]{x + 1, y + 1});
            x += w;
            shelf = Math.max(shelf, h);
            wide = Math.max(wide, x);
        }
        if (sheet != null) draw(sheet, places, wide, y + shelf);
        return sheets;
    }

    public static void draw(Sheet sheet, ArrayList<int[]> places, int w, int h) {
        sheet.pixels = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sheet.pixels);
        sheet.at = new int[places.size() * 2];
        for (int i = 0; i < places.size(); i++) {
            int[] p = places.get(i);
            sheet.at[i * 2] = p[0];
            sheet.at[i * 2 + 1] = p[1];
            c.drawBitmap(sheet.parts.get(i), p[0], p[1], null);
        }
    }

    /** Uploads each sheet once, hands out its parts as regions, and frees the sheet's pixels. */
    public void adopt(ArrayList<Sheet> sheets) {
        if (sheets == null) return;
        for (Sheet s : sheets) {
            if (s.pixels == null) continue;
            Tex whole = upload(s.pixels);
            sheetsMade.add(whole.id);
            for (int i = 0; i < s.parts.size(); i++) {
                Bitmap part = s.parts.get(i);
                Tex t = new Tex();
                t.id = whole.id;
                t.w = part.getWidth();
                t.h = part.getHeight();
                t.u0 = (float) s.at[i * 2] / whole.w;
                t.v0 = (float) s.at[i * 2 + 1] / whole.h;
                t.u1 = (float) (s.at[i * 2] + t.w) / whole.w;
                t.v1 = (float) (s.at[i * 2 + 1] + t.h) / whole.h;
                made.put(part, t);
            }
            s.pixels.recycle();
            s.pixels = null;
        }
    }

    /** The bitmap's sheet region, or its own texture, uploaded on first use. */
    public Tex texture(Bitmap b) {
        Tex t = made.get(b);
        if (t == null) {
            t = upload(b);
            made.put(b, t);
        }
        return t;
    }

    /** Drops the bitmap's texture; a sheet's texture stays for its other parts. */
    public void forget(Bitmap b) {
        Tex t = made.remove(b);
        if (t != null && !sheetsMade.contains(t.id)) {
            flush();
            GLES20.glDeleteTextures(1, new int[]{t.id}, 0);
            if (tex == t.id) tex = 0;
        }
    }

    public Tex upload(Bitmap b) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
        Tex t = new Tex();
        t.id = id[0];
        t.w = b.getWidth();
        t.h = b.getHeight();
        t.u0 = 0; t.v0 = 0; t.u1 = 1; t.v1 = 1;
        return t;
    }

    // ---- batching ----------------------------------------------------------

    /** Makes program and texture current for the next quads, drawing what was queued before. */
    public void use(int program, Tex tex) {
        if (program != this.program || (tex != null && tex.id != this.tex)) {
            flush();
            this.program = program;
            if (tex != null) this.tex = tex.id;
        }
    }

    /** Draws the queued quads. */
    public void flush() {
        if (n == 0 || program < 0) { n = 0; return; }
        int p = programs[program];
        int[] s = slots[program];
        GLES20.glUseProgram(p);
        // Bound here, since an upload between two draws binds its own texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glUniform2f(s[4], viewW, viewH);
        vertices.clear();
        vertices.put(v, 0, n * 44);
        int[] sizes = {2, 2, 3, 4};
        int offset = 0;
        for (int a = 0; a < 4; a++) {
            if (s[a] >= 0) {
                vertices.position(offset);
                GLES20.glEnableVertexAttribArray(s[a]);
                GLES20.glVertexAttribPointer(s[a], sizes[a], GLES20.GL_FLOAT, false, 44, vertices);
            }
            offset += sizes[a];
        }
        indices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, n * 6, GLES20.GL_UNSIGNED_SHORT, indices);
        for (int a = 0; a < 4; a++) if (s[a] >= 0) GLES20.glDisableVertexAttribArray(s[a]);
        n = 0;
    }

    /** One corner of the current quad. */
    public void corner(int c, float x, float y, float s, float t, float p, float q, float r,
                       float red, float green, float blue, float alpha) {
        int o = n * 44 + c * 11;
        v[o] = x; v[o + 1] = y; v[o + 2] = s; v[o + 3] = t;
        v[o + 4] = p; v[o + 5] = q; v[o + 6] = r;
        v[o + 7] = red; v[o + 8] = green; v[o + 9] = blue; v[o + 10] = alpha;
    }

    public void next() {
        if (++n == QUADS) flush();
    }

    // ---- drawing -----------------------------------------------------------

    /** The texture's pixels mapped through m, at opacity a. */
    public void draw(Tex t, Matrix m, float a) {
        sprite(0, t, m, a, a, a, a, 0, 0, 0);
    }

    /**
     * The texture's pixel (u, v) lands at (a00 u + a10 v + tx, a01 u + a11 v + ty).
     */
    public void draw(Tex t, float a00, float a01, float a10, float a11, float tx, float ty, float a) {
        if (a <= 0f) return;
        use(0, t);
        for (int c = 0; c < 4; c++) {
            float u = c == 1 || c == 2 ? t.w : 0, w = c >= 2 ? t.h : 0;
            corner(c, a00 * u + a10 * w + tx, a01 * u + a11 * w + ty,
                    c == 1 || c == 2 ? t.u1 : t.u0, c >= 2 ? t.v1 : t.v0, 0, 0, 0, a, a, a, a);
        }
        next();
    }

    /** Like draw, with a premultiplied colour, showing only inside the circle (cx, cy, radius). */
    public void drawInside(Tex t, Matrix m, float r, float g, float b, float a, float cx, float cy, float radius) {
        sprite(1, t, m, r, g, b, a, cx, cy, radius);
    }

    public void sprite(int program, Tex t, Matrix m, float r, float g, float b, float a, float p, float q, float s) {
        if (a <= 0f) return;
        use(program, t);
        float[] xy = pts;
        xy[0] = 0; xy[1] = 0; xy[2] = t.w; xy[3] = 0;
        xy[4] = t.w; xy[5] = t.h; xy[6] = 0; xy[7] = t.h;
        m.mapPoints(xy);
        for (int c = 0; c < 4; c++) {
            corner(c, xy[c * 2], xy[c * 2 + 1], c == 1 || c == 2 ? t.u1 : t.u0, c >= 2 ? t.v1 : t.v0,
                    p, q, s, r, g, b, a);
        }
        next();
    }

    /** Four corners in order, with texture coordinates from 0 to 1 over the texture. */
    public void quad(Tex t, float[] xy, float[] uv, float r, float g, float b, float a) {
        if (a <= 0f) return;
        use(0, t);
        for (int c = 0; c < 4; c++) {
            corner(c, xy[c * 2], xy[c * 2 + 1], t.u0 + (t.u1 - t.u0) * uv[c * 2], t.v0 + (t.v1 - t.v0) * uv[c * 2 + 1],
                    0, 0, 0, r, g, b, a);
        }
        next();
    }

    /**
     * A box centred on (cx, cy) with half sizes hx, hy and corner radius, its long side along
     * (ux, uy); a radius of both half sizes makes a circle. Colour is ARGB, times alpha.
     */
    public void box(float cx, float cy, float hx, float hy, float radius, float ux, float uy, int color, float alpha) {
        float ca = (color >>> 24) / 255f * alpha;
        if (ca <= 0f) return;
        float red = (color >> 16 & 0xFF) / 255f * ca, green = (color >> 8 & 0xFF) / 255f * ca, blue = (color & 0xFF) / 255f * ca;
        use(3, null);
        // One pixel more on every side, for the smoothed edge.
        float ox = hx + 1, oy = hy + 1;
        for (int c = 0; c < 4; c++) {
            float u = c == 1 || c == 2 ? ox : -ox, w = c >= 2 ? oy : -oy;
            corner(c, u * ux - w * uy + cx, w * ux + u * uy + cy, u, w, hx, hy, Math.min(radius, Math.min(hx, hy)),
                    red, green, blue, ca);
        }
        next();
    }

    /** A band across the view from x 0 to width, starting at top. */
    public void rect(float top, float width, float height, int color, float alpha) {
        float ca = (color >>> 24) / 255f * alpha;
        if (ca <= 0f) return;
        float red = (color >> 16 & 0xFF) / 255f * ca, green = (color >> 8 & 0xFF) / 255f * ca, blue = (color & 0xFF) / 255f * ca;
        use(2, null);
        for (int c = 0; c < 4; c++) {
            corner(c, c == 1 || c == 2 ? width : 0, c >= 2 ? top + height : top, 0, 0, 0, 0, 0, red, green, blue, ca);
        }
        next();
    }

    /** A stroke with round ends from (x0, y0) to (x1, y1). */
    public void line(float x0, float y0, float x1, float y1, float width, int color, float alpha) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy), hw = width / 2;
        float ux = len > 0 ? dx / len : 1, uy = len > 0 ? dy / len : 0;
        box((x0 + x1) / 2, (y0 + y1) / 2, len / 2 + hw, hw, hw, ux, uy, color, alpha);
    }

    /** Clears a rounded rect (left, top, right, bottom, corner radius) to transparent. */
    public void erase(float left, float top, float right, float bottom, float radius) {
        if (!(radius > 0)) radius = 0;
        flush();
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        float hx = Math.abs(right - left) / 2, hy = Math.abs(bottom - top) / 2;
        box((left + right) / 2, (top + bottom) / 2, hx, hy, radius, 1, 0, 0xFFFFFFFF, 1f);
        flush();
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
}
