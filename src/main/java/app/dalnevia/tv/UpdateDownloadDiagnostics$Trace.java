package app.dalnevia.tv;

/**
 * Fields are volatile, so writes from one thread are visible to readers on another.
 */
public final class UpdateDownloadDiagnostics$Trace {
    public volatile long bytes;
    public volatile String phase = "connect";
    public volatile int httpStatus;
    public volatile long startedNanos;
    public volatile long resumedFrom;
    public volatile long expected;
}
