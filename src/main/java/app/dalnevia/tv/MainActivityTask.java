/*
 * Runs one MainActivity step chosen by kind, for work the activity posts to run later. Kinds 0 to
 * 11 each map to one action, and any other value builds the web view. The voice branch starts
 * speech recognition with request code 41 and reports failure to the page.
 */
package app.dalnevia.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;

import java.io.IOException;

import org.json.JSONObject;

/** Small jobs MainActivity posts to run later. */
public final class MainActivityTask implements Runnable {

    /**
     * Any value other than 0 to 11 falls to the default branch, which calls createWeb without
     * recording brewStarted.
     */
    public final int kind;
    public final MainActivity owner;

    public MainActivityTask(MainActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        MainActivity activity;
        switch (kind) {
            case 0 -> owner.applyKeepAwake();
            case 1 -> {
                activity = owner;
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search movies and shows")
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                try {
                    // awayForVoice is set only when the launch did not throw, so a device without
                    // a speech service never has it set.
                    activity.startActivityForResult(i, 41);
                    activity.awayForVoice = true;
                } catch (ActivityNotFoundException e) {
                    // No speech service at all.
                    try {
                        // The error goes out on the "voice" channel, and a failure to emit is
                        // ignored.
                        activity.bridge.emit(new JSONObject().put("error", "Voice search isn't available on this device."), "voice");
                    } catch (Exception ignored) {
                        // nothing to do about that
                    }
                }
            }
            case 2 -> owner.finish();
            case 3 -> {
                StartupSound sound = StartupSound.active;
                if (sound != null) {
                    // The startup sound is closed before the task is removed.
                    sound.close(0L, "exit");
                }
                owner.finishAndRemoveTask();
            }
            case 4 -> owner.liftNow();
            case 5 -> {
                // The legal notice was accepted.
                activity = owner;
                activity.legalDialog = null;
                // The dialog reference is cleared even when there is no bridge to tell.
                if (activity.bridge != null) {
                    activity.bridge.emit(new JSONObject(), "legalAccepted");
                }
            }
            case 6 -> owner.mark("window");
            case 7 -> {
                activity = owner;
                // uptimeMillis is a monotonic clock, so wall-clock changes don't skew this start
                // time.
                activity.brewStarted = SystemClock.uptimeMillis();
                activity.createWeb();
            }
            case 8 -> owner.fallbackLaunch();
            case 9 -> owner.appReady();
            // Deletes the leftOpen file; whether the delete succeeded is not checked.
            case 10 -> StartupSound.leftOpen(owner).delete();
            case 11 -> {
                try {
                    // Creates the leftOpen file; an IOException is ignored.
                    StartupSound.leftOpen(owner).createNewFile();
                } catch (IOException e) {
                    // fine
                }
            }
            default -> owner.createWeb();
        }
    }
}
