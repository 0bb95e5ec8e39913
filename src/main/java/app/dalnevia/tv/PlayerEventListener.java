package app.dalnevia.tv;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

// Listener bound to one player instance; every callback first ignores events from a player
// that has since been replaced.
public final class PlayerEventListener implements Player.Listener {
    public final NativePlaybackActivity host;
    public final ExoPlayer owner;
    public final AtomicReference videoGuard;

    public PlayerEventListener(NativePlaybackActivity host, ExoPlayer owner, AtomicReference videoGuard) {
        this.host = host;
        this.owner = owner;
        this.videoGuard = videoGuard;
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        if (owner != host.player) return;
        // This runs once for each false-to-true change of started, and this listener never clears
        // it.
        if (playing && !host.started) {
            host.started = true;
            host.saveProgress(); // the first playable second
        }
        // isPlaying also turns false on buffering, ending and errors, so those save progress too.
        if (playing) host.bumpOsd(); else {
            host.saveProgress(); // every pause persists the progress
            // Paused while ready in the player with no panel open: show the on-screen controls.
            if (host.stage == 2
                    && !host.panel.open
                    && owner.getPlaybackState() == Player.STATE_READY
                    && !owner.getPlayWhenReady()) {
                host.setOsd(true);
            }
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (owner != host.player) return;
        // Keep the play button's glyph in step with the wish to play.
        IconDrawable icon = host.playIcon;
        int glyph = playWhenReady ? 2 : 1;
        // Only a real change of glyph invalidates, so repeated reports of the same state cost no
        // redraw.
        if (icon.glyph != glyph) {
            icon.glyph = glyph;
            icon.invalidateSelf();
        }
        host.mediaChanged();
        host.keepScreenOn();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (owner != host.player) return;
        // The spinner is hidden in every other state and outside stage 2, so a leftover one can't
        // outlive a state change.
        host.spinner.setVisibility(state == Player.STATE_BUFFERING && host.stage == 2
                ? View.VISIBLE : View.GONE);
        // A rebuffer in the player counts as a stall; enough stalls inside the window offer a
        // lighter stream.
        if (state == Player.STATE_BUFFERING && host.stage == 2) {
            long now = SystemClock.elapsedRealtime();
            // Stalls while settling, in picture-in-picture or while kept alive don't count.
            if (now >= host.struggleSettleUntil && !host.inPip && !host.keptAlive) {
                // These counters take every stall that passes the filter, even after the lighter
                // stream has been offered.
                host.stopsToLoad++;
                host.stallsSince++;
                Telemetry.count("play.stoppedToLoad");
                // After an offer the deque is no longer fed, so it stops growing and the offer
                // isn't repeated from here.
                if (!host.struggleOffered) {
                    ArrayDeque<Long> recent = host.rebuffers;
                    recent.addLast(now);
                    // Entries are appended in clock order, so pruning from the front is enough.
                    // With 3 stalls in a 3-minute window, stalls at 0, 70 s and 170 s offer on the
                    // third; a stall at 200 s first drops the one at 0.
                    long window = Control.tune("stopsWindowMs", 3 * 60_000L, 30_000L, 15 * 60_000L);
                    while (!recent.isEmpty() && now - recent.peekFirst() > window) recent.removeFirst();
                    // With a panel open the stall stays in the deque, so the next stall inside the
                    // window can still make the offer.
                    if (recent.size() >= Control.tune("stopsToLoad", 3L, 2L, 10L) && !host.panel.open) host.offerLighter(true);
                }
            }
        }
        // rejectingFormat holds back first-ready while a clip is being refused.
        if (state == Player.STATE_READY && host.stage == 1 && !host.rejectingFormat) {
            if (host.holdForMode) host.readyDuringHold = true; // can land inside the mode switch's hold
            else host.onFirstReady();
        }
        if (state == Player.STATE_ENDED) {
            host.saveProgress();
            Telemetry.count(host.isEpisode()
                    ? "play.finished.episode" : "play.finished.movie");
            // At the end: sleep if asked to, else the next episode (autoplay or the up-next
            // card), else the controls.
            if (host.sleepAtEnd) {
                host.sleepNow();
            } else if (host.nextCard != null && !host.upNextDismissed
                    && host.prefs.getBoolean("autoplay_next", true)) host.playNext();
            else if (host.nextCard != null) host.showUpNext(false);
            else { host.setOsd(true); host.playButton.requestFocus(); }
        }
        host.updateTime();
        host.mediaChanged();
        host.keepScreenOn();     // follow the transport state (playing vs. paused vs. buffering)
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        if (owner != host.player) return; // a superseded player's frames can still arrive
        // Zero-sized reports are skipped so the ratio never divides by zero. For example,
        // 1440×1080 with pixel ratio 4/3 gives 1440·1.333/1080 ≈ 1.78.
        if (size.width > 0 && size.height > 0)
            host.videoFrame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
        host.enforceFormat();
        host.updateBadges();
        // setPictureInPictureParams exists from API 26, and the params follow the new size.
        if (host.media != null && Build.VERSION.SDK_INT >= 26 && host.player != null) {
            try { host.setPictureInPictureParams(host.pipParams()); } catch (RuntimeException ignored) {
                // the platform may reject the picture-in-picture params
            }
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (owner != host.player) return;
        host.shutter.setVisibility(View.INVISIBLE); // the picture is on screen
        host.framed = true;
        host.notePicture();
        // A pending recovery that now shows a frame without error is reported as recovered.
        if (host.pendingRecovery && owner.getPlayerError() == null) {
            LinkedHashMap<String, Object> s = host.playbackState();
            s.put("firstFrameRendered", true);
            s.put("recovered", true);
            Telemetry.recovery("recovered", s);
            // Cleared so a later frame doesn't report the same recovery twice.
            host.pendingRecovery = false;
            host.telemetryError = null;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if (owner == host.player) host.rejectClip();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // No selected video track: cover the surface with the shutter until a frame renders.
        if (owner == host.player && !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO))
            host.shutter.setVisibility(View.VISIBLE);
        // The shutter step above runs before rejectClip, so a refused clip still gets its surface
        // covered. A true result from rejectClip ends the callback here.
        if (owner != host.player || host.rejectClip()) return;
        host.enforceFormat();
        host.updateBadges();
        // Frame-rate matching is skipped on touch devices and when the preference is off.
        if (!host.touchUi && host.player != null && host.prefs.getBoolean("match_frame_rate", true)) {
            float fps = -1;    // only the selected stream actually plays
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                // If several video tracks report selected, the last one's rate is kept. A format
                // with no known rate reports a negative value, which the checks below treat as
                // unknown.
                for (int i = 0; i < group.length; i++)
                    if (group.isTrackSelected(i)) fps = group.getTrackFormat(i).frameRate;
            }
            // Fall back to the session's rate when the selected track reports none.
            if (fps <= 0 && host.sessionFps > 0) fps = host.sessionFps;
            // Measured at most once: measuredFps and measuringFps block a second run, and only
            // during stage 1.
            if (fps <= 0 && !host.measuredFps && !host.measuringFps
                    && host.stage == 1) {
                // Rate unknown and the display offers another refresh rate at this size: measure
                // the rate from the decoded frames, playing silently behind the loader.
                Display dd = host.getWindowManager().getDefaultDisplay();
                Display.Mode dm = dd.getMode();
                boolean hasSwitch = false;
                for (Display.Mode md : dd.getSupportedModes()) {
                    // Same physical size with a refresh rate more than 0.01 Hz apart. For example,
                    // 59.94 against 60 Hz differs by 0.06 and counts.
                    if (md.getPhysicalWidth() == dm.getPhysicalWidth()
                            && md.getPhysicalHeight() == dm.getPhysicalHeight()
                            && Math.abs(md.getRefreshRate() - dm.getRefreshRate()) > 0.01f) {
                        hasSwitch = true; break;
                    }
                }
                if (hasSwitch) {
                    // holdForMode makes a READY during the measurement set readyDuringHold instead
                    // of calling onFirstReady.
                    host.measuringFps = true; host.holdForMode = true; host.readyDuringHold = false;
                    // Cleared under the same lock the other users of frameTimes take.
                    synchronized (host.frameTimes) { host.frameTimes.clear(); }
                    host.measureFrom = host.player.getCurrentPosition();
                    host.setAudioEnabled(false);   // silent while measuring
                    host.player.setPlayWhenReady(true);
                    host.loaderStatus.setText("Getting the picture ready…");
                    // The timeout checks against this player, so it does nothing once the player
                    // is replaced or the measurement has already finished.
                    final Player mp = host.player;
                    // Never leave the hold in place if the measurement stalls: deliver whatever was counted.
                    host.handler.postDelayed(() -> {
                            if (host.measuringFps && host.player == mp) {
                                host.finishMeasure();
                            }
                        }, 6000);
                }
            }
            // While measuring, fps is still unknown here, so no switch is made in this call.
            if (fps > 0) host.switchFrameRate(fps);
        }
        // Pick which audio stream plays, once per stream.
        if (!host.audioPicked && host.player != null) {
            ArrayList<Tracks.Group> ag = new ArrayList<>();
            ArrayList<Integer> ai = new ArrayList<>();
            ArrayList<Format> af = new ArrayList<>();
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
                // Only FORMAT_HANDLED tracks are kept, and ag, ai and af stay index-aligned with
                // one entry per track.
                for (int i = 0; i < g.length; i++)
                    if (g.getTrackSupport(i) == C.FORMAT_HANDLED) { ag.add(g); ai.add(i); af.add(g.getTrackFormat(i)); }
            }

            // Marked picked only when a usable audio track exists, so a callback before audio
            // appears leaves the pick to a later one.
            if (!af.isEmpty()) host.audioPicked = true;
            
            if (!af.isEmpty()) {
                    String[] audioLangs = new String[af.size()];
                    String[] audioLabels = new String[af.size()];
                    String[] audioMimes = new String[af.size()];
                    int[] audioChannels = new int[af.size()];
                    boolean[] audioSelected = new boolean[af.size()];
                    for (int i = 0; i < af.size(); i++) {
                        Format f = af.get(i);
                        audioLangs[i] = f.language;
                        audioLabels[i] = f.label;
                        audioMimes[i] = f.sampleMimeType;
                        audioChannels[i] = f.channelCount;
                        audioSelected[i] = ag.get(i).isTrackSelected(ai.get(i));
                    }

                    String chosenLang = host.prefs.getString("audio_language", "en");
                    String chosenPrimary = AudioPick.primary(chosenLang);
                    // A non-commentary track in the chosen language leaves the choice to the player.
                    boolean hasChosen = false;
                    // An empty primary skips this check and goes straight to the original-language
                    // search.
                    if (!chosenPrimary.isEmpty()) {
                        for (int i = 0; i < af.size(); i++) {
                            if (AudioPick.primary(audioLangs[i]).equals(chosenPrimary)
                                    && (audioLabels[i] == null || !AudioPick.COMMENTARY.matcher(audioLabels[i]).find())) {
                                hasChosen = true;
                                break;
                            }
                        }
                    }
                    // -1 means leave the player's own audio choice untouched.
                    int chosenIdx = -1;
                    if (!hasChosen) {
                        // Otherwise find the original language: the title's own, or, when that is
                        // missing, the one language of the tracks not labelled as dubs.
                        String original = AudioPick.primary(host.originalLanguage);
                        String onlyLang = null;
                        boolean sawDub = false, mixed = false;
                        for (int i = 0; i < af.size(); i++) {
                            if (audioLabels[i] != null && AudioPick.NOT_ORIGINAL.matcher(audioLabels[i]).find()) {
                                sawDub = true;
                            } else {
                                String lang = AudioPick.primary(audioLangs[i]);
                                // Empty and "und" languages are ignored, so they can't make the
                                // set mixed.
                                if (!lang.isEmpty() && !lang.equals("und")) {
                                    if (onlyLang == null) onlyLang = lang;
                                    else if (!onlyLang.equals(lang)) mixed = true;
                                }
                            }
                        }
                        boolean hasOriginal = false;
                        if (!original.isEmpty()) {
                            for (int i = 0; i < af.size(); i++) {
                                if (AudioPick.primary(audioLangs[i]).equals(original)
                                        && (audioLabels[i] == null || !AudioPick.NOT_ORIGINAL.matcher(audioLabels[i]).find())) {
                                    hasOriginal = true;
                                    break;
                                }
                            }
                        }
                        // If the title's language isn't among the tracks, fall back only when a
                        // dub was seen and all other tracks share one language. An unlabelled "ja"
                        // plus an "en" dub gives "ja"; unlabelled "ja" and "ko" give none.
                        if (!hasOriginal) original = sawDub && !mixed && onlyLang != null ? onlyLang : "";
                        // The original track with the most channels, unless one is already playing.
                        if (!original.isEmpty()) {
                            for (int i = 0; i < af.size(); i++) {
                                if (!AudioPick.primary(audioLangs[i]).equals(original)) continue;
                                if (audioLabels[i] != null && AudioPick.NOT_ORIGINAL.matcher(audioLabels[i]).find()) continue;
                                // The original already plays, so drop any candidate and keep the
                                // player's choice.
                                if (audioSelected[i]) { chosenIdx = -1; break; }
                                // Strict > keeps the earlier track when channel counts are equal.
                                if (chosenIdx < 0 || audioChannels[i] > audioChannels[chosenIdx]) chosenIdx = i;
                            }
                        }
                    }
                    if (chosenIdx >= 0) {
                        String displayName = chosenLang.isEmpty() ? "chosen" : chosenLang;
                        Log.i("DalneviaPlayer", "no " + displayName + " sound: the original (" + audioLangs[chosenIdx] + ") instead of a dub");

                        // Pin the original.
                        TrackSelectionParameters.Builder b = host.player.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .setOverrideForType(new TrackSelectionOverride(ag.get(chosenIdx).getMediaTrackGroup(), ai.get(chosenIdx)));

                        // When the original isn't in the subtitle language, turn the subtitles on.
                        String prefSub = host.prefs.getString("subtitle_language", "en");
                        // Skipped when chosenLang is empty. This only turns text on and never
                        // turns it off.
                        if (!chosenLang.isEmpty() && !AudioPick.primary(audioLangs[chosenIdx]).equals(AudioPick.primary(prefSub))) {
                            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                        }
                        host.player.setTrackSelectionParameters(b.build());
                    } else if (host.lightSound) {
                        // Lighter sound asked for while TrueHD plays: switch to the AC-3/E-AC-3 track
                        // in the same language with the most channels, skipping commentary.
                        int lighter = -1;
                        // If several TrueHD tracks report selected, the last one is used.
                        int heavy = -1; // the selected TrueHD track
                        for (int i = 0; i < af.size(); i++) {
                            if (audioSelected[i] && "audio/true-hd".equals(audioMimes[i])) heavy = i;
                        }
                        if (heavy >= 0) {
                            String heavyLang = AudioPick.primary(audioLangs[heavy]);
                            for (int i = 0; i < af.size(); i++) {
                                String m = audioMimes[i];
                                // Only AC-3, E-AC-3 and E-AC-3 JOC in the TrueHD track's language
                                // qualify. With no candidate, nothing changes.
                                if ((!("audio/ac3".equals(m) || "audio/eac3".equals(m) || "audio/eac3-joc".equals(m)))
                                        || !AudioPick.primary(audioLangs[i]).equals(heavyLang)
                                        || (audioLabels[i] != null && AudioPick.COMMENTARY.matcher(audioLabels[i]).find())) continue;
                                if (lighter < 0 || audioChannels[i] > audioChannels[lighter]) lighter = i;
                            }
                        }
                        if (lighter >= 0) {
                            Telemetry.count("play.sound.lighter");
                            Player lp = host.player;
                            TrackSelectionParameters.Builder b2 = lp.getTrackSelectionParameters().buildUpon()
                                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                    .setOverrideForType(new TrackSelectionOverride(ag.get(lighter).getMediaTrackGroup(),
                                            Collections.singletonList(ai.get(lighter))));
                            lp.setTrackSelectionParameters(b2.build());
                        }
                    }
                }
            }
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        if (owner == host.player) host.subtitles.setCues(cueGroup.cues);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (owner != host.player) return; // superseded: its pending recovery must not re-seize playback
        // videoGuard may hold no renderer, and the Main10 flag matters only for a decoder init
        // failure.
        Main10VideoRenderer r = (Main10VideoRenderer) videoGuard.get();
        boolean rejected = r != null && r.rejectedMain10Format != null
                && error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED;
        // Cleared on every error so a past rejection can't mark a later, unrelated one.
        if (r != null) { r.rejectedMain10Format = null; }
        host.playbackFailed(error, rejected);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                        Player.PositionInfo newPosition, int reason) {
        // Only seeks pass; automatic transitions and other reasons leave all of this untouched.
        if (owner != host.player || reason != Player.DISCONTINUITY_REASON_SEEK) return;
        // A seek: give the stall accounting time to settle.
        host.settleStruggle(8_000);
        host.mediaChanged();
        // Restart a running line check from the seek, so bytes read before it aren't counted.
        if (host.checkingLine) {
            host.lineCheck = new LineCheck();
            // Start time and slice start share one clock reading, and the byte baseline is the
            // count loaded now.
            host.checkStartedAt = host.sliceAt = SystemClock.elapsedRealtime();
            host.sliceBytes = host.loadedBytes.get();
        }
        // The film line doesn't carry across the jump.
        synchronized (host.filmLine) { host.filmLine.lastAt = -1; }
    }

}
