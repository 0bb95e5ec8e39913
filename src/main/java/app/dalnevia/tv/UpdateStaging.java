/*
 * Verifies a staged update file by size and SHA-256 digest and tracks staged files by key in a
 * shared set. A Lease pairs a file with its key, and closing it removes both under the
 * UpdateStaging class lock.
 */
package app.dalnevia.tv;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

// Checks that a staged update file is complete and matches its SHA-256 hash.
public abstract class UpdateStaging {
    public static final HashSet<String> active = new HashSet<>();

    public static void verify(File file, long bytes, String sha256) throws IOException {
        // A byte count of zero or less skips the length check, so only a regular file is required.
        if (!file.isFile() || (bytes > 0L && file.length() != bytes)) {
            throw new IOException("The downloaded update is incomplete. Please try again.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                // Reads in 64 KiB chunks, so the file never has to fit in memory.
                byte[] chunk = new byte[65_536];
                int read;
                while ((read = in.read(chunk)) != -1) digest.update(chunk, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            // Two lowercase hex digits per byte, so an expected hash in uppercase never matches.
            for (byte b : digest.digest()) actual.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            if (!actual.toString().equals(sha256)) {
                throw new IOException("The download didn't check out. Please try again.");
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    // Deletes the staged file and releases its key the first time it is closed.
    public static final class Lease implements AutoCloseable {
        public final File file;
        public final String key;
        public boolean closed;

        public Lease(File file, String key) {
            this.file = file;
            this.key = key;
        }

        @Override
        public final void close() {
            synchronized (UpdateStaging.class) {
                // The flag is read and set under the same lock, so a second close does nothing.
                if (closed) return;
                closed = true;
                file.delete();
                UpdateStaging.active.remove(key);
            }
        }
    }
}
