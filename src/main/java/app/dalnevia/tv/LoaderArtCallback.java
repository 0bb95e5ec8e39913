package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Id 1 handles the logo. Any other id handles the backdrop and the media art.
 */
public final class LoaderArtCallback {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NativePlaybackActivity f$0;

    public /* synthetic */ LoaderArtCallback(NativePlaybackActivity nativePlaybackActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = nativePlaybackActivity;
    }

    public void onComplete(boolean z) {
        NativePlaybackActivity nativePlaybackActivity = this.f$0;
        switch (this.$r8$classId) {
            case 1:
                if (!z) {
                    ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                    nativePlaybackActivity.getClass();
                    return;
                } else {
                    if (nativePlaybackActivity.active) {
                        nativePlaybackActivity.loaderTitle.setVisibility(4);
                        nativePlaybackActivity.loaderLogo.animate().alpha(1.0f).setDuration(300L).start();
                        return;
                    }
                    return;
                }
            default:
                if (z) {
                    nativePlaybackActivity.loaderBackdrop.animate().alpha(0.62f).setDuration(600L).start();
                }
                if (z && nativePlaybackActivity.media != null && (nativePlaybackActivity.loaderBackdrop.getDrawable() instanceof BitmapDrawable)) {
                    Bitmap bitmap = ((BitmapDrawable) nativePlaybackActivity.loaderBackdrop.getDrawable()).getBitmap();
                    if (bitmap != null && bitmap.getWidth() > 0) {
                        PlayerSession playerSession = nativePlaybackActivity.media;
                        // Scaled to 320 px wide, keeping the aspect ratio: 1920×1080 becomes
                        // 320×180. The height never drops below 1, and the width check above
                        // guards the division.
                        playerSession.art = Bitmap.createScaledBitmap(bitmap, 320, Math.max(1, (bitmap.getHeight() * 320) / bitmap.getWidth()), true);
                        playerSession.lastDuration = -2L;
                        playerSession.update();
                        // The notification is reposted only if it is already showing.
                        if (playerSession.shown) {
                            playerSession.notifications.notify(7, playerSession.notification());
                        }
                    }
                }
                // After the art copy above is taken: once in stage 2 with the loader not visible,
                // the backdrops and the image cache are released.
                if (nativePlaybackActivity.stage == 2 && nativePlaybackActivity.loader.getVisibility() != 0) {
                    nativePlaybackActivity.heroDropped = true;
                    nativePlaybackActivity.loaderBackdrop.setImageDrawable(null);
                    nativePlaybackActivity.errorBackdrop.setImageDrawable(null);
                    nativePlaybackActivity.images.cache.evictAll();
                    return;
                }
                return;
        }
    }
}
