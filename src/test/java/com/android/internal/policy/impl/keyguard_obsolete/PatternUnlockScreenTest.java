package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Loopers;
import android.os.SystemClock;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView.DisplayMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class PatternUnlockScreenTest {
    private final List<String> calls = new ArrayList<String>();
    private PatternUnlockScreen screen;

    @Before
    public void setUp() {
        Loopers.mine();
        LockPatternUtils utils = new LockPatternUtils();
        utils.saveLockPattern("1235");
        screen = new PatternUnlockScreen(new Context(), utils, new KeyguardScreenCallback() {
            @Override
            public void keyguardDone(boolean authenticated) {
                calls.add("done " + authenticated);
            }

            @Override
            public void forgotPattern(boolean isForgotten) {
                calls.add("forgot " + isForgotten);
            }
        });
    }

    /** Runs this thread's looper until the condition holds, for five seconds at most. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Loopers.runUntilIdle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String statusLine() {
        return screen.mKeyguardStatusViewManager.mStatus1View.getText().toString();
    }

    @Test
    public void wrongPatternIsClearedAfterAWhile() throws InterruptedException {
        screen.onPatternDetected("1236");
        Loopers.runUntilIdle();
        assertEquals(DisplayMode.Wrong, screen.mLockPatternView.getDisplayMode());
        runUntil(() -> screen.mLockPatternView.getDisplayMode() == DisplayMode.Correct);
        screen.onPatternDetected("1235");
        assertEquals("[done true]", calls.toString());
    }

    @Test
    public void forgotPatternButtonTellsCallback() {
        assertEquals(View.GONE, screen.mForgotPatternButton.getVisibility());
        screen.mForgotPatternButton.performClick();
        assertEquals("[forgot true]", calls.toString());
    }

    @Test
    public void fifthWrongPatternLocksOutWithCountdown() {
        for (int i = 0; i < 5; i++) {
            screen.onPatternDetected("9");
        }
        Loopers.runUntilIdle();
        assertFalse(screen.mLockPatternView.isEnabled());
        assertTrue(statusLine(), statusLine().matches(".*Try again in (29|30) seconds\\."));
    }

    @Test
    public void countdownTicksThenFinishesWithFallback() throws InterruptedException {
        screen.mFailedPatternAttemptsSinceLastTimeout = 5;
        screen.mEnableFallback = true;
        screen.mLockPatternView.setEnabled(false);
        // The countdown takes its length and interval: 0.3 s in ticks of 0.1 s.
        new PatternUnlockScreen$3(screen, 300, 100).start();
        Loopers.runUntilIdle();
        assertEquals("Too many wrong patterns. Try again in 0 seconds.", statusLine());
        runUntil(() -> screen.mLockPatternView.isEnabled());
        assertEquals("Draw your pattern to unlock", statusLine());
        assertEquals(0, screen.mFailedPatternAttemptsSinceLastTimeout);
        assertEquals(View.VISIBLE, screen.mForgotPatternButton.getVisibility());
    }

    @Test
    public void countdownFinishWithoutFallbackKeepsNormalFooter() {
        screen.updateFooter(PatternUnlockScreen.FooterMode.ForgotLockPattern);
        screen.handleAttemptLockout(SystemClock.elapsedRealtime());
        Loopers.runUntilIdle();
        assertTrue(screen.mLockPatternView.isEnabled());
        assertEquals(View.GONE, screen.mForgotPatternButton.getVisibility());
    }
}
