/*
 * Lists playback sources for one attempt and reports a listing failure, with the mode fixed by the
 * constructor used: the resolver constructor sets mode 0 and the exception constructor sets mode
 * 1. Mode 0 asks the resolver, prepared for the session item, for its sources while a
 * ListingProgressConsumer reports progress. It then posts a PlaybackTask with the list or, on any
 * exception, posts a mode 1 task carrying it. Mode 1 acts only for the current generation while
 * the activity is active.
 */
package app.dalnevia.tv;

import java.io.IOException;
import java.util.List;

public final class SourceListTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    /**
     * Holds a StreamResolver in mode 0 and an Exception in mode 1; each branch casts it to match.
     */
    public final Object resolverOrError;
    public final int generation;
    public final boolean failFully;

    public SourceListTask(NativePlaybackActivity activity, int generation, boolean failFully, Exception error) {
        this.classId = 1;
        this.activity = activity;
        this.generation = generation;
        this.failFully = failFully;
        this.resolverOrError = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                boolean failFully = this.failFully;
                StreamResolver streamResolver = (StreamResolver) this.resolverOrError;
                try {
                    CatalogItem catalogItem = nativePlaybackActivity.session.item;
                    final int generation = this.generation;
                    List<SourceEngine.Source> list = streamResolver.prepare(catalogItem).listSources(catalogItem, new ListingProgressConsumer(nativePlaybackActivity, generation, 2));
                    // A cancel that arrives during listing is turned into an exception, so its
                    // results go down the failure path and never reach PlaybackTask.
                    if (streamResolver.cancelled) {
                        throw new IOException("Playback canceled");
                    }
                    streamResolver.sources = list;
                    nativePlaybackActivity.handler.post(new PlaybackTask(nativePlaybackActivity, generation, list, streamResolver));
                    return;
                } catch (Exception e) {
                    nativePlaybackActivity.handler.post(new SourceListTask(nativePlaybackActivity, this.generation, failFully, e));
                    return;
                }
            default:
                int generation2 = this.generation;
                if (generation2 == nativePlaybackActivity.generation && nativePlaybackActivity.active) {
                    nativePlaybackActivity.resolver = null;
                    nativePlaybackActivity.task = null;
                    nativePlaybackActivity.panel.close();
                    boolean failFully2 = this.failFully;
                    Exception exc = (Exception) this.resolverOrError;
                    // Failure is total when failFully is set, stage is not 2 or there is no
                    // player; otherwise playback resumes and only a notice is shown.
                    if (failFully2 || nativePlaybackActivity.stage != 2 || nativePlaybackActivity.player == null) {
                        nativePlaybackActivity.fail(exc);
                        return;
                    }
                    Telemetry.count("player.sources.unlisted");
                    nativePlaybackActivity.player.play();
                    // The account hint appears when the exception or its direct cause is an
                    // AccountException.
                    nativePlaybackActivity.say(!(exc instanceof SourceEngine.AccountException) && !(exc.getCause() instanceof SourceEngine.AccountException) ? "Other sources couldn’t be listed right now" : "Other sources couldn’t be listed: check your streaming account in Settings");
                    return;
                }
                return;
        }
    }

    public SourceListTask(NativePlaybackActivity activity, StreamResolver resolver, int generation, boolean failFully) {
        this.classId = 0;
        this.activity = activity;
        this.resolverOrError = resolver;
        this.generation = generation;
        this.failFully = failFully;
    }
}
