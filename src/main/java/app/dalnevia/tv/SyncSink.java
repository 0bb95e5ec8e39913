/*
 * Consumer whose kind picks what happens to the value. Kind 0, which Sync registers for dropped
 * profiles, forgets that profile's Recent rows. Kind 1 reports an integer progress through
 * Bridge.updateSays, and kind 2 reports a status text with -1 passed as the progress.
 */
package app.dalnevia.tv;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public final class SyncSink implements Consumer, Sync.Dropped {

    public final int kind;

    public SyncSink(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object v) {
        switch (kind) {
        case 0:
                Recent.forget((String) v);
                break;
        case 1:
                // Progress goes with a null text and status with -1 progress, so one call form
                // serves both.
                Bridge.updateSays((Integer) v, "progress", null);
                break;
        case 2:
                Bridge.updateSays(-1, "status", (String) v);
                break;
        case 3: {
                String value = (String) v;
            }
            break;
        case 4: {
                String value = (String) v;
                ConcurrentHashMap sessions = NativePlaybackActivity.SESSIONS;
            }
            break;
        case 5: {
                List values = (List) v;
                ConcurrentHashMap sessions = NativePlaybackActivity.SESSIONS;
            }
            break;
        case 6: {
                List values = (List) v;
                ReentrantLock gate = SourceEngine.RD_GATE;
            }
            break;
        case 7: {
                String value = (String) v;
                ReentrantLock gate = SourceEngine.RD_GATE;
            }
            break;
        default: {
                List values = (List) v;
            }
            break;
        }
    }
}
