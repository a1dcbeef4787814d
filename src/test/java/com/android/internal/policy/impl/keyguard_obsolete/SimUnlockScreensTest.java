/*
 * Checks the SIM PIN and PUK screens against a SimCard whose PIN is 1234 and whose PUK is
 * 87654321. A test broadcasts the SIM state and runs the looper so the keyguard builds the
 * matching screen. It then types into the screen's fields and presses OK. Each test waits with
 * Loopers.runUntil either for the SIM state held by the mediator's KeyguardUpdateMonitor to turn
 * READY or for a field to be emptied.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlarmServiceStandIn;
import android.content.Context;
import android.os.Loopers;

import com.android.internal.telephony.IccCardConstants.State;
import com.android.internal.telephony.SimCard;
import com.android.internal.widget.LockPatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The PIN and PUK screens: the SIM check's answer is posted back to the screen's fields. */
@RunWith(SandboxTestRunner.class)
public class SimUnlockScreensTest {
    private final Context context = new Context();
    private final SimCard sim = new SimCard("1234", "87654321");
    private KeyguardViewMediator mediator;
    private KeyguardUpdateMonitor monitor;

    @Before
    public void setUp() {
        Loopers.mine();
        Loopers.runUntilIdle();
        context.addSystemService(Context.TELEPHONY_SERVICE, sim);
        mediator = new KeyguardViewMediator(context, new LockPatternUtils(),
                new AlarmManager(new AlarmServiceStandIn(Loopers.mine())));
        // The mediator's own monitor is kept so tests can read the SIM state it has taken in from
        // the broadcasts.
        monitor = mediator.mUpdateMonitor;
    }

    /** The SIM reports it wants its PIN or PUK, and the keyguard shows the screen for it. */
    private Object lockedSim(State state) {
        // Returns Object so each caller casts to the screen it expects; a wrong screen type fails
        // the test with ClassCastException.
        context.sendBroadcast(KeyguardViewMediatorTest.simState(state));
        Loopers.runUntilIdle();
        return mediator.mKeyguardView.mUnlockScreen;
    }

    @Test
    public void rightPinUnlocksSim() throws InterruptedException {
        SimUnlockScreen screen = (SimUnlockScreen) lockedSim(State.PIN_REQUIRED);
        screen.mPinText.setText("1234");
        screen.mOkButton.performClick();
        Loopers.runUntil(() -> monitor.getSimState() == State.READY);
        // After READY arrives the looper is run once more, so the view has moved to the lock
        // screen (no pattern is saved here) before mMode is read.
        Loopers.runUntilIdle();
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, mediator.mKeyguardView.mMode);
    }

    @Test
    public void wrongPinIsClearedForAnotherTry() throws InterruptedException {
        SimUnlockScreen screen = (SimUnlockScreen) lockedSim(State.PIN_REQUIRED);
        screen.mPinText.setText("1111");
        screen.mOkButton.performClick();
        // The emptied PIN field is the only sign of the wrong answer; the SIM stays PIN_REQUIRED
        // for another try.
        Loopers.runUntil(() -> screen.mPinText.getText().length() == 0);
        assertEquals(State.PIN_REQUIRED, monitor.getSimState());
    }

    @Test
    public void rightPukUnlocksSimWithNewPin() throws InterruptedException {
        SimPukUnlockScreen screen = (SimPukUnlockScreen) lockedSim(State.PUK_REQUIRED);
        screen.mPukText.setText("87654321");
        screen.mPinText.setText("5555");
        screen.mOkButton.performClick();
        Loopers.runUntil(() -> monitor.getSimState() == State.READY);
        // The 5555 typed with the right PUK has become the card's PIN, so supplyPin now accepts
        // it.
        assertTrue(sim.supplyPin("5555"));
    }

    @Test
    public void wrongPukClearsBothFields() throws InterruptedException {
        SimPukUnlockScreen screen = (SimPukUnlockScreen) lockedSim(State.PUK_REQUIRED);
        screen.mPukText.setText("11111111");
        screen.mPinText.setText("5555");
        screen.mOkButton.performClick();
        // The wait is on the PUK field; the PIN field is then checked to be empty too, and the SIM
        // still wants its PUK.
        Loopers.runUntil(() -> screen.mPukText.getText().length() == 0);
        assertEquals("", screen.mPinText.getText().toString());
        assertEquals(State.PUK_REQUIRED, monitor.getSimState());
    }
}
