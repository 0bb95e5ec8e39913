/*
 * Narrows the decoder list for HEVC Main10 video to decoders that advertise a Main10 profile.
 * getDecoderInfos takes the full list from the base renderer and reads the profile from the
 * format. Any format that does not need Main10 gets the full list back. For a Main10 source, a
 * decoder is kept only if its profile levels include one of the three Main10 profiles. If no
 * decoder is kept, the format is stored in rejectedMain10Format and a log line is written.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Video renderer that, for an HEVC Main10 source, keeps only decoders advertising a Main10 profile;
 * when none does, the source's format is recorded in rejectedMain10Format.
 */
public final class Main10VideoRenderer extends MediaCodecVideoRenderer {
    /**
     * Reset at the start of every decoder query; set only when a Main10 query keeps no decoder.
     * Being volatile, other threads see the latest value.
     */
    public volatile Format rejectedMain10Format;

    public Main10VideoRenderer(Context activity, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector selector, long joiningTimeMs, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener) {
        super(activity, codecAdapterFactory, selector, joiningTimeMs, enableDecoderFallback, eventHandler, eventListener, DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
    }

    /**
     * Needs both the video/hevc MIME type and a non-null profile equal to Main10, Main10HDR10 or
     * Main10HDR10Plus. A plain Main profile or a null profile gives false.
     */
    public static boolean requiresMain10(String mime, Integer profile) { return "video/hevc".equals(mime) && profile != null && (profile == android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 || profile == android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 || profile == android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus); }

    @Override public final ArrayList<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
        // Cleared first, so a rejection left over from an earlier format does not outlast this
        // query.
        rejectedMain10Format = null;
        List<MediaCodecInfo> fullList = super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder);
        Pair<Integer, Integer> primary = MediaCodecUtil.getCodecProfileAndLevel(format);
        // When the profile can't be read, primary is null, which counts as not needing Main10, so
        // the full list is returned.
        if (!requiresMain10(format.sampleMimeType, primary != null ? primary.first : null)) return (ArrayList<MediaCodecInfo>) fullList;

        ArrayList<MediaCodecInfo> decoders = new ArrayList<>();
        for (MediaCodecInfo info : fullList) {
            android.media.MediaCodecInfo.CodecCapabilities capabilities = info.capabilities;
            // A decoder with no capabilities or profile levels gets an empty array and is
            // therefore left out.
            android.media.MediaCodecInfo.CodecProfileLevel[] profiles = capabilities != null && capabilities.profileLevels != null ? capabilities.profileLevels : new android.media.MediaCodecInfo.CodecProfileLevel[0];
            int[] values = new int[profiles.length];
            for (int i = 0; i < profiles.length; i++) values[i] = profiles[i].profile;
            // The break adds each decoder at most once, even if it lists several Main10 profiles.
            for (int value : values) if (requiresMain10(MimeTypes.VIDEO_H265, value)) { decoders.add(info); break; }
        }
        if (decoders.isEmpty()) {
            rejectedMain10Format = format;
            Log.i("DalneviaPlayer", "HEVC Main10 source has no advertised Main10 decoder; trying another source");
        }
        // Can be empty, which leaves this renderer with no decoder for the format.
        return decoders;
    }
}
