package app.dalnevia.tv;

import java.util.function.LongConsumer;

public final /* synthetic */ class ReleaseListener implements LongConsumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ ReleaseListener(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.LongConsumer
    public final void accept(long value) {
        String[] where = MainActivity.WHERE;
        MainActivity mainActivity = this.f$0;
        mainActivity.getClass();
        mainActivity.runOnUiThread(new RecRowsTask(mainActivity, value));
    }
}
