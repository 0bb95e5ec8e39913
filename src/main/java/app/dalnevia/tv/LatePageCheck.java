/*
 * Runs as a delayed watchdog for a page load: MainActivity.createWeb posts it 12 s after loading
 * the page, and MainActivity.judge acts only if that bridge is still current and the page isn't
 * up.
 */
package app.dalnevia.tv;

public final class LatePageCheck implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Bridge bridge;

    public LatePageCheck(MainActivity mainActivity, Bridge bridge, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        // The bridge is kept so that a check left over from a WebView since dropped and rebuilt is
        // ignored.
        this.bridge = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All three kinds do the same thing: call judge with the stored bridge.
        switch (this.kind) {
            case 0:
                this.activity.judge(this.bridge);
                return;
            case 1:
                this.activity.judge(this.bridge);
                return;
            default:
                this.activity.judge(this.bridge);
                return;
        }
    }
}
