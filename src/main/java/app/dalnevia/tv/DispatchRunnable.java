/*
 * Runs one small job picked by an integer id, casting its two stored objects to the types that
 * branch expects. The jobs are: opening a URI or intent through a Bridge's activity, installing an
 * update, deleting a torrent over HTTP, starting splash or frame-metrics measurement, driving
 * launch-scene and main-activity cover steps, filtering playback sources, and prefetching ratings.
 * The id is fixed at construction, so the caller must pass objects of the matching types, or run
 * throws ClassCastException. Any unmatched id falls to the last branch, and every throwable is
 * rethrown unchanged.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.webkit.WebViewStartupException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Runs one of several small tasks, chosen by id, on the two objects it was built with.
 */
public final class DispatchRunnable implements Runnable {
  public final Object internal;
  public final Object forwarding;
  public final int id;

  /**
   * Keeps the format as the forwarded object; the evaluation argument is not stored.
   */
  public DispatchRunnable(Object internal, Format format, DecoderReuseEvaluation d, int id) {
	  this.id = id;
    this.internal = internal;
	this.forwarding = format;
  }

  /**
   * The id picks the branch in run; internal and forwarding are the two objects that branch casts.
   */
  public DispatchRunnable(int id, Object internal, Object forwarding) {
	  this.id = id;
	  this.internal = internal;
	  this.forwarding = forwarding;
  }

  @Override
  public final void run() {
   try {
	if(id == 0) {
		Uri u = (Uri)forwarding;
		Bridge bridge = (Bridge)internal;

		try {

			// Opens the URI in whatever app handles ACTION_VIEW; when none does, the catch below
			// tells the user instead.
			Intent i = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bridge.activity.startActivity(i);
		}
		catch (ActivityNotFoundException nope) {
			try {
				// Sends a say event with an info icon; if building the JSON fails, no message is
				// shown.
				bridge.emit(
					new JSONObject()
						.put("text", "No browser to open it in")
						.put("icon", "info"),
					"say"
				);
			}
			catch(JSONException j) {}
		}
  }

	else if(id==10) {
	  ((Consumer) internal).accept(forwarding);
	}
	else if(id==15) {
		WebViewStartupException e = (WebViewStartupException) forwarding;
		android.util.Log.w("DalneviaWeb", "the web engine couldn't start early", e);
	}
	else if(id==16){
		 Updater updater = (Updater)internal;
		 Updater.Release release = (Updater.Release)forwarding;
try {
			try {
				// Any install failure goes to telemetry and to updateSays, with fallback text when
				// the exception has no message.
				updater.install(release, new SyncSink(1), new SyncSink(2));
		}
			catch (Exception e) {
          						Telemetry.error("update", String.valueOf(e.getMessage()));
								Bridge.updateSays(
									-1,
									"error",
									e.getMessage() == null ? "The update couldn't be installed." : e.getMessage()
								);
		}
}
finally {
	// Cleared in finally so a later install can start even after this one fails.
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
			// Skips the delete while the host is cooling down, or when the pacing delay alone
			// would use up the 2500 ms budget.
			if (SourceRequestPolicy.cooldown(DebridServices.host(ServiceId.TORBOX)) > 0) return;
			// The deadline is fixed before sleeping, so the sleep counts against the budget: 1000
			// ms of pacing leaves the timer about 1500 ms.
			long deadline = System.currentTimeMillis() + 2500L;
			long pacing = SourceRequestPolicy.accountRequestDelay(DebridServices.host(ServiceId.TORBOX));
			if (pacing >= 2500L) return;
			Thread.sleep(pacing);
			String apiKey = debridService.credentials.tokenFor(ServiceId.TORBOX);
			debridService.onRequest.run();
			URL url = new URL("https://api.torbox.app/v1/api/torrents/controltorrent");
			http = (HttpURLConnection) url.openConnection();
			// A daemon timer, so a pending disconnect does not keep the process alive.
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
				http.setInstanceFollowRedirects(false);
				http.setConnectTimeout(2500);
				http.setReadTimeout(2500);
				http.setRequestProperty("Authorization", "Bearer " + apiKey);
				http.setRequestProperty("Content-Type", "application/json");
				http.setDoOutput(true);
				try (OutputStream out = http.getOutputStream()) {
					out.write(("{\"torrent_id\":" + torrentId + ",\"operation\":\"delete\"}").getBytes(StandardCharsets.UTF_8));
				}
				// Reading the response code sends the request and waits for the reply; the body is
				// never read.
				http.getResponseCode();
			} finally {
				timer.cancel();
			}
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag so the thread's owner still sees it.
			Thread.currentThread().interrupt(); 
		} catch (Exception ignored) {}
		finally {
			if(timer != null) timer.cancel();
			// Releases the connection on every exit path, including the early returns.
			if(http != null) http.disconnect();
		}
	}
	else if(id==19) {
		// Marks the splash as showing and starts frame capture, with a cleanup posted 60 seconds
		// later.
		HolidayPerf.splashShowing = true;
		HolidayPerf.splashMode = (String)internal;
		HolidayPerf.splash = null;
		final HolidayPerf.Frames frames = HolidayPerf.splashFrames = new HolidayPerf.Frames((Activity) forwarding, true);
		PerfHandler.handler.postDelayed(new HolidayPerf.Cleanup(frames, 0), 60000L);

	}
	else if(id==20) {
		// If the run cannot be built, measuring is switched off rather than the error spreading.
		try { HolidayPerf.run = new HolidayPerf.Run(((Activity)internal), (JSONObject) forwarding); } catch(RuntimeException e) {  HolidayPerf.measuring = false; }
	}
	else if(id==21) {
		HolidayPerf.Frames frames = (HolidayPerf.Frames)internal;
		Activity activity = (Activity) forwarding;
			// Stopped frames get no listener.
			if (frames.stopped) {
				return;
			}
			
			 final Window window = activity.getWindow();
			final HolidayPerf.FrameListener listener = new HolidayPerf.FrameListener(frames);
			try 
			{
				// The window and listener are recorded only after registration succeeds, so a
				// failed add leaves them unset.
				window.addOnFrameMetricsAvailableListener(listener, PerfHandler.handler);
				frames.window = window;
				frames.listener = listener;
			}
			catch(RuntimeException ignored) {}
			 

	}
	else if(id==22) {
		LaunchScene scene = (LaunchScene)internal;
		StageServiceListener listener = scene.listener;
		// The last argument is true when the scene is not ready or effects already exist.
		listener.s().tell(101, listener.me(), (String)forwarding,  !scene.ready || scene.effects != null);
	}
	else if(id==23) {
		LaunchScene scene = (LaunchScene)internal;
		LaunchScene.Job job = (LaunchScene.Job)forwarding;
		// Without effects the job is dropped, not queued.
		if (scene.effects != null) { job.run(scene.effects); }
	}
	else if(id==24) {
			MainActivity main = (MainActivity)internal;
            // Removes the view, clears the cover field if it was the cover, stops any coverBrew,
            // then continues with lifted and playNext.
            main.root.removeView((View) forwarding);
            if (main.cover == ((View) forwarding)) main.cover = null;
            if (main.coverBrew != null) { main.coverBrew.stop(); main.coverBrew = null; }
            main.lifted();
            main.playNext();
	}
	else if(id==25) {
			MainActivity main = (MainActivity)internal;
			    boolean[] done = ((boolean[])forwarding);
                // The shared array lets several posted copies call liftNow only once.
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
				// Null entries are kept as they are.
				if (s == null) { clean.add(s); continue; }
				if (SourceEngine.blockedName(s.description)
						|| SourceEngine.lowQuality(s.description)) {
					continue;
				}
				String n = s.name;
				if (n != null && SourceEngine.clip(n)) continue;
				clean.add(s);
			}
			
			// Only hand back a list when something was filtered out.
			if (clean.size() != raw.size()) {
				final List<SourceEngine.Source> pruned = Collections.unmodifiableList(clean);
				player.handler.post(new BridgeTask((Object) player, raw, pruned, 8));
			}
	}
	else if(id==27) {
		((NativePlaybackActivity) internal).reportProblem((String) forwarding);
	}
	else if(id==28) {
		DisplayModeWatcher watcher = (DisplayModeWatcher) internal;
		watcher.activity.releaseModeHold((ExoPlayer) forwarding);
	}
	else ((Ratings) internal).prefetchImdbAndRt((ArrayList) forwarding);
   } catch (Throwable t) {
	throw rethrow(t);
   }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast to T is erased, so checked exceptions escape without being declared; the return
	// type lets the caller write throw rethrow(t).
	throw (T) thrown;
  }
}
