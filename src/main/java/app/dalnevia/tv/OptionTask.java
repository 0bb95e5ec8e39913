/*
 * Applies a status text or a subtitle setting on the main thread. Cases 0 and 1 show loader status
 * text only for the current generation of an active activity. Case 2 and any higher classId rotate
 * the stored subtitle size or style, then rebuild the track panel. The two constructors set the
 * same fields and differ only in parameter order.
 */
package app.dalnevia.tv;

/* Posted callbacks for loader status text and subtitle settings; classId picks which one runs. */
public final class OptionTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final int generation;
    public final String text;

    public OptionTask(NativePlaybackActivity activity, int generation, String text, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.generation = generation;
        this.text = text;
    }

    public OptionTask(NativePlaybackActivity activity, String text, int generation, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.text = text;
        this.generation = generation;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0:
                if (generation == activity.generation && activity.active) {
                    // Null or empty text falls back to a default line, and a leading "Searching
                    // providers" is reworded, so "Searching providers (3)" becomes "Searching
                    // sources (3)".
                    activity.loaderStatus.setText(text == null || text.isEmpty() ? "Finding the best source…"
                            : text.startsWith("Searching providers") ? text.replace("Searching providers", "Searching sources") : text);
                }
                break;
            case 1:
                if (generation == activity.generation && activity.active) {
                    activity.loaderStatus.setText(text == null || text.isEmpty() ? "Finding the best source…"
                            : text.startsWith("Searching providers") ? text.replace("Searching providers", "Searching sources") : text);
                }
                break;
            case 2: {
                String[] sizes = {"small", "medium", "large", "xlarge"};
                // Step to the next size, wrapping around; unknown values start over.
                String next = sizes[0];
                for (int i = 0; i < sizes.length; i++) if (sizes[i].equals(text)) {
                    next = sizes[(i + 1) % sizes.length];
                    break;
                }
                activity.prefs.putString("subtitle_size", next);
                activity.applySubtitleStyle();
                // The panel cursor is saved before trackPanel rebuilds the panel and restored
                // afterwards, so the position in the panel survives the rebuild.
                int[] cursor = activity.panel.place();
                activity.trackPanel(generation);
                activity.panel.restore(cursor);
                break;
            }
            default:
                String[] styles = {"outline", "shadow", "box"};
                String next = styles[0];
                // This is the same rotation as for sizes: "shadow" becomes "box", "box" wraps to
                // "outline", and null or unknown text yields "outline".
                for (int i = 0; i < styles.length; i++) if (styles[i].equals(text)) {
                    next = styles[(i + 1) % styles.length];
                    break;
                }
                activity.prefs.putString("subtitle_style", next);
                activity.applySubtitleStyle();
                int[] cursor = activity.panel.place();
                activity.trackPanel(generation);
                activity.panel.restore(cursor);
                break;
        }
    }
}
