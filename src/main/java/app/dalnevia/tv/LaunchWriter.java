/*
 * Appends the launch fields after the id written by StageClient.transact: starting, fromStart, the
 * mode and the animation flag, in the order EventBinder's code 2 reads them. When called off the
 * main thread, it also runs one-time preference setup and resets, each guarded by its own marker
 * key. The animation flag is resolved from a forced value, then a stored preference, then a remote
 * default, and finally true.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;

// The body of the launch command: flags, mode and the animation switch.
public final class LaunchWriter {
    private final StageClient client; final boolean starting, fromStart; final String mode;

    public LaunchWriter(StageClient client, boolean starting, boolean fromStart, String mode) {
        this.client = client; this.starting = starting; this.fromStart = fromStart; this.mode = mode;
    }

    public final void into(Parcel data) {
        data.writeInt(starting ? 1 : 0);
        data.writeInt(fromStart ? 1 : 0);
        // When fromStart is set, the client's startMode at write time is sent and the
        // constructor's mode is ignored.
        data.writeString(fromStart ? client.startMode : mode);
        Context context = client.app.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("dalnevia_preferences", Context.MODE_PRIVATE);
        // One-time preference setup and resets, only off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Capability defaults are written only if size_mode is absent, and each key only if it
            // is missing, so existing choices stay. The marker is set either way, so this block
            // runs at most once.
            if (!sp.getBoolean("device_set_up", false)) {
                if (!sp.contains("size_mode")) {
                    DeviceCapabilities cap = new DeviceCapabilities(context);
                    SharedPreferences.Editor ed = sp.edit();
                    if (!sp.contains("max_resolution")) ed.putString("max_resolution", cap.suits4k(context) ? "2160" : "1080");
                    if (!sp.contains("codec_mode")) ed.putString("codec_mode", cap.hevc ? "prefer_hevc" : "auto");
                    if (!sp.contains("allow_hdr")) ed.putBoolean("allow_hdr", cap.hdr10 || cap.dolbyVision || cap.hlg);
                    ed.apply();
                }
                sp.edit().putBoolean("device_set_up", true).apply();
            }
            // Each marker is written in the same apply as its removals, so each reset runs once.
            // This one removes the first 11 names in OLD_SIZING.
            if (!sp.getBoolean("sizing_reset_270", false)) {
                SharedPreferences.Editor ed = sp.edit();
                String[] sizing = CatalogClient.OLD_SIZING;
                for (int i = 0; i < 11; i++) ed.remove(sizing[i]);
                ed.putBoolean("sizing_reset_270", true).apply();
            }
            if (!sp.getBoolean("volume_buttons_reset_264", false))
                sp.edit().remove("volume_buttons").putBoolean("volume_buttons_reset_264", true).apply();
            if (!sp.getBoolean("speed_memory_reset_284", false))
                sp.edit().remove("line_mbps").remove("line_steady").remove("decode_limits").remove("decode_limits_at")
                        .putBoolean("speed_memory_reset_284", true).apply();
        }
        // A forced value wins, then a stored one, then the remote default.
        Object animForced = Control.force.opt("animation");
        boolean animOn;
        // For example, a forced false turns animation off whatever is stored. With nothing stored
        // and a non-Boolean remote default, the result is true.
        if (animForced instanceof Boolean) {
            animOn = (Boolean) animForced;
        } else if (!sp.contains("animation")) {
            Object animDefault = Control.defaults.opt("animation");
            animOn = animDefault instanceof Boolean ? (Boolean) animDefault : sp.getBoolean("animation", true);
        } else {
            animOn = sp.getBoolean("animation", true);
        }
        data.writeInt(animOn ? 1 : 0);
    }
}
