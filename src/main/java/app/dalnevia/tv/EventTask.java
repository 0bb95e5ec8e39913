package app.dalnevia.tv;

import androidx.media3.common.C;
import androidx.media3.common.util.ListenerSet;
import androidx.profileinstaller.DeviceProfileWriter;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;

/* Posted callbacks for resolve failures, listener events and profile diagnostics; classId picks which one runs. */
public final class EventTask implements Runnable {
    public final int classId;
    public final Object target;
    public final int value;
    public final Object payload;

    /**
     * target, value and payload mean different things for each classId; run casts them to match.
     */
    public EventTask(Object target, int value, Object payload, int classId) {
        this.classId = classId;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() {
        switch (classId) {
            case 0: {
                NativePlaybackActivity owner = (NativePlaybackActivity) target;
                // Failures from an older generation, or after the activity went inactive, are
                // ignored.
                if (value == owner.generation && owner.active) {
                    owner.resolver = null;
                    owner.task = null;
                    owner.fail((Exception) payload);
                }
                break;
            }
            case 1:
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // during invoke do not break the loop.
                for (ListenerSet.ListenerHolder holder : (CopyOnWriteArraySet<ListenerSet.ListenerHolder>) target) {
                    if (!holder.released) {
                        // C.INDEX_UNSET means no flag is recorded, but the listener is still
                        // invoked.
                        if (value != C.INDEX_UNSET) holder.flagsBuilder.add(value);
                        holder.needsIterationFinishedEvent = true;
                        ((ListenerSet.Event) payload).invoke(holder.listener);
                    }
                }
                break;
            default:
                ((DeviceProfileWriter) target).mDiagnostics.onResultReceived(value, (Serializable) payload);
                break;
        }
    }
}
