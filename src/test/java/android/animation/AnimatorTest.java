/*
 * Tests Animator's listener list and isStarted. TestAnimator's only live state is its running
 * flag, and TestListener ignores every event.
 */
package android.animation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class AnimatorTest {
    @Test
    public void keepsListenersInOrderUntilAllAreRemoved() {
        Animator animator = new TestAnimator();
        Animator.AnimatorListener a = new TestListener();
        Animator.AnimatorListener b = new TestListener();
        animator.addListener(a);
        animator.addListener(b);
        // a is added twice; removeListener drops only its first entry, leaving b and then a.
        animator.addListener(a);
        animator.removeListener(a);
        // held is the animator's own list, not a copy, so removeAllListeners empties it.
        ArrayList<Animator.AnimatorListener> held = animator.getListeners();
        assertEquals(asList(b, a), held);

        animator.removeAllListeners();
        // removeAllListeners also drops the list, so getListeners answers null rather than an
        // empty list.
        assertNull(animator.getListeners());
        assertTrue(held.isEmpty());
    }

    @Test
    public void removingTheLastListenerDropsTheList() {
        Animator animator = new TestAnimator();
        Animator.AnimatorListener a = new TestListener();
        animator.addListener(a);
        // The list is dropped as soon as it becomes empty, just as it is after removeAllListeners.
        animator.removeListener(a);
        assertNull(animator.getListeners());
    }

    @Test
    public void cloneGetsItsOwnCopyOfTheListeners() {
        Animator animator = new TestAnimator();
        Animator.AnimatorListener a = new TestListener();
        animator.addListener(a);
        Animator copy = animator.clone();
        // The copy has its own list: adding to it leaves the original with a alone.
        copy.addListener(new TestListener());
        assertEquals(asList(a), animator.getListeners());
        // The copy's two listeners are a and the newly added one.
        assertEquals(2, copy.getListeners().size());
    }

    @Test
    public void isStartedFollowsIsRunning() {
        TestAnimator animator = new TestAnimator();
        // Animator's isStarted answers isRunning, so it follows the running flag.
        assertFalse(animator.isStarted());
        animator.running = true;
        assertTrue(animator.isStarted());
    }

    /** An animator whose running state the test sets. */
    static class TestAnimator extends Animator {
        /**
         * Set by the test and returned by isRunning.
         */
        boolean running;

        /**
         * The other abstract members do nothing or answer 0 or this; none of these tests rely on
         * them.
         */
        @Override
        public long getStartDelay() {
            return 0;
        }

        @Override
        public void setStartDelay(long startDelay) {
        }

        @Override
        public Animator setDuration(long duration) {
            return this;
        }

        @Override
        public long getDuration() {
            return 0;
        }

        @Override
        public void setInterpolator(TimeInterpolator interpolator) {
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }

    static class TestListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
