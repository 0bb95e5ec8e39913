package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Household sync, nearby pairing and the sister apps, through the page's requests. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private static final String HARBOR = "{\"card\":{\"id\":\"tt0000101\",\"type\":\"movie\",\"name\":\"Harbor Lights\"}}";
    private static final String ORCHARD = "{\"card\":{\"id\":\"tt0000102\",\"type\":\"movie\",\"name\":\"Iron Orchard\"}}";

    private AppHost app;
    private File data;

    /**
     * Another TV on the same relay: its own files, settings and household store, syncing with the
     * app's own SyncCore and library code.
     */
    static final class Tv {
        final Sync sync;
        final Library library;
        final SyncCore core;

        Tv() throws IOException {
            File dir = Files.createTempDirectory("tv").toFile();
            String tag = dir.getName() + ".";
            Context own = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override public Context getApplicationContext() { return this; }
                @Override public File getFilesDir() { return dir; }
                @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                    return super.getSharedPreferences(tag + name, mode);
                }
            };
            // Library.get keeps one library a process; this TV gets its own, the app keeps its one.
            Library apps = Library.instance;
            Library.instance = null;
            sync = new Sync(own);
            library = Library.get(own);
            Library.instance = apps;
            core = new SyncCore(sync.state(), new SyncApi(),
                    new SyncLibrary(library, new ConnectionReader(sync), new SyncChange(sync, 1)), new ConnectionReader(sync));
            sync.core = core;
        }

        /** A scheduled pass, as the app's sync thread runs it. */
        void pass() {
            new SyncTask(sync, 0).run();
            assertEquals("", sync.failure);
        }

        String device() {
            return core.state.household().device;
        }

        boolean inList(String id) throws Exception {
            return library.list().toString().contains("\"" + id + "\"");
        }
    }

    @Before
    public void start() throws Exception {
        Sync.instance = null;
        Library.instance = null;
        data = Files.createTempDirectory("sync").toFile();
    }

    @After
    public void stop() {
        Control.off = Collections.emptySet();
        Sync sync = Sync.instance;
        if (sync != null && sync.lan != null) sync.lan.stop();
        if (sync != null && sync.thread != null) sync.thread.quitSafely();
        Sync.instance = null;
        Library.instance = null;
        if (app != null) app.stop();
    }

    private JSONObject call(String method, String args) throws Exception {
        return (JSONObject) app.call(method, args);
    }

    private String refusal(String method, String args) throws Exception {
        try {
            app.call(method, args);
        } catch (AppHost.Refused refused) {
            return String.valueOf(refused.value);
        }
        fail(method + " was not refused");
        return null;
    }

    private static String names(JSONArray devices) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            out.append(device.getBoolean("me") ? "*" : "").append(device.getString("name")).append(';');
        }
        return out.toString();
    }

    @Test
    public void aHouseholdMadeHereIsJoinedByCodeFromAnotherTvAndBothListsMeet() throws Exception {
        app = AppHost.start(data);
        app.call("toggleList", HARBOR);

        JSONObject invite = call("syncCodeStart", "{}");
        String code = invite.getString("code");
        assertTrue(code, code.matches("[A-HJKMNP-Z2-9]{4}-[A-HJKMNP-Z2-9]{4}"));
        assertTrue(invite.getString("qr").startsWith("<svg"));
        assertEquals(600000, invite.getInt("expiresMs"));
        // Alone with the code: not linked yet.
        assertFalse(call("syncStatus", "{\"peek\":true}").getBoolean("linked"));

        // A typed code of the wrong length, and a well-formed one the relay has no invite for.
        assertTrue(refusal("syncJoin", "{\"code\":\"ABCD-EFG\"}").contains("Codes have 8 letters"));
        String wrong = (code.charAt(0) == 'A' ? "B" : "A") + code.substring(1);
        assertTrue(refusal("syncJoin", "{\"code\":\"" + wrong + "\"}").contains("run out"));

        Tv den = new Tv();
        den.library.toggleList(new JSONObject(ORCHARD).getJSONObject("card"));
        den.core.join(code.toLowerCase(), "Den");
        den.pass();

        // Closing the code screen keeps the household once someone joined, and syncs.
        assertEquals(Boolean.TRUE, app.call("syncCodeStop", "{}"));
        JSONObject status = call("syncStatus", "{}");
        assertTrue(status.getBoolean("linked"));
        assertEquals(2, status.getInt("devices"));
        assertEquals("idle", status.getString("state"));
        JSONArray list = call("library", "{}").getJSONArray("list");
        assertEquals(2, list.length());
        assertTrue(list.toString(), list.toString().contains("\"tt0000102\""));

        den.pass();
        assertTrue(den.inList("tt0000101"));
        assertEquals(2, den.core.listDevices().length());

        // A removal on the other TV reaches this one on the next pass.
        den.library.toggleList(new JSONObject(ORCHARD).getJSONObject("card"));
        den.pass();
        call("syncNow", "{}");
        list = call("library", "{}").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("tt0000101", list.getJSONObject(0).getString("id"));

        JSONArray devices = call("syncDevices", "{}").getJSONArray("devices");
        assertEquals(2, devices.length());
        assertTrue(names(devices), (";" + names(devices)).contains(";Den;"));

        // Leaving: this TV is out, the other stays alone in the household.
        assertEquals(Boolean.TRUE, app.call("syncUnlink", "{}"));
        assertFalse(call("syncStatus", "{}").getBoolean("linked"));
        assertEquals(1, den.core.listDevices().length());
    }

    @Test
    public void thisTvJoinsAnotherTvsCodeThenRenamesRemovesAndDeletes() throws Exception {
        app = AppHost.start(data);
        Tv den = new Tv();
        String code = den.core.invite("Den", null, true)[0];

        JSONObject joined = call("syncJoin", "{\"code\":\"" + code.substring(0, 4) + " " + code.substring(4) + "\"}");
        assertEquals(2, joined.getInt("devices"));
        // The other TV closes its code screen: someone joined, so its household is kept.
        den.sync.settleAlone();
        assertTrue(den.sync.linked);
        assertTrue(refusal("syncJoin", "{\"code\":\"" + code + "\"}").contains("already in a household"));

        // A name of spaces is refused; a real one is kept and shown to the others.
        assertTrue(refusal("syncRename", "{\"name\":\"   \"}").contains("Give this device a name"));
        assertEquals("Living room", call("syncRename", "{\"name\":\" Living room \"}").getString("name"));

        // A third TV joins by a code this TV makes.
        Tv attic = new Tv();
        attic.core.join(call("syncCodeStart", "{}").getString("code"), "Attic");
        attic.pass();
        den.pass();
        JSONArray devices = call("syncDevices", "{}").getJSONArray("devices");
        assertEquals(3, devices.length());
        String shown = names(devices);
        assertTrue(shown, shown.contains("*Living room;") && shown.contains("Den;") && shown.contains("Attic;"));
        den.pass();
        assertTrue(den.core.listDevices().toString().contains("Living room"));
        // A second rename reaches a TV that changed nothing itself meanwhile.
        call("syncRename", "{\"name\":\"Lounge\"}");
        den.pass();
        assertTrue(den.core.listDevices().toString().contains("Lounge"));

        // Removing the attic TV: it is left out, and finds itself out on its next pass.
        devices = call("syncRemoveDevice", "{\"id\":\"" + attic.device() + "\"}").getJSONArray("devices");
        assertEquals(2, devices.length());
        assertFalse(devices.toString().contains(attic.device()));
        attic.pass();
        assertNull(attic.core.state.household());

        // Deleting the household takes it from every TV.
        assertEquals(Boolean.TRUE, app.call("syncDeleteHousehold", "{}"));
        assertFalse(call("syncStatus", "{}").getBoolean("linked"));
        den.pass();
        assertNull(den.core.state.household());
    }

    @Test
    public void theControlDocumentsOffSwitchStopsSyncing() throws Exception {
        app = AppHost.start(data);
        Tv den = new Tv();
        call("syncJoin", "{\"code\":\"" + den.core.invite("Den", null, true)[0] + "\"}");
        den.sync.settleAlone();
        den.library.toggleList(new JSONObject(ORCHARD).getJSONObject("card"));
        den.pass();

        Sync sync = Sync.instance;
        Control.off = Set.of("sync");
        assertFalse(call("syncStatus", "{}").getBoolean("available"));
        // Past the 20 s floor between passes, a pass is asked for: none runs while switched off.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        sync.kick(0);
        app.idle(500);
        assertEquals(0, call("library", "{}").getJSONArray("list").length());

        Control.off = Collections.emptySet();
        sync.kick(0);
        long until = System.currentTimeMillis() + 10000;
        while (call("library", "{}").getJSONArray("list").length() == 0) {
            assertTrue("no pass ran", System.currentTimeMillis() < until);
            app.idle(100);
        }
        assertTrue(call("library", "{}").getJSONArray("list").toString().contains("tt0000102"));
    }

    @Test
    public void theSisterDoorTurnsAwayACallerWithoutThePinnedSigner() throws Exception {
        app = AppHost.start(data);
        Tv den = new Tv();
        call("syncJoin", "{\"code\":\"" + den.core.invite("Den", null, true)[0] + "\"}");
        String id = Sync.instance.state().household().id;
        // This build isn't signed with the family's key, so its own provider doesn't answer it.
        assertFalse(SisterLink.pinned(app.main, app.main.getPackageName()));
        Uri door = Uri.parse("content://" + app.main.getPackageName() + ".sync");
        assertNotNull("the door is there", app.main.getPackageManager().resolveContentProvider(door.getAuthority(), 0));
        assertNull(app.main.getContentResolver().call(door, "household", null, null));
        assertNull(app.main.getContentResolver().call(door, "unlink", id, null));
        Bundle offered = new Bundle();
        offered.putString("json", den.core.state.household().json().put("id", "0123456789abcdef").toString());
        assertNull(app.main.getContentResolver().call(door, "adopt", null, offered));
        assertEquals(id, Sync.instance.state().household().id);
    }

    @Test
    public void theAppManagerShowsAndInstallsOnlyAGenuineSisterRelease() throws Exception {
        File mirror = new File(data, "mirror");
        mirror.mkdirs();
        Files.write(new File(mirror, "apps.json").toPath(),
                "{\"DalneviaTube\":{\"versionCode\":12,\"versionName\":\"1.2\",\"notes\":\"Faster\"}}".getBytes(StandardCharsets.UTF_8));
        byte[] apk = "not an android package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(mirror, "DalneviaTube.apk").toPath(), apk);
        app = AppHost.start(data);

        JSONObject tube = call("appStatus", "{\"app\":\"tube\"}");
        assertFalse(tube.getBoolean("installed"));
        assertEquals(0, tube.getInt("build"));
        assertEquals(12, tube.getJSONObject("latest").getInt("versionCode"));
        assertEquals("1.2", tube.getJSONObject("latest").getString("version"));
        assertEquals(apk.length, tube.getJSONObject("latest").getLong("size"));
        assertTrue(tube.getBoolean("newer"));
        // No release of the other sister on the mirrors; an app that isn't one of the family.
        assertTrue(call("appStatus", "{\"app\":\"sports\"}").has("error"));
        assertTrue(refusal("appStatus", "{\"app\":\"chess\"}").endsWith("Unknown app."));
        assertTrue(refusal("appOpen", "{\"app\":\"tube\"}").endsWith("DalneviaTube isn't on this TV."));

        // Installing waits for the permission, then refuses a download that isn't a genuine release.
        assertEquals("permission", call("appInstall", "{\"app\":\"tube\"}").getString("state"));
        shadowOf(app.main.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("started", call("appInstall", "{\"app\":\"tube\"}").getString("state"));
        JSONObject said = null;
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until && (said == null || !said.getString("kind").equals("error"))) {
            // A screen redraw holds the page's messages until the frame clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            said = (JSONObject) app.awaitEvent("app", 200);
        }
        assertNotNull(said);
        assertEquals("tube", said.getString("app"));
        assertEquals("The download isn't a genuine DalneviaTube release.", said.getString("message"));

        // Once the sister is on the TV, it shows its version and opens from its TV launcher entry.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "app.dalnevia.tube";
        installed.versionName = "1.1";
        installed.setLongVersionCode(11);
        ShadowPackageManager packages = shadowOf(app.main.getPackageManager());
        packages.installPackage(installed);
        ComponentName main = new ComponentName("app.dalnevia.tube", "app.dalnevia.tube.Main");
        IntentFilter entry = new IntentFilter(Intent.ACTION_MAIN);
        entry.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, entry);
        tube = call("appStatus", "{\"app\":\"tube\"}");
        assertEquals("1.1", tube.getString("version"));
        assertTrue(tube.getBoolean("newer"));
        assertEquals(Boolean.TRUE, app.call("appOpen", "{\"app\":\"tube\"}"));
        app.idle(100);
        Intent opened = shadowOf(app.main).getNextStartedActivity();
        assertEquals("app.dalnevia.tube", opened.getComponent().getPackageName());
    }

    @Test
    public void aLinkOpenedFromOutsideGoesToThePage() throws Exception {
        app = AppHost.start(data);
        // The native launch screen lifts; the page hears "lifted" once it has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String link = "dalnevia-link://j/" + "ab".repeat(16) + "." + "cd".repeat(32);
        app.main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dalnevia.example/sync/j#x")));
        app.main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        JSONObject incoming = (JSONObject) app.awaitEvent("syncIncoming", 5000);
        assertNotNull(incoming);
        assertEquals(link, incoming.getString("link"));
        assertEquals(1, app.events("syncIncoming").size());
    }

    @Test
    public void aNearbyTvPairsByTheNumberBothShowAndOnlyAfterYes() throws Exception {
        app = AppHost.start(data);
        assertEquals(0, call("syncNearby", "{}").getJSONArray("devices").length());
        // Asking a device that is no longer around fails at once, and can be cancelled.
        String asked = call("syncPairStart", "{\"id\":\"gone\"}").getString("session");
        JSONObject failed = (JSONObject) app.awaitEvent("syncPair", 5000);
        assertEquals(asked, failed.getString("session"));
        assertEquals("That device has gone.", failed.getString("why"));
        assertEquals(Boolean.TRUE, app.call("syncPairCancel", "{\"session\":\"" + asked + "\"}"));

        call("syncNow", "{}");
        SyncLan lan = Sync.instance.lan;
        assertNotNull("the nearby listener runs", lan.server);
        SyncLan.Peer here = new SyncLan.Peer();
        here.address = "127.0.0.1";
        here.port = lan.server.getLocalPort();

        // The other TV (the asker) commits, then reveals; a reveal that doesn't match is refused.
        Tv den = new Tv();
        SyncPair asker = new SyncPair(true);
        String session = open(here, asker);
        try {
            SyncLan.talk(here, "reveal", SyncApi.fields("session", session,
                    "key", Base64.encodeToString(asker.mine, Base64.NO_WRAP), "nonce", "00".repeat(16)));
            fail("a reveal unlike its commit was taken");
        } catch (IOException refused) {
            assertEquals("unreadable", refused.getMessage());
        }
        reveal(here, asker, session);
        // The person says no: the other TV sees it, and a household offered now is turned away.
        assertEquals(Boolean.TRUE, app.call("syncPairAnswer", "{\"session\":\"" + session + "\",\"yes\":false}"));
        assertEquals("no", SyncLan.talk(here, "state", SyncApi.fields("session", session)).getString("state"));
        try {
            SyncLan.talk(here, "give", SyncApi.fields("session", session, "box", "AA=="));
            fail("a household was taken after no");
        } catch (IOException refused) {
            assertEquals("unknown", refused.getMessage());
        }

        // Again, and yes this time: this TV takes the other's household.
        asker = new SyncPair(true);
        session = open(here, asker);
        reveal(here, asker, session);
        app.call("syncPairAnswer", "{\"session\":\"" + session + "\",\"yes\":true}");
        long until = System.currentTimeMillis() + 10000;
        while (!"yes".equals(SyncLan.talk(here, "state", SyncApi.fields("session", session)).getString("state"))) {
            assertTrue("no answer from the other side", System.currentTimeMillis() < until);
            app.idle(50);
        }
        String link = den.core.invite("Den", null, false)[1];
        SyncLan.talk(here, "give", SyncApi.fields("session", session, "box", Base64.encodeToString(
                Ui.seal(asker.box, link.getBytes(StandardCharsets.UTF_8), "dalnevia-link"), Base64.NO_WRAP)));
        until = System.currentTimeMillis() + 20000;
        while (!"joined".equals(SyncLan.talk(here, "state", SyncApi.fields("session", session)).getString("state"))) {
            assertTrue("not joined", System.currentTimeMillis() < until);
            app.idle(50);
        }
        JSONObject status = call("syncStatus", "{}");
        assertTrue(status.getBoolean("linked"));
        assertEquals(2, status.getInt("devices"));
        assertEquals(den.core.state.household().id, Sync.instance.state().household().id);
    }

    /** Opens a pairing with the app's listener as the asker does; returns the session. */
    private static String open(SyncLan.Peer here, SyncPair asker) throws Exception {
        JSONObject opened = SyncLan.talk(here, "open", SyncApi.fields("commit", Ui.hex(asker.commit),
                "name", "Den", "id", "den1", "linked", true));
        asker.theirCommit = Ui.unhex(opened.getString("commit"));
        return opened.getString("session");
    }

    /** Reveals, and checks that the number the app shows is the one the asker works out. */
    private void reveal(SyncLan.Peer here, SyncPair asker, String session) throws Exception {
        int before = app.events("syncPair").size();
        JSONObject revealed = SyncLan.talk(here, "reveal", SyncApi.fields("session", session,
                "key", Base64.encodeToString(asker.mine, Base64.NO_WRAP), "nonce", Ui.hex(asker.nonce)));
        asker.revealed(revealed.getString("key"), revealed.getString("nonce"));
        long until = System.currentTimeMillis() + 5000;
        while (app.events("syncPair").size() == before && System.currentTimeMillis() < until) app.idle(20);
        JSONObject shown = (JSONObject) app.events("syncPair").get(before);
        assertEquals("number", shown.getString("state"));
        assertEquals("Den", shown.getString("name"));
        assertEquals(asker.number(), shown.getString("number"));
    }
}
