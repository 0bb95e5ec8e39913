package app.dalnevia.tv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayerImpl;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePlaybackActivity extends Activity {

    public FrameLayout loader;
    public LinearLayout loaderButtons;
    public LinearLayout loaderPick;
    public boolean loaderQuiet;
    public JSONObject nextCard;
    public boolean osdUp;
    public SidePanel panel;
    public ImageView playButton;
    public ExoPlayerImpl player;
    public CatalogClient prefs;
    public Session session;
    public FrameLayout skip;
    public LinearLayout skipButton;
    public FrameLayout sleepCard;
    public TextView stats;
    public TimelineView timeline;
    public boolean touchUi;
    public FrameLayout upNext;
    public boolean upNextDismissed;
    public int stage = 1;
    public long scrubTarget = -1L;          // -1: no scrub in progress
    public String skipShowing = "";
    public final HashSet skipDone = new HashSet<>();
    public final Runnable commitScrub = this::commitScrub;
    public final ArrayDeque panelStack = new ArrayDeque<>();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        if (e.getAction() != KeyEvent.ACTION_DOWN) {
            // BACK is handled on key-down only; its key-up is swallowed.
            return k == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
        }
        // A sleep card owns the screen: BACK leaves, play resumes.
        if (sleepCard.getVisibility() == View.VISIBLE) {
            if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
            if (k != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    && k != KeyEvent.KEYCODE_MEDIA_PLAY) return super.dispatchKeyEvent(e);
            keepWatching();
            return true;
        }
        // BACK peels off one layer per press, topmost first, so reordering these branches changes
        // what a press closes. Only the last branch calls noteQuit; leaving from stage 1 or 3 does
        // not.
        if (k == KeyEvent.KEYCODE_BACK) {
            if (panel.open) {
                // panelStack holds Runnables that rebuild the previous panel level. BACK closes
                // the panel only once the stack is empty.
                if (!panelStack.isEmpty()) ((Runnable) panelStack.pop()).run();
                else panel.close();
            } else if (!skipShowing.isEmpty() && skip.getVisibility() == View.VISIBLE
                    && skipButton.hasFocus() && !osdUp) {
                IntroDb.Span s = skipSpan();
                // The entry names this span by kind and start, e.g. "intro" at 42000 gives
                // "hide:intro42000". With no span the bubble still hides but nothing is recorded.
                if (s != null) skipDone.add("hide:" + skipShowing + s.start);
                hideSkip();
            } else if (stage == 1 || stage == 3) {
                finish();
            } else if (scrubTarget >= 0) {
                cancelScrub();      // abort the scrub preview, keep current position
            } else if (upNext.getVisibility() == View.VISIBLE && upNext.hasFocus()) {
                upNextDismissed = true;
                hideUpNext();
            } else if (stats.getVisibility() == View.VISIBLE) {
                stats.setVisibility(View.GONE);
            } else if (osdUp && !touchUi) {
                setOsd(false);
            } else {
                noteQuit();
                finish();
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_SPACE || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (stage == 2 && player != null) {
                // getPlayWhenReady is read after the toggle, so the bars appear only when this
                // press paused.
                togglePlay();
                if (!player.getPlayWhenReady()) setOsd(true);   // paused: show the bars
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MENU) {
            if (stage == 2 && !panel.open) morePanel();
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (nextCard != null) playNext();
            return true;
        }
        if (k == KeyEvent.KEYCODE_INFO) {
            stats.setVisibility(stats.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
            updateStats();
            return true;
        }
        if (k == KeyEvent.KEYCODE_CAPTIONS) {
            ExoPlayerImpl p = player;
            if (p != null) {
                // off means text tracks are disabled now. The call flips that state and the
                // message names the new state.
                boolean off = p.getTrackSelectionParameters()
                        .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                setText(player, null, !off);
                say(off ? "Subtitles on" : "Subtitles off");
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (stage == 2) {
                // Three seek steps per press, e.g. a 10000 ms step jumps 30 s. The 3L keeps the
                // product in long.
                seekBy(-prefs.seekStepMs() * 3L);
                setOsd(true);
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (stage == 2) {
                seekBy(prefs.seekStepMs() * 3L);
                setOsd(true);
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (stage == 2 && player != null) player.play();
            return true;
        }
        // Explicit pause: paused player + bars up so the play button is on screen.
        if (k == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (stage == 2 && player != null) { player.pause(); setOsd(true); }
            return true;
        }
        // While the loader is up, any other key brings its buttons forward.
        if (stage == 1 && !panel.open && loader.getVisibility() == View.VISIBLE
                && (loaderQuiet || !loader.hasFocus())) {
            // Focus moves only if the loader lacks it: the first button when loaderPick shows,
            // else the second. The quiet state is cleared either way.
            if (!loader.hasFocus())
                loaderButtons.getChildAt(loaderPick.getVisibility() == View.VISIBLE ? 0 : 1)
                        .requestFocus();
            quietLoader(false);
            return true;
        }
        if (stage == 2 && !panel.open) {
            boolean navCross = k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN;
            boolean center = k == KeyEvent.KEYCODE_DPAD_CENTER
                    || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
            // Up Next and a focused skip button get keys through normal dispatch before any bar
            // logic.
            if (upNext.getVisibility() == View.VISIBLE && upNext.hasFocus()) {
                return super.dispatchKeyEvent(e);   // Up Next handles its own keys
            }
            if (center && skip.getVisibility() == View.VISIBLE && skipButton.hasFocus()) {
                return super.dispatchKeyEvent(e);
            }
            if (!osdUp) {
                if (center) {
                    // Only the first, unrepeated press reveals the bar, so holding OK does not
                    // keep pulling focus back.
                    if (e.getRepeatCount() == 0) { setOsd(true); playButton.requestFocus(); }
                    return true;            // first OK reveals the bar only
                }
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // The opening left/right press already scrubs.
                    setOsd(true);
                    timeline.requestFocus();
                    // The repeat count lets scrubStep tell a held key from single presses.
                    scrubStep(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, e.getRepeatCount());
                    return true;
                }
                if (!navCross) return super.dispatchKeyEvent(e);
                setOsd(true);
                playButton.requestFocus();  // bar reveals and gets focus, no seek
                return true;
            }
            bumpOsd();
            if (timeline.isFocused()) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    scrubStep(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, e.getRepeatCount());
                    return true;
                }
                if (center) {
                    // OK on the timeline applies a pending scrub first; with none it toggles play.
                    if (scrubTarget >= 0) commitScrub();   // apply the pending seek
                    else togglePlay();
                    return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up reaches an intro/credits bubble if it is on screen.
                    if (skip.getVisibility() == View.VISIBLE && !skipShowing.isEmpty()) skipButton.requestFocus();
                    return true;
                }
            }
            return super.dispatchKeyEvent(e);
        }
        return super.dispatchKeyEvent(e);
    }

    // Episode picker for one season; focus lands on the episode after the one playing.
    public final void episodes(JSONObject meta, int focusSeason, JSONObject progress) {
        JSONArray seasons = meta.optJSONArray("seasons");
        View focus = null;
        JSONArray eps = null;
        // If two seasons share a number, the last one wins.
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject s = seasons.optJSONObject(i);
            if (s != null && s.optInt("number") == focusSeason) eps = s.optJSONArray("episodes");
        }
        // No seasons, or no season with that number: no panel opens.
        if (eps == null) return;
        JSONObject cur = session.card;
        // seasons is non-null here, since eps could only come from it. A lone season gets no
        // switch row.
        panel.begin("Episodes", meta.optString("title"), seasonName(focusSeason));
        if (seasons.length() > 1) {
            panel.option(seasonName(focusSeason), "Choose another season", null,
                    () -> seasonPicker(meta, focusSeason, progress));
        }
        boolean passed = false;                // first aired past current = Up next
        for (int i = 0; i < eps.length(); i++) {
            JSONObject ep = eps.optJSONObject(i);
            if (ep == null) continue;
            if (!ep.optBoolean("aired", true)) continue;  // unaired episodes are not listed
            boolean current = ep.optInt("season") == cur.optInt("season")
                    && ep.optInt("episode") == cur.optInt("episode");
            // Read before passed is updated, so the playing episode is never marked Up next. Only
            // the first aired episode after it is, because focus is set right after. If the
            // playing episode is not in this season, nothing is marked and focus is left alone.
            boolean upNext = passed && focus == null;
            passed |= current;
            JSONObject bk = progress.optJSONObject(ep.optString("id"));
            boolean watched = bk != null && bk.optBoolean("watched");
            // Position is in seconds and becomes milliseconds, e.g. 754.5 gives 754500. Watched
            // episodes restart at 0.
            long resume = bk != null && !watched
                    ? (long) (bk.optDouble("position") * 1000) : 0;
            String title = ep.optString("title");
            String ord = "Episode " + ep.optInt("episode");
            // A title that only repeats "Episode 3" (any case) keeps the plain label; "Pilot"
            // becomes "3.  Pilot".
            if (!title.isEmpty() && !title.equalsIgnoreCase(ord)) {
                ord = ep.optInt("episode") + ".  " + title;
            }
            // The subtitle goes by precedence: now playing, up next, watched, resume, runtime.
            // Under a minute of progress shows the runtime, yet enterEpisode still gets that
            // resume.
            View row = panel.option(ord,
                    current ? "Now playing" : upNext ? "Up next" : watched ? "Watched"
                            : resume > 60000L ? "Resume from ".concat(TimelineView.clock(resume))
                            : runtime(ep.optInt("runtime")),
                    current, current ? panel::close       // already on it: confirm just closes
                            : () -> enterEpisode(ep, resume));
            if (upNext) focus = row;
        }
        openPanel();
        if (focus != null) focus.requestFocus();
    }

    // Why nothing could be played. Dates are compared lexically (yyyy-MM-dd).
    public final void explainNoSources(SourceEngine.NoSourcesException ex, JSONObject meta) {
        JSONObject cur = session.card;
        String norm = isEpisode() ? cur.optString("show", cur.optString("title"))
                : cur.optString("title");
        String today = Imdb.day(0);
        String cal = meta != null && !meta.optString("released").isEmpty()
                ? meta.optString("released") : cur.optString("released");
        String theater = meta == null ? "" : meta.optString("theatrical");
        String stream = meta == null ? "" : meta.optString("streaming");
        boolean tvShow = isEpisode();
        // Dates are fixed-width yyyy-MM-dd strings, so compareTo orders them by day. horizon means
        // a streaming date still ahead.
        boolean horizon = !stream.isEmpty() && stream.compareTo(today) > 0;
        // The checks run from most to least specific and each returns. A future theatrical date
        // wins only when it comes before any streaming date.
        if (!tvShow && !theater.isEmpty() && theater.compareTo(today) > 0
                && (stream.isEmpty() || theater.compareTo(stream) < 0)) {
            Telemetry.nothing("notOut", null);
            showError("Not out yet",
                    norm + " opens in theaters on " + longDate(theater)
                            + ".\n\nDALNEVIA doesn't play recordings made in theaters, so it won't be watchable here until its home release"
                            + (horizon ? " \u2014 streaming from " + longDate(stream) + "."
                                    : ", usually a few weeks to a few months after it opens.")
                            + " Add it to My List to keep an eye on it.",
                    true, false, false);
            return;
        }
        // Streaming is ahead with no earlier theatrical date.
        if (!tvShow && horizon && (theater.isEmpty() || stream.compareTo(theater) <= 0)) {
            Telemetry.nothing("notOut", "movie");
            showError("Not out yet",
                    norm + " starts streaming on " + longDate(stream)
                            + ". New films are usually ready to watch on DALNEVIA within an hour or so of their release, so check back then.",
                    true, false, false);
            return;
        }
        if (!tvShow && !cal.isEmpty() && cal.compareTo(today) > 0) {
            Telemetry.nothing("notOut", "movie");
            showError("Not out yet",
                    norm + " comes out on " + longDate(cal)
                            + ". New films are usually ready to watch on DALNEVIA within an hour or so of their release, so check back then.",
                    true, false, false);
            return;
        }
        // Streaming began today (0) or yesterday (1) and no low-quality copies were found.
        if (!tvShow && !stream.isEmpty() && daysSince(stream) >= 0 && daysSince(stream) <= 1
                && ex.lowQuality == 0) {
            Telemetry.nothing("newRelease", "movie");
            showError("Just released",
                    daysSince(stream) == 0
                            ? norm + " started streaming today and is still on its way to DALNEVIA."
                            + " New films are usually ready to watch within an hour or so of their release, so check back soon."
                            : norm + " started streaming yesterday and isn't ready yet."
                            + " Most films are ready within an hour or so of their release, but now and then one"
                            + " takes longer, so check back a little later.",
                    true, true, true);
            return;
        }
        // From here on, a theatrical date replaces the calendar release date for the in-theaters
        // window.
        if (!theater.isEmpty()) cal = theater;
        // Released to theaters within the last 120 days and not streaming yet.
        boolean inTheaters = !tvShow && !cal.isEmpty() && daysSince(cal) >= 0 && daysSince(cal) <= 120
                && (stream.isEmpty() || horizon);
        // Low-quality copies or a film still in theaters skip to the closing message.
        if (ex.lowQuality <= 0 && !inTheaters) {
            ArrayList<ServiceId> services = new SyncState(this).enabledServices();
            boolean realDebrid = services.contains(ServiceId.REAL_DEBRID);
            boolean others = services.contains(ServiceId.TORBOX) || services.contains(ServiceId.PREMIUMIZE);
            // Refused sources are reported before any service trouble.
            if (ex.refused > 0) {
                Telemetry.nothing("refused", null);
                showError("No playable source right now",
                        "The sources found for " + norm + " were blocked by "
                                + (realDebrid
                                ? "Real-Debrid, which since May 2026 blocks many popular releases from streaming."
                                : "your streaming service.") + "\n\n"
                                + (others
                                ? "Your other services didn't have one ready either. New sources turn up all the time, so try again later."
                                : "Adding TorBox in Settings \u203a Accounts gives DALNEVIA far more to choose from."),
                        true, true, true);
                return;
            }
            // A service that reported trouble in the last two minutes is named as the cause.
            for (ServiceId id : services) {
                String host = id == ServiceId.REAL_DEBRID ? "api.real-debrid.com" : DebridServices.host(id);
                boolean troubled;
                // LAST_TROUBLE is read under the SourceRequestPolicy class lock.
                synchronized (SourceRequestPolicy.class) {
                    Long last = (Long) SourceRequestPolicy.LAST_TROUBLE.get(host);
                    troubled = last != null && System.currentTimeMillis() - last < 120000L;
                }
                if (!troubled) continue;
                Telemetry.nothing("serviceDown", null);
                showError(id.label.concat(" isn\u2019t answering"),
                        SourceRequestPolicy.busy(Math.max(30, SourceRequestPolicy.cooldown(host)), id.label,
                                SourceRequestPolicy.cooldown(host) == 0 || SourceRequestPolicy.troubled(host)),
                        true, true, true);
                return;
            }
            String air = tvShow ? cur.optString("airDate", cur.optString("released")) : "";
            // Only the first ten characters, the yyyy-MM-dd part, are compared.
            if (!air.isEmpty() && air.length() >= 10) {
                String day = air.substring(0, 10);
                String cNow = cur.optString("show", cur.optString("title"));
                String tag = cur.optInt("season") > 0 && cur.optInt("episode") > 0
                        ? " season " + cur.optInt("season") + " episode " + cur.optInt("episode") : " episode";
                // A past or present day counts as not out only when aired is present and false.
                // That case reads "later today".
                if (day.compareTo(today) > 0 || cur.has("aired") && !cur.optBoolean("aired")) {
                    Telemetry.nothing("notOut", "episode");
                    boolean when = day.compareTo(today) > 0;
                    showError("Not out yet",
                            cNow + tag + (when ? " airs on " + longDate(day) : " airs later today")
                                    + ". New episodes are usually ready to watch on DALNEVIA within 30 minutes to an hour after they air, so check back then.",
                            true, false, false);
                    return;
                }
                long days = daysSince(day);
                // Up to two days after airing counts as just aired; day 2 shows the date.
                if (days >= 0 && days <= 2) {
                    Telemetry.nothing("newEpisode", "episode");
                    showError("Just aired",
                            days == 0
                                    ? cNow + tag
                                    + " aired today and is still on its way to DALNEVIA. New episodes are usually ready to watch within 30 minutes to an hour of airing, so check back soon."
                                    : cNow + tag + " aired " + (days == 1 ? "yesterday" : "on " + longDate(day))
                                    + " and isn't ready yet. Most episodes are ready within an hour of airing, but now and then one takes longer, so check back a little later.",
                            true, true, true);
                    return;
                }
            }
            Telemetry.nothing("none", tvShow ? "episode" : "movie");
            Control.soon();
            showError("No sources found",
                    "Nothing ready to stream turned up for " + norm
                            + ". This happens with rare, older or very new titles, or when a service is having trouble.\n\n"
                            + (!services.contains(ServiceId.TORBOX)
                            ? "Connecting TorBox in Settings \u203a Accounts often finds more. "
                            : services.size() < 3
                            ? "For rare titles, another service under Settings \u203a Accounts \u203a Other services may find more. "
                            : "")
                            + "You can also try again later.",
                    true, true, true);
            return;
        }
        String nextDoor = horizon ? "It starts streaming " + longDate(stream) + " \u2014 check back then."
                : "Good-quality sources usually turn up a few weeks after a film leaves theaters, so check back soon.";
        // Reached only with low-quality copies or a film still in theaters.
        Telemetry.nothing(ex.lowQuality > 0 ? "lowQuality" : "theater", null);
        showError("Not available in high quality yet",
                "A high-quality source for " + norm + " isn't available to stream yet"
                        + (inTheaters ? " \u2014 it's still in theaters (since " + longDate(cal) + ")." : ".")
                        + (ex.lowQuality > 0
                        ? "\n\nThe only copies so far were recorded in a theater, and they look and sound poor, so DALNEVIA doesn't show them."
                        : "")
                        + "\n\n" + nextDoor,
                true, false, false);
    }
}
