/*
 * Starts one looper thread when the class loads and shares its Handler, which posts the delayed
 * splash report.
 */
package app.dalnevia.tv;

import android.os.Handler;
import android.os.HandlerThread;

abstract class PerfHandler {
    static final Handler handler;
    static {
        // Priority 9: one step above THREAD_PRIORITY_BACKGROUND.
        HandlerThread runner = new HandlerThread("holiday-perf", 9);
        // The thread must start first, because getLooper returns null for a thread that is not
        // alive.
        runner.start();
        handler = new Handler(runner.getLooper());
    }
}
