package app.dalnevia.tv;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Ids 0 and 1 run on the worker thread and post to the handler. Any other id shows the error note
 * on the main thread.
 */
public final class EpisodeTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ EpisodeTask(NativePlaybackActivity nativePlaybackActivity, JSONObject jSONObject, int i) {
        this.$r8$classId = i;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                JSONObject jSONObject = this.f$1;
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                try {
                    JSONObject next = NativePlaybackActivity.nextEpisode(nativePlaybackActivity.meta.title("series", jSONObject.optString("imdb")), jSONObject);
                    nativePlaybackActivity.handler.post(new BridgeTask(nativePlaybackActivity, jSONObject, next, 7));
                } catch (Exception e) {
                    // failures are ignored here
                }
                return;
            case 1:
                JSONObject jSONObject3 = this.f$1;
                Handler handler = nativePlaybackActivity.handler;
                try {
                    JSONObject series = nativePlaybackActivity.meta.title("series", jSONObject3.optString("imdb"));
                    Library library = nativePlaybackActivity.library;
                    JSONObject progress;
                    // The progress map is read while holding the library's lock.
                    synchronized (library) {
                        progress = Library.copy(library.progressMap());
                    }
                    handler.post(new MetaActions(nativePlaybackActivity, jSONObject3, series, progress, 4));
                    return;
                } catch (Exception e3) {
                    // On any failure, the error note is posted with the same card.
                    handler.post(new EpisodeTask(nativePlaybackActivity, jSONObject3, 2));
                    return;
                }
            default:
                JSONObject jSONObject4 = this.f$1;
                // Identity compare: a late failure for a card the session no longer shows stays
                // quiet.
                if (nativePlaybackActivity.active && nativePlaybackActivity.session.card == jSONObject4) {
                    nativePlaybackActivity.say("Couldn’t load the episodes. Try again in a moment.");
                    return;
                }
                return;
        }
    }
}
