/*
 * Reports a resolve failure on the main thread, but only if the task's generation still matches
 * the activity's and the activity is active, so a failure from an outdated lookup is dropped.
 */
package app.dalnevia.tv;

/* Posted callback for resolve failures (classId 0). */
public final class EventTask implements Runnable {
    public final int classId;
    public final Object target;
    public final int value;
    public final Object payload;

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
                if (value == owner.generation && owner.active) {
                    // The finished lookup's resolver and task are cleared before the exception is
                    // handed to fail.
                    owner.resolver = null;
                    owner.task = null;
                    owner.fail((Exception) payload);
                }
                break;
            }
        }
    }
}
