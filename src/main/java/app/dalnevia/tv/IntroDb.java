package app.dalnevia.tv;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class IntroDb {
    public static final LruCache<String, IntroDb.Segments> CACHE = new LruCache<>(60);

    static final class Span {
        long start, end; Span(long start, long end) { this.start = start; this.end = end; }
        // Both ends start out as unset.
        Span() { start = Long.MIN_VALUE + 1; end = Long.MIN_VALUE + 1; }
    }

    static final class Segments {
        Span recap, intro, outro;
    }

    /**
     * Stops after the first chunk passing 64 KiB, so up to 69,632 bytes are kept; a multibyte
     * character cut at the end decodes as a replacement. The stream is always closed.
     */
    public static String read(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > 65_536)
                    break;
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * The spans of a movie, or of an episode by season and number, from the introdb lookup in
     * IntroLookup, which asks by IMDb id: any other id gets
     * empty segments. attempt is not used.
     */
    public static IntroDb.Segments segments(boolean episode, String id, String season, String number, int attempt) {
        JSONObject media = new JSONObject();
        try {
            media.put("imdb", id == null ? "" : id).put("season", season).put("episode", number);
        } catch (org.json.JSONException ignored) {
        }
        return IntroLookup.lookup(media, episode);
    }

    /** The found spans for the timeline, in recap, intro, outro order; none for null. */
    public static IntroDb.Span[] marks(IntroDb.Segments found) {
        java.util.ArrayList<IntroDb.Span> marks = new java.util.ArrayList<>();
        if (found != null)
            for (IntroDb.Span span : new IntroDb.Span[]{found.recap, found.intro, found.outro})
                if (span != null) marks.add(span);
        return marks.toArray(new IntroDb.Span[0]);
    }

    public static IntroDb.Span span(JSONObject source) {
        if (source == null)
            return null;
        // Each end falls back to seconds on its own, so 12.5 becomes 12500.
        long start = source.optLong("start_ms", -1), end = source.optLong("end_ms", -1);
        if (start < 0)
            start = Math.round(source.optDouble("start_sec", -1) * 1000);
        if (end < 0)
            end = Math.round(source.optDouble("end_sec", -1) * 1000);
        // Spans must exceed three seconds: 0 to 3000 ms is rejected, 0 to 3001 ms kept.
        return start >= 0 && end > start + 3000 ? new IntroDb.Span(start, end) : null;
    }
}
