/*
 * Keeps the app's settings in a private SharedPreferences store and, in separate instances, serves
 * as a bridge status report, a Media3 audio sink, and a subtitle parser and factory. Each
 * constructor fixes classId and fills the two Object fields with role-specific objects, and
 * methods cast those fields, so a method works only on an instance of the role it expects.
 * Settings reads check a forced value from Control first, then a fleet default for keys never set
 * locally, then the local value and the caller's default. The playback roles wrap Media3's default
 * sink and subtitle parser, passing calls through while offsetting the audio clock and cue start
 * times by delays held for the playback activity.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/** One class for several roles, told apart by classId: the settings store (1), the bridge
 *  busy report (2), the delayed audio sink (3), the shifted subtitle parser (4) and its
 *  factory (5). */
public final class CatalogClient implements androidx.media3.exoplayer.audio.AudioSink, androidx.media3.extractor.text.SubtitleParser, androidx.media3.extractor.text.SubtitleParser.Factory {
    /**
     * Keys copied by exportPortable; only those actually stored locally appear in the export.
     */
    public static final String[] PORTABLE = {"autoplay_next", "source_mode", "seek_step", "skip_segments",
            "audio_language", "subtitles", "subtitle_language", "subtitle_size", "subtitle_style",
            "animation", "artwork", "update_check", "holiday_themes"};
    /**
     * Keys removed together by the one-time sizing_reset_270 migration in the preferences
     * constructor.
     */
    public static final String[] OLD_SIZING = {"size_mode", "size_mode_auto", "movie_max_gb",
            "episode_max_gb", "struggled_at", "struggled_net", "connection_mbps", "connection_at",
            "connection_net", "slow_mbps", "slow_net"};
    /**
     * Selects the role: reset and supportsFormat branch on it, with 3 meaning the audio sink and
     * any other value the subtitle parser or factory; every other method simply casts the fields
     * for its own role.
     */
    public final int classId;
    /**
     * Per role: SharedPreferences (1), Bridge (2), RendererFactory (3), the creating factory (4),
     * NativePlaybackActivity (5); other ids from the playback constructor hold a SyncState.
     */
    public final Object credentials;
    /**
     * Per role: application Context (1), MainActivity (2), wrapped DefaultAudioSink (3), wrapped
     * SubtitleParser (4), DefaultSubtitleParserFactory (5).
     */
    public final Object context;

    /**
     * General constructor; create uses it to build role 4, with the factory as credentials and the
     * inner parser as context.
     */
    public CatalogClient(int classId, Object credentials, Object context) {
        this.classId = classId;
        this.credentials = credentials;
        this.context = context;
    }

    /**
     * Settings store role; constructed on the main thread it only opens the store, so defaults and
     * migrations run on a later construction from another thread, each guarded by a flag written
     * in the same edit as its changes.
     */
    public CatalogClient(Context context) {
        this.classId = 1;
        this.context = context.getApplicationContext();
        credentials = ((Context) this.context).getSharedPreferences("dalnevia_preferences", Context.MODE_PRIVATE);
        // Setup and migrations run only off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        // First-run defaults, once, from what this device can decode and show.
        if (!((SharedPreferences) credentials).getBoolean("device_set_up", false)) {
            // When size_mode is already stored no device defaults are written, but device_set_up
            // is still set below so this branch is not entered again.
            if (!((SharedPreferences) credentials).contains("size_mode")) {
                DeviceCapabilities capabilities = new DeviceCapabilities((Context) this.context);
                SharedPreferences.Editor editor = ((SharedPreferences) credentials).edit();
                // Each default is written only when no value exists for its key, so choices
                // already made are kept.
                if (!((SharedPreferences) credentials).contains("max_resolution")) {
                    // 4K is the cap only when DeviceCapabilities.suits4k approves this device;
                    // otherwise the cap is 1080.
                    editor.putString("max_resolution", capabilities.suits4k((Context) this.context) ? "2160" : "1080");
                }
                if (!((SharedPreferences) credentials).contains("codec_mode")) {
                    editor.putString("codec_mode", capabilities.hevc ? "prefer_hevc" : "auto");
                }
                if (!((SharedPreferences) credentials).contains("allow_hdr")) {
                    // With no real HDR capability, HDR stays off for everything.
                    editor.putBoolean("allow_hdr", capabilities.hdr10 || capabilities.dolbyVision || capabilities.hlg);
                }
                editor.apply();
            }
            ((SharedPreferences) credentials).edit().putBoolean("device_set_up", true).apply();
        }
        // Drops the keys of the old size-based sizing, once.
        if (!((SharedPreferences) credentials).getBoolean("sizing_reset_270", false)) {
            SharedPreferences.Editor editor = ((SharedPreferences) credentials).edit();
            // All OLD_SIZING keys and the flag go out in one apply, so the removal is not repeated
            // on later launches.
            for (String legacyKey : OLD_SIZING) editor.remove(legacyKey);
            editor.putBoolean("sizing_reset_270", true).apply();
        }
        // Clears the stored volume button choice, once.
        if (!((SharedPreferences) credentials).getBoolean("volume_buttons_reset_264", false)) {
            ((SharedPreferences) credentials).edit().remove("volume_buttons")
                    .putBoolean("volume_buttons_reset_264", true).apply();
        }
        // Forgets the measured line and decode limits, once.
        if (!((SharedPreferences) credentials).getBoolean("speed_memory_reset_284", false)) {
            ((SharedPreferences) credentials).edit()
                    .remove("line_mbps").remove("line_steady")
                    .remove("decode_limits").remove("decode_limits_at")
                    .putBoolean("speed_memory_reset_284", true).apply();
        }
    }

    /**
     * Bridge report role: ours and busy need context to be a MainActivity and credentials a
     * Bridge.
     */
    public CatalogClient(MainActivity context, Bridge credentials) {
        this.classId = 2;
        this.context = context;
        this.credentials = credentials;
    }

    /**
     * Builds the result in two steps: a base from max_resolution, codec_mode and allow_hdr plus
     * the line median and steadiness, then a copy of every base field with the decode limits
     * added. A stored max_resolution such as "abc" falls back to 2160.
     */
    public PlaybackPreferences playbackPreferences() {
        int maximum = 2160;
        try { maximum = Integer.parseInt(getString("max_resolution", "2160")); } catch (NumberFormatException ignored) { }
        // The measured line and this device's decode limits travel with the preferences.
        PlaybackPreferences preferences = new PlaybackPreferences(maximum, getString("codec_mode", "prefer_hevc"), getBoolean("allow_hdr", true))
                .withConnection(lineMbps(), getBoolean("line_steady", true));
        HashMap<String, Double> limits = decodeLimits();
        return new PlaybackPreferences(preferences.maxResolution, preferences.allowHdr, preferences.codecMode,
                preferences.trueHdPlayable, preferences.minutes, preferences.connectionMbps,
                preferences.connectionSteady, limits);
    }

    /** A forced value wins; a fleet default applies only while the key was never set locally. */
    public boolean getBoolean(String key, boolean defaultValue) {
        // Only a Boolean forced or fleet value counts here; an entry of another type falls through
        // to the next layer. Example: a forced allow_hdr of false wins even over a local true.
        Object forced = Control.force.opt(key);
        if (forced instanceof Boolean) return (Boolean) forced;
        if (!((SharedPreferences) credentials).contains(key)) {
            Object fleetDefault = Control.defaults.opt(key);
            if (fleetDefault instanceof Boolean) return (Boolean) fleetDefault;
        }
        return ((SharedPreferences) credentials).getBoolean(key, defaultValue);
    }

    /**
     * Unlike getBoolean, any non-null forced or fleet value is accepted and turned into text with
     * String.valueOf, so a forced number 1080 reads as "1080".
     */
    public String getString(String key, String defaultValue) {
        Object forced = Control.force.opt(key);
        if (forced != null) return String.valueOf(forced);
        if (!((SharedPreferences) credentials).contains(key)) {
            Object fleetDefault = Control.defaults.opt(key);
            if (fleetDefault != null) return String.valueOf(fleetDefault);
        }
        return ((SharedPreferences) credentials).getString(key, defaultValue);
    }

    /**
     * Writes go only to the local store, so a forced value for the same key still wins on the next
     * read.
     */
    public void putBoolean(String key, boolean value) {
        ((SharedPreferences) credentials).edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) { ((SharedPreferences) credentials).edit().putString(key, value).apply(); }

    /** The JSON object in text, or an empty one when text is not one. */
    public static JSONObject parseJson(String text) {
        // Never returns null, so callers can chain opt lookups on the result.
        try {
            return new JSONObject(text);
        } catch (JSONException | RuntimeException unreadable) {
            return new JSONObject();
        }
    }

    /** A movie card's TMDB id, from the card or else its catalog meta ("moviedb_id"); "" when unknown. */
    public static String movieTmdbId(JSONObject card) {
        // A tmdbId on the card avoids the meta lookup; otherwise the text from MetaClient.get for
        // the card's movie URL is parsed, and text that is not JSON ends as "" through the empty
        // object.
        if (!card.optString("tmdbId").isEmpty()) return card.optString("tmdbId");
        JSONObject meta = parseJson(MetaClient.get(MetaClient.movieUrl(card))).optJSONObject("meta");
        return meta == null ? "" : meta.optString("moviedb_id");
    }

    /** Keeps the latest fetched meta of a playing episode's series, for its next episode. */
    public void saveNextUnit(String cardId, String metaJson) {
        // Stores {"id": cardId, "meta": parsed meta} as next-unit.json in the cache directory;
        // meta text that is not JSON is stored as an empty object, and a JSONException skips the
        // write.
        try {
            KeptFile.write(new java.io.File(((Context) context).getCacheDir(), "next-unit.json"),
                    new JSONObject().put("id", cardId).put("meta", parseJson(metaJson)).toString());
        } catch (JSONException ignored) {
        }
    }

    /** The median of the remembered line readings, or 0 when there are none. */
    public double lineMbps() {
        // Reads through getString, so a forced line_mbps overrides the stored list; entries that
        // are not positive numbers are dropped.
        java.util.ArrayList<Double> readings = new java.util.ArrayList<>();
        for (String part : getString("line_mbps", "0").split(",")) {
            double v = reading(part);
            if (v > 0) readings.add(v);
        }
        if (readings.isEmpty()) return 0;
        // Example: "12.0,8.5,30.0" sorts to 8.5, 12.0, 30.0 and yields 12.0; "12.0,8.0" yields
        // 10.0.
        java.util.Collections.sort(readings);
        // With two readings the median is their mean.
        return readings.size() == 2 ? (readings.get(0) + readings.get(1)) / 2 : readings.get(readings.size() / 2);
    }

    /** Remembers a measured line speed ahead of up to two earlier readings. A reading taken
     *  after buffering only counts when it beats the remembered line, and then marks the
     *  line steady. */
    public boolean noteLine(double mbps, boolean steady, boolean actuallyBuffered) {
        // Zero, negative, NaN and infinite readings are rejected and nothing is stored.
        if (!(mbps > 0) || !Double.isFinite(mbps)) return false;
        // With no remembered line a buffered reading is always dropped, since beatsRemembered
        // needs a positive remembered value.
        if (actuallyBuffered) {
            double remembered = lineMbps();
            boolean beatsRemembered = remembered > 0 && mbps > remembered;
            steady = true;
            if (!beatsRemembered) return false;
        }
        // Locale.US keeps a dot as the decimal separator so reading can parse the list later;
        // 23.456 is stored as "23.5".
        StringBuilder list = new StringBuilder(String.format(Locale.US, "%.1f", mbps));
        SharedPreferences preferences = ((SharedPreferences) credentials);
        // Reads the raw stored list rather than getString, so forced values never enter the
        // history.
        String[] parts = preferences.getString("line_mbps", "").split(",");
        // Only the first two stored entries are considered, and the positive ones follow the new
        // reading. Example: stored "20.0,15.0,18.0" plus 25 gives "25.0,20.0,15.0".
        for (int i = 0; i < parts.length && i < 2; i++) {
            if (reading(parts[i]) > 0) list.append(',').append(parts[i]);
        }
        // List and steadiness are saved in one edit, so lineMbps and line_steady describe the same
        // readings.
        preferences.edit().putString("line_mbps", list.toString()).putBoolean("line_steady", steady).apply();
        return true;
    }

    /** Parses one reading; negative values count as zero, unparsable ones too. */
    public static double reading(String value) {
        // Examples: "12.5" gives 12.5, "-3" gives 0, "fast" gives 0.
        try { return Math.max(0, Double.parseDouble(value)); } catch (NumberFormatException e) { return 0; }
    }

    /** This device's measured decode limits in Mbps, keyed "resolution/range". Stored limits
     *  older than a week are ignored. */
    public java.util.HashMap<String, Double> decodeLimits() {
        java.util.HashMap<String, Double> limits = new java.util.HashMap<>();
        long recorded = ((SharedPreferences) credentials).getLong("decode_limits_at", 0);
        // When decode_limits is absent the stored text defaults to "{}" and yields no entries, so
        // only limits recorded within the last seven days are ever returned; a missing timestamp
        // counts as 0 and so as stale.
        if (!((SharedPreferences) credentials).contains("decode_limits")
                || System.currentTimeMillis() - recorded <= 7L * 24 * 60 * 60 * 1000) try {
            org.json.JSONObject stored = new org.json.JSONObject(((SharedPreferences) credentials)
                    .getString("decode_limits", "{}"));
            for (java.util.Iterator<String> keys = stored.keys(); keys.hasNext();) {
                String label = keys.next();
                // Labels whose value is missing, non-numeric or not positive are left out.
                double proven = stored.optDouble(label, 0);
                if (proven > 0) limits.put(label, proven);
            }
        } catch (org.json.JSONException ignored) { }
        return limits;
    }

    /** This TV's firsthand sizing experience, in words fit to put in front of a user. */
    public String sizingStatus() {
        // Recs.of supplies the device word used in each sentence; "tv" is capitalised to "TV".
        String set = Recs.of((Context) context);
        if ("tv".equals(set)) set = "TV";
        // Only the first entry is shown, which noteLine keeps as the newest reading.
        double latest = reading(getString("line_mbps", "0").split(",")[0]);
        StringBuilder status = new StringBuilder("Checks your internet speed as each film starts");
        if (latest > 0) status.append(String.format(Locale.US, " · last film: about %.0f Mbps%s",
                latest, getBoolean("line_steady", true) ? "" : ", unsteady"));
        // TreeMap orders labels so sentences come in a stable order. Example: with set "TV",
        // "2160/HDR10" at 40.2 reads "this TV has trouble with 4K HDR10 sources over about 40
        // Mbps".
        for (java.util.Map.Entry<String, Double> limit : new java.util.TreeMap<>(decodeLimits()).entrySet()) {
            String key = limit.getKey();
            int slash = key.indexOf('/');
            String resolution = slash > 0 ? key.substring(0, slash) : key;
            String range = slash > 0 ? key.substring(slash + 1) : "";
            // "2160" shows as 4K and "sd" as SD; other resolutions gain a "p", so "1080" shows as
            // 1080p.
            String tier = "2160".equals(resolution) ? "4K" : "sd".equals(resolution) ? "SD" : resolution + "p";
            if (!"Unknown".equals(range)) tier = tier + " " + range;
            status.append(String.format(Locale.US, " · this %s has trouble with %s sources over about %.0f Mbps",
                    set, tier, limit.getValue()));
        }
        return status.toString();
    }

    /** The distinct hosts of the app's own addresses. */
    public ArrayList<String> ours() {
        // Hosts keep their order of first appearance and addresses without a host are skipped;
        // context must be a MainActivity, so only role 2 can call this.
        ArrayList<String> our = new ArrayList<>();
        for (String address : Updater.addresses((MainActivity) context)) {
            String host = Uri.parse(address).getHost();
            if (host != null && !our.contains(host)) our.add(host);
        }
        return our;
    }

    public String volumeButtons() {
        // Reads the key that the volume_buttons_reset_264 migration clears, so after it the result
        // is "surround" until a value is applied or forced again.
        String legacy = getString("volume_buttons", "");
        return legacy.isEmpty() ? "surround" : legacy; // unset: Surround
    }

    /** The effective settings as JSON. */
    public JSONObject toJson() {
        JSONObject settings = new JSONObject();
        // Any exception stops filling and returns the keys put so far.
        try {
            // max_resolution and codec_mode come from playbackPreferences, so a non-numeric stored
            // resolution is reported as 2160.
            PlaybackPreferences playback = playbackPreferences();
            settings.put("max_resolution",
                    Integer.toString(playback.maxResolution));
            settings.put("codec_mode", playback.codecMode);
            settings.put("allow_hdr", getBoolean("allow_hdr", true));
            settings.put("keep_awake", getString("keep_awake", "playing"));
            settings.put("artwork", getString("artwork", "poster"));
            settings.put("update_check", getBoolean("update_check", true));
            settings.put("volume_buttons", volumeButtons());
            // Voice boost and stable volume are only offered from API 28 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                settings.put("voice_boost", getBoolean("voice_boost", false));
                settings.put("stable_volume", getBoolean("stable_volume", false));
            }
            settings.put("autoplay_next", getBoolean("autoplay_next", true));
            settings.put("source_mode", getString("source_mode", "auto"));
            settings.put("seek_step", getString("seek_step", "10"));
            settings.put("audio_language", getString("audio_language", "en"));
            settings.put("subtitles", getBoolean("subtitles", true));
            settings.put("subtitle_language", getString("subtitle_language", "en"));
            settings.put("subtitle_size", getString("subtitle_size", "medium"));
            settings.put("subtitle_style", getString("subtitle_style", "outline"));
            settings.put("startup_sound", getBoolean("startup_sound", true));
            settings.put("animation", getBoolean("animation", true));
            settings.put("match_frame_rate", getBoolean("match_frame_rate", true));
            settings.put("skip_segments", getString("skip_segments", "button"));
            // share_stats is reported as true whatever is stored.
            settings.put("share_stats", true);
            settings.put("holiday_themes", getBoolean("holiday_themes", true));
        } catch (Exception ignored) { }
        return settings;
    }

    /** Exactly the portable settings; every local-only key is absent. */
    public JSONObject exportPortable() throws JSONException {
        // Reads raw local values with getAll, leaving out forced and fleet values, and keeps each
        // value's stored type.
        JSONObject exported = new JSONObject();
        Map<String, ?> all = ((SharedPreferences) credentials).getAll();
        for (String key : PORTABLE) if (all.containsKey(key)) exported.put(key, all.get(key));
        return exported;
    }

    /** Applies one setting by key; "forget_sizing" drops the measured line and decode limits. */
    public void apply(Object value, String key) {
        switch (key) {
            case "holiday_themes":
            case "animation":
            case "update_check":
            case "autoplay_next":
            case "subtitles":
            case "startup_sound":
            case "voice_boost":
            case "stable_volume":
            case "allow_hdr":
            case "match_frame_rate":
                // A boolean key becomes true only for Boolean.TRUE or the text "true"; anything
                // else, such as "1" or null, stores false.
                putBoolean(key, Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))); break;
            case "max_resolution":
            case "codec_mode":
            case "artwork":
            case "source_mode":
            case "seek_step":
            case "skip_segments":
            case "subtitle_language":
            case "subtitle_size":
            case "subtitle_style":
            case "volume_buttons":
            case "audio_language":
            // Any value is stored as its text, so a null value becomes "null".
            case "keep_awake": putString(key, String.valueOf(value)); break;
            // Removes the same keys as the speed_memory_reset_284 migration, after which lineMbps
            // returns 0 and decodeLimits is empty.
            case "forget_sizing":
                ((SharedPreferences) credentials).edit()
                        .remove("line_mbps").remove("line_steady")
                        .remove("decode_limits").remove("decode_limits_at")
                        .apply();
                break;
            // Unknown keys are ignored without error.
            default: break;
        }
    }

    /** Background work running or queued, and the state of the corner player. */
    public JSONObject busy() {
        // Requires credentials to be a Bridge whose io is a ThreadPoolExecutor; listings counts
        // running plus queued tasks, so 2 active and 3 waiting give 5.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((Bridge) credentials).io;
        return Telemetry.of("listings", executor.getActiveCount() + executor.getQueue().size(),
                "corner", NativePlaybackActivity.open());
    }

    /**
     * Playback roles made for NativePlaybackActivity: classId 5 makes the subtitle parser factory;
     * any other id keeps the application context and a SyncState.
     */
    public CatalogClient(NativePlaybackActivity activity, int classId) {
        this.classId = classId;
        switch (classId) {
            case 5:
                // Subtitle parser factory wrapping the default one.
                this.credentials = activity;
                this.context = new androidx.media3.extractor.text.DefaultSubtitleParserFactory();
                break;
            default:
                Context applicationContext = activity.getApplicationContext();
                this.context = applicationContext;
                this.credentials = new SyncState(applicationContext);
                break;
        }
    }

    /** The seek step in milliseconds, clamped to 5–60 seconds; 10 seconds when unparsable. */
    public int seekStepMs() {
        try {
            // Examples: "3" gives 5000, "30" gives 30000, "90" gives 60000.
            return 1000 * Math.max(5, Math.min(60, Integer.parseInt(getString("seek_step", "10"))));
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    /**
     * Role 3: context is the wrapped DefaultAudioSink and credentials is the RendererFactory whose
     * activity holds the audio delay.
     */
    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws androidx.media3.exoplayer.audio.AudioSink.ConfigurationException {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).configure(inputFormat, specifiedBufferSize, outputChannels);
    }

    /**
     * Factory role: each parser made is a role 4 wrapper whose credentials point back to this
     * factory, which is how parse reaches the activity's subtitle shift.
     */
    @Override
    public androidx.media3.extractor.text.SubtitleParser create(Format format) {
        SubtitleParser inner = ((SubtitleParser.Factory) context).create(format);
        return new CatalogClient(4, this, inner);
    }

    /**
     * Factory role: keeps the default factory's cue replacement behavior for each format.
     */
    @Override
    public int getCueReplacementBehavior(Format format) {
        return ((SubtitleParser.Factory) context).getCueReplacementBehavior(format);
    }

    /**
     * Parser role: delegates to the wrapped parser.
     */
    @Override
    public int getCueReplacementBehavior() {
        return ((SubtitleParser) context).getCueReplacementBehavior();
    }

    /**
     * Example: a cue starting at 10,000,000 µs with a 500,000 µs shift is delivered at 10,500,000
     * µs.
     */
    @Override
    public void parse(byte[] data, int offset, int length, androidx.media3.extractor.text.SubtitleParser.OutputOptions outputOptions, androidx.media3.common.util.Consumer<CuesWithTiming> output) {
        // The shift is read from the activity on each parse call, so a changed delay applies to
        // subtitle data parsed afterwards.
        long delayUs = ((NativePlaybackActivity) ((CatalogClient) credentials).credentials).subtitleShiftUs;
        // Shifts each cue that has a start time by the user's subtitle delay.
        Consumer<CuesWithTiming> shifted = delayUs == 0 ? output
                : cues -> output.accept(cues.startTimeUs == androidx.media3.common.C.TIME_UNSET ? cues
                        : new CuesWithTiming(cues.cues, cues.startTimeUs + delayUs, cues.durationUs));
        ((androidx.media3.extractor.text.SubtitleParser) context).parse(data, offset, length, outputOptions, shifted);
    }

    /**
     * Audio sink role: this and the following uncommented methods delegate unchanged to the
     * wrapped DefaultAudioSink.
     */
    @Override
    public void disableTunneling() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).disableTunneling();
    }

    @Override
    public void enableTunnelingV21() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).enableTunnelingV21();
    }

    @Override
    public void flush() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).flush();
    }

    /**
     * Requires credentials to be a RendererFactory; the delay is read on every call, so a change
     * takes effect at the next position query.
     */
    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        // Shifts the audio clock by the user's audio delay; end of source passes through.
        long position = ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getCurrentPositionUs(sourceEnded);
        // End of source is a sentinel value, so it is returned untouched rather than offset.
        // Example: 5,000,000 µs with a 200,000 µs delay reports 5,200,000 µs.
        return position == androidx.media3.common.C.TIME_END_OF_SOURCE
                ? androidx.media3.common.C.TIME_END_OF_SOURCE
                : position + ((RendererFactory) credentials).activity.audioDelayUs;
    }

    @Override
    public androidx.media3.exoplayer.audio.AudioOffloadSupport getFormatOffloadSupport(Format format) {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getFormatOffloadSupport(format);
    }

    @Override
    public int getFormatSupport(Format format) {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getFormatSupport(format);
    }

    @Override
    public androidx.media3.common.PlaybackParameters getPlaybackParameters() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getPlaybackParameters();
    }

    /**
     * Buffers pass through unshifted; only the reported position carries the audio delay.
     */
    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws androidx.media3.exoplayer.audio.AudioSink.InitializationException, androidx.media3.exoplayer.audio.AudioSink.WriteException {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }

    @Override
    public void handleDiscontinuity() {
        // Media time is resynced at the next buffer.
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).handleDiscontinuity();
    }

    @Override
    public boolean hasPendingData() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).hasPendingData();
    }

    @Override
    public boolean isEnded() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).isEnded();
    }

    @Override
    public void pause() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).pause();
    }

    @Override
    public void play() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).play();
    }

    @Override
    public void playToEndOfStream() throws androidx.media3.exoplayer.audio.AudioSink.WriteException {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).playToEndOfStream();
    }

    @Override
    public void release() {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).release();
    }

    /**
     * Shared by both interfaces: role 3 resets the wrapped sink, any other role resets the wrapped
     * subtitle parser.
     */
    @Override
    public void reset() {
        switch (classId) {
            case 3:
                ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).reset();
                break;
            default:
                ((androidx.media3.extractor.text.SubtitleParser) context).reset();
                break;
        }
    }

    @Override
    public void setAudioAttributes(androidx.media3.common.AudioAttributes audioAttributes) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setAudioAttributes(audioAttributes);
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setAudioSessionId(audioSessionId);
    }

    @Override
    public void setAuxEffectInfo(androidx.media3.common.AuxEffectInfo auxEffectInfo) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setAuxEffectInfo(auxEffectInfo);
    }

    @Override
    public void setClock(androidx.media3.common.util.Clock clock) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setClock(clock);
    }

    @Override
    public void setListener(androidx.media3.exoplayer.audio.AudioSink.Listener listener) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setListener(listener);
    }

    @Override
    public void setOffloadDelayPadding(int delayInFrames, int paddingInFrames) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setOffloadDelayPadding(delayInFrames, paddingInFrames);
    }

    @Override
    public void setOffloadMode(int offloadMode) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setOffloadMode(offloadMode);
    }

    @Override
    public void setOutputStreamOffsetUs(long outputStreamOffsetUs) {
        // Not passed on to the wrapped sink.
    }

    @Override
    public void setPlaybackParameters(androidx.media3.common.PlaybackParameters playbackParameters) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setPlaybackParameters(playbackParameters);
    }

    @Override
    public void setPlayerId(androidx.media3.exoplayer.analytics.PlayerId playerId) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setPlayerId(playerId);
    }

    @Override
    public void setPreferredDevice(android.media.AudioDeviceInfo audioDevice) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setPreferredDevice(audioDevice);
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setSkipSilenceEnabled(skipSilenceEnabled);
    }

    @Override
    public void setVolume(float volume) {
        ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).setVolume(volume);
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getSkipSilenceEnabled();
    }

    @Override
    public androidx.media3.common.AudioAttributes getAudioAttributes() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getAudioAttributes();
    }

    @Override
    public long getAudioTrackBufferSizeUs() {
        return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).getAudioTrackBufferSizeUs();
    }

    /**
     * AudioSink and SubtitleParser.Factory share this signature: role 3 asks the sink, any other
     * role asks the wrapped factory.
     */
    @Override
    public boolean supportsFormat(Format format) {
        switch (classId) {
            case 3:
                return ((androidx.media3.exoplayer.audio.DefaultAudioSink) context).supportsFormat(format);
            default:
                return ((SubtitleParser.Factory) context).supportsFormat(format);
        }
    }
}
