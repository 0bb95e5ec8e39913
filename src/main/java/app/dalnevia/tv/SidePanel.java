/*
 * A right-edge drawer that overlays the player: a full-size gradient scrim sits behind a
 * fixed-width column holding a header and a scrolling list. Callers reset it with begin(), then
 * append rows with option() and headings with section(). close() animates the panel away and runs
 * the one-shot onClose action. place() and restore() capture and reapply the focused row index and
 * scroll offset. PanelScroll keeps focused rows clear of the list's fading edges.
 */
package app.dalnevia.tv;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Right-edge drawer over the player: a header (kicker, title, sub-line) above
    a scrolling list of option rows and section headings. */
public final class SidePanel extends FrameLayout {
    /**
     * Both close() and the scrim's click listener do nothing while this is false; close() sets it
     * false before animating.
     */
    public boolean open;
    // Run once by close(), then cleared.
    public Runnable onClose;
    public int width; // slide distance used by close()
    public final boolean touch;
    public final View scrim;
    public final LinearLayout panel, header, list;
    public final TextView kicker, title, sub;
    public final PanelScroll scroll;
    public ValueAnimator resize;
    /** The sheets the player's pills open: each is the player action of that id. */
    public static final int SHEET_AUDIO = 23, SHEET_SUBTITLES = 24, SHEET_STREAMS = 13, SHEET_EPISODES = 26, SHEET_MENU = 6;

    public SidePanel(NativePlaybackActivity act, boolean touchDevice) {
        super(act);
        touch = touchDevice;
        setVisibility(GONE);
        // Tapping the scrim closes the panel.
        scrim = new View(act);
        // RIGHT_LEFT puts the darkest colour at the right edge behind the panel and fades to
        // transparent toward the left.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] { 0xE6000000, 0x99000000, 0 }));
        addView(scrim, new LayoutParams(-1, -1));
        scrim.setOnClickListener(v -> { if (open) close(); });

        int pad = dp(24);
        panel = Ui.column(act);
        panel.setBackgroundColor(0xF00E121F);
        panel.setPadding(pad, dp(34), pad, dp(20));
        // The panel is a fixed 380dp wide, full height and pinned to the end edge, so the scrim
        // stays visible to its left.
        addView(panel, new LayoutParams(dp(380), -1, Gravity.END));

        header = Ui.column(act);
        kicker = Ui.line(act, "", 11, Ui.semibold, 0x7AE2E8F6);
        kicker.setLetterSpacing(0.16f);
        kicker.setAllCaps(true);
        title = Ui.text(act, "", 21, Ui.display, 0xFFF4F6FB);
        title.setMaxLines(2);
        title.setPadding(0, dp(8), 0, 0);
        sub = Ui.text(act, "", 12.5f, Ui.regular, 0x7AE2E8F6);
        sub.setPadding(0, dp(6), 0, 0);
        header.addView(kicker);
        header.addView(title);
        header.addView(sub);
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        scroll = new PanelScroll(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFadingEdgeLength(dp(24));
        scroll.setVerticalFadingEdgeEnabled(true);
        list = Ui.column(act);
        list.setPadding(0, dp(18), 0, dp(24));
        scroll.addView(list, new LayoutParams(-1, -2));
        // A zero height with weight 1 makes the scroll fill whatever height the header leaves; the
        // list inside it wraps its content.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Colours a row for its focus state; on marks the selected option. */
    public static void styleRow(LinearLayout row, Drawable background, boolean focused, TextView title, TextView sub, IconDrawable mark, Boolean on) {
        row.setBackground(background);
        // Focus wins over selection: a focused row gets dark text on its light background, a
        // selected unfocused row gets bright text and any other row is dimmed.
        title.setTextColor(focused ? 0xFF070A12 : Boolean.TRUE.equals(on) ? 0xFFF4F6FB : 0xB8E2E8F6);
        if (sub != null) sub.setTextColor(focused ? 0xA6070A12 : 0x7AE2E8F6);
        mark.tint(focused ? 0xFF070A12 : 0xFF3CE6D3);
    }

    /** Resets the panel: sets the header, drops the rows and any extra header
        views, and clears the close action. */
    public void begin(String kickerText, String titleText, String subText) {
        kicker.setText(kickerText == null ? "" : kickerText);
        kicker.setVisibility(kickerText == null || kickerText.isEmpty() ? GONE : VISIBLE);
        title.setText(titleText);
        sub.setText(subText == null ? "" : subText);
        sub.setVisibility(subText == null || subText.isEmpty() ? GONE : VISIBLE);
        list.removeAllViews();
        while (header.getChildCount() > 3) header.removeViewAt(3);
        // This keeps a previous sheet's close action from firing when the next sheet closes.
        onClose = null;
    }

    /** Opens one of the SHEET_ sheets for the player that owns this panel. */
    public void show(int sheet) {
        new PlayerCommand((NativePlaybackActivity) getContext(), sheet).run();
    }

    public void close() {
        if (!open) return;
        open = false;
        // Below 48 Hz the panel only nudges 28dp while fading out in 140ms, instead of sliding its
        // full width.
        boolean slowDisplay = lowRate();
        if (slowDisplay) {
            panel.animate().translationX(dp(28)).alpha(0f)
                    .setDuration(140L).start();
        } else {
            panel.animate().translationX(width)
                    .setDuration(200L).start();
        }
        // The view goes GONE only when this 200ms scrim fade ends, which is no sooner than the
        // panel animation in either branch.
        scrim.animate().alpha(0f)
                .setDuration(200L)
                .withEndAction(() -> setVisibility(GONE)).start();
        // The action is cleared before it runs, so it fires once, and if it sets a new onClose
        // that one is not wiped.
        Runnable after = onClose;
        onClose = null;
        if (after != null) after.run();
    }

    /** Displays under 48 Hz get the shorter fade-out close. */
    public boolean lowRate() {
        Display d = getDisplay();
        return d != null && d.getRefreshRate() < 48f;
    }

    /** Index of the list row holding focus (-1 if none) and the scroll offset,
        for restore(). */
    public int[] place() {
        View focused = list.findFocus();
        // Focus may sit on a descendant of a row, so this walks up to the direct child of list,
        // whose index is what restore() needs.
        while (focused != null && focused.getParent() != list)
            focused = focused.getParent() instanceof View ? (View) focused.getParent() : null;
        return new int[] { focused == null ? -1 : list.indexOfChild(focused), scroll.getScrollY() };
    }

    public void restore(int[] where) {
        // An out-of-range index or a non-focusable child such as a section heading leaves focus
        // and scroll untouched.
        if (where[0] < 0 || where[0] >= list.getChildCount()
                || !list.getChildAt(where[0]).isFocusable()) return;
        list.getChildAt(where[0]).requestFocus();
        // requestFocus() can trigger its own scroll. Applying the saved offset just before the
        // next draw overrides that, and the listener removes itself so it runs once.
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                scroll.scrollTo(0, where[1]);
                return true;
            }
        });
    }

    /** Scrolls a focused row clear of the fading edges, snapping to either end
        when the row sits near the top or bottom of the list. */
    public static final class PanelScroll extends ScrollView {
        public PanelScroll(android.content.Context c) { super(c); }

        @Override
        public int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
            if (getChildCount() == 0) return 0;
            View child = getChildAt(0);
            int curY = getScrollY(), fade = getVerticalFadingEdgeLength();
            // maxY is clamped to 0 when the content is shorter than the viewport, so short lists
            // never scroll.
            int maxY = Math.max(0, child.getBottom() - getHeight());
            // Example: child bottom 1000, height 600, fade 60 gives maxY 400. A rect ending at 940
            // or lower snaps to the end by returning 400 minus curY.
            if (r.bottom >= child.getBottom() - fade) return maxY - curY;
            // A rect within one fade length of the top snaps back to scroll 0.
            if (r.top <= child.getTop() + fade) return -curY;
            // top and bottom bound the band that lies clear of both fading edges.
            int top = curY + fade, bottom = curY + getHeight() - fade;
            if (r.bottom > bottom && r.top > top)
                return Math.min(Math.min(r.bottom - bottom, r.top - top), maxY - curY);
            // A rect above the band scrolls up just enough, but never past 0.
            if (r.top < top) return Math.max(r.top - top, -curY);
            return 0;
        }
    }

    // ── builders ──

    /** Adds a focusable row with a title, an optional sub-line and, when on is
        non-null, a tick shown for true. Returns the row. */
    public LinearLayout option(String title, String sub, Boolean on, Runnable onClick) {
        LinearLayout row = Ui.row(getContext(), 16);
        row.setPadding(dp(14), dp(9), dp(12), dp(9));
        row.setMinimumHeight(dp(50));
        ViewGroup words = Ui.column(getContext());
        TextView rowTitle = Ui.line(getContext(), title, 15, Ui.medium,
                Boolean.TRUE.equals(on) ? 0xFFF4F6FB : 0xB8E2E8F6);
        words.addView(rowTitle);
        TextView rowSub = null;
        if (sub != null && !sub.isEmpty()) {
            rowSub = Ui.line(getContext(), sub, 12, Ui.regular, 0x7AE2E8F6);
            rowSub.setPadding(0, dp(3), 0, 0);
            words.addView(rowSub);
        }
        row.addView(words, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        IconDrawable mark = new IconDrawable(10, 0xFF3CE6D3);
        ImageView tick = new ImageView(getContext());
        tick.setImageDrawable(mark);
        // The tick is hidden with INVISIBLE, not GONE, so rows marked false keep the same space
        // and alignment as the marked row.
        tick.setVisibility(Boolean.TRUE.equals(on) ? VISIBLE : INVISIBLE);
        // A null on means the row carries no tick slot at all.
        if (on != null) row.addView(tick, new LinearLayout.LayoutParams(dp(22), dp(22)));
        android.graphics.drawable.GradientDrawable focused = Ui.round(dp(11), 0xFFF4F6FB),
                idle = Ui.round(dp(11), Color.TRANSPARENT);
        // rowSub is reassigned above, so the lambda needs this final copy.
        TextView fSub = rowSub;
        styleRow(row, idle, false, rowTitle, rowSub, mark, on);
        row.setFocusable(true);
        // The tag holds the row's on value, null for rows without a tick.
        row.setTag(on);
        row.setOnFocusChangeListener((v, hasFocus) ->
                styleRow(row, hasFocus ? focused : idle, hasFocus, rowTitle, fSub, mark, on));
        row.setOnClickListener(v -> onClick.run());
        if (touch) app.dalnevia.tv.KeptFile.pressable(row, dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(4);
        list.addView(row, lp);
        return row;
    }

    /**
     * Headings are not focusable, so restore() ignores their indices.
     */
    public void section(String label) {
        TextView heading = Ui.line(getContext(), label, 11, Ui.semibold, 0x7AE2E8F6);
        heading.setLetterSpacing(0.16f);
        heading.setAllCaps(true);
        heading.setPadding(dp(14), dp(18), 0, dp(8));
        list.addView(heading);
    }

    public int dp(float v) { return Ui.dp(getContext(), v); }
}
