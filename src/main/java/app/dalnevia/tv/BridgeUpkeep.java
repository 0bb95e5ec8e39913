package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** Work the bridge schedules for itself: lifting the splash once the page is up, and recommendations. */
public final class BridgeUpkeep implements Runnable {

    public final int kind;
    public final Bridge owner;

    public BridgeUpkeep(Bridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // kind picks the job: 0 sends recs, 1 clears the web cache, 2 gives up on a page that
        // never came up, 3 checks control, 4 handles page ready. Any other value queues a control
        // check and refreshes the rows.
        switch (kind) {
            case 0 -> owner.emit(null, "recs");
            case 1 -> owner.web.clearCache(true);
            case 2 -> {
                // The page never reported itself ready: count the workarounds it carried as bad
                // and forget them.
                Bridge held = owner;
                MainActivity activity = held.activity;
                // Stop if a newer bridge replaced this one, the page came up after all, there are
                // no fixes to blame, or the activity is gone. Any of these makes this timeout
                // stale.
                if (held != activity.bridge || activity.pageUp || activity.pageFixes == null
                        || activity.isDestroyed()) return;
                WebFix.bad(activity, activity.pageFixes, "error");
                activity.pageFixes = null;
                // Rebuild at once only when visible. Otherwise pageBroken defers the rebuild.
                activity.pageRemade = true;
                if (activity.inView) {
                    activity.dropWeb();
                    activity.createWeb();
                } else {
                    // Not in view: remember the page is broken for later.
                    activity.pageBroken = true;
                }
            }
            case 3 -> {
                Context app = owner.activity;
                Control.load(app);
                SharedPreferences st = app.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // refreshHours below 1 is raised to 1. For example, 6 gives 6 × 3,600,000 =
                // 21,600,000 ms.
                long interval = Math.max(1, Control.live.optInt("refreshHours", 1)) * 3_600_000L;
                // Check on a fresh run; after that only once the refresh interval has passed.
                synchronized (Control.class) {
                    // The first check of each process always runs; later ones only once the
                    // interval has passed since the stored time. The lock makes the test and set
                    // of checkedThisRun one step.
                    if (Control.checkedThisRun && now - st.getLong("checked", 0) < interval) {
                        return;
                    }
                    Control.checkedThisRun = true;
                }
                // The time is stored before fetching, so a run where every address fails still
                // waits a full interval.
                st.edit().putLong("checked", now).apply();
                org.json.JSONObject best = null;
                byte[] bestBody = null;
                for (String base : Updater.addresses(app)) {
                    try {
                        Net.Response r = Net.get(10000, base + "control.json", 256 * 1024);
                        if (!r.ok()) continue;
                        Net.Response s = Net.get(10000, base + "control.sig", 1024);
                        // A body counts only if its signature verifies against this key. On
                        // failure, move to the next address.
                        if (!s.ok() || !Control.verify((byte[]) r.body, (byte[]) s.body,
                                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE8Ljswy3ZQtb+QpAr7wZXHwN9v30NWvJHrKYyBWYqqHlD272KQwdl2kZcZbR7tumHPOR3GzocgN0oZ6cbocyP0Q==")) continue;
                        org.json.JSONObject o = new org.json.JSONObject(new String((byte[]) r.body,
                                            StandardCharsets.UTF_8));
                        // Test configurations are never applied.
                        if (o.optBoolean("test")) continue;
                        // The highest serial across all addresses wins, and a missing serial
                        // counts as 0. On a tie the earlier address is kept.
                        if (best == null || o.optLong("serial") > best.optLong("serial")) {
                            best = o;
                            bestBody = (byte[]) r.body;
                        }
                    } catch (Exception ignored) {
                        // try the next address
                    }
                }
                // best and bestBody are still null when no address gave a usable config.
                Control.take(app, best, bestBody, false);
                Control.refreshContent(app, false);
            }
            case 4 -> {
                Bridge held = owner;
                // Hand the page the updates that arrived before it was listening.
                var updates = held.updates;
                HashMap unheard = UpdateRun.unheard;
                // Setting the page and draining the queue happen in one hold of the unheard lock.
                synchronized (unheard) {
                    UpdateRun.page = updates;
                    // Copied before clearing. Delivery follows HashMap iteration order, not
                    // arrival order.
                    ArrayList<Object[]> waiting = new ArrayList<Object[]>(unheard.values());
                    unheard.clear();
                    for (Object[] entry : waiting) {
                        updates.accept((String) entry[0], (JSONObject) entry[1]);
                    }
                }
                MainActivity activity = held.activity;
                // Only the current bridge marks the page up, and only once. A stale or repeated
                // call goes straight to appReady.
                if (held == activity.bridge && !activity.pageUp) {
                    activity.pageUp = true;
                    activity.pageRemade = false;
                    activity.mark("ready");
                    String heard = activity.pageFixes == null ? null : (String) activity.pageFixes.library;
                    if (activity.pageFixes != null) {
                        SyncLibrary used = activity.pageFixes;
                        // settle is handed to WebFix.later rather than run inline.
                        WebFix.later(() -> WebFix.settle(activity, used), 0L);
                        // The page made it here: whatever it carried is proven right.
                        try {
                            WebFix.store(activity).edit().remove("trying").remove("tries")
                    .putString("proven", heard).apply();
                        } catch (RuntimeException store) {
                            // not recorded; carry on
                        }
                        Log.i("DalneviaWebFix", "set " + heard + " on");
                        Telemetry.count("webfix.on");
                        Telemetry.web(heard, "on", null);
                    }
                    // Tell the page, once, that the splash has lifted.
                    if (activity.splash == null && activity.cover == null && !held.liftedTold) {
                        held.liftedTold = true;
                        held.emit(null, "lifted");
                        held.sync.lifted();
                        RecRows.soon(held.activity, false);
                    }
                    // A resume message may have been held back for the page.
                    JSONObject heldBack = activity.heldBack;
                    // A held resume message wins. A problem report then stays until a later page
                    // comes up.
                    if (heldBack != null) {
                        held.emit(heldBack, "resume");
                        activity.heldBack = null;
                    } else if (NativePlaybackActivity.reportProblem != null) {
                        // Otherwise pass on a problem report the player left behind.
                        try {
                            Object report = NativePlaybackActivity.reportProblem;
                            // Cleared before sending, so the report goes out at most once even if
                            // building the message fails.
                            NativePlaybackActivity.reportProblem = null;
                            held.emit(new JSONObject().put("report", report == null
                                ? JSONObject.NULL : report), "resume");
                        } catch (org.json.JSONException e) {
                            // nothing to say
                        }
                    }
                }
                activity.appReady();
            }
            default -> {
                // Queue the control check and refresh the recommendation rows.
                Bridge held = owner;
                // A closed bridge schedules nothing more.
                if (held.closed) return;
                held.io.execute(new BridgeUpkeep(held, 3));
                RecRows.soon(held.activity, false);
            }
        }
    }
}
