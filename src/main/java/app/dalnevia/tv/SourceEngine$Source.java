/*
 * Describes one playable candidate on a service and derives display labels from its description
 * when built. The short constructor marks a download-history entry: Real-Debrid, cached, size
 * verified, provider "Your download history". Size arrives in megabytes and is stored in bytes,
 * and id joins the service id and the hash. Each label comes from keyword checks on the
 * lower-cased description in a fixed order, and the first match decides.
 */
package app.dalnevia.tv;

import java.util.Locale;

public final class SourceEngine$Source {
    public final String audio;
    public final String codec;
    public final boolean compatible;
    public final String compatibilityReason;
    public final String description;
    /**
     * The only mutable field, starting empty.
     */
    public String downloadLink = "";
    public final String existingId;
    public final String hdr;
    public final String hash;
    public final String id;
    public final String language;
    public final String name;
    public final boolean cached;
    public final String provider;
    public final String quality;
    public final String serviceName;
    public final ServiceId service;
    public final double sizeBytes;
    public final boolean sizeVerified;

    public SourceEngine$Source(String hash, String title, String description, String existingId, double sizeMb, boolean compatible, String compatibilityReason) {
        this(hash, title, description, existingId, sizeMb, "Your download history", compatible, compatibilityReason, ServiceId.REAL_DEBRID, true, true);
    }

    public SourceEngine$Source(String hash, String title, String description, String existingId, double sizeMb, String provider, boolean compatible, String compatibilityReason, ServiceId service, boolean cached, boolean sizeVerified) {
        this.service = service;
        String label = service.label;
        this.serviceName = label;
        this.sizeVerified = sizeVerified;
        this.hash = hash;
        // The same hash on two services gives two different ids.
        this.id = service.id + ":" + hash;
        this.name = SourceEngine.firstLine(title);
        this.description = description;
        this.existingId = existingId;
        // For example 1536 MB becomes 1,610,612,736 bytes.
        this.sizeBytes = sizeMb * 1024.0d * 1024.0d;
        this.provider = provider;
        this.cached = cached;
        this.compatible = compatible;
        this.compatibilityReason = compatibilityReason;
        int resolution = PlaybackPreferences.resolution(description);
        // Thresholds are lower bounds: 2160 gives "4K", 1440 gives "1080p", and anything under 720
        // gives "Unknown".
        this.quality = resolution >= 4320 ? "8K" : resolution >= 2160 ? "4K" : resolution >= 1080 ? "1080p" : resolution >= 720 ? "720p" : "Unknown";
        String text = description.toLowerCase(Locale.ROOT);
        // Checks run AV1, HEVC, then H.264, so a description matching both the AV1 and HEVC
        // patterns is labelled AV1.
        this.codec = SourceEngine.NAMES_AV1.matcher(text).find() ? "AV1" : SourceEngine.NAMES_HEVC.matcher(text).find() ? "HEVC" : SourceEngine.NAMES_AVC.matcher(text).find() ? "H.264" : "Unknown";
        // Dolby Vision together with the substring "hdr" gives the combined label, "hdr" alone
        // gives "HDR", and neither gives "SDR / unknown".
        this.hdr = SourceEngine.NAMES_DV.matcher(text).find() ? text.contains("hdr") ? "Dolby Vision + HDR" : "Dolby Vision" : text.contains("hdr") ? "HDR" : "SDR / unknown";
        this.language = SourceEngine.NAMES_ENGLISH.matcher(text).find() ? "English" : text.contains("multi") ? "Multi-language" : "Unspecified";
        // The first hit in the listed order wins, so a description naming both atmos and truehd
        // reads "Atmos".
        this.audio = text.contains("atmos") ? "Atmos" : text.contains("truehd") ? "TrueHD" : text.contains("dts") ? "DTS" : SourceEngine.NAMES_DDP.matcher(text).find() ? "Dolby Digital+" : text.contains("lpcm") ? "LPCM" : SourceEngine.NAMES_PCM.matcher(text).find() ? "PCM" : text.contains("flac") ? "FLAC" : SourceEngine.NAMES_AC3.matcher(text).find() ? "Dolby Digital" : text.contains("aac") ? "AAC" : "Unspecified";
    }
}
