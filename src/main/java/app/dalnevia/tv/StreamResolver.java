package app.dalnevia.tv;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One cancellable source lookup for the player: builds its SourceEngine on first use, lists the
 * sources and resolves one of them to a stream link.
 */
public final class StreamResolver {
    public final CatalogClient prefs;
    /** Set by the player when the lookup is dropped; the engine is cancelled with it. */
    public volatile boolean cancelled;
    /** Null until prepare builds it. */
    public volatile SourceEngine engine;
    /** The latest list the engine published; never null. */
    public volatile List<SourceEngine.Source> sources = Collections.emptyList();
    /** Told each time the engine publishes a new list. */
    public volatile Consumer<List<SourceEngine.Source>> sourcesListener = found -> {};

    /** prefs is the player's CatalogClient (role 0): the app context and the account store. */
    public StreamResolver(CatalogClient prefs) {
        this.prefs = prefs;
    }

    /** The engine for this lookup, built once; published lists reach sourcesListener. */
    public synchronized SourceEngine prepare(CatalogItem item) throws IOException {
        if (cancelled) throw new IOException("Playback canceled");
        if (engine == null) {
            SourceEngine made = new SourceEngine((Context) prefs.context, (SyncState) prefs.credentials);
            made.sourcesListener = new BridgeConsumer(3, this);
            engine = made;
        }
        // A cancel that came before the engine existed could not stop it.
        if (cancelled) engine.cancel();
        return engine;
    }

    /** Every source for the title, searched afresh, for the player's source list. */
    public List<SourceEngine.Source> every(CatalogItem item) throws Exception {
        List<SourceEngine.Source> found = prepare(item).listSources(item, message -> {});
        if (cancelled) throw new IOException("Playback canceled");
        sources = found;
        return found;
    }

    /** Resolves a source for an item with a fresh budget. */
    public SourceEngine.Result resolveSource(CatalogItem item, SourceEngine.Source source, Consumer<String> progress)
            throws Exception {
        SourceEngine.Result result = prepare(item).resolveSourceInternal(item, source, progress, true);
        if (cancelled) throw new IOException("Playback canceled");
        return result;
    }

    /** Resolves another version of the title now playing; the link, for a swap under the film. */
    public String resolve(SourceEngine.Source next) throws Exception {
        NativePlaybackActivity activity = player();
        if (activity == null) throw new IOException("Playback canceled");
        return resolveSource(activity.session.item, next, message -> {}).url;
    }

    /**
     * Finds the link for the player's title: the chosen source, or else the best one that opens,
     * trying the ranked sources in turn. The result goes to the player as a StreamReadyTask and a
     * failure to its error screen; the link is also returned, or null.
     */
    public String resolve(JSONObject card, SourceEngine.Source chosen, boolean autoChosen) {
        NativePlaybackActivity activity = player();
        if (activity == null) return null;
        int generation = activity.generation;
        Consumer<String> progress = message -> activity.handler.post(() -> {
            if (activity.generation == generation && activity.active) activity.loaderStatus.setText(message);
        });
        try {
            CatalogItem item = Playable.toItem(card);
            SourceEngine engine = prepare(item);
            SourceEngine.Result result = null;
            SourceEngine.Source used = chosen;
            if (chosen != null) {
                result = resolveSource(item, chosen, progress);
            } else {
                SourceEngine.Warm warm = SourceEngine.takeWarm(item.key());
                List<SourceEngine.Source> found = warm != null ? engine.useWarm(warm, item)
                        : engine.listSources(item, progress);
                if (cancelled) throw new IOException("Playback canceled");
                sources = found;
                IOException last = null;
                for (SourceEngine.Source source : found) {
                    if (!engine.eligible(source)) continue;
                    try {
                        result = engine.resolveSourceInternal(item, source, progress, false);
                        break;
                    } catch (IOException failed) {
                        // A cancel or a spent budget ends the search; any other failure tries the next source.
                        engine.check();
                        if (!(failed instanceof SourceEngine.RateLimitException)
                                && !(failed instanceof SourceEngine.AccountException)) SourceEngine.markFailed(item, source);
                        last = failed;
                    }
                }
                if (result == null) {
                    if (last != null) throw last;
                    throw new SourceEngine.NoSourcesException(engine.lowQualitySeen.size(),
                            "No playable source was found for this title.", engine.blockedHidden);
                }
                used = null;
            }
            if (cancelled) throw new IOException("Playback canceled");
            activity.handler.post(new StreamReadyTask(activity, generation, this, result, autoChosen, used));
            return result.url;
        } catch (Exception e) {
            if (!cancelled) activity.handler.post(() -> {
                if (activity.generation != generation || !activity.active) return;
                activity.resolver = null;
                activity.task = null;
                activity.fail(e);
            });
            return null;
        }
    }

    /** The player screen in front, which this lookup works for. */
    private static NativePlaybackActivity player() {
        WeakReference<NativePlaybackActivity> ref = NativePlaybackActivity.live;
        return ref == null ? null : ref.get();
    }
}
