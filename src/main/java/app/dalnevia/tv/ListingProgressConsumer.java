/*
 * Forwards each update it accepts to the playback activity's handler, so the follow-up work runs
 * on that handler's thread. Each posted task carries the same generation. The class id decides how
 * the update is cast and which task, with which variant, is posted.
 */
package app.dalnevia.tv;

import java.util.List;
import java.util.function.Consumer;

public final class ListingProgressConsumer implements Consumer {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final int generation;

    /**
     * The constructor takes the generation first and the class id last. Swapping them changes which
     * case runs.
     */
    public ListingProgressConsumer(NativePlaybackActivity activity, int generation, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.generation = generation;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object update) {
        // Ids 0 and 1 expect a List of sources, and any other id expects a String. An update of
        // the wrong type throws ClassCastException here, before anything is posted.
        switch (this.classId) {
            case 0:
                List sources = (List) update;
                this.activity.handler.post(new VersionsLineTask(this.activity, this.generation, sources, 0));
                return;
            case 1:
                List sources2 = (List) update;
                this.activity.handler.post(new VersionsLineTask(this.activity, this.generation, sources2, 1));
                return;
            case 2:
                String status = (String) update;
                this.activity.handler.post(new OptionTask(this.activity, this.generation, status, 0));
                return;
            default:
                String status2 = (String) update;
                this.activity.handler.post(new OptionTask(this.activity, this.generation, status2, 1));
                return;
        }
    }
}
