/*
 * Runs one of three jobs chosen by classId. Kind 0 sleeps, runs RecRows.pass, and while passes
 * keep asking for more, reschedules itself up to four rounds in a row. Kind 1 sends a "release"
 * event carrying a code to the activity's bridge. Any other kind updates Telemetry after an upload
 * is confirmed, subtracting what the server confirmed and saving the send state.
 */
package app.dalnevia.tv;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecRowsTask implements Runnable {
   public final int classId;
   public final long value;
   public final Object arg;

   public RecRowsTask(int classId, long value, Object arg) {
      this.classId = classId;
      this.value = value;
      this.arg = arg;
   }

   @Override
   public final void run() {
      switch (this.classId) {
         case 0 -> {
            long wait = this.value;
            Context context = (Context)this.arg;
            boolean ok;

            try {
               // Waits for the requested delay or for what Meta.launchLeft reports, whichever is
               // longer.
               Thread.sleep(Math.max(wait, Meta.launchLeft()));
               // Cleared before the pass runs, so a soon call during the pass can queue a new one.
               RecRows.WAITING.set(false);
               ok = !RecRows.away && RecRows.pass(context);
            } catch (InterruptedException interrupted) {
               // When interrupted, the task returns without touching passes; the finally block
               // still clears WAITING.
               return;
            } catch (Exception failed) {
               Telemetry.count("recs.failed");
               ok = false;
            } finally {
               RecRows.WAITING.set(false);
            }

            // Each pass asking for more adds one, so passes 1 to 3 reschedule after 60 s and the
            // fourth stops the chain; a failed or finished pass resets the count.
            RecRows.passes = ok ? RecRows.passes + 1 : 0;
            if (!ok || RecRows.passes >= 4) {
               RecRows.passes = 0;
               return;
            }

            if (RecRows.WAITING.compareAndSet(false, true)) {
               RecRows.ONE.execute(new RecRowsTask(0, 60000L, context));
            }
         }

         case 1 -> {
            long release = this.value;
            MainActivity activity = (MainActivity)this.arg;
            // Nothing is sent to an activity that is finishing.
            if (!activity.isFinishing()) {
               Bridge bridge = activity.bridge;
               if (bridge != null) {
                  try {
                     bridge.emit(new JSONObject().put("code", release), "release");
                  } catch (JSONException ignored) {
                     /* A numeric value under a fixed key is always representable. */
                  }
               }
            }
         }

         default -> {
            JSONObject send = Telemetry.counts;
            JSONObject confirmed = (JSONObject)this.arg;

            // Counts and errors keep only what the confirmed payload did not include.
            Telemetry.counts = Telemetry.minus(send, confirmed.optJSONObject("counts"));
            Telemetry.errors = Telemetry.minus(Telemetry.errors, confirmed.optJSONObject("errors"));

            JSONObject newTimes = new JSONObject();
            JSONObject sentTimes = confirmed.optJSONObject("times");
            Iterator<String> keys = Telemetry.times.keys();
            while (keys.hasNext()) {
               String key = keys.next();
               JSONObject current = Telemetry.times.optJSONObject(key);
               JSONObject old = sentTimes == null ? null : sentTimes.optJSONObject(key);
               if (current == null) continue;

               JSONObject diffObj = Telemetry.minus(current, old);
               // Keys with no new samples are dropped; maxMs keeps the current maximum.
               if (diffObj.optLong("n") <= 0L) continue;
               if (old != null) Telemetry.put(diffObj, "maxMs", current.optLong("maxMs"));
               Telemetry.put(newTimes, key, diffObj);
            }

            Telemetry.times = newTimes;

            Telemetry.diagnosticEvents = Telemetry.unsent(
                Telemetry.diagnosticEvents,
                confirmed.optJSONArray("diagnosticEvents")
            );
            Telemetry.updateFailures = Telemetry.unsent(
                Telemetry.updateFailures,
                confirmed.optJSONArray("updateFailures")
            );
            Telemetry.crashes = Telemetry.newer(Telemetry.crashes, confirmed.optJSONArray("crashes"));
            Telemetry.holidayRuns = Telemetry.newer(
                Telemetry.holidayRuns,
                confirmed.optJSONArray("holidayRuns")
            );
            Telemetry.dirty = false;

            // commit writes synchronously; "since" takes the confirmed "to" value, or the send
            // time, and "pulses" grows by one.
            Telemetry.editAll()
                .putInt("aggregateOriginBuild", 59)
                .putLong("sent", this.value)
                .putLong("since", confirmed.optLong("to", this.value))
                .putInt("fromBuild", 59)
                .putInt("pulses",
                    Telemetry.sp().getInt("pulses", 0) + 1)
                .commit();
         }
      }
   }

   /**
    * Builds a kind-1 task carrying the activity and the release code.
    */
   public RecRowsTask(MainActivity activity, long value) {
      this.classId = 1;
      this.arg = activity;
      this.value = value;
   }
}
