package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Loopers;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.SimCard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The PIN and PUK screens: the SIM check's answer is posted back to the screen's fields. */
@RunWith(SandboxTestRunner.class)
public class SimUnlockScreensTest {
    private final KeyguardUpdateMonitor monitor = new KeyguardUpdateMonitor(new Context());
    private final List<IccCardConstants.State> simStates = new ArrayList<IccCardConstants.State>();
    private SimUnlockScreen screen;
    private SimPukUnlockScreen pukScreen;

    @Before
    public void setUp() {
        Loopers.mine();
        monitor.registerCallback(new KeyguardUpdateMonitorCallback() {
            @Override
            public void onSimStateChanged(IccCardConstants.State simState) {
                simStates.add(simState);
            }
        });
        screen = new SimUnlockScreen(new Context(), monitor, new SimCard("1234", "87654321"));
        pukScreen = new SimPukUnlockScreen(new Context(), monitor, new SimCard("1234", "87654321"));
    }

    @Test
    public void rightPinUnlocksSim() throws InterruptedException {
        screen.mPinText.setText("1234");
        screen.checkPin();
        PatternUnlockScreenTest.runUntil(() -> !simStates.isEmpty());
        assertEquals("[READY]", simStates.toString());
    }

    @Test
    public void wrongPinIsClearedForAnotherTry() throws InterruptedException {
        screen.mPinText.setText("1111");
        screen.checkPin();
        PatternUnlockScreenTest.runUntil(() -> screen.mPinText.getText().length() == 0);
        assertEquals("[]", simStates.toString());
    }

    @Test
    public void rightPukUnlocksSim() throws InterruptedException {
        pukScreen.mPukText.setText("87654321");
        pukScreen.mPinText.setText("5555");
        pukScreen.checkPuk();
        PatternUnlockScreenTest.runUntil(() -> !simStates.isEmpty());
        assertEquals("[READY]", simStates.toString());
    }

    @Test
    public void wrongPukClearsBothFields() throws InterruptedException {
        pukScreen.mPukText.setText("11111111");
        pukScreen.mPinText.setText("5555");
        pukScreen.checkPuk();
        PatternUnlockScreenTest.runUntil(() -> pukScreen.mPukText.getText().length() == 0);
        assertEquals("", pukScreen.mPinText.getText().toString());
        assertEquals("[]", simStates.toString());
    }
}
