package app.dalnevia.tv;

public final /* synthetic */ class LatePageCheck implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Bridge f$1;

    public /* synthetic */ LatePageCheck(MainActivity mainActivity, Bridge bridge, int classId) {
        this.$r8$classId = classId;
        this.f$0 = mainActivity;
        this.f$1 = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All three ids do the same thing: call judge with the stored bridge.
        switch (this.$r8$classId) {
            case 0:
                String[] where = MainActivity.WHERE;
                this.f$0.judge(this.f$1);
                return;
            case 1:
                String[] where2 = MainActivity.WHERE;
                this.f$0.judge(this.f$1);
                return;
            default:
                String[] where3 = MainActivity.WHERE;
                this.f$0.judge(this.f$1);
                return;
        }
    }
}
