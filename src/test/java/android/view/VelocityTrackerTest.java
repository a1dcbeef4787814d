/*
 * Checks VelocityTracker's pooling: after recycle, the next obtain returns that same instance, and
 * the movements recorded before recycling are gone.
 */
package android.view;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

        tracker.recycle();
        VelocityTracker again = VelocityTracker.obtain();
        assertSame(tracker, again);
        assertTrue(again.mMovements.isEmpty());
    }
}
