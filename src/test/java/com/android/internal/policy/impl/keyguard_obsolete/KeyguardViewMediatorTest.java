package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManagerService;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class KeyguardViewMediatorTest {
    private Context context;
    private LockPatternUtils utils;
    private KeyguardViewMediator mediator;
    private KeyguardUpdateMonitor monitor;
    private final List<Intent> userPresent = new ArrayList<Intent>();

    @Before
    public void setUp() {
        Loopers.mine();
        Loopers.runUntilIdle();
        context = new Context();
        context.addSystemService(Context.ACCOUNT_SERVICE, new AccountManagerService(context));
        utils = new LockPatternUtils();
        mediator = new KeyguardViewMediator(context, utils);
        monitor = mediator.mUpdateMonitor;
        context.registerReceiverAsUser(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                userPresent.add(intent);
            }
        }, new UserHandle(3), new IntentFilter(KeyguardViewMediator.USER_PRESENT_ACTION));
    }

    private void send(int what, int arg1, Object obj) {
        mediator.mHandler.sendMessage(mediator.mHandler.obtainMessage(what, arg1, 0, obj));
        Loopers.runUntilIdle();
    }

    // KeyguardViewMediator$1

    @Test
    public void userSwitchPointsLockSettingsAtNewUserThenResets() {
        monitor.handleUserSwitched(3);
        assertEquals(3, utils.getCurrentUser());
        assertTrue(mediator.mHandler.hasMessages(KeyguardViewMediator.RESET));
    }

    @Test
    public void userRemovalDropsTheUsersPattern() {
        utils.setCurrentUser(4);
        utils.saveLockPattern("1234");
        monitor.handleUserRemoved(4);
        assertFalse(utils.isLockPatternEnabled());
    }

    @Test
    public void callEndingWithScreenOffShowsKeyguard() {
        monitor.handlePhoneStateChanged(1);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.mScreenOn = true;
        monitor.handlePhoneStateChanged(0);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.mScreenOn = false;
        mediator.mExternallyEnabled = false;
        monitor.handlePhoneStateChanged(0);
        assertFalse(mediator.mHandler.hasMessages(KeyguardViewMediator.SHOW));
        mediator.mExternallyEnabled = true;
        monitor.handlePhoneStateChanged(0);
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
    }

    @Test
    public void clockVisibilityAdjustsStatusBar() {
        send(2, 0, null);
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND, mediator.mStatusBarDisableFlags);
        monitor.reportClockVisible(true);
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND | KeyguardViewMediator.STATUS_BAR_DISABLE_CLOCK,
                mediator.mStatusBarDisableFlags);
    }

    @Test
    public void provisioningTellsEveryUserTheUserIsPresent() {
        monitor.handleDeviceProvisioned();
        assertEquals(1, userPresent.size());
    }

    /** What a SIM state makes the mediator ask its handler for: "show", "reset" or "none". */
    private String simReaction(State state, boolean showing, boolean provisioned) {
        KeyguardViewMediator m = new KeyguardViewMediator(new Context(), new LockPatternUtils());
        m.mShowing = showing;
        if (provisioned) {
            m.mUpdateMonitor.handleDeviceProvisioned();
        }
        m.mUpdateMonitor.handleSimStateChange(state);
        String reaction = m.mHandler.hasMessages(KeyguardViewMediator.SHOW) ? "show"
                : m.mHandler.hasMessages(KeyguardViewMediator.RESET) ? "reset" : "none";
        m.mHandler.removeMessages(KeyguardViewMediator.SHOW);
        m.mHandler.removeMessages(KeyguardViewMediator.RESET);
        return reaction;
    }

    @Test
    public void eachSimStateCase() {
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

    // KeyguardViewMediator$2

    private void sendDelayedKeyguard(int seq) {
        Intent intent = new Intent(KeyguardViewMediator.DELAYED_KEYGUARD_ACTION);
        intent.putExtra("seq", seq);
        context.sendBroadcast(intent);
    }

    @Test
    public void currentDelayedKeyguardShowsWithoutLockSound() {
        mediator.mDelayedShowingSequence = 5;
        sendDelayedKeyguard(5);
        assertTrue(mediator.mSuppressNextLockSound);
        Loopers.runUntilIdle();
        assertTrue(mediator.isShowing());
        assertFalse(mediator.mSuppressNextLockSound);
    }

    @Test
    public void staleDelayedKeyguardIsIgnored() {
        mediator.mDelayedShowingSequence = 5;
        sendDelayedKeyguard(4);
        Loopers.runUntilIdle();
        assertFalse(mediator.mSuppressNextLockSound);
        assertFalse(mediator.isShowing());
    }

    // KeyguardViewMediator$3

    @Test
    public void showHideResetVerifyAndHiddenCodes() {
        send(2, 0, null);
        assertTrue(mediator.isShowing());
        assertEquals(View.VISIBLE, mediator.mKeyguardView.getVisibility());
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, mediator.mKeyguardView.mMode);
        send(12, 1, null);
        assertEquals(0, mediator.mStatusBarDisableFlags);
        send(12, 0, null);
        assertEquals(KeyguardViewMediator.STATUS_BAR_DISABLE_EXPAND, mediator.mStatusBarDisableFlags);
        utils.saveLockPattern("1234");
        send(4, 0, null);
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, mediator.mKeyguardView.mMode);
        send(3, 0, null);
        assertFalse(mediator.isShowing());
        assertEquals(View.GONE, mediator.mKeyguardView.getVisibility());
        utils.removeUser(0);
        send(5, 0, null);
        assertTrue(mediator.isShowing());
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, mediator.mKeyguardView.mMode);
    }

    @Test
    public void screenCodesWaitForKeyguardToBeDrawn() {
        int[] shown = new int[1];
        KeyguardViewManager.ShowListener listener = () -> shown[0]++;
        send(7, 0, listener);
        assertEquals(1, shown[0]);
        assertTrue(mediator.mScreenOn);
        send(6, 0, null);
        assertFalse(mediator.mScreenOn);
        send(8, 26, null);
        assertFalse(mediator.mScreenOn);
        send(2, 0, null);
        send(8, 26, null);
        assertTrue(mediator.mScreenOn);
        send(7, 0, listener);
        assertEquals(1, shown[0]);
        send(10, 0, null);
        assertEquals(2, shown[0]);
        send(7, 0, null);
        send(10, 0, null);
        assertEquals(2, shown[0]);
    }

    @Test
    public void doneCodesHideAndTellCurrentUserIsPresent() {
        utils.setCurrentUser(3);
        send(2, 0, null);
        send(9, 0, null);
        assertFalse(mediator.isShowing());
        assertFalse(mediator.mScreenOn);
        assertEquals(1, userPresent.size());
        send(2, 0, null);
        send(11, 0, null);
        assertFalse(mediator.isShowing());
        assertTrue(mediator.mScreenOn);
        assertEquals(2, userPresent.size());
    }

    @Test
    public void timeoutAndDoKeyguardCodes() {
        mediator.mDelayedShowingSequence = 2;
        send(1, 1, null);
        assertFalse(mediator.isShowing());
        send(99, 0, null);
        assertFalse(mediator.isShowing());
        send(1, 2, null);
        assertTrue(mediator.isShowing());
        send(3, 0, null);
        send(13, 0, null);
        assertTrue(mediator.isShowing());
    }
}
