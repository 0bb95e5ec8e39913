/*
 * Applies window insets for two activities, chosen by kind. For MainActivity it separates keyboard
 * height from the bottom inset and widens each side for any display cutout. A tablet pads the root
 * view itself. Any other form zeroes that padding and stores the insets in dp on the activity for
 * the page. For NativePlaybackActivity it compares the new safe rect with the stored one and
 * shifts overlay paddings and margins by the difference.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * One listener serves two activities: kind 0 handles MainActivity, any other kind
 * NativePlaybackActivity.
 */
public final class SafeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final Activity activity;

    public SafeInsetsListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Any form other than "tablet", including null, takes the dp-to-page path.
                boolean tablet = "tablet".equals(mainActivity.form);
                int systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
                int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
                int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
                int systemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
                int sdk = Build.VERSION.SDK_INT;
                // Height of the on-screen keyboard, split off from the bottom inset
                int keyboard = 0;
                // From API 30 the IME inset is read directly. When a keyboard is up, bottom
                // becomes the system-bar inset alone.
                if (sdk >= 30) {
                    int imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
                    if (imeBottom > 0) {
                        keyboard = imeBottom;
                        systemWindowInsetBottom = windowInsets.getInsets(WindowInsets.Type.systemBars()).bottom;
                    }
                } else if (systemWindowInsetBottom > windowInsets.getStableInsetBottom()) {
                    int stableInsetBottom = windowInsets.getStableInsetBottom();
                    keyboard = systemWindowInsetBottom;
                    systemWindowInsetBottom = stableInsetBottom;
                }
                int left = systemWindowInsetLeft;
                int top = systemWindowInsetTop;
                int right = systemWindowInsetRight;
                int bottom = systemWindowInsetBottom;
                // Each side keeps the larger of the bar inset and the cutout's safe inset.
                if (sdk >= 28 && windowInsets.getDisplayCutout() != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    left = Math.max(left, displayCutout.getSafeInsetLeft());
                    top = Math.max(top, displayCutout.getSafeInsetTop());
                    right = Math.max(right, displayCutout.getSafeInsetRight());
                    bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
                }
                if (tablet) {
                    // On a tablet the bottom padding covers whichever is taller, the keyboard or
                    // the bars.
                    view.setPadding(left, top, right, Math.max(bottom, keyboard));
                } else {
                    view.setPadding(0, 0, 0, 0);
                }
                float density = mainActivity.getResources().getDisplayMetrics().density;
                // Pixels are converted to dp. Example: 72 px at density 3 gives 24. A tablet
                // reports zeros because its view is already padded.
                mainActivity.safeTop = tablet ? 0 : Math.round(top / density);
                mainActivity.safeBottom = tablet ? 0 : Math.round(bottom / density);
                mainActivity.safeLeft = tablet ? 0 : Math.round(left / density);
                mainActivity.safeRight = tablet ? 0 : Math.round(right / density);
                mainActivity.safeKeyboard = tablet ? 0 : Math.round(keyboard / density);
                Bridge bridge = mainActivity.bridge;
                if (bridge != null) {
                    // Pushes the updated values to the page whenever the bridge exists, including
                    // on a tablet, where they are all zero.
                    bridge.emit(mainActivity.insets(), "insets");
                }
                return windowInsets;
            default:
                NativePlaybackActivity nativePlaybackActivity = (NativePlaybackActivity) this.activity;
                nativePlaybackActivity.getClass();
                Rect safe = KeptFile.safe(nativePlaybackActivity, windowInsets);
                // Only left, top and right are compared, so a change to the bottom alone leaves
                // every view as it was.
                int dLeft = safe.left - nativePlaybackActivity.insets.left;
                int dTop = safe.top - nativePlaybackActivity.insets.top;
                int dRight = safe.right - nativePlaybackActivity.insets.right;
                if (dLeft != 0 || dTop != 0 || dRight != 0) {
                    nativePlaybackActivity.insets.set(safe);
                    // Adding the delta, rather than setting a value, keeps each view's own base
                    // padding. Example: going from 0 to 40 on the left adds 40 to each.
                    View[] padded = {nativePlaybackActivity.osdTop, nativePlaybackActivity.osdBottom, nativePlaybackActivity.loaderContent, nativePlaybackActivity.errorBox};
                    for (int index = 0; index < 4; index++) {
                        View child = padded[index];
                        // The bottom bar does not take the top inset
                        int topShift = child == nativePlaybackActivity.osdBottom ? 0 : dTop;
                        child.setPadding(child.getPaddingLeft() + dLeft, child.getPaddingTop() + topShift, child.getPaddingRight() + dRight, child.getPaddingBottom());
                    }
                    // Only the right margin follows the inset, by the same delta.
                    for (View margined : new View[]{nativePlaybackActivity.upNext, nativePlaybackActivity.skip}) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) margined.getLayoutParams();
                        layoutParams.rightMargin += dRight;
                        margined.setLayoutParams(layoutParams);
                    }
                    SidePanel sidePanel = nativePlaybackActivity.panel;
                    View panelView = sidePanel.panel;
                    // Unlike the views above, the panel's right padding is set outright to 24 dp
                    // plus the safe right inset.
                    panelView.setPadding(panelView.getPaddingLeft(), panelView.getPaddingTop(), sidePanel.dp(24.0f) + safe.right, panelView.getPaddingBottom());
                    PlayerTouch playerTouch = nativePlaybackActivity.touch;
                    View lockBadge = playerTouch.lockBadge;
                    FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) lockBadge.getLayoutParams();
                    // The lock badge's top margin is likewise reset to 28 dp plus the safe top
                    // inset.
                    badgeParams.topMargin = Ui.dp(playerTouch.activity, 28.0f) + safe.top;
                    lockBadge.setLayoutParams(badgeParams);
                }
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
        }
    }
}
