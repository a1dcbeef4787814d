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

@RunWith(SandboxTestRunner.class)
public class SimPukUnlockScreenTest {
    private final KeyguardUpdateMonitor monitor = new KeyguardUpdateMonitor();
    private final List<IccCardConstants.State> simStates = new ArrayList<IccCardConstants.State>();
    private SimPukUnlockScreen screen;

    @Before
    public void setUp() {
        Loopers.mine();
        monitor.registerCallback(new KeyguardUpdateMonitorCallback() {
            @Override
            public void onSimStateChanged(IccCardConstants.State simState) {
                simStates.add(simState);
            }
        });
        screen = new SimPukUnlockScreen(new Context(), monitor, new SimCard("1234", "87654321"));
    }

    @Test
    public void rightPukUnlocksSim() throws InterruptedException {
        screen.mPukText.setText("87654321");
        screen.mPinText.setText("5555");
        screen.checkPuk();
        PatternUnlockScreenTest.runUntil(() -> !simStates.isEmpty());
        assertEquals("[READY]", simStates.toString());
    }

    @Test
    public void wrongPukClearsBothFields() throws InterruptedException {
        screen.mPukText.setText("11111111");
        screen.mPinText.setText("5555");
        screen.checkPuk();
        PatternUnlockScreenTest.runUntil(() -> screen.mPukText.getText().length() == 0);
        assertEquals("", screen.mPinText.getText().toString());
        assertEquals("[]", simStates.toString());
    }
}
