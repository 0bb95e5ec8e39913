/*
 * Static one-line wrappers around framework calls that first appeared in Android 8.0 (API 26):
 * remote actions, picture-in-picture parameters, notification builders and channels, audio focus
 * requests, WebView renderer and focus settings, and foreground service start. They hold no state,
 * and each method just forwards its arguments. Callers must reach them only on API 26 or later,
 * because the classes and methods they touch do not exist on older releases.
 */
package app.dalnevia.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

public abstract class Api26Calls {
    public static RemoteAction forwardAction(Icon icon, String contentDescription, PendingIntent intent) {
        // The title is fixed as "Forward". Only the description shown to accessibility services
        // varies per call.
        return new RemoteAction(icon, "Forward", contentDescription, intent);
    }

    public static Notification.Builder playbackNotificationBuilder(NativePlaybackActivity activity) {
        // Posting to the "playback" channel needs that channel to be registered already. Only the
        // "signin" channel is built in this class.
        return new Notification.Builder(activity, "playback");
    }

    public static void noop() {
    }

    public static Notification.Builder signInNotificationBuilder(SignInService service) {
        // Uses the "signin" channel that signInChannel() below creates.
        return new Notification.Builder(service, "signin");
    }

    public static void setImportantRendererPriority(WebView webView) {
        // Passing true as the second argument lets the system lower the renderer's priority while
        // the WebView is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }

    public static NotificationChannel signInChannel() {
        // Low importance, so sign-in notifications make no sound.
        return new NotificationChannel("signin", "Connecting accounts", NotificationManager.IMPORTANCE_LOW);
    }

    public static PictureInPictureParams.Builder pictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction backAction(Icon icon, String contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, "Back", contentDescription, intent);
    }

    public static RemoteAction remoteAction(Icon icon, String title, String contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }

    /**
     * focusGain is one of the AudioManager.AUDIOFOCUS_GAIN constants.
     */
    public static AudioFocusRequest.Builder audioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Starts from the settings of an existing request, so a variant can be built without restating
     * every field.
     */
    public static AudioFocusRequest.Builder audioFocusRequestBuilder(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static void noop2() {
    }

    /**
     * The hint gives the system a starting region to animate from when the activity moves into
     * picture-in-picture.
     */
    public static void setSourceRectHint(PictureInPictureParams.Builder builder, Rect visibleRect) {
        builder.setSourceRectHint(visibleRect);
    }

    /**
     * enterPictureInPictureMode throws IllegalArgumentException if this ratio falls outside the
     * range the system accepts.
     */
    public static void setAspectRatio(PictureInPictureParams.Builder builder, Rational aspectRatio) {
        builder.setAspectRatio(aspectRatio);
    }

    /**
     * Focus is released only if it is held by this same request object.
     */
    public static void abandonAudioFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void disableFocusHighlight(WebView webView) {
        // Turns off the framework's default highlight, so any focus styling has to come from the
        // page.
        webView.setDefaultFocusHighlightEnabled(false);
    }

    public static void enterPictureInPictureMode(NativePlaybackActivity nativePlaybackActivity, PictureInPictureParams params) {
        nativePlaybackActivity.enterPictureInPictureMode(params);
    }

    /**
     * The started service has to call startForeground within the platform's short deadline, or the
     * system stops the app.
     */
    public static void startForegroundService(NativePlaybackActivity nativePlaybackActivity, Intent service) {
        nativePlaybackActivity.startForegroundService(service);
    }
}
