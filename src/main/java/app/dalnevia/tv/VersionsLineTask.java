package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Both cases drop updates from an older generation or for an inactive activity.
 */
public final class VersionsLineTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ List f$2;

    public /* synthetic */ VersionsLineTask(NativePlaybackActivity nativePlaybackActivity, int i, List list, int i2) {
        this.$r8$classId = i2;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = i;
        this.f$2 = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                if (this.f$1 == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    List list = this.f$2;
                    // An empty list keeps the sources already stored, but the versions line is
                    // still set from it.
                    if (!list.isEmpty()) {
                        // Stored as an unmodifiable copy, so later changes to the passed list do
                        // not reach the session.
                        nativePlaybackActivity.session.sources = Collections.unmodifiableList(new ArrayList(list));
                    }
                    nativePlaybackActivity.loaderSources.setText(NativePlaybackActivity.versionsLine(list));
                    return;
                }
                return;
            default:
                if (this.f$1 == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    nativePlaybackActivity.loaderSources.setText(NativePlaybackActivity.versionsLine(this.f$2));
                    return;
                }
                return;
        }
    }
}
