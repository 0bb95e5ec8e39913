/*
 * Turns text into a QR code drawn as SVG markup, and also gathers chip, CPU and GPU details and
 * keeps quick-fix notices. svg() picks the smallest version whose level-L capacity from data()
 * fits the payload. It then lays fixed patterns through set() and formatPlaces(), packs bits with
 * put(), adds Reed–Solomon check bytes built with times(), and keeps the mask with the lowest
 * penalty, scanned through at(). about() gathers soc(), cores() and graphics() into a map through
 * the map put() helper and caches it in shared preferences. record() writes the single stored
 * notice in "hotfix_notices", latest() turns it into a title and text, and notes() and accepted()
 * decide what gets recorded.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Tiny QR-code encoder: builds a QR code (byte mode, up to version 40,
 * error-correction level L) and returns it as an SVG string. Also reports
 * chip, CPU and GPU details and keeps the latest quick-fix notice.
 */
public abstract class Qr {
  /** CHECK[level][version - 1] is ECC codewords per block, BLOCKS[level][version - 1] the block count (ISO/IEC 18004). Rows are levels L, M, Q, H; Level L = row 0. */
  public static final int[][] CHECK = {
      {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
      {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
      {13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
      {17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30}
  };
  /**
   * Only row 0 of this table and of CHECK is read here, by data() and svg(), indexed by version -
   * 1, so version 1 maps to column 0.
   */
  public static final int[][] BLOCKS = {
      {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
      {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
      {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
      {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81}
  };

  /** Names an ARM core from the implementer and part fields of /proc/cpuinfo. */
  public static String partName(String impl, String part) {
    int n;
    try {
      // Integer.decode accepts the "0x" hex form, so "0xd03" becomes 3331 and reaches the
      // Cortex-A53 case; text it rejects falls back to the raw part.
      n = Integer.decode(part);
    } catch (Exception e) {
      return "core " + part;
    }
    // A non-null, non-empty implementer returns here before the table, so the named cases are
    // reached only when impl is null or empty.
    if (impl != null && !impl.equalsIgnoreCase(""))
      return "core " + part + " (maker " + impl + ")";
    switch (n) {
      case 0xc07:
        return "Cortex-A7";
      case 0xc09:
        return "Cortex-A9";
      case 0xc0e:
        return "Cortex-A17";
      case 0xc0f:
        return "Cortex-A15";
      case 0xd01:
        return "Cortex-A32";
      case 0xd03:
        return "Cortex-A53";
      case 0xd04:
        return "Cortex-A35";
      case 0xd05:
        return "Cortex-A55";
      case 0xd07:
        return "Cortex-A57";
      case 0xd08:
        return "Cortex-A72";
      case 0xd09:
        return "Cortex-A73";
      case 0xd0a:
        return "Cortex-A75";
      case 0xd0b:
        return "Cortex-A76";
      case 0xd0d:
        return "Cortex-A77";
      case 0xd41:
        return "Cortex-A78";
      case 0xd44:
        return "Cortex-X1";
      case 0xd46:
        return "Cortex-A510";
      case 0xd47:
        return "Cortex-A710";
      // Part numbers outside the table keep the raw field text, as in the decode-failure path.
      default:
        return "core " + part;
    }
  }

  /** Chip name from Build, /proc/cpuinfo or the board platform property. */
  public static String soc() {
    // From API level 31 Build reports the SoC directly; an empty or "unknown" model falls through
    // to the file and property probes, and an "unknown" manufacturer is dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.SOC_MODEL.isEmpty()
        && !Build.SOC_MODEL.equals("unknown"))
      return (Build.SOC_MANUFACTURER.equals("unknown") ? "" : Build.SOC_MANUFACTURER + " ") + Build.SOC_MODEL;
    java.util.LinkedHashMap<String, String> info = new java.util.LinkedHashMap<>();
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader("/proc/cpuinfo"))) {
      String line;
      while ((line = r.readLine()) != null) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          String key = line.substring(0, colon).trim();
          // Keeps only the first value per key, so keys repeated in later core sections are
          // ignored.
          if (!info.containsKey(key))
            info.put(key, line.substring(colon + 1).trim());
        }
      }
    } catch (Exception ignored) {
    }

    // A non-empty Hardware line wins; if the file could not be read the map is empty and the
    // getprop probe runs.
    String hardware = info.get("Hardware");
    if (hardware != null && !hardware.isEmpty())
      return hardware;
    String platform = "";
    // Fall back to the board platform property.
    try {
      // Merging stderr into stdout leaves a single stream to read; only its first line is used.
      Process process = new ProcessBuilder("getprop", "ro.board.platform").redirectErrorStream(true).start();
      try (java.io.BufferedReader r = new java.io.BufferedReader(
          new java.io.InputStreamReader(process.getInputStream()))) {
        String line = r.readLine();
        platform = line == null ? "" : line.trim();
      } finally {
        // Runs in finally so the child process is ended even when reading throws.
        process.destroy();
      }
    } catch (Exception ignored) {
    }
    // The platform and Build.HARDWARE are shown together only when they differ ignoring case, e.g.
    // "abc" and "xyz" give "abc (xyz)"; otherwise Build.HARDWARE alone is returned.
    if (!platform.isEmpty() && !platform.equalsIgnoreCase(Build.HARDWARE))
      return platform + " (" + Build.HARDWARE + ")";
    return Build.HARDWARE;
  }

  /**
   * CPU summary, grouped by core type and maximum frequency. Core type is
   * the part number from /proc/cpuinfo; per-core max frequency comes from
   * cpufreq sysfs.
   */
  public static String cores() {
    // Part name per logical core, in order, from /proc/cpuinfo.
    java.util.ArrayList<String> parts = new java.util.ArrayList<>();
    String implementer = null;
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader("/proc/cpuinfo"))) {
      String line;
      while ((line = r.readLine()) != null) {
        int colon = line.indexOf(':');
        if (colon < 0)
          continue;
        String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
        // The implementer carries forward: each later "CPU part" line is named with the most
        // recent implementer, which is null until one appears.
        if (key.equals("CPU implementer"))
          implementer = value;
        else if (key.equals("CPU part"))
          parts.add(partName(implementer, value));
      }
    } catch (Exception ignored) {
    }

    // Insertion order keeps groups in order of first appearance, from cpu0 upward.
    java.util.LinkedHashMap<String, Integer> groups = new java.util.LinkedHashMap<>();
    // Loops over the processor count the runtime reports; cores beyond the parsed part list are
    // named "core".
    int cores = Runtime.getRuntime().availableProcessors();
    for (int i = 0; i < cores; i++) {
      String name = i < parts.size() && parts.get(i) != null ? parts.get(i) : "core";
      long maxKhz = 0;
      try (java.io.BufferedReader r = new java.io.BufferedReader(
          new java.io.FileReader("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"))) {
        // A missing or non-numeric file, or a null line failing at trim(), is swallowed and leaves
        // maxKhz at 0.
        maxKhz = Long.parseLong(r.readLine().trim());
      } catch (Exception ignored) {
      }
      String key = name + (maxKhz > 0 ? String.format(Locale.US, "", maxKhz / 1e6) : "");
      Integer prev = groups.get(key);
      // Cores with equal keys share one count; the first core of a key stores 1.
      groups.put(key, (prev == null ? 0 : prev) + 1);
    }
    StringBuilder out = new StringBuilder();
    for (java.util.Map.Entry<String, Integer> e : groups.entrySet())
      out.append(out.length() > 0 ? " + " : "").append(e.getValue()).append("")
          .append(e.getKey());
    return out.toString();
  }

  /** FNV-1a 64-bit hash; never returns 0. */
  public static long print(String text) {
    // Starts from the 64-bit FNV offset basis and multiplies by the FNV prime; long overflow wraps
    // modulo 2^64. Each UTF-16 char is XORed in whole, not byte by byte.
    long hash = -3750763034362895579L;
    for (int i = 0; i < text.length(); i++)
      hash = (hash ^ text.charAt(i)) * 1099511628211L;
    // Remapping 0 to 1 keeps 0 out of the results; an empty text returns the offset basis.
    return hash == 0L ? 1L : hash;
  }

  /**
   * GPU identity: {renderer, GL version}, read from a throwaway pbuffer
   * context. Empty strings when EGL or GL gives nothing.
   */
  public static String[] graphics() {
    // Slot 0 holds the renderer and slot 1 the GL version; every early return hands back these
    // empty strings.
    String[] out = {"", ""};
    android.opengl.EGLDisplay display = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
    if (display == android.opengl.EGL14.EGL_NO_DISPLAY)
      return out;
    int[] version = new int[2];
    if (!android.opengl.EGL14.eglInitialize(display, version, 0, version, 1))
      return out;
    android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
    int[] numConfigs = new int[1];
    // Asks for one config able to render OpenGL ES 2 into a pbuffer; a failed call or zero matches
    // ends the probe.
    if (!android.opengl.EGL14.eglChooseConfig(display, new int[] { android.opengl.EGL14.EGL_RENDERABLE_TYPE,
        android.opengl.EGL14.EGL_OPENGL_ES2_BIT, android.opengl.EGL14.EGL_SURFACE_TYPE,
        android.opengl.EGL14.EGL_PBUFFER_BIT, android.opengl.EGL14.EGL_NONE }, 0, configs,
        0, 1, numConfigs, 0)
        || numConfigs[0] == 0)
      return out;
    android.opengl.EGLContext context = android.opengl.EGL14.eglCreateContext(display, configs[0],
        android.opengl.EGL14.EGL_NO_CONTEXT,
        new int[] { android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE }, 0);
    if (context == android.opengl.EGL14.EGL_NO_CONTEXT)
      return out;
    // A 1x1 pbuffer gives the context something to be made current on without a window;
    // glGetString needs a current context.
    android.opengl.EGLSurface surface = android.opengl.EGL14.eglCreatePbufferSurface(display, configs[0],
        new int[] { android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE }, 0);
    try {
      if (surface == android.opengl.EGL14.EGL_NO_SURFACE
          || !android.opengl.EGL14.eglMakeCurrent(display, surface, surface, context))
        return out;
      // Some drivers return null; keep empty strings instead.
      String renderer = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER);
      String glVersion = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
      out[0] = renderer != null ? renderer : "";
      out[1] = glVersion != null ? glVersion : "";
    } finally {
      // The context is unbound before it and the surface are destroyed, and eglReleaseThread
      // clears this thread's EGL state, on every path through the try, including its early return.
      android.opengl.EGL14.eglMakeCurrent(display, android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_SURFACE,
          android.opengl.EGL14.EGL_NO_CONTEXT);
      if (surface != android.opengl.EGL14.EGL_NO_SURFACE)
        android.opengl.EGL14.eglDestroySurface(display, surface);
      android.opengl.EGL14.eglDestroyContext(display, context);
      android.opengl.EGL14.eglReleaseThread();
    }
    return out;
  }

  /** Chip, CPU and GPU details, cached per Android build and app build. */
  public static synchronized LinkedHashMap<String, String> about(android.content.Context ctx) {
    // The static lock makes concurrent callers wait instead of probing and writing the cache at
    // the same time.
    android.content.SharedPreferences cache = ctx.getSharedPreferences("dalnevia_chip", Context.MODE_PRIVATE);
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    // Keyed by Build.FINGERPRINT and the app build so a stale value is not reused.
    final String key = android.os.Build.FINGERPRINT + "/59";
    // On a hit the map is rebuilt from the four stored names in fixed order, skipping empty ones,
    // with no probing.
    if (key.equals(cache.getString("for", null)))
      for (String name : new String[] { "chip", "cpu", "gpu", "gl" }) {
        String value = cache.getString(name, "");
        if (!value.isEmpty())
          out.put(name, value);
      }
    else {
      // On a miss all four values are probed, and put() drops null or blank ones, so the map may
      // hold fewer than four entries.
      put(out, "chip", soc());
      put(out, "cpu", cores());
      String[] gl = graphics();
      put(out, "gpu", gl[0]);
      put(out, "gl", gl[1]);
      // clear() drops every old entry, so a value missing from this probe cannot survive from an
      // earlier one. The stored key marks even a partial result as valid, so it is not probed
      // again until the key changes.
      android.content.SharedPreferences.Editor edit = cache.edit().clear().putString("for", key);
      for (Object entry : out.entrySet()) {
        java.util.Map.Entry<String, String> valueEntry = (java.util.Map.Entry<String, String>) entry;
        edit.putString(valueEntry.getKey(), valueEntry.getValue());
      }
      edit.apply();
    }
    return out;
  }

  /** Sets a function module and marks it reserved; ignores positions outside the matrix. */
  public static void set(boolean[][] matrix, boolean[][] reserved, int x, int y, boolean dark) {
    // One length serves both axes because the matrix is square; out-of-range positions let the
    // finder loop in svg() run its full 9x9 square at the edges.
    if (x < 0 || y < 0 || x >= matrix.length || y >= matrix.length)
      return;
    matrix[y][x] = dark;
    reserved[y][x] = true;
  }

  /**
   * transpose 0 reads row line at column offset, 1 reads column line at row offset, so one scan
   * covers rows and columns.
   */
  public static boolean at(boolean[][] modules, int transpose, int line, int offset) {
    return transpose == 0 ? modules[line][offset] : modules[offset][line];
  }

  /** Both positions of format bit {@code index}, as {x, y} pairs. */
  public static int[][] formatPlaces(int size, int index) {
    // The primary copy runs down column 8 and then along row 8: indices 0-5 go to rows 0-5, 6
    // skips the timing row to row 7, 7 is (8,8), 8 is (7,8), and 9-14 go to columns 5 down to 0.
    int[] primary = index <= 5 ? new int[] { 8, index }
        : index == 6 ? new int[] { 8, 7 }
            : index == 7 ? new int[] { 8, 8 }
                : index == 8 ? new int[] { 7, 8 } : new int[] { 14 - index, 8 };
    // The secondary copy puts indices 0-7 along row 8 leftwards from the right edge and 8-14 down
    // column 8 to the bottom; at size 21, index 8 lands at (8,14), just below the dark module at
    // (8,13).
    int[] secondary = index < 8 ? new int[] { size - 1 - index, 8 }
        : new int[] { 8, size - 15 + index };
    return new int[][] { primary, secondary };
  }

  /** Append {@code length} low bits of {@code value} (MSB first), return new index. */
  public static int put(int bitIndex, int value, int length, byte[] bytes) {
    // Bits are ORed in, so the target bytes must start at zero. bitIndex>>3 picks the byte and
    // 7-(bitIndex&7) the bit from its top, e.g. put(0, 4, 4, data) makes data[0] 0x40 and returns
    // 4.
    for (int bit = length - 1; bit >= 0; bit--, bitIndex++)
      bytes[bitIndex >> 3] |= ((value >> bit) & 1) << (7 - (bitIndex & 7));
    return bitIndex;
  }

  /** GF(256) multiplication for Reed-Solomon. */
  public static int times(int a, int b) {
    int product = 0;
    for (int bit = 7; bit >= 0; bit--) {
      // Shift-and-add over b's bits from the top, reducing by 0x11d when bit 7 shifts out, e.g.
      // times(0x80, 2) = 0x100 ^ 0x11d = 0x1d; inputs must be below 256.
      product = ((product << 1) ^ ((product >>> 7) * 0x11d)) ^ (((b >>> bit) & 1) * a);
    }
    return product;
  }

  /** Notice text from a control object, with a generic text when it is missing or unsafe. */
  public static String notes(org.json.JSONObject control) {
    org.json.JSONObject hotfix = control.optJSONObject("hotfix");
    String notes = hotfix != null ? hotfix.optString("notes", "") : "";
    // hotfix.notes wins. notice is used only when it is a JSON string, so a boolean notice adds no
    // text.
    String raw = !notes.isEmpty() ? notes
        : control.opt("notice") instanceof String ? control.optString("notice") : notes;
    // Every whitespace run, newlines included, becomes one space before the length and content
    // checks.
    raw = raw.replaceAll("\\s+", " ").trim();
    // Any failing check yields the generic sentence, which record() treats as an exception to its
    // duplicate-notes rule.
    if (raw.isEmpty() || raw.length() > 240 || raw.contains("://") || raw.contains("{")
        || raw.contains("}"))
      return "Small improvements and fixes for the app.";
    return raw;
  }

  /** Records an accepted control as applied unless its notice is off or it is silent. */
  public static void accepted(Context context, JSONObject control, boolean always, boolean silent) {
    // Records only when notice is not boolean false, silent is off, and either always is set or a
    // hotfix object exists. optLong reads a missing serial as 0.
    if (!Boolean.FALSE.equals(control.opt("notice")) && !silent
        && (always || control.optJSONObject("hotfix") != null))
      record(context, "control:" + control.optLong("serial"), "applied", notes(control), "");
  }

  /** Latest quick-fix notice as title and text. */
  public static org.json.JSONObject latest(android.content.Context ctx) {
    android.content.SharedPreferences p = ctx.getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE);
    // A notice from another build is superseded, and a ready set only counts
    // while it is still wanted, stored as ready, not bad and not in use.
    String state = p.getString("state", "");
    // A key written under another build number shows as superseded whatever its stored state.
    if (p.contains("key"))
      if (p.getInt("build", 0) != 59)
        state = "superseded";
      else if ("ready".equals(state)) {
        String set = p.getString("set", "");
        if (!set.equals(WebFix.wanted()) || !set.equals(WebFix.store(ctx).getString("ready", ""))
            || WebFix.bad(WebFix.store(ctx), set) || set.equals(WebFix.inUse))
          state = "superseded";
      }
    // Any state other than superseded or ready, empty included, gets the applied title; no stored
    // key gets the "no recent" title.
    String title = !p.contains("key") ? "No recent quick fixes"
        : "superseded".equals(state)
            ? "This quick fix is no longer waiting to be applied."
            : "ready".equals(state)
                ? "Quick fix ready. Close and reopen DALNEVIA when convenient to finish applying it."
            : "Quick fix applied. You can keep watching.";
    // The text falls back to a default sentence when nothing was stored, and the stored time falls
    // back to 0.
    return Telemetry.of("title", title, "text",
        p.getString("notes", "Quick fixes received by this app will appear here."),
        "", p.getLong("", 0));
  }

  /** Stores a notice once per key. */
  public static void record(android.content.Context ctx, String k, String state, String notes, String set) {
    android.content.SharedPreferences p = ctx.getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE);
    // Only the last stored key is compared, so the same key can be stored again once another
    // notice has replaced it.
    if (k.equals(p.getString("key", "")))
      return;
    // Skip a repeat of the stored notes unless it carries a set or is the generic text.
    if (set.isEmpty() && notes.equals(p.getString("notes", ""))
        && !notes.equals("Small improvements and fixes for the app."))
      return;
    // All fields go in one edit, stamped with the wall-clock time and build 59, which latest()
    // checks.
    p.edit().putString("key", k).putString("state", state).putString("notes", notes)
        .putString("set", set).putLong("", System.currentTimeMillis())
        .putInt("build", 59).apply();
  }

  public static void put(LinkedHashMap<String, String> out, String key, String value) {
    // Trims the value and drops null or whitespace-only ones, so empty probes add no key.
    if (value != null && !value.trim().isEmpty())
      out.put(key, value.trim());
  }

  /**
   * Encode {@code text} as a QR symbol and return SVG markup with
   * {@code shape-rendering='crispEdges'}. {@code forceUtf8} writes UTF-8
   * bytes behind an ECI header; otherwise ISO-8859-1 is used.
   */
  public static String svg(String text, boolean forceUtf8) {
    // Without forceUtf8, characters outside ISO-8859-1 become the charset's replacement byte '?'.
    byte[] bytes = text.getBytes(forceUtf8 ? java.nio.charset.StandardCharsets.UTF_8
        : java.nio.charset.StandardCharsets.ISO_8859_1);
    int version = 1;
    // Needed bits are 12 for the ECI header when forceUtf8, 4 for the mode, a count field of 8
    // bits below version 10 and 16 from 10 on, and 8 per byte. For 5 bytes that is 52 bits, and
    // data(1) gives 152, so version 1 is used. The version <= 40 test runs first, so data(41) is
    // never called.
    while (version <= 40 && data(version) * 8 < (forceUtf8 ? 12 : 0) + 4
        + (version < 10 ? 8 : 16) + bytes.length * 8)
      version++;
    if (version > 40)
      throw new IllegalArgumentException("too long for a QR code: " + bytes.length + " bytes");

    // Version 1 is 21x21 and version 40 is 177x177.
    int size = version * 4 + 17;
    boolean[][] modules = new boolean[size][size];
    boolean[][] reserved = new boolean[size][size];

    // Timing patterns.
    for (int i = 0; i < size; i++) {
      set(modules, reserved, 6, i, i % 2 == 0);
      set(modules, reserved, i, 6, i % 2 == 0);
    }

    // Finder patterns with their separators.
    for (int[] center : new int[][] { { 3, 3 }, { size - 4, 3 }, { 3, size - 4 } }) {
      // Chebyshev distance 0, 1 and 3 is dark, 2 is the light ring, and 4 is the light separator.
      // Finders are drawn after the timing lines, so they overwrite where the two cross.
      for (int dy = -4; dy <= 4; dy++)
        for (int dx = -4; dx <= 4; dx++) {
          int distance = Math.max(Math.abs(dx), Math.abs(dy));
          set(modules, reserved, center[0] + dx, center[1] + dy,
              distance != 2 && distance != 4);
        }
    }

    // Alignment pattern centres for this version.
    int numAlign = version == 1 ? 0 : version / 7 + 2;
    // Version 7 gives 3 centres and step 2*((28+6+1)/4) = 16, so with size 45 the centres are 6,
    // 22 and 38.
    int step = numAlign < 2 ? 0 : version == 32 ? 26 : 2 * ((version * 4 + numAlign * 2 + 1) / (2 * numAlign - 2));
    int[] alignPos = new int[numAlign];
    for (int i = 0; i < numAlign; i++)
      alignPos[i] = i == 0 ? 6 : size - 7 - (numAlign - 1 - i) * step;
    for (int row = 0; row < numAlign; row++)
      for (int col = 0; col < numAlign; col++) {
        // Skips the three centre pairs that would sit on a finder pattern.
        if (row == 0 && col == 0 || row == 0 && col == numAlign - 1
            || row == numAlign - 1 && col == 0)
          continue;
        for (int dy = -2; dy <= 2; dy++)
          for (int dx = -2; dx <= 2; dx++)
            set(modules, reserved, alignPos[row] + dx, alignPos[col] + dy,
                Math.max(Math.abs(dx), Math.abs(dy)) != 1);
      }

    // Format information placeholders and the fixed dark module.
    for (int index = 0; index < 15; index++)
      for (int[] place : formatPlaces(size, index))
        reserved[place[1]][place[0]] = true;
    set(modules, reserved, 8, size - 8, true);

    // Version information for versions >= 7 (BCH-protected).
    if (version >= 7) {
      // Computes the 12-bit BCH remainder of the version against 0x1f25, XORing whenever bit 11
      // shifts out; the 18-bit word carries the version above it.
      int remainder = version;
      for (int bit = 0; bit < 12; bit++)
        remainder = ((remainder << 1) ^ ((remainder >>> 11) * 0x1f25));
      int versionBits = (version << 12) | remainder;
      for (int index = 0; index < 18; index++) {
        boolean dark = ((versionBits >>> index) & 1) != 0;
        // Bit index goes to column size-11+index%3 and row index/3, then mirrored, so bit 0 lands
        // at (size-11, 0) and (0, size-11).
        int a = size - 11 + index % 3;
        int b = index / 3;
        set(modules, reserved, a, b, dark);
        set(modules, reserved, b, a, dark);
      }
    }

    // Data codewords: an ECI UTF-8 header when needed, byte mode,
    // terminator, padding.
    int dataCapacity = data(version);
    int eccPerBlock = CHECK[0][version - 1];
    int blockCount = BLOCKS[0][version - 1];
    byte[] data = new byte[dataCapacity];
    // The 12-bit header is written first only when forceUtf8, matching the 12 bits counted when
    // the version was chosen.
    int bitIndex = forceUtf8 ? put(0, 1818, 12, data) : 0;
    // Mode indicator 4 (0100) selects byte mode.
    bitIndex = put(bitIndex, 4, 4, data);
    bitIndex = put(bitIndex, bytes.length, version < 10 ? 8 : 16, data);
    for (byte value : bytes)
      bitIndex = put(bitIndex, value & 0xff, 8, data);
    // Adds up to four terminator bits, fewer when capacity runs out; they are already zero, so
    // only the index moves.
    int terminatorBits = Math.min(4, dataCapacity * 8 - bitIndex);
    bitIndex += terminatorBits;
    int byteIndex = (bitIndex + 7) >> 3;
    // Pads alternate 0xEC and 0x11. Five bytes in version 1 fill 56 bits, so bytes 7-18 get 12
    // pads.
    for (int padIndex = byteIndex, pad = 0; padIndex < dataCapacity; padIndex++, pad++)
      data[padIndex] = (byte) (pad % 2 == 0 ? 0xec : 0x11);

    // Reed-Solomon ECC, split across interleaved blocks.
    byte[] generator = new byte[eccPerBlock];
    // Starts the generator at 1; each pass multiplies it by (x + root), keeping coefficients below
    // the implicit leading 1, highest first.
    generator[eccPerBlock - 1] = 1;
    int root = 1;
    for (int power = 0; power < eccPerBlock; power++) {
      for (int index = 0; index < eccPerBlock; index++) {
        generator[index] = (byte) times(generator[index] & 0xff, root);
        if (index + 1 < eccPerBlock)
          generator[index] = (byte) (generator[index] ^ generator[index + 1]);
      }
      root = times(root, 2);
    }
    byte[][] blocks = new byte[blockCount][];
    byte[][] eccBlocks = new byte[blockCount][];
    for (int index = 0, offset = 0; index < blockCount; index++) {
      // The last capacity % blockCount blocks get one extra byte; version 10 splits 274 codewords
      // into 68, 68, 69 and 69.
      int length = dataCapacity / blockCount + (index >= blockCount - dataCapacity % blockCount ? 1 : 0);
      blocks[index] = Arrays.copyOfRange(data, offset, offset + length);
      offset += length;
      byte[] ecc = new byte[eccPerBlock];
      for (byte value : blocks[index]) {
        // Long division: each byte XORed with the leading remainder term gives a factor, the
        // remainder shifts, and factor times the generator is XORed in, leaving the check bytes in
        // ecc.
        int factor = ((value ^ ecc[0]) & 0xff);
        System.arraycopy(ecc, 1, ecc, 0, eccPerBlock - 1);
        ecc[eccPerBlock - 1] = 0;
        for (int digit = 0; digit < eccPerBlock; digit++)
          ecc[digit] ^= times(generator[digit] & 0xff, factor);
      }
      eccBlocks[index] = ecc;
    }

    byte[] codewords = new byte[dataCapacity + eccPerBlock * blockCount];
    int out = 0;
    // Runs one index past the short block length so longer blocks' last byte is included, while
    // the length test skips the short blocks there.
    for (int index = 0; index <= dataCapacity / blockCount; index++)
      for (int block = 0; block < blockCount; block++)
        if (index < blocks[block].length)
          codewords[out++] = blocks[block][index];
    for (int index = 0; index < eccPerBlock; index++)
      for (int block = 0; block < blockCount; block++)
        codewords[out++] = eccBlocks[block][index];

    // Place data bits in the zigzag scan.
    int total = modules.length, bitCount = 0;
    // Two-column strips move leftwards from the right edge, and at column 6 the strip jumps to 5
    // so the timing column is skipped.
    for (int right = total - 1; right >= 1; right -= 2) {
      if (right == 6)
        right = 5;
      for (int vert = 0; vert < total; vert++)
        for (int column = 0; column < 2; column++) {
          int x = right - column;
          // Direction alternates per strip: at size 21, columns 20-19 run upward and 18-17
          // downward.
          boolean upward = ((right + 1) & 2) == 0;
          int y = upward ? total - 1 - vert : vert;
          // Reserved modules take no bit, and free modules left after the last bit stay light.
          if (reserved[y][x] || bitCount >= codewords.length * 8)
            continue;
          modules[y][x] = ((codewords[bitCount >>> 3] >>> (7 - (bitCount & 7))) & 1) != 0;
          bitCount++;
        }
    }

    // Choose the best of the 8 masks by the standard penalty score.
    boolean[][] best = null;
    int bestPenalty = Integer.MAX_VALUE;
    // Each mask flips only non-reserved modules of a fresh row copy, so modules stays unmasked for
    // the next mask.
    for (int mask = 0; mask < 8; mask++) {
      boolean[][] candidate = new boolean[size][size];
      for (int row = 0; row < size; row++) {
        candidate[row] = modules[row].clone();
        for (int col = 0; col < size; col++) {
          if (reserved[row][col])
            continue;
          boolean invert;
          switch (mask) {
            case 0:
              invert = (col + row) % 2 == 0;
              break;
            case 1:
              invert = row % 2 == 0;
              break;
            case 2:
              invert = col % 3 == 0;
              break;
            case 3:
              invert = (col + row) % 3 == 0;
              break;
            case 4:
              invert = (row / 2 + col / 3) % 2 == 0;
              break;
            case 5:
              invert = col * row % 2 + col * row % 3 == 0;
              break;
            case 6:
              invert = (col * row % 2 + col * row % 3) % 2 == 0;
              break;
            default:
              invert = ((col + row) % 2 + col * row % 3) % 2 == 0;
          }
          if (invert)
            candidate[row][col] = !candidate[row][col];
        }
      }
      // Draw the format bits before scoring so they count in the penalty.
      int formatData = 8 | mask;
      // formatData is level L's indicator 01 followed by the three mask bits, e.g. 8 for mask 0.
      // The loop takes the 10-bit BCH remainder against 0x537, and 0x5412 is the standard's XOR
      // mask.
      int remainder = formatData;
      for (int bit = 0; bit < 10; bit++)
        remainder = ((remainder << 1) ^ ((remainder >>> 9) * 0x537));
      int format = ((formatData << 10) | remainder) ^ 0x5412;
      for (int index = 0; index < 15; index++)
        for (int[] place : formatPlaces(size, index))
          candidate[place[1]][place[0]] = ((format >>> index) & 1) != 0;

      int penalty = 0, dark = 0;
      for (int line = 0; line < size; line++) {
        for (int transpose = 0; transpose < 2; transpose++) {
          int run = 1;
          // Stepping to index == size closes each line's last run; a run of 5 adds 3 and each
          // longer module adds 1 more.
          for (int index = 1; index <= size; index++)
            if (index < size
                && at(candidate, transpose, line, index) == at(candidate, transpose, line, index - 1))
              run++;
            else {
              if (run >= 5)
                penalty += run - 2;
              run = 1;
            }
          for (int start = 0; start + 6 < size; start++)
            if (at(candidate, transpose, line, start)
                && !at(candidate, transpose, line, start + 1)
                && at(candidate, transpose, line, start + 2)
                && at(candidate, transpose, line, start + 3)
                && at(candidate, transpose, line, start + 4)
                && !at(candidate, transpose, line, start + 5)
                && at(candidate, transpose, line, start + 6)) {
              // A finder-like run counts when four light modules lie on either side.
              boolean lightBefore = start - 4 >= 0 && start <= size;
              for (int offset = start - 4; lightBefore && offset < start; offset++)
                lightBefore = !at(candidate, transpose, line, offset);
              // Modules beyond the symbol edge never count as light, so a side that would reach
              // outside cannot qualify.
              boolean lightAfter = start + 7 >= 0 && start + 11 <= size;
              for (int offset = start + 7; lightAfter && offset < start + 11; offset++)
                lightAfter = !at(candidate, transpose, line, offset);
              if (lightBefore || lightAfter)
                penalty += 40;
            }
        }
        for (int column = 0; column < size; column++) {
          if (candidate[line][column])
            dark++;
          // Each same-coloured 2x2 block adds 3, overlapping blocks included.
          if (line + 1 < size && column + 1 < size
              && candidate[line][column] == candidate[line][column + 1]
              && candidate[line][column] == candidate[line + 1][column]
              && candidate[line][column] == candidate[line + 1][column + 1])
            penalty += 3;
        }
      }
      int area = size * size;
      // Adds 10 per whole 5% step that the dark share strays from half; 270 dark of 441 gives
      // 990/441 = 2, adding 20.
      int score = penalty + Math.abs(dark * 2 - area) * 10 / area * 10;
      // Strict < keeps the lower mask on ties, and mask 0 always sets best.
      if (score < bestPenalty) {
        bestPenalty = score;
        best = candidate;
      }
    }

    // Render the chosen matrix as one <path>, one run of dark modules at a time.
    int sz = best.length;
    StringBuilder path = new StringBuilder();
    for (int y = 0; y < sz; y++) {
      for (int x = 0; x < sz; ) {
        if (!best[y][x]) {
          x++;
          continue;
        }
        int start = x;
        while (x < sz && best[y][x])
          x++;
        // Each dark run becomes one closed rectangle, so three dark modules from x 2 in row 0 give
        // "M2 0h3v1h-3z".
        path.append('M').append(start).append(' ').append(y).append('h').append(x - start).append("v1h-").append(x - start).append('z');
      }
    }
    // One viewBox unit per module lets the SVG scale freely.
    return "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 " + sz + " " + sz
        + "' shape-rendering='crispEdges'><path fill='#0b1020' d='"
        + path + "'/></svg>";
  }

  /** Data codewords available at error-correction level L for {@code version}. */
  public static int data(int version) {
    // Starts from the module count without alignment or version blocks, e.g. 208 bits for version
    // 1.
    int bits = (16 * version + 128) * version + 64;
    if (version >= 2) {
      int align = version / 7 + 2;
      // Removes 25 modules for each of the align² - 3 drawn patterns and adds back 5 for each of
      // the 2(align - 2) that overlap timing lines; version 7 ends at 1744 - 140 - 36 = 1568 bits.
      bits -= (25 * align - 10) * align - 55;
      if (version >= 7)
        bits -= 36;
    }
    // Only whole bytes count, minus all blocks' check codewords, so version 1 gives 26 - 7 = 19.
    return bits / 8 - CHECK[0][version - 1] * BLOCKS[0][version - 1];
  }
}
