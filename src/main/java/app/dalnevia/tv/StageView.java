/*
 * Shows a translucent surface on top of the window and reports its surface lifecycle to the stage
 * service. Each view takes an id from the shared client, and each created surface gets a new
 * generation number sent in a SurfaceOp. Destruction records the generation as gone and sends code
 * 4 with the id and generation over the service binder; gaps asks the service with code 8.
 */
package app.dalnevia.tv;

import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class StageView extends SurfaceView implements SurfaceHolder.Callback {

        public final StageClient client;
        public final boolean     launch, starting;
        public final int         screenW, screenH, bufW, bufH;
        public final int         id;
        public boolean           effects;
        public String            mode;
        /**
         * Generation of the last surface this view created; 0 before any.
         */
        public int               surface;
        public boolean           ready;
        /** The stage's own ready time and the launch's wall time after it, in ms. */
        public long              readyMs, wallMs;

        public StageView(MainActivity a, StageClient client, boolean launch, boolean starting,
                         int screenW, int screenH) {
            super(a);
            this.client = client; this.launch = launch; this.starting = starting;
            this.screenW = screenW; this.screenH = screenH;
            // Incremented under the client lock so no two views share an id.
            synchronized (client) { id = ++client.ids; }

            // The buffer is at most 1920 wide and keeps the screen's aspect ratio.
            bufW = Math.min(screenW, 1920);
            // A 3840 by 2160 screen gives bufW 1920 and bufH round(2160 * 1920 / 3840) = 1080;
            // Math.max keeps the height at least 1 on very wide screens.
            bufH = Math.max(1, Math.round((float) (screenH * bufW) / screenW));
            setZOrderOnTop(true);
            final SurfaceHolder holder = getHolder();
            // Translucent format lets transparent stage pixels show what lies beneath the on-top
            // surface.
            holder.setFormat(PixelFormat.TRANSLUCENT);
            holder.setFixedSize(bufW, bufH);
            holder.addCallback(this);
        }

        /** Asks the stage service for the gaps between two times; empty when it is not reachable. */
        public final float[] gaps(long from, long to) {
            IBinder binder;
            int     me;
            synchronized (client) { binder = client.service; me = id; }
            // Without a bound service no call is made.
            if (binder == null) return new float[0];
            final Parcel in = Parcel.obtain(), out = Parcel.obtain();
            try {
                in.writeInt(me); in.writeLong(from); in.writeLong(to);
                // A blocking call; a missing reply array or any failure also yields an empty
                // array.
                binder.transact(8, in, out, 0);
                final float[] r = out.createFloatArray();
                return r != null ? r : new float[0];
            } catch (RemoteException | RuntimeException e) {
                return new float[0];
            } finally {
                in.recycle(); out.recycle();
            }
        }

        @Override public void surfaceCreated(SurfaceHolder h) {
            final Surface target = h.getSurface();
            final int gen;
            // Generations are counted per client, so they keep rising across views.
            synchronized (client) { gen = ++client.surfaces; }
            client.ask(new SurfaceOp(client, gen, id, target, bufW, bufH, screenW, screenH), false);
            surface = gen;
        }

        @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}

        @Override public void surfaceDestroyed(SurfaceHolder h) {
            final int gen = surface;
            IBinder binder;
            synchronized (client) {
                // Recorded before the binder check, so the gone generation is kept even when no
                // service is bound.
                client.gone = Math.max(client.gone, gen);
                binder = client.service;
            }
            if (binder == null) return;
            final Parcel in = Parcel.obtain(), out = Parcel.obtain();
            try {
                in.writeInt(id); in.writeInt(gen);
                // A blocking call, not one-way; errors are swallowed so surface teardown goes on.
                binder.transact(4, in, out, 0);
            } catch (RemoteException | RuntimeException e) {
            } finally {
                in.recycle(); out.recycle();
            }
        }
    }
