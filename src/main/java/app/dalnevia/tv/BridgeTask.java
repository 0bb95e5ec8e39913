/*
 * Packs one of many small UI or background jobs into a single Runnable. The constructor stores up
 * to three untyped operands and a numeric kind, and run() casts them back according to that kind
 * before acting on the host object held in first. Several playback cases first check that the
 * activity is still active and that the card, source list or player they captured is still the
 * current one. A late result is then dropped instead of overwriting newer state. Kind 17 lists
 * sources for a title ahead of time, coordinating with other threads through the SourceEngine.WARM
 * lock and the SourceEngine.warming title.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Runnable bundling several small tasks; kind selects which one runs.
public final class BridgeTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object third;
  public final Object second;
  /**
   * Takes its operands in (third, second) order, so callers of this overload pass the third slot
   * before the second.
   */
  public BridgeTask(NativePlaybackActivity activity, Object third, Object second, int kind) {
    this.kind = kind;
    this.first = activity;
    this.third = third;
    this.second = second;
  }
  public BridgeTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }
  /**
   * Always builds the source-warming task (kind 17), which run() hands to warmSources.
   */
  public BridgeTask(String title, Context context, CatalogItem item) {
    this.kind = 17;
    this.second = title;
    this.first = context;
    this.third = item;
  }
  @Override
  public final void run() {
    switch (kind) {
      case 0: { // Bridge: trailer playback
        MainActivity host = ((Bridge) first).activity;
        // Nothing happens until KeptFile accepts the host, and the awayForPlayback flag set just
        // below keeps a second request from launching the trailer twice.
        if (!KeptFile.accepted(host) || host.awayForPlayback) return;
        host.awayForPlayback = true;
        StartupSound sound = host.sound;
        // A sound that already started gets a 250 ms close, while one that never started closes at
        // once; the label records which case applied.
        if (sound.playedAt != 0L) sound.close(250L, "playback-faded");
        else sound.close(0L, "playback-before-start");
        host.keepDrawn(true);
        JSONObject body = (JSONObject) third;
        String name = body.optString("name");
        String hls = body.optString("hls");
        String mp4 = body.optString("mp4");
        // The shared active sound may be a different instance from host.sound, so it is closed by
        // the same rule.
        StartupSound active = StartupSound.active;
        if (active != null) {
          if (active.playedAt != 0L) active.close(250L, "playback-faded");
          else active.close(0L, "playback-before-start");
        }
        host.startActivity(new Intent(host, TrailerActivity.class)
            .putExtra("title", (String) second)
            .putExtra("name", name).putExtra("hls", hls)
            .putExtra("mp4", mp4));
        return;
      }
      case 3: { // Bridge
        Bridge subject = (Bridge) first;
        JSONObject detail = (JSONObject) third;
        String title = detail.optString("title", "Send with");
        // The title falls back to "Send with" when detail has none.
        Intent send = Intent.createChooser((Intent) second, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        subject.activity.startActivity(send);
        return;
      } // end subject=first
      case 4: { // Updater
        Updater updater = (Updater) first;
        Updater.Release release = (Updater.Release) second;
        Updater.App app = (Updater.App) third;
        try {
          // Two BridgeStatusConsumer objects for app, told apart by 0 and 1, go to install; a
          // thrown exception is reported to app as an error, with a generic "couldn't be
          // installed" message when the exception carries none.
          updater.install(release,
              new BridgeStatusConsumer(app, 0),
              new BridgeStatusConsumer(app, 1));
        } catch (Exception e) {
          Bridge.appSays(app, "error", -1,
              e.getMessage() == null ? app.name.concat(" couldn't be installed.") : e.getMessage());
        }
        return;
      } // end updater=first
      case 5: { // ImageLoader$Job
        ImageLoader.Job job = (ImageLoader.Job) first;
        // A closed loader yields null targets, so nothing is delivered.
        ArrayList<ImageLoader.Subscriber> targets = job.loader().closed
            ? null : (ArrayList<ImageLoader.Subscriber>) second;
        Bitmap picture = (Bitmap) third;
        if (targets == null) return;
        for (ImageLoader.Subscriber request : targets) {
          View view = request.view.get();
          // Skips views that were collected or whose tag no longer equals the request token,
          // meaning the view now belongs to another request; its completion is not called either.
          if (view == null || view.getTag() != request.token) continue;
          ImageView image = (ImageView) request.view.get();
          if (image != null && picture != null) image.setImageBitmap(picture);
          // The completion reports true only when a bitmap arrived.
          if (request.completion != null) request.completion.onComplete(picture != null);
        }
        return;
      } // end job=first
      case 6: { // fx
        ((MainActivity) first).fx((String) second, (JSONObject) third);
        return;
      }
      case 7: { // pitch
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        // The next card is applied only if the session still holds, by identity, the card the
        // lookup started from.
        if (host.active && host.session.card == (JSONObject) third && (JSONObject) second != null) {
          host.nextCard = (JSONObject) second;
          // For example, season 2, episode 5, title "Pilot" gives "S2:E5  ·  Pilot".
          host.upNextTitle.setText("S" + host.nextCard.optInt("season") + ":E"
              + host.nextCard.optInt("episode") + "  ·  " + host.nextCard.optString("title"));
          // Uses still, else backdrop; if both are empty, no thumbnail is requested.
          String still = host.nextCard.optString("still", host.nextCard.optString("backdrop"));
          if (!still.isEmpty()) host.images.request(host.upNextThumb, Collections.singletonList(still), false, null);
        }
        return;
      }
      case 8: { // streams
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        // Swaps in the new list only while the session holds the exact list the work began with,
        // so a newer replacement is not overwritten.
        if (host.active && host.session.sources == (List) second) host.session.sources = (List) third;
        return;
      }
      case 9: { // failed
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        // A failure is ignored if the player was replaced in the meantime.
        if (host.active && host.player == (ExoPlayer) third)
          host.playbackFailed(new NativePlaybackActivity.FormatPolicyRejection((String) second), false);
        return;
      }
      case 10: { // rows
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        // Only the first element of the array is used as the filter.
        host.filter = ((String[]) second)[0];
        host.fillSources((List<SourceEngine.Source>) third);
        return;
      }
      case 11: { // skippable
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        if (host.session.card == (JSONObject) third) {
          host.segments = (IntroDb.Segments) second;
          // Resetting outroFor and outroFit makes fitOutro recompute for the new segments; with no
          // player it is passed -1 as the duration.
          host.outroFor = -1;
          host.outroFit = null;
          ExoPlayer player = host.player;
          host.fitOutro(player == null ? -1 : player.getDuration());
        }
        return;
      }
      case 12: { // armed
        NativePlaybackActivity owner = (NativePlaybackActivity) first;
        ((Runnable) second).run();
        owner.panel.restore((int[]) third);
        return;
      }
      case 13: { // open
        NativePlaybackActivity host = (NativePlaybackActivity) first;
        String label = (String) second;
        SourceEngine.Source file = (SourceEngine.Source) third;
        host.panel.close();
        // The label gets an ellipsis appended, e.g. "Source" becomes "Source…".
        host.resolve(file, label + "\u2026", false);
        return;
      }
      case 14: { // Ratings
        Ratings cache = (Ratings) first;
        String[] keys = (String[]) second;
        File local = (File) third;
        try { cache.buildRow(keys, local); }
        catch (Exception ignored) { }
        finally { cache.refreshing.remove(local.getName()); }
        return;
      }
      case 15: { // Ratings
        Ratings cache = (Ratings) first;
        String key = (String) second;
        String local = (String) third;
        try {
          // Waits Meta.launchLeft() first; the listener hears only when askScore returns true and
          // the cache then holds an entry for key.
          Thread.sleep(Meta.launchLeft());
          JSONObject found = Similar.askScore(cache.application, key, local) ? cache.cached(key) : null;
          if (found != null && cache.listener != null) cache.listener.updated(key, cache.shown(key, found));
        } catch (Exception ignored) { }
        finally { cache.asking.remove(key); }
        return;
      }
      case 16: // Similar.fetch(app, key, hold)
        Similar.fetch((Context) first, (String) second, (Map<String, String>) third);
        return;
      case 17: // SourceEngine
        warmSources();
        return;
      case 18: { // SyncLan
        SyncLan lan = (SyncLan) first;
        ServerSocket token = (ServerSocket) second;
        SyncLan.Peer peer = (SyncLan.Peer) third;
        // A result counts only if the server socket is still the current one; results tied to an
        // earlier server are discarded without calling resolveNext.
        if (lan.server == token) {
          lan.resolving = false;
          // Peers with no id, or with this device's own lanId, are not recorded.
          if (peer.id != null && !peer.id.equals(lan.host.lanId)) {
            lan.nearby.put(peer.id, peer);
            lan.byService.put(peer.service, peer);
            // The ask event fires only while unlinked and in view, and only for a peer id not
            // already in the kept "asked" array.
            if (!lan.host.linked && lan.host.inView) {
              JSONArray asked = lan.host.state().keep().optJSONArray("asked");
              boolean notAsked = true;
              if (asked != null) for (int index = 0; index < asked.length(); index++)
                if (peer.id.equals(asked.optString(index))) { notAsked = false; break; }
              if (notAsked)
                lan.host.event("syncNearbyAsk", SyncApi.fields("id", peer.id,
                    "name", peer.name, "form", peer.form, "linked", peer.linked));
            }
          }
          // Runs for every current-server result, including skipped peers, so resolution continues
          // with the next one.
          lan.resolveNext();
        }
        return;
      } // end lan=first
      default: { // SyncLan
        SyncLan lan = (SyncLan) first;
        String conveyed = (String) second;
        String session = (String) third;
        try {
          // If LanJoin cannot be scheduled, the session is failed and no reply is sent.
          lan.host.onThread(new LanJoin(lan.host, false, conveyed));
        } catch (Exception e) { lan.fail(session); return; }
        synchronized (lan) { if (session.equals(lan.session)) lan.state = "joined"; } // completed before replying
        // The reply is sent even if the session changed meanwhile; only the state update depends
        // on the match.
        lan.say(session, "confirmer", "done", lan.peerName, null, null);
        return;
      } // end lan=first
    } // end switch
  }
  /**
   * Builds a SourceEngine, lists sources for item with quick discovery, and caches the engine in
   * WARM under title. It stops early whenever SourceEngine.warming no longer equals title or no
   * debrid credentials exist.
   */
  private void warmSources() {
    Context context = (Context) first;
    String title = (String) second;
    CatalogItem item = (CatalogItem) third;
    SourceEngine engine = null;
    List<SourceEngine.Source> found = null;
    Consumer<List<SourceEngine.Source>> notify = null;
    try {
      // Niceness 9 makes this thread yield to foreground work.
      Process.setThreadPriority(9);
      if (!title.equals(SourceEngine.warming)) return;
      // Snapshot of Control.changes; if it differs once listing ends, the engine is not cached.
      int generation = Control.changes.get();
      engine = new SourceEngine(context, new SyncState(context));
      if (!engine.credentials.hasDebrid()) return;
      // Rechecks the title under the lock before publishing the engine and this thread's id.
      synchronized (SourceEngine.WARM) {
        if (!title.equals(SourceEngine.warming)) return;
        SourceEngine.warmEngine = engine;
        SourceEngine.warmTid = Process.myTid();
      }
      engine.quickDiscovery = true;
      engine.resetDiscoveryBudget = true;
      // The callback ignores its argument; results are read from sourcePool afterwards.
      engine.listSources(item, sources -> { });
      if (engine.sourcePool.isEmpty()) return;
      found = engine.sourcePool;
      synchronized (SourceEngine.WARM) {
        if (generation == Control.changes.get()) {
          SourceEngine.pruneWarm();
          SourceEngine.WARM.put(title, new SourceEngine.Warm(engine));
          // Caps WARM at 6 by removing the first key in iteration order; with 7 entries, one is
          // removed.
          while (SourceEngine.WARM.size() > 6)
            SourceEngine.WARM.remove(SourceEngine.WARM.keySet().iterator().next());
        }
      }
      Log.i("DalneviaEngine", "prewarmed " + found.size() + " sources");
    } catch (Exception ignored) {
    } finally {
      // Clears warmEngine only if it is still this engine. Unless the engine was cancelled, it
      // also clears warming and takes the warmFound callback, which runs outside the lock and only
      // when sources were found.
      synchronized (SourceEngine.WARM) {
        if (SourceEngine.warmEngine == engine) { SourceEngine.warmEngine = null; SourceEngine.warmTid = 0; }
        if ((engine == null || !engine.cancelled) && title.equals(SourceEngine.warming)) {
          SourceEngine.warming = "";
          notify = SourceEngine.warmFound;
          SourceEngine.warmFound = null;
        }
      }
      if (notify != null && found != null) notify.accept(found);
    }
  }
}
