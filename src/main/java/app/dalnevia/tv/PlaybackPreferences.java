/*
 * Holds an immutable snapshot of playback settings and grades release-name strings against it.
 * resolution and codec read whole tokens from the lowercased name, evaluate rejects streams by
 * device support, resolution cap, HDR and codec mode, and score, fits and rank grade them by
 * estimated bitrate. Bitrate comes from file size and runtime, so a runtime must be set through
 * forRuntime or the constructor; until then mbps returns -1 and bitrate checks pass by default.
 * compare orders the Rank values that rank builds, and every instance shares one static cache of
 * compiled patterns.
 */
package app.dalnevia.tv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Snapshot of user playback settings used to filter and rank streams. */
public final class PlaybackPreferences {
    /**
     * Compiled token patterns keyed by raw pattern text, shared by all instances and filled lazily
     * by has.
     */
    public static final ConcurrentHashMap<String, Pattern> TOKENS = new ConcurrentHashMap<>();

    public final int maxResolution;
    public final boolean allowHdr;
    public final String codecMode;
    public final boolean trueHdPlayable;
    public final double minutes;
    public final double connectionMbps;
    public final boolean connectionSteady;
    public final Map<String, Double> decodeLimits;

    public PlaybackPreferences(int maxResolution, String codecMode, boolean allowHdr) {
        this(maxResolution, allowHdr, codecMode, true, 0.0, 0.0, true, null);
    }

    public PlaybackPreferences(int maxResolution, boolean allowHdr, String codecMode, boolean trueHdPlayable, double minutes,
                               double connectionMbps, boolean connectionSteady, Map<String, Double> decodeLimits) {
        // Zero or negative means no cap was chosen and becomes 2160.
        this.maxResolution = maxResolution > 0 ? maxResolution : 2160;
        this.allowHdr = allowHdr;
        // Any other mode, null included, becomes "prefer_hevc".
        this.codecMode = "hevc_only".equals(codecMode) || "avc_only".equals(codecMode) || "auto".equals(codecMode)
                ? codecMode : "prefer_hevc";
        this.trueHdPlayable = trueHdPlayable;
        // Non-positive, NaN or infinite runtime is stored as 0.0, which makes mbps report -1
        // (unknown).
        this.minutes = minutes > 0.0 && Double.isFinite(minutes) ? minutes : 0.0;
        this.connectionMbps = connectionMbps > 0.0 && Double.isFinite(connectionMbps) ? connectionMbps : 0.0;
        this.connectionSteady = connectionSteady;
        // The map is copied, so later changes by the caller don't reach this snapshot; keys use
        // decodeKey's "tier/codec" form.
        this.decodeLimits = decodeLimits == null || decodeLimits.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(decodeLimits));
    }

    public final PlaybackPreferences withConnection(double mbps, boolean steady) {
        return new PlaybackPreferences(maxResolution, allowHdr, codecMode, trueHdPlayable, minutes, mbps, steady, decodeLimits);
    }

    public final PlaybackPreferences forRuntime(double runtimeMinutes) {
        // A non-positive runtime returns this snapshot unchanged, so a known runtime is kept.
        return runtimeMinutes > 0.0
                ? new PlaybackPreferences(maxResolution, allowHdr, codecMode, trueHdPlayable, runtimeMinutes,
                connectionMbps, connectionSteady, decodeLimits)
                : this;
    }

    /**
     * Strict tags win over loose ones: "Film 4K 1080p" gives 1080, because "1080p" is matched
     * before the loose "4k". A name with no hint gives 0.
     */
    public static int resolution(String stream) {
        String name = normal(stream);
        // Explicit "p"/"i" tags take precedence over looser hints.
        if (has(name, "4320p")) return 4320;
        if (has(name, "2160p")) return 2160;
        if (has(name, "1440p")) return 1440;
        if (has(name, "1080[pi]")) return 1080;
        if (has(name, "720p")) return 720;
        if (has(name, "576p")) return 576;
        if (has(name, "480p")) return 480;
        // The loose pass also accepts bare numbers and words, such as "1080" or "uhd".
        if (has(name, "4320p?|8k")) return 4320;
        if (has(name, "2160p?|4k|uhd")) return 2160;
        if (has(name, "1440p?")) return 1440;
        if (has(name, "1080[pi]?")) return 1080;
        if (has(name, "720p?")) return 720;
        if (has(name, "576p?")) return 576;
        return has(name, "480p?|sd") ? 480 : 0;
    }

    public static String codec(String stream) {
        String name = normal(stream);
        // AV1 is checked first, so a name carrying both "av1" and "x265" reports AV1.
        if (has(name, "av[ ._-]?1|av01")) return "AV1";
        if (has(name, "hevc|h[ ._-]?265|x265")) return "HEVC";
        if (has(name, "avc|h[ ._-]?264|x264")) return "H.264";
        if (has(name, "vp[ ._-]?9")) return "VP9";
        return "Unknown";
    }

    /** The verdict of evaluate: flags is the reason shown, buildCalled whether the stream passes. */
    public static final class Verdict {
        public final String flags;
        public final boolean buildCalled;

        public Verdict(String flags, boolean buildCalled) {
            this.flags = flags;
            this.buildCalled = buildCalled;
        }
    }

    public final Verdict evaluate(String stream, boolean supported) {
        if (!supported) {
            return new Verdict("Unsupported by this device or display", false);
        }
        if (resolution(stream) > maxResolution) {
            return new Verdict("Above your resolution limit", false);
        }
        if (!allowHdr && has(normal(stream), "hdr(?:10)?(?:plus|\\+)?|hlg|dv|dovi|dvhe|dvh1|dolby[ ._-]*vision")) {
            return new Verdict("HDR is disabled", false);
        }
        String codec = codec(stream);
        if ("hevc_only".equals(codecMode) && !"HEVC".equals(codec)) {
            return new Verdict("HEVC sources only", false);
        }
        if ("avc_only".equals(codecMode) && !"H.264".equals(codec)) {
            return new Verdict("H.264 sources only", false);
        }
        return new Verdict("Compatible", true);
    }

    public final boolean fits(long sizeBytes, String stream) {
        double observed = mbps(sizeBytes);
        int resolution = resolution(stream);
        String codec = codec(stream);
        String name = normal(stream);
        // Container factor: remux 2.0, any web tag 1.3, anything else 1.5. A bare "web" token is
        // enough.
        double ceiling = has(name, "remux|bdremux") ? 2.0
                : has(name, "web[ ._-]?dl|web[ ._-]?rip|web") ? 1.3 : 1.5;
        double limit = fitLimit(resolution, codec, ceiling);
        // An unknown bitrate (-1) or no limit (0) counts as fitting.
        return observed < 0.0 || limit <= 0.0 || observed <= limit;
    }

    public final double mbps(long sizeBytes) {
        // Example: 3,000,000,000 bytes over 100 minutes is 24e9 bits / 6000 s, or 4.0 Mbps.
        return sizeBytes > 0 && minutes > 0.0 ? sizeBytes * 8.0 / (minutes * 60.0) / 1_000_000.0 : -1.0;
    }

    public final double fitLimit(int resolution, String codec, double containerFactor) {
        // Example: a steady 20 Mbps link with a remux gives share min(0.70, 0.5) = 0.5, so the
        // network limit is 10 Mbps. For web, 1/1.3 ≈ 0.77, so the limit stays at 0.70.
        double share = Math.min(connectionSteady ? 0.70 : 0.60, 1.0 / containerFactor);
        double networkLimit = connectionMbps > 0.0 ? connectionMbps * share : 0.0;
        Double decodeLimit = decodeLimits.get(decodeKey(resolution, codec));
        boolean hasDecode = decodeLimit != null && decodeLimit > 0.0;
        // A decode limit counts at 90%. With both limits the smaller wins, and with neither the
        // result is 0, which callers read as unlimited.
        return hasDecode
                ? (networkLimit > 0.0 ? Math.min(networkLimit, decodeLimit * 0.90) : decodeLimit * 0.90)
                : networkLimit;
    }

    public final Rank rank(long size, String stream) {
        boolean preRelease = has(normal(stream), "telecine|tele[ ._-]?cine|tc|hd[ ._-]?tc")
                || has(normal(stream), "scr|screener|dvd[ ._-]?scr|bd[ ._-]?scr|web[ ._-]?scr|r5");
        // Audio is 0 only when TrueHD appears and the device can't play it; higher audio sorts
        // first.
        boolean atmos = !trueHdPlayable && has(normal(stream), "true[ ._-]?hd");
        return new Rank(score(size, stream), atmos ? 0 : 1, preRelease);
    }

    /** Orders by release type, score bucket, audio, cache state, exact score, then index. */
    public static int compare(Rank a, boolean cachedA, int indexA, Rank b, boolean cachedB, int indexB) {
        // Non-pre-release streams sort before pre-release ones.
        int value = Boolean.compare(a.preRelease, b.preRelease);
        if (value != 0) return value;
        // Higher 25-point buckets come first; floorDiv keeps negatives steady, so -101 falls in
        // bucket -5. Scores 310 and 320 share bucket 12 and fall through to audio.
        value = Integer.compare(Math.floorDiv(b.score, 25), Math.floorDiv(a.score, 25));
        if (value != 0) return value;
        value = Integer.compare(b.audio, a.audio);
        if (value != 0) return value;
        // Among equals so far, cached streams come first, then the higher exact score, then the
        // higher index.
        value = Boolean.compare(cachedB, cachedA);
        return value != 0 ? value : Integer.compare(b.score, a.score) != 0
                ? Integer.compare(b.score, a.score) : Integer.compare(indexB, indexA);
    }

    public final int score(long sizeBytes, String stream) {
        int resolution = resolution(stream);
        String codec = codec(stream);
        boolean hdr = has(normal(stream), "hdr(?:10)?(?:plus|\\+)?|hlg|dv|dovi|dvhe|dvh1|dolby[ ._-]*vision");
        // An unknown resolution (0) gets 150, between SD and 720.
        int score = resolution >= 2160 ? 400 : resolution >= 1080 ? 300 : resolution >= 720 ? 200 : resolution > 0 ? 100 : 150;
        if (allowHdr && hdr) score += 8;
        // A 4K stream loses 30 when HDR is off, unless it is tagged "sdr".
        if (!allowHdr && resolution >= 2160 && !has(normal(stream), "sdr")) score -= 30;
        if ("prefer_hevc".equals(codecMode) && "HEVC".equals(codec)) score += 4;
        double observed = mbps(sizeBytes);
        // With an unknown bitrate only the label-based score and a flat +20 apply.
        if (observed < 0.0) return score + 20;
        String name = normal(stream);
        double ceiling = has(name, "remux|bdremux") ? 2.0
                : has(name, "web[ ._-]?dl|web[ ._-]?rip|web") ? 1.3 : 1.5;
        double limit = fitLimit(resolution, codec, ceiling);
        if (limit > 0.0 && observed > limit) {
            // The ratio is always above 1 here, so over runs from 20 to 59. Example: 15 Mbps
            // against a 10 Mbps limit gives round(30) = 30, so the result is -130.
            int over = (int) Math.min(59L, Math.round(observed / limit * 20.0));
            return -100 - over;
        }
        // Less efficient codecs need more bitrate for the same quality.
        double efficient = observed * ("H.264".equals(codec) ? 0.6 : "Unknown".equals(codec) ? 0.8 : 1.0);
        // An unknown resolution is judged against the 1080 targets.
        int cappedResolution = resolution > 0 ? resolution : 1080;
        double[] targets = cappedResolution >= 2160 ? new double[]{9.0, 16.0, 25.0, 50.0}
                : cappedResolution >= 1080 ? new double[]{3.0, 6.0, 10.0, 20.0}
                : cappedResolution >= 720 ? new double[]{1.8, 3.5, 6.0, 10.0}
                : new double[]{0.9, 1.8, 4.0, 6.0};
        // Example: 1080 HEVC at 8 Mbps with base 300 sits between 6 and 10, so the result is 300 +
        // 30 + round(2 × 20 / 4) = 340.
        if (efficient < targets[0]) return score - 150 + (int) Math.round(efficient * 30.0 / targets[0]);
        if (efficient < targets[1]) return score + (int) Math.round((efficient - targets[0]) * 30.0 / (targets[1] - targets[0]));
        if (efficient <= targets[2]) return score + 30 + (int) Math.round((efficient - targets[1]) * 20.0 / (targets[2] - targets[1]));
        if (efficient <= targets[3]) {
            // Full credit in the top band needs a known connection with at least twice the
            // stream's bitrate; otherwise the bonus is a flat +20.
            if (connectionMbps > 0.0 && observed <= connectionMbps * 0.5) {
                return score + 50 + (int) Math.round((efficient - targets[2]) * 10.0 / (targets[3] - targets[2]));
            }
            return score + 20;
        }
        // Up to 1.6 times the top target loses 30, and beyond that it loses 130.
        return efficient <= targets[3] * 1.6 ? score - 30 : score - 130;
    }

    public static String decodeKey(int resolution, String codec) {
        // Example: decodeKey(1440, "HEVC") is "1080/HEVC", since 1440 falls in the 1080 tier.
        String tier = resolution >= 2160 ? "2160" : resolution >= 1080 ? "1080" : resolution >= 720 ? "720" : "sd";
        return tier + "/" + (codec.isEmpty() ? "Unknown" : codec);
    }

    public static boolean has(String stream, String pattern) {
        Pattern compiled = TOKENS.get(pattern);
        if (compiled == null) {
            // Matches only whole tokens bounded by string ends or non-alphanumerics, so "hdr"
            // misses "hdrip". The character classes are lowercase, so callers pass text from
            // normal.
            compiled = Pattern.compile("(?:^|[^a-z0-9])(?:" + pattern + ")(?:$|[^a-z0-9])");
            TOKENS.put(pattern, compiled);
        }
        return compiled.matcher(stream).find();
    }

    public static String normal(String stream) {
        // Null becomes "", which no token pattern matches.
        return stream == null ? "" : stream.toLowerCase(Locale.ROOT);
    }

    /** Immutable stream ranking metadata snapshot. */
    public static final class Rank {
        public final int score;
        public final int audio;
        /**
         * audio is 1 or 0 as set by rank; preRelease marks telecine or screener tags.
         */
        public final boolean preRelease;

        public Rank(int score, int audio, boolean preRelease) {
            this.preRelease = preRelease;
            this.score = score;
            this.audio = audio;
        }
    }
}
