/*
 * Wraps a task so Telemetry.run can be sure load() has filled the static state first; load()
 * returns at once after its first call, so only the first task pays for reading the preferences.
 */
package app.dalnevia.tv;

/** Loads the stored stats before a queued task, or posts a task to the holiday perf handler. */
public final class RunJob implements Runnable {
    private final int kind;
    private final Runnable task;

    public RunJob(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    public void run() {
        if (kind == 0) {
            Telemetry.load();
            task.run();
        } else {
            PerfHandler.handler.post(task);
        }
    }
}
