/*
 * Reacts to each window layout report by finding the fold it describes, logging it, and reshaping
 * the playback screen around it. When classId is 0, the target activity's halfFolded flag is set
 * and applyTurn is called. In tabletop posture, the video, spinner, flash and touch area are
 * confined above the hinge and the top OSD is moved below it. Leaving tabletop restores
 * full-height layout and the OSD gradient. The listener talks to the activity only through its
 * fields and methods, writing each flag before the calls that follow it.
 */
package app.dalnevia.tv;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Iterator;

/**
 * Reads the argument as a WindowLayoutInfo. Class id 0 applies the fold to the activity held in
 * target.
 */
public final class FoldListener implements Consumer {
    /**
     * Selects the behaviour of accept; only 0 is handled, so any other value makes accept do
     * nothing.
     */
    public final int classId;
    /**
     * Cast to NativePlaybackActivity when classId is 0; it owns the views and flags that accept
     * rewrites.
     */
    public final Object target;

    public FoldListener(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object layoutInfo) {
        GradientDrawable gradientDrawable;
        WindowLayoutInfo info = (WindowLayoutInfo) layoutInfo;
        switch (this.classId) {
            case 0:
                NativePlaybackActivity activity = (NativePlaybackActivity) this.target;
                Iterator it = info.getDisplayFeatures().iterator();
                FoldingFeature fold = null;
                // Keep the last folding feature reported for the window.
                while (it.hasNext()) {
                    // Every display feature is cast to FoldingFeature. Null entries are
                    // skipped, so a later non-null feature replaces an earlier one.
                    FoldingFeature feature = (FoldingFeature) it.next();
                    if (feature != null) {
                        fold = feature;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("fold: ");
                String description = fold == null ? "none" : fold.getState() + " " + fold.getOrientation() + " " + fold.getBounds();
                Log.i("DalneviaPlayer", sb.append(description).toString());
                boolean halfOpened = fold != null && fold.getState() == FoldingFeature.State.HALF_OPENED;
                // Written before applyTurn so that call sees the new half-folded state.
                activity.halfFolded = halfOpened;
                activity.applyTurn();
                // Tabletop means half-opened with a horizontal fold. Only then is rect non-null,
                // so every rect use below sits behind tabletop.
                boolean tabletop = halfOpened && fold.getOrientation() == FoldingFeature.Orientation.HORIZONTAL;
                Rect rect = tabletop ? fold.getBounds() : null;
                activity.settleStruggle(8000L);
                // Layout is redone when the posture changes, and on every report while in tabletop
                // so moved hinge bounds are applied; repeated flat reports skip it.
                if (tabletop != activity.tabletop || tabletop) {
                    activity.tabletop = tabletop;
                    PlayerTouch playerTouch = activity.touch;
                    if (playerTouch != null) {
                        // Touch handling learns where the picture ends, e.g. a hinge with top 900
                        // gives 900; flat gives 0.
                        playerTouch.pictureHeight = tabletop ? rect.top : 0;
                    }
                    Telemetry.count(tabletop ? "player.tabletop" : "player.flat");
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.video.getLayoutParams();
                    // In tabletop the video fills only the space above the hinge, e.g. 900 px;
                    // otherwise MATCH_PARENT restores full height.
                    layoutParams.height = tabletop ? rect.top : FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.TOP;
                    activity.video.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) activity.osdTop.getLayoutParams();
                    // The OSD starts below the hinge, e.g. bottom 940 gives a 940 px margin, so it
                    // never overlaps the video.
                    layoutParams2.topMargin = tabletop ? rect.bottom : 0;
                    activity.osdTop.setLayoutParams(layoutParams2);
                    View view = activity.osdTop;
                    // Tabletop OSD has no background; flat mode gets a top-to-bottom three-color
                    // gradient.
                    if (tabletop) {
                        gradientDrawable = null;
                    } else {
                        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-872415232, 1711276032, 0});
                    }
                    view.setBackground(gradientDrawable);
                    NativePlaybackActivity.inPicture(activity.spinner, tabletop ? rect.top : 0);
                    NativePlaybackActivity.inPicture(activity.flash, tabletop ? rect.top : 0);
                    activity.setOsd(true);
                    // In tabletop the pending hideOsd callback is removed so the OSD stays shown
                    // below the fold; flat mode calls bumpOsd instead.
                    if (tabletop) {
                        activity.handler.removeCallbacks(activity.hideOsd);
                        return;
                    } else {
                        activity.bumpOsd();
                        return;
                    }
                }
                // Reached when the report stays flat, leaving the layout untouched.
                return;
        }
    }
}
