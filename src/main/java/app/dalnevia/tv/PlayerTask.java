/*
 * Bundles many small playback-screen actions into one Runnable type: the constructor fixes a
 * classId and run dispatches on it against the shared NativePlaybackActivity. Some cases change
 * activity fields and views directly, such as resizeMode, the loader, the stats view or the OSD.
 * Others build further PlayerTask or PlayerCommand runnables and pass them in pairs to sub, so one
 * id leads on to others. Several cases first check activity state (active, player, stage,
 * panel.open) and do nothing when a check fails.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

/**
 * Runnable whose action is chosen by classId and which always acts on its activity.
 */
public final class PlayerTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        // Starts as VISIBLE so that case 18 toggles: a visible stats view becomes GONE, and any
        // other visibility, GONE or INVISIBLE, becomes VISIBLE.
        int statsVisibility = View.VISIBLE;
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                // Cases 0, 6, 9 and 12 hand sub two PlayerCommand runnables, each with id 6 as the
                // second one.
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 8), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            // Cases 1 and 2 keep the chosen mode in resizeMode as well as applying it to
            // videoFrame, then close the panel.
            case 1:
                nativePlaybackActivity.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                nativePlaybackActivity.videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                nativePlaybackActivity.panel.close();
                return;
            case 2:
                nativePlaybackActivity.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                nativePlaybackActivity.videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                nativePlaybackActivity.panel.close();
                return;
            case 3:
                // Starts playback only when the activity is active, no player exists yet, stage is
                // 1 and the session has a URL. If player is already non-null, or any other check
                // fails, the task does nothing.
                if (nativePlaybackActivity.active && nativePlaybackActivity.player == null && nativePlaybackActivity.stage == 1 && nativePlaybackActivity.session.url != null) {
                    nativePlaybackActivity.play();
                    return;
                }
                return;
            case 4:
                nativePlaybackActivity.setVolumeMode("adjustable");
                return;
            case 5:
                nativePlaybackActivity.setVolumeMode("surround");
                return;
            case 6:
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 7), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 7:
                // Cases 7 and 8 pair two further PlayerTask ids: 15 and 16 open the audio sync
                // panel and track panel 1, while 13 and 14 open the subtitle timing panel and
                // track panel 3.
                nativePlaybackActivity.sub(new PlayerTask(nativePlaybackActivity, 15), new PlayerTask(nativePlaybackActivity, 16));
                return;
            case 8:
                nativePlaybackActivity.sub(new PlayerTask(nativePlaybackActivity, 13), new PlayerTask(nativePlaybackActivity, 14));
                return;
            case 9:
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 10), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 10:
                // Resets alpha to 1.0 while the loader is hidden, so the next time it is shown it
                // is not left partly faded. Clearing both backdrops and evicting the image cache
                // drops the images they held.
                nativePlaybackActivity.loader.setVisibility(View.GONE);
                nativePlaybackActivity.loader.setAlpha(1.0f);
                nativePlaybackActivity.heroDropped = true;
                nativePlaybackActivity.loaderBackdrop.setImageDrawable(null);
                nativePlaybackActivity.errorBackdrop.setImageDrawable(null);
                nativePlaybackActivity.images.cache.evictAll();
                return;
            case 11:
                nativePlaybackActivity.applyTurn();
                return;
            case 12:
                nativePlaybackActivity.sub(new PlayerCommand(nativePlaybackActivity, 5), new PlayerCommand(nativePlaybackActivity, 6));
                return;
            case 13:
                nativePlaybackActivity.subtitleTimingPanel();
                return;
            case 14:
                nativePlaybackActivity.trackPanel(3);
                return;
            case 15:
                nativePlaybackActivity.audioSyncPanel();
                return;
            case 16:
                nativePlaybackActivity.trackPanel(1);
                return;
            case 17:
                nativePlaybackActivity.panel.close();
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
                if (view.getVisibility() == View.VISIBLE) {
                    statsVisibility = View.GONE;
                }
                view.setVisibility(statsVisibility);
                nativePlaybackActivity.updateStats();
                return;
            case 19:
                nativePlaybackActivity.reportProblem(null);
                return;
            case 20:
                nativePlaybackActivity.finish();
                return;
            case 21:
                nativePlaybackActivity.osd.setVisibility(View.GONE);
                return;
            case 22:
                // The OSD is hidden only in stage 2 while the player is actually playing, no panel
                // is open, no scrub is pending (scrubTarget below 0) and tabletop is false.
                // Otherwise it stays as it is.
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
                nativePlaybackActivity.commitScrub();
                return;
            case 24:
                ExoPlayer pausedPlayer;
                // Finishes only when keptAlive is set and a player exists with playWhenReady
                // false. A missing player, or one set to play, keeps the activity running.
                if (nativePlaybackActivity.keptAlive && (pausedPlayer = nativePlaybackActivity.player) != null && !pausedPlayer.getPlayWhenReady()) {
                    nativePlaybackActivity.finish();
                    return;
                }
                return;
            case 25:
                // Fades the note out over 400 ms, then runs PlayerCommand id 9.
                nativePlaybackActivity.note.animate().alpha(0.0f).setDuration(400L).withEndAction(new PlayerCommand(nativePlaybackActivity, 9)).start();
                return;
            case 26:
                // Finishes only if the activity is still active and sleepCard is still visible at
                // the moment this runs.
                if (nativePlaybackActivity.active && nativePlaybackActivity.sleepCard.getVisibility() == View.VISIBLE) {
                    nativePlaybackActivity.finish();
                    return;
                }
                return;
            case 27:
                Context applicationContext = nativePlaybackActivity.getApplicationContext();
                // Locks on Recs.class, so this read, push and remove sequence cannot interleave
                // with other code that synchronizes on the same class.
                synchronized (Recs.class) {
                    try {
                        SharedPreferences prefs = applicationContext.getSharedPreferences("dalnevia_diagnostics", Context.MODE_PRIVATE);
                        // An empty or missing "current" entry records nothing. Otherwise the entry
                        // is pushed to "plays" with a suffix and then removed, so a second run
                        // finds it empty and adds no duplicate. Any RuntimeException is swallowed.
                        String current = prefs.getString("current", "");
                        if (!current.isEmpty()) {
                            Recs.pushEntry(prefs, "plays", current.concat(" | the app stopped during this play (last noted at that time)"));
                            prefs.edit().remove("current").apply();
                            Telemetry.count("play.cutShort");
                        }
                    } catch (RuntimeException unused) {
                    }
                }
                return;
            case 28:
                // The capability check runs on whatever thread runs this case. The result reaches
                // the activity only through a handler post (ControlTask id 3).
                boolean dolbyVision = new DeviceCapabilities(nativePlaybackActivity).dolbyVision;
                nativePlaybackActivity.handler.post(new ControlTask(nativePlaybackActivity, dolbyVision, 3));
                return;
            default:
                try {
                    // Any id above 28 lands here. It looks up the card by the session's imdb id,
                    // as "series" when isEpisode() is true and "movie" otherwise, and maps its
                    // country to a language. Because the assignment comes last, any exception
                    // leaves originalLanguage unchanged.
                    nativePlaybackActivity.originalLanguage = AudioPick.countryLanguage(nativePlaybackActivity.meta.cardFor(nativePlaybackActivity.isEpisode() ? "series" : "movie", nativePlaybackActivity.session.card.optString("imdb")).optString("country"));
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }

    public PlayerTask(NativePlaybackActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }
}
