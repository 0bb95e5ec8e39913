/*
 * Records an uncaught exception as a crash note in the stats preferences, then passes it to the
 * handler it replaced. The note is committed synchronously so it survives the process ending;
 * Telemetry.load() later moves notes into the crash list, and EventJob sends crashes newer than
 * its mark as live events.
 */
package app.dalnevia.tv;

import android.content.SharedPreferences;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            if (Telemetry.on()) {
                // Message and top frames of the error and each cause.
                StringBuilder top = new StringBuilder(Telemetry.head(error));
                // Walks the cause chain, stopping at a cause that is its own cause; the first
                // error gets up to 14 frames and each cause up to 6.
                for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
                    if (t != error) top.append("\ncaused by ").append(Telemetry.head(t));
                    StackTraceElement[] frames = t.getStackTrace();
                    for (int i = 0; i < Math.min(frames.length, t == error ? 14 : 6); i++)
                        top.append("\n  at ").append(frames[i]);
                }
                String trace = Recs.scrubLines(top.toString());
                JSONObject crash = Telemetry.of("at", System.currentTimeMillis(),
                        "build", 59, "thread", thread.getName(),
                        "trace", trace);
                Telemetry.stamp(crash);
                SharedPreferences p = Telemetry.sp();
                // Held under notesLock so load() cannot drain the notes between this read and
                // write; the list keeps the newest five.
                synchronized (Telemetry.notesLock) {
                    p.edit().putString("crashNotes", Telemetry.prepend(Telemetry.list(p, "crashNotes"), crash, 5).toString()).commit();
                }
                Recent.crashed(error.getClass().getSimpleName(),
                        Patterns.PRIVATE.matcher(trace).replaceAll("<hidden>"));
            }
        } catch (Throwable ignored) {
        }
        // Runs even when recording failed, since every error above is swallowed, so the earlier
        // handler still gets the crash.
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
