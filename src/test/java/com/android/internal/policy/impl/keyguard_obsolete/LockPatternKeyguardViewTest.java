package com.android.internal.policy.impl.keyguard_obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.internal.widget.LockPatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class LockPatternKeyguardViewTest {
    /** A sensor unlock that records what it is told; the test sets whether it runs. */
    static class RecordingBiometric implements BiometricSensorUnlock {
        boolean running;
        int stops;
        int hides;

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean stop() {
            stops++;
            return true;
        }

        @Override
        public void hide() {
            hides++;
        }
    }

    private final KeyguardUpdateMonitor monitor = new KeyguardUpdateMonitor(new Context());
    private final LockPatternUtils utils = new LockPatternUtils();
    private final RecordingBiometric biometric = new RecordingBiometric();
    private LockPatternKeyguardView view;

    @Before
    public void setUp() {
        view = new LockPatternKeyguardView(new Context(), monitor, utils);
        view.mBiometricUnlock = biometric;
    }

    @Test
    public void plugChangeStopsIdleBiometricUnlock() {
        monitor.handleBatteryUpdate(new KeyguardUpdateMonitor.BatteryStatus(KeyguardUpdateMonitor.BatteryStatus.BATTERY_PLUGGED_AC));
        assertTrue(view.mPluggedIn);
        assertTrue(view.mSuppressBiometricUnlock);
        assertEquals(1, biometric.stops);
        assertEquals(1, biometric.hides);
    }

    @Test
    public void samePlugStateOrRunningBiometricUnlockIsLeftAlone() {
        monitor.handleBatteryUpdate(new KeyguardUpdateMonitor.BatteryStatus(0));
        biometric.running = true;
        monitor.handleBatteryUpdate(new KeyguardUpdateMonitor.BatteryStatus(KeyguardUpdateMonitor.BatteryStatus.BATTERY_PLUGGED_USB));
        assertTrue(view.mPluggedIn);
        assertFalse(view.mSuppressBiometricUnlock);
        assertEquals(0, biometric.stops);
    }

    @Test
    public void clockVisibilitySetsOnlyTheClockFlag() {
        view.setSystemUiVisibility(0x1);
        monitor.handleClockVisibilityChanged(true);
        assertEquals(0x800001, view.getSystemUiVisibility());
        monitor.handleClockVisibilityChanged(false);
        assertEquals(0x1, view.getSystemUiVisibility());
    }

    @Test
    public void ringingPhoneSuppressesBiometricUnlock() {
        monitor.handlePhoneStateChanged(2);
        assertFalse(view.mSuppressBiometricUnlock);
        monitor.handlePhoneStateChanged(1);
        assertTrue(view.mSuppressBiometricUnlock);
        assertEquals(1, biometric.stops);
        assertEquals(1, biometric.hides);
    }

    @Test
    public void userSwitchShowsNewUsersInitialScreen() {
        utils.setCurrentUser(5);
        utils.saveLockPattern("1478");
        utils.setCurrentUser(0);
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, view.mMode);
        monitor.handleUserSwitched(5);
        assertEquals(1, biometric.stops);
        assertEquals(5, utils.getCurrentUser());
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, view.mMode);
    }
}
