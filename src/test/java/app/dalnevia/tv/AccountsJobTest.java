/*
 * Tests the app's debrid account calls under Robolectric through AppHost, which plays the part of
 * the page. Each test writes accounts.json into a fresh temporary folder that the stubs start on,
 * starts the app as a TV or a phone, and then sends requests with app.call. Sign-in progress
 * arrives as "signIn" events, which signInEvent polls for. A refused call surfaces as
 * AppHost.Refused, and refusal turns it into its message string. Recs.tv is reset before each
 * start and again in stop, so no value carries from one test to the next.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** Debrid accounts: list, verify and manage; device-code sign-in; Premiumize keys. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {
    /**
     * The tests send this key as given, padded with a leading space and a trailing newline
     * (accepted), and with a space inside part of it (refused).
     */
    private static final String KEY = "pm7Qx2Lr9TzW4kVb8NcY";
    /**
     * Set by start. It stays null if start fails before AppHost.start returns, which is why stop
     * checks it.
     */
    private AppHost app;
    /**
     * A new temporary folder for each start. The stubs are started on it, and write puts
     * accounts.json in it.
     */
    private File data;

    /** Starts the app on a TV with the stubs' accounts as given. */
    private void start(String accounts) throws Exception {
        start(accounts, "tv");
    }

    /** Starts the app on a device of that form: a TV has the leanback feature, a phone doesn't. */
    private void start(String accounts, String form) throws Exception {
        // A fresh folder for each test, so an accounts.json from an earlier test cannot leak in.
        data = Files.createTempDirectory("accounts").toFile();
        // Written before the app starts, so the stubs already hold these accounts when the first
        // request arrives.
        write(accounts);
        Recs.tv = null;
        // Must come before AppHost.start so that "AndroidKeyStore" key generation and lookup work
        // under Robolectric.
        AppHost.installKeyStore();
        // The leanback feature is on only for "tv". Any other form, such as "phone", turns it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, form.equals("tv"));
        app = AppHost.start(data);
        // Checks that the app took the device for the intended form before any test step runs.
        assertEquals(form, Recs.of(app.main));
    }

    /**
     * Overwrites accounts.json. The first test calls it mid-way to change the accounts the
     * services report.
     */
    private void write(String accounts) throws Exception {
        Files.write(new File(data, "accounts.json").toPath(), accounts.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        if (app != null) app.stop();
        Recs.tv = null;
    }

    private static long days(int n) {
        // Epoch seconds n days from now. The multiplication is done in long, so it cannot overflow
        // int. For example, days(30) is now plus 2,592,000 and days(-2) is two days in the past.
        return System.currentTimeMillis() / 1000 + n * 86400L;
    }

    private static JSONObject row(Object rows, String service) throws Exception {
        // app.call returns Object, so the rows arrive untyped and are cast here.
        JSONArray list = (JSONArray) rows;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(service)) return list.getJSONObject(i);
        }
        // A missing row fails the test and prints every row that was returned.
        throw new AssertionError("no row " + service + " in " + rows);
    }

    private String refusal(String method, String args) throws Exception {
        try {
            app.call(method, args);
        } catch (AppHost.Refused refused) {
            // The refusal's value is a string of the form "ERR:ExceptionType: message".
            return (String) refused.value;
        }
        fail(method + " " + args + " was not refused");
        // Never reached, because fail throws. It is only there to satisfy the compiler.
        return null;
    }

    /** Waits up to ms for a signIn event of that service and state. */
    private JSONObject signInEvent(String service, String state, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        // A do-while, so the events are scanned at least once even when ms is 0, as the cancel
        // test relies on.
        do {
            for (Object event : app.events("signIn")) {
                JSONObject said = (JSONObject) event;
                // Returns the oldest matching event, because events lists them oldest first.
                if (said.getString("service").equals(service) && said.getString("state").equals(state)) return said;
            }
            // Runs the main looper for about 50 ms, so that posted sign-in work can send new
            // events.
            app.idle(50);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    @Test
    public void accountsAreListedVerifiedAndManaged() throws Exception {
        start("{\"torbox\":{\"plan\":3},\"premiumize\":{\"premium_until\":" + days(30) + "}}");
        JSONArray rows = (JSONArray) app.call("accounts", "{}");
        // Three rows always come back in the fixed order torbox, premiumize, real_debrid, even for
        // services that have no entry in accounts.json.
        assertEquals(3, rows.length());
        assertEquals("torbox", rows.getJSONObject(0).getString("id"));
        assertEquals("premiumize", rows.getJSONObject(1).getString("id"));
        assertEquals("real_debrid", rows.getJSONObject(2).getString("id"));
        // Having a stub account does not mean being connected: nothing is connected before
        // sign-in.
        assertEquals("Not connected", row(rows, "torbox").getString("summary"));
        assertEquals("key", row(rows, "premiumize").getString("pairing"));

        app.call("premiumizeKey", "{\"key\":\"" + KEY + "\"}");
        // There is no "approve": "manual" entry, so the torbox code is approved without the test
        // stepping in.
        app.call("signIn", "{\"service\":\"torbox\"}");
        assertNotNull(signInEvent("torbox", "success", 20_000));
        rows = (JSONArray) app.call("accounts", "{}");
        assertEquals("Pro plan connected", row(rows, "torbox").getString("summary"));
        assertEquals("Premium connected", row(rows, "premiumize").getString("summary"));
        assertTrue(row(rows, "torbox").getBoolean("preferred"));
        assertFalse(row(rows, "real_debrid").getBoolean("connected"));

        // The services' accounts change: verifying reads them again.
        write("{\"torbox\":{\"plan\":1},\"premiumize\":{\"premium_until\":" + days(-2) + "}}");
        // accountsVerify reads the accounts again. Plan 1 now reads "Essential", and a
        // premium_until two days in the past reads "premium required".
        rows = (JSONArray) app.call("accountsVerify", "{}");
        assertEquals("Essential plan connected", row(rows, "torbox").getString("summary"));
        assertEquals("Connected · premium required", row(rows, "premiumize").getString("summary"));

        // Preferring premiumize removes the preferred flag from torbox.
        rows = (JSONArray) app.call("accountAction", "{\"service\":\"premiumize\",\"action\":\"prefer\"}");
        assertTrue(row(rows, "premiumize").getBoolean("preferred"));
        assertFalse(row(rows, "torbox").getBoolean("preferred"));
        // Disabling keeps the account connected. Only its enabled flag changes.
        rows = (JSONArray) app.call("accountAction", "{\"service\":\"torbox\",\"action\":\"disable\"}");
        assertFalse(row(rows, "torbox").getBoolean("enabled"));
        assertTrue(row(rows, "torbox").getBoolean("connected"));
        rows = (JSONArray) app.call("accountAction", "{\"service\":\"torbox\",\"action\":\"enable\"}");
        assertTrue(row(rows, "torbox").getBoolean("enabled"));
        // After premiumize is disconnected, the preferred flag is back on torbox, the remaining
        // connected service.
        rows = (JSONArray) app.call("accountAction", "{\"service\":\"premiumize\",\"action\":\"disconnect\"}");
        assertFalse(row(rows, "premiumize").getBoolean("connected"));
        assertEquals("Not connected", row(rows, "premiumize").getString("summary"));
        assertTrue(row(rows, "torbox").getBoolean("preferred"));

        // A service id the app does not list is refused with IllegalArgumentException.
        assertEquals("ERR:IllegalArgumentException: Unknown service.",
                refusal("accountAction", "{\"service\":\"alldebrid\",\"action\":\"prefer\"}"));
    }

    @Test
    public void deviceCodeSignInConnectsTorBoxAndRealDebrid() throws Exception {
        // With "approve": "manual", codes stay unapproved until the test calls
        // stubs.debrid.approve.
        start("{\"torbox\":{\"plan\":2},\"real_debrid\":{\"type\":\"premium\",\"expiration\":\"2027-03-01T00:00:00.000Z\"},"
                + "\"approve\":\"manual\"}");
        // A session id comes only from a phone's sign-in card.
        assertEquals("ERR:IllegalArgumentException: Invalid mobile sign-in attempt.",
                refusal("signIn", "{\"service\":\"torbox\",\"session\":\"phone-session-1\"}"));

        // signIn answers true at once. The code itself arrives later as a "code" event.
        assertEquals(true, app.call("signIn", "{\"service\":\"torbox\"}"));
        JSONObject code = signInEvent("torbox", "code", 10_000);
        assertEquals("https://torbox.app/link", code.getString("url"));
        // expiresIn is in seconds: the expiry test advances the clock by it as seconds.
        assertTrue(code.getLong("expiresIn") > 500);
        // approve returns true when the stub knows that code.
        assertTrue(app.stubs.debrid.approve("torbox", code.getString("code")));
        assertNotNull(signInEvent("torbox", "success", 20_000));

        app.call("signIn", "{\"service\":\"real_debrid\"}");
        code = signInEvent("real_debrid", "code", 10_000);
        assertEquals("https://real-debrid.com/device", code.getString("url"));
        assertTrue(app.stubs.debrid.approve("real_debrid", code.getString("code")));
        assertNotNull(signInEvent("real_debrid", "success", 20_000));

        JSONArray rows = (JSONArray) app.call("accounts", "{}");
        assertEquals("Standard plan connected", row(rows, "torbox").getString("summary"));
        // The summary shows only the date part of the real_debrid expiration.
        assertEquals("Premium connected · expires 2027-03-01", row(rows, "real_debrid").getString("summary"));
        assertFalse(row(rows, "premiumize").getBoolean("connected"));
    }

    @Test
    public void aCancelledSignInNeverConnects() throws Exception {
        start("{\"approve\":\"manual\"}");
        app.call("signIn", "{\"service\":\"torbox\"}");
        JSONObject code = signInEvent("torbox", "code", 10_000);
        // signInCancel with no session cancels the running TV sign-in.
        assertEquals(true, app.call("signInCancel", "{}"));
        // Approved after the cancel: the app no longer polls for it.
        assertTrue(app.stubs.debrid.approve("torbox", code.getString("code")));
        // Lets posted work run for 6.5 s, so a poll that was still scheduled would have time to
        // report success.
        app.idle(6500);
        // A wait of 0 scans the events exactly once.
        assertNull(signInEvent("torbox", "success", 0));
        assertFalse(row(app.call("accounts", "{}"), "torbox").getBoolean("connected"));
    }

    @Test
    public void anExpiredDeviceCodeIsRefused() throws Exception {
        // The stand-in approves on the first poll, but the app's own deadline has passed by then.
        start("{}");
        app.call("signIn", "{\"service\":\"torbox\"}");
        JSONObject code = signInEvent("torbox", "code", 10_000);
        // Moves the clock past the code's lifetime. For example, an expiresIn of 600 moves it 601
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(code.getLong("expiresIn") + 1));
        JSONObject error = signInEvent("torbox", "error", 20_000);
        assertEquals("Code expired. Choose New code to try again.", error.getString("message"));
        assertFalse(row(app.call("accounts", "{}"), "torbox").getBoolean("connected"));
    }

    @Test
    public void aTypedPremiumizeKeyIsCheckedThenConnected() throws Exception {
        start("{\"premiumize\":{\"premium_until\":" + days(10) + "}}");
        // A key with an inner space is refused with a hint about where to copy the key from.
        assertEquals("ERR:IllegalArgumentException: Paste the API key shown in your Premiumize account.",
                refusal("premiumizeKey", "{\"key\":\"pm7Qx2Lr 9TzW4kVb\"}"));
        // The \n is a JSON escape, so the key arrives with a space before it and a newline after
        // it. It is still accepted, and premiumize becomes connected and preferred.
        JSONObject premiumize = row(app.call("premiumizeKey", "{\"key\":\" " + KEY + "\\n\"}"), "premiumize");
        assertTrue(premiumize.getBoolean("connected"));
        assertTrue(premiumize.getBoolean("preferred"));
        assertEquals("Premium connected", premiumize.getString("summary"));
    }

    @Test
    public void phoneOnlyCallsAreRefusedOnTv() throws Exception {
        start("{}");
        // On a TV, calls that carry a phone session are refused. The premiumize account stays
        // unconnected.
        assertEquals("ERR:IllegalArgumentException: Invalid mobile sign-in attempt.",
                refusal("mobilePremiumizeKey", "{\"key\":\"" + KEY + "\",\"session\":\"phone-session-1\"}"));
        assertEquals("ERR:IllegalStateException: Use the code on your phone or computer.",
                refusal("openAuthLink", "{\"url\":\"https://torbox.app/link\",\"session\":\"phone-session-1\"}"));
        assertFalse(row(app.call("accounts", "{}"), "premiumize").getBoolean("connected"));
    }

    @Test
    public void aPhoneSendsAPremiumizeKeyUnlessItsSessionWasCancelled() throws Exception {
        start("{\"premiumize\":{\"premium_until\":" + days(-1) + "}}", "phone");
        // Cancelling session "card-0000-aaaa" refuses only later keys for that session.
        // "card-0000-bbbb" still connects.
        app.call("signInCancel", "{\"session\":\"card-0000-aaaa\"}");
        assertEquals("ERR:IllegalStateException: Connection canceled.",
                refusal("mobilePremiumizeKey", "{\"key\":\"" + KEY + "\",\"session\":\"card-0000-aaaa\"}"));
        JSONObject premiumize = row(app.call("mobilePremiumizeKey",
                "{\"key\":\"" + KEY + "\",\"session\":\"card-0000-bbbb\"}"), "premiumize");
        assertTrue(premiumize.getBoolean("connected"));
        // premium_until is one day in the past, so the account connects but is marked "premium
        // required".
        assertEquals("Connected · premium required", premiumize.getString("summary"));
    }

    @Test
    public void aPhoneSendsThePremiumizeKeyToTheTvsPage() throws Exception {
        start("{\"premiumize\":{\"premium_until\":" + days(3) + "}}");
        JSONObject pairing = (JSONObject) app.call("premiumizeKeyPair", "{}");
        // With no LAN address, the app answers with an empty url rather than refusing.
        if (PhonePairing.lanAddress() == null) {
            // With no local network there is nothing to pair over, and the page is told so.
            assertEquals("", pairing.getString("url"));
            return;
        }
        String url = pairing.getString("url");
        // The page is served over plain HTTP on the device's LAN address, at some port.
        assertTrue(url, url.startsWith("http://" + PhonePairing.lanAddress().getHostAddress() + ":"));
        assertTrue(pairing.getString("qr").startsWith("<svg"));
        // A GET (form null) returns the page, which links to the Premiumize account page.
        assertTrue(phone(url, null).contains("href='https://www.premiumize.me/account'"));
        // Adding a character to the path gives 404, so only the exact url is served.
        assertEquals("404", phone(url + "0", null));

        // In form encoding "+" decodes to a space. The key therefore contains a space and is
        // refused, both on the phone's page and as a TV event.
        String said = phone(url, "value=pm7Qx2Lr+9TzW4kVb");
        assertTrue(said.contains("Paste the API key shown in your Premiumize account."));
        assertEquals("Paste the API key shown in your Premiumize account.", app.awaitEvent("premiumizeKeyError", 5000));
        // A valid key confirms on the page, ends the pairing, and sends a fresh "accounts" event
        // with premiumize connected.
        assertTrue(phone(url, "value=" + KEY).contains("Premiumize connected"));
        assertNotNull(app.awaitEvent("pairingDone", 5000));
        JSONObject premiumize = row(app.awaitEvent("accounts", 5000), "premiumize");
        assertTrue(premiumize.getBoolean("connected"));
        assertEquals("Premium connected", premiumize.getString("summary"));
    }

    @Test
    public void onAPhoneTheSignInPageOpensInTheBrowserAndItsReturnIsTold() throws Exception {
        start("{}", "phone");
        // A browser registered for https VIEW intents in the BROWSABLE category, so the app has
        // something to open the sign-in page in.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        browser.activityInfo.exported = true;
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("https");
        shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.org/")).addCategory(Intent.CATEGORY_BROWSABLE), browser);

        // A host that merely begins with a supported host is still refused.
        assertEquals("ERR:IllegalArgumentException: This is not a supported account sign-in page.",
                refusal("openAuthLink", "{\"url\":\"https://torbox.app.example/link\",\"session\":\"card-0000-cccc\"}"));
        assertEquals(true, app.call("openAuthLink", "{\"url\":\"https://torbox.app/link?code=K7WQ\",\"session\":\"card-0000-cccc\"}"));
        // The link opens for a result, in the registered browser's package, with a custom-tabs
        // session extra.
        ShadowActivity.IntentForResult tab = shadowOf(app.main).getNextStartedActivityForResult();
        assertEquals("org.example.browser", tab.intent.getPackage());
        assertEquals("https://torbox.app/link?code=K7WQ", tab.intent.getDataString());
        assertTrue(tab.intent.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        // A cancelled result is reported to the page as "authLinkClosed", carrying the session id.
        shadowOf(app.main).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertEquals("card-0000-cccc", app.awaitEvent("authLinkClosed", 5000));
    }

    /** The phone's request to the TV's page: the page's text, or the status when it isn't 200. */
    private static String phone(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10_000);
        // A non-null form turns the request into a url-encoded POST. Null sends a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 comes back as its number in text, such as "404", so callers
        // can compare it to strings.
        if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
