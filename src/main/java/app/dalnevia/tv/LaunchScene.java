package app.dalnevia.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/*
 * The scene {@link StageService} draws for the launch animation (with a holiday launch screen and
 * effects when there is one) and for the exit's holiday effects.
 */
public final class LaunchScene implements Stage.Scene {

    /**
     * Eases the lift: the fade runs over 550 ms and the zoom over 600 ms.
     * DecelerateInterpolator(1.6) gives 1 - (1 - t)^3.2, so at t = 0.5 it is already about 0.89.
     */
    public static final DecelerateInterpolator EASE = new DecelerateInterpolator(1.6f);

    /** Timing for the end of the "fool" wobble. */
    public static final AccelerateDecelerateInterpolator SMOOTH = new AccelerateDecelerateInterpolator();

    public final Context c;
    public final int width;
    public final int height;
    public final float dp;

    /** {@code true} for the launch animation, {@code false} for the exit. */
    public final boolean launch;
    /** Whether a prepared holiday launch screen is awaited instead of drawing one here. */
    public final boolean starting;
    /** The holiday to draw, or {@code null}. */
    public final String holiday;
    /** Whether animations are on; without it the holiday effects don't play on lift. */
    public final boolean motion;
    public final StageServiceListener listener;

    public Brew brew;
    /** Holiday launch screen drawn with the brew, or {@code null}. */
    public FestiveSplash festive;
    /** Holiday particle effects, or {@code null}. */
    public volatile Effects effects;
    /** The holiday plan's "fool" flag: the mark wobbles, shakes and flips. */
    public boolean fool;
    /** Jobs waiting until {@link #attach} has finished; run there. */
    public final ArrayList<Runnable> waiting = new ArrayList<>();
    public final Handler main = new Handler(Looper.getMainLooper());
    /** The mark's matrix, rebuilt per frame on the draw thread. */
    public final Matrix mark = new Matrix();

    /** Time of the first launch frame. */
    public long brewAt;
    /** Time the lift started; 0 until then. */
    public long liftAt;
    /** Set once {@link #attach} has uploaded everything. */
    public volatile boolean ready;
    /** Set once the lift has finished and the launch textures are freed. */
    public boolean lifted;


    /**
     * Width, height and density come from the service's display metrics when the scene is built.
     */
    public LaunchScene(StageService service, boolean launch, boolean starting, String holiday, boolean motion,
                       StageServiceListener listener) {
        this.c = service.getApplicationContext();
        this.launch = launch;
        this.starting = starting;
        this.holiday = holiday;
        this.motion = motion;
        this.listener = listener;
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;
        this.dp = metrics.density;
    }


    @Override
    public void attach(Gl gl) {
        FestiveSplash.Ready ready = null;
        if (launch) {
            Brew found;
            Context res = c;
            FutureTask<Brew> coming;
            // Taking the future and clearing it under the lock means a prepared brew is used by
            // one scene only. If none is waiting, one is started here.
            synchronized (Brew.class) {
                if (Brew.coming == null) {
                    Brew.prepare(res);
                }
                coming = Brew.coming;
                Brew.coming = null;
            }
            try {
                // Waits up to 8 s. A timeout, interruption or failure all end in the
                // IllegalStateException below, so a launch scene never runs without a brew.
                found = coming.get(8000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w("DalneviaBrew", "the launch animation's parts couldn't be drawn", e);
                found = null;
            }
            this.brew = found;
            if (found == null) {
                throw new IllegalStateException("the launch animation's parts couldn't be drawn");
            }

            // Upload the parts; the bitmaps aren't needed afterwards.
            gl.adopt(found.sheets);
            Bitmap[] parts = found.parts;
            found.tex = new Gl.Tex[parts.length];
            for (int n = 0; n < parts.length; n = n + 1) {
                found.tex[n] = gl.texture(parts[n]);
            }
            Bitmap dot = found.dot;
            found.dotTex = gl.texture(dot);
            // Recycled only after every part and the dot have been uploaded, because uploading
            // needs their pixels.
            for (Bitmap part : parts) {
                part.recycle();
            }
            dot.recycle();
        }

        if (launch) {
            Context res = c;
            boolean starter = starting;
            String name = holiday;
            // A prepared launch screen is used only once.
            FutureTask<FestiveSplash.Ready> pending;
            synchronized (FestiveSplash.class) {
                pending = FestiveSplash.coming;
                FestiveSplash.coming = null;
            }
            FestiveSplash.MAIN.post(new MetaTasks(5));
            try {
                // A prepared screen is awaited, for up to 3 s, only when starting. Otherwise one
                // is drawn here if a holiday is named.
                if (starter && pending != null) {
                    ready = pending.get(3000, TimeUnit.MILLISECONDS);
                } else if (name != null) {
                    ready = FestiveSplash.make(res, true, name);
                }
            } catch (Exception e) {
                // Cancelling stops the prepared work. The launch then goes on without a holiday
                // screen.
                if (pending != null) {
                    pending.cancel(true);
                }
                Log.w("DalneviaFestive", "the holiday launch screen couldn't be drawn", e);
                ready = null;
            }
        } else {
            Context res = c;
            String name = holiday;
            if (name != null) {
                try {
                    ready = FestiveSplash.make(res, false, name);
                } catch (RuntimeException e) {
                    // Decoration must never break the exit.
                    Log.w("DalneviaFestive", "the holiday's effects couldn't be drawn", e);
                    ready = null;
                }
            }
        }

        if (ready != null) {
            festive = new FestiveSplash(ready, brew, dp);
            FestiveSplash.Ready r = festive.r;
            gl.adopt(r.sheets);
            if (r.backdrop != null) {
                // The recycled backdrop stays in r.backdrop until the lift ends, where its texture
                // is forgotten.
                gl.texture(r.backdrop);
                r.backdrop.recycle();
            }
            for (Bitmap p : r.sprites.values()) {
                gl.texture(p);
            }
            if (r.hat != null) {
                gl.texture(r.hat);
            }
            if (r.greeting != null) {
                gl.texture(r.greeting);
            }
            if (r.dial != null) {
                gl.texture(r.dial);
                for (Bitmap d : r.digits) {
                    gl.texture(d);
                }
            }
            effects = new Effects(ready);
            gl.texture(effects.flash);
            if (effects.spark != null) {
                gl.texture(effects.spark);
                gl.texture(effects.glow);
            }
            fool = ready.plan.optBoolean("fool");
        }

        // Hand the holiday's mode back to the service, then run the jobs that waited for us.
        this.ready = true;
        FestiveSplash.Ready found = festive != null ? festive.r : null;
        // The mode is null when there is no holiday screen.
        main.post(new DispatchRunnable(22, this, found != null ? found.mode : null));

        for (Runnable r : waiting) {
            r.run();
        }
        waiting.clear();
    }

    @Override
    public int draw(Gl gl, long now) {
        if (!this.launch) {
            // Exit: only the holiday effects are drawn.
            if (this.effects != null && this.effects.draw(gl, now, 1f)) {
                return this.effects.resting(now) ? 0 : 1;
            }
            return 2;
        }

        if (this.brewAt == 0) {
            this.brewAt = now;
        }
        float elapsed = now - this.brewAt;
        // The brew animation itself needs frames for its first 2150 ms.
        boolean any = elapsed < 2150f;

        float vanish = 1f;
        float oak = 1f;

        // Lift: the launch layer fades out while the mark zooms in a little.
        if (this.liftAt != 0) {
            long gone = now - this.liftAt;
            // At 275 ms the layer is at about 0.11 opacity; by 550 ms it is gone.
            vanish = 1f - EASE.getInterpolation(Brew.clamp(gone / 550f));
            oak = 1f + 0.06f * EASE.getInterpolation(Brew.clamp(gone / 600f));
            // Frames keep coming until both the 550 ms fade and the 600 ms zoom have finished.
            if (gone < Math.max(550, 600)) {
                any = true;
            } else if (!this.lifted) {
                // Set first, so the freeing below happens once.
                this.lifted = true;
                // The lift is over: free the holiday screen and the brew's textures here, on the GL thread.
                if (festive != null) {
                    FestiveSplash.Ready r = festive.r;
                    if (r.backdrop != null) { if (gl != null) gl.forget(r.backdrop); r.backdrop.recycle(); r.backdrop = null; }
                    if (r.greeting != null) { if (gl != null) gl.forget(r.greeting); r.greeting.recycle(); r.greeting = null; }
                    if (r.hat != null) { if (gl != null) gl.forget(r.hat); r.hat.recycle(); r.hat = null; }
                    if (r.dial != null) { if (gl != null) gl.forget(r.dial); r.dial.recycle(); r.dial = null;
                        for (Bitmap d : r.digits) { if (gl != null) gl.forget(d); d.recycle(); } r.digits = null; }
                }
                Brew b = brew;
                if (gl != null) {
                    // Several parts can share one sheet texture. Only the first removal of its id
                    // from sheetsMade deletes it, so each id is deleted once, and made no longer
                    // hands it out.
                    for (Gl.Sheet s : b.sheets) {
                        for (Bitmap p : s.parts) {
                            Gl.Tex t = gl.made.remove(p);
                            if (t != null && gl.sheetsMade.remove(Integer.valueOf(t.id))) {
                                GLES20.glDeleteTextures(1, new int[]{t.id}, 0);
                            }
                        }
                    }
                }
                // Nothing below reads brew once lifted is set.
                brew = null;
                // Tell the service the launch animation is done.
                main.post(() -> {
                    StageServiceListener l = this.listener;
                    l.s().tell(103, l.me(), null, false);
                });
            }
        }

        if (!this.lifted) {
            Matrix m = this.mark;
            m.reset();
            if (this.fool) {
                // The joke: the mark tilts, shakes and flips, then settles back.
                float spread = elapsed < 600f ? 0f
                    : (elapsed < 2480f
                        ? Brew.clamp((elapsed - 600f) / 1800f) * 3.4f
                        : (elapsed < 2570f ? (1f - SMOOTH.getInterpolation(Brew.clamp((elapsed - 2480f) / 90f))) * 3.4f : 0f));
                // Sideways jolts of 10, -14 and 6 dp. They are divided by brew.unit because base
                // later scales mark units by unit.
                float shake = elapsed >= 700f && elapsed < 740f ? 10f : (elapsed >= 740f && elapsed < 790f ? -14f : (elapsed >= 790f && elapsed < 860f ? 6f : 0f));
                // Mirrored horizontally from 1300 to 1420 ms, and vertically (drive) from 2050 to
                // 2180 ms.
                float bubble = elapsed >= 1300f && elapsed < 1420f ? -1f : 1f;
                float drive = elapsed >= 2050f && elapsed < 2180f ? -1f : 1f;
                // Flips and tilt pivot on (80, 112) in mark units.
                m.setTranslate(-80f, -112f);
                m.postScale(bubble, drive);
                m.postRotate(spread);
                m.postTranslate(shake * dp / brew.unit + 80f, 112f);
            }

            if (oak != 1f) {
                // The lift zoom pivots on the mark's centre (80, 80).
                m.postScale(oak, oak, 80f, 80f);
            }

            // The layer behind everything: the holiday backdrop, or a plain fill.
            if (this.festive != null) {
                FestiveSplash.Ready r = this.festive.r;
                if (r.backdrop != null) {
                    Gl.Tex bt = gl.texture(r.backdrop);
                    Matrix x = this.festive.mx;
                    x.setScale((float) r.width / bt.w, (float) r.height / bt.h);
                    gl.draw(bt, x, vanish);
                }
            } else {
                gl.rect(0, this.width, this.height, -16447731, vanish);
            }

            Brew b = this.brew;
            // Once the layer has faded out, the brew parts are skipped.
            if (!(vanish <= 0f)) {
            Matrix base = b.base;
            // Base maps mark units to screen pixels: the mark matrix, then the unit scale, then
            // the left/top offset.
            base.set(m);
            base.postScale(b.unit, b.unit);
            base.postTranslate(b.left, b.top);

            Matrix fm = b.flask;
            float sx = Brew.at(BrewData.FLASK_SCALE, Brew.LIFT, elapsed);
            float sy = Brew.at(BrewData.FLASK_Y, Brew.LIFT, elapsed);
            fm.setTranslate(-80f, -80f);
            fm.postScale(sx, sx);
            fm.postTranslate(80f, sy + 80f);
            fm.postConcat(base);
            // Flask parts are laid out 30 units in from the flask's own origin.
            fm.preTranslate(30f, 30f);

            float gs = Brew.at(BrewData.GLOW_SCALE, Brew.GLOW, elapsed);
            Matrix lm = b.m;
            lm.set(fm);
            lm.preScale(gs, gs, 50f, 65f);
            b.part(gl, 0, lm, Brew.keys(BrewData.GLOW_ALPHA, elapsed) * vanish);

            b.part(gl, 1, fm, vanish);                   // flask glass

            // The circle the liquid, the depth and the bubbles are clipped to.
            b.pt[0] = 50f;
            b.pt[1] = 62f;
            fm.mapPoints(b.pt);
            float crad = Math.abs(fm.mapRadius(25.6f));

            lm.set(fm);
            lm.preTranslate(
                Brew.at(BrewData.SLOSH_X, Brew.SLOSH, elapsed),
                Brew.at(BrewData.LIQUID_Y, Brew.LIQUID, elapsed));
            float ccx = b.pt[0];
            float ccy = b.pt[1];

            float wv = vanish;
            // Draws below 0.002 opacity are skipped.
            if (wv > 0.002f) {
                b.place(2, lm);
                gl.drawInside(b.tex[2], b.pm, wv, wv, wv, wv, ccx, ccy, crad);
            }

            float iv = Brew.at(BrewData.DEPTH_ALPHA, Brew.DEPTH, elapsed) * vanish;
            if (iv > 0.002f) {
                b.place(3, fm);
                gl.drawInside(b.tex[3], b.pm, iv, iv, iv, iv, b.pt[0], b.pt[1], crad);
            }

            float[][] be = BrewData.BUBBLES;
            for (int i = 0; i < 4; i++) {
                // Each bubble row holds x, y, size and start delay. Time here runs from that
                // delay.
                float lt = elapsed - be[i][3];
                float a = Brew.keys(BrewData.BUBBLE_ALPHA, lt) * vanish;
                if (a <= 0f) {
                    continue;
                }
                float by = Brew.at(BrewData.BUBBLE_Y, Brew.BUBBLE, lt);
                // A size of 6 gives a scale of 0.2.
                float s = be[i][2] * 2f / 60f;
                lm.set(fm);
                lm.preTranslate(be[i][0], be[i][1] + by);
                lm.preScale(s, s);
                lm.preTranslate(-32, -32);
                gl.drawInside(b.dotTex, lm, a*0.6f, a*0.6f, a*0.6f, a*0.6f, b.pt[0], b.pt[1], crad);
            }

            float pv = Brew.at(BrewData.PLAY_SCALE, Brew.PLAY, elapsed);
            lm.set(fm);
            lm.preScale(pv, pv, 52.0f, 63.0f);
            b.part(gl, 4, lm, Brew.at(BrewData.PLAY_ALPHA, Brew.PLAY_FADE, elapsed) * vanish);
            b.part(gl, 5, fm, vanish);

            // The word follows the mark but not the flask's scale or slide.
            lm.set(base);
            lm.preTranslate(0, Brew.at(BrewData.WORD_Y, Brew.WORD, elapsed));
            b.part(gl, 6, lm, Brew.at(BrewData.WORD_ALPHA, Brew.WORD_FADE, elapsed) * vanish);
            }
        }

        // The holiday screen's front layer uses the same mark matrix.
        if (this.festive != null) any |= this.festive.drawFront(gl, now, elapsed, vanish, this.mark);

        boolean resting = false;
        if (this.effects != null && this.effects.started >= 0) {
            // Effects get 0 before the lift, then 1 - vanish as the layer fades.
            boolean still = this.effects.draw(gl, now, this.liftAt == 0 ? 0 : 1f - vanish);
            resting = still && this.effects.resting(now);
            any |= still && !resting;
        }

        // Finished only after the lift, with nothing moving and no effects resting.
        if (this.lifted && !any && !resting) {
            return 2;
        }
        return any ? 1 : 0;
    }

    /** Runs the job once {@link #attach} has finished, right away if it already has. */
    public void withEffects(LaunchScene.Job job) {
        Runnable run = new DispatchRunnable(23, this, job);
        if (ready) {
            run.run();
        } else {
            waiting.add(run);
        }
    }

    /** Starts the holiday effects, unless they already run. */
    public void play() { new Task(this, 1).run(); }

    /** Fades the effects out. */
    public void end() { new Task(this, 2).run(); }

    /** Starts the lift. */
    public void lift() { new Task(this, 3).run(); }

    /** Fireworks and the show's crossers for ms. */
    public void party(long ms) { new ScheduledEffects(this, ms, 0).run(); }

    public void fireworks(long ms) { new ScheduledEffects(this, ms, 1).run(); }

    public void hold(boolean on) { withEffects(new HeldSwitch(on)); }

    /** The effects keep clear of rect (left, top, right, bottom, corner radius); null clears it. */
    public void avoid(float[] rect) { new SyncWork(5, this, rect).run(); }

    /**
     * A callback run once the scene's textures are uploaded.
     */
    public interface Job {

        /**
         * Runs only once attach has finished.
         */
        void run(Effects effects);
    }

    /** Posted work of a {@link LaunchScene}, picked by {@code classId}. */
    public static final class Task implements Runnable {

        public final int classId;
        public final LaunchScene scene;

        @Override
        public void run() {
            // 0 reports the launch done, 1 and 2 queue jobs for the effects, and any other value
            // starts the lift.
            switch (classId) {
                case 0: {
                    StageServiceListener listener = scene.listener;
                    listener.s().tell(103, listener.me(), null, false);
                    return;
                }
                case 1:
                    scene.withEffects(new ScrapersFunctions(19));
                    return;
                case 2:
                    scene.withEffects(new ScrapersFunctions(20));
                    return;
                default: {
                    // Start the lift, and the holiday effects with it.
                    LaunchScene scene = this.scene;
                    // The liftAt check makes the lift start once. Exit scenes ignore it.
                    if (scene.launch && scene.liftAt == 0) {
                        // draw measures lift time against this, so its frame time must use the same
                        // uptime clock.
                        long now = scene.liftAt = SystemClock.uptimeMillis();
                        FestiveSplash festive = scene.festive;
                        if (festive != null) {
                            festive.liftAt = now;
                        }
                        // Effects that have already started aren't restarted. With animations off they
                        // never play here.
                        if (scene.effects != null && scene.effects.started < 0 && scene.motion) {
                            scene.effects.play(scene.liftAt, true);
                        }
                    }
                    return;
                }
            }
        }

        public Task(LaunchScene scene, int classId) {
            this.classId = classId;
            this.scene = scene;
        }

    }
}
