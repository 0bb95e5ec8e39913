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
        NativePlaybackActivity owner = activity;
        // Results from an older generation, or for an inactive activity, are dropped.
        if (generation != owner.generation || !owner.active) return;
        owner.resolver = null;
        owner.task = null;
        // An empty list keeps the earlier sources, unlike PlaybackTask, which always replaces
        // them.
        if (!resolver.sources.isEmpty()) owner.session.sources = Collections.unmodifiableList(new ArrayList<>(resolver.sources));
        owner.hiddenCounts = resolver.engine == null ? new int[]{0, 0} : new int[]{resolver.engine.lowQualitySeen.size(), resolver.engine.blockedHidden};
        owner.session.url = result.url;
        owner.session.headers = new HashMap<>(result.headers);
        owner.networkRetries = 0;
        // Measured from resolveStarted: started at 10 000 ms and ready at 12 500 ms gives 2 500
        // ms.
        long took = SystemClock.elapsedRealtime() - owner.resolveStarted;
        owner.foundMs = took;
        Log.i("DalneviaPlayer", "stream link ready after " + took + " ms");
        // The key tells a swap, an automatic find (no source) and a find for a chosen source
        // apart.
        Telemetry.time(took, swap ? "play.findSwap" : source == null ? "play.find" : "play.findChosen");
        owner.play();
    }
}
