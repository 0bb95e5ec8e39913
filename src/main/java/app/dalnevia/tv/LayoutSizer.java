package app.dalnevia.tv;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resizes the legal dialog to the anchor's visible display frame. Does nothing unless
 * dialog.isShowing() and !host.isFinishing(), or when the visible size is not positive; otherwise
 * sets the scroll view's height and the dialog window's width, each only when it changed.
 */
final class LayoutSizer implements Runnable {
    private final AlertDialog dialogRef;
    private final MainActivity host;
    private final View anchor;
    private final float density;
    private final View header;
    private final android.widget.ScrollView scroll;

    /** dialogRef = the legal dialog, sized against anchor, density, header and scroll. */
    LayoutSizer(AlertDialog dialogRef, MainActivity host, View anchor, float density, View header, android.widget.ScrollView scroll) {
        this.dialogRef = dialogRef; this.host = host; this.anchor = anchor; this.density = density;
        this.header = header; this.scroll = scroll;
    }

    @Override public void run() {
        android.app.AlertDialog dialog = dialogRef;
        // This may run from a post or a layout change after the dialog closed or the activity
        // began finishing.
        if (!dialog.isShowing() || host.isFinishing()) return;
        Rect vis = new Rect(); anchor.getWindowVisibleDisplayFrame(vis);
        // The smaller of the anchor size and the visible frame; either can be 0 before the first
        // layout, hence the guard below.
        int visW = Math.min(anchor.getWidth(), vis.width());
        int visH = Math.min(anchor.getHeight(), vis.height());
        if (visW <= 0 || visH <= 0) return;
        int margin = Math.round(24 * density);
        // Dialog width at most 760dp; scroll viewport at most 55% of the visible height.
        int dialogW = Math.min(Math.round(760 * density), Math.max(1, visW - margin));
        // Space taken around the ScrollView; a 160dp estimate when it can't be measured yet.
        int chromeH = header.getHeight() - scroll.getHeight();
        if (chromeH <= 0) chromeH = Math.round(160 * density);
        // Example: visH 1080, chromeH 320, margin 48 gives min(594, 712) = 594. The floor of 1
        // keeps the height positive.
        int scrollH = Math.max(1, Math.min(Math.round(visH * 0.55f), visH - chromeH - margin));
        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
        // Set only on change: setLayoutParams triggers a new layout, which would call this again
        // through the layout listener without end.
        if (lp.height != scrollH) { lp.height = scrollH; scroll.setLayoutParams(lp); }
        if (dialog.getWindow().getAttributes().width != dialogW)
            dialog.getWindow().setLayout(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
