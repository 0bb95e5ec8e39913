/*
 * Gathers static data and helpers around the launch animation: a cached device tier scored from
 * hardware facts, a ring of recent key lags, the animation's timing tracks and part boxes, and a
 * catalog HTTP fetch. The tier is worked out once by get and kept in worked, unless a tuned value
 * overrides it. The signing checks feed one evidence map. inspect reads an archive's signers and
 * compares them with a pinned SHA-256 fingerprint, or else with the installed package's signers.
 * It writes a Stage entry before each step and returns null on a match or a short reason string
 * otherwise.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launch animation's tracks and parts, with the device tier, package signature diagnostics and a catalog request.
 */
public abstract class BrewData {

    // the tier

    /** The computed tier, -1 until {@link #get} has worked it out. */
    public static volatile int worked = -1;

    /**
     * The device tier, 0 to 2: a tuned value if there is one, else the cached one, else scored from memory, cores, release, ABI, the low-RAM
     * flag and the measured component. A higher score gives a lower tier.
     */
    public static int get () {
        // A non-negative tuned "tier" value is returned as is, ahead of the cache and the scoring,
        // so it can override a cached tier at any time.
        long tuned = Control.tune("tier", -1, -1, 2);
        if (tuned >= 0) return (int) tuned;  //a tuned value wins
        // The volatile field is read once into a local, so the check and the return see the same
        // value.
        int held = worked;
        if (held >= 0) return held;
        Context c = DalneviaApp.context;
        // Without an application context the answer is 1, and nothing is cached, so a later call
        // can still score the device.
        if (c == null) return 1;

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes, so this gives decimal gigabytes; for example, 2.5e9 bytes gives
        // 2.5, which scores 1 below.
        double gb = mi.totalMem / 1e9;
        int cores = Runtime.getRuntime().availableProcessors();

        int score = gb < 2 ? 2 : gb < 3 ? 1 : 0;    //little memory
        if (cores <= 2) score += 2;                 //few cores
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) score++;   //older release
        if (!Process.is64Bit()) score++;            //32-bit process
        if (am.isLowRamDevice()) score += 2;        //the system's own low-RAM flag

        // plus the measured component

        score += c.getSharedPreferences("dalnevia_tier", Context.MODE_PRIVATE).getInt("measured", 0);

        // Example: 1.8 GB (2), eight cores, a release after P, a 64-bit process, no low-RAM flag
        // and a measured value of 0 give a score of 2, so tier 1; a score of 3 or more drops to
        // tier 0.
        worked = score >= 3 ? 0 : score >= 1 ? 1 : 2;
        return worked;
    }

    /**
     * The last 32 key lags, each capped at 60000, in a ring.
     */
    public static final int[] lags = new int[32];
    /**
     * Counts every call and is never reset; keyLag writes at this count modulo 32, so the oldest
     * entry is overwritten.
     */
    public static int lagN;

    /**
     * Synchronized so that the increment and the slot write happen together when several threads
     * report lags.
     */
    public static synchronized void keyLag (long ns) {
        lags[lagN++ % lags.length] = (int) Math.min(ns, 60_000);
    }

    // the tracks

    /*
     * Each track is {start, length, from, to, then the four control points of its easing curve}.
     */

    public static final float[] LIQUID_Y = {0, 900, 52.22f, 0, 0.33f, 0.75f, 0.25f, 1};
    /**
     * Eases with a curve from (0.25, 0.5) to (0.35, 1) as x shifts from 0 to -51.2 units over 2100
     * ms.
     */
    public static final float[] SLOSH_X = {0, 2100, 0, -51.2f, 0.25f, 0.5f, 0.35f, 1};
    public static final float[] GLOW_SCALE = {500, 1300, 0.6f, 1, 0.16f, 1, 0.3f, 1};
    /**
     * From and to are both 0, so a from/to reading stays flat. Read through Brew.keys, the values
     * after the length are key/value pairs (0,0), (0.45,1), (1,0.7); at 1150 ms, u is 0.5, giving
     * 1 + 0.05 × (−0.3) / 0.55 ≈ 0.973.
     */
    public static final float[] GLOW_ALPHA = {500, 1300, 0, 0, 0.45f, 1, 1, 0.7f};
    /**
     * A second control-point y of 1.55 lets the eased value pass 1 and come back, so the scale
     * briefly exceeds its end value.
     */
    public static final float[] PLAY_SCALE = {600, 650, 0.4f, 1, 0.3f, 1.55f, 0.5f, 1};
    /**
     * Control points (0,0) and (1,1) make the easing linear, so alpha rises evenly from 0 to 1
     * over 300 ms.
     */
    public static final float[] PLAY_ALPHA = {600, 300, 0, 1, 0, 0, 1, 1};
    public static final float[] FLASK_Y = {1050, 800, 0, -20, 0.5f, 0, 0.15f, 1};
    /**
     * Has the same start, length and curve as FLASK_Y, so the lift and the shrink to 0.78 move in
     * step.
     */
    public static final float[] FLASK_SCALE = {1050, 800, 1, 0.78f, 0.5f, 0, 0.15f, 1};
    public static final float[] WORD_Y = {1150, 750, 9, 0, 0.16f, 1, 0.3f, 1};
    public static final float[] WORD_ALPHA = {1150, 750, 0, 1, 0.16f, 1, 0.3f, 1};
    public static final float[] DEPTH_ALPHA = {400, 700, 0, 1, 0, 0, 1, 1};
    /**
     * Each bubble rises 22.7 units over 1100 ms, accelerating because of the (0.42, 0) control
     * point.
     */
    public static final float[] BUBBLE_Y = {0, 1100, 0, -22.7f, 0.42f, 0, 1, 1};
    /**
     * As Brew.keys pairs, these are (0,0), (0.2,1), (1,0): a fade-in over the first fifth and a
     * fade-out over the rest.
     */
    public static final float[] BUBBLE_ALPHA = {0, 1100, 0, 0, 0.2f, 1, 1, 0};

    public static final float[][] BUBBLES = {
            {38.22f, 81.74f, 1.25f, 400},
            {56.66f, 82.09f, 0.9f, 600},
            {47.44f, 81.39f, 1.6f, 800},
            {62.8f, 82.19f, 0.8f, 1000},
    };

    /*
     * The seven parts, translucent white baked in, with their {x, y, width, height}.
     */
    public static final int[] DRAWABLES = {
            R.drawable.brew_glow,
            R.drawable.brew_tint,
            R.drawable.brew_liquid,
            R.drawable.brew_depth,
            R.drawable.brew_play,
            R.drawable.brew_rest,
            R.drawable.brew_word,
    };
    /**
     * Brew reads DRAWABLES and BOXES with the same index, so the entries must stay in the same
     * order. Brew uses x and y to translate a part and the width to get perUnit; for example, a
     * 272-pixel-wide glow bitmap over 136 units gives 2 pixels per unit.
     */
    public static final float[][] BOXES = {
            {-18, -3, 136, 136}, // glow
            {18, 15, 64, 79},    // tint
            {22, 42, 107, 49},   // liquid
            {22, 35, 55, 54},    // depth
            {42, 50, 23, 26},    // play
            {16, 1, 68, 95},     // rest
            {24, 104, 114, 33},  // word
    };

    /**
     * Produces lowercase hex, two characters per byte, so a SHA-256 digest always gives 64
     * characters.
     */
    public static String bytesDigest (byte[] data) throws java.security.NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(data);
        // The mask x & 255 turns a negative byte into 0–255, so for example -1 prints as ff and
        // not as a sign-extended value.
        for (byte x : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", x & 255));
        return out.toString();
    }

    /* ===== certificate diagnostics ===== */

    public static Signature[] current (PackageInfo info) {
        // Uses the current signers on P and later when signingInfo is filled; otherwise it falls
        // back to the legacy signatures array, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) return info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    /**
     * Walks the cause chain for at most five levels, starting with e itself, and returns the first
     * throwable of the given type, or null.
     */
    public static Object findCause (Exception e, Class type) {
        Throwable t = e;
        for (int depth = 0; t != null && depth < 5; depth++, t = t.getCause()) if (type.isInstance(t)) return type.cast(t);
        return null;
    }

    public static void fingerprints (java.util.LinkedHashMap values, String prefix, Signature[] signatures) throws java.security.NoSuchAlgorithmException {
        // A null array is recorded as a count of 0 with an empty digest list.
        values.put(prefix + "Count", signatures == null ? 0 : signatures.length);
        ArrayList out = new ArrayList();
        // Records at most eight digests; a null entry is listed as "missing" so the positions
        // still line up.
        if (signatures != null) for (int i = 0; i < Math.min(signatures.length, 8); i++) out.add(signatures[i] == null ? "missing" : bytesDigest(signatures[i].toByteArray()));
        values.put(prefix + "Sha256", out);
    }

    public static Signature[] history (PackageInfo info) {
        // Gives a rotation history only for a single signer that has past certificates; multiple
        // signers or no history give null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null && !info.signingInfo.hasMultipleSigners() && info.signingInfo.hasPastSigningCertificates()) return info.signingInfo.getSigningCertificateHistory();
        return null;
    }

    public static String inspect (SyncState s, File file, String pkg, int build, String fingerprint, java.util.LinkedHashMap evidence) throws android.content.pm.PackageManager.NameNotFoundException, java.security.NoSuchAlgorithmException {
        // GET_SIGNATURES is always requested, and GET_SIGNING_CERTIFICATES is added on P and later
        // so that signingInfo gets filled.
        int flags = PackageManager.GET_SIGNATURES | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        evidence.put("Flags", flags);
        evidence.put("Stage", "archiveLookup");
        PackageInfo archive = ((PackageManager) s.dir).getPackageArchiveInfo(file.getPath(), flags);
        snapshot(evidence, "Archive", archive);
        evidence.put("Stage", "archiveIdentity");
        if (archive == null) return "archiveUnreadable";
        evidence.put("ArchivePackageMatches", pkg.equals(archive.packageName));
        if (!pkg.equals(archive.packageName)) return "wrongPackage";
        // The archive's version code must equal build exactly; the long code is used where the
        // platform has it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode) != build) return "wrongVersion";
        evidence.put("Stage", "archiveSigners");

        Signature[] present = current(archive);
        if (present == null || present.length == 0) return "archiveSignerMissing";

        // With a pinned fingerprint, the installed package is never consulted: the archive needs
        // exactly one signer, matching either directly or through its rotation history.
        if (fingerprint != null) {
            evidence.put("Stage", "pinnedSignerCompare");
            evidence.put("PinnedSha256", fingerprint);
            if (present.length != 1) return "certificateMismatch";
            if (fingerprint.equals(bytesDigest(present[0].toByteArray()))) return null;
            Signature[] installedHistory = history(archive);
            if (installedHistory != null) for (Signature signer : installedHistory) if (fingerprint.equals(bytesDigest(signer.toByteArray()))) return null;
            return "certificateMismatch";
        }
        evidence.put("Stage", "installedLookup");
        // getPackageInfo declares NameNotFoundException, so a missing installed package ends
        // inspect with that exception, and Stage reads installedLookup.
        PackageInfo installed = ((PackageManager) s.dir).getPackageInfo(pkg, flags);
        snapshot(evidence, "Installed", installed);
        evidence.put("Stage", "installedSigners");
        Signature[] have = installed == null ? null : current(installed);
        if (have == null || have.length == 0) return "installedSignerMissing";
        evidence.put("Stage", "signerCompare");
        // A direct match needs equal counts and every archive signer present among the installed
        // ones; for example, archive {A} against installed {A, B} fails on the count.
        boolean direct = present.length == have.length;
        for (Signature x : present) {
            boolean found = false;
            for (Signature y : have) if (Arrays.equals(x.toByteArray(), y.toByteArray())) { found = true; break; }
            if (!found) { direct = false; break; }
        }
        // Failing that, a single-signer archive whose rotation history includes the single
        // installed signer is still accepted.
        if (!direct) {
            boolean compatible = present.length == 1 && have.length == 1;
            Signature[] history = compatible ? history(archive) : null;
            if (history != null) for (Signature previous : history) if (Arrays.equals(previous.toByteArray(), have[0].toByteArray())) { direct = true; break; }
            if (!direct) return "certificateMismatch";
        }
        return null;
    }

    public static void snapshot (java.util.LinkedHashMap values, String prefix, PackageInfo info) {
        values.put(prefix + "Present", info != null);
        if (info == null) return;
        // Any failure here, such as a missing digest algorithm, marks the snapshot incomplete and
        // keeps the entries already written.
        try {
            values.put(prefix + "Build", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
            values.put(prefix + "ModernPresent", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null);
            fingerprints(values, prefix + "Legacy", info.signatures);
            fingerprints(values, prefix + "Current", current(info));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
                values.put(prefix + "Multiple", info.signingInfo.hasMultipleSigners());
                fingerprints(values, prefix + "History", history(info));
            }
        } catch (Exception e) {
            values.put(prefix + "SnapshotIncomplete", Boolean.TRUE);
        }
    }

    /** One JSON GET, read whole; the connection is dropped unless the body was read to the end. */
    public static String once (int timeoutMillis, String address, String identity) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        boolean complete = false;
        try {
            // The connect timeout is capped at 10 seconds, while the read timeout uses the full
            // value for each read.
            c.setConnectTimeout(Math.min(timeoutMillis, 10_000));
            c.setReadTimeout(timeoutMillis);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", identity);
            int response = c.getResponseCode();
            // Any status other than 200 is thrown, together with the Retry-After header, before
            // the body is read.
            if (response != 200) throw new CatalogHttp.Status(response, c.getHeaderField("Retry-After"));
            try (InputStream body = c.getInputStream(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] data = new byte[16 * 1024];
                int read;
                while ((read = body.read(data)) != -1) {
                    // Interruption is checked between reads, so a cancelled caller stops after at
                    // most one more 16 KB chunk.
                    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Request interrupted.");
                    // The limit is checked before writing, so the buffer never exceeds 24 MiB.
                    if (output.size() + read > 24 * 1024 * 1024) throw new java.io.IOException("Catalog response was too large.");
                    output.write(data, 0, read);
                }
                // Set just before returning, so that only a fully read body skips disconnect and
                // leaves the connection free for reuse.
                complete = true;
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            if (!complete) c.disconnect();
        }
    }
}
