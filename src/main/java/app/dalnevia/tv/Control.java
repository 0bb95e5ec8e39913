/*
 * Keeps the app's remote settings: a signed control document fetched from a list of addresses,
 * laid over a document shipped in the assets, plus optional signed page content and a signed,
 * time-limited test document. load reads the shipped and stored copies once and calls apply, which
 * builds the merged view in live, derives off, force and defaults from it, and pushes provider
 * hosts into Scrapers. While the app is in use, start and tick run poll on one scheduled thread.
 * poll reads small serial files first and fetches and verifies the full file only when that serial
 * is wanted; take then stores and applies it. Readers query live through flag, section and tune,
 * and listeners are told after each change.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Control
{

	/**
	 * Base64 X.509 EC public key that verify checks control and test signatures against.
	 */
	static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE8Ljswy3ZQtb+QpAr7wZXHwN9v30NWvJHrKYyBWYqqHlD272KQwdl2kZcZbR7tumHPOR3GzocgN0oZ6cbocyP0Q==";
	/**
	 * Key for page content when the control document names no contentKey.
	 */
	static final String CONTENT_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEe6ZoHYB0v58oV9m8ID8hGjRuFYCMTbCvemPkC1xaqSs08TZBTdw64JgbHAyLfSB9AlffkKKK0kXNZtljr8sirA==";
	static final String SHIPPED = "control-default.json";

	/**
	 * Raw top-level control document last applied; serial() and contentOn read it, and apply(now)
	 * rebuilds live from it after content or test changes.
	 */
	public static volatile JSONObject now = new JSONObject();

	/**
	 * Merged result of apply; replaced as a whole at the end of apply, so readers see either the
	 * old or the new view.
	 */
	public static volatile JSONObject live = new JSONObject();

	/**
	 * Names from live's "off" array; providers reads "provider."-prefixed entries and "providers"
	 * from it.
	 */
	public static volatile Set<String> off = Collections.emptySet();

	/**
	 * Taken from settings.force in live, or an empty object when absent; defaults below works the
	 * same way with settings.defaults.
	 */
	public static volatile JSONObject force = new JSONObject();

	public static volatile JSONObject defaults = new JSONObject();

	/**
	 * Signed page content and, in contentKey, the key it was checked with; apply rereads the
	 * stored file only when the wanted key differs from contentKey.
	 */
	public static volatile JSONObject content = new JSONObject();

	public static String contentKey = "";

	/**
	 * Verified test document, or null; apply merges it last so its values win over everything
	 * else.
	 */
	public static volatile JSONObject test;

	/**
	 * Set from the staged flag of the last take or content refresh.
	 */
	public static volatile boolean takenLive;

	/**
	 * Text for the viewer after a take, or null when there is none.
	 */
	public static volatile String notice;

	public static final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<>();

	/** Told when the control document in force changes; surprise is true for test changes. */
	public interface ChangeListener {
		void changed(JSONObject control, boolean surprise);
	}

	/**
	 * Content serial last attempted and when, so poll does not refetch the same serial within two
	 * minutes.
	 */
	public static long contentSaid;

	public static long contentTriedAt;

	/**
	 * Bottom layer in apply; stays empty when the shipped asset carries a positive serial, because
	 * load then treats the asset as a whole document.
	 */
	public static JSONObject shipped = new JSONObject();

	/**
	 * True while the shipped asset is newer than the stored file; it lets wanted accept that same
	 * serial once, so a fetched signed copy replaces it.
	 */
	public static volatile boolean bakedOnly;

	public static final java.lang.Object TAKING = new java.lang.Object();

	/**
	 * Application context; a non-null value also marks that load has run.
	 */
	public static volatile Context app;

	public static final java.util.concurrent.atomic.AtomicInteger changes = new java.util.concurrent.atomic.AtomicInteger();

	/**
	 * Guards poller, next, round, inUse and the polling counters below.
	 */
	public static final java.lang.Object POLLING = new java.lang.Object();

	public static ScheduledExecutorService poller;

	public static ScheduledFuture<?> next;

	/**
	 * Generation of the poll loop; each change of inUse bumps it, so ticks scheduled in an earlier
	 * generation stop on their own.
	 */
	public static int round;

	public static boolean inUse;

	/**
	 * Called with each newly published release code, once per higher code.
	 */
	public static final CopyOnWriteArrayList<java.util.function.LongConsumer> releaseListeners = new CopyOnWriteArrayList<>();


	/**
	 * Consecutive failed serial reads on the main address; at three, poll may switch to the second
	 * address.
	 */
	public static int mainMisses;

	/**
	 * Last time the second address was used; it is tried at most once per two minutes.
	 */
	public static long backupAt;

	public static long inSince;

	public static long soonAt;

	/**
	 * Highest release code already reported to releaseListeners.
	 */
	public static long releaseSeen;

	public static boolean checkedThisRun;


	/**
	 * Creates the single scheduler thread lazily under POLLING, so concurrent callers share one
	 * executor.
	 */
	public static ScheduledExecutorService poller()
	{
		synchronized (POLLING) {
			if (poller == null) poller = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(DalneviaApp.quiet("dalnevia-control"));
			return poller;
		}
	}

	/** Loads the control file, then starts or stops polling as the app comes into or leaves use. */
	static void start(final Context at, final boolean should)
	{
		load(at);
		synchronized (POLLING) {
			// A call that does not change the in-use state does nothing, so repeated calls never
			// stack poll loops.
			if (should == inUse) return;
			inUse = should;
			// Bumping round makes any tick already queued return without rescheduling.
			round++;
			if (next != null) next.cancel(false);
			next = null;
			if (should) {
				inSince = System.currentTimeMillis();
				final int my = round;
				next = poller().schedule(() -> tick(at, my), 0L, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Runs one poll and queues the next, but only while the round it was scheduled in is still
	 * current; poll runs outside the lock so a slow network never blocks start.
	 */
	public static void tick(final Context at, final int my)
	{
		synchronized (POLLING) {
			if (!inUse || my != round) return;
		}
		try {
			poll(at);
		}
		catch (final Throwable t) {
			Log.w("DalneviaControl", "poll: " + t);
		}
		synchronized (POLLING) {
			if (inUse && my == round) next = poller().schedule(() -> tick(at, my), pollMs(at), java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Cached on first use of pollMs; a failing lookup counts as not a phone.
	 */
	public static volatile Boolean phone;

	/**
	 * Clamps pollSeconds between a floor and 600 s and returns milliseconds: 5 gives 10000 ms, or
	 * 60000 ms on a phone; 900 gives 600000 ms; an absent value gives 30000 ms, or 60000 ms on a
	 * phone.
	 */
	public static long pollMs(final Context at)
	{
		if (phone == null) {
			try {
				phone = "phone".equals(Recs.of(at));
			}
			catch (final RuntimeException ignored) {
				phone = false;
			}
		}

		final Object set = live.opt("pollSeconds");
		final long s = set instanceof Number ? ((Number) set).longValue() : 30L;
		return Math.max(phone ? 60L : 10L, Math.min(600L, s)) * 1000L;
	}

	public static long serial()
	{
		return now.optLong("serial");
	}

	/**
	 * Content is on unless the document has a content section with off set to true; a missing
	 * section counts as on.
	 */
	public static boolean contentOn(final JSONObject from)
	{
		final JSONObject c = from.optJSONObject("content");
		return c == null || !c.optBoolean("off");
	}

	/**
	 * Builds live in layers: shipped, then top without its patch list, then each matching patch in
	 * order, then content lists, holidays and serial, then the test document. Synchronized on the
	 * class, like load, test, endTest and the content swap, so two rebuilds never interleave.
	 */
	public static synchronized void apply(final JSONObject top)
	{
		// Working on a copy keeps merge from writing into shipped's top level.
		final JSONObject out = copyWithout("", shipped);

		merge(out, copyWithout("patches", top));

		final JSONArray patches = top.optJSONArray("patches");
		final JSONArray applied = new JSONArray();

		for (int i = 0; patches != null && i < patches.length(); i++) {
			final JSONObject p = patches.optJSONObject(i);
			if (p == null) continue;
			// A patch without "when" passes matches and always applies.
			if (!matches(p.optJSONObject("when"))) continue;

			merge(out, copyWithout("when", p));
			// Unnamed patches are listed by position, so the third becomes "patch 3".
			applied.put(p.optString("name", "patch " + (i + 1)));
		}
		out.remove("name");
		put(out, "applied", applied);

		if (contentOn(top) && app != null) {
			String key = top.optString("contentKey");
			if (key.isEmpty()) key = CONTENT_KEY;
			// The stored content file is reread only when the key changes; otherwise the content
			// already in memory is reused.
			if (!key.equals(contentKey)) {
				content = storedContent(key);
				contentKey = key;
			}
			final JSONObject extra = content;

			// Content entries are appended after the control document's own, so 2 control messages
			// and 1 content message give 3.
			for (final String k : new String[]{"themes", "messages", "requests"}) {
				final JSONArray list = extra.optJSONArray(k);
				if (list == null || list.length() == 0) continue;

				final JSONArray keep = new JSONArray();
				final JSONArray base = out.optJSONArray(k);
				for (int i = 0; base != null && i < base.length(); i++) {
					keep.put(base.opt(i));
				}
				for (int i = 0; i < list.length(); i++) {
					keep.put(list.opt(i));
				}
				put(out, k, keep);
			}

			final JSONObject holidays = extra.optJSONObject("holidays");
			if (holidays != null) {
				final JSONObject wanted = out.optJSONObject("holidays");
				// Copying leaves the holidays object from the layers below untouched.
				final JSONObject both = wanted == null ? new JSONObject() : copyWithout("", wanted);
				merge(both, holidays);
				put(out, "holidays", both);
			}

			// Records the content serial as "website"; hello and summary report it.
			if (extra.optLong("serial") > 0) put(out, "website", extra.optLong("serial"));
		}

		final JSONObject testing = test;
		if (testing != null) {
			final JSONObject t = copyWithout("test", testing);
			// These keys describe the test itself and are kept out of the merged settings.
			for (final String k : new String[]{"until", "label", "splash", "issued"}) {
				t.remove(k);
			}
			merge(out, t);
			put(out, "testing", testing.optString("label", "a test"));
		}

		final Set<String> mute = new HashSet<>();
		final JSONArray list = out.optJSONArray("off");
		for (int i = 0; list != null && i < list.length(); i++) {
			mute.add(list.optString(i));
		}

		off = mute;
		final JSONObject settings = out.optJSONObject("settings");
		final JSONObject pinned = settings == null ? null : settings.optJSONObject("force");
		final JSONObject defaulted = settings == null ? null : settings.optJSONObject("defaults");
		force = pinned == null ? new JSONObject() : pinned;
		defaults = defaulted == null ? new JSONObject() : defaulted;
		// now is set even when apply only reruns on the current document, so it always matches
		// live.
		now = top;
		live = out;

		// Scrapers sees the new hosts and muted providers only after off has been replaced.
		providers(out);
		changes.incrementAndGet();
	}

	/**
	 * Fetches a small numeric file with a seconds timestamp to avoid cached copies; only 1 to 18
	 * digits are accepted so parsing cannot overflow, and "42\n" gives 42. Any failure or other
	 * text gives -1.
	 */
	public static long numberAt(final String url)
	{
		try {
			final Net.Response a = Net.get(8000, url + "?t=" + System.currentTimeMillis() / 1000L, 64);
			final String s = a.ok() ? new String((byte[]) a.body, java.nio.charset.StandardCharsets.US_ASCII).trim() : "";
			if (s.matches("\\d{1,18}")) return Long.parseLong(s);
		}
		catch (final Exception ignored) {
		}
		return -1L;
	}

	public static void poll(final Context at)
	{
		final java.util.ArrayList<String> where = Updater.addresses(at);
		if (where.isEmpty()) return;

		final long now = System.currentTimeMillis();
		final String home = where.get(0);

		final boolean staged;
		final String chosen;
		final boolean clean;
		synchronized (POLLING) {
			// Counts as staged once the app has been in use for 20 s.
			staged = inUse && now - inSince >= 20000L;

			// After three main misses, with a second address and two minutes since it was last
			// used, this round goes to the second address. mainMisses is updated only on main
			// rounds, so the next round tries the main address again.
			chosen = mainMisses >= 3 && where.size() > 1 && now - backupAt >= 120000L ? where.get(1) : home;
			if (!chosen.equals(home)) backupAt = now;

			clean = mainMisses == 0;
		}

		// Page content is only checked while the main address answers.
		if (clean && chosen.equals(home) && contentOn(Control.now)) {
			final long extra = numberAt(home + "content.serial");
			if (extra > content.optLong("serial")) {
				boolean retry = true;
				synchronized (POLLING) {
					if (extra == contentSaid && now - contentTriedAt < 120000L) retry = false;
					else {
						contentSaid = extra;
						contentTriedAt = now;
					}
				}
				if (retry) refreshContent(at, staged);
			}
		}

		final long serial = numberAt(chosen + "control.serial");
		// The release code is read only when the serial read worked; a failed serial passes
		// through as -1 and can never count as published.
		final long release = serial < 0 ? serial : numberAt(chosen + "dalnevia-update.code");
		boolean published = false;
		synchronized (POLLING) {
			// 59 is this build's number (see hello), so only newer builds count, and each code
			// only once.
			if (release > 59L && release > releaseSeen) {
				releaseSeen = release;
				published = true;
			}
		}
		if (published) {
			Log.i("DalneviaControl", "version " + release + " published");
			for (final java.util.function.LongConsumer l : releaseListeners) {
				try {
					l.accept(release);
				}
				catch (final RuntimeException failed) {
					Log.w("DalneviaControl", "a release listener failed: " + failed);
				}
			}
		}

		synchronized (POLLING) {
			// Any good serial read from the main address clears the miss count.
			if (chosen.equals(home)) mainMisses = serial < 0 ? mainMisses + 1 : 0;
			// A serial whose full fetch failed on every address is retried only after ten minutes.
			if (serial == failedSaid && now - failedAt < 600000L) return;
		}

		if (!wanted(serial)) return;

		// The chosen address goes first, then every other one in their listed order.
		final java.util.ArrayList<String> order = new java.util.ArrayList<>();
		order.add(chosen);
		for (final String w : where) {
			if (!w.equals(chosen)) order.add(w);
		}

		for (final String base : order) {
			try {
				final Net.Response one = Net.get(10000, base + SIGNED_FILE + "?t=" + now / 1000L, 256 * 1024);
				if (!one.ok()) continue;
				final Net.Response onSig = Net.get(10000, base + SIGNATURE_FILE + "?t=" + now / 1000L, 1024);
				if (!onSig.ok() || !verify((byte[]) one.body, (byte[]) onSig.body, KEY)) continue;

				final JSONObject parsed = new JSONObject(new String((byte[]) one.body, java.nio.charset.StandardCharsets.UTF_8));
				// Test documents never arrive this way, and a file older than the serial just
				// advertised is skipped for the next address.
				if (parsed.optBoolean("test") || parsed.optLong("serial") < serial) continue;
				take(at, parsed, (byte[]) one.body, staged);
				return;
			}
			catch (final Exception ignored) {
			}
		}

		// Reached only when no address gave a good signed file.
		synchronized (POLLING) {
			failedSaid = serial;
			failedAt = now;
		}
	}

	/**
	 * Fetches content from every address and keeps the verified one with the highest serial, not
	 * the first that answers.
	 */
	public static void refreshContent(final Context at, final boolean staged)
	{
		final JSONObject top = now;
		if (!contentOn(top)) return;
		String key = top.optString("contentKey");
		if (key.isEmpty()) key = CONTENT_KEY;

		JSONObject best = null;
		byte[] bestFile = null;
		byte[] bestSig = null;
		for (final String base : Updater.addresses(at)) {
			try {
				final Net.Response a = Net.get(10000, base + "content.json", 256 * 1024);
				if (!a.ok()) continue;
				final Net.Response s = Net.get(10000, base + "content.sig", 1024);
				if (!s.ok() || !verify((byte[]) a.body, (byte[]) s.body, key)) continue;
				final JSONObject got = new JSONObject(new String((byte[]) a.body, java.nio.charset.StandardCharsets.UTF_8));
				if (got.optBoolean("test")) continue;
				if (best == null || got.optLong("serial") > best.optLong("serial")) {
					best = got;
					bestFile = (byte[]) a.body;
					bestSig = (byte[]) s.body;
				}
			}
			catch (final Exception ignored) {
			}
		}
		if (best == null) return;

		synchronized (Control.class) {
			// Rechecked under the lock: a serial no newer than the one held is dropped unless the
			// key has changed.
			if (best.optLong("serial") <= content.optLong("serial") && key.equals(contentKey)) return;
			try {
				// A failed write is ignored; the new content still takes effect in memory for this
				// run.
				write(new File(dir(at), "content.json"), bestFile);
				write(new File(dir(at), "content.sig"), bestSig);
			}
			catch (final IOException ignored) {
			}
			content = best;
			contentKey = key;
			// Rebuilds live so the new content lists and holidays take effect.
			apply(now);
			notice = null;
			takenLive = staged;
		}
		Telemetry.count("control.website");
		tell(false);
	}

	/**
	 * Returns false for null input, a test document or a serial that is not wanted. The raw bytes
	 * are written before apply, so the next load finds them even if later steps fail.
	 */
	public static boolean take(final Context at, final JSONObject top, final byte[] raw, final boolean staged)
	{
		final long had;
		final boolean shown;
		synchronized (TAKING) {
			if (top == null || raw == null || top.optBoolean("test") || !wanted(top.optLong("serial"))) return false;
			had = serial();
			// Taking the serial already in force again is not news to the viewer.
			final boolean restart = top.optLong("serial") == had;
			// Staged only when the serial is new; restaging the current serial shows no notice.
			shown = staged && !restart;

			// A fetched copy now exists, so the shipped one no longer needs replacing.
			bakedOnly = false;
			try {
				write(new File(dir(at), SIGNED_FILE), raw);
			}
			catch (final IOException ignored) {
			}
			apply(top);
			takenLive = shown;

			final JSONObject change = live.optJSONObject("web");
			final boolean fresh;
			// The web file set counts as fresh only when its id differs from the one in use and is
			// not recorded as bad.
			synchronized (WebFix.class) {
				boolean kept = false;
				try {
					final java.util.TreeMap<String, String> m = WebFix.files(change);
					if (m != null) {
						final String id = WebFix.id(m);
						kept = !id.equals(WebFix.inUse) && !WebFix.bad(WebFix.store(at), id);
					}
				}
				catch (final RuntimeException ignored) {
				}
				fresh = kept;
			}

			final String wrote = Qr.notes(live);
			// True when the notes are not the stock line yet equal those already saved under
			// "notes"; then no notice is set.
			final boolean notesSeen = !wrote.equals("Small improvements and fixes for the app.")
								  && wrote.equals(at.getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE).getString("notes", ""));
			Qr.accepted(at, live, shown, fresh);
			final String kept;
			if (!shown || notesSeen) kept = null;
			else {
				final Object set = live.opt("notice");
				final long clock = System.currentTimeMillis();
				// A notice set to false, or one less than ten minutes after the last, gives none.
				if (Boolean.FALSE.equals(set) || clock - noticeAt < 600000L) kept = null;
				else {
					noticeAt = clock;
					final String text = (set instanceof String t ? t : "").trim();
					// The document's own text is used when it is 1 to 140 characters; otherwise
					// the stock line depends on whether the web set is fresh.
					kept = !text.isEmpty() && text.length() <= 140 ? text : fresh ? "A quick fix is ready and will be in place the next time you open DALNEVIA." : "A quick fix just arrived to keep your movies and shows playing smoothly.";
				}
			}
			notice = kept;
		}

		Log.i("DalneviaControl", "control file " + top.optLong("serial") + " in force");
		Telemetry.count("control.applied");
		final long serial = top.optLong("serial");
		final long said = top.optLong("signedAt");
		final long nowMs = System.currentTimeMillis();
		Recent.note("control", String.valueOf(serial));
		Telemetry.run(() -> {
			final JSONObject r = Telemetry.base().put("type", "control_applied")
								 .put("staged", shown).put("serial", serial)
								 .put("hadSerial", had);
			// The lapse is floored at zero and truncated to whole seconds: 90500 ms gives 90.
			if (said > 0) r.put("signedAt", said).put("lapseSeconds", Math.max(0L, (nowMs - said) / 1000L));
			return r;
		});
		tell(false);
		return true;
	}


	/**
	 * Only an explicit false turns a flag off; a missing flag or a non-boolean value counts as on.
	 */
	public static boolean flag(final String name)
	{
		final JSONObject f = live.optJSONObject("flags");
		final Object v = f == null ? null : f.opt(name);
		return !(v instanceof Boolean) || (Boolean) v;
	}

	/**
	 * Never returns null; a missing section yields a new empty object.
	 */
	public static JSONObject section(final String name)
	{
		final JSONObject s = live.optJSONObject(name);
		return s == null ? new JSONObject() : s;
	}

	/**
	 * Clamps a numeric tune value: with min 1 and max 10, 2.7 gives 2 and 50 gives 10; a missing
	 * value, a non-number or NaN gives fallback.
	 */
	public static long tune(final String name, final long fallback, final long min, final long max)
	{
		final JSONObject t = live.optJSONObject("tune");
		final Object v = t == null ? null : t.opt(name);
		if (!(v instanceof Number)) return fallback;
		final double d = ((Number) v).doubleValue();
		if (Double.isNaN(d)) return fallback;
		return Math.max(min, Math.min(max, (long) d));
	}

	public static double tune(final String name, final double fallback, final double min, final double max)
	{
		final JSONObject t = live.optJSONObject("tune");
		final Object v = t == null ? null : t.opt(name);
		if (!(v instanceof Number)) return fallback;
		final double d = ((Number) v).doubleValue();
		return Double.isNaN(d) || Double.isInfinite(d) ? fallback : Math.max(min, Math.min(max, d));
	}

	public static void providers(final JSONObject set)
	{
		final java.util.HashMap<String, String> moved = new java.util.HashMap<>();
		final JSONObject p = set.optJSONObject("providers");
		final JSONObject hosts = p == null ? null : p.optJSONObject("hosts");
		for (final Iterator<String> k = hosts == null ? Collections.emptyIterator() : hosts.keys(); k.hasNext(); ) {
			final String name = k.next();
			final String value = hosts.optString(name);
			if (!value.startsWith("https://") || value.length() >= 120 || value.endsWith("/")) continue;
			moved.put(name, value);
		}

		final java.util.HashSet<String> skipped = new java.util.HashSet<>();
		final java.util.Set<String> options = off;
		for (final String s : options) {
			if (s.startsWith("provider.")) skipped.add(s.substring(9));
		}
		if (options.contains("providers")) java.util.Collections.addAll(skipped, Scrapers.PROVIDERS);

		final boolean fresh = !moved.equals(Scrapers.moved) || !skipped.equals(Scrapers.skipped);

		Scrapers.moved = Collections.unmodifiableMap(new java.util.HashMap<>(moved));
		Scrapers.skipped = Collections.unmodifiableSet(new java.util.HashSet<>(skipped));
		if (fresh) Scrapers.forget();
	}

	/**
	 * All conditions must hold; a missing rule matches everything. Builds compare against 59, this
	 * build's number.
	 */
	public static boolean matches(final JSONObject rule)
	{
		if (rule == null) return true;

		if (59 < rule.optInt("minBuild", 0)) return false;
		if (59 > rule.optInt("maxBuild", Integer.MAX_VALUE)) return false;
		if (Build.VERSION.SDK_INT < rule.optInt("minApi", 0)) return false;
		if (Build.VERSION.SDK_INT > rule.optInt("maxApi", Integer.MAX_VALUE)) return false;
		if (!oneOf(rule.opt("make"), Build.MANUFACTURER)) return false;
		if (!oneOf(rule.opt("model"), Build.MODEL)) return false;
		if (!oneOf(rule.opt("device"), Build.DEVICE)) return false;

		if (rule.has("percent")) {
			// Without a context the bucket counts as 100, so any percent rule fails.
			final double mine = app == null ? 100.0 :
								bucket(app.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE));
			// The device is inside when its bucket is below the percent: 25 with a bucket of 30.2
			// fails.
			if (mine >= rule.optDouble("percent")) return false;
		}

		// A tvs rule fails when no telemetry id is available.
		return !rule.has("tvs") || oneOf(rule.opt("tvs"), Telemetry.appContext == null ? null : Telemetry.id());
	}

	/**
	 * Case-insensitive; a missing cell matches any value, an array matches when any element does,
	 * and a null current value matches nothing else.
	 */
	public static boolean oneOf(final Object cell, final String now)
	{
		if (cell == null) return true;
		if (now == null) return false;
		if (cell instanceof JSONArray arr) {
			for (int i = 0; i < arr.length(); i++) {
				if (now.equalsIgnoreCase(arr.optString(i))) return true;
			}
			return false;
		}
		return now.equalsIgnoreCase(String.valueOf(cell));
	}

	public static JSONObject forPage(final Context at)
	throws org.json.JSONException
	{
		// An expired test is ended first so the page never shows its settings.
		expireTest();
		final Object e = Ui.active(at);
		return new JSONObject().put("serial", serial())
			   .put("messages", current(live.optJSONArray("messages"), true))
			   .put("requests", current(live.optJSONArray("requests"), false))
			   .put("update", section("update"))
			   .put("ui", section("ui"))
			   .put("holiday", e == null ? JSONObject.NULL : e);
	}

	public static JSONObject hello()
	throws org.json.JSONException
	{
		expireTest();
		final JSONObject t = test;
		final Object tv = Telemetry.appContext == null ? null : Telemetry.id();
		return new JSONObject().put("app", "DALNEVIA").put("version", "2.8.6").put("build", 59)
			   .put("tv", tv == null ? JSONObject.NULL : tv)
			   .put("make", Build.MANUFACTURER).put("model", Build.MODEL)
			   .put("serial", serial())
			   .put("website", live.optLong("website"))
			   .put("testing", t == null ? JSONObject.NULL : t.optString("label", "a test"))
			   .put("until", t == null ? 0L : t.optLong("until"));
	}

	public static String statsUrl()
	{
		final JSONObject s = section("stats");
		if (s.optBoolean("off")) return null;
		final String url = s.optString("url");
		return url.startsWith("https://") && url.endsWith("/") ? url : "https://stats.example/t/";
	}

	/**
	 * Filters messages (into true) or requests against when rules and a from/until window. The
	 * yyyy-MM-dd strings compare like dates, and both ends are inclusive.
	 */
	public static JSONArray current(final JSONArray all, final boolean into)
	throws org.json.JSONException
	{
		final JSONArray out = new JSONArray();
		final String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
		for (int i = 0; all != null && i < all.length(); i++) {
			final JSONObject item = all.optJSONObject(i);
			if (item == null || item.optString("id").isEmpty()) continue;
			// Messages need text; request ids must be 1 to 40 word characters or hyphens.
			if (into ? item.optString("text").isEmpty() : !item.optString("id").matches("[\\w-]{1,40}")) continue;
			if (!matches(item.optJSONObject("when"))) continue;
			if (!item.optString("from").isEmpty() && today.compareTo(item.optString("from")) < 0) continue;
			if (!item.optString("until").isEmpty() && today.compareTo(item.optString("until")) > 0) continue;

			out.put(into ? new JSONObject().put("id", item.optString("id")).put("title", item.optString("title", "From DALNEVIA"))
					.put("text", item.optString("text")).put("style", item.optString("style", "info"))
					: new JSONObject().put("id", item.optString("id")).put("ask", item.optString("ask")));
		}
		return out;
	}

	public static String summary()
	{
		if (serial() == 0L && !live.has("testing") && !live.has("website")) return "none received";
		final StringBuilder b = new StringBuilder("serial ");
		b.append(serial());
		final JSONArray applied = live.optJSONArray("applied");
		if (applied != null && applied.length() > 0) b.append(" | patches ").append(applied);
		if (live.has("website")) b.append(" | website ").append(live.optLong("website"));
		if (!contentOn(now)) b.append(" | website shut out");
		if (live.has("testing")) b.append(" | testing ").append(live.optString("testing"));
		for (final String k : new String[]{"off", "settings", "providers", "update", "ui", "tune", "flags"}) {
			if (live.has(k)) b.append(" | ").append(k).append(' ').append(live.opt(k));
		}
		// Only the first twelve names of each table are listed.
		for (final String k : new String[]{"recipes", "addons", "endpoints", "agents", "aliases"}) {
			final JSONObject o = live.optJSONObject(k);
			if (o == null || o.length() == 0) continue;
			b.append(" | ").append(k);
			final Iterator<String> names = o.keys();
			// Fifteen names print the first twelve followed by ", +3".
			for (int i = 0; names.hasNext() && i < 12; i++) b.append(i == 0 ? " " : ", ").append(names.next());
			if (o.length() > 12) b.append(", +").append(o.length() - 12);
		}
		final JSONObject releases = live.optJSONObject("releases");
		if (releases != null && releases.length() > 0) {
			b.append(" | releases");
			for (final Iterator<String> names = releases.keys(); names.hasNext(); ) {
				final String name = names.next();
				final Object v = releases.opt(name);
				// A release entry counts its array length, or 1 when it is a single value.
				b.append(' ').append(name).append(' ').append(v instanceof JSONArray ? ((JSONArray) v).length() : 1);
			}
		}
		if (live.has("pollSeconds")) b.append(" | pollSeconds ").append(live.opt("pollSeconds"));
		if (live.has("notice")) b.append(" | notice ").append(Boolean.FALSE.equals(live.opt("notice")) ? "off" : "own words");
		final JSONObject web = live.optJSONObject("web");
		final JSONObject files = web == null ? null : web.optJSONObject("files");
		if (files != null) {
			b.append(" | web build ").append(web.opt("build")).append(", ").append(files.length()).append(" files")
			 .append(web.optBoolean("now") ? ", now" : "");
		}
		else if (web != null && web.length() > 0) {
			b.append(" | web (an older build's) ").append(web.length()).append(" files");
		}
		return Recs.scrub(b.toString());
	}

	static final String SIGNED_FILE = "control.json";

	static final String SIGNATURE_FILE = "control.sig";

	public static File dir(final Context at)
	{
		final File d = new File(at.getFilesDir(), "control");
		d.mkdirs();
		return d;
	}

	public static synchronized void load(final Context at)
	{
		// Runs once per process; app is set first so later calls return at once.
		if (app != null) return;
		app = at.getApplicationContext();
		JSONObject inside = new JSONObject();
		JSONObject fetched = new JSONObject();
		try (java.io.InputStream in = app.getAssets().open(SHIPPED)) {
			inside = new JSONObject(new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (final Exception ignored) {
		}
		try {
			fetched = new JSONObject(new String(read(new File(dir(app), SIGNED_FILE)), java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (final Exception ignored) {
		}
		JSONObject used;
		// A shipped asset with a positive serial is a whole document and wins only when it is
		// newer than the stored file and not a test. Without a serial it becomes the base layer
		// instead.
		if (inside.optLong("serial") > 0) {
			if (inside.optLong("serial") > fetched.optLong("serial") && !inside.optBoolean("test")) {
				bakedOnly = true;
				used = inside;
			}
			else used = fetched;
		}
		else {
			shipped = inside;
			used = fetched;
		}
		try {
			test = checkTest(read(new File(dir(app), TEST_FILE)), read(new File(dir(app), TEST_SIGNATURE)));
		}
		catch (final Exception ignored) {
		}
		// An invalid or expired stored test is deleted so it is not rechecked on every start.
		if (test == null) dropTestFiles();
		apply(used);
	}

	static final String TEST_FILE = "test.json";

	static final String TEST_SIGNATURE = "test.sig";

	/**
	 * Needs a good signature, test set to true and an until time within the next 48 hours; until
	 * 50 hours ahead gives null.
	 */
	public static JSONObject checkTest(final byte[] raw, final byte[] signature)
	throws org.json.JSONException
	{
		if (!verify(raw, signature, KEY)) return null;
		final JSONObject t = new JSONObject(new String(raw, java.nio.charset.StandardCharsets.UTF_8));
		final long now = System.currentTimeMillis();
		final long until = t.optLong("until");
		final boolean ok = t.optBoolean("test") && until > now && until <= now + 48L * 60L * 60L * 1000L;
		return ok ? t : null;
	}

	/**
	 * Returns null on success or a reason for the sender. The files are written so load can
	 * restore the test, and listeners are told with surprise set.
	 */
	public static synchronized String test(final byte[] raw, final byte[] signature)
	{
		if (app == null) return "DALNEVIA is still starting";
		JSONObject t = null;
		try {
			t = checkTest(raw, signature);
		}
		catch (final Exception ignored) {
		}
		if (t == null) return "not signed with DALNEVIA's key, or its time is up";
		try {
			write(new File(dir(app), TEST_FILE), raw);
			write(new File(dir(app), TEST_SIGNATURE), signature);
		}
		catch (final IOException ignored) {
		}
		test = t;
		apply(now);
		notice = null;
		Telemetry.count("control.test");
		tell(true);
		return null;
	}

	public static synchronized void endTest()
	{
		if (test == null) return;
		test = null;
		dropTestFiles();
		apply(now);
		notice = null;
		tell(true);
	}

	/**
	 * Called by readers before they report test state, so expiry needs no timer.
	 */
	public static void expireTest()
	{
		final JSONObject t = test;
		if (t != null && t.optLong("until") <= System.currentTimeMillis()) endTest();
	}

	public static void dropTestFiles()
	{
		if (app == null) return;
		new File(dir(app), TEST_FILE).delete();
		new File(dir(app), TEST_SIGNATURE).delete();
	}

	/** This device's lasting place from 0 to 100 for rollouts by percent. */
	static double bucket(final SharedPreferences prefs)
	{
		// -1 marks a device with no bucket yet; the first draw is stored and kept from then on.
		double v = prefs.getFloat("bucket", -1f);
		if (v < 0d) {
			v = new java.security.SecureRandom().nextDouble() * 100d;
			prefs.edit().putFloat("bucket", (float) v).apply();
		}
		return v;
	}

	/**
	 * Nested objects merge recursively into copies, and the messages, requests and off arrays are
	 * concatenated old then new, so off ["a"] and ["b"] give ["a","b"]. Any other value simply
	 * replaces the old one.
	 */
	public static void merge(final JSONObject into, final JSONObject from)
	{
		for (final Iterator<String> k = from.keys(); k.hasNext(); ) {
			final String name = k.next();
			final Object nu = from.opt(name);
			final Object old = into.opt(name);
			if (nu instanceof JSONObject newObj && old instanceof JSONObject oldObj) {
				final JSONObject step = copyWithout("", oldObj);
				merge(step, newObj);
				put(into, name, step);
			}
			else if (nu instanceof JSONArray && old instanceof JSONArray
					 && (name.equals("messages") || name.equals("requests") || name.equals("off"))) {
				final JSONArray to = new JSONArray();
				for (final JSONArray a : new JSONArray[]{(JSONArray) old, (JSONArray) nu}) {
					for (int i = 0; i < a.length(); i++) to.put(a.opt(i));
				}
				put(into, name, to);
			}
			else {
				put(into, name, nu);
			}
		}
	}

	/**
	 * Shallow copy without one key; nested values are shared with from.
	 */
	public static JSONObject copyWithout(final String skip, final JSONObject from)
	{
		final JSONObject into = new JSONObject();
		for (final Iterator<String> k = from.keys(); k.hasNext(); ) {
			final String name = k.next();
			if (!name.equals(skip)) put(into, name, from.opt(name));
		}
		return into;
	}

	/**
	 * A put that JSONObject rejects is dropped without notice.
	 */
	public static void put(final JSONObject into, final String name, final Object value)
	{
		try {
			into.put(name, value);
		}
		catch (final JSONException ignored) {
		}
	}

	/**
	 * Any decoding or crypto failure reads as an invalid signature.
	 */
	public static boolean verify(final byte[] payload, final byte[] signature, final String publicKey)
	{
		try {
			final java.security.PublicKey key = java.security.KeyFactory
												.getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			final java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
			s.initVerify(key);
			s.update(payload);
			return s.verify(signature);
		}
		catch (final Exception e) {
			return false;
		}
	}

	/** Newer serials, or the baked-in serial again while only the shipped copy is on hand. */
	public static boolean wanted(final long candidate)
	{
		return candidate > serial() || bakedOnly && candidate == serial() && candidate > 0;
	}

	public static void write(final File file, final byte[] bytes)
	throws IOException
	{
		// Writes to a .part file then renames it, so a reader never sees a half-written file; a
		// failed rename throws.
		file.getParentFile().mkdirs();
		final File tmp = new File(file.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write(bytes);
		}
		if (!tmp.renameTo(file)) throw new IOException("Couldn't keep " + file.getName());
	}

	public static byte[] read(final File file)
	throws IOException
	{
		try (InputStream in = new FileInputStream(file)) {
			return readAll(in);
		}
	}

	public static byte[] readAll(final InputStream in)
	throws IOException
	{
		try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			final byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * Returns an empty object when the stored content is missing, unreadable or not signed with
	 * key.
	 */
	public static JSONObject storedContent(final String key)
	{
		try {
			final byte[] raw = read(new File(dir(app), "content.json"));
			if (verify(raw, read(new File(dir(app), "content.sig")), key)) {
				return new JSONObject(new String(raw, java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		catch (final Exception ignored) {
		}
		return new JSONObject();
	}


	public static long noticeAt;

	/**
	 * Serial whose full fetch last failed on every address, and when that happened.
	 */
	public static long failedSaid;

	public static long failedAt;

	public static void listen(final ChangeListener one)
	{
		// Each listener is kept once, however often it registers.
		if (one != null && !listeners.contains(one)) listeners.add(one);
	}

	/**
	 * Hands each listener the current test document; surprise is true for test changes. A failing
	 * listener is logged and the rest are still told.
	 */
	public static void tell(final boolean surprise)
	{
		final JSONObject enforce = test;
		for (final ChangeListener l : listeners) {
			try {
				l.changed(enforce, surprise);
			}
			catch (final RuntimeException e) {
				Log.w("DalneviaControl", "a listener failed: " + e);
			}
		}
	}

	public static void soon()
	{
		final Context at = app;
		if (at == null) return;
		synchronized (POLLING) {
			final long clock = System.currentTimeMillis();
			// Asks for an extra poll at most once per 15 s, and only while in use.
			if (!inUse || clock - soonAt < 15_000L) return;
			soonAt = clock;
		}
		try {
			poller().execute(() -> poll(at));
		}
		catch (final RuntimeException ignored) {
		}
	}
}
