/*
 * Runnable that performs one deferred step, chosen by kind, using a target and three untyped
 * arguments. Kind 0 refreshes a stale card in the background, kind 2 answers a bridge request, and
 * kinds 3 and 4 update a playback screen only while it still shows the same card. Kind 5 looks up
 * release facts and posts a kind 3 action to that screen's handler, kind 6 passes a scraped URL to
 * a consumer, and any other kind probes a discovered network peer.
 */
package app.dalnevia.tv;

import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MetaActions implements Runnable {
	private final int kind;
	private final Object target, one, two, three;

	public MetaActions(Object target, Object one, Object two, Object three, int kind) {
		this.kind = kind;
		this.target = target;
		this.one = one;
		this.two = two;
		this.three = three;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			Meta meta = (Meta) target;
			String deferredType = (String) one;
			String deferredImdb = (String) two;
			String due = (String) three;
			try {
				// Waits until the launch window plus 1.5 seconds has passed, then skips the
				// refresh if card requests are resting.
				Thread.sleep(Meta.launchLeft() + 1_500);
				if (SystemClock.uptimeMillis() < Meta.cardsRestUntil) return;
				meta.newCard(deferredType,
						Control.tune("titleCacheMs", 6L * 60 * 60_000, 10L * 60_000, 48L * 60 * 60_000),
						deferredImdb);
			} catch (Exception error) {
				// A missing title is an answer rather than a failure; any other error makes card
				// refreshes rest for ten minutes.
				if (!"Details are unavailable for this title.".equals(error.getMessage())
						&& !Meta.why(error).equals("http404"))
					Meta.cardsRestUntil = SystemClock.uptimeMillis() + 10L * 60_000;
			} finally {
				// Frees the title's CARDS_DUE slot on every path, so keptCard can queue it again
				// later.
				Meta.CARDS_DUE.remove(due);
			}
			return;
		case 2:
			Bridge bridge = (Bridge) target;
			String type = (String) one;
			String requestId = (String) two;
			JSONObject request = (JSONObject) three;
			try {
				// Success and failure both resolve the request; an error without a message is
				// given a generic one.
				bridge.resolve(type, true, bridge.handle(requestId, request));
			} catch (Exception error) {
				String message = error.getMessage();
				try {
					bridge.resolve(type, false, new JSONObject().put("message",
							message == null || message.isEmpty() ? "Something went wrong. Please try again."
									: message));
				} catch (Exception ignored) {
				}
			}
			return;
		case 3:
			NativePlaybackActivity playbackActivity = (NativePlaybackActivity) target;
			// The card identity check drops a reply that arrives after the screen has moved on to
			// another title.
			if (playbackActivity.active && playbackActivity.session.card == (JSONObject) one)
				playbackActivity.explainNoSources((SourceEngine.NoSourcesException) two,
						(JSONObject) three);
			return;
		case 4:
			NativePlaybackActivity episodeActivity = (NativePlaybackActivity) target;
			if (episodeActivity.active && episodeActivity.session.card == (JSONObject) one) {
				int season = ((JSONObject) one).optInt("season");
				episodeActivity.episodes((JSONObject) two, season, (JSONObject) three);
			}
			return;
		case 5:
			String imdb = (String) one;
			// reading SESSIONS loads NativePlaybackActivity
			ConcurrentHashMap sessions = NativePlaybackActivity.SESSIONS;
			NativePlaybackActivity activity = (NativePlaybackActivity) target;
			JSONObject facts = null;
			try {
				JSONObject film = Imdb.title(imdb);
				if (film != null) facts = new JSONObject()
						.put("released", film.optString("released"))
						.put("theatrical", film.optString("theatrical"))
						.put("streaming", film.optString("streaming"));
			} catch (Exception ignored) {
			}
			// Posts to the activity's handler as kind 3, with facts left null when the lookup
			// failed.
			activity.handler.post(new MetaActions(
					activity,
					(JSONObject) two,
					(SourceEngine.NoSourcesException) three,
					facts,
					3));
			return;
		case 6:
			Consumer<String> consumer = (Consumer<String>) three;
			Scrapers.Run scrape = (Scrapers.Run) target;
			String scrapedUrl = Scrapers.get(scrape, (String) one, (String) two);
			if (scrapedUrl != null) try {
				consumer.accept(scrapedUrl);
			} catch (RuntimeException changedSite) {
				scrape.parserError();
			}
			return;
		default:
			InetAddress address = (InetAddress) one;
			NsdServiceInfo service = (NsdServiceInfo) two;
			SyncLan network = (SyncLan) target;
			SyncLan.Peer found = new SyncLan.Peer();
			try {
				found.address = address.getHostAddress();
				found.port = service.getPort();
				found.service = service.getServiceName();
				// Any failure in the hello exchange, including a missing id, leaves id null; name
				// and form are cut to 30 characters.
				JSONObject reply = SyncLan.talk(found, "hello", new JSONObject());
				found.id = reply.getString("id");
				String name = reply.optString("name", "A device");
				found.name = name.length() > 30 ? name.substring(0, 30) : name;
				String form = reply.optString("form");
				found.form = form.length() > 30 ? form.substring(0, 30) : form;
				found.linked = reply.optBoolean("linked");
				found.tag = reply.optString("tag");
			} catch (Exception invalid) {
				found.id = null;
			}
			network.host.post(new BridgeTask(network, (ServerSocket) three, found, 18));
			return;
		}
	}
}
