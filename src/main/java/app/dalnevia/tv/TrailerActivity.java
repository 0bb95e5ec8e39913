/*
 * Plays a trailer full screen. onCreate builds the views in code, sets up ExoPlayer and starts the
 * HLS url, falling back once to the mp4 url on error; if the trailer still fails, it leaves a
 * message in said and closes. An overlay with the title, timeline and time fades in on any key or
 * control and fades out 3.5 s later if the trailer is playing, while a kind-0 PlaybackTicker
 * refreshes the clock every half second. Remote keys, and on touch devices round buttons and
 * gestures, drive play, pause and 10-second seeks. Ending, Back, the close button or leaving the
 * screen finish the activity, and onDestroy clears the handler and releases the player.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Collections;

/** Plays a trailer full screen, from the HLS or mp4 url in the intent. */
public final class TrailerActivity extends Activity {
    /** A message for the page that opened this, set when the trailer couldn't
     *  be played. */
    public static volatile String said;

    /**
     * Runs the clock and the hide timer on the main thread; onDestroy removes all of its
     * callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate and set to null in onDestroy; the clock and hide runnables check for
     * null before using it.
     */
    public ExoPlayer player;
    /**
     * The scrim holding the title and controls; it fades in and out as a whole.
     */
    public FrameLayout overlay;
    public TimelineView timeline;
    public TextView time;
    public ProgressBar spinner;

    /**
     * True for every mode except tv; it chooses buttons, gestures and immersive mode instead of
     * remote key hints.
     */
    public boolean touchUi;
    public UprightHold upright;
    /**
     * Starts true only in phone mode; the rotate button flips it.
     */
    public boolean sideways;
    /**
     * Shows glyph 2 while the player will play and glyph 1 otherwise, kept in step by the listener
     * set up in onCreate.
     */
    public IconDrawable playIcon;

    /** Set once the mp4 has been tried, so it is tried only once. */
    public boolean triedMp4;

    /**
     * A null or empty url closes the page instead of leaving an idle player. HLS urls get the m3u8
     * mime type; other urls get none, so the player detects the format itself.
     */
    public final void load(String src, boolean hls) {
        if (src == null || src.isEmpty()) {
            finish();
            return;
        }

        player.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(src))
                .setMimeType(hls ? MimeTypes.APPLICATION_M3U8 : null).build());
        // Also used for the mp4 fallback, where it replaces the failed item and starts again.
        player.prepare();
        player.play();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);

        // Keep the screen on while the trailer plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The mode picks the layout: every mode but tv gets the touch layout, and phone mode
        // starts in landscape.
        String mode = Recs.of(this);
        touchUi = !"tv".equals(mode);
        sideways = "phone".equals(mode);
        // Only requests an orientation, so it can run before the views exist.
        applyTurn();
        if (touchUi) getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
        if (touchUi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams win = getWindow().getAttributes();
            // Lets the picture reach under the display cutout on Android 9 and later; the insets
            // listener below keeps the controls clear of it.
            win.layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(win);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The frame's aspect ratio is set once the video size is known, so the picture is
        // letterboxed inside the black root.
        AspectRatioFrameLayout frame = new AspectRatioFrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Visible only while the player is buffering, as set by the state listener.
        spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFF4F6FB));
        root.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this, 44),
                Ui.dp(this, 44), Gravity.CENTER));

        // Dark gradients top and bottom keep the text readable over the picture.
        FrameLayout scrim = new FrameLayout(this);

        View top = new View(this);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xCC000000, 0x00000000}));
        scrim.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 200), Gravity.TOP));

        View bottom = new View(this);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xD9000000, 0x00000000}));
        scrim.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 220), Gravity.BOTTOM));

        // Holds the title and the controls; on touch devices it is padded in by
        // the safe area.
        FrameLayout block = new FrameLayout(this);
        scrim.addView(block, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ViewGroup head = Ui.column(this);
        head.addView(Ui.text(this, "TRAILER", 11, Ui.bold, 0xFF3CE6D3));
        head.addView(Ui.text(this, getIntent().getStringExtra("title"),
                touchUi ? 22 : 30, Ui.displayBold, 0xFFF4F6FB));
        // The trailer's own name, unless it is just "Trailer".
        String clip = getIntent().getStringExtra("name");
        if (clip != null && !clip.isEmpty() && !clip.equalsIgnoreCase("Trailer"))
            head.addView(Ui.text(this, clip, 15, Ui.medium, 0xB8E2E8F6));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        // Margins for the remote layout. The touch layout overrides them; its 84 dp sides clear
        // the 48 dp round buttons placed 24 dp in from each edge.
        hp.leftMargin = Ui.dp(this, 64);
        hp.topMargin = Ui.dp(this, 48);
        if (touchUi) {
            hp.leftMargin  = Ui.dp(this, 84);
            hp.rightMargin = Ui.dp(this, 84);
            hp.topMargin   = Ui.dp(this, 20);
        }
        block.addView(head, hp);

        ViewGroup foot = Ui.column(this);
        timeline = new TimelineView(this);
        // The timeline never takes focus; the remote seeks with its keys.
        timeline.setFocusable(false);
        // 44 dp on touch devices, where the timeline takes scrub gestures, and 28 dp otherwise.
        foot.addView(timeline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, touchUi ? 44 : 28)));

        ViewGroup state = Ui.row(this, Gravity.CENTER_VERTICAL);
        time = Ui.text(this, "", 14, Ui.medium, 0xB8E2E8F6);
        // A weight of 1 lets the time take whatever width the key hints leave.
        state.addView(time, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Key hints for the remote; touch devices get buttons instead.
        if (!touchUi) state.addView(
                Ui.text(this, "OK  Pause     \u25c0 \u25b6  10 s     BACK  Close", 13, Ui.medium, 0x7AE2E8F6));
        foot.addView(state);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Margins for the remote layout; the touch layout narrows them below.
        fp.leftMargin  = Ui.dp(this, 64);
        fp.rightMargin = Ui.dp(this, 64);
        fp.bottomMargin = Ui.dp(this, 40);
        if (touchUi) {
            fp.leftMargin  = Ui.dp(this, 28);
            fp.rightMargin = Ui.dp(this, 28);
            fp.bottomMargin = Ui.dp(this, 14);
        }
        block.addView(foot, fp);

        if (touchUi) {
            // Close, top left.
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Ui.dp(this, 48),
                    Ui.dp(this, 48), Gravity.TOP | Gravity.START);
            cp.leftMargin = Ui.dp(this, 24);
            cp.topMargin = Ui.dp(this, 20);
            // Closing goes through finish, just like Back and the end of the trailer.
            ImageView close = circle(new IconDrawable(14, 0xFFF4F6FB),
                    "Close", () -> finish());
            block.addView(close, cp);

            // Rotate, top right: switches between sideways and upright.
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                    Ui.dp(this, 48), Ui.dp(this, 48), Gravity.TOP | Gravity.END);
            tp.rightMargin = Ui.dp(this, 24);
            tp.topMargin = Ui.dp(this, 20);
            ImageView turn = circle(new IconDrawable(17, 0xFFF4F6FB),
                    "Rotate the screen", new Runnable() { public void run() {
                // The new choice is the opposite of the current orientation: in landscape,
                // sideways becomes false and the hold is asked to keep the screen upright.
                sideways = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
                // Created on the first tap and given applyTurn to call back.
                if (upright == null) upright = new UprightHold(TrailerActivity.this,
                        new Runnable() { public void run() { applyTurn(); } });
                upright.hold(!sideways);
                applyTurn();
                showOverlay();
            } });
            block.addView(turn, tp);

            // Back, play or pause, and forward, in the middle.
            ViewGroup transport = Ui.row(this, Gravity.CENTER_VERTICAL);
            // Both seek glyphs carry a 10 label to match the 10,000 ms seeks, and are redrawn
            // after the label is set.
            IconDrawable bk = new IconDrawable(3, 0xFFF4F6FB);   bk.label = "10"; bk.invalidateSelf();
            IconDrawable fw = new IconDrawable(4, 0xFFF4F6FB);   fw.label = "10"; fw.invalidateSelf();
            playIcon = new IconDrawable(2, 0xFFF4F6FB);
            transport.addView(circle(bk, "Back 10 seconds", () -> seek(-10000)),
                    new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
            LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(
                    Ui.dp(this, 72), Ui.dp(this, 72));
            // 36 dp on each side spaces play or pause away from the seek buttons.
            ppp.leftMargin = ppp.rightMargin = Ui.dp(this, 36);
            transport.addView(circle(playIcon, "Play or pause", () -> {
                // Toggles by play-when-ready rather than isPlaying, so a press while buffering
                // pauses instead of asking to play again.
                if (player.getPlayWhenReady()) player.pause(); else player.play();
                showOverlay();
            }), ppp);
            transport.addView(circle(fw, "Forward 10 seconds", () -> seek(10000)),
                    new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
            block.addView(transport, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // Keep the controls clear of the notch and the system bars.
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                // The left, top and right insets pad the block; the bottom inset is not applied.
                Rect s = KeptFile.safe(this, ins);
                block.setPadding(s.left, s.top, s.right, 0);
                return ins;
            });
        }

        // Both the show and hide fades act on this view.
        overlay = scrim;
        root.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The bandwidth estimate starts at 20 Mbps on every network type.
        player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this) {
        }).setBandwidthMeter(new DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(20_000_000L).build()).build();
        // The display's frame rate is left alone for the trailer.
        player.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);
        // Passing true lets the player handle audio focus.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                spinner.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // Reaching the end closes the page.
                if (state == Player.STATE_ENDED) finish();
            }

            @Override public void onPlayerError(PlaybackException e) {
                // The mp4 is tried once before giving up.
                String mp4 = getIntent().getStringExtra("mp4");
                if (!triedMp4 && mp4 != null && !mp4.isEmpty()) {
                    // Set before the reload, so an error on the mp4 as well goes on to report the
                    // failure.
                    triedMp4 = true;
                    load(mp4, false);
                    return;
                }
                Telemetry.count("trailer.failed");
                // Records the failure and its error code name.
                Telemetry.failure("trailer", e.getErrorCodeName(), null, null, Collections.emptyMap());
                // Left for the page that opened the trailer before this one closes.
                said = "The trailer couldn\u2019t be played. Try again later.";
                finish();
            }

            @Override public void onVideoSizeChanged(VideoSize video) {
                // Width is scaled by the pixel aspect ratio: 1440×1080 with 4:3 pixels gives 1440
                // × 1.333 / 1080 ≈ 1.78.
                if (video.width > 0 && video.height > 0)
                    frame.setAspectRatio((float) (video.width * video.pixelWidthHeightRatio) / video.height);
            }
        });

        // HLS first; without it, the mp4.
        String hls = getIntent().getStringExtra("hls");
        // With no HLS url, triedMp4 is set first so an error on the mp4 is final; if the mp4 url
        // is missing too, load closes the page.
        if (hls != null && !hls.isEmpty()) load(hls, true); else { triedMp4 = true; load(getIntent().getStringExtra("mp4"), false); }
        showOverlay();
        // Starts the clock, which keeps reposting until player is null.
        handler.post(tick);

        if (touchUi) {
            // The timeline hands its touches to the same gesture handler that watches the root.
            SyncState sync = new SyncState((Object) this);
            PlayerTouch gestures = new PlayerTouch(this, root, sync);
            timeline.setOnTouchListener(new PlayerTouchScrubListener(gestures));

            // The play button shows whether the player will play.
            player.addListener(new Player.Listener() {
                @Override public void onPlayWhenReadyChanged(boolean playing, int reason) {
                    // Follows play-when-ready, so the icon changes on request even before playback
                    // actually starts or stops.
                    int want = playing ? 2 : 1;
                    if (playIcon.glyph != want) { playIcon.glyph = want; playIcon.invalidateSelf(); }
                }
            });
        }
    }

    /**
     * onDestroy then releases the player.
     */
    @Override public final void onStop() {
        super.onStop();
        // Leaving the screen ends the trailer.
        finish();
    }

    /** Asks for the orientation that suits the device and the viewer's choice. */
    public final void applyTurn() {
        // The remote layout always asks for fixed landscape. The touch layout asks for sensor
        // landscape when sideways, portrait while the upright hold is held, and otherwise follows
        // the user's rotation setting.
        setRequestedOrientation(!touchUi ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : sideways ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                           : upright != null && upright.held ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                                             : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /** A round glyph button. */
    public final ImageView circle(IconDrawable icon, String what, final Runnable onClick) {
        // The 14 dp padding on each side insets the glyph: a 48 dp button shows a 20 dp glyph and
        // a 72 dp button a 44 dp one.
        ImageView b = new ImageView(this);
        b.setImageDrawable(icon); b.setContentDescription(what);
        b.setPadding(Ui.dp(this, 14), Ui.dp(this, 14),
                     Ui.dp(this, 14), Ui.dp(this, 14));
        b.setBackground(Ui.round(Ui.dp(this, 40), 0x66000000));
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onClick.run(); } });
        KeptFile.pressable(b, Ui.dp(this, 40));
        return b;
    }

    @Override public final void onDestroy() {
        // Callbacks are cleared before the release, so neither the clock nor the hide timer
        // reaches the player afterwards.
        handler.removeCallbacksAndMessages(null);
        if (upright != null) upright.disable();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent ev) {
        int key = ev.getKeyCode();
        // Key-up events pass on, except Back's, which is consumed because Back already finished
        // the page on its down event.
        if (ev.getAction() != KeyEvent.ACTION_DOWN) return key == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(ev);

        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                finish(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Repeats from a held key only show the overlay, so holding OK does not flip
                // between play and pause.
                if (ev.getRepeatCount() == 0) {
                    if (player.getPlayWhenReady()) player.pause(); else player.play();
                }
                showOverlay(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // Left and right seek by 10 s, and keep seeking on each repeat while held.
            case KeyEvent.KEYCODE_MEDIA_REWIND:    seek(-10000); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seek(10000); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:  player.play();  showOverlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: player.pause(); showOverlay(); return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_DPAD_UP:
            // Up, down and info only show the overlay.
            case KeyEvent.KEYCODE_DPAD_DOWN: showOverlay(); return true;
        }
        // Any other key, such as volume, goes to the default handling.
        return super.dispatchKeyEvent(ev);
    }

    public final void seek(long delta) {
        long length = player.getDuration();
        // Clamped to 0 at the start and, once the length is known, to 500 ms before the end: at
        // 1:58 of a 2:00 trailer, +10 s lands at 1:59.5 instead of ending the trailer.
        long seek = Math.max(0, player.getCurrentPosition() + delta);
        if (length > 0) seek = Math.min(length - 500, seek);
        player.seekTo(seek);
        showOverlay();
    }

    /** The position being scrubbed to, or -1 when no scrub is in progress; the
     *  clock does not move the timeline during a scrub. */
    public long scrubTo = -1;

    /**
     * Each call restarts the 3.5 s hide timer; removing the pending hide first leaves only one
     * timer queued.
     */
    public final void showOverlay() {
        Ui.fade(overlay, true, 180);
        if (player != null) updateTime();
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 3500);
    }

    public final Runnable hide = new Runnable() {
        // The overlay hides only while playing, so it stays up when paused or buffering until a
        // later showOverlay restarts the timer.
        @Override public void run() { if (player != null && player.isPlaying()) Ui.fade(overlay, false, 300); }
    };

    // Refreshes the clock while the overlay shows.
    public final PlaybackTicker tick = new PlaybackTicker(this, 0);

    public final void updateTime() {
        // Until the duration is known, length is 0 and nothing is updated; during a scrub the
        // timeline is also left to the scrubber.
        long length = Math.max(0, player.getDuration());
        long at = player.getCurrentPosition();
        if (length > 0 && scrubTo < 0) {
            timeline.set(at, player.getBufferedPosition(), length);
            time.setText(TimelineView.clock(at) + "  /  " + TimelineView.clock(length));
        }
    }

    /**
     * Full screen with hidden navigation and sticky immersive mode, laid out as if the bars were
     * absent.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    @Override public final void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Reapplied whenever the window regains focus on touch devices.
        if (focus && touchUi) getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
    }
}
