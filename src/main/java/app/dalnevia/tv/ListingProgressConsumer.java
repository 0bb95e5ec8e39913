package app.dalnevia.tv;

import java.util.List;
import java.util.function.Consumer;

public final class ListingProgressConsumer implements Consumer {
    public final int $r8$classId;
    public final NativePlaybackActivity f$0;
    public final int f$1;

    /**
     * The constructor takes the int value first and the class id last. Swapping them changes which
     * case runs.
     */
    public ListingProgressConsumer(NativePlaybackActivity nativePlaybackActivity, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.$r8$classId;
        switch (i) {
            case 0:
                List list = (List) obj;
                NativePlaybackActivity this$0 = this.f$0;
                this$0.handler.post(new VersionsLineTask(this$0, this.f$1, list, 0));
                return;
            case 1:
                List it = (List) obj;
                NativePlaybackActivity this$02 = this.f$0;
                Runnable lambda = new VersionsLineTask(this$02, this.f$1, it, 1);
                this$02.handler.post(lambda);
                return;
            case 2:
                String it2 = (String) obj;
                NativePlaybackActivity this$03 = this.f$0;
                this$03.handler.post(new OptionTask(this$03, this.f$1, it2, 0));
                return;
            default:
                String it3 = (String) obj;
                NativePlaybackActivity this$04 = this.f$0;
                Runnable lambda2 = new OptionTask(this$04, this.f$1, it3, 1);
                this$04.handler.post(lambda2);
                return;
        }
    }
}
