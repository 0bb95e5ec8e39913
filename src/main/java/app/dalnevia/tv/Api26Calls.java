package app.dalnevia.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Rational;
import android.webkit.WebView;

/**
 * Wrappers around platform constructors and calls from API level 26 and later; each caller must
 * guard them with an SDK check.
 */
public abstract /* synthetic */ class Api26Calls {
    public static /* synthetic */ RemoteAction m$1(Icon icon, String contentDescription, PendingIntent intent) {
        // The title is fixed to "Forward"; only the content description and intent vary.
        return new RemoteAction(icon, "Forward", contentDescription, intent);
    }

    public static /* synthetic */ Notification.Builder m(NativePlaybackActivity activity) {
        // The "playback" channel must already be registered, or the notification is not shown on
        // API 26 and later.
        return new Notification.Builder(activity, "playback");
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ Notification.Builder m(SignInService service) {
        // Uses the "signin" channel that m() below creates.
        return new Notification.Builder(service, "signin");
    }

    public static /* synthetic */ void m$1(WebView webView) {
        // Important renderer priority while visible; the true flag waives it when the view is not
        // visible.
        webView.setRendererPriorityPolicy(2, true);
    }

    public static /* synthetic */ NotificationChannel m() {
        // Importance 2 is the low level, so sign-in notifications make no sound.
        return new NotificationChannel("signin", "Connecting accounts", 2);
    }

    public static /* synthetic */ PictureInPictureParams.Builder m_2() {
        return new PictureInPictureParams.Builder();
    }

    public static /* synthetic */ RemoteAction m(Icon icon, String contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, "Back", contentDescription, intent);
    }

    public static /* synthetic */ RemoteAction m(Icon icon, String title, String contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        // Copies an existing request so one setting can change without rebuilding the others.
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(PictureInPictureParams.Builder builder, Rect visibleRect) {
        builder.setSourceRectHint(visibleRect);
    }

    public static /* synthetic */ void m(PictureInPictureParams.Builder builder, Rational aspectRatio) {
        builder.setAspectRatio(aspectRatio);
    }

    public static /* synthetic */ void m(AudioManager audioManager, AudioFocusRequest request) {
        // Pass the same request object that gained focus.
        audioManager.abandonAudioFocusRequest(request);
    }

    public static /* synthetic */ void m(WebView webView) {
        // Turns off the system focus highlight on the web view.
        webView.setDefaultFocusHighlightEnabled(false);
    }

    public static /* synthetic */ void m(NativePlaybackActivity nativePlaybackActivity, PictureInPictureParams params) {
        nativePlaybackActivity.enterPictureInPictureMode(params);
    }

    public static /* synthetic */ void m(NativePlaybackActivity nativePlaybackActivity, Intent service) {
        nativePlaybackActivity.startForegroundService(service);
    }
}
