package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class VelocityTrackerTest {
    @Test
    public void poolMakesTrackersAndClearsReleasedOnes() {
        VelocityTracker tracker = VelocityTracker.obtain();
        tracker.addMovement(0, 0, 0);
        tracker.addMovement(100, 50, 0);
        tracker.computeCurrentVelocity(1000);
        assertEquals(500f, tracker.getXVelocity(), 0f);

        tracker.recycle();
        VelocityTracker again = VelocityTracker.obtain();
        assertSame(tracker, again);
        again.computeCurrentVelocity(1000);
        assertEquals(0f, again.getXVelocity(), 0f);
    }
}
