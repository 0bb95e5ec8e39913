/*
 * Updates the loader's versions line from a source list, but only for the current generation while
 * the activity is active. Mode 0 also stores a read-only copy of the list as the session's
 * sources; any other mode only sets the text.
 */
package app.dalnevia.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VersionsLineTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final int generation;
    public final List sources;

    public VersionsLineTask(NativePlaybackActivity activity, int generation, List sources, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.generation = generation;
        this.sources = sources;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                if (this.generation == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    List list = this.sources;
                    // An empty list leaves the earlier session sources in place, though the line
                    // is still rewritten from the empty list.
                    if (!list.isEmpty()) {
                        nativePlaybackActivity.session.sources = Collections.unmodifiableList(new ArrayList(list));
                    }
                    nativePlaybackActivity.loaderSources.setText(NativePlaybackActivity.versionsLine(list));
                    return;
                }
                return;
            default:
                if (this.generation == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    nativePlaybackActivity.loaderSources.setText(NativePlaybackActivity.versionsLine(this.sources));
                    return;
                }
                return;
        }
    }
}
