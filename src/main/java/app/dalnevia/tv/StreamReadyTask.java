/*
 * Finishes a lookup on the main thread if the generation is still current and the activity is
 * active. It clears the lookup handles, stores the resolved sources, hidden counts, url and a copy
 * of the headers in the session, then starts play. The time since resolveStarted is logged and
 * recorded under a name that tells a swap, an automatic find and a chosen source apart.
 */
package app.dalnevia.tv;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/* Runs on the main thread once a stream link is resolved and starts playback. */
public final class StreamReadyTask implements Runnable {
    public final NativePlaybackActivity activity;
    public final int generation;
    public final StreamResolver resolver;
    public final SourceEngine.Result result;
    public final boolean swap;
    public final SourceEngine.Source source;

    public StreamReadyTask(NativePlaybackActivity activity, int generation, StreamResolver resolver, SourceEngine.Result result, boolean swap, SourceEngine.Source source) {
        this.activity = activity;
        this.generation = generation;
        this.resolver = resolver;
        this.result = result;
        this.swap = swap;
        this.source = source;
    }

    @Override
    public void run() {
        if (generation != activity.generation || !activity.active) return;
        activity.resolver = null;
        activity.task = null;
        // An empty resolver list leaves the earlier session sources in place.
        if (!resolver.sources.isEmpty()) activity.session.sources = Collections.unmodifiableList(new ArrayList<>(resolver.sources));
        activity.hiddenCounts = resolver.engine == null ? new int[]{0, 0} : new int[]{resolver.engine.lowQualitySeen.size(), resolver.engine.blockedHidden};
        activity.session.url = result.url;
        activity.session.headers = new HashMap<>(result.headers);
        // The network retry count is reset so that the new stream starts with a fresh count.
        activity.networkRetries = 0;
        long took = SystemClock.elapsedRealtime() - activity.resolveStarted;
        activity.foundMs = took;
        Log.i("DalneviaPlayer", "stream link ready after " + took + " ms");
        Telemetry.time(took, swap ? "play.findSwap" : source == null ? "play.find" : "play.findChosen");
        activity.play();
    }
}
