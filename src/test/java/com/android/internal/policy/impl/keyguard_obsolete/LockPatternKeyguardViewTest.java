/*
 * Drives the keyguard view through its mediator, as the running system would. Each test sets lock
 * settings in LockPatternUtils, the account service and the SIM, then sends the device's
 * broadcasts through the shared Context. Where the view's response is posted, it runs the looper
 * until idle, and then it reads the view's package-visible fields. The Context, utils and SimCard
 * are new for every test instance, and setUp registers the services on that Context before the
 * mediator is built from it.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManagerService;
import android.app.AlarmManager;
import android.app.AlarmServiceStandIn;
import android.content.Context;
import android.content.Intent;
import android.os.Loopers;

import com.android.internal.policy.impl.keyguard_obsolete.KeyguardUpdateMonitor.BatteryStatus;
import com.android.internal.telephony.IccCardConstants.State;
import com.android.internal.telephony.SimCard;
import com.android.internal.widget.LockPatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class LockPatternKeyguardViewTest {
    private final Context context = new Context();
    private final LockPatternUtils utils = new LockPatternUtils();
    /**
     * The SIM's PIN is 1234 and its PUK 87654321; SimUnlockScreensTest enters exactly these as the
     * right codes.
     */
    private final SimCard sim = new SimCard("1234", "87654321");
    private AccountManagerService accounts;
    private KeyguardViewMediator mediator;

    @Before
    public void setUp() {
        Loopers.mine();
        // Runs whatever is already queued on this thread's looper before any keyguard object
        // exists, so later runUntilIdle calls only process work the test itself caused.
        Loopers.runUntilIdle();
        accounts = new AccountManagerService(context);
        // Both services go on the Context before the mediator below is constructed from it; the
        // fallback tests need the account service and the SIM tests the telephony one.
        context.addSystemService(Context.ACCOUNT_SERVICE, accounts);
        context.addSystemService(Context.TELEPHONY_SERVICE, sim);
        mediator = new KeyguardViewMediator(context, utils,
                new AlarmManager(new AlarmServiceStandIn(Loopers.mine())));
    }

    /** Plays the window policy: the system is ready, and the mediator shows its view. */
    static LockPatternKeyguardView show(KeyguardViewMediator mediator) {
        // The looper is run before asserting, so any showing that onSystemReady posts has happened
        // by then; PatternUnlockScreenTest reuses this helper with its own mediator.
        mediator.onSystemReady();
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
        return mediator.mKeyguardView;
    }

    /** The device's news, as it broadcasts it. */
    private void userSwitched(int userId) {
        // Callers read the view straight after this without running the looper, so the receivers'
        // work on this broadcast is done by the time sendBroadcast returns.
        context.sendBroadcast(KeyguardViewMediatorTest.news(KeyguardUpdateMonitor.ACTION_USER_SWITCHED,
                KeyguardUpdateMonitor.EXTRA_USER_HANDLE, userId));
    }

    private void plugged(int plugType) {
        context.sendBroadcast(KeyguardViewMediatorTest.news(KeyguardUpdateMonitor.ACTION_BATTERY_PLUGGED,
                KeyguardUpdateMonitor.EXTRA_PLUGGED, plugType));
    }

    private void clockVisible(boolean visible) {
        // Built by hand because this extra is a boolean, while the news helper is only called with
        // int values here.
        Intent intent = new Intent(KeyguardUpdateMonitor.ACTION_CLOCK_VISIBILITY);
        intent.putExtra(KeyguardUpdateMonitor.EXTRA_CLOCK_VISIBLE, visible);
        context.sendBroadcast(intent);
    }

    private SensorUnlockStandIn showWithSensorUnlock() {
        // The pattern and biometric setting are saved before show, so the first view is built with
        // both; the cast throws ClassCastException if mBiometricUnlock is of another type.
        utils.saveLockPattern("1478");
        utils.setBiometricUnlockEnabled(true);
        return (SensorUnlockStandIn) show(mediator).mBiometricUnlock;
    }

    // updateScreen

    @Test
    public void unlockScreenIsTheSimsWhileItWantsOneThenThePattern() {
        utils.saveLockPattern("1478");
        context.sendBroadcast(KeyguardViewMediatorTest.simState(State.PUK_REQUIRED));
        Loopers.runUntilIdle();
        // The view is fetched once and kept: the later SIM states are read from this same object,
        // so each state change swaps mUnlockScreen in place instead of replacing the view.
        LockPatternKeyguardView view = mediator.mKeyguardView;
        assertSame(sim, ((SimPukUnlockScreen) view.mUnlockScreen).mSim);
        context.sendBroadcast(KeyguardViewMediatorTest.simState(State.PIN_REQUIRED));
        Loopers.runUntilIdle();
        assertSame(sim, ((SimUnlockScreen) view.mUnlockScreen).mSim);
        context.sendBroadcast(KeyguardViewMediatorTest.simState(State.READY));
        Loopers.runUntilIdle();
        assertTrue(view.mUnlockScreen instanceof PatternUnlockScreen);
        // Biometric unlock was never enabled in this test, so none is built over the pattern
        // screen.
        assertNull(view.mBiometricUnlock);
    }

    @Test
    public void lockedSimAloneGoesToUnlockScreenAndUserWithoutPatternToLockScreen() {
        context.sendBroadcast(KeyguardViewMediatorTest.simState(State.PIN_REQUIRED));
        Loopers.runUntilIdle();
        LockPatternKeyguardView view = mediator.mKeyguardView;
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, view.mMode);
        assertTrue(view.mUnlockScreen instanceof SimUnlockScreen);
        // No pattern was saved here, unlike the test above, so once the SIM is READY there is no
        // unlock screen left and the view returns to the lock screen mode.
        context.sendBroadcast(KeyguardViewMediatorTest.simState(State.READY));
        Loopers.runUntilIdle();
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, view.mMode);
        assertNull(view.mUnlockScreen);
    }

    // KeyguardScreenCallback

    @Test
    public void rightPatternEndsTheKeyguardThroughTheMediator() {
        utils.saveLockPattern("1478");
        PatternUnlockScreen screen = (PatternUnlockScreen) show(mediator).mUnlockScreen;
        // Drawing the saved sequence reaches the mediator through the screen's callback and hides
        // the keyguard, while mScreenOn is still true afterwards.
        screen.mLockPatternView.drawPattern("1478");
        Loopers.runUntilIdle();
        assertFalse(mediator.isShowing());
        assertTrue(mediator.mScreenOn);
    }

    // fallback and sensor unlock

    @Test
    public void fallbackOnlyForUserWithAnAccount() {
        // Added before any user switch; saveLockPattern then stores a pattern for whichever user
        // is current, so users 0 and 5 each get one, and only one of them has the account.
        accounts.addAccountExplicitly(new Account("ann@example.com", "example"), 0);
        utils.saveLockPattern("1478");
        userSwitched(5);
        utils.saveLockPattern("3698");
        userSwitched(0);
        LockPatternKeyguardView view = show(mediator);
        assertTrue(((PatternUnlockScreen) view.mUnlockScreen).mEnableFallback);
        // Switching to user 5, who has no account, leaves a pattern screen with fallback off, so
        // mUnlockScreen is read again rather than reused from before.
        userSwitched(5);
        assertFalse(((PatternUnlockScreen) view.mUnlockScreen).mEnableFallback);
    }

    @Test
    public void chosenSensorUnlockStartsOverThePatternScreen() {
        SensorUnlockStandIn sensor = showWithSensorUnlock();
        assertTrue(sensor.isRunning());
        assertTrue(sensor.isShown());
    }

    // LockPatternKeyguardView$4

    @Test
    public void plugChangeStopsIdleSensorUnlock() {
        SensorUnlockStandIn sensor = showWithSensorUnlock();
        sensor.fail();
        plugged(BatteryStatus.BATTERY_PLUGGED_AC);
        LockPatternKeyguardView view = mediator.mKeyguardView;
        assertTrue(view.mPluggedIn);
        assertTrue(view.mSuppressBiometricUnlock);
        assertFalse(sensor.isShown());
    }

    @Test
    public void samePlugStateOrRunningSensorUnlockIsLeftAlone() {
        SensorUnlockStandIn sensor = showWithSensorUnlock();
        // The first broadcast, plug type 0, is expected to change nothing; the second sets
        // mPluggedIn, yet a sensor unlock still running keeps going and suppression stays off.
        plugged(0);
        plugged(BatteryStatus.BATTERY_PLUGGED_USB);
        assertTrue(mediator.mKeyguardView.mPluggedIn);
        assertFalse(mediator.mKeyguardView.mSuppressBiometricUnlock);
        assertTrue(sensor.isRunning());
        assertTrue(sensor.isShown());
    }

    @Test
    public void clockVisibilitySetsOnlyTheClockFlag() {
        LockPatternKeyguardView view = show(mediator);
        // Another bit is set first so the assertions show the receiver only ors in or clears
        // STATUS_BAR_DISABLE_CLOCK: true gives STATUS_BAR_DISABLE_CLOCK | 0x1, false gives 0x1
        // again.
        view.setSystemUiVisibility(0x1);
        clockVisible(true);
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_CLOCK | 0x1, view.getSystemUiVisibility());
        clockVisible(false);
        assertEquals(0x1, view.getSystemUiVisibility());
    }

    @Test
    public void ringingPhoneStopsAndSuppressesSensorUnlock() {
        SensorUnlockStandIn sensor = showWithSensorUnlock();
        context.sendBroadcast(KeyguardViewMediatorTest.news(KeyguardUpdateMonitor.ACTION_PHONE_STATE_CHANGED,
                KeyguardUpdateMonitor.EXTRA_PHONE_STATE, 2));
        assertTrue(sensor.isRunning());
        // Only this second phone state, 1, stops, hides and suppresses the sensor unlock; the
        // state 2 sent before left it running.
        context.sendBroadcast(KeyguardViewMediatorTest.news(KeyguardUpdateMonitor.ACTION_PHONE_STATE_CHANGED,
                KeyguardUpdateMonitor.EXTRA_PHONE_STATE, 1));
        assertTrue(mediator.mKeyguardView.mSuppressBiometricUnlock);
        assertFalse(sensor.isRunning());
        assertFalse(sensor.isShown());
    }

    @Test
    public void userSwitchStopsSensorUnlockAndShowsNewUsersScreen() {
        // User 5 gets pattern 3698 but never biometric unlock, because setBiometricUnlockEnabled
        // runs later, inside showWithSensorUnlock, while user 0 is current.
        userSwitched(5);
        utils.saveLockPattern("3698");
        userSwitched(0);
        SensorUnlockStandIn sensor = showWithSensorUnlock();
        userSwitched(5);
        LockPatternKeyguardView view = mediator.mKeyguardView;
        assertFalse(sensor.isRunning());
        assertFalse(sensor.isShown());
        assertEquals(5, utils.getCurrentUser());
        assertTrue(view.mUnlockScreen instanceof PatternUnlockScreen);
        assertNull(view.mBiometricUnlock);
        userSwitched(0);
        // The unlock present right after switching back is kept so the test can show it is
        // replaced: after the looper runs it is stopped and hidden, while the view holds a
        // different, running one.
        SensorUnlockStandIn back = (SensorUnlockStandIn) view.mBiometricUnlock;
        Loopers.runUntilIdle(); // the mediator's resets build the screen anew
        assertFalse(back.isRunning());
        assertFalse(back.isShown());
        assertTrue(view.mBiometricUnlock.isRunning());
    }
}
