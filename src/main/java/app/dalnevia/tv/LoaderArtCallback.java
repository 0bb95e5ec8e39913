/*
 * Reacts to a loader image finishing, with loaded telling whether it succeeded. Mode 1 handles the
 * logo: on success, and only while the activity is active, it hides the text title and fades the
 * logo in over 300 ms. Any other mode handles the backdrop: on success it fades it to 62% opacity
 * over 600 ms and turns its bitmap into media-session art. Then, whether or not the load
 * succeeded, it releases the hero images once stage is 2 and the loader is hidden.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public final class LoaderArtCallback {
    public final int classId;
    public final NativePlaybackActivity activity;

    public LoaderArtCallback(NativePlaybackActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    public void onComplete(boolean loaded) {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 1:
                if (!loaded) {
                    return;
                } else {
                    if (nativePlaybackActivity.active) {
                        nativePlaybackActivity.loaderTitle.setVisibility(View.INVISIBLE);
                        nativePlaybackActivity.loaderLogo.animate().alpha(1.0f).setDuration(300L).start();
                        return;
                    }
                    return;
                }
            default:
                if (loaded) {
                    nativePlaybackActivity.loaderBackdrop.animate().alpha(0.62f).setDuration(600L).start();
                }
                // Art is only made when a media session exists and the backdrop holds a
                // BitmapDrawable; a zero width is skipped, which avoids dividing by it below.
                if (loaded && nativePlaybackActivity.media != null && (nativePlaybackActivity.loaderBackdrop.getDrawable() instanceof BitmapDrawable)) {
                    Bitmap bitmap = ((BitmapDrawable) nativePlaybackActivity.loaderBackdrop.getDrawable()).getBitmap();
                    if (bitmap != null && bitmap.getWidth() > 0) {
                        PlayerSession playerSession = nativePlaybackActivity.media;
                        // Scales to 320 px wide keeping the aspect ratio, at least 1 px tall:
                        // 1920×1080 gives 320×180, while 1000×1 gives 0 and is raised to 1.
                        playerSession.art = Bitmap.createScaledBitmap(bitmap, 320, Math.max(1, (bitmap.getHeight() * 320) / bitmap.getWidth()), true);
                        playerSession.lastDuration = -2L;
                        playerSession.update();
                        // The notification is reposted only when it is already shown.
                        if (playerSession.shown) {
                            playerSession.notifications.notify(7, playerSession.notification());
                        }
                    }
                }
                if (nativePlaybackActivity.stage == 2 && nativePlaybackActivity.loader.getVisibility() != View.VISIBLE) {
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
