/*
 * Runs one of three episode jobs for NativePlaybackActivity, chosen by classId. Mode 0 loads the
 * series metadata for the card's imdb id, works out the next episode and posts a BridgeTask with
 * both cards to the activity's handler. Mode 1 loads the same metadata plus the library progress
 * passed through Library.copy, and posts a MetaActions. If any step of mode 1 throws, it posts
 * itself in mode 2, which shows a retry message.
 */
package app.dalnevia.tv;

import android.os.Handler;

import org.json.JSONObject;

public final class EpisodeTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final JSONObject card;

    public EpisodeTask(NativePlaybackActivity activity, JSONObject card, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.card = card;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                JSONObject card = this.card;
                try {
                    // A failure in the metadata lookup or in nextEpisode skips the post entirely,
                    // so no BridgeTask runs.
                    JSONObject next = NativePlaybackActivity.nextEpisode(nativePlaybackActivity.meta.title("series", card.optString("imdb")), card);
                    nativePlaybackActivity.handler.post(new BridgeTask(nativePlaybackActivity, card, next, 7));
                } catch (Exception e) {
                    // failures are ignored here
                }
                return;
            case 1:
                JSONObject card2 = this.card;
                Handler handler = nativePlaybackActivity.handler;
                try {
                    JSONObject series = nativePlaybackActivity.meta.title("series", card2.optString("imdb"));
                    Library library = nativePlaybackActivity.library;
                    JSONObject progress;
                    // progressMap is read and passed to Library.copy while the library's monitor
                    // is held.
                    synchronized (library) {
                        progress = Library.copy(library.progressMap());
                    }
                    handler.post(new MetaActions(nativePlaybackActivity, card2, series, progress, 4));
                    return;
                } catch (Exception e3) {
                    handler.post(new EpisodeTask(nativePlaybackActivity, card2, 2));
                    return;
                }
            default:
                JSONObject card3 = this.card;
                // The card is compared by identity, so the message appears only while the activity
                // is active and the session still holds this exact card object.
                if (nativePlaybackActivity.active && nativePlaybackActivity.session.card == card3) {
                    nativePlaybackActivity.say("Couldn’t load the episodes. Try again in a moment.");
                    return;
                }
                return;
        }
    }
}
