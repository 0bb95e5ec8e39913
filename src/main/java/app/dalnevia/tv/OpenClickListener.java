/*
 * Handles clicks for two activities, chosen by kind. Kind 0 either opens system settings or opens
 * a package's store page: it tries a market URI first, then the Play web page, and gives up
 * quietly if neither resolves. Any other kind switches playback to a chosen source. It records the
 * current position, resets fallbacks, stamps the press time and asks the activity to resolve the
 * source with an "Opening …" message.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;


/**
 * Click handler for two activities: kind 0 for MainActivity, any other kind for
 * NativePlaybackActivity.
 */
public final class OpenClickListener implements View.OnClickListener {
    /**
     * 0 selects the MainActivity branch. Any other value selects the NativePlaybackActivity
     * branch, and activity is cast to match.
     */
    public final int kind;
    public final Activity activity;
    /**
     * In branch 0, true means open settings. In the other branch, true means switch sources and
     * false means the click does nothing.
     */
    public final boolean flag;
    /**
     * A package name String for kind 0, a SourceEngine.Source otherwise. A mismatch fails the cast
     * at click time.
     */
    public final Object target;

    public OpenClickListener(Activity activity, boolean flag, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String packageName = (String) this.target;
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.getClass();
                // Settings ignores target. A missing settings activity is swallowed.
                if (this.flag) {
                    try {
                        mainActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        return;
                    }
                }
                try {
                    // The market URI opens a store app if one is installed. If none is, the web
                    // page is tried next.
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    try {
                        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        return;
                    } catch (ActivityNotFoundException ignoredToo) {
                        return;
                    }
                }
            default:
                NativePlaybackActivity nativePlaybackActivity = (NativePlaybackActivity) this.activity;
                if (this.flag) {
                    // The panel closes, and the player's current position is saved into positionMs
                    // before the source changes. If no player exists, the previous positionMs is
                    // kept.
                    nativePlaybackActivity.panel.close();
                    ExoPlayer player = nativePlaybackActivity.player;
                    if (player != null) {
                        nativePlaybackActivity.positionMs = player.getCurrentPosition();
                    }
                    nativePlaybackActivity.fallbacks = 0;
                    // pressedAt uses elapsedRealtime, so it keeps counting through deep sleep and
                    // is not affected by wall-clock changes.
                    nativePlaybackActivity.session.pressedAt = SystemClock.elapsedRealtime();
                    StringBuilder sb = new StringBuilder("Opening ");
                    SourceEngine.Source source = (SourceEngine.Source) this.target;
                    String quality = source.quality;
                    // A codec of "Unknown" is blanked so it does not appear in the message, which
                    // reads "Opening ", then quality and codec joined by a space, then " from ",
                    // the service name and "…".
                    String codec = "Unknown".equals(source.codec) ? "" : source.codec;
                    nativePlaybackActivity.resolve(source, TextHelpers.INSTANCE.appendTwo(sb.append(NativePlaybackActivity.join(" ", quality, codec)).append(" from "), source.serviceName, "…"), false);
                    // playWhenReady is set only after resolve has been called.
                    nativePlaybackActivity.playWhenReady = true;
                    return;
                }
                nativePlaybackActivity.getClass();
                return;
        }
    }
}
