package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The "web" section of the control document: a set of files, each named by
 * its path and pinned by its SHA-256, fetched into its own directory before
 * the WebView uses it. Sets marked bad fall back to the built-in files.
 */
public abstract class WebFix {
  private static final String TAG = "DalneviaWebFix";
  private static final String BAD = "bad";
  private static final String DIR = "webfix";
  private static final String CONTROL = "control";
  private static final String SECTION = "web";
  private static final String READY = "ready";
  private static final String PROVEN = "proven";
  private static final String STORE = "dalnevia_webfix";
  private static final String BUILD_KEY = "build";
  private static final int BUILD = 59;
  private static final int PROTOCOL = 59;
  private static final long MAX_FILE = 2097152L;
  private static final long MAX_SET = 8388608L;

  public static String failed;
  public static long failedAt;
  public static boolean listening;
  public static final Pattern PATH = Pattern.compile("[A-Za-z0-9._/-]{1,120}");
  public static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

  /**
   * Records the set's id in the bad list, keeps the last 20, and logs and counts the mark even
   * when the id was already listed.
   */
  public static void bad(Context c, SyncLibrary lib, String why) {
    if (lib == null) return;
    try {
      String id = (String) lib.library;
      SharedPreferences prefs = store(c);
      if (!bad(prefs, id)) {
        ArrayList<String> all = new ArrayList<>();
        // Only hash-shaped entries survive the rewrite, so stray text in the store is dropped.
        for (String s : prefs.getString(BAD, "").split(" ")) if (HASH.matcher(s).matches()) all.add(s);
        all.add(id);
        while (all.size() > 20) all.remove(0);
        prefs.edit().putString(BAD, TextUtils.join(" ", all)).commit();
      }
    } catch (RuntimeException e) {
      android.util.Log.w(TAG, "bad: " + e);
    }
    android.util.Log.w(TAG, "set " + lib.library + " bad (" + why + "): the built-in files from now");
    Telemetry.count("webfix.bad");
    Telemetry.count("webfix.bad." + why);
    Telemetry.web((String) lib.library, "bad", why);
  }
  public static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    //noinspection ResultOfMethodCallIgnored
    f.delete();
  }
  /** Whether the whole set is on disk, each file checked against its hash. */
  public static boolean fetch(Context c, String library, java.util.TreeMap<String, String> files) {
    File dir = new File(new File(c.getFilesDir(), DIR), library);
    ArrayList<String> bases = Updater.addresses(c);
    long total = 0;
    for (Map.Entry<String, String> e : files.entrySet()) {
      // The wanted set may have changed meanwhile: stop pulling the old one.
      if (!library.equals(wanted())) return false;
      String path = e.getKey(), sha = e.getValue();
      File out = new File(dir, path);
      // Belt and braces under the PATH pattern: the canonical path must BE
      // under the library directory — nothing may name its way out of it.
      boolean inside = false;
      // The separator is appended so a sibling like "abc2" never passes as inside "abc". An
      // IOException leaves this false, which fails the whole fetch.
      try { inside = out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator); }
      catch (java.io.IOException ignored) {}
      if (!inside) return false;
      // Already on disk and the bytes are the promised bytes: kept, not
      // re-fetched.
      long got = -1;
      if (out.isFile()) {
        try (java.io.InputStream in = new java.io.FileInputStream(out)) {
          java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
          byte[] buf = new byte[16384]; int n; long len = 0;
          while ((n = in.read(buf)) > 0) {
            d.update(buf, 0, n);
            // Hashing stops past MAX_FILE, so an oversized file on disk is never taken as present.
            if ((len += n) > MAX_FILE) break;
          }
          if (len <= MAX_FILE && sha.equals(hex(d.digest()))) got = len;
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException ignored) {}
      }
      for (int b = 0; got < 0 && b < bases.size(); b++) {
        // Written to a sibling temp file and renamed into place, so a torn
        // fetch never leaves a half-file; the query pins the expected hash.
        long cap = Math.min(MAX_FILE, MAX_SET - total);
        if (cap <= 0) break;      // no room left under MAX_SET
        String asked = bases.get(b) + "web/" + PROTOCOL + "/" + path
          + "?v=" + sha.substring(0, 12);
        File tmp = new File(out.getPath() + "~");
        try {
          Net.Response r = Net.get(20_000, asked, (int) cap);
          byte[] body = (byte[]) r.body;
          // A bad status or a wrong hash moves on to the next address. The finally block still
          // removes tmp.
          if (!r.ok()) continue;
          String sum = hex(java.security.MessageDigest
            .getInstance("SHA-256").digest(body));
          if (!sha.equals(sum)) continue;
          File parent = out.getParentFile();
          if (parent != null) //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
          try (java.io.OutputStream o = new java.io.FileOutputStream(tmp)) { o.write(body); }
          // A failed rename counts as not fetched, so the next address is tried.
          got = tmp.renameTo(out) ? body.length : -1;
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException | RuntimeException ignored) {
          // A failed download only moves on to the next address.
        } finally {
          //noinspection ResultOfMethodCallIgnored
          tmp.delete();
        }
      }
      if (got < 0) {
        android.util.Log.w(TAG, "set " + library + ": " + path + " couldn't be fetched");
        return false;
      }
      total += got;
      // Files already on disk count toward MAX_SET too, so a set over 8 MiB in total fails.
      if (total > MAX_SET) return false;
    }
    return true;
  }
  /** Parse + contain the wire shape. Null = a manifest we don't trust; the
   *  built-in files it is. A path may only name content inside its own dir. */
  public static java.util.TreeMap<String, String> files(JSONObject web) {
    // build must be a JSON number equal to BUILD. The string "59" is rejected.
    if (web == null || !(web.opt("build") instanceof Number)
        || web.optLong("build", -1) != BUILD) return null;
    JSONObject map = web.optJSONObject("files");
    // Between 1 and 200 files, or the manifest is not used.
    if (map == null || map.length() == 0 || map.length() > 200) return null;
    java.util.TreeMap<String, String> out = new java.util.TreeMap<>();
    for (java.util.Iterator<String> it = map.keys(); it.hasNext();) {
      String path = it.next();
      Object v = map.opt(path);
      // Upper-case hex is accepted. A non-string value becomes "", which fails HASH.
      String sha = v instanceof String ? ((String) v).toLowerCase(java.util.Locale.US) : "";
      // One bad path rejects the whole manifest, not just that entry.
      if (path == null || !PATH.matcher(path).matches()
          || path.contains("..") || path.startsWith("/") || path.endsWith("/")
          || path.contains("//")) return null;
      for (String seg : path.split("/")) if (seg.equals(".")) return null;
      if (!HASH.matcher(sha).matches()) return null;
      out.put(path, sha);
    }
    return out;
  }
  public static String hex(byte[] b) {
    StringBuilder s = new StringBuilder(b.length * 2);
    // Two lower-case digits per byte, so 0x0f gives "0f" and a digest gives 64 characters.
    for (byte x : b) { s.append(Character.forDigit((x >> 4) & 0xF, 16)); s.append(Character.forDigit(x & 0xF, 16)); }
    return s.toString();
  }
  /** The library's identity: SHA-256 over the sorted path+hash map. */
  public static String id(java.util.TreeMap<String, String> files) {
    // TreeMap order makes the id independent of JSON key order. PATH and HASH keep every character
    // ASCII.
    StringBuilder m = new StringBuilder();
    for (Map.Entry<String, String> e : files.entrySet())
      m.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
    try {
      return hex(java.security.MessageDigest.getInstance("SHA-256")
        .digest(m.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
    } catch (java.security.NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256.
      throw new IllegalStateException(e);
    }
  }
  /** The one worker, a single thread created on first use. */
  public static ScheduledExecutorService worker;

  /** Runs the task on the worker after the given number of seconds. */
  public static synchronized void later(Runnable r, long sec) {
    try {
      // Created under the class lock, so there is only ever one executor. Its single thread runs
      // looks one at a time.
      if (worker == null)
        worker = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
          DalneviaApp.quiet("dalnevia-webfix"));
      worker.schedule(r, sec, java.util.concurrent.TimeUnit.SECONDS);
    } catch (RuntimeException e) {
      android.util.Log.w(TAG, "later: " + e);
    }
  }
  /** Whether the old files/control/web directory has been dealt with. */
  public static boolean legacyGone;

  /** Deletes the old files/control/web directory, once per process. */
  public static void legacy(Context c) {
    synchronized (WebFix.class) {
      if (legacyGone) return;
      // The flag is set before deleting, so concurrent callers never both delete. A failed delete
      // is not retried.
      legacyGone = true;
    }
    File control = new File(new File(c.getFilesDir(), CONTROL), "web");
    if (control.exists()) {
      delete(control);
    }
  }

  /** Brings the wanted set onto disk. interactive skips the ten-minute wait
   *  after a failed fetch of the same set. */
  public static void look(Context c, boolean interactive) {
    try {
      DalneviaApp.awaitStart();
      legacy(c);
      java.util.TreeMap<String, String> files = files(Control.section(SECTION));
      String wanted = files == null ? null : id(files);
      SharedPreferences prefs = store(c);
      // A set marked bad is never fetched again.
      if (wanted != null && bad(prefs, wanted)) wanted = null;
      tidy(c, wanted);
      if (wanted == null) return;
      String ready = prefs.getString(READY, "");
      File dir = new File(new File(c.getFilesDir(), DIR), wanted);
      if (wanted.equals(ready) && dir.isDirectory()) return;
      long now = System.currentTimeMillis();
      synchronized (WebFix.class) {
        // Ten minutes (600,000 ms) of back-off after a failure of the same set, unless
        // interactive.
        if (!interactive && wanted.equals(failed) && now - failedAt < 600_000) return;
      }
      if (fetch(c, wanted, files)) {
        prefs.edit().putString(READY, wanted).apply();
        android.util.Log.i(TAG, "set " + wanted + " ready (" + files.size() + " files)");
        Telemetry.count("webfix.ready");
        // Record a notice unless the control turned notices off or this set
        // is already the one in use.
        if (wanted.equals(wanted())) {
          JSONObject live = Control.live;
          if (!Boolean.FALSE.equals(live.opt("notice")) && !wanted.equals(inUse))
            Qr.record(c, "web:" + wanted, "ready", Qr.notes(live), wanted);
        }
      } else if (wanted.equals(wanted())) {
        // Only a set that is still wanted holds off the next attempt.
        synchronized (WebFix.class) { failed = wanted; failedAt = now; }
        Telemetry.count("webfix.fetchFailed");
      }
    } catch (Throwable t) {
      android.util.Log.w(TAG, "look: " + t);
    }
  }
  public static SharedPreferences store(Context c) {
    SharedPreferences p = c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    // A different BUILD clears the store, dropping the bad list, READY and PROVEN.
    if (p.getInt(BUILD_KEY, 0) != BUILD)
      p.edit().clear().putInt(BUILD_KEY, BUILD).apply();
    return p;
  }
  /** The library the WebView is using; tidy() leaves its directory alone. */
  public static String inUse;

  /** Removes everything but the library the manifest asks for and the one
   *  in use. Entries are renamed to a "~" name under the lock and deleted
   *  after it; "~" entries left from before are deleted as they are. */
  public static void tidy(Context c, String wanted) {
    File dir = new File(c.getFilesDir(), DIR);
    File[] kids = dir.listFiles();
    if (kids == null) return;
    ArrayList<File> parked = new ArrayList<>();
    // inUse is read under the lock.
    synchronized (WebFix.class) {
      for (File k : kids) {
        String n = k.getName();
        // A null wanted matches no entry, so only inUse is kept.
        if (n.equals(wanted) || n.equals(inUse)) continue;
        File parked_k = n.startsWith("~") ? k
          : new File(dir, "~" + n + "-" + System.nanoTime());
        // If the rename fails, the entry stays and is tried again on the next tidy.
        if (parked_k == k ? true
            : k.renameTo(parked_k)) parked.add(parked_k);
      }
    }
    // The actual deletions never run under the lock.
    for (File k : parked) delete(k);
  }
  /** The library the current manifest asks for. */
  public static String wanted() {
    java.util.TreeMap<String, String> files = files(Control.section(SECTION));
    return files == null ? null : id(files);
  }

  /** The ready library, if the current manifest's set is fully on disk and
   *  not marked bad. */
  public static SyncLibrary whole(MainActivity act) {
    java.util.TreeMap<String, String> files = files(Control.section(SECTION));
    if (files == null) return null;

    String wanted = id(files);
    SharedPreferences prefs = store(act);
    File dir = new File(new File(act.getFilesDir(), DIR), wanted);
    // Requires READY to match, no bad mark, and the directory to exist.
    if (!wanted.equals(prefs.getString(READY, "")) || bad(prefs, wanted)
        || !dir.isDirectory()) return null;

    return new SyncLibrary(wanted, wanted.equals(prefs.getString(PROVEN, "")), dir, Collections.unmodifiableSet(new java.util.HashSet<>(files.keySet())));
  }
  /** The page came up on this set: it is the one in use and proven, and
   *  the other sets' directories go. */
  public static void settle(Context c, SyncLibrary set) {
    String id = (String) set.library;
    synchronized (WebFix.class) { inUse = id; }
    store(c).edit().putString(PROVEN, id).apply();
    new SyncWork(12, c, set).run();
    tidy(c, wanted());
  }
  public static boolean bad(SharedPreferences prefs, String id) {
    // Padding with spaces makes only whole ids match, never a prefix or suffix.
    return (" " + prefs.getString(BAD, "") + " ").contains(" " + id + " ");
  }
}
