package app.dalnevia.tv;

import android.app.Activity;
import android.view.OrientationEventListener;

// Keeps an orientation held until the device is turned into the release range,
// then stops listening and runs the release callback.
public final class UprightHold extends OrientationEventListener {

    public final Activity activity;
    public final Runnable letGo;
    public boolean held;
    // Whether the release range is the sideways one rather than the one near 0 degrees.
    public boolean wide;

    public UprightHold(Activity activity, Runnable letGo) {
        super(activity);
        this.activity = activity;
        this.letGo = letGo;
    }

    public final void hold(boolean wanted) {
        held = wanted;
        if (wanted) {
            // Rotation parity compared with the portrait configuration. This decides which range
            // lets go.
            wide = activity.getWindowManager().getDefaultDisplay().getRotation() % 2 == 1
                    == (activity.getResources().getConfiguration().orientation
                            == android.content.res.Configuration.ORIENTATION_PORTRAIT);
        }
        // If the device cannot report orientation, the listener stays off and letGo never runs.
        if (wanted && held && canDetectOrientation()) enable();
        else disable();
    }

    @Override
    public final void onOrientationChanged(int angle) {
        // A negative angle means the orientation is unknown, e.g. the device lies flat.
        if (angle < 0 || !held) return;
        // In wide mode the hold ends between 66 and 114 or between 246 and 294. Otherwise it ends
        // between 0 and 24 or between 336 and 359.
        boolean stillHeld = wide ? (angle <= 65 || angle >= 115) && (angle <= 245 || angle >= 295)
                : angle >= 25 && angle <= 335;
        if (stillHeld) return;
        // Disables before the callback so letGo runs once per hold.
        hold(false);
        letGo.run();
    }
}
