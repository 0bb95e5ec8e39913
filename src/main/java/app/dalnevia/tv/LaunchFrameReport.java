/*
 * Runs as a posted task that takes the frame gaps a StageView recorded between two times, counts
 * the gaps over 25 ms and keeps the longest. It then reports the frame count, the late count and
 * the rounded worst gap to Telemetry, and reports nothing when no gaps came back.
 */
package app.dalnevia.tv;

public final class LaunchFrameReport implements Runnable {
    public final StageView view;
    public final long start;
    public final long end;

    public LaunchFrameReport(StageView view, long start, long end) {
        this.view = view;
        this.start = start;
        this.end = end;
    }

    public final void run() {
        float[] gaps = this.view.gaps(this.start, this.end);
        if (gaps.length != 0) {
            int late = 0;
            float worst = 0.0f;
            for (float gap : gaps) {
                // frames slower than 25 ms count as late
                if (gap > 25.0f) {
                    late++;
                }
                // worst starts at zero, so gaps of 12.4 and 31.6 give one late frame and a worst
                // of 31.6, reported as 32.
                worst = Math.max(worst, gap);
            }
            Telemetry.add(gaps.length, "launch.frames");
            Telemetry.add(late, "launch.late");
            Telemetry.time(Math.round(worst), "launch.worstFrame");
        }
    }
}
