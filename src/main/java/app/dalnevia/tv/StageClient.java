package app.dalnevia.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

// Client side of the stage process: binds StageService, parks commands until
// the link is sequenced, and turns a refusal or a loss into the page's own
// fallback. None of this throws into the caller.
public final class StageClient {
    // One command for the stage process, sent over its Binder.
    public interface Op {
        /**
         * Runs on whichever thread calls send; a RemoteException or RuntimeException thrown here
         * makes the client treat the link as lost.
         */
        void send(IBinder b) throws RemoteException;
    }

    public final Context app;
    public volatile String startMode;
    public long startAt;
    public static StageClient one;
    public volatile SyncState listener;

    /**
     * Commands parked while no sequenced link exists. Guarded by this object and cleared on every
     * unbind, so parked commands never outlive a loss.
     */
    public final ArrayList<Op> waiting = new ArrayList<>();
    public IBinder service;
    /**
     * opening stays true until start runs, so until then ask only parks commands and leaves
     * binding to start.
     */
    public boolean bound, opening = true;
    public int active; // open children reported by the service
    public int ids, gone, surfaces;
    public final EventBinder events = new EventBinder(0, this);
    public final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            main.removeCallbacks(timeout);
            // After a refusal the link is left unused; fail has already unbound.
            if (!usable) return;
            // A link that died before it was registered produces no
            // disconnect.
            try { binder.linkToDeath(died, 0); }
            catch (RemoteException ignored) { lost(); return; }
            // The sequence's first command: nothing engine facing may precede
            // the registration of its events.
            send(binder, b -> {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInt(0);
                    data.writeStrongBinder(events);
                    b.transact(1, data, null, IBinder.FLAG_ONEWAY); // hello
                } finally { data.recycle(); }
            });
            // Only a link that is fully sequenced may perform commands: a
            // command sent while a replay is in flight would overtake it.
            for (;;) {
                ArrayList<Op> rebind;
                synchronized (StageClient.this) {
                    // service is published only under the lock and only when the queue is empty,
                    // so ask keeps parking until every replayed command has gone out. Commands
                    // parked during a replay are drained in further rounds.
                    if (waiting.isEmpty()) { service = binder; return; }
                    rebind = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Op op : rebind) send(binder, op);
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            lost();
        }
    };
    // The recipient fires on a binder thread; lost() mutates bind state
    // shared with ask and start, so it runs on the main thread where every
    // other caller does.
    public final IBinder.DeathRecipient died = () -> this.main.post(this::lost);

    // Backstops: no link within 3 s is a refusal; a link with no open
    // children after 20 s is let go.
    public final Runnable timeout = () -> { synchronized (this) { if (service != null) return; } fail(); };
    /**
     * Posted once per bind and never rescheduled, so a link that still has open children at that
     * moment stays bound.
     */
    public final Runnable idle = () -> { synchronized (this) {
        if (active == 0 && bound) unbind();
    } };
    public final Handler main = new Handler(Looper.getMainLooper());
    // Refused or lost: the stage is not used again in this process.
    public static volatile boolean usable = true;

    public StageClient(Context context) { app = context; }

    /**
     * Process-wide instance holding the application context, so the Context passed in is not
     * retained.
     */
    public static synchronized StageClient get(Context context) {
        if (one == null) one = new StageClient(context.getApplicationContext());
        return one;
    }

    /**
     * One-way, so no reply is read. The id always goes first because EventBinder reads it before
     * dispatching on the code.
     */
    public static void transact(IBinder binder, int code, int id, LaunchWriter writer) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(id);
            if (writer != null) writer.into(data);
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally { data.recycle(); }
    }

    /**
     * Ends the opening phase, after which ask binds on demand. The mode and time recorded here are
     * what a later fromStart launch sends.
     */
    public final void start(String from, boolean keep) {
        synchronized (this) {
            opening = false;
            this.startMode = from; startAt = SystemClock.uptimeMillis();
            // The process is only brought up when asked to, or when commands
            // are already waiting for it.
            if (keep || !waiting.isEmpty()) bind(from, true);
        }
    }

    /**
     * Only a loss while children are open counts as a refusal. An idle link is simply dropped and
     * can be bound again later, since usable stays true.
     */
    public final void lost() {
        boolean gone;
        synchronized (this) {
            if (service == null && !bound) return; // a refusal already reported through fail()
            gone = active != 0;
            unbind();
        }
        // fail runs outside this lock: it takes the lock itself and then calls into the Activity.
        if (gone) fail();
    }

    /**
     * Every caller here holds this object's lock. Safe to repeat, because each step checks or
     * clears its own state.
     */
    public final void unbind() {
        IBinder binder = service;
        service = null; waiting.clear(); // commands already sent cannot be unsent
        main.removeCallbacks(timeout);
        main.removeCallbacks(idle);
        // Unlinks the link the connection registered: a context that lives
        // across stops must not accumulate one recipient per cycle.
        if (binder != null) try { binder.unlinkToDeath(died, 0); } catch (RuntimeException ignored) {}
        if (bound) { try { app.unbindService(connection); } catch (RuntimeException ignored) {} bound = false; }
    }

    /**
     * Does nothing when already bound or refused. A bindService that returns false or throws is
     * reported through a posted fail rather than from inside this lock.
     */
    public final synchronized void bind(String from, boolean keep) {
        if (!bound && usable) {
            Intent it = new Intent(app, StageService.class)
                    .putExtra("starting", keep).putExtra("mode", from);
            try {
                bound = app.bindService(it, connection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            } catch (RuntimeException e) { Log.w("DalneviaStage", "the stage's process couldn't be started", e); }
            if (!bound) {
                main.post(this::fail); // never sequenced nor spawned
                return;
            }
            // The backstops start only after a successful bind.
            main.postDelayed(timeout, 3000);
            main.postDelayed(idle, 20000);
        }
    }

    /**
     * Sends at once over a sequenced link, otherwise parks op. After a refusal the command is
     * dropped without notice. keep chooses the start mode carried by a bind this call opens; with
     * keep false that bind carries a null mode.
     */
    public final void ask(Op op, boolean keep) {
        IBinder binder;
        synchronized (this) {
            if (!usable) return;
            binder = service;
            if (binder == null) {
                waiting.add(op);
                // No link yet: park the command and open one, unless the
                // start is still to come and will open it.
                if (!bound && !opening) bind(keep ? startMode : null, keep);
                return;
            }
        }
        // Sent outside the lock; if the link died meanwhile, send reports the loss.
        send(binder, op);
    }

    /**
     * Never throws. A failure is logged, and lost runs later on the main thread.
     */
    public final void send(IBinder binder, Op op) {
        try { op.send(binder); }
        // An unreachable link is handled like a disconnect.
        catch (RemoteException | RuntimeException e) {
            Log.w("DalneviaStage", "the stage's process couldn't be reached", e);
            main.post(this::lost);
        }
    }

    /**
     * Only the first call acts. usable is static, so the refusal holds for every client in the
     * process.
     */
    public final void fail() {
        synchronized (this) {
            if (!usable) return;
            usable = false; unbind();
        }
        Log.w("DalneviaStage", "the stage can't be used: the launch screen is Android's own, the page draws its effects");
        SyncState s = listener;
        if (s == null) return;
        MainActivity dir = (MainActivity) s.dir;
        StageView st = dir.stage;
        boolean effects = st != null && st.launch && dir.splash != null;
        boolean brewed = st != null && st.starting;
        boolean lifted = dir.revealing;
        dir.dropStage();
        // If the stage was the launch screen shown as the splash and was the starting stage, the
        // Activity's own launch replaces it, and a reveal already under way is completed at once.
        // If it was not the starting stage, the page goes straight to the lifted state.
        if (effects && brewed) { dir.fallbackLaunch(); if (lifted) dir.liftNow(); }
        else if (effects) dir.lifted();
    }

    public final void fx(int id, String kind, JSONObject args) {
        // Serialised now, on the caller's thread, so later changes to args are not sent.
        String data = args.toString();
        ask(b -> {
            Parcel p = Parcel.obtain();
            try {
                p.writeInt(id); p.writeString(kind); p.writeString(data);
                b.transact(6, p, null, IBinder.FLAG_ONEWAY);
            } finally { p.recycle(); }
        }, false);
    }
}
