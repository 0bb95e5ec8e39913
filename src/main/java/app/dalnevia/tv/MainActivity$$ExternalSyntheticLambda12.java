package app.dalnevia.tv;

import java.util.function.LongConsumer;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda12 implements LongConsumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda12(MainActivity mainActivity) {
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
