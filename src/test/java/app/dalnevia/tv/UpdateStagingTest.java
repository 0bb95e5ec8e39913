/*
 * Checks that UpdateStaging.verify throws IOException for a wrong length, an upper-case hash or a
 * missing file, and passes when both match.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateStagingTest {
    private File staged(String text) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "update.apk");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void verifyRefusesWrongLengthAndWrongHash() throws Exception {
        File file = staged("dalnevia");
        // "dalnevia" is 8 UTF-8 bytes, so 9 is wrong even with the right hash.
        assertThrows(IOException.class, () -> UpdateStaging.verify(file, 9, sha(file)));
        // The length is right, so the failure shows the hex comparison is case-sensitive.
        assertThrows(IOException.class, () -> UpdateStaging.verify(file, 8, sha(file).toUpperCase()));
        assertThrows(IOException.class, () -> UpdateStaging.verify(new File(file.getParent(), "gone"), 0, sha(file)));
        UpdateStaging.verify(file, 8, sha(file));
    }

    private static String sha(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // Masking with 0xff stops negative bytes from sign-extending, so each of the 32 digest
            // bytes gives exactly two lowercase hex digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
