/*
 * Exercises how the pattern screen handles wrong patterns. A single miss is marked and then
 * cleared by the screen after a delay, and five misses lock the pattern view out with a countdown
 * in the status line. When the lockout ends, the footer offers the forgot-pattern button only to a
 * user with an account. Every test shows the keyguard through LockPatternKeyguardViewTest.show
 * over the pattern 1235 saved in setUp, and waits out delayed work with Loopers.runUntil.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManagerService;
import android.app.AlarmManager;
import android.app.AlarmServiceStandIn;
import android.content.Context;
import android.os.Loopers;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView.DisplayMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class PatternUnlockScreenTest {
    private final Context context = new Context();
    private final LockPatternUtils utils = new LockPatternUtils();
    private AccountManagerService accounts;
    private KeyguardViewMediator mediator;

    @Before
    public void setUp() {
        Loopers.mine();
        Loopers.runUntilIdle();
        accounts = new AccountManagerService(context);
        context.addSystemService(Context.ACCOUNT_SERVICE, accounts);
        mediator = new KeyguardViewMediator(context, utils,
                new AlarmManager(new AlarmServiceStandIn(Loopers.mine())));
        // Saved after the mediator is built but before any test shows the keyguard, so every
        // screen shown here is the pattern screen.
        utils.saveLockPattern("1235");
    }

    private PatternUnlockScreen show() {
        return (PatternUnlockScreen) LockPatternKeyguardViewTest.show(mediator).mUnlockScreen;
    }

    private static String statusLine(PatternUnlockScreen screen) {
        // Reads the first status line, where both the lockout countdown and the normal prompt are
        // written.
        return screen.mKeyguardStatusViewManager.mStatus1View.getText().toString();
    }

    /** The user draws as many wrong patterns as lock the screen out (five), and it locks out. */
    private static void lockOut(PatternUnlockScreen screen) {
        // The count comes from LockPatternUtils, so the helper keeps matching the threshold; "9"
        // is never the saved 1235, so every draw is a miss, and the looper runs once after all of
        // them.
        for (int i = 0; i < LockPatternUtils.FAILED_ATTEMPTS_BEFORE_TIMEOUT; i++) {
            screen.mLockPatternView.drawPattern("9");
        }
        Loopers.runUntilIdle();
        assertFalse(screen.mLockPatternView.isEnabled());
    }

    @Test
    public void wrongPatternIsClearedAfterAWhile() throws InterruptedException {
        PatternUnlockScreen screen = show();
        screen.mLockPatternView.drawPattern("1236");
        Loopers.runUntilIdle();
        assertEquals(DisplayMode.Wrong, screen.mLockPatternView.getDisplayMode());
        // The miss shows as Wrong at once; the test then waits until the screen itself sets the
        // display back to Correct, and the keyguard stays up throughout.
        Loopers.runUntil(() -> screen.mLockPatternView.getDisplayMode() == DisplayMode.Correct);
        assertTrue(mediator.isShowing());
    }

    @Test
    public void fifthWrongPatternLocksOutWithCountdown() {
        PatternUnlockScreen screen = show();
        lockOut(screen);
        String status = statusLine(screen);
        // The countdown is read right after the lockout, so it may already show 29 rather than 30
        // seconds; the regex accepts both.
        assertTrue(status, status.matches("Too many wrong patterns\\. Try again in (29|30) seconds\\."));
        // The right pattern drawn during the lockout does not unlock, because the pattern view is
        // disabled.
        screen.mLockPatternView.drawPattern("1235");
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
    }

    @Test
    public void lockoutEndsWithForgotPatternButtonThatStopsSensorUnlock() throws InterruptedException {
        accounts.addAccountExplicitly(new Account("ann@example.com", "example"), 0);
        utils.setBiometricUnlockEnabled(true);
        // Lowered so the runUntil below can wait for the lockout to end within the test.
        utils.setFailedAttemptTimeout(300);
        PatternUnlockScreen screen = show();
        lockOut(screen);
        // Once the view is enabled again the prompt is back and the failure count since the last
        // timeout is reset to 0.
        Loopers.runUntil(() -> screen.mLockPatternView.isEnabled());
        assertEquals("Draw your pattern to unlock", statusLine(screen));
        assertEquals(0, screen.mFailedPatternAttemptsSinceLastTimeout);
        assertEquals(View.VISIBLE, screen.mForgotPatternButton.getVisibility());
        SensorUnlockStandIn sensor = (SensorUnlockStandIn) mediator.mKeyguardView.mBiometricUnlock;
        assertTrue(sensor.isRunning());
        // Pressing the button stops and hides the running sensor unlock and sets the view's
        // suppression flag.
        screen.mForgotPatternButton.performClick();
        assertFalse(sensor.isRunning());
        assertFalse(sensor.isShown());
        assertTrue(mediator.mKeyguardView.mSuppressBiometricUnlock);
    }

    @Test
    public void lockoutEndsWithNormalFooterForUserWithoutAccount() throws InterruptedException {
        utils.setFailedAttemptTimeout(300);
        PatternUnlockScreen screen = show();
        lockOut(screen);
        Loopers.runUntil(() -> screen.mLockPatternView.isEnabled());
        // The same lockout without any account leaves the button GONE, the opposite of the test
        // above.
        assertEquals(View.GONE, screen.mForgotPatternButton.getVisibility());
    }
}
