package app.dalnevia.tv;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Id 0 lists sources on a worker thread. Id 1, set by the first constructor, handles a listing
 * failure on the main thread.
 */
public final class SourceListTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;

    public /* synthetic */ SourceListTask(NativePlaybackActivity nativePlaybackActivity, int i, boolean z, Exception exc) {
        this.$r8$classId = 1;
        this.f$0 = nativePlaybackActivity;
        this.f$2 = i;
        this.f$3 = z;
        this.f$1 = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                nativePlaybackActivity.getClass();
                boolean z = this.f$3;
                StreamResolver streamResolver = (StreamResolver) this.f$1;
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                try {
                    CatalogItem catalogItem = nativePlaybackActivity.session.item;
                    final int i = this.f$2;
                    List<SourceEngine.Source> list = streamResolver.prepare(catalogItem).listSources(catalogItem, new ListingProgressConsumer(nativePlaybackActivity, i, 2));
                    // A resolver cancelled during listing counts as a failure, so its list is
                    // never posted.
                    if (streamResolver.cancelled) {
                        throw new IOException("Playback canceled");
                    }
                    streamResolver.sources = list;
                    // Both results and failures carry the generation taken at the start, so the
                    // main thread can drop them if playback has moved on.
                    nativePlaybackActivity.handler.post(new PlaybackTask(nativePlaybackActivity, i, list, streamResolver));
                    return;
                } catch (Exception e) {
                    nativePlaybackActivity.handler.post(new SourceListTask(nativePlaybackActivity, this.f$2, z, e));
                    return;
                }
            default:
                int i2 = this.f$2;
                // The result is ignored if the generation is newer or the activity is inactive.
                if (i2 == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    nativePlaybackActivity.resolver = null;
                    nativePlaybackActivity.task = null;
                    nativePlaybackActivity.panel.close();
                    boolean z2 = this.f$3;
                    Exception exc = (Exception) this.f$1;
                    // Fail fully if the caller asked to, if not in stage 2, or if there is no
                    // player. Otherwise playback continues and only a note is shown.
                    if (z2 || nativePlaybackActivity.stage != 2 || nativePlaybackActivity.player == null) {
                        nativePlaybackActivity.fail(exc);
                        return;
                    }
                    Telemetry.count("player.sources.unlisted");
                    nativePlaybackActivity.player.play();
                    // An account problem is recognised either as the exception itself or as its
                    // direct cause.
                    nativePlaybackActivity.say(!(exc instanceof SourceEngine.AccountException) && !(exc.getCause() instanceof SourceEngine.AccountException) ? "Other sources couldn’t be listed right now" : "Other sources couldn’t be listed: check your streaming account in Settings");
                    return;
                }
                return;
        }
    }

    public /* synthetic */ SourceListTask(NativePlaybackActivity nativePlaybackActivity, StreamResolver streamResolver, int i, boolean z) {
        this.$r8$classId = 0;
        this.f$0 = nativePlaybackActivity;
        this.f$1 = streamResolver;
        this.f$2 = i;
        this.f$3 = z;
    }
}
