package app.dalnevia.tv;

import static androidx.media3.common.C.TRACK_TYPE_AUDIO;
import static androidx.media3.common.C.TRACK_TYPE_TEXT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.SubtitleView;
import java.util.Locale;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {
    public boolean active;
    public boolean autoChosen;
    public LinearLayout controlsRow;
    public LinearLayout errorButtons;
    public boolean errorFixable;
    public TextView errorMessage;
    public TextView errorTitle;
    public FrameLayout errorView;
    public int fallbacks;
    public boolean heroDropped;
    public boolean inPip;

    public FrameLayout loader;
    public LinearLayout loaderPick;
    public TextView loaderSources;
    public TextView loaderStatus;
    public JSONObject nextCard;
    public TextView note;
    public FrameLayout osd;
    public boolean osdUp;
    public SidePanel panel;
    public ExoPlayerImpl player;
    public long positionMs;
    public CatalogClient prefs;
    public boolean scrubResume;
    public IntroDb.Segments segments;
    public Session session;
    public ValueAnimator shimmerAnim;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public long sleepAt;
    public boolean sleepAtEnd;
    public FrameLayout sleepCard;
    public LinearLayout sleepKeep;
    public long struggleSettleUntil;
    public SubtitleView subtitles;
    public boolean tabletop;
    public TimelineView timeline;
    public boolean touchUi;
    public FrameLayout upNext;
    public TextView upNextCount;
    public boolean upNextDismissed;
    public LinearLayout upNextPlay;
    public int upNextSeconds;
    public boolean upNextShown;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int stage = 1;
    public boolean playWhenReady = true;
    public long resolvedUnder = -1;
    public long scrubTarget = -1;
    public String device = "TV";
    public String skipShowing = "";
    public final Runnable hideOsd = new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 22);
    public final Runnable commitScrub = new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 23);
    public final Rect insets = new Rect();
    public int dropBaseline = -1;
    public final Runnable hideNote = new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 25);
    public final Runnable sleepExit = new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 26);

    public final void say(String text) {
        if (inPip) return;
        note.animate().cancel();
        note.setText(text);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) note.getLayoutParams();
        boolean left = panel != null && panel.open;
        int margin = Ui.dp(this, touchUi ? 24.0F : 48.0F);
        int inset = (left ? insets.left : insets.right) + margin;
        int want = (left ? Gravity.START : Gravity.END) | Gravity.TOP;
        // Margins are only redone when the side changes; the note moves to the left while the side
        // panel is open, so it doesn't cover it.
        if (lp.gravity != want) {
            lp.gravity = want;
            lp.setMargins(left ? inset : 0, lp.topMargin, left ? 0 : inset, 0);
            note.setLayoutParams(lp);
        }
        note.bringToFront();
        note.setAlpha(0);
        note.setVisibility(View.VISIBLE);
        note.animate().alpha(1).setDuration(250).start();
        handler.removeCallbacks(hideNote);
        // Keep the note up at least 10.5 s and longer for long text: 100 characters gives 10.0 s,
        // so 10.5 s is used, while 150 characters gives 13.0 s.
        long hold = Math.max(10500, text.length() * 60L + 4000);
        handler.postDelayed(hideNote, hold);
    }

    public final void scrubStep(int dir, int count) {
        if (player == null || !player.isCurrentMediaItemSeekable() || player.getDuration() <= 0) return;
        // A negative target means no scrub is in progress, so the first press records the start
        // position and whether playback should resume after the seek.
        if (scrubTarget < 0) {
            scrubTarget = player.getCurrentPosition();
            scrubResume = player.getPlayWhenReady();
        }
        long base = prefs.seekStepMs();
        // Steps grow with how many presses came in the run: from the 13th press on, each step is
        // at least 60 s, even if the user's step is shorter.
        if (count > 24) base = Math.max(base, 120000);
        else if (count > 12) base = Math.max(base, 60000);
        else if (count > 4) base = Math.max(base, 30000);
        // Stay within [0, duration - 1 s] so a long scrub never lands on the final frame.
        scrubTarget = Math.max(0, Math.min(player.getDuration() - 1000, scrubTarget + dir * base));
        timeline.scrub(scrubTarget);
        updateTime();
        handler.removeCallbacks(commitScrub);
        handler.postDelayed(commitScrub, 1100); // 1.1s after the last press: one seek
        bumpOsd();
    }

    public final void seekBy(long deltaMs) {
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        long seek = Math.max(0, player.getCurrentPosition() + deltaMs);
        // An unknown duration is not positive, so the end clamp only applies once the length is
        // known.
        if (duration > 0) seek = Math.min(seek, duration - 500);
        player.seekTo(seek);
        updateTime();
    }

    public final void setAudio(ExoPlayerImpl target, TrackSelectionOverride option) {
        if (player != target) return; // the player was replaced in the meantime
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) target.getTrackSelectionParameters()).buildUpon();
        params.clearOverridesOfType(TRACK_TYPE_AUDIO);
        // A null option leaves only the cleared overrides, which hands audio back to the default
        // selection.
        if (option != null) params.setOverrideForType(option);
        target.setTrackSelectionParameters(params.build());
    }

    public final void setAudioEnabled(boolean enabled) {
        ExoPlayerImpl exo = player;
        if (exo == null) return;
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) exo.getTrackSelectionParameters()).buildUpon();
        // This turns the whole audio type off, unlike clearing overrides, which only picks another
        // track.
        params.setTrackTypeDisabled(TRACK_TYPE_AUDIO, !enabled);
        exo.setTrackSelectionParameters(params.build());
    }

    public final void setOsd(boolean on) {
        // Showing is refused while the side panel is open or in picture-in-picture; hiding always
        // goes through.
        if (on && (panel.open || inPip)) return;
        osdUp = on;
        if (on) {
            if (osd.getVisibility() != View.VISIBLE) {
                osd.setAlpha(0);
                osd.setVisibility(View.VISIBLE);
                updateTime();
            }
            osd.animate().alpha(1).setDuration(220).start();
            if (subtitles != null)
                subtitles.animate().translationY(tabletop ? 0 : -lift(150)).setDuration(220).start();
            if (upNext.getVisibility() == View.VISIBLE)
                upNext.animate().translationY(tabletop ? 0 : -lift(230)).setDuration(220).start();
            if (skip.getVisibility() == View.VISIBLE) skip.animate().translationY(-lift(180)).setDuration(220).start();
            bumpOsd();
        } else {
            handler.removeCallbacks(hideOsd);
            if (osd.getVisibility() == View.VISIBLE)
                osd.animate().alpha(0).setDuration(260).withEndAction(new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 21)).start();
            // With the controls hidden, focus goes to the skip button while it is showing.
            if (stage == 2 && !skipShowing.isEmpty() && !panel.open && !upNext.hasFocus())
                skipButton.requestFocus();
            if (subtitles != null)
                subtitles.animate().translationY(0).setDuration(260).start();
            upNext.animate().translationY(0).setDuration(220).start();
            skip.animate().translationY(0).setDuration(220).start();
        }
    }

    public final void setSleep(int minutes, boolean atEnd) {
        Telemetry.count("player.sleep." + (minutes > 0 ? minutes + "min" : atEnd ? "atEnd" : "off"));
        // elapsedRealtime is monotonic, so a change to the wall clock doesn't move the deadline; 0
        // means no timer.
        sleepAt = minutes > 0 ? (long) minutes * 60000 + SystemClock.elapsedRealtime() : 0L;
        sleepAtEnd = atEnd;
        panel.close();
        updateTime();
        say(minutes > 0
            ? "Sleep timer: " + (minutes < 60 ? minutes + " minutes" : minutes == 60 ? "1 hour" : "1½ hours")
            : atEnd ? "Sleep timer: at the end" : "Sleep timer off");
    }

    public final void setSoundFx(String key, boolean on) {
        prefs.putBoolean(key, on);
        // When the effects can't be applied, both effect preferences are cleared whichever key was
        // set, so they aren't retried on the next start.
        if (!applyAudioFx()) {
            prefs.putBoolean("voice_boost", false);
            prefs.putBoolean("stable_volume", false);
            say("This " + device + " doesn't allow sound effects");
        }
        // Rebuild the panel and put it back at the same place so the user's focus and scroll
        // position stay put.
        int[] at = panel.place();
        trackPanel(1);
        panel.restore(at);
    }

    public final void setText(ExoPlayerImpl target, TrackSelectionOverride option, boolean disable) {
        if (player != target) return;
        DefaultTrackSelector.Parameters.Builder params = ((DefaultTrackSelector.Parameters) target.getTrackSelectionParameters()).buildUpon();
        params.clearOverridesOfType(TRACK_TYPE_TEXT).setTrackTypeDisabled(TRACK_TYPE_TEXT, disable);
        if (option != null) params.setOverrideForType(option);
        target.setTrackSelectionParameters(params.build());
        // Remember whether subtitles are on for the next playback.
        prefs.putBoolean("subtitles", !disable);
    }

    public final void setVolumeMode(String mode) {
        boolean unchanged = mode.equals(prefs.volumeButtons());
        prefs.putString("volume_buttons", mode);
        panel.close();
        // A changed mode only takes effect by restarting playback, so the position and play state
        // are captured for play() to resume from; an unchanged mode or nothing loaded stops here.
        if (unchanged || player == null || session.url == null) return;
        positionMs = player.getCurrentPosition();
        playWhenReady = player.getPlayWhenReady();
        play();
        say("adjustable".equals(mode) ? "The volume buttons now work" : "Surround sound goes to your TV or sound system untouched");
    }

    public final void settleStruggle(long holdMs) {
        // Taking the max means a shorter hold never cuts an existing settle window short.
        struggleSettleUntil = Math.max(struggleSettleUntil, SystemClock.elapsedRealtime() + holdMs);
        dropBaseline = -1;
    }

    public final void showError(String title, String message, boolean retryable, boolean chooseAlternate, boolean fixable) {
        // Retry silently, once per change, when the source was resolved under a different
        // Control.serial() than the current one; resetting fallbacks gives the new attempt its
        // full fallback budget.
        if (retryable && fixable && active && resolvedUnder >= 0 && resolvedUnder != Control.serial()) {
            Telemetry.count("play.retriedForFix");
            fallbacks = 0;
            resolve(autoChosen ? null : session.chosen, "Trying again…", false);
            return;
        }
        errorFixable = retryable && fixable;
        session.pressedAt = 0;
        // The title becomes a lowercase alphanumeric key, so "Can't play!" counts as "cantplay".
        Telemetry.count("play.said." + title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", ""));
        stage = 3;
        keepScreenOn();
        cancelWork();
        releasePlayer();
        shimmerAnim.cancel();
        loader.animate().cancel();
        loader.setVisibility(View.GONE);
        if (heroDropped) loadHero();
        setOsd(false);
        hideUpNext();
        panel.close();
        errorTitle.setText(title);
        errorMessage.setText(message);
        errorButtons.removeAllViews();
        LinearLayout initial = null;
        if (retryable) initial = button(errorButtons, "Try again", 12, true, new NativePlaybackActivity$$ExternalSyntheticLambda35(this, 11));
        if (chooseAlternate) {
            LinearLayout alternate = button(errorButtons, "Choose a source", 7, !retryable, new NativePlaybackActivity$$ExternalSyntheticLambda35(this, 12));
            if (initial == null) initial = alternate;
        }
        LinearLayout backButton = button(errorButtons, "Back", 14, false, new NativePlaybackActivity$$ExternalSyntheticLambda10(this, 20));
        button(errorButtons, "Report a problem", 11, false, new Bridge$$ExternalSyntheticLambda15(27, this, title));
        fitErrorButtons();
        errorView.setAlpha(0);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().alpha(1).setDuration(300).start();
        (initial == null ? backButton : initial).requestFocus();
    }

    public final void showLoader(String message) {
        stage = 1;
        setOsd(false);
        hideUpNext();
        errorView.setVisibility(View.GONE);
        loader.animate().cancel();
        loader.setAlpha(1);
        loader.setVisibility(View.VISIBLE);
        loaderStatus.setText(message == null ? "Starting playback…" : message);
        loaderSources.setText(session.sources.isEmpty() ? "" : versionsLine(session.sources));
        // The source picker is only offered while no URL has been chosen.
        loaderPick.setVisibility(session.url != null ? View.GONE : View.VISIBLE);
        if (!shimmerAnim.isStarted()) shimmerAnim.start();
        if (heroDropped) loadHero();
        handler.post(new NativePlaybackActivity$$ExternalSyntheticLambda35(this, 2));
        keepScreenOn();
    }

    public final void showUpNext(boolean countdown) {
        if (nextCard == null || upNextDismissed) return;
        Telemetry.count("player.upNext.shown");
        upNextShown = true;
        // The countdown only runs when asked for and autoplay is on; otherwise the card waits
        // without a timer.
        boolean ticking = countdown && prefs.getBoolean("autoplay_next", true);
        upNextSeconds = 15;
        upNextCount.setText(ticking ? "UP NEXT IN " + upNextSeconds : "UP NEXT");
        upNext.setTranslationY(osdUp ? -lift(230) : 0);
        upNext.setAlpha(0);
        upNext.setVisibility(View.VISIBLE);
        // In picture-in-picture the card is laid out but kept invisible.
        upNext.animate().alpha(inPip ? 0 : 1).setDuration(300).start();
        // Focus is only taken when neither the controls nor the panel are in use, so a press isn't
        // stolen mid-navigation.
        if (!osdUp && !panel.open) upNextPlay.requestFocus();
        if (ticking) handler.postDelayed(new TrailerActivity$5(this, 4), 1000);
    }

    public final void sizeExtras(int row, boolean compact) {
        LinearLayout tools = (LinearLayout) controlsRow.getChildAt(2);
        int tiles = 0;
        for (int i = 0; i < tools.getChildCount(); i++) if (tools.getChildAt(i).getVisibility() != View.GONE) tiles++;
        int width = row - controlsRow.getPaddingLeft() - controlsRow.getPaddingRight();
        // Tiles shrink to share the row, so there is no divide by zero when none are visible: 200
        // px across 5 tiles caps each at 40 px, which leaves a gap of 0.
        int tile = Math.min(Ui.dp(this, 48.0F), width / Math.max(1, tiles)); // keep the visible tiles inside the row
        // The gap is capped at 4 dp and never negative: 300 px with five 48 px tiles gives (300 -
        // 240) / 4 = 15, clamped to 4.
        int gap = tiles > 1 ? Math.max(0, Math.min(Ui.dp(this, 4.0F), (width - tiles * tile) / (tiles - 1))) : 0;
        for (int i = 0; i < tools.getChildCount(); i++) {
            View child = tools.getChildAt(i);
            boolean phone = child instanceof LinearLayout;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.width = compact ? tile : phone ? LinearLayout.LayoutParams.WRAP_CONTENT : Ui.dp(this, 52.0F);
            lp.height = compact ? Ui.dp(this, 48.0F) : Ui.dp(this, phone ? 44.0F : 52.0F);
            lp.leftMargin = compact ? (i == 0 ? 0 : gap) : phone ? Ui.dp(this, 10.0F) : 0;
            lp.rightMargin = compact || phone ? 0 : Ui.dp(this, 14.0F);
            if (phone) {
                child.setPadding(compact ? 0 : Ui.dp(this, 16.0F), 0, compact ? 0 : Ui.dp(this, 18.0F), 0);
                ((LinearLayout) child).setGravity(compact ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            }
            child.setLayoutParams(lp);
        }
    }

    public final IntroDb.Span skipSpan() {
        // A "recap" skip uses the recap span; any other non-empty value uses the intro span.
        return segments == null || skipShowing.isEmpty() ? null : "recap".equals(skipShowing) ? segments.recap : segments.intro;
    }

    public final String sleepLabel() {
        if (sleepAtEnd) return isEpisode() ? "Sleep after this episode" : "Sleep after this movie";
        if (sleepAt <= 0) return "";
        // Round to the nearest minute and never show 0: 90 s left shows "2 min", 20 s left shows
        // "1 min".
        long left = Math.max(1, Math.round((sleepAt - SystemClock.elapsedRealtime()) / 60000.0));
        return "Sleep in " + left + " min";
    }

    public final void sleepNow() {
        Telemetry.count("player.sleep.fell");
        sleepAt = 0;
        sleepAtEnd = false;
        if (player != null) player.pause();
        saveProgress();
        panel.close();
        hideUpNext();
        hideSkip();
        setOsd(false);
        // Let the device turn the screen off while the sleep card is up.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sleepCard.setAlpha(0);
        sleepCard.setVisibility(View.VISIBLE);
        sleepCard.animate().alpha(1).setDuration(400).start();
        sleepKeep.requestFocus();
        handler.removeCallbacks(sleepExit);
        // Leave playback 60 s after falling asleep unless the card's keep option is used first.
        handler.postDelayed(sleepExit, 60000);
    }

    public final double sourceMbps(SourceEngine.Source source) {
        long duration = player != null ? player.getDuration() : 0;
        // Average bitrate in Mbps, or -1 when size or duration is unknown: 4 GB over a 2 h film is
        // 4e9 × 8 / 7200 s / 1e6 ≈ 4.4.
        return source == null || source.sizeBytes <= 0 || duration <= 0 ? -1 : source.sizeBytes * 8.0 / (duration / 1000.0) / 1e6;
    }
}
