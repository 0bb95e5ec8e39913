package app.dalnevia.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Click handler for two activities: id 0 for MainActivity, any other id for
 * NativePlaybackActivity.
 */
public final /* synthetic */ class OpenClickListener implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Activity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ OpenClickListener(Activity activity, boolean flag, Object argument, int classId) {
        this.$r8$classId = classId;
        this.f$0 = activity;
        this.f$1 = flag;
        this.f$2 = argument;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                String packageName = (String) this.f$2;
                String[] where = MainActivity.WHERE;
                MainActivity mainActivity = (MainActivity) this.f$0;
                mainActivity.getClass();
                // A true flag opens system settings; otherwise the store page for the package
                // opens.
                if (this.f$1) {
                    try {
                        mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        return;
                    }
                }
                try {
                    // Tries the market scheme first, then the web store page. If neither opens,
                    // nothing happens.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    try {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        return;
                    } catch (ActivityNotFoundException ignoredToo) {
                        return;
                    }
                }
            default:
                NativePlaybackActivity nativePlaybackActivity = (NativePlaybackActivity) this.f$0;
                // Only a true flag switches source; otherwise the click does nothing.
                if (this.f$1) {
                    nativePlaybackActivity.panel.close();
                    ExoPlayer exoPlayerImpl = nativePlaybackActivity.player;
                    if (exoPlayerImpl != null) {
                        // Saves the current position before the source changes.
                        nativePlaybackActivity.positionMs = exoPlayerImpl.getCurrentPosition();
                    }
                    // The fallback count restarts for the newly chosen source.
                    nativePlaybackActivity.fallbacks = 0;
                    nativePlaybackActivity.session.pressedAt = SystemClock.elapsedRealtime();
                    StringBuilder sb = new StringBuilder("Opening ");
                    SourceEngine.Source source = (SourceEngine.Source) this.f$2;
                    String quality = source.quality;
                    // An "Unknown" codec is left out of the message.
                    String codec = "Unknown".equals(source.codec) ? "" : source.codec;
                    nativePlaybackActivity.resolve(source, TextHelpers.INSTANCE.appendTwo(sb.append(NativePlaybackActivity.join(" ", quality, codec)).append(" from "), source.serviceName, "…"), false);
                    nativePlaybackActivity.playWhenReady = true;
                    return;
                }
                ConcurrentHashMap sessions = NativePlaybackActivity.SESSIONS;
                nativePlaybackActivity.getClass();
                return;
        }
    }
}
