/*
 * Receives per-frame timing from the window and adds it to counters shared with the activity.
 * Frames during back navigation go only to two back counters. Every other frame feeds the
 * activity's totals, the current screen slot in Recent.frames, and a four-long entry in byScreen
 * keyed by screen. Slow frames also record which stage took the most time, plus per-stage
 * milliseconds.
 */
package app.dalnevia.tv;

import android.os.Build;
import android.os.SystemClock;
import android.view.FrameMetrics;
import android.view.Window;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Sorts each frame into back-navigation counters or per-screen counters. budgetNs is the jank
 * budget in nanoseconds. backUntil is an uptime in milliseconds; frames before it count as back
 * navigation.
 */
public final class FrameStatsListener implements Window.OnFrameMetricsAvailableListener {
    public final MainActivity activity;
    public final long budgetNs;
    public final long backUntil;

    public FrameStatsListener(MainActivity mainActivity, long budgetNs, long backUntil) {
        this.activity = mainActivity;
        this.budgetNs = budgetNs;
        this.backUntil = backUntil;
    }

    @Override // android.view.Window.OnFrameMetricsAvailableListener
    public final void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCount) {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // Skip the first frame drawn for a window
        if (frameMetrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) {
            return;
        }
        // A frame is janky when its work, as computed by HolidayPerf.frameWorkNs, exceeds the
        // budget. From API 31 a frame also counts as janky when its GPU time alone exceeds the
        // budget, since GPU_DURATION exists only there.
        boolean janky = HolidayPerf.frameWorkNs(frameMetrics) > this.budgetNs || (Build.VERSION.SDK_INT >= 31 && frameMetrics.getMetric(FrameMetrics.GPU_DURATION) > this.budgetNs);
        // renderNs sums the render-thread parts: sync, command issue and buffer swap.
        long renderNs = frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION) + frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION) + frameMetrics.getMetric(FrameMetrics.SYNC_DURATION);
        // Frames before backUntil count only toward backFrames and backJanky. Per-screen and slot
        // stats skip them.
        if (SystemClock.uptimeMillis() < this.backUntil) {
            mainActivity.backFrames.incrementAndGet();
            if (janky) {
                mainActivity.backJanky.incrementAndGet();
                return;
            }
            return;
        }
        mainActivity.frames.incrementAndGet();
        int slot = mainActivity.screenSlot;
        AtomicIntegerArray recentFrames = Recent.frames;
        // Each screen slot spans Recent.WIDTH ints. Offset 0 holds frames, 1 janky frames, 2
        // dropped frames and 3 render time in 10 µs units. Offsets 4 to 10 hold per-stage
        // milliseconds of janky frames.
        int base = Recent.WIDTH * slot;
        recentFrames.incrementAndGet(base);
        if (renderNs > 0) {
            int renderIndex = base + 3;
            // Example: a renderNs of 2,345,678 adds 234.
            recentFrames.addAndGet(renderIndex, (int) Math.min(Integer.MAX_VALUE, renderNs / 10000));
        }
        if (dropCount > 0) {
            int droppedIndex = base + 2;
            recentFrames.addAndGet(droppedIndex, dropCount);
        }
        // Stage that dominated a slow frame: 0 UI thread, 1 render thread, 2 delay
        int stage = -1;
        if (janky) {
            long inputAnimationNs = frameMetrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION) + frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION);
            long uiNs = inputAnimationNs + frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION) + frameMetrics.getMetric(FrameMetrics.DRAW_DURATION);
            long syncIssueNs = frameMetrics.getMetric(FrameMetrics.SYNC_DURATION) + frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION);
            long renderThreadNs = syncIssueNs + frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION);
            long delayNs = frameMetrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION);
            // Ties go to the UI thread first, then the render thread. With ui 12 ms, render 12 ms
            // and delay 5 ms, stage is 0.
            if (uiNs >= renderThreadNs && uiNs >= delayNs) {
                stage = 0;
            } else if (renderThreadNs >= delayNs) {
                stage = 1;
            } else {
                stage = 2;
            }
        }
        if (janky) {
            mainActivity.janky.incrementAndGet();
            // stage is set to 0, 1 or 2 only when janky, so this index is never -1 here.
            mainActivity.slowWhere.incrementAndGet(stage);
            long delayNs = frameMetrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION);
            long inputNs = frameMetrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION);
            long animationNs = frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION);
            long animationLayoutNs = frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION) + animationNs;
            long drawNs = frameMetrics.getMetric(FrameMetrics.DRAW_DURATION);
            long syncNs = frameMetrics.getMetric(FrameMetrics.SYNC_DURATION);
            long issueNs = frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION);
            long issueSwapNs = frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION) + issueNs;
            long gpuNs = Build.VERSION.SDK_INT >= 31 ? frameMetrics.getMetric(FrameMetrics.GPU_DURATION) : 0L;
            int jankyIndex = base + 1;
            recentFrames.incrementAndGet(jankyIndex);
            // Each part is truncated to whole milliseconds, so 1.9 ms adds 1 and anything under 1
            // ms adds nothing.
            recentFrames.addAndGet(base + 4, (int) (delayNs / 1000000));
            recentFrames.addAndGet(base + 5, (int) (inputNs / 1000000));
            recentFrames.addAndGet(base + 6, (int) (animationLayoutNs / 1000000));
            recentFrames.addAndGet(base + 7, (int) (drawNs / 1000000));
            recentFrames.addAndGet(base + 8, (int) (syncNs / 1000000));
            recentFrames.addAndGet(base + 9, (int) (issueSwapNs / 1000000));
            // Below API 31 gpuNs is 0, so offset 10 stays unchanged.
            recentFrames.addAndGet(base + 10, (int) (gpuNs / 1000000));
        }
        // The entry is created on first sight of a screen. Its slots hold frames, janky frames,
        // janky frames led by the render thread, and render time in microseconds.
        AtomicLongArray screenStats = mainActivity.byScreen.get(mainActivity.screen);
        if (screenStats == null) {
            screenStats = new AtomicLongArray(4);
            mainActivity.byScreen.put(mainActivity.screen, screenStats);
        }
        screenStats.incrementAndGet(0);
        if (janky) {
            screenStats.incrementAndGet(1);
        }
        if (stage == 1) {
            screenStats.incrementAndGet(2);
        }
        // Clamps a negative render sum to 0 before converting nanoseconds to microseconds.
        screenStats.addAndGet(3, Math.max(0L, renderNs) / 1000);
    }
}
