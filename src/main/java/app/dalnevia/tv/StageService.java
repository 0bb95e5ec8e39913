/*
 * Hosts one stage at a time for a client app. play drops the current stage and builds a new
 * LaunchScene and Stage under a fresh id; surface and lift act only for that id and queue work
 * through the stage's exec. surfaceGone detaches a recently known stage and waits briefly, and
 * tell sends one-way messages back to the client binder. Fields are guarded by the service's own
 * monitor, while stage work runs on the stage's handler.
 */
package app.dalnevia.tv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// Hosts the stage that StageView clients draw through, reached over its binder.
public final class StageService extends Service {

    /** Number of StageService instances currently alive. */
    public static int alive;

    /**
     * Used by onDestroy to post MetaTasks two seconds later.
     */
    public final Handler                       main   = new Handler(Looper.getMainLooper());
    /** The last few stages by id, so a late surface teardown still finds its stage. */
    public final LinkedHashMap<Integer, Stage> recent = new LinkedHashMap<>();

    public LaunchScene scene;
    public Stage       stage;
    /**
     * Id of the current stage; lift and surface ignore any other id.
     */
    public int         id;
    /**
     * Highest surface generation reported gone; it only ever rises, through Math.max in
     * surfaceGone.
     */
    public int         gone;
    /** The binder of the app that said hello; the stage is dropped when it dies. */
    public IBinder     client;

    /**
     * The same binder is returned from every onBind call.
     */
    public final EventBinder binder = new EventBinder(1, this);

    @Override public final void onCreate() { super.onCreate(); alive++; }

    /**
     * Replaces any earlier client; an older death watch then does nothing, since BinderDeathWatch
     * compares against the current client. If linking fails, the client is cleared and the stage
     * dropped.
     */
    synchronized void hello(IBinder client) {
        this.client = client;
        try {
            client.linkToDeath(new BinderDeathWatch(this, client), 0);
        } catch (RemoteException e) {
            this.client = null;
            dropNow();
        }
    }

    synchronized void lift(int id) {
        if (id == this.id) {
            final Stage stage = this.stage;
            if (stage != null) {
                stage.exec(scene::lift);
                // Queued after lift, so reveal follows the scene's lift on the stage.
                stage.exec(stage::reveal);
            }
        }
    }

    synchronized void play(int id, boolean launch, boolean starting, String mode, boolean effects) {
        // Releases the previous stage before its fields are replaced.
        dropNow();
        this.id = id;
        scene = new LaunchScene(this, launch, starting, mode, effects, new StageServiceListener(this, id));
        stage = new Stage(new StageServiceListener(this, id));
        recent.put(id, stage);
        // Only the four most recent stages are remembered.
        while (recent.size() > 4) {
            // Insertion order makes the first key the oldest, so after ids 1 to 5 id 1 is removed.
            recent.remove(recent.keySet().iterator().next());
        }
        // Locals keep the lambda on this stage and scene even if later calls change the fields.
        final Stage stage = this.stage;
        final LaunchScene scene = this.scene;
        stage.exec(() -> stage.begin(scene));
    }

    synchronized void surface(int id, int gen, Surface surface, int bufW, int bufH, int screenW, int screenH) {
        // Surfaces older than the last one reported gone, or meant for another stage, are ignored.
        if (gen > gone && id == this.id) {
            final Stage stage = this.stage;
            if (stage != null) {
                stage.exec(() -> stage.attach(surface, bufW, bufH, screenW, screenH));
            }
        }
    }

    /**
     * Not synchronized as a whole, so the service monitor is not held during the wait; the lookup
     * uses recent so a stage already replaced still gets its detach.
     */
    void surfaceGone(int id, int gen) {
        final Stage stage;
        synchronized (this) {
            gone = Math.max(gone, gen);
            stage = recent.get(id);
        }
        if (stage != null) {
            // Give the stage a short moment to let go of the surface before it is destroyed.
            final CountDownLatch latch = new CountDownLatch(1);
            // post returns false when the handler cannot queue the message, and then there is
            // nothing to wait for.
            if (stage.h.post(() -> {
                stage.detach();
                latch.countDown();
            })) {
                try {
                    // The outcome is ignored: after 400 ms the call returns whether or not detach
                    // has run.
                    latch.await(400L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Reads the client under the lock but transacts outside it; the parcel holds arg, text, then
     * flag as 1 or 0, and a failed call is only logged.
     */
    void tell(int code, int arg, String text, boolean flag) {
        IBinder client;
        synchronized (this) { client = this.client; }
        if (client != null) {
            final Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInt(arg);
                parcel.writeString(text);
                parcel.writeInt(flag ? 1 : 0);
                client.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                Log.i("DalneviaStage", "the app has gone");
            } finally {
                parcel.recycle();
            }
        }
    }

    @Override public final IBinder onBind(Intent intent) {
        if (intent != null && intent.getBooleanExtra("starting", false)) {
            Brew.prepare(this);
            final String mode = intent.getStringExtra("mode");
            synchronized (FestiveSplash.class) {
                final long now = SystemClock.uptimeMillis();
                // Builds the festive splash on its own thread, at most once every five seconds.
                if (mode != null && (FestiveSplash.coming == null || now - FestiveSplash.comingSince >= 5000L)) {
                    final Context context = getApplicationContext();
                    final FutureTask<?> task = new FutureTask<>(new SyncCall(1, context, mode));
                    FestiveSplash.coming = task;
                    FestiveSplash.comingSince = now;
                    final Thread thread = new Thread(task, "dalnevia-festive");
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    // Cancels the earlier pending release so only the newest task is released, 10
                    // s after it starts.
                    final Runnable letGo = FestiveSplash.letGo;
                    if (letGo != null) {
                        FestiveSplash.MAIN.removeCallbacks(letGo);
                    }
                    final Runnable next = FestiveSplash.letGo = () -> FestiveSplash.release(task);
                    FestiveSplash.MAIN.postDelayed(next, 10000L);
                }
            }
        }
        return binder;
    }

    @Override public final void onDestroy() {
        // Taken under the lock because dropNow changes the stage fields.
        synchronized (this) { dropNow(); }
        alive--;
        main.postDelayed(new MetaTasks(8), 2000L);
        super.onDestroy();
    }

    /**
     * Every shown caller holds the service monitor; the released flag ensures each stage's release
     * is posted once.
     */
    public final void dropNow() {
        final Stage stage = this.stage;
        if (stage != null && !stage.released) {
            stage.released = true;
            stage.h.post(stage::release);
        }
        this.stage = null; scene = null;
    }
}
