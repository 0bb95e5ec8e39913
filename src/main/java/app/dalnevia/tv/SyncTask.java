/*
 * Work for the sync thread, chosen by kind. Kind 0 is the scheduled pass that kick reposts, kind 1
 * an unconditional pass, and kind 2 starts or stops LAN discovery to match inView. Any other kind
 * is the first task lifted posts: it builds SyncCore and SyncLan, settles an alone household, and
 * may adopt a household offered by a sister app.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONObject;

public final class SyncTask implements Runnable {

    public final int kind;
    public final Sync sync;

    public SyncTask(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Skips quietly before the engine exists or when sync is switched off. Unlinked
                // devices skip as well, so scheduled passes wait until linking.
                if (Control.off.contains("sync") || sync.core == null) break;
                sync.readKept();
                if (!sync.linked) break;
                // Keys that went early are noted before the pass begins.
                sync.takeGone();
                // Stamped when the pass starts, so the next kick's 20 s floor counts from the
                // beginning of this pass.
                sync.ranAt = SystemClock.uptimeMillis();
                sync.run();
                break;
            }
            case 1:
                sync.run();
                break;
            case 2: {
                if (sync.lan != null) {
                    if (sync.inView) sync.lan.start(); else sync.lan.stop();
                }
                break;
            }
            default: {
                sync.readKept();
                // SyncLibrary and the core each get their own ConnectionReader over this Sync.
                SyncCore core = new SyncCore(sync.state(), new SyncApi(),
                        new SyncLibrary(Library.get(sync.app), new ConnectionReader(sync), new SyncChange(sync, 1)),
                        new ConnectionReader(sync));
                core.form = sync.form = Recs.of(sync.app);
                // core is published before takeGone and SyncLan, which reach the engine through
                // Sync.
                sync.core = core;
                sync.takeGone();
                sync.lan = new SyncLan(sync.app, sync);
                if (sync.inView) sync.lan.start();
                // A failure here is swallowed, so the engine stays up even when the server cannot
                // be reached.
                if (!sync.linked) try { sync.settleAlone(); } catch (Exception ignored) {}
                // A sister app already in a household is asked for it, once per install or update of that app.
                if (!sync.linked) {
                    Context context = sync.app;
                    SyncState state = sync.state();
                    SyncState.Household take = null;
                    try {
                        JSONObject keep = state.keep();
                        JSONObject sisters = keep.optJSONObject("sisters");
                        if (sisters == null) sisters = new JSONObject();
                        boolean changed = false;
                        for (String[] app : SisterLink.APPS) {
                            if (app[0].equals(context.getPackageName())) continue;
                            long stamp;
                            try {
                                // A sister app that is not installed is skipped and nothing is
                                // recorded for it.
                                stamp = context.getPackageManager().getPackageInfo(app[0], 0).lastUpdateTime;
                            } catch (PackageManager.NameNotFoundException absent) {
                                continue;
                            }
                            // For example, a sister whose recorded stamp equals its current
                            // lastUpdateTime is skipped. After that app updates, the new stamp
                            // differs, so it is asked once more and the new stamp is recorded.
                            if (sisters.optLong(app[0]) == stamp) continue;
                            sisters.put(app[0], stamp);
                            changed = true;
                            // After one household has been found, the remaining apps still have
                            // their stamps recorded but are not asked.
                            if (take != null) continue;
                            BaseBundle answer = SisterLink.ask(context, app[0], "household", null, null);
                            String text = answer == null ? null : answer.getString("json");
                            if (text != null) take = SyncState.Household.of(new JSONObject(text));
                        }
                        // The stamps are saved only when at least one changed.
                        if (changed) state.keep(keep.put("sisters", sisters));
                    } catch (Exception ignored) {}
                    if (take != null) {
                        try {
                            SyncCore current = sync.core;
                            // The current state is forgotten before the adopted household is
                            // saved. An IOException in between drops the adoption, and the forget
                            // is not undone.
                            current.forget();
                            current.state.save(take);
                            Telemetry.count("sync.link.sister");
                            sync.readKept();
                            sync.kick(8000L);
                        } catch (IOException ignored) {}
                    }
                }
                break;
            }
        }
    }
}
