package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable whose action is chosen by $r8$classId and which always acts on the activity in f$0.
 * Cases that read SESSIONS do nothing with the value.
 */
public final class PlayerTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;

    @Override // java.lang.Runnable
    public final void run() {
        int i2 = this.$r8$classId;
        int i3 = 0;
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (i2) {
            case 0:
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                // Cases 0, 6, 9 and 12 hand sub two PlayerCommand runnables, each with id 6 as the
                // second one.
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 8), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 1:
                ConcurrentHashMap concurrentHashMap2 = NativePlaybackActivity.SESSIONS;
                // The resizeMode field and videoFrame get the same value so the two never
                // disagree. The panel closes only after the change is applied.
                nativePlaybackActivity.resizeMode = 4;
                nativePlaybackActivity.videoFrame.setResizeMode(4);
                nativePlaybackActivity.panel.close();
                return;
            case 2:
                ConcurrentHashMap concurrentHashMap3 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.resizeMode = 3;
                nativePlaybackActivity.videoFrame.setResizeMode(3);
                nativePlaybackActivity.panel.close();
                return;
            case 3:
                // Plays only while active, with no player yet, at stage 1 and with a known url. If
                // any check fails, the run does nothing.
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == null && nativePlaybackActivity.stage == 1 && nativePlaybackActivity.session.url != null) {
                    nativePlaybackActivity.play();
                    return;
                }
                return;
            case 4:
                ConcurrentHashMap concurrentHashMap4 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.setVolumeMode("adjustable");
                return;
            case 5:
                ConcurrentHashMap concurrentHashMap5 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.setVolumeMode("surround");
                return;
            case 6:
                ConcurrentHashMap concurrentHashMap6 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 7), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 7:
                ConcurrentHashMap concurrentHashMap7 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                // Case 7 pairs audioSyncPanel (id 15) with trackPanel(1) (id 16). Case 8 pairs
                // subtitleTimingPanel (id 13) with trackPanel(3) (id 14).
                nativePlaybackActivity.sub(new PlayerTask(nativePlaybackActivity, 15), new PlayerTask(nativePlaybackActivity, 16));
                return;
            case 8:
                ConcurrentHashMap concurrentHashMap8 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                nativePlaybackActivity.sub(new PlayerTask(nativePlaybackActivity, 13), new PlayerTask(nativePlaybackActivity, 14));
                return;
            case 9:
                ConcurrentHashMap concurrentHashMap9 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 10), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 10:
                // Alpha goes back to 1 so the loader is opaque the next time it is shown. Both
                // backdrops are cleared before the cache is evicted, so neither keeps a bitmap the
                // cache has dropped.
                nativePlaybackActivity.loader.setVisibility(8);
                nativePlaybackActivity.loader.setAlpha(1.0f);
                nativePlaybackActivity.heroDropped = true;
                nativePlaybackActivity.loaderBackdrop.setImageDrawable(null);
                nativePlaybackActivity.errorBackdrop.setImageDrawable(null);
                nativePlaybackActivity.images.cache.evictAll();
                return;
            case 11:
                ConcurrentHashMap concurrentHashMap10 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.applyTurn();
                return;
            case 12:
                ConcurrentHashMap concurrentHashMap11 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 5), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 13:
                ConcurrentHashMap concurrentHashMap12 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.subtitleTimingPanel();
                return;
            case 14:
                ConcurrentHashMap concurrentHashMap13 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.trackPanel(3);
                return;
            case 15:
                ConcurrentHashMap concurrentHashMap14 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.audioSyncPanel();
                return;
            case 16:
                ConcurrentHashMap concurrentHashMap15 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.trackPanel(1);
                return;
            case 17:
                nativePlaybackActivity.panel.close();
                // Restarts from position 0 and resumes. With no player, only the panel closes.
                ExoPlayer player = nativePlaybackActivity.player;
                if (player != null) {
                    player.seekTo(0L);
                    nativePlaybackActivity.player.play();
                    return;
                }
                return;
            case 18:
                nativePlaybackActivity.panel.close();
                View view = nativePlaybackActivity.stats;
                // Toggles stats between VISIBLE (0) and GONE (8), then refreshes the values shown.
                if (view.getVisibility() == 0) {
                    i3 = 8;
                }
                view.setVisibility(i3);
                nativePlaybackActivity.updateStats();
                return;
            case 19:
                ConcurrentHashMap concurrentHashMap16 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.reportProblem(null);
                return;
            case 20:
                nativePlaybackActivity.finish();
                return;
            case 21:
                nativePlaybackActivity.osd.setVisibility(8);
                return;
            case 22:
                // The OSD hides itself only at stage 2, while playing, with the panel closed, no
                // pending scrub (scrubTarget below 0) and not in tabletop. Any other state leaves
                // it showing.
                if (nativePlaybackActivity.stage == 2) {
                    ExoPlayer player2 = nativePlaybackActivity.player;
                    if (player2 != null && player2.isPlaying()) {
                        if (!nativePlaybackActivity.panel.open && nativePlaybackActivity.scrubTarget < 0 && !nativePlaybackActivity.tabletop) {
                            nativePlaybackActivity.setOsd(false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 23:
                ConcurrentHashMap concurrentHashMap17 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.commitScrub();
                return;
            case 24:
                ExoPlayer exoPlayerImpl;
                // Finishes only when keptAlive is set and a player exists but is paused
                // (playWhenReady false).
                if (nativePlaybackActivity.keptAlive && (exoPlayerImpl = nativePlaybackActivity.player) != null && !exoPlayerImpl.getPlayWhenReady()) {
                    nativePlaybackActivity.finish();
                    return;
                }
                return;
            case 25:
                // Fades the note out over 400 ms, then runs PlayerCommand id 9.
                nativePlaybackActivity.note.animate().alpha(0.0f).setDuration(400L).withEndAction(new PlayerCommand(nativePlaybackActivity, 9)).start();
                return;
            case 26:
                // Finishes only if the activity is still active and the sleep card is still
                // visible. Hiding the card before this runs cancels the exit.
                if (nativePlaybackActivity.active && nativePlaybackActivity.sleepCard.getVisibility() == 0) {
                    nativePlaybackActivity.finish();
                    return;
                }
                return;
            case 27:
                ConcurrentHashMap concurrentHashMap18 = NativePlaybackActivity.SESSIONS;
                Context applicationContext = nativePlaybackActivity.getApplicationContext();
                // The lock on Recs.class keeps the read, push and remove of "current" from
                // interleaving with other code that holds the same lock.
                synchronized (Recs.class) {
                    try {
                        // Mode 0 is MODE_PRIVATE. An empty "current" means no play is pending, so
                        // nothing is recorded.
                        SharedPreferences prefs = applicationContext.getSharedPreferences("dalnevia_diagnostics", 0);
                        String string = prefs.getString("current", "");
                        if (!string.isEmpty()) {
                            Recs.pushEntry(prefs, "plays", string.concat(" | the app stopped during this play (last noted at that time)"));
                            // Removing "current" right after pushing stops the same play from
                            // being recorded twice. Any RuntimeException is swallowed and prefs
                            // stay as they were.
                            prefs.edit().remove("current").apply();
                            Telemetry.count("play.cutShort");
                        }
                    } catch (RuntimeException unused) {
                    }
                }
                return;
            case 28:
                ConcurrentHashMap concurrentHashMap19 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                // The capability check runs on whatever thread runs this case. The result reaches
                // the activity only through a handler post (ControlTask id 3).
                boolean z = new DeviceCapabilities(nativePlaybackActivity).dolbyVision;
                nativePlaybackActivity.handler.post(new ControlTask(nativePlaybackActivity, z, 3));
                return;
            default:
                ConcurrentHashMap concurrentHashMap20 = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                try {
                    // The metadata type is "series" for episodes and "movie" otherwise, keyed by
                    // the card's "imdb" value. Any exception leaves originalLanguage unchanged.
                    nativePlaybackActivity.originalLanguage = AudioPick.countryLanguage(nativePlaybackActivity.meta.cardFor(nativePlaybackActivity.isEpisode() ? "series" : "movie", nativePlaybackActivity.session.card.optString("imdb")).optString("country"));
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }

    public /* synthetic */ PlayerTask(NativePlaybackActivity nativePlaybackActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = nativePlaybackActivity;
    }
}
