package app.dalnevia.tv;

import java.util.List;

/**
 * classId picks the edit: 0 list, 1 collections, 2 likes, 3 progress.
 */
public final /* synthetic */ class SyncLibrary$$ExternalSyntheticLambda1 {
    public final /* synthetic */ int classId;
    public final /* synthetic */ SyncLibrary f$0;
    public final /* synthetic */ List f$1;

    public /* synthetic */ SyncLibrary$$ExternalSyntheticLambda1(SyncLibrary sync, List changes, int classId) {
        this.classId = classId;
        this.f$0 = sync;
        this.f$1 = changes;
    }
}
