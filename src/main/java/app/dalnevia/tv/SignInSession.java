package app.dalnevia.tv;

import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One device-code sign-in: gets a code for the page to show, then polls until the code is
 * approved, expires or the sign-in is cancelled. SignInService keeps the process alive meanwhile.
 * Events go to the page as "signIn" with state "code", "success" or "error".
 */
public final class SignInSession {
    static final ScheduledExecutorService POLLER =
            Executors.newSingleThreadScheduledExecutor(DalneviaApp.quiet("dalnevia-signin"));

    public final MainActivity activity;
    public final ServiceId service;
    public final Consumer<JSONObject> events;
    public final ServiceAuth auth;
    public volatile boolean closed;
    /** The timer of the next step. */
    public volatile Future<?> next;
    /** When the next step is due, on the elapsedRealtime clock. */
    public volatile long nextAt;
    /** The next step; SyncWork kind 2 may run it early, once. */
    public volatile Runnable pending;
    public volatile boolean nudged;
    public Scrapers.Run code;

    public SignInSession(MainActivity activity, ServiceId service, Consumer<JSONObject> events) {
        this.activity = activity;
        this.service = service;
        this.events = events;
        this.auth = new ServiceAuth(activity, service);
    }

    public void start() {
        Runnable begin = this::begin;
        pending = begin;
        nextAt = SystemClock.elapsedRealtime();
        next = POLLER.submit(begin);
    }

    public void cancel() {
        closed = true;
        auth.cancelled = true;
        if (auth.rd != null) auth.rd.cancelled = true;
        Future<?> timer = next;
        if (timer != null) timer.cancel(false);
        // Aborts a call that is blocked on the network.
        HttpURLConnection open = auth.active;
        if (open != null) open.disconnect();
        open = auth.rd == null ? null : auth.rd.active;
        if (open != null) open.disconnect();
        SignInService.stop(activity);
    }

    private void begin() {
        if (closed) return;
        try {
            code = service == ServiceId.REAL_DEBRID
                    ? new Scrapers.Run(DebridAuth.request(
                            "oauth/v2/device/code?client_id=X245A4XAIBGVM&new_credentials=yes", null, null, auth.rd))
                    : auth.begin();
            if (closed) return;
            tell(new JSONObject().put("state", "code").put("service", service.id)
                    .put("code", code.provider).put("url", code.search)
                    .put("expiresIn", Math.max(0L, (code.deadline - SystemClock.elapsedRealtime()) / 1000L)));
            later();
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Schedules the next poll after the service's interval. */
    private void later() {
        if (closed) return;
        Runnable poll = this::poll;
        long wait = Math.max(5, code.timeoutMs) * 1000L;
        pending = poll;
        nudged = false;
        nextAt = SystemClock.elapsedRealtime() + wait;
        next = POLLER.schedule(poll, wait, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        if (closed) return;
        try {
            boolean done = service == ServiceId.REAL_DEBRID ? auth.rd.pollAndStore(code) : auth.pollAndStore(code);
            if (closed) return;
            if (!done) {
                later();
                return;
            }
            try {
                auth.verifyAccount();
            } catch (IOException notYet) {
                // The account stays connected; its plan is read again later.
            }
            closed = true;
            Telemetry.count("signin.connected." + service.id);
            tell(new JSONObject().put("state", "success").put("service", service.id));
            SignInService.stop(activity);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        if (closed) return;
        closed = true;
        Telemetry.count("signin.failed." + service.id);
        try {
            tell(new JSONObject().put("state", "error").put("service", service.id)
                    .put("message", e.getMessage() == null ? "The sign-in didn't finish. Please try again." : e.getMessage()));
        } catch (Exception ignored) {
        }
        SignInService.stop(activity);
    }

    private void tell(JSONObject event) {
        try {
            events.accept(event);
        } catch (RuntimeException ignored) {
        }
    }
}
