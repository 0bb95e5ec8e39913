/*
 * Starts the app as a TV with a temporary data directory whose mirror folder holds the files that
 * Control's polls and WebFix's fetches read in these tests. The first test checks that control
 * documents with a wrong signature or no signature are refused and leave the shipped document in
 * force. The second sends raw HTTP to the LAN link and expects a hello and the refusal of an
 * unsigned test document. The third checks that a hotfix file whose SHA-256 does not match its pin
 * is refused, and that the correct file is taken on the next start. Control, Recs and WebFix keep
 * statics, so ControlTest.fresh resets them around each test.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed control document, test documents over the LAN and web hotfixes. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobTest {
    private AppHost app;
    private File mirror;

    @Before
    public void start() throws Exception {
        // A TV: the LAN link runs only there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Control's state lives in statics that outlive a test instance. Resetting them before the
        // app starts makes each test begin from the shipped document alone.
        ControlTest.fresh(RuntimeEnvironment.getApplication());
        File data = Files.createTempDirectory("control").toFile();
        // Files written under mirror are what the app fetches, so each test edits them to change
        // what the next poll or fetch sees.
        mirror = new File(data, "mirror");
        mirror.mkdirs();
        write("control.json", "{\"serial\":7,\"pollSeconds\":77,\"ui\":{\"theme\":\"red\"},"
                + "\"messages\":[{\"id\":\"m1\",\"text\":\"Hello from a stranger\"}]}");
        // A signature file of the right shape that DALNEVIA's key did not make.
        write("control.sig", Base64.getEncoder().encodeToString(new byte[48]));
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        app.stop();
        ControlTest.fresh(RuntimeEnvironment.getApplication());
        Recs.tv = null;
        Control.phone = null;
    }

    /**
     * Creates the parent folders first so nested names such as web/59/app.js can be written.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(mirror, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void wronglySignedOrUnsignedControlIsRefusedAndTheShippedOneStays() throws Exception {
        // The fetched serial 7 is refused, and failedSaid records the serial of the refused
        // document.
        Control.poll(app.main);
        assertEquals(7, Control.failedSaid);
        // Now no signature at all, under a newer serial.
        new File(mirror, "control.sig").delete();
        write("control.json", "{\"serial\":8,\"pollSeconds\":77,\"ui\":{\"theme\":\"red\"}}");
        Control.poll(app.main);
        // The unsigned serial 8 is refused as well, and failedSaid moves on to 8.
        assertEquals(8, Control.failedSaid);

        // After both refusals the serial is still 0, so nothing from the fetched copies was taken.
        assertEquals(0, Control.serial());
        assertFalse(new File(Control.dir(app.main), "control.json").exists());
        // 30 000 ms is the shipped document's pollSeconds of 30 times 1000. The 77 from the
        // refused files is not in force.
        assertEquals(30_000, Control.pollMs(app.main));
        // The page sees the same empty state: serial 0 with no messages, ui or update entries from
        // the refused documents.
        JSONObject page = (JSONObject) app.call("control", "{}");
        assertEquals(0, page.getLong("serial"));
        assertEquals(0, page.getJSONArray("messages").length());
        assertEquals(0, page.getJSONObject("ui").length());
        assertEquals(0, page.getJSONObject("update").length());
        assertEquals("https://stats.example/t/", Control.statsUrl());
    }

    /**
     * Sends one raw request over loopback and reads until the server closes the connection. The
     * link must therefore close after replying, or the 10-second read timeout throws.
     */
    private static String exchange(int port, String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Content-Length counts UTF-8 bytes rather than characters, so the link reads exactly the body
     * that follows.
     */
    private static String post(String body) {
        return "POST /dalnevia/test HTTP/1.1\r\nHost: tv\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    @Test
    public void lanLinkSaysHelloAndRefusesTestDocumentsNotSignedWithTheKey() throws Exception {
        // The link binds its own port and starts in the background. This loop waits up to 10
        // seconds for the server object to exist and report running before its port is read.
        long deadline = System.currentTimeMillis() + 10_000;
        while ((app.main.link.http == null || !app.main.link.running) && System.currentTimeMillis() < deadline) app.idle(20);
        int port = app.main.link.http.getLocalPort();

        String hello = exchange(port, "GET /dalnevia/hello HTTP/1.1\r\nHost: tv\r\n\r\n");
        assertTrue(hello, hello.startsWith("HTTP/1.1 200"));
        // The body starts after the blank line, so 4 is added to skip the CRLF CRLF.
        JSONObject said = new JSONObject(hello.substring(hello.indexOf("\r\n\r\n") + 4));
        assertEquals("DALNEVIA", said.getString("app"));
        // 59 is the build number that ControlTest's build rules accept and that the web/59 hotfix
        // folder uses.
        assertEquals(59, said.getInt("build"));
        assertEquals(0, said.getLong("serial"));
        assertEquals(Telemetry.id(), said.getString("tv"));
        // testing is JSON null because no test document has been taken.
        assertEquals(JSONObject.NULL, said.get("testing"));

        // until is one hour ahead, so the signature is the only thing that can fail the document.
        String doc = "{\"test\":true,\"label\":\"rows\",\"until\":" + (System.currentTimeMillis() + 3_600_000L)
                + ",\"tune\":{\"rows\":7}}";
        String envelope = new JSONObject().put("file", Base64.getEncoder().encodeToString(doc.getBytes(StandardCharsets.UTF_8)))
                .put("sig", Base64.getEncoder().encodeToString(new byte[70])).toString();
        String refused = exchange(port, post(envelope));
        assertTrue(refused, refused.startsWith("HTTP/1.1 403"));
        assertTrue(refused.contains("not signed with DALNEVIA's key, or its time is up"));
        assertNull(Control.test);
        assertFalse(new File(Control.dir(app.main), "test.json").exists());
        // rows still reads 0, so the refused document's rows of 7 had no effect.
        assertEquals(0, Control.tune("rows", 0L, 0L, 100L));

        // DELETE answers 200 even when no test document is held. The next three requests cover
        // malformed JSON, an unknown path, and a declared body over the size the link accepts,
        // which is refused from its header alone.
        assertTrue(exchange(port, "DELETE /dalnevia/test HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"));
        assertTrue(exchange(port, post("{\"file\":1")).startsWith("HTTP/1.1 400"));
        assertTrue(exchange(port, "GET /dalnevia/other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        assertTrue(exchange(port, "POST /dalnevia/test HTTP/1.1\r\nContent-Length: 300000\r\n\r\n").startsWith("HTTP/1.1 413"));
    }

    @Test
    public void aHotfixFileNotMatchingItsPinIsRefused() throws Exception {
        // The served file differs from the content the pin below is computed from.
        write("web/59/app.js", "console.log('changed on the way');");
        // The pin is the hex SHA-256 of the intended content.
        String pin = WebFix.hex(MessageDigest.getInstance("SHA-256").digest("console.log('fix');".getBytes(StandardCharsets.UTF_8)));
        // The web section as a control document names it (held in force here without a signature).
        Control.apply(new JSONObject().put("web", new JSONObject().put("build", 59)
                .put("files", new JSONObject().put("app.js", pin))));
        // wanted names the file set that the web section asks for, and that name is used below as
        // the folder and the stored ready value.
        String set = WebFix.wanted();
        WebFix.look(app.main, true);

        // A failed fetch records the set name in WebFix.failed, and nothing is kept: no folder, no
        // ready value, no whole page.
        assertEquals(set, WebFix.failed);
        assertFalse(new File(new File(app.main.getFilesDir(), "webfix"), set).exists());
        assertEquals("", WebFix.store(app.main).getString("ready", ""));
        assertNull(WebFix.whole(app.main));
        JSONObject notes = (JSONObject) app.call("hotfixNotes", "{}");
        assertEquals("No recent quick fixes", notes.getString("title"));
        assertEquals("Quick fixes received by this app will appear here.", notes.getString("text"));

        // The right file comes with no new document: the next start (a new process, no back-off) fetches the set.
        write("web/59/app.js", "console.log('fix');");
        // Statics persist within this JVM, so failed is cleared by hand to match a new process.
        WebFix.failed = null;
        // Running onCreate again takes the app's start path, which fetches the set once more.
        RuntimeEnvironment.getApplication().onCreate();
        long until = System.currentTimeMillis() + 15_000;
        while (WebFix.whole(app.main) == null && System.currentTimeMillis() < until) app.idle(50);
        assertEquals(set, WebFix.store(app.main).getString("ready", ""));
        // The page came up on it: the notice says it is applied.
        WebFix.settle(app.main, WebFix.whole(app.main));
        assertEquals("Quick fix applied. You can keep watching.", ((JSONObject) app.call("hotfixNotes", "{}")).getString("title"));
    }
}
