package app.dalnevia.tv;

import android.app.Activity;
import android.app.Notification;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {

    public static  String join(String sep, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped, so join(" · ", "2019", "", "2h 5m") gives "2019 ·
            // 2h 5m".
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(sep);
            out.append(part);
        }
        return out.toString();
    }

    public static  String longDate(String iso) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
            return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(d);
        } catch (Exception e) {
            // On any parse failure, including null input, the text is returned unchanged, so
            // "2021-03-07" gives "March 7, 2021" but "soon" stays "soon".
            return iso;
        }
    }

    public static  String origin(SourceEngine.Source s) {
        if (s == null || s.provider == null) return null;
        String p = s.provider;
        if (p.equals("Torrentio")) return "torrentio";
        if (p.equals("EZTV")) return "eztv";
        if (p.startsWith("Your ")) return "library";

        ReentrantLock gate = SourceEngine.RD_GATE;
        // An empty provider never matches an addon label, so it falls through to "index".
        if (!p.isEmpty()) {
            boolean[] debrid = {false, true};
            for (boolean d : debrid) {
                ArrayList<SourceEngine.Addon> list = SourceEngine.addons(d);
                for (SourceEngine.Addon a : list) {
                    if (a.label.equals(p)) return "addon";
                }
            }
        }
        return "index";
    }

    public static  String runtime(int m) {
        if (m <= 0) return "";
        // For example, 125 gives "2h 5m" and 60 gives "1h 0m".
        return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
    }

    public static  String seasonName(int number) {
        return number == 0 ? "Specials" : "Season " + number;
    }

    /** Signed offset such as {@code +120 ms} or {@code −1.5 s}; "None" at zero. */
    public static  String offsetLabel(int ms, boolean subtitles) {
        int a = Math.abs(ms);
        String magnitude = subtitles
                ? (a % 1000 == 0 ? Integer.toString(a / 1000) : java.lang.Double.toString(a / 1000.0)) + " s"
                : a + " ms";

        // The minus is U+2212 rather than an ASCII hyphen, and it is exactly one character long;
        // syncDetail strips it with substring(1).
        return ms == 0 ? "None" : (ms < 0 ? "\u2212" : "+") + magnitude;
    }

    public static  String safeMessage(Throwable ex) {
        String text = ex.getMessage();
        // A null or blank message gets the fixed network text. ex itself must not be null.
        if (text == null || text.trim().isEmpty()) {
            return "The connection couldn’t be completed. Check your network and try again.";
        }
        // Bearer tokens are masked first. Addresses are then hidden in full, so a token in a query
        // string goes away with its URL before the key=value pass runs.
        text = text.replaceAll("(?i)Bearer\\s+[^\\s,;]+", "Bearer [hidden]");
        
        text = text.replaceAll("(?i)(?:https?://|magnet:|file://)\\S+", "[address hidden]");
        text = text.replaceAll("(?i)(authorization|access_token|refresh_token|api[_-]?key|token)\\s*[:=]\\s*[^\\s,;]+", "$1=[hidden]");
        // The result is cut to 420 characters plus an ellipsis, so the text can grow to 421
        // characters.
        return text.length() > 420 ? text.substring(0, 420) + "…" : text;
    }

    public static  String syncDetail(int value, boolean subtitles) {
        if (value == 0) return subtitles ? "As in the file" : "In sync";
        // Dropping the first character removes the sign that offsetLabel adds, which is a single
        // character whether it is "+" or the U+2212 minus. For example, audio −120 gives "Sound
        // 120 ms later" with the suffix chosen from the sign of value. Zero never gets here, so
        // the "None" label is never cut.
        return (subtitles ? "Subtitles " : "Sound ") + offsetLabel(value, subtitles).substring(1)
                + (value < 0 ? " earlier" : " later");
    }

    public static  String versionsLine(List<SourceEngine.Source> sources) {
        int found = 0, uhd = 0, instant = 0;
        for (SourceEngine.Source v : sources) {
            if (!v.compatible) continue;
            found++;
            if ("4K".equals(v.quality) || "8K".equals(v.quality)) uhd++;
            if (v.cached) instant++;
        }
        // If sources exist but none is compatible yet, the total is reported as still being
        // checked.
        if (found == 0) return sources.isEmpty() ? ""
                : sources.size() + (sources.size() == 1 ? " source" : " sources") + " found · checking compatibility";
        // For example, 3 compatible with one in 4K and two cached gives "3 sources found · 1 in 4K
        // · 2 ready to stream".
        return found + (found == 1 ? " source" : " sources") + " found"
                + (uhd > 0 ? " · " + uhd + " in 4K" : "")
                + (instant > 0 ? " · " + instant + " ready to stream" : "");
    }

    public static  String videoCodec(String mime) {
        if (mime == null) return "";
        switch (mime) {
            case MimeTypes.VIDEO_H265: return "HEVC";
            // Dolby Vision shows as HEVC.
            case MimeTypes.VIDEO_DOLBY_VISION: return "HEVC";
            case MimeTypes.VIDEO_AV1: return "AV1";
            case MimeTypes.VIDEO_H264: return "H.264";
            case MimeTypes.VIDEO_VP9: return "VP9";
            // Unknown types drop "video/" and are upper-cased, so "video/mp4v-es" gives "MP4V-ES".
            default: return mime.replace("video/", "").toUpperCase(Locale.US);
        }
    }

    /** Frame rate label; the NTSC rates keep their fractions. */
    public static  String fpsLabel(float fps) {
        // The NTSC rates are checked before rounding; otherwise 23.976 would fall through to
        // "%.2f" and show as "23.98".
        if (Math.abs(fps - 23.976f) < 0.01f) return "23.976";
        if (Math.abs(fps - 29.97f) < 0.01f) return "29.97";
        if (Math.abs(fps - 59.94f) < 0.01f) return "59.94";
        // Within 0.01 of a whole number the rate prints as an integer, so 25.0 gives "25".
        // Otherwise it keeps two decimals, so 47.95 gives "47.95".
        return Math.abs(fps - Math.round(fps)) < 0.01f
                ? Integer.toString(Math.round(fps)) : String.format(Locale.US, "%.2f", fps);
    }

    /**
     * A weak reference, so this static field never keeps a destroyed activity in memory. open()
     * also treats a finishing activity as closed.
     */
    public static WeakReference<NativePlaybackActivity> live;

    public static  boolean open() {
        WeakReference<NativePlaybackActivity> ref = live;
        NativePlaybackActivity a = ref == null ? null : ref.get();
        return a != null && !a.isFinishing();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable hideOsd = () -> {
        osdRoot.setVisibility(View.GONE);
        // The cursor is hidden 2 s after the controls.
        handler.postDelayed(cursorHide, 2000);
    };

    public static final int[] AUDIO_DELAYS = {
            -500, -400, -300, -250, -200, -150, -100, -50, 0, 50, 100, 150, 200, 250, 300, 400, 500};

    public final Runnable commitScrub = () -> commitScrub();

    public final AudioFx audioFx = new AudioFx();
    public Future<?> task;

    public PlayerSession media;

    public SubtitleView subtitles;
    public TextView osdTitle;
    public TextView osdSub;

    public TextView loaderOverline;
    public TextView loaderTitle;
    public TextView loaderSub;
    public ImageView loaderLogo;

    public SidePanel panel;
    public boolean halfFolded;

    public UprightHold upright;
    public boolean sideways;

    /**
     * Volatile so that a value set from a panel on the main thread is seen by any other thread
     * that reads it.
     */
    public volatile long audioDelayUs;
    public LinearLayout episodesButton;
    public int generation;
    public ImageLoader images;
    public Library library;
    public ExoPlayer player;
    public CatalogClient prefs;
    public StreamResolver resolver;
    public boolean scrubResume;
    public Session session;
    public TimelineView timeline;
    public boolean touchUi;
    public long scrubTarget = -1L;
    public String heroArt = "";

    public static @Nullable  JSONObject nextEpisode(JSONObject meta, JSONObject current) throws JSONException {
        JSONArray seasons = meta.optJSONArray("seasons");
        if (seasons == null) return null;
        
        ArrayList<JSONObject> order = new ArrayList<>();
        // Specials and regular seasons form separate orders, so the last regular episode never
        // leads into season 0, and the reverse holds too.
        boolean specials = current.optInt("season") == 0;
        for (int s = 0; s < seasons.length(); s++) {
            JSONObject block = seasons.getJSONObject(s);
            if ((block.optInt("number") == 0) != specials) continue;
            JSONArray list = block.getJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) order.add(list.getJSONObject(e));
        }
        // Stops one short of the end because the last episode has no successor. Order follows the
        // JSON arrays as given and is never sorted.
        for (int position = 0; position < order.size() - 1; position++) {
            JSONObject row = order.get(position);
            if (row.optInt("season") != current.optInt("season")
                    || row.optInt("episode") != current.optInt("episode")) continue;
            JSONObject next = order.get(position + 1);
            // An episode with no "aired" flag counts as aired. One marked false gives null rather
            // than being skipped over.
            return next.optBoolean("aired", true) ? next : null;
        }
        return null;
    }

    /** Centres the view, or with a positive roof centres it within the top {@code roof} pixels. */
    public static  void inPicture(View tile, int roof) {
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) tile.getLayoutParams();
        if (roof > 0) {
            box.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // box.height must be a fixed pixel size here. For example, a roof of 600 and a height
            // of 200 give a top margin of 200.
            box.topMargin = (roof - box.height) / 2;
        } else {
            box.gravity = Gravity.CENTER;
            box.topMargin = 0;
        }
        tile.setLayoutParams(box);
    }

    /** Rebuilds the voice boost / stable volume effect; false when the device refused it. */
    public final boolean applyAudioFx() {
        ExoPlayer player = this.player;
        boolean applied = true;
        if (player != null) {
            int sessionId = player.getAudioSessionId();
            boolean voice = prefs.getBoolean("voice_boost", false);
            boolean stable = prefs.getBoolean("stable_volume", false);
            AudioFx fx = this.audioFx;
            // The previous effect is released first, so turning both options off leaves no effect
            // attached and still returns true.
            fx.release();
            if (Build.VERSION.SDK_INT >= 28) {
                // A session id of 0 or less means no audio session yet. Nothing is built then, and
                // the result stays true.
                if (sessionId > 0 && (voice || stable)) {
                    try {
                        AudioEffect effect = AudioFx.build(sessionId, voice, stable);
                        // Stored before setEnabled, so if enabling throws, the release in the
                        // catch frees it.
                        fx.fx = effect;
                        effect.setEnabled(true);
                        fx.voice = voice;
                        fx.stable = stable;
                    } catch (Throwable e) {
                        Log.w("DalneviaPlayer", "audio effect refused: " + e);
                        fx.release();
                        applied = false;
                    }
                }
            }
        }
        return applied;
    }

    public final void applySubtitleStyle() {
        if (subtitles == null) return;
        String style = prefs.getString("subtitle_style", "outline");
        // Any style other than box, outline or shadow gets no background and no edge.
        int background = style.equals("box") ? -1291845632 : 0;
        int edge = style.equals("outline") ? CaptionStyleCompat.EDGE_TYPE_OUTLINE
                : style.equals("shadow") ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW : CaptionStyleCompat.EDGE_TYPE_NONE;
        subtitles.setStyle(new CaptionStyleCompat(-1, background, 0, edge, -436207616, Ui.semibold));
        String size = prefs.getString("subtitle_size", "medium");
        float scale;
        switch (size) {
            case "xlarge": scale = 1.45F; break;
            case "large": scale = 1.2F; break;
            case "small": scale = 0.85F; break;
            default: scale = 1.0F; break;
        }
        // The file's own styles and sizes are ignored so that the chosen style and size always
        // apply.
        subtitles.setApplyEmbeddedStyles(false);
        subtitles.setApplyEmbeddedFontSizes(false);
        // 0.0533 is SubtitleView's default fraction of the view height. "large" gives 1.2 × 0.0533
        // ≈ 0.064.
        subtitles.setFractionalTextSize(scale * 0.0533F);
    }

    public final void applyTurn() {
        int orientation;
        // A half-folded device takes priority over sideways, and sideways takes priority over the
        // upright hold.
        if (halfFolded) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else if (sideways) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            UprightHold hold = this.upright;
            orientation = hold != null && hold.held
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }
        setRequestedOrientation(orientation);
    }

    public final void audioSyncPanel() {
        Telemetry.count("player.menu.audioSync");
        // The delay is kept in microseconds. Only a value that exactly matches an AUDIO_DELAYS
        // entry shows as selected.
        int current = (int) (audioDelayUs / 1000L);
        panel.begin(osdTitle.getText().toString(), "Audio sync",
                "When voices don't match lips. Kept for everything you watch on this device.");
        for (int delay : AUDIO_DELAYS) {
            panel.option(offsetLabel(delay, false), syncDetail(delay, false), delay == current,
                    () -> audioDelayUs = delay * 1000L);
        }
        openPanel();
    }

    public final void bindTitle() {
        JSONObject card = session.card;
        boolean episode = isEpisode();
        String name = episode ? card.optString("show", card.optString("title")) : card.optString("title");
        String code = episode ? "S" + card.optInt("season") + ":E" + card.optInt("episode") : "";
        osdTitle.setText(name);

        String profile = library.profile();
        String id = titleId();
        String words = titleWords();
        // Moves this title to the end of the profile's recent list, which holds eight at most.
        synchronized (Recent.class) {
            if (id != null && words != null && !words.isEmpty()) {
                Iterator rows = Recent.titles.descendingIterator();
                int others = 0;
                while (rows.hasNext()) {
                    JSONObject row = (JSONObject) rows.next();
                    // Walks newest first. Rows with the same id are removed without being counted,
                    // and every other row of this profile after the seventh is removed too. Only
                    // seven others remain, so adding this title keeps the total at eight. Rows of
                    // other profiles are never touched.
                    if (profile.equals(row.optString("profile")) && (id.equals(row.optString("id")) || ++others >= 8)) {
                        rows.remove();
                    }
                }
                Recent.titles.addLast(Recent.of("profile", profile, "id", id, "title", words));
                Recent.dirty = true;
            }
        }

        osdSub.setText(episode ? code + "  ·  " + card.optString("title")
                : join(" · ", card.optString("year"), runtime(card.optInt("runtime"))));

        PlayerSession media = this.media;
        if (media != null) {
            String line = episode ? code.replace(":", " · ") + " · " + card.optString("title") : card.optString("year");
            media.title = name == null ? "" : name;
            media.subtitle = line == null ? "" : line;
            media.lastDuration = -2L;
            media.update();
            if (media.shown) {
                Notification notification = media.notification();
                // Always reuses id 7, so the shown notification is replaced rather than a new one
                // being added.
                media.notifications.notify(7, notification);
            }
        }

        loaderOverline.setText(episode ? code.replace(":", "  ·  ") : "MOVIE");
        loaderTitle.setText(name);
        loaderTitle.setVisibility(View.VISIBLE);
        loaderSub.setText(episode ? card.optString("title")
                : join(" · ", card.optString("year"), runtime(card.optInt("runtime"))));
        // The logo stays invisible until its image loads, so the loader never shows an empty or
        // stale logo.
        loaderLogo.setAlpha(0.0F);
        String logo = card.optString("logo");
        if (!logo.isEmpty()) {
            images.request(loaderLogo, Collections.singletonList(logo), false, () -> loaderLogo.setAlpha(1.0F));
        }
        String art = episode && !card.optString("still").isEmpty()
                ? card.optString("backdrop", card.optString("still")) : card.optString("backdrop");
        // Backdrop first, with the still as the fallback when the backdrop is empty.
        heroArt = art.isEmpty() ? card.optString("still") : art;
        loadHero();
        episodesButton.setVisibility(episode ? View.VISIBLE : View.GONE);
    }

    /** Restarts the countdown that hides the on-screen controls while playing. */
    public final void bumpOsd() {
        handler.removeCallbacks(hideOsd);
        ExoPlayer player = this.player;
        if (player != null && player.isPlaying()) {
            // While paused, the controls stay up because no new countdown is posted.
            handler.postDelayed(hideOsd, 6000L);
        }
    }

    public final LinearLayout button(LinearLayout row, String label, int icon, boolean primary, Runnable action) {
        LinearLayout button = Ui.row(this, Gravity.CENTER);
        button.setPadding(Ui.dp(this, 22.0F), 0, Ui.dp(this, 24.0F), 0);
        button.setFocusable(true);
        IconDrawable glyph;
        if (icon == 0) {
            glyph = null;
        } else {
            glyph = new IconDrawable(icon, -723205);
        }
        if (glyph != null) {
            ImageView image = new ImageView(this);
            image.setImageDrawable(glyph);
            button.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 20.0F), Ui.dp(this, 20.0F)));
        }
        TextView text = Ui.line(this, label, 16.0F, Ui.semibold, -723205);
        if (glyph != null) {
            text.setPadding(Ui.dp(this, 10.0F), 0, 0, 0);
        }
        button.addView(text);
        GradientDrawable focusedBg = Ui.round(Ui.dp(this, 10.0F), -723205);
        GradientDrawable restingBg = Ui.round(Ui.dp(this, 10.0F), primary ? 872415231 : 536870911);
        button.setBackground(restingBg);
        button.setOnFocusChangeListener((v, focused) -> {
            v.setBackground(focused ? focusedBg : restingBg);
            if (glyph != null) glyph.setTint(focused ? -16777216 : -723205);
            text.setTextColor(focused ? -16777216 : -723205);
        });
        button.setOnClickListener(v -> action.run());
        if (touchUi) {
            KeptFile.pressable(button, Ui.dp(this, 10.0F));
        }
        // The tag holds the label view so the caption can be changed later.
        button.setTag(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 50.0F));
        params.rightMargin = Ui.dp(this, 12.0F);
        row.addView(button, params);
        return button;
    }

    public final void cancelScrub() {
        handler.removeCallbacks(commitScrub);
        // The pending commit is dropped even when no scrub is under way.
        if (scrubTarget < 0L) return;
        scrubTarget = -1L;
        timeline.scrub(-1L);
        updateTime();
    }

    /** Invalidates pending work and stops any running source lookup. */
    public final void cancelWork() {
        // Any work that captured the old generation no longer matches it.
        generation++;
        StreamResolver current = this.resolver;
        if (current != null) {
            current.cancelled = true;
            SourceEngine engine = current.engine;
            if (engine != null) {
                engine.cancel();
            }
            this.resolver = null;
        }
        Future<?> pending = this.task;
        if (pending != null) {
            // True interrupts the task if it is already running.
            pending.cancel(true);
            this.task = null;
        }
    }

    /** Small pill; its tag holds the key and the focused, selected and resting backgrounds. */
    public final TextView chip(String label, String key, Runnable action) {
        TextView chip = Ui.line(this, label, 12.0F, Ui.semibold, -1193088778);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui.dp(this, 11.0F), 0, Ui.dp(this, 11.0F), 0);
        chip.setFocusable(true);
        // Order is key, focused, selected, resting, as the doc says. Keep it in step with
        // paintChip.
        chip.setTag(new Object[]{key, Ui.round(Ui.dp(this, 17.0F), -723205), Ui.round(Ui.dp(this, 17.0F), 738197503),
                Ui.round(Ui.dp(this, 17.0F), 318767103)});
        paintChip(chip, false);
        chip.setOnFocusChangeListener((v, focused) -> paintChip(chip, focused));
        chip.setOnClickListener(v -> action.run());
        if (touchUi) {
            KeptFile.pressable(chip, Ui.dp(this, 17.0F));
        }
        return chip;
    }

    public final ImageView circle(LinearLayout row, IconDrawable icon, int size, String description, Runnable action) {
        ImageView circle = new ImageView(this);
        circle.setImageDrawable(icon);
        circle.setContentDescription(description);
        // size is in dp. Circles of 60 dp or more get the larger inset.
        int inset = size >= 60 ? Ui.dp(this, 18.0F) : Ui.dp(this, 14.0F);
        circle.setPadding(inset, inset, inset, inset);
        circle.setFocusable(true);
        float diameter = size;
        GradientDrawable focusedBg = Ui.round(Ui.dp(this, diameter), -723205);
        GradientDrawable restingBg = Ui.round(Ui.dp(this, diameter), 654311423);
        circle.setBackground(restingBg);
        circle.setOnFocusChangeListener((v, focused) -> {
            v.setBackground(focused ? focusedBg : restingBg);
            icon.setTint(focused ? -16777216 : -723205);
        });
        circle.setOnClickListener(v -> {
            // Clicking restarts the hide countdown first, so the controls stay up while the action
            // runs.
            bumpOsd();
            action.run();
        });
        if (touchUi) {
            KeptFile.pressable(circle, Ui.dp(this, diameter));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, diameter), Ui.dp(this, diameter));
        params.rightMargin = Ui.dp(this, 14.0F);
        row.addView(circle, params);
        return circle;
    }

    /** Seeks to the pending scrub position, resuming if playback was running when scrubbing began. */
    public final void commitScrub() {
        // Removed first so that a commit made by hand is not run a second time by the delayed
        // post.
        handler.removeCallbacks(commitScrub);
        long target = this.scrubTarget;
        if (target < 0L) return;
        // Cleared before seeking, so a second call returns early at the check above.
        this.scrubTarget = -1L;
        timeline.scrub(-1L);
        ExoPlayer player = this.player;
        if (player != null) {
            player.seekTo(target);
            // Playback resumes if it was running when scrubbing began, or if it is set to play
            // now.
            player.setPlayWhenReady(scrubResume || player.getPlayWhenReady());
        }
        updateTime();
        bumpOsd();
    }

}
