package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch animation in the stage service, the startup sound and the holiday screens. */
@RunWith(RobolectricTestRunner.class)
public class StageJobTest {
    private AppHost app;
    private final boolean wasUsable = StageClient.usable;
    private final StageClient wasClient = StageClient.one;

    /** The stage's binder as StageClient reaches it, noting each command's code on the way. */
    static final class Recording extends Binder {
        final IBinder stage;
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        /** Uptime the lift (code 5) arrived at. */
        volatile long liftAt;

        Recording(IBinder stage) {
            this.stage = stage;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            codes.add(code);
            if (code == 5) liftAt = SystemClock.uptimeMillis();
            return stage.transact(code, data, reply, flags);
        }
    }

    @After
    public void stop() {
        if (app != null) app.stop();
        // The stage link is process-wide: later tests get the client they would have had.
        StageClient.usable = wasUsable;
        StageClient.one = wasClient;
    }

    /** Starts the app with the stage service bound, as StageClient binds it. */
    private StageService startWithStage(Recording[] seen, String holiday) throws Exception {
        // A refusal in an earlier test of this process holds for the whole process.
        StageClient.usable = true;
        StageClient.one = null;
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), StageService.class)
                .putExtra("starting", true).putExtra("mode", holiday);
        StageService service = Robolectric.buildService(StageService.class, bind).create().get();
        seen[0] = new Recording(service.onBind(bind));
        app = AppHost.startWithStage(Files.createTempDirectory("stage").toFile(), seen[0]);
        return service;
    }

    /** Waits until the stage's thread has run what was queued on it. */
    private static void drain(StageService service) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        service.stage.exec(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void launchAnimationIsSequencedHelloPlayLiftAndItsEndLiftsToTheLegalNotice() throws Exception {
        // With holiday themes off the launch is the plain one, whatever the date.
        RuntimeEnvironment.getApplication().getSharedPreferences("dalnevia_preferences", 0).edit()
                .putBoolean("holiday_themes", false).commit();
        Recording[] seen = new Recording[1];
        StageService service = startWithStage(seen, null);
        MainActivity main = app.main;

        // hello registers the app's events first, then play starts the launch stage.
        assertEquals(Arrays.asList(1, 2), seen[0].codes.subList(0, 2));
        assertSame(StageClient.get(main).events, service.client);
        assertNotNull(main.splash);
        assertEquals(main.splash.id, service.id);
        assertTrue(service.scene.launch && service.scene.starting);
        assertNull("the native cover is only for a stage that can't be used", main.cover);

        // The page is up, but the animation plays its 2550 ms before the lift is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(Integer.valueOf(5), seen[0].codes.get(seen[0].codes.size() - 1));
        assertTrue(seen[0].liftAt >= main.brewStarted + 2550);
        assertTrue(main.revealing);
        drain(service);
        assertTrue(service.scene.liftAt != 0);

        // The scene reports the end of its lift (there are no frames to draw here): the splash
        // is gone, the page hears "lifted" and the legal notice queued behind the splash shows.
        assertTrue(app.events("lifted").isEmpty());
        service.tell(103, service.id, null, false);
        app.idle(300);
        assertNull(main.splash);
        assertFalse(app.events("lifted").isEmpty());
        assertNotNull(main.legalDialog);
        assertTrue(main.legalDialog.isShowing());

        // A test document's splash replay plays the launch again, not as the starting one.
        main.controlChanges.changed(new JSONObject().put("splash", true), true);
        app.idle(200);
        assertTrue(service.scene.launch && !service.scene.starting);
    }

    @Test
    public void aStageThatCantDrawHandsTheLaunchToTheNativeScreen() throws Exception {
        Recording[] seen = new Recording[1];
        StageService service = startWithStage(seen, null);
        MainActivity main = app.main;
        assertNotNull(main.splash);

        // The stage reports it can't draw (as when its GL can't be set up): the app's own
        // launch screen takes over and the stage isn't used again, so the page draws its effects.
        service.tell(105, service.id, null, false);
        app.idle(200);
        assertFalse(StageClient.usable);
        assertNull(main.stage);
        assertNotNull(main.cover);
        assertEquals(Boolean.FALSE, app.call("fx", "{\"kind\":\"fireworks\"}"));

        // Its lift still comes after the animation's time, then the legal notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(main.cover);
        assertNotNull(main.legalDialog);
        assertTrue(main.legalDialog.isShowing());
        assertFalse(seen[0].codes.contains(5));
    }

    @Test
    public void aHolidayLaunchBuildsTheThemesPiecesAndTakesPageEffects() throws Exception {
        // The stage is bound for "winter" as StageClient binds it when Ui.active names that theme
        // (within the shipped control document's span), whatever the date.
        Recording[] seen = new Recording[1];
        StageService service = startWithStage(seen, "winter");
        drain(service);
        app.idle(200);

        // The pieces come from assets/web/holidays/winter.json: its weather's flake as a sprite,
        // the sky and scene in the backdrop, its accent colour.
        FestiveSplash.Ready ready = service.scene.festive.r;
        assertEquals("winter", ready.mode);
        assertEquals(0xFF7FD3FF, ready.accent);
        assertNotNull(ready.backdrop);
        assertTrue(ready.sprites.keySet().toString(), ready.sprites.keySet().stream().anyMatch(k -> k.startsWith("flake@")));
        // The stage tells the app its holiday, which measures the launch.
        assertEquals("winter", app.main.holiday);
        long until = System.currentTimeMillis() + 5000;
        while (!HolidayPerf.measuring && System.currentTimeMillis() < until) app.idle(20);
        assertTrue(HolidayPerf.measuring);

        // Page effects go to the stage while a holiday is in force today; without one, or for a
        // kind the stage doesn't know, they are refused, so the page draws its own.
        Boolean holiday = Ui.active(app.main) != null;
        assertEquals(holiday, app.call("fx", "{\"kind\":\"fireworks\",\"ms\":3000}"));
        assertEquals(holiday, app.call("fx", "{\"kind\":\"avoid\",\"rect\":[10,20,300,200,12]}"));
        assertEquals(Boolean.FALSE, app.call("fx", "{\"kind\":\"confetti\"}"));
        app.idle(200);
        assertEquals(holiday ? 2 : 0, Collections.frequency(seen[0].codes, 6));

        // One measurement at a time: the page's begin waits for the launch's, which a cancel ends.
        assertEquals(Boolean.FALSE, app.call("holidayPerf", "{\"act\":\"begin\",\"mode\":\"winter\"}"));
        app.call("holidayPerf", "{\"act\":\"cancel\"}");
        until = System.currentTimeMillis() + 5000;
        while (HolidayPerf.measuring && System.currentTimeMillis() < until) app.idle(20);
        assertEquals(Boolean.TRUE, app.call("holidayPerf", "{\"act\":\"begin\",\"mode\":\"winter\"}"));
        app.call("holidayPerf", "{\"act\":\"cancel\"}");
        until = System.currentTimeMillis() + 5000;
        while (HolidayPerf.measuring && System.currentTimeMillis() < until) app.idle(20);
        assertFalse(HolidayPerf.measuring);

        // The lift is asked for once the animation has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(seen[0].codes.contains(5));

        // Once the launch's stage has gone, an effect gets a stage of its own (no launch) drawing
        // today's holiday; with none in force it is refused and the launch's scene stays.
        service.tell(104, service.id, null, false);
        app.idle(200);
        app.call("fx", "{\"kind\":\"fireworks\"}");
        app.idle(200);
        assertEquals(Ui.active(app.main), service.scene.launch ? null : service.scene.holiday);
    }

    private StartupSound soundAtLaunch(Boolean on) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        if (on != null) context.getSharedPreferences("dalnevia_preferences", 0).edit().putBoolean("startup_sound", on).commit();
        // The application's early sound ran before the test could set the volume or the setting,
        // so the activity makes its own sound, as in a process that was already up.
        StartupSound.early = null;
        app = AppHost.start(null);
        StartupSound sound = app.main.sound;
        long until = System.currentTimeMillis() + 10000;
        while (sound.playedAt == 0 && sound.outcome == null && System.currentTimeMillis() < until) app.idle(20);
        return sound;
    }

    @Test
    public void theStartupSoundPlaysAtLaunch() throws Exception {
        StartupSound sound = soundAtLaunch(null);
        assertTrue(sound.diagnostic().toString(), sound.playedAt != 0);
        assertEquals("track", sound.way);
        assertTrue(sound.diagnostic().getBoolean("started"));
    }

    @Test
    public void theStartupSoundStaysQuietWhenTurnedOff() throws Exception {
        StartupSound sound = soundAtLaunch(false);
        assertEquals("disabled", sound.outcome);
        assertEquals(0, sound.playedAt);
    }
}
