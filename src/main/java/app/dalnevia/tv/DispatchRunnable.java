package app.dalnevia.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.Window;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Format$$ExternalSyntheticLambda0;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener$$ExternalSyntheticLambda4;
import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda3;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.PlaybackInfo;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.PlaylistTimeline;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.hls.HlsMediaChunk;
import androidx.media3.exoplayer.hls.HlsMediaPeriod;
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaPeriod;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter$$ExternalSyntheticLambda0;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.extractor.Ac4Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.ts.NalUnitTargetBuffer;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.webkit.WebViewStartupException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Runs one of several small tasks, chosen by id, on the two objects it was built with.
 */
public final class DispatchRunnable implements Runnable {
  public final Object internal;
  public final Object forwarding;
  public final int id;

  public DispatchRunnable(Object internal, Format format, DecoderReuseEvaluation d, int id) {
	  this.id = id;
    this.internal = internal;
	this.forwarding = format;
  }

  public DispatchRunnable(int id, Object NOINTERNAL, Object NOFORWARD) {
	  this.id = id;
	  this.internal = NOINTERNAL;
	  this.forwarding = NOFORWARD;
  }

  /**
   * Every throwable from a task, checked or not, leaves run() unchanged through rethrow. A wrong
   * object type for an id shows up as a ClassCastException.
   */
  @Override
  public final void run() {
   try {
	if(id == 0) {
		Uri u = (Uri)forwarding;
		Bridge x = (Bridge)internal;

		try {

			Intent i = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			x.activity.startActivity(i);
		}
		catch (ActivityNotFoundException nope) {
			try {
				x.emit(
					new JSONObject()
						.put("text", "No browser to open it in")
						.put("icon", "info"),
					"say"
				);
			}
			catch(JSONException j) {}
		}
  }

  else if(id == 1) {
	int networkType = ((NetworkTypeObserver) internal).getNetworkType();
	((DefaultBandwidthMeter$$ExternalSyntheticLambda0) forwarding).onNetworkTypeChanged(networkType);
  } else if(id == 2) {
	ExoPlayerImpl player = (ExoPlayerImpl) internal;
	NalUnitTargetBuffer result = (NalUnitTargetBuffer) forwarding;
    
    // pendingOperationAcks counts operations not yet acknowledged, and targetType holds how many
    // this update acknowledges. The new playback info is applied only when the count reaches zero.
    player.pendingOperationAcks -= result.targetType;
    // isCompleted marks that this update carries a discontinuity, and nalLength holds its reason.
    // The pending flag stays set until the count reaches zero.
    if (result.isCompleted) {
      player.pendingDiscontinuityReason = result.nalLength;
      player.pendingDiscontinuity = true;
    }
    if (player.pendingOperationAcks == 0) {
		
      Timeline timeline = ((PlaybackInfo)result.nalData).timeline;
      if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
        // Reset the masking position once the timeline becomes empty.
        player.maskingWindowIndex = C.INDEX_UNSET;
        player.maskingWindowPositionMs = 0;
      }
      if (!timeline.isEmpty()) {
        // Child timelines match media source holder snapshots by index. checkState fails if the
        // two counts differ.
        List<Timeline> timelines = Arrays.asList(((PlaylistTimeline) timeline).timelines);
        Log.checkState(timelines.size() == player.mediaSourceHolderSnapshots.size());
        for (int i = 0; i < timelines.size(); i++) {
          ((ExoPlayerImpl.MediaSourceHolderSnapshot) player.mediaSourceHolderSnapshots.get(i)).timeline = timelines.get(i);
        }
      }
      long discontinuityWindowStartPositionUs = C.TIME_UNSET;
      boolean hasDiscontinuity = false;
      if (player.pendingDiscontinuity) {
        // A pending flag alone reports nothing. The period or the start position must actually
        // differ from the current playback info.
        hasDiscontinuity =
            !((PlaybackInfo)result.nalData).periodId.equals(player.playbackInfo.periodId)
                || ((PlaybackInfo)result.nalData).discontinuityStartPositionUs
                    != player.playbackInfo.positionUs;
        if (hasDiscontinuity) {
          // For a content period, the start moves from period time to window time. For example, a
          // start of 2000000 us in a period at 500000 us gives 2500000 us. Ads and empty timelines
          // keep the raw position.
          if (!timeline.isEmpty() && !((PlaybackInfo)result.nalData).periodId.isAd()) {
            // The player's period object is reused as scratch space for the lookup.
            Timeline.Period newPeriod = player.period;
            timeline.getPeriodByUid(
                ((PlaybackInfo)result.nalData).periodId.periodUid, newPeriod);
            discontinuityWindowStartPositionUs =
                ((PlaybackInfo)result.nalData).discontinuityStartPositionUs
                    + newPeriod.positionInWindowUs;
          } else {
            discontinuityWindowStartPositionUs = ((PlaybackInfo)result.nalData).discontinuityStartPositionUs;
          }
        }
      }
      // This is cleared before the update, so the next batch starts without a leftover
      // discontinuity.
      player.pendingDiscontinuity = false;
      player.updatePlaybackInfo(
          ((PlaybackInfo)result.nalData),
          Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE,
          hasDiscontinuity,
          player.pendingDiscontinuityReason,
          discontinuityWindowStartPositionUs,
          C.INDEX_UNSET
      );
    }
  } else if(id==3) {
	PlayerMessage message = (PlayerMessage) forwarding;
    try {
      synchronized (message) {}
      try {
        // markAsProcessed runs even if the handler throws, so the message always ends up
        // processed. An ExoPlaybackException is logged and rethrown unchecked.
        message.target.handleMessage(message.type, message.payload);
      } finally {
        message.markAsProcessed(true);
      }
    } catch (ExoPlaybackException e) {
      Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
      throw new RuntimeException(e);
    }
	} else if(id == 4) {
		// Reports the audio track configuration to the analytics collector.
		FormatHolder holder = (FormatHolder) internal;
		// holder.format holds the player's component listener, and this$0 is the player that owns
		// it.
		DefaultAnalyticsCollector collector = ((ExoPlayerImpl.ComponentListener) (AudioRendererEventListener) holder.format).this$0.analyticsCollector;
		AnalyticsListener.EventTime eventTime = collector.generateReadingMediaPeriodEventTime();
		collector.sendEvent(eventTime, 1031,
				new ExoPlayerImplInternal$$ExternalSyntheticLambda3(eventTime, (Ac4Util.Ac4Presentation) forwarding, 12));
	} else if(id == 5) {
		// Stores the new audio input format and reports it.
		FormatHolder holder = (FormatHolder) internal;
		ExoPlayerImpl player = ((ExoPlayerImpl.ComponentListener) (AudioRendererEventListener) holder.format).this$0;
		player.audioFormat = (Format) forwarding;
		DefaultAnalyticsCollector collector = player.analyticsCollector;
		collector.sendEvent(collector.generateReadingMediaPeriodEventTime(), 1009,
				new Format$$ExternalSyntheticLambda0(29));
	}
	else if(id==6) {
		// Reports that audio was disabled and forgets the audio format.
		FormatHolder holder = (FormatHolder) internal;
		DecoderCounters counters = (DecoderCounters) forwarding;
		synchronized (counters) {}
		ExoPlayerImpl player = ((ExoPlayerImpl.ComponentListener) (AudioRendererEventListener) holder.format).this$0;
		DefaultAnalyticsCollector collector = player.analyticsCollector;
		collector.sendEvent(collector.generateEventTime((MediaSource.MediaPeriodId) collector.mediaPeriodQueueTracker.cert),
				1013, new Format$$ExternalSyntheticLambda0(25));
		// The audio format is cleared only after the disabled event has been sent.
		player.audioFormat = null;
	}
else if(id ==7) {
	((AudioSink.Listener) internal).onAudioTrackReleased((Ac4Util.Ac4Presentation) forwarding);
}
else if(id ==8) {
	  DefaultTrackNameProvider callback = ((HlsSampleStreamWrapper) internal).callback;
	  HlsMediaChunk chunk = (HlsMediaChunk) forwarding;
	  ((DefaultHlsPlaylistTracker.MediaPlaylistBundle) ((HlsMediaPeriod) callback.resources).playlistTracker.playlistBundles
			  .get(chunk.playlistUrl)).loadPlaylist(true);
}
	else if(id==9) {
		DefaultHlsPlaylistTracker.MediaPlaylistBundle playlistInfo = (DefaultHlsPlaylistTracker.MediaPlaylistBundle) internal;
    playlistInfo.loadPending = false;
    playlistInfo.loadPlaylistImmediately((Uri) forwarding);
	}
	else if(id==10) {
	  ((Consumer) internal).accept(forwarding);
	}
	else if(id==11) {
		((ProgressiveMediaPeriod) internal).setSeekMap((SeekMap) forwarding);
	}
	else if(id==12) {
		FormatHolder holder = (FormatHolder) internal;
		ExoPlayerImpl past = ((ExoPlayerImpl.ComponentListener) (VideoRendererEventListener) holder.format).this$0;
		past.videoSize = ((VideoSize)forwarding);
		ExoPlayerImpl$ComponentListener$$ExternalSyntheticLambda4 videoSize = new ExoPlayerImpl$ComponentListener$$ExternalSyntheticLambda4(past.videoSize);
        past.listeners.sendEvent(25, videoSize);
	}
	else if(id==13) {
		FormatHolder holder = (FormatHolder) internal;
		ExoPlayerImpl listener = ((ExoPlayerImpl.ComponentListener) (VideoRendererEventListener) holder.format).this$0;
		listener.videoFormat = (Format)forwarding;
		DefaultAnalyticsCollector format = listener.analyticsCollector;
		format.sendEvent(format.generateReadingMediaPeriodEventTime(), 1017,
				new Format$$ExternalSyntheticLambda0(27));
	}
	else if(id ==14) {
		// Swaps in the new surface texture, hands its surface to the players and frees the old ones.
		SurfaceTexture old = ((SphericalGLSurfaceView) internal).surfaceTexture;
		Surface surface = ((SphericalGLSurfaceView) internal).surface;
		Surface newSurface = new Surface(((SurfaceTexture) forwarding));
		((SphericalGLSurfaceView) internal).surfaceTexture = ((SurfaceTexture) forwarding);
		((SphericalGLSurfaceView) internal).surface = newSurface;
		// Iterating a CopyOnWriteArrayList tolerates listeners being added or removed during the
		// loop.
		for (ExoPlayerImpl.ComponentListener movie : (CopyOnWriteArrayList<ExoPlayerImpl.ComponentListener>) ((SphericalGLSurfaceView) internal).videoSurfaceListeners) {
			movie.this$0.setVideoOutputInternal(newSurface);
		}
		if (old != null) old.release();
		if (surface != null) surface.release();
	}
	else if(id==15) {
		WebViewStartupException e = (WebViewStartupException) forwarding;
		android.util.Log.w("DalneviaWeb", "the web engine couldn't start early", e);
	}
	else if(id==16){
		 Updater installUpdate = (Updater)internal;
		 Updater.Release release = (Updater.Release)forwarding;
// INSTALLING is reset in the finally block, so a new install can start after success, an exception
// or an Error.
try {
			try {
				installUpdate.install(release, new Sync$$ExternalSyntheticLambda2(1), new Sync$$ExternalSyntheticLambda2(2));
		}
			catch (Exception e) {
          						// Telemetry gets the text "null" for a message-less exception,
          						// while the user gets the fallback sentence.
          						Telemetry.error("update", String.valueOf(e.getMessage()));
								Bridge.updateSays(
									-1,
									"error",
									e.getMessage() == null ? "The update couldn't be installed." : e.getMessage()
								);
		}
}
finally {
	Bridge.INSTALLING.set(false);
}
	}
	else if(id==17){
		Bridge bridge = (Bridge)internal;
		Intent intent = (Intent) forwarding;
		bridge.activity.startActivity(intent);

	}
	else if(id==18) {
		/** DebridService removeTorrent */
		DebridServices debridService = (DebridServices)internal;
		String torrentId = (String)forwarding;
		HttpURLConnection http = null;
		Timer timer = null;
		try {
			// Nothing is sent while the host is cooling down.
			if (SourceRequestPolicy.cooldown(DebridServices.host(ServiceId.TORBOX)) > 0) return;
			// The whole call has a 2.5 s budget. A pacing delay of 2.5 s or more would use all of
			// it, so the request is dropped.
			long deadline = System.currentTimeMillis() + 2500L;
			long pacing = SourceRequestPolicy.accountRequestDelay(DebridServices.host(ServiceId.TORBOX));
			if (pacing >= 2500L) return;
			// The sleep counts against the deadline. For example, pacing of 1000 ms leaves the
			// timer about 1500 ms.
			Thread.sleep(pacing);
			String apiKey = debridService.credentials.tokenFor(ServiceId.TORBOX);
			debridService.onRequest.run();
			URL url = new URL("https://api.torbox.app/v1/api/torrents/controltorrent");
			http = (HttpURLConnection) url.openConnection();
			// A daemon timer never keeps the process alive.
			timer = new Timer(true);
			final HttpURLConnection call = http;
			// Drops the connection if the request runs past the deadline.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					call.disconnect();
				}
			}, Math.max(1, deadline - System.currentTimeMillis()));
			try {
				http.setRequestMethod("POST");
				// A redirect is not followed; it just ends the call with its response code.
				http.setInstanceFollowRedirects(false);
				http.setConnectTimeout(2500);
				http.setReadTimeout(2500);
				http.setRequestProperty("Authorization", "Bearer " + apiKey);
				http.setRequestProperty("Content-Type", "application/json");
				http.setDoOutput(true);
				try (OutputStream out = http.getOutputStream()) {
					out.write(("{\"torrent_id\":" + torrentId + ",\"operation\":\"delete\"}").getBytes(StandardCharsets.UTF_8));
				}
				// Reading the response code forces the request to be sent and answered. The code
				// itself is ignored.
				http.getResponseCode();
			} finally {
				timer.cancel();
			}
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag so the caller can still see it. Every other failure is
			// dropped.
			Thread.currentThread().interrupt(); 
		} catch (Exception ignored) {}
		finally {
			// These are null if the task returned before creating them.
			if(timer != null) timer.cancel();
			if(http != null) http.disconnect();
		}
	}
	else if(id==19) {
		HolidayPerf.splashShowing = true;
		HolidayPerf.splashMode = (String)internal;
		HolidayPerf.splash = null;
		// The new Frames is kept in splashFrames. A task holding it is posted to the same handler
		// to run 60 s later.
		final HolidayPerf.Frames frames = HolidayPerf.splashFrames = new HolidayPerf.Frames((Activity) forwarding, true);
		final Handler handler = HolidayPerf.T.h;
		handler.postDelayed(new HolidayPerf$$ExternalSyntheticLambda11(frames, 0), 60000L);

	}
	else if(id==20) {
		// A failure while building the run turns measuring off instead of propagating.
		try { HolidayPerf.run = new HolidayPerf.Run(((Activity)internal), (JSONObject) forwarding); } catch(RuntimeException e) {  HolidayPerf.measuring = false; }
	}
	else if(id==21) {
		HolidayPerf.Frames frames = (HolidayPerf.Frames)internal;
		Activity activity = (Activity) forwarding;
			// Frames that are already stopped are not attached again.
			if (frames.stopped) {
				return;
			}
			
			 final Window window = activity.getWindow();
			final HolidayPerf$Frames$$ExternalSyntheticLambda2 listener = new HolidayPerf$Frames$$ExternalSyntheticLambda2(frames);
			try 
			{
				window.addOnFrameMetricsAvailableListener(listener, HolidayPerf.T.h);
				// These fields are set only after the listener is added, so a failed add leaves
				// them unchanged.
				frames.window = window;
				frames.listener = listener;
			}
			catch(RuntimeException ignored) {}
			 

	}
	else if(id==22) {
		LaunchScene vc = (LaunchScene)internal;
		StageServiceListener ear = vc.listener;
		StageService.tell(ear.this$0, 101, ear.val$me, (String)forwarding,  !vc.ready || vc.effects != null);
	}
	else if(id==23) {
		LaunchScene vc = (LaunchScene)internal;
		LaunchScene.Job job = (LaunchScene.Job)forwarding;
		// The job is skipped when no effects exist.
		if (vc.effects != null) { job.run(vc.effects); }
	}
	else if(id==24) {
			MainActivity main = (MainActivity)internal;
            main.root.removeView((View) forwarding);
            // The cover is cleared only if it is the view just removed.
            if (main.cover == ((View) forwarding)) main.cover = null;
            if (main.coverBrew != null) { main.coverBrew.stop(); main.coverBrew = null; }
            main.lifted();
            main.playNext();
	}
	else if(id==25) {
			MainActivity main = (MainActivity)internal;
			    boolean[] done = ((boolean[])forwarding);
                // The shared one-element array makes liftNow run at most once for all runnables
                // holding it.
                if (done[0]) return;
                done[0] = true;
                main.liftNow();
	}
	else if(id==26) {
		NativePlaybackActivity player = (NativePlaybackActivity) internal;
			List<SourceEngine.Source> raw = (List<SourceEngine.Source>) forwarding;
			SourceEngine.steer();
			List<SourceEngine.Source> clean = new ArrayList<>();
			for (SourceEngine.Source s : raw) {
				// Null entries are kept, so they never count as removed and never reach the
				// description checks.
				if (s == null) { clean.add(s); continue; }
				if (SourceEngine.blockedName(s.description)
						|| SourceEngine.lowQuality(s.description)) {
					continue;
				}
				String n = s.name;
				// A null name skips the clip check.
				if (n != null && SourceEngine.clip(n)) continue;
				clean.add(s);
			}
			
			// Only hand back a list when something was filtered out.
			if (clean.size() != raw.size()) {
				final List<SourceEngine.Source> pruned = Collections.unmodifiableList(clean);
				player.handler.post(new Bridge$$ExternalSyntheticLambda13((Object) player, (Object) raw, (Object) pruned, 8));
			}
	}
	else if(id==27) {
		((NativePlaybackActivity) internal).reportProblem((String) forwarding);
	}
	else if(id==28) {
		NativePlaybackActivity$12 holder = (NativePlaybackActivity$12) internal;
		holder.this$0.releaseModeHold((ExoPlayerImpl) forwarding);
	}
	else ((Ratings) internal).prefetchImdbAndRt((ArrayList) forwarding);
   } catch (Throwable t) {
	throw rethrow(t);
   }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast is erased at runtime, so the original exception is thrown without wrapping. The
	// return type only lets callers write throw rethrow(t).
	throw (T) thrown;
  }
}
