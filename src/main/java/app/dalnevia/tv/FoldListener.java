package app.dalnevia.tv;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the argument as a WindowLayoutInfo. Class id 0 applies the fold to the activity held in
 * f$0.
 */
public final class FoldListener implements Consumer {
    public final int $r8$classId;
    public final Object f$0;

    public FoldListener(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        GradientDrawable gradientDrawable;
        Object target = this.f$0;
        int i = this.$r8$classId;
        WindowLayoutInfo info = (WindowLayoutInfo) obj;
        switch (i) {
            case 0:
                ConcurrentHashMap concurrentHashMap = NativePlaybackActivity.SESSIONS;
                NativePlaybackActivity this$0 = (NativePlaybackActivity) target;
                Iterator it = info.getDisplayFeatures().iterator();
                FoldingFeature hardwareFoldingFeature = null;
                // Keep the last folding feature reported for the window.
                while (it.hasNext()) {
                    // Every display feature is cast to FoldingFeature. Null entries are
                    // skipped, so a later non-null feature replaces an earlier one.
                    FoldingFeature hardwareFoldingFeature2 = (FoldingFeature) it.next();
                    if (hardwareFoldingFeature2 != null) {
                        hardwareFoldingFeature = hardwareFoldingFeature2;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("fold: ");
                // Orientation comes from the bounds. Wider than tall is HORIZONTAL, so bounds
                // 1080x0 read as HORIZONTAL. Otherwise it is VERTICAL.
                String obj2 = hardwareFoldingFeature == null ? "none" : hardwareFoldingFeature.getState() + " " + hardwareFoldingFeature.getOrientation() + " " + hardwareFoldingFeature.getBounds();
                Log.i("DalneviaPlayer", sb.append(obj2).toString());
                // halfFolded is set for a half-opened fold in either orientation. Tabletop below
                // also needs the fold to be horizontal.
                boolean z = hardwareFoldingFeature != null && hardwareFoldingFeature.getState() == FoldingFeature.State.HALF_OPENED;
                this$0.halfFolded = z;
                this$0.applyTurn();
                // Tabletop means half-opened with a horizontal fold. Only then is rect non-null,
                // so every rect use below sits behind z2.
                boolean z2 = z && hardwareFoldingFeature.getOrientation() == FoldingFeature.Orientation.HORIZONTAL;
                Rect rect = z2 ? hardwareFoldingFeature.getBounds() : null;
                this$0.settleStruggle(8000L);
                // The layout is redone when the mode changes, and on every tabletop report even
                // without a change, so a moved hinge updates the split.
                if (z2 != this$0.tabletop || z2) {
                    this$0.tabletop = z2;
                    PlayerTouch playerTouch = this$0.touch;
                    if (playerTouch != null) {
                        // In tabletop the picture ends at the hinge top. With the hinge at y=1200
                        // the video is 1200 px tall and the top OSD starts at rect.bottom.
                        playerTouch.pictureHeight = z2 ? rect.top : 0;
                    }
                    Telemetry.count(z2 ? "player.tabletop" : "player.flat");
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this$0.video.getLayoutParams();
                    layoutParams.height = z2 ? rect.top : -1;
                    layoutParams.gravity = 48;
                    this$0.video.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this$0.osdTop.getLayoutParams();
                    layoutParams2.topMargin = z2 ? rect.bottom : 0;
                    this$0.osdTop.setLayoutParams(layoutParams2);
                    View view = this$0.osdTop;
                    // In tabletop the OSD sits below the hinge instead of over the video, so no
                    // gradient is set behind it.
                    if (z2) {
                        gradientDrawable = null;
                    } else {
                        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-872415232, 1711276032, 0});
                    }
                    view.setBackground(gradientDrawable);
                    NativePlaybackActivity.inPicture(this$0.spinner, z2 ? rect.top : 0);
                    NativePlaybackActivity.inPicture(this$0.flash, z2 ? rect.top : 0);
                    this$0.setOsd(true);
                    // In tabletop the pending OSD hide is cancelled, so it stays visible. In flat
                    // mode bumpOsd runs again.
                    if (z2) {
                        this$0.handler.removeCallbacks(this$0.hideOsd);
                        return;
                    } else {
                        this$0.bumpOsd();
                        return;
                    }
                }
                return;
        }
    }
}
