package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineCheckTest {

    @Before
    public void defaults() {
        LineCheck.maxSlices = 24;
        LineCheck.steadySlices = 4;
        LineCheck.steadySpread = 0.1;
        LineCheck.checking = true;
    }

    private static LineCheck check(double... mbps) {
        LineCheck check = new LineCheck();
        for (double m : mbps) check.slices.add(m);
        return check;
    }

    @Test
    public void rampIsSkippedAndTheFigureFollowsTheSettledSlices() {
        // 3 is still ramping (>= 1.25 x 2); from 3.2 on the line has settled and agrees within 10%.
        LineCheck steady = check(1, 2, 3, 3.2, 3.1, 3.0, 3.1);
        assertEquals(4, steady.settled().size());
        assertTrue(steady.steadyNow());
        assertTrue(steady.done());
        assertEquals(3.1, steady.mbps(), 1e-9);
        steady.thorough = true;
        assertFalse(steady.done());

        // Settled but not yet steady: the lower quartile, not the mean with the ramp.
        LineCheck early = check(1, 2, 3, 3.2, 4.0);
        assertFalse(early.steady());
        assertEquals(3.2, early.mbps(), 1e-9);
        // One reading outside the band keeps it unsteady until the slice cap.
        LineCheck jumpy = check(1, 2, 3, 3.2, 5.0, 3.1, 3.0);
        assertFalse(jumpy.done());
        assertEquals(3.0, jumpy.mbps(), 1e-9);
        for (int i = jumpy.slices.size(); i < 24; i++) jumpy.slices.add(i % 2 == 0 ? 2.0 : 6.0);
        assertTrue(jumpy.done());

        // Too few settled slices: the plain mean of all of them.
        assertEquals(5.5, check(5, 6).mbps(), 1e-9);
        assertEquals(0, check().mbps(), 1e-9);
        // A ramp that never ends within 8 slices keeps only slices from the 9th on.
        assertEquals(2, check(1, 2, 4, 8, 16, 32, 64, 128, 130, 131).settled().size());
        // A flag ends the check at once.
        LineCheck ample = check(1, 2);
        ample.ample = true;
        assertTrue(ample.done() && ample.steady());
    }

    @Test
    public void settingsAreReadWhenACheckIsMade() {
        LineCheck.checking = false;
        LineCheck off = check(10, 10, 10);
        LineCheck.checking = true;
        assertTrue(off.done());
        assertEquals(0, off.mbps(), 1e-9);

        LineCheck.steadySlices = 2;
        LineCheck.steadySpread = 0.3;
        LineCheck loose = check(1, 2, 3, 3.6, 3.0);
        assertTrue(loose.steadyNow());
        assertEquals(3.3, loose.mbps(), 1e-9);
        LineCheck.maxSlices = 6;
        assertTrue(check(1, 2, 4, 8, 16, 32).done());
        assertFalse(check(1, 2, 4, 8, 16).done());
    }
}
