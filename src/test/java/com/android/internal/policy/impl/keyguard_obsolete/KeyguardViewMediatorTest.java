/*
 * Drives the KeyguardViewMediator of the keyguard_obsolete package with the broadcasts and calls
 * it gets from the device and the window policy: user switches and removals, phone and SIM state,
 * clock visibility, provisioning, battery plug, screen on and off, lock timeouts and the done and
 * dismiss paths. Setup gives a Context with an account service, a LockPatternUtils whose current
 * user the mediator changes, and an AlarmManager whose alarms fire on this thread's looper, and
 * records the user-present broadcasts sent to user 3. Many checks look at whether SHOW or RESET is
 * queued on mHandler right after a broadcast, before runUntilIdle handles it, so the order of
 * broadcast, check and looper run matters.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManagerService;
import android.app.AlarmManager;
import android.app.AlarmServiceStandIn;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Loopers;
import android.os.UserHandle;
import android.view.View;

import com.android.internal.telephony.IccCardConstants.State;
import com.android.internal.widget.LockPatternUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class KeyguardViewMediatorTest {
    private Context context;
    private LockPatternUtils utils;
    private KeyguardViewMediator mediator;
    private final AlarmServiceStandIn alarms = new AlarmServiceStandIn(Loopers.mine());
    private final List<Intent> userPresent = new ArrayList<Intent>();

    @Before
    public void setUp() {
        Loopers.mine();
        Loopers.runUntilIdle();
        context = new Context();
        context.addSystemService(Context.ACCOUNT_SERVICE, new AccountManagerService(context));
        utils = new LockPatternUtils();
        mediator = new KeyguardViewMediator(context, utils, new AlarmManager(alarms));
        // Registered for user 3 only, so a user-present broadcast counts here when it is sent to
        // user 3.
        context.registerReceiverAsUser(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                userPresent.add(intent);
            }
        }, new UserHandle(3), new IntentFilter(KeyguardViewMediator.USER_PRESENT_ACTION));
    }

    @After
    public void tearDown() {
        alarms.reset();
    }

    /** The device's news, as the device broadcasts it. */
    static Intent news(String action, String extra, int value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        return intent;
    }

    static Intent simState(State state) {
        Intent intent = new Intent(KeyguardUpdateMonitor.ACTION_SIM_STATE_CHANGED);
        // The SIM state travels as the enum constant's name string.
        intent.putExtra(KeyguardUpdateMonitor.EXTRA_SIM_STATE, state.name());
        return intent;
    }

    private void userNews(String action, int userId) {
        context.sendBroadcast(news(action, KeyguardUpdateMonitor.EXTRA_USER_HANDLE, userId));
    }

    private void phoneState(int state) {
        context.sendBroadcast(news(KeyguardUpdateMonitor.ACTION_PHONE_STATE_CHANGED,
                KeyguardUpdateMonitor.EXTRA_PHONE_STATE, state));
    }

    /** The window policy has the keyguard shown, as at boot. */
    private void show(KeyguardViewMediator m) {
        m.onSystemReady();
        Loopers.runUntilIdle();
    }

    // KeyguardViewMediator$1

    @Test
    public void userSwitchPointsLockSettingsAtNewUserThenResets() {
        // The switch points the lock settings at user 3 at once; the reset is only queued.
        userNews(KeyguardUpdateMonitor.ACTION_USER_SWITCHED, 3);
        assertEquals(3, utils.getCurrentUser());
        assertTrue(mediator.mHandler.hasMessages(KeyguardViewMediator.RESET));
    }

    @Test
    public void userRemovalDropsTheUsersPattern() {
        userNews(KeyguardUpdateMonitor.ACTION_USER_SWITCHED, 4);
        utils.saveLockPattern("1234");
        // Removing user 4 while it is current drops the pattern saved just before.
        userNews(KeyguardUpdateMonitor.ACTION_USER_REMOVED, 4);
        assertFalse(utils.isLockPatternEnabled());
    }

    @Test
    public void callEndingWithScreenOffShowsKeyguard() {
        // Trace: phone state 1 queues no SHOW; back to 0 with the screen on queues none; with the
        // screen off but the keyguard disabled, none; only with the screen off and the keyguard
        // enabled does 0 lead to the keyguard showing.
        phoneState(1);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.onScreenTurnedOn(null);
        Loopers.runUntilIdle();
        phoneState(0);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.onScreenTurnedOff();
        mediator.setKeyguardEnabled(false);
        Loopers.runUntilIdle();
        phoneState(0);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.setKeyguardEnabled(true);
        phoneState(0);
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
    }

    @Test
    public void clockVisibilityAdjustsStatusBar() {
        show(mediator);
        // A shown keyguard disables status-bar expansion only.
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND, mediator.mStatusBarDisableFlags);
        Intent clock = new Intent(KeyguardUpdateMonitor.ACTION_CLOCK_VISIBILITY);
        clock.putExtra(KeyguardUpdateMonitor.EXTRA_CLOCK_VISIBLE, true);
        context.sendBroadcast(clock);
        // A visible keyguard clock adds DISABLE_CLOCK to the expand bit already set.
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND | KeyguardViewMediator.STATUS_BAR_DISABLE_CLOCK,
                mediator.mStatusBarDisableFlags);
    }

    @Test
    public void provisioningTellsEveryUserTheUserIsPresent() {
        context.sendBroadcast(new Intent(KeyguardUpdateMonitor.ACTION_DEVICE_PROVISIONED));
        // One user-present broadcast reaches the receiver for user 3 although no switch to user 3
        // happened.
        assertEquals(1, userPresent.size());
    }

    @Test
    public void batteryPlugReachesTheShownKeyguardView() {
        show(mediator);
        context.sendBroadcast(news(KeyguardUpdateMonitor.ACTION_BATTERY_PLUGGED, KeyguardUpdateMonitor.EXTRA_PLUGGED,
                KeyguardUpdateMonitor.BatteryStatus.BATTERY_PLUGGED_USB));
        // A USB plug reaches the keyguard view that show created.
        assertTrue(mediator.mKeyguardView.mPluggedIn);
    }

    /** What a SIM state makes the mediator ask its handler for: "show", "reset" or "none". */
    private String simReaction(State state, boolean showing, boolean provisioned) {
        Context device = new Context();
        // Each call builds a new mediator on its own Context, sharing only the alarms and this
        // thread's looper.
        KeyguardViewMediator m = new KeyguardViewMediator(device, new LockPatternUtils(), new AlarmManager(alarms));
        if (showing) {
            show(m);
        }
        if (provisioned) {
            device.sendBroadcast(new Intent(KeyguardUpdateMonitor.ACTION_DEVICE_PROVISIONED));
        }
        device.sendBroadcast(simState(state));
        // The handler is read before the looper runs, and the drain afterwards keeps this
        // mediator's messages out of the next call.
        String reaction = m.mHandler.hasMessages(KeyguardViewMediator.SHOW) ? "show"
                : m.mHandler.hasMessages(KeyguardViewMediator.RESET) ? "reset" : "none";
        Loopers.runUntilIdle();
        return reaction;
    }

    @Test
    public void eachSimStateCase() {
        // Trace: ABSENT and NOT_READY queue SHOW when hidden and unprovisioned, RESET when shown,
        // nothing when hidden but provisioned; PIN, PUK and PERM_DISABLED queue SHOW when hidden
        // even if provisioned, RESET when shown; READY resets only a shown keyguard; UNKNOWN
        // queues nothing even when unprovisioned.
        for (State s : new State[] {State.ABSENT, State.NOT_READY}) {
            assertEquals("show", simReaction(s, false, false));
            assertEquals("reset", simReaction(s, true, false));
            assertEquals("none", simReaction(s, false, true));
        }
        for (State s : new State[] {State.PIN_REQUIRED, State.PUK_REQUIRED, State.PERM_DISABLED}) {
            assertEquals("show", simReaction(s, false, true));
            assertEquals("reset", simReaction(s, true, true));
        }
        assertEquals("none", simReaction(State.READY, false, true));
        assertEquals("reset", simReaction(State.READY, true, true));
        assertEquals("none", simReaction(State.UNKNOWN, false, false));
    }

    @Test
    public void simStateChangeWaitsForAnotherHolderOfTheMediatorsLock() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        boolean[] shownWhileHeld = new boolean[1];
        Thread other = new Thread(() -> {
            // Holding the mediator's monitor for 300 ms makes the broadcast's handling wait; SHOW
            // is absent while the monitor is held and present once it is released.
            synchronized (mediator) {
                held.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                shownWhileHeld[0] = mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW);
            }
        });
        other.start();
        held.await();
        context.sendBroadcast(simState(State.ABSENT));
        other.join();
        assertFalse(shownWhileHeld[0]);
        assertTrue(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
    }

    // KeyguardViewMediator$2

    private boolean delayedKeyguardSet() {
        // Looks the alarm up by a broadcast PendingIntent for the delayed-keyguard action.
        return alarms.isSet(PendingIntent.getBroadcast(context, new Intent(KeyguardViewMediator.DELAYED_KEYGUARD_ACTION)));
    }

    @Test
    public void screenOffShowsKeyguardAfterLockTimeoutWithoutLockSound() throws InterruptedException {
        boolean[] suppressedWhenDue = new boolean[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records the lock-sound flag at the moment the delayed broadcast arrives.
                suppressedWhenDue[0] = mediator.mSuppressNextLockSound;
            }
        }, new IntentFilter(KeyguardViewMediator.DELAYED_KEYGUARD_ACTION));
        // With a 20 ms timeout, screen off only sets the alarm: the keyguard is still hidden after
        // the first drain, and runUntil waits for the alarm to show it.
        mediator.setLockTimeoutMillis(20);
        mediator.onScreenTurnedOff();
        Loopers.runUntilIdle();
        assertFalse(mediator.isShowing());
        Loopers.runUntil(mediator::isShowing);
        assertTrue(suppressedWhenDue[0]);
        // The flag was set when the alarm came due and is cleared once the keyguard is shown.
        assertFalse(mediator.mSuppressNextLockSound);
    }

    @Test
    public void screenOnOrNewerScreenOffMakesDelayedKeyguardStale() {
        mediator.onScreenTurnedOff();
        assertTrue(delayedKeyguardSet());
        mediator.onScreenTurnedOn(null);
        // Turning the screen on cancels the alarm set by turning it off.
        assertFalse(delayedKeyguardSet());
        mediator.doKeyguardTimeout();
        mediator.onScreenTurnedOff();
        Loopers.runUntilIdle();
        // After doKeyguardTimeout and then screen off, the drained looper still leaves the
        // keyguard hidden.
        assertFalse(mediator.isShowing());
        Intent late = new Intent(KeyguardViewMediator.DELAYED_KEYGUARD_ACTION);
        // A broadcast carrying a sequence one below mDelayedShowingSequence is ignored: the flag
        // stays clear and nothing is shown.
        late.putExtra("seq", mediator.mDelayedShowingSequence - 1);
        context.sendBroadcast(late);
        Loopers.runUntilIdle();
        assertFalse(mediator.mSuppressNextLockSound);
        assertFalse(mediator.isShowing());
    }

    @Test
    public void screenOffWhileShowingOrDisabledSetsNoDelayedKeyguard() {
        mediator.setKeyguardEnabled(false);
        // A disabled keyguard sets no alarm on screen off, and neither does one already showing.
        mediator.onScreenTurnedOff();
        assertFalse(delayedKeyguardSet());
        mediator.setKeyguardEnabled(true);
        show(mediator);
        mediator.onScreenTurnedOff();
        assertFalse(delayedKeyguardSet());
    }

    // KeyguardViewMediator$3, reached through the window policy's calls

    @Test
    public void showHideResetVerifyAndHidden() {
        show(mediator);
        assertTrue(mediator.isShowing());
        assertEquals(View.VISIBLE, mediator.mKeyguardView.getVisibility());
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, mediator.mKeyguardView.mMode);
        // Hiding the keyguard clears every status-bar flag; showing it again restores the expand
        // bit.
        mediator.setHidden(true);
        Loopers.runUntilIdle();
        assertEquals(0, mediator.mStatusBarDisableFlags);
        mediator.setHidden(false);
        Loopers.runUntilIdle();
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND, mediator.mStatusBarDisableFlags);
        utils.saveLockPattern("1234");
        // With a pattern saved, SIM READY switches the view to the unlock screen.
        context.sendBroadcast(simState(State.READY));
        Loopers.runUntilIdle();
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, mediator.mKeyguardView.mMode);
        // Disabling hides the keyguard and makes its view GONE.
        mediator.setKeyguardEnabled(false);
        Loopers.runUntilIdle();
        assertFalse(mediator.isShowing());
        assertEquals(View.GONE, mediator.mKeyguardView.getVisibility());
        // A user switch resets the view to the lock screen.
        userNews(KeyguardUpdateMonitor.ACTION_USER_SWITCHED, 7);
        Loopers.runUntilIdle();
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, mediator.mKeyguardView.mMode);
        // verifyUnlock shows the keyguard again, straight in the unlock screen.
        mediator.verifyUnlock();
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, mediator.mKeyguardView.mMode);
    }

    @Test
    public void screenWaitsForKeyguardToBeDrawn() {
        int[] shown = new int[1];
        KeyguardViewManager.ShowListener listener = () -> shown[0]++;
        // With no keyguard showing, the listener is called as soon as the looper runs.
        mediator.onScreenTurnedOn(listener);
        Loopers.runUntilIdle();
        assertEquals(1, shown[0]);
        assertTrue(mediator.mScreenOn);
        mediator.onScreenTurnedOff();
        // A wake key with the screen off and no keyguard showing leaves mScreenOn false; once the
        // keyguard is shown, the same key sets it.
        mediator.onWakeKeyWhenKeyguardShowing(26);
        Loopers.runUntilIdle();
        assertFalse(mediator.mScreenOn);
        show(mediator);
        mediator.onWakeKeyWhenKeyguardShowing(26);
        Loopers.runUntilIdle();
        assertTrue(mediator.mScreenOn);
        // With the keyguard shown, the listener waits until keyguardDoneDrawing and is then called
        // once, bringing the count to 2.
        mediator.onScreenTurnedOn(listener);
        Loopers.runUntilIdle();
        assertEquals(1, shown[0]);
        mediator.keyguardDoneDrawing();
        Loopers.runUntilIdle();
        assertEquals(2, shown[0]);
        // A null listener leaves nothing to call when drawing finishes.
        mediator.onScreenTurnedOn(null);
        mediator.keyguardDoneDrawing();
        Loopers.runUntilIdle();
        assertEquals(2, shown[0]);
    }

    @Test
    public void doneHidesAndTellsCurrentUserIsPresent() {
        userNews(KeyguardUpdateMonitor.ACTION_USER_SWITCHED, 3);
        show(mediator);
        // keyguardDone(false) hides the keyguard, leaves mScreenOn false and sends one
        // user-present broadcast to user 3, the current user.
        mediator.keyguardDone(false);
        Loopers.runUntilIdle();
        assertFalse(mediator.isShowing());
        assertFalse(mediator.mScreenOn);
        assertEquals(1, userPresent.size());
        show(mediator);
        // dismiss also hides the keyguard and sends user-present again, but leaves mScreenOn true.
        mediator.dismiss();
        Loopers.runUntilIdle();
        assertFalse(mediator.isShowing());
        assertTrue(mediator.mScreenOn);
        assertEquals(2, userPresent.size());
    }

    @Test
    public void lockTimeoutShowsKeyguard() {
        // A lock timeout on its own shows the keyguard once the looper runs.
        mediator.doKeyguardTimeout();
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
    }
}
