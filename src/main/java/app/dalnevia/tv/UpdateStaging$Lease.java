package app.dalnevia.tv;

import java.io.File;

// Deletes the staged file and releases its key the first time it is closed.
public final class UpdateStaging$Lease implements AutoCloseable {
    public final File file;
    public final String key;
    public boolean closed;

    public UpdateStaging$Lease(File file, String key) {
        this.file = file;
        this.key = key;
    }

    @Override
    public final void close() {
        // Takes the UpdateStaging.class lock so the closed flag and the active set change
        // together. Later closes return at once, and the delete result is ignored.
        synchronized (UpdateStaging.class) {
            if (closed) return;
            closed = true;
            file.delete();
            UpdateStaging.active.remove(key);
        }
    }
}
