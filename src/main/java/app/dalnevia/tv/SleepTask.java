package app.dalnevia.tv;

/* Posted callbacks for sleep timer, kept source and audio delay; classId picks which one runs. */
public final class SleepTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final int value;

    /**
     * value holds minutes for classId 0, a generation for 1 and milliseconds for the rest.
     */
    public SleepTask(NativePlaybackActivity activity, int minutes, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.value = minutes;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                activity.setSleep(value, false);
                break;
            case 1: {
                NativePlaybackActivity owner = activity;
                // Posted when another version failed to open; only the current generation's lookup
                // state is cleared, and playback stays as it is.
                if (value != owner.generation) return;
                owner.resolver = null;
                owner.task = null;
                Telemetry.count("play.swap.kept");
                break;
            }
            default:
                NativePlaybackActivity owner = activity;
                int ms = value;
                // Milliseconds become microseconds: 120 ms gives 120 000 µs. The setting is saved
                // as a string.
                owner.audioDelayUs = ms * 1000L;
                owner.prefs.putString("audio_delay", Integer.toString(ms));
                owner.audioSyncPanel();
                break;
        }
    }
}
