package app.dalnevia.tv;

import java.util.UUID;
import java.util.regex.Pattern;

/** Context for telemetry reports: a random session id and the pattern for
 *  media error code names.
 */
public final class TelemetryContext
{
	/** Matches a player error code name, such as {@code ERROR_CODE_IO_UNSPECIFIED}. */
	public static final Pattern MEDIA_ERROR = Pattern.compile("ERROR_CODE_[A-Z0-9_]{1,60}");

	/** Random, new for each instance. */
	public final String sessionId = UUID.randomUUID().toString();
}
