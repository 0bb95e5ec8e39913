/*
 * Mirrors the activity's player into an Android MediaSession and a media-style notification, so
 * the lock screen, notification shade and media buttons can control playback. The constructor
 * wires session callbacks and a broadcast receiver to the host's play, pause and skip calls. It
 * also registers that receiver and creates the notification channel. update() is then called
 * repeatedly to publish metadata and playback state and to re-post notification 7 while shown, and
 * hide() cancels it and stops PlaybackService. The last* fields hold what update() last saw, so it
 * republishes only on change.
 */
package app.dalnevia.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

// The now-playing MediaSession + notification: system media controls (lock screen,
// notification shade). Bound to NativePlaybackActivity's state through its host.
public final class PlayerSession {
    public final NativePlaybackActivity activity;
    public final PlaybackTouchHost host;
    public final NotificationManager notifications;
    public final MediaSession session;
    public final PendingIntent open;
    public String title = "";
    public String subtitle = "";
    public Bitmap art;
    /**
     * Whether notification 7 counts as posted; hide() does nothing and update() never re-posts
     * while this is false.
     */
    public boolean shown;
    /**
     * Play and buffering flags from the previous update(), compared to decide whether the
     * notification needs rebuilding.
     */
    public boolean lastPlaying;
    public boolean lastBuffering;
    /**
     * Sentinel below any duration update() can compute, since it clamps to zero or more, so the
     * first update() always publishes metadata.
     */
    public long lastDuration = -2;

    public PlayerSession(NativePlaybackActivity activity, String sessionId, PlaybackTouchHost host) {
        this.activity = activity;
        this.host = host;
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        session = new MediaSession(activity, "DALNEVIA");
        // Session transport commands go to the same host calls as the notification buttons; pause
        // goes to the player directly and is ignored when there is none.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                host.play();
            }

            @Override
            public void onPause() {
                if (host.activity.player != null) {
                    host.activity.player.pause();
                }
            }

            @Override
            public void onFastForward() {
                host.skip(host.step());
            }

            @Override
            public void onRewind() {
                host.skip(-host.step());
            }

            @Override
            public void onSeekTo(long ms) {
                if (host.activity.player != null) {
                    host.activity.player.seekTo(ms);
                    host.activity.mediaChanged();
                }
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if ("back".equals(action)) {
                    host.skip(-host.step());
                } else if ("forward".equals(action)) {
                    host.skip(host.step());
                }
            }
        });
        // Tapping the notification (or the media widget) returns to the player.
        open = PendingIntent.getActivity(activity, 0,
            new Intent(activity, NativePlaybackActivity.class)
                .putExtra("session", sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session.setSessionActivity(open);
        // Only broadcasts with this action reach the receiver; button() builds matching intents
        // and pins them to this package.
        IntentFilter actions = new IntentFilter("app.dalnevia.tv.PLAYER");
        // The button receiver is registered not exported on 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(buttons, actions, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(buttons, actions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the channel silent; creating a channel with the same id again
            // on each session updates it rather than duplicating it.
            NotificationChannel channel = new NotificationChannel("playback", "Now playing",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Play, pause and skip from the notification shade and lock screen");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifications.createNotificationChannel(channel);
        }
    }

    // Handles the notification's action buttons and its dismissal.
    public final BroadcastReceiver buttons = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The do extra comes from button(): 1 back, 2 play/pause toggle, 3 forward, 4
            // dismissal; a missing extra reads as 0 and falls to default.
            switch (intent.getIntExtra("do", 0)) {
                case 1:
                    host.skip(-host.step());
                    break;
                case 3:
                    host.skip(host.step());
                    break;
                case 2:
                    if (host.playing()) {
                        if (host.activity.player != null) {
                            host.activity.player.pause();
                        }
                    } else {
                        host.play();
                    }
                    break;
                case 4:
                    // Dismissing the notification closes a kept-alive player.
                    if (host.activity.keptAlive) {
                        host.activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The request code is the action number so each button gets its own PendingIntent: intents
     * that differ only in extras compare equal, so with one shared code FLAG_UPDATE_CURRENT would
     * overwrite the do extra and every button would send the last value set.
     */
    public final PendingIntent button(int action) {
        return PendingIntent.getBroadcast(activity, action,
            new Intent("app.dalnevia.tv.PLAYER").setPackage(activity.getPackageName())
                .putExtra("do", action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Undoes posting: clears PlaybackService.pending, stops the service and cancels the same id 7
     * that update() re-posts.
     */
    public final void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        PlaybackService.pending = null;
        activity.stopService(new Intent(activity, PlaybackService.class));
        notifications.cancel(7);
    }

    // Builds the now-playing notification with back, play/pause and forward actions.
    @SuppressWarnings("deprecation")
    public final Notification notification() {
        // Channel ids exist only on 26+; older versions use the deprecated constructor, hence the
        // suppression.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(activity, "playback")
            : new Notification.Builder(activity);
        boolean playing = host.playing();
        // Ongoing only while playing, so the user can swipe the notification away only when
        // paused, which reaches the receiver as action 4; compact view indexes 0, 1, 2 are the
        // three actions in the order added.
        builder.setSmallIcon(R.drawable.ic_stat_dalnevia)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setLargeIcon(art)
            .setContentIntent(open)
            // Dismissal is reported to the button receiver.
            .setDeleteIntent(button(4))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .setShowWhen(false)
            .setColor(0xFF2DD4BF)
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(activity, R.drawable.ic_media_back),
                "Back", button(1)).build())
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(activity,
                    playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play),
                playing ? "Pause" : "Play", button(2)).build())
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(activity, R.drawable.ic_media_forward),
                "Forward", button(3)).build())
            // Ties the notification to the media session.
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Shows the notification at once instead of letting the system defer it for a
            // foreground service.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    public final void update() {
        // Negative or absent durations clamp to 0, so an unset duration before preparation is
        // published as 0 and lastDuration's -2 can never match.
        long duration = Math.max(0, host.activity.player != null
            ? host.activity.player.getDuration() : 0);
        boolean playing = host.playing();
        // Kept for the playback state below: position falls back to activity.positionMs when there
        // is no player, and speed is 1 only while playing so the system does not advance a paused
        // position from the elapsedRealtime stamp; step labels use integer division, so 15500
        // reads as 15 seconds.
        ExoPlayer player = host.activity.player;
        boolean buffering = player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
        // Metadata, including title, subtitle and art, is rebuilt only when the duration changes;
        // setting those fields alone is not published until then.
        if (duration != lastDuration) {
            lastDuration = duration;
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            if (art != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
            }
            session.setMetadata(meta.build());
        }
        // Buffering takes precedence over playing/paused in the reported state.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND
                | PlaybackState.ACTION_SEEK_TO)
            .setState(buffering ? PlaybackState.STATE_BUFFERING
                : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                player != null ? player.getCurrentPosition() : host.activity.positionMs,
                playing ? 1.0f : 0.0f, SystemClock.elapsedRealtime())
            // Skip actions labelled with the current step.
            .addCustomAction(new PlaybackState.CustomAction.Builder("back",
                "Back " + host.step() / 1000 + " seconds",
                R.drawable.ic_media_back).build())
            .addCustomAction(new PlaybackState.CustomAction.Builder("forward",
                "Forward " + host.step() / 1000 + " seconds",
                R.drawable.ic_media_forward).build())
            .build());
        // Make sure the session stays active.
        if (!session.isActive()) {
            session.setActive(true);
        }
        // Re-posting happens only on play or buffering changes; position and duration travel
        // through the session and need no new notification.
        if (shown && (playing != lastPlaying || buffering != lastBuffering)) {
            // Rebuild the notification when the play or buffering state changes.
            notifications.notify(7, notification());
        }
        // These update even while hidden, so a later change is compared with the latest state
        // rather than the state when the notification was last posted.
        lastPlaying = playing;
        lastBuffering = buffering;
    }
}
