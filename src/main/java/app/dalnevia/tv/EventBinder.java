/*
 * Dispatches incoming Binder transactions by the stub's kind. With kind 0 it reads codes 101 to
 * 105, stamps the receipt time and posts an EventRunnable to the owning StageClient's main
 * handler. With any other kind it decodes codes 1 to 8 and calls into the owning StageService.
 * Each command parcel starts with the id int, read before the per-code fields, so every writer
 * must put the id first and keep its field order identical to these reads. Codes outside each
 * range fall through to Binder's default handling. Effect commands and gap queries lock the
 * service, and a gap query also locks the stage while it reads its ring.
 */
package app.dalnevia.tv;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One stub for both sides of the link: kind 0 carries the service's events to
// a StageClient, any other kind carries a client's commands to a StageService.
public final class EventBinder extends Binder {
    /**
     * The owner must be a StageClient when kind is 0 and a StageService otherwise, because
     * onTransact casts it accordingly.
     */
    public final int kind; public final Object owner;

    public EventBinder(int kind, Object owner) { this.kind = kind; this.owner = owner; }

    @Override public final boolean onTransact(int code, Parcel data,
            Parcel reply, int flags) throws RemoteException {
        switch (kind) {
        case 0: { // the controller's events, handled on the main thread
            if (code < 101 || code > 105) return super.onTransact(code, data, reply, flags);
            // The reads come in a fixed order: id, a string, then an int flag, where any nonzero
            // value counts as true.
            int id = data.readInt(); String holiday = data.readString(); boolean effects = data.readInt() != 0;
            // The time is stamped on the binder thread at receipt, so it excludes the wait in the
            // main queue.
            long at = SystemClock.uptimeMillis();
            ((StageClient) owner).main.post(new EventRunnable(this, code, id, holiday, effects, at));
            return true; }
        default: {
            if (code < 1 || code > 8) return super.onTransact(code, data, reply, flags);
            int id = data.readInt();
            switch (code) {
            // The hello parcel's leading int, written as 0 by the connection, is consumed as the
            // id above and is not used here.
            case 1: ((StageService) owner).hello(data.readStrongBinder()); return true;
            case 2:
                ((StageService) owner).play(id, data.readInt() != 0, data.readInt() != 0, data.readString(), data.readInt() != 0);
                return true;
            case 3: {
                // The gen comes before the Surface, then x, y, w and h, in the order SurfaceOp
                // writes them.
                int gen = data.readInt(); Surface s = Surface.CREATOR.createFromParcel(data);
                ((StageService) owner).surface(id, gen, s, data.readInt(), data.readInt(),
                        data.readInt(), data.readInt()); return true; }
            case 4:
                ((StageService) owner).surfaceGone(id, data.readInt()); return true;
            case 5:
                ((StageService) owner).lift(id); return true;
            case 6: {
                StageService service = (StageService) owner;
                String act = data.readString();
                String argsJson = data.readString();
                synchronized (service) {
                    // A command is dropped without effect if its id is not the service's current
                    // one, if there is no stage or if the action is missing.
                    if (id != service.id || service.stage == null || act == null) return true;
                    JSONObject a;
                    try { a = new JSONObject(argsJson); }
                    catch (JSONException ok) { a = new JSONObject(); }
                    // The scene is captured under the lock, and the deferred lambdas use this
                    // captured scene rather than whatever service.scene holds later.
                    LaunchScene s = service.scene;
                    long ms = a.optLong("ms", 4500);
                    switch (act) {
                        case "play":
                            service.stage.exec(s::play);
                            break;
                        case "party": service.stage.exec(() -> s.party(ms)); break;
                        case "fireworks": service.stage.exec(() -> s.fireworks(ms)); break;
                        case "hold":
                            boolean on = a.optBoolean("on");
                            service.stage.exec(() -> s.hold(on));
                            break;
                        case "avoid":
                            JSONArray r = a.optJSONArray("rect");
                            // A missing rect array passes null to avoid. Missing elements read as
                            // NaN through optDouble.
                            float[] rect = r == null ? null : new float[]{
                                (float) r.optDouble(0), (float) r.optDouble(1),
                                (float) r.optDouble(2), (float) r.optDouble(3),
                                (float) r.optDouble(4) };
                            service.stage.exec(() -> s.avoid(rect));
                            break;
                        case "stop": service.stage.exec(() -> s.end()); break;
                        default: return true; // unknown action: nothing runs
                    }
                    // Every known action is followed by the stage's govern step.
                    Stage fxStage = service.stage;
                    // Unknown actions returned earlier, so govern is queued only after a known
                    // action.
                    fxStage.exec(fxStage::govern);
                    return true;
                } }
            case 7: {
                StageService service = (StageService) owner;
                synchronized (service) {
                    if (id == service.id) service.dropNow();
                }
                return true; }
            case 8: { // gap samples of one stage within a time window, by value
                long fromT = data.readLong(), toT = data.readLong();
                // The service lock is released before the stage is locked, so this path never
                // holds both locks at once.
                Stage gapStage; synchronized ((StageService) owner) { gapStage = ((StageService) owner).recent.get(id); }
                if (reply != null) {
                    float[] out;
                    if (gapStage == null) out = new float[0];
                    else synchronized (gapStage) {
                        // gapN counts every sample ever written and the arrays form a ring, so n
                        // is the number still held. For example, with capacity 8 and gapN 11, n is
                        // 8, i runs from 3 to 10 and k visits 3 to 7 and then 0 to 2, from oldest
                        // to newest.
                        int n = Math.min(gapStage.gapN, gapStage.gapAt.length);
                        out = new float[n]; int j = 0;
                        for (int i = gapStage.gapN - n; i < gapStage.gapN; i++) {
                            int k = i % gapStage.gapAt.length;
                            // The window includes both ends. Matching samples are packed to the
                            // front, and the copy below trims the array to the j samples kept.
                            if (gapStage.gapAt[k] >= fromT && gapStage.gapAt[k] <= toT) out[j++] = gapStage.gapMs[k];
                        }
                        out = Arrays.copyOf(out, j);
                    }
                    // An unknown stage replies with an empty array. A oneway caller supplies no
                    // reply, and then nothing is written.
                    reply.writeFloatArray(out);
                }
                return true; }
            }
            return true; }
        }
    }
}
