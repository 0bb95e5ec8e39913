package app.dalnevia.tv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {
    public TextView clock;
    public TextView elapsed;
    public TextView endsAt;
    public WindowInfoTrackerCallbackAdapter folds;
    public boolean inPip;
    public JSONObject nextCard;
    public boolean nextLooked;
    public boolean nextWarmed;
    public FrameLayout osd;
    public boolean osdUp;
    public IntroDb.Span outroFit;
    public SidePanel panel;
    public ExoPlayerImpl player;
    public CatalogClient prefs;
    public TextView remaining;
    public IntroDb.Segments segments;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public TextView skipText;
    public FrameLayout sleepCard;
    public TimelineView timeline;
    public FrameLayout upNext;
    public boolean upNextDismissed;
    public boolean upNextShown;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int stage = 1;
    // Dragged position while scrubbing; -1 when not scrubbing.
    public long scrubTarget = -1L;
    public float speed = 1.0f;
    public long outroFor = -1L;
    // Segment kind whose skip button is on screen, "" while none.
    public String skipShowing = "";
    // Keys of segments already skipped; "hide:" keys mark segments whose button was dismissed.
    public final HashSet skipDone = new HashSet<>();
    public final FoldListener foldListener = new FoldListener(this);
    public final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
    public final SimpleDateFormat endsFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    // Periodic refresh of the OSD clock and timeline, Up Next, next-episode warmup and the skip button.
    public final void updateTime() {
        boolean osdShown = osd.getVisibility() == View.VISIBLE;
        Date now = new Date();
        if (osdShown) {
            clock.setText(clockFormat.format(now));
        }
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        // While scrubbing, the labels follow the dragged position but the timeline bar below keeps
        // the real playhead.
        long shownPos = scrubTarget;
        if (shownPos < 0L) {
            shownPos = player.getCurrentPosition();
        }
        if (osdShown) {
            timeline.set(player.getCurrentPosition(), player.getBufferedPosition(), Math.max(0L, duration));
            elapsed.setText(TimelineView.clock(shownPos));
        }
        // A duration of zero or below counts as unknown and is shown as "Live".
        if (duration > 0L) {
            if (osdShown) {
                remaining.setText("\u2212".concat(TimelineView.clock(duration - shownPos)));
                long endTime = now.getTime()
                        + (long) ((duration - player.getCurrentPosition()) / Math.max(0.25f, speed));
                endsAt.setText("Ends at " + endsFormat.format(new Date(endTime)));
            }
            long pos = player.getCurrentPosition();
            fitOutro(duration);
            IntroDb.Span outro = outroFit;
            // Only trust an outro that starts past 60% of the runtime.
            boolean inOutro = outro != null && outro.start > duration * 0.6 && pos >= outro.start;
            if (isEpisode() && nextCard != null && !upNextShown && !upNextDismissed
                    && (inOutro || duration - pos < 25000L) && player.isPlaying()) {
                showUpNext(true);
            }
            if (isEpisode() && !nextLooked && pos > duration * 0.5) {
                lookUpNext();
            }
            boolean nearOutro = outro != null && outro.start > duration * 0.6 && pos > outro.start - 90000L;
            JSONObject next = nextCard;
            // The flag is set before prewarming, so the next item warms once: within 2.5 minutes
            // of the end or 90 s before a trusted outro.
            if (next != null && !nextWarmed && (duration - pos < 150000L || nearOutro)) {
                nextWarmed = true;
                SourceEngine.prewarm(this, Playable.toItem(next), result -> {
                });
            }
            String skipMode = prefs.getString("skip_segments", "button");
            IntroDb.Span span = null;
            String kind = "";
            if (segments != null && !"off".equals(skipMode) && stage == 2 && scrubTarget < 0L
                    && sleepCard.getVisibility() != View.VISIBLE) {
                IntroDb.Span recap = segments.recap;
                IntroDb.Span intro = segments.intro;
                // The recap is checked before the intro, so it wins where they overlap. No button
                // is offered in a segment's last 1.5 s.
                if (recap != null && pos >= recap.start && pos < recap.end && pos < recap.end - 1500L) {
                    span = recap;
                    kind = "recap";
                } else if (intro != null && pos >= intro.start && pos < intro.end && pos < intro.end - 1500L) {
                    span = intro;
                    kind = "intro";
                }
            }
            boolean autoSkipped = false;
            if (span != null && "auto".equals(skipMode)) {
                IntroDb.Span segOutro;
                // Auto-skip happens only when there is no outro to compare, or the segment outro's
                // end lies within 60 s of outroFor.
                if ((segments == null || (segOutro = segments.outro) == null || outroFor <= 0L
                        || Math.abs(outroFor - segOutro.end) <= 60000L)
                        && player != null && skipDone.add(kind + span.start)) {
                    player.seekTo(span.end);
                    say("recap".equals(kind) ? "Skipped the recap" : "Skipped the intro");
                    autoSkipped = true;
                }
            }
            if (!autoSkipped) {
                // A dismissed segment is treated as no segment, which hides the button.
                if (span != null && skipDone.contains("hide:" + kind + span.start)) {
                    kind = "";
                }
                // The button is only touched when the segment kind changes, so the fade-in does
                // not restart every tick.
                if (!kind.equals(skipShowing)) {
                    if (kind.isEmpty()) {
                        hideSkip();
                    } else if (!inPip) {
                        skipShowing = kind;
                        skipText.setText("recap".equals(kind) ? "Skip Recap" : "Skip Intro");
                        skip.setTranslationY(osdUp ? -lift(180) : 0.0f);
                        if (skip.getVisibility() != View.VISIBLE) {
                            skip.setAlpha(0.0f);
                            skip.setVisibility(View.VISIBLE);
                            skip.animate().alpha(1.0f).setDuration(250L).start();
                        }
                        // Focus is taken only when the OSD, side panel and Up Next are not using
                        // it.
                        if (!osdUp && !panel.open && !upNext.hasFocus()) {
                            skipButton.requestFocus();
                        }
                    }
                }
            }
            if (osdShown) {
                String sleep = sleepLabel();
                if (!sleep.isEmpty()) {
                    // endsAt was set just above on this same tick, so the sleep label is appended
                    // once, not piled up.
                    endsAt.setText(endsAt.getText() + "  \u00b7  " + sleep);
                }
            }
        } else if (osdShown) {
            remaining.setText("Live");
            endsAt.setText("");
        }
    }

    // Starts or stops listening for fold/hinge layout changes; devices without support only log.
    public final void watchFolds(boolean watch) {
        try {
            // One adapter is kept so that removal acts on the same instance that registered the
            // listener.
            if (folds == null) {
                folds = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.Companion.getOrCreate(this));
            }
            if (watch) {
                // Layout callbacks are posted to the main-thread handler.
                folds.addWindowLayoutInfoListener(this, handler::post, foldListener);
            } else {
                folds.removeWindowLayoutInfoListener(foldListener);
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w("DalneviaPlayer", "folds unavailable: " + e);
        }
    }
}
