/*
 * Builds a profile of what this device can decode, display and pass through for audio. The
 * constructor scans the platform decoder list once per process and caches the result in a static
 * field. It then adds what the default display reports for HDR and what the audio outputs report,
 * and clears some flags for certain device names. suits4k and summary only read the resulting
 * fields, while lowMemory stands alone and needs no instance.
 */
package app.dalnevia.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Display;
import android.view.Display.HdrCapabilities;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * What this device can decode and display. Decoder support is interrogated at runtime and cached, so
 * matching can adapt instead of guessing.
 */
final class DeviceCapabilities {

    /** Decoder inspection, cached for the process. */
    private static final class Decoders {
        /**
         * Flags from one decoder scan. trueHd may come from any decoder, but every other flag
         * comes only from decoders that pass the hardware test.
         */
        boolean av1, hevc, hevc10, vp9Profile2, trueHd, uhd, eightK, dolbyVision;
    }
    /**
     * Two threads that build instances at the same time may both scan; the later assignment
     * replaces the earlier inventory.
     */
    private static volatile Decoders decoders;
    /**
     * Case-sensitive; matches "dolby" then any run of spaces, dots, underscores or hyphens, then
     * "vision", e.g. "dolby_vision" or "dolbyvision".
     */
    static final Pattern DOLBY_VISION = Pattern.compile("dolby[ ._-]*vision");

    int maxHeight; // conservative default; raised when the decoder inventory proves more
    boolean av1;
    boolean hdr10;
    final boolean hevc;
    /** A hardware HEVC decoder reports a Main10 profile. */
    final boolean hevcMain10;
    boolean vp9Profile2;
    boolean hlg;
    final boolean dolbyVision;
    boolean trueHd;

    /**
     * Fields follow a fixed order: decoder flags first, then display HDR gated by those flags,
     * then audio, then device overrides.
     */
    DeviceCapabilities(Context ctx) {
        maxHeight = 1080;
        Decoders inventory = decoders;
        if (inventory == null) {
            inventory = new Decoders();
            // If the scan throws part way, the partly filled inventory is still cached at the end
            // and reused for the rest of the process.
            try {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            String name = info.getName().toLowerCase(Locale.ROOT);
            // This check comes before the hardware filter, so a software TrueHD decoder also
            // counts.
            for (String t : info.getSupportedTypes())
                if (t.equalsIgnoreCase("audio/true-hd")) inventory.trueHd = true;

            // From Android Q the platform says whether a codec is hardware-accelerated; before
            // that, names starting "omx.google." or "c2.android." are taken as software and
            // skipped.
            boolean hardwareCandidate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? info.isHardwareAccelerated()
                    : !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
            if (!hardwareCandidate) continue;
            for (String t : info.getSupportedTypes()) {
                if (t.equalsIgnoreCase("video/av01")) inventory.av1 = true;
                if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    inventory.hevc = true;
                    try {
                        // Any of the three Main10 profiles is enough to mark 10-bit HEVC.
                        for (MediaCodecInfo.CodecProfileLevel p : info.getCapabilitiesForType(t).profileLevels)
                            if (p.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
                                    || p.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                                    || p.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus)
                                inventory.hevc10 = true;
                    } catch (Exception ignored) {}
                }
                if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_VP9)) {
                    try {
                        for (MediaCodecInfo.CodecProfileLevel p : info.getCapabilitiesForType(t).profileLevels)
                            if (p.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2
                                    || p.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR
                                    || p.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus)
                                inventory.vp9Profile2 = true;
                    } catch (Exception ignored) {}
                }
                if (t.equalsIgnoreCase("video/dolby-vision")) inventory.dolbyVision = true;
                // A size-range probe: does the decoder accept 4K / 8K frame sizes at all.
                if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) || t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    try {
                        MediaCodecInfo.VideoCapabilities vc = info.getCapabilitiesForType(t).getVideoCapabilities();
                        if (vc != null && vc.isSizeSupported(3840, 2160)) inventory.uhd = true;
                        if (vc != null && vc.isSizeSupported(7680, 4320)) inventory.eightK = true;
                    } catch (Exception ignored) {}
                }
            }
        }
            } catch (Exception ignored) {}
            decoders = inventory;
        }
        av1 = inventory.av1;
        hevc = inventory.hevc;
        hevcMain10 = inventory.hevc10;
        vp9Profile2 = inventory.vp9Profile2;
        trueHd = inventory.trueHd;
        // 8K is checked second so it wins: with both sizes supported, maxHeight ends at 4320.
        if (inventory.uhd) maxHeight = 2160;
        if (inventory.eightK) maxHeight = 4320;
        boolean dolbyVisionDecoder = inventory.dolbyVision;

        // These locals shadow the fields of the same names and are copied into them at the end, so
        // the device override below changes them before they are stored.
        boolean hlg = false, hdr10 = false, dolbyVision = false;
        boolean dv = false, hdr = false;
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (d != null) {
                for (int t : d.getHdrCapabilities().getSupportedHdrTypes()) {
                    if (t == HdrCapabilities.HDR_TYPE_HDR10 || t == HdrCapabilities.HDR_TYPE_HDR10_PLUS) hdr = true;
                    if (t == HdrCapabilities.HDR_TYPE_DOLBY_VISION) dv = true;
                    if (t == HdrCapabilities.HDR_TYPE_HLG) hlg = true;
                }
            }
            // Display support alone is not enough. For example, a display reporting HLG on a
            // device without HEVC Main10 leaves hlg false, and Dolby Vision also needs a Dolby
            // Vision decoder.
            dolbyVision = dv && dolbyVisionDecoder;
            hdr10 = hdr && hevcMain10;
            hlg = hlg && hevcMain10;
        } catch (Exception ignored) {}

        try {
            // trueHd ends true if either a decoder or any output device lists Dolby TrueHD
            // encoding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ctx != null) {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    for (int e : d.getEncodings())
                        if (e == android.media.AudioFormat.ENCODING_DOLBY_TRUEHD) trueHd = true;
            }
        } catch (Exception ignored) {}

        // Some TV sticks advertise capabilities they cannot play back; drop AV1, Dolby Vision, HLG and
        // VP9 Profile 2 on those devices.
        if (ctx != null) {
            try {
                String device = Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase(Locale.ROOT);
                // Prefix match on the lower-cased device name; av1 is a field here and vp9Profile2
                // is written through this, while the other two are locals.
                if (device.startsWith("darcy") || device.startsWith("foster")) {
                    av1 = false; dolbyVision = false; hlg = false; this.vp9Profile2 = false;
                }
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // Publishes the display-gated and overridden HDR results to the fields.
        this.hdr10 = hdr10;
        this.dolbyVision = dolbyVision;
        this.hlg = hlg;
    }

    /** True when the device flags itself as a low-memory class or reports total RAM under ~2.2 GB. */
    static boolean lowMemory(ContextWrapper ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Threshold is 2.2e9 bytes of total RAM; any runtime failure reads as not low-memory.
            return am.isLowRamDevice() || mi.totalMem < 2_200_000_000L;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * True when 4K suits this device: a decoder for ≥ 2160 lines and either a TV form factor or a
     * display mode at least 3840 pixels across.
     */
    boolean suits4k(Context ctx) {
        // With maxHeight below 2160, the display and form factor are never consulted.
        if (maxHeight < 2160) return false;
        if ("tv".equals(Recs.of(ctx))) return true;
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            // Takes the longer side of each mode, so a portrait 2160x3840 mode also qualifies.
            if (d != null) for (Display.Mode m : d.getSupportedModes())
                if (Math.max(m.getPhysicalWidth(), m.getPhysicalHeight()) >= 3840) return true;
        } catch (RuntimeException ignored) {}
        return false;
    }

    String summary() {
        StringBuilder s = new StringBuilder();
        // For example, maxHeight 2160 with hdr10 and hevc set gives "4K · HDR10 · HEVC".
        s.append(maxHeight >= 4320 ? "8K" : maxHeight >= 2160 ? "4K" : "1080p");
        if (hdr10) s.append(" · HDR10");
        if (dolbyVision) s.append(" · Dolby Vision");
        if (hevc) s.append(" · HEVC");
        if (av1) s.append(" · AV1");
        if (trueHd) s.append(" · TrueHD");
        return s.toString();
    }
}
