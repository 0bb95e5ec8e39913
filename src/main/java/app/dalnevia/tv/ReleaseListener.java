/*
 * Each long value is forwarded to the UI thread, where a RecRowsTask built from the activity and
 * that value runs.
 */
package app.dalnevia.tv;

import java.util.function.LongConsumer;

public final class ReleaseListener implements LongConsumer {
    public final MainActivity activity;

    public ReleaseListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.util.function.LongConsumer
    public final void accept(long value) {
        MainActivity mainActivity = this.activity;
        // Throws NullPointerException here when the activity is null, so nothing is posted.
        mainActivity.getClass();
        mainActivity.runOnUiThread(new RecRowsTask(mainActivity, value));
    }
}
