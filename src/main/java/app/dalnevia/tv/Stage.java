package app.dalnevia.tv;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

/**
 * The stage process's render loop: a thread of its own with an EGL context, drawing a scene frame
 * by frame onto the Surface the app hands over. Every method but the constructor runs on that
 * thread, through {@link #exec} or {@link #h}.
 */
public final class Stage {

    /** What a stage draws. */
    public interface Scene {
        /** Once, with the context current, before the first frame. */
        void attach(Gl gl);

        /** One frame at uptime now: 0 when nothing moves, 1 for more frames, 2 when finished. */
        int draw(Gl gl, long now);
    }

    public final StageServiceListener listener;
    public final HandlerThread thread = new HandlerThread("dalnevia-stage", Process.THREAD_PRIORITY_URGENT_DISPLAY);
    public final Handler h;
    public volatile boolean released;

    /** The gaps between shown frames, in a ring: when (uptime ms) and how long (ms); gapN counts all. */
    public final long[] gapAt = new long[600];
    public final float[] gapMs = new float[600];
    public int gapN;

    public Scene scene;
    public Gl gl;
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLConfig config;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    /** A 1x1 surface that keeps the context current while no window is attached. */
    public EGLSurface idle = EGL14.EGL_NO_SURFACE;
    public EGLSurface window = EGL14.EGL_NO_SURFACE;
    public Surface target;
    public int bufW, bufH, screenW, screenH;
    /** The scene's attach has run. */
    public boolean attached;
    /** A frame callback is pending. */
    public boolean framing;
    public boolean shown, finished, refused;
    /** Time of the last shown frame in ns, 0 after an idle stretch. */
    public long last;
    public Choreographer choreographer;
    public final Choreographer.FrameCallback frame = t -> {
        framing = false;
        frame();
    };

    public Stage(StageServiceListener listener) {
        this.listener = listener;
        thread.start();
        h = new Handler(thread.getLooper());
    }

    public void exec(Runnable r) {
        h.post(r);
    }

    /** Sets the scene and lets it upload its parts; the window may come before or after. */
    public void begin(Scene scene) {
        if (released) return;
        this.scene = scene;
        try {
            if (!egl()) return;
            if (gl == null) gl = new Gl(Math.max(1, screenW), Math.max(1, screenH), Math.max(1, bufW), Math.max(1, bufH));
            scene.attach(gl);
            attached = true;
        } catch (RuntimeException e) {
            Log.w("DalneviaStage", "the stage's scene couldn't be set up", e);
            refuse();
            return;
        }
        govern();
    }

    /** The app's surface: bufW by bufH pixels showing a screenW by screenH scene. */
    public void attach(Surface s, int bufW, int bufH, int screenW, int screenH) {
        if (released) return;
        closeSurface();
        this.bufW = bufW; this.bufH = bufH; this.screenW = screenW; this.screenH = screenH;
        if (!egl()) return;
        EGLSurface w = EGL14.eglCreateWindowSurface(display, config, s, new int[]{EGL14.EGL_NONE}, 0);
        if (w == null || w == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, w, w, context)) {
            Log.w("DalneviaStage", "the stage's surface couldn't be used: " + EGL14.eglGetError());
            if (w != null && w != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, w);
            EGL14.eglMakeCurrent(display, idle, idle, context);
            return;
        }
        window = w;
        target = s;
        if (gl != null) {
            gl.viewW = screenW; gl.viewH = screenH; gl.bufW = bufW; gl.bufH = bufH;
        }
        last = 0;
        govern();
    }

    /** The surface is going away: frames stop and the window is let go before this returns. */
    public void detach() {
        if (framing && choreographer != null) choreographer.removeFrameCallback(frame);
        framing = false;
        closeSurface();
    }

    public void closeSurface() {
        if (window == EGL14.EGL_NO_SURFACE) return;
        EGL14.eglMakeCurrent(display, idle, idle, context);
        EGL14.eglDestroySurface(display, window);
        window = EGL14.EGL_NO_SURFACE;
        target = null;
        last = 0;
    }

    /** The lift has been asked for: frames resume from now. */
    public void reveal() {
        if (!framing) last = 0;
        govern();
    }

    /** Asks for the next frame while there is a scene and a window to draw it on. */
    public void govern() {
        if (released || framing || !attached || window == EGL14.EGL_NO_SURFACE) return;
        if (choreographer == null) choreographer = Choreographer.getInstance();
        framing = true;
        choreographer.postFrameCallback(frame);
    }

    public void frame() {
        if (released || !attached || window == EGL14.EGL_NO_SURFACE) return;
        int state;
        try {
            GLES20.glViewport(0, 0, bufW, bufH);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            state = scene.draw(gl, SystemClock.uptimeMillis());
            gl.flush();
            // A finished scene leaves the surface clear.
            if (state == 2) GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } catch (RuntimeException e) {
            Log.w("DalneviaStage", "the stage couldn't draw", e);
            refuse();
            return;
        }
        if (!EGL14.eglSwapBuffers(display, window)) {
            int error = EGL14.eglGetError();
            Log.w("DalneviaStage", "the stage's frame couldn't be shown: " + error);
            if (error == EGL14.EGL_CONTEXT_LOST) refuse();
            else closeSurface();
            return;
        }
        long ns = System.nanoTime();
        if (last != 0) {
            synchronized (this) {
                int k = gapN % gapAt.length;
                gapAt[k] = SystemClock.uptimeMillis();
                gapMs[k] = (ns - last) / 1e6f;
                gapN++;
            }
        }
        last = state == 1 ? ns : 0;
        if (!shown) {
            shown = true;
            tell(102);
        }
        if (state == 1) govern();
        else if (state == 2 && !finished) {
            finished = true;
            tell(104);
        }
    }

    /** Sets up the display, config, context and the idle surface once, and makes them current. */
    public boolean egl() {
        if (context != EGL14.EGL_NO_CONTEXT) return true;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new IllegalStateException("no display");
            }
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] wanted = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
            if (!EGL14.eglChooseConfig(display, wanted, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new IllegalStateException("no config");
            }
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                context = EGL14.EGL_NO_CONTEXT;
                throw new IllegalStateException("no context");
            }
            idle = EGL14.eglCreatePbufferSurface(display, config,
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, idle, idle, context)) throw new IllegalStateException("not current");
            return true;
        } catch (RuntimeException e) {
            Log.w("DalneviaStage", "EGL couldn't be set up: " + EGL14.eglGetError(), e);
            refuse();
            return false;
        }
    }

    /** The stage can't draw: the app is told, so it falls back to its own launch screen. */
    public void refuse() {
        if (refused) return;
        refused = true;
        tell(105);
    }

    /** Sends an event to the app from the service's main thread, after the ones already queued there. */
    public void tell(int code) {
        final StageServiceListener l = listener;
        l.s().main.post(() -> l.s().tell(code, l.me(), null, false));
    }

    /** Lets go of the window, the context and the thread. */
    public void release() {
        released = true;
        detach();
        scene = null;
        gl = null;
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (idle != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, idle);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            idle = EGL14.EGL_NO_SURFACE;
            context = EGL14.EGL_NO_CONTEXT;
            EGL14.eglReleaseThread();
        }
        thread.quitSafely();
    }
}
