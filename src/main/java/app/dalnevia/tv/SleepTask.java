/*
 * Case 0 sets the sleep timer to value. Case 1 ends a failed swap lookup and keeps the current
 * stream, but only if value is still the current generation. Any other classId treats value as an
 * audio delay in milliseconds.
 */
package app.dalnevia.tv;

/* Posted callbacks for sleep timer, kept source and audio delay; classId picks which one runs. */
public final class SleepTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final int value;

    public SleepTask(NativePlaybackActivity activity, int value, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                activity.setSleep(value, false);
                break;
            case 1: {
                if (value != activity.generation) return;
                activity.resolver = null;
                activity.task = null;
                Telemetry.count("play.swap.kept");
                break;
            }
            default:
                int ms = value;
                // The delay is stored in microseconds, so 120 ms becomes 120000, while the
                // preference keeps the millisecond string.
                activity.audioDelayUs = ms * 1000L;
                activity.prefs.putString("audio_delay", Integer.toString(ms));
                activity.audioSyncPanel();
                break;
        }
    }
}
