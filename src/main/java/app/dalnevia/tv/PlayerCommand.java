/*
 * Performs one player-screen action on NativePlaybackActivity, chosen by the classId given at
 * construction, reading and changing the activity's fields directly. The cases fall into groups:
 * hiding overlays, building side-panel menus, retrying and re-listing sources, seeking and play
 * control, fitting the on-screen controls and loader buttons to the screen width, and screen lock,
 * rotation and exit. The menu cases share one order of calls: panel.begin with the OSD title, a
 * heading and an optional note, then one option per choice with its checked state and the task to
 * run, then openPanel. Any classId outside 0 to 28 takes the default branch, which sets
 * openAccounts and finishes the activity.
 */
package app.dalnevia.tv;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public final class PlayerCommand implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;

    public PlayerCommand(NativePlaybackActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativePlaybackActivity nativePlaybackActivity = this.activity;
        switch (this.classId) {
            case 0:
                nativePlaybackActivity.upNext.setVisibility(View.GONE);
                return;
            case 1:
                nativePlaybackActivity.sleepCard.setVisibility(View.GONE);
                return;
            case 2:
                SidePanel sidePanel = nativePlaybackActivity.panel;
                if (!sidePanel.open) {
                    // Only when the side panel is closed: focus goes to the first loader button
                    // while loaderPick is visible and to the second otherwise, then the loader is
                    // quieted.
                    nativePlaybackActivity.loaderButtons.getChildAt(nativePlaybackActivity.loaderPick.getVisibility() == View.VISIBLE ? 0 : 1).requestFocus();
                    nativePlaybackActivity.quietLoader(true);
                    return;
                }
                return;
            case 3:
                nativePlaybackActivity.skip.setVisibility(View.GONE);
                return;
            case 4:
                NativePlaybackActivity.Session session = nativePlaybackActivity.session;
                // The cached source list is emptied before findVersions(false), so nothing from
                // the earlier listing remains in the session.
                session.sources = Collections.emptyList();
                nativePlaybackActivity.findVersions(false);
                return;
            case 5:
                Telemetry.count("player.menu.volume");
                // Only the exact value "surround" checks the second option; any other value, null
                // included, checks Always work.
                final String volumeButtons = nativePlaybackActivity.prefs.volumeButtons();
                nativePlaybackActivity.panel.begin(nativePlaybackActivity.osdTitle.getText().toString(), "Volume buttons", "For films with Dolby or DTS sound. Untouched sounds best. Choose Always work if your remote can't change the volume.");
                nativePlaybackActivity.panel.option("Always work", "The remote's volume always works, in stereo", !"surround".equals(volumeButtons), new PlayerTask(nativePlaybackActivity, 4));
                nativePlaybackActivity.panel.option("Keep surround sound untouched", "Dolby and DTS go straight to your TV or sound system", "surround".equals(volumeButtons), new PlayerTask(nativePlaybackActivity, 5));
                nativePlaybackActivity.openPanel();
                return;
            case 6:
                nativePlaybackActivity.morePanel();
                return;
            case 7:
                Telemetry.count("player.menu.picture");
                nativePlaybackActivity.panel.begin(nativePlaybackActivity.osdTitle.getText().toString(), "Picture size", null);
                // Each option is checked when resizeMode matches its Media3 mode: Fill maps to
                // RESIZE_MODE_ZOOM, which crops, and Stretch maps to RESIZE_MODE_FILL, which
                // ignores the aspect ratio.
                nativePlaybackActivity.panel.option("Fit", "Show the whole picture", nativePlaybackActivity.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT, new ActionTask(nativePlaybackActivity, 4));
                nativePlaybackActivity.panel.option("Fill", "Crop to fill the screen", nativePlaybackActivity.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM, new PlayerTask(nativePlaybackActivity, 1));
                nativePlaybackActivity.panel.option("Stretch", "Stretch to the screen edges", nativePlaybackActivity.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL, new PlayerTask(nativePlaybackActivity, 2));
                nativePlaybackActivity.openPanel();
                return;
            case 8:
                Telemetry.count("player.menu.speed");
                final float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                nativePlaybackActivity.panel.begin(nativePlaybackActivity.osdTitle.getText().toString(), "Playback speed", null);
                for (final float speed : speeds) {
                    // Labels: 1.0 shows Normal; a whole number prints without decimals and the
                    // others as a float, so 2.0 gives "2×", 0.5 gives "0.5×" and 1.25 gives
                    // "1.25×".
                    String label = speed == 1.0f ? "Normal" : ((speed > ((float) ((int) speed)) ? 1 : (speed == ((float) ((int) speed)) ? 0 : -1)) == 0 ? Integer.toString((int) speed) : Float.toString(speed)) + "×";
                    // The checked row needs exact float equality with the activity's speed, so a
                    // speed not in this list leaves every row unchecked.
                    nativePlaybackActivity.panel.option(label, speed == 1.0f ? "1×" : null, nativePlaybackActivity.speed == speed, new SpeedTask(nativePlaybackActivity, speed));
                }
                nativePlaybackActivity.openPanel();
                return;
            case 9:
                nativePlaybackActivity.note.setVisibility(View.GONE);
                return;
            case 10:
                Telemetry.count("player.menu.sleep");
                nativePlaybackActivity.panel.begin(nativePlaybackActivity.osdTitle.getText().toString(), "Sleep timer", "Pauses playback and closes the player");
                long sleepAt = nativePlaybackActivity.sleepAt;
                // sleepAt is an elapsedRealtime deadline and 0 means no timed sleep; a deadline 10
                // minutes ahead gives 600000 ms.
                long msLeft = sleepAt > 0 ? sleepAt - SystemClock.elapsedRealtime() : 0L;
                nativePlaybackActivity.panel.option("Off", null, nativePlaybackActivity.sleepAt == 0 && !nativePlaybackActivity.sleepAtEnd, new ActionTask(nativePlaybackActivity, 0));
                for (final int minutes : new int[]{15, 30, 45, 60, 90}) {
                    SidePanel sidePanel2 = nativePlaybackActivity.panel;
                    // 15, 30 and 45 read as minutes, 60 as 1 hour and 90 as 1½ hours.
                    String label = minutes < 60 ? minutes + " minutes" : minutes == 60 ? "1 hour" : "1½ hours";
                    // Timed rows are never checked; an active timer shows instead as the
                    // remaining-time line added below.
                    sidePanel2.option(label, null, Boolean.FALSE, new SleepTask(nativePlaybackActivity, minutes, 0));
                }
                nativePlaybackActivity.panel.option(nativePlaybackActivity.isEpisode() ? "At the end of this episode" : "At the end of this movie", null, nativePlaybackActivity.sleepAtEnd, new ActionTask(nativePlaybackActivity, 1));
                if (msLeft > 0) {
                    SidePanel sidePanel3 = nativePlaybackActivity.panel;
                    // Remaining time rounds to whole minutes with 1 as the floor: 600000 ms reads
                    // 10 min, while 20000 ms rounds to 0 and is shown as 1.
                    TextView text = Ui.text(nativePlaybackActivity, "Sleeping in " + Math.max(1L, Math.round(msLeft / 60000.0d)) + " min", 13.0f, Ui.medium, 2061691126);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = sidePanel3.dp(14.0f);
                    sidePanel3.header.addView(text, layoutParams);
                }
                nativePlaybackActivity.openPanel();
                return;
            case 11:
                nativePlaybackActivity.session.pressedAt = SystemClock.elapsedRealtime();
                CatalogItem item = nativePlaybackActivity.session.item;
                SourceEngine.Source chosen = nativePlaybackActivity.session.chosen;
                // Forget the earlier failure of the chosen source so it can be tried again
                synchronized (SourceEngine.class) {
                    // FAILED is changed under the SourceEngine class lock; its key is the item
                    // key, a colon, and the scoped hash of the chosen source's service and hash.
                    if (item != null && chosen != null) {
                        SourceEngine.FAILED.remove(item.key() + ":" + SourceEngine.scopedHash(chosen.service, chosen.hash));
                    }
                }
                nativePlaybackActivity.fallbacks = 0;
                // With fallbacks reset, an automatically chosen source is retried by passing null
                // so resolve picks again, while a source picked by hand is passed back as is.
                nativePlaybackActivity.resolve(nativePlaybackActivity.autoChosen ? null : nativePlaybackActivity.session.chosen, "Trying again…", false);
                return;
            case 12:
                nativePlaybackActivity.findVersions(true);
                return;
            case 13:
                // Already listed sources are shown at once after cancelling the current work; with
                // none, a fresh lookup runs instead.
                if (!nativePlaybackActivity.session.sources.isEmpty()) {
                    nativePlaybackActivity.cancelWork();
                    nativePlaybackActivity.sourcesPanel(nativePlaybackActivity.session.sources, true);
                    return;
                } else {
                    nativePlaybackActivity.findVersions(true);
                    return;
                }
            case 14:
                IntroDb.Span skipSpan = nativePlaybackActivity.skipSpan();
                // With no span to skip or no player, the skip button is just hidden.
                if (skipSpan == null || nativePlaybackActivity.player == null) {
                    nativePlaybackActivity.hideSkip();
                    return;
                }
                // The span is marked done under its kind plus its start before seeking to its end;
                // for example "intro" with start 30000 gives "intro30000".
                nativePlaybackActivity.skipDone.add(nativePlaybackActivity.skipShowing + skipSpan.start);
                nativePlaybackActivity.player.seekTo(skipSpan.end);
                // Any kind other than recap is counted as intro.
                Telemetry.count("player.skipped." + ("recap".equals(nativePlaybackActivity.skipShowing) ? "recap" : "intro"));
                nativePlaybackActivity.hideSkip();
                nativePlaybackActivity.updateTime();
                return;
            case 15:
                // width is the space inside osdBottom's padding; it is 0 or less before the root
                // is measured, and then only the loader buttons below are fitted.
                int width = nativePlaybackActivity.root.getWidth() - nativePlaybackActivity.osdBottom.getPaddingLeft() - nativePlaybackActivity.osdBottom.getPaddingRight();
                if (width > 0) {
                    View view = (View) nativePlaybackActivity.osdTitle.getParent();
                    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // The title block is capped at 640 dp and at the root width less osdTop's
                    // padding and 120 dp; at density 2 on a 1920 px root with no padding, that is
                    // min(1280, 1680) = 1280 px.
                    layoutParams2.width = Math.min(Ui.dp(nativePlaybackActivity, 640.0f), (nativePlaybackActivity.root.getWidth() - nativePlaybackActivity.osdTop.getPaddingLeft()) - nativePlaybackActivity.osdTop.getPaddingRight() - Ui.dp(nativePlaybackActivity, 120.0f));
                    view.setLayoutParams(layoutParams2);
                    // Title and details sit side by side only on a phone held wider than tall; the
                    // subtitle then gets at most half the title width.
                    boolean sideBySide = "phone".equals(nativePlaybackActivity.device) && nativePlaybackActivity.root.getWidth() > nativePlaybackActivity.root.getHeight();
                    nativePlaybackActivity.titleDetails.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                    nativePlaybackActivity.titleDetails.setGravity(sideBySide ? Gravity.BOTTOM : Gravity.START);
                    nativePlaybackActivity.osdSub.setMaxWidth(sideBySide ? layoutParams2.width / 2 : Integer.MAX_VALUE);
                    nativePlaybackActivity.badges.setPadding(sideBySide ? Ui.dp(nativePlaybackActivity, 12.0f) : 0, Ui.dp(nativePlaybackActivity, sideBySide ? 6.0f : 10.0f), 0, 0);
                    nativePlaybackActivity.badgeScroll.setLayoutParams(sideBySide ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Fitting goes in up to three steps: first the full row with pill labels
                    // shown; then, if rowWidth exceeds width, labels hidden and extras compacted;
                    // and if it still does not fit, the row is stacked vertically.
                    Iterator<TextView> it = nativePlaybackActivity.pillLabels.iterator();
                    while (it.hasNext()) {
                        it.next().setVisibility(View.VISIBLE);
                    }
                    nativePlaybackActivity.controlsRow.setOrientation(LinearLayout.HORIZONTAL);
                    nativePlaybackActivity.controlsGap.setVisibility(View.VISIBLE);
                    nativePlaybackActivity.sizeExtras(width, false);
                    if (nativePlaybackActivity.rowWidth() > width) {
                        Iterator<TextView> it2 = nativePlaybackActivity.pillLabels.iterator();
                        while (it2.hasNext()) {
                            it2.next().setVisibility(View.GONE);
                        }
                        nativePlaybackActivity.sizeExtras(width, true);
                    }
                    boolean stacked = nativePlaybackActivity.rowWidth() > width;
                    nativePlaybackActivity.controlsRow.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    nativePlaybackActivity.controlsRow.setGravity(stacked ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
                    nativePlaybackActivity.controlsGap.setVisibility(stacked ? View.GONE : View.VISIBLE);
                    // When stacked, the third child of the row gets a 14 dp gap above it;
                    // otherwise that gap is removed.
                    View childAt = nativePlaybackActivity.controlsRow.getChildAt(2);
                    LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) childAt.getLayoutParams();
                    layoutParams3.topMargin = stacked ? Ui.dp(nativePlaybackActivity, 14.0f) : 0;
                    childAt.setLayoutParams(layoutParams3);
                }
                // Loader buttons stack when the loader content, inside its padding, is narrower
                // than 360 dp.
                boolean stackButtons = (nativePlaybackActivity.root.getWidth() - nativePlaybackActivity.loaderContent.getPaddingLeft()) - nativePlaybackActivity.loaderContent.getPaddingRight() < Ui.dp(nativePlaybackActivity, 360.0f);
                nativePlaybackActivity.loaderButtons.setOrientation(stackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                for (int child = 0; child < nativePlaybackActivity.loaderButtons.getChildCount(); child++) {
                    LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) nativePlaybackActivity.loaderButtons.getChildAt(child).getLayoutParams();
                    layoutParams4.width = stackButtons ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
                    // Stacked buttons get 10 dp between them but none above the first; side by
                    // side, they get 12 dp on the right instead.
                    layoutParams4.topMargin = (!stackButtons || child <= 0) ? 0 : Ui.dp(nativePlaybackActivity, 10.0f);
                    layoutParams4.rightMargin = stackButtons ? 0 : Ui.dp(nativePlaybackActivity, 12.0f);
                }
                // The params were changed in place without setLayoutParams, so a layout pass is
                // requested for them to apply.
                nativePlaybackActivity.loaderButtons.requestLayout();
                nativePlaybackActivity.fitErrorButtons();
                return;
            case 16:
                nativePlaybackActivity.playNext();
                return;
            case 17:
                nativePlaybackActivity.upNextDismissed = true;
                nativePlaybackActivity.hideUpNext();
                return;
            case 18:
                nativePlaybackActivity.panel.close();
                nativePlaybackActivity.findVersions(false);
                return;
            case 19:
                // Seeks back by the step length from preferences; case 22 seeks forward by the
                // same step.
                nativePlaybackActivity.seekBy(-nativePlaybackActivity.prefs.seekStepMs());
                return;
            case 20:
                // A scrub is committed only when scrubTarget is non-negative.
                if (nativePlaybackActivity.scrubTarget >= 0) {
                    nativePlaybackActivity.commitScrub();
                    return;
                }
                return;
            case 21:
                nativePlaybackActivity.togglePlay();
                return;
            case 22:
                nativePlaybackActivity.seekBy(nativePlaybackActivity.prefs.seekStepMs());
                return;
            case 23:
                nativePlaybackActivity.trackPanel(1);
                return;
            case 24:
                nativePlaybackActivity.trackPanel(3);
                return;
            case 25:
                nativePlaybackActivity.findVersions(false);
                return;
            case 26:
                Telemetry.count("player.menu.episodes");
                final JSONObject card = nativePlaybackActivity.session.card;
                // The session card is read now, and the series lookup runs on the worker as
                // EpisodeTask mode 1, which posts its result back to the handler.
                nativePlaybackActivity.worker.execute(new EpisodeTask(nativePlaybackActivity, card, 1));
                return;
            case 27:
                PlayerTouch playerTouch = nativePlaybackActivity.touch;
                // touch may be null, in which case locking does nothing; otherwise controls are
                // hidden and showLock is called.
                if (playerTouch != null) {
                    playerTouch.locked = true;
                    playerTouch.host.showControls(false);
                    playerTouch.showLock();
                    return;
                }
                return;
            case 28:
                nativePlaybackActivity.turnedByHand = true;
                // The new orientation is the opposite of the current one: from any non-landscape
                // state it turns sideways, and from landscape it turns upright.
                boolean sideways = nativePlaybackActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                nativePlaybackActivity.sideways = sideways;
                Telemetry.count(sideways ? "player.turned.sideways" : "player.turned.upright");
                // The UprightHold is made on first use and then reused; hold receives true when
                // the turn is to upright.
                if (nativePlaybackActivity.upright == null) {
                    nativePlaybackActivity.upright = new UprightHold(nativePlaybackActivity, new PlayerTask(nativePlaybackActivity, 11));
                }
                nativePlaybackActivity.upright.hold(!nativePlaybackActivity.sideways);
                nativePlaybackActivity.applyTurn();
                return;
            default:
                // openAccounts is static, so it keeps its value after this activity finishes.
                NativePlaybackActivity.openAccounts = true;
                nativePlaybackActivity.finish();
                return;
        }
    }
}
