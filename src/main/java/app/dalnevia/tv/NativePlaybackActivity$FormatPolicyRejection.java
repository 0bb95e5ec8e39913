package app.dalnevia.tv;

import androidx.media3.common.PlaybackException;

/**
 * A decoded format exceeds the user's playback settings; {@link #reason} says which.
 */
public final class NativePlaybackActivity$FormatPolicyRejection extends PlaybackException {
    public final String reason;

    public NativePlaybackActivity$FormatPolicyRejection(String reason) {
        // Uses the unsupported-format error code so it goes through the normal error path, with
        // the detail kept in reason.
        super("The decoded format exceeds your playback settings.", null,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
        this.reason = reason;
    }
}
