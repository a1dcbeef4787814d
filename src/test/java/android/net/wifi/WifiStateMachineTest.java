package android.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Loopers;
import android.os.NetworkManagementDaemon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class WifiStateMachineTest {
    private final Context context = new Context();
    private final NetworkManagementDaemon netd = new NetworkManagementDaemon();
    private WifiStateMachine machine;

    @Before
    public void setUp() {
        WifiDriver.reset();
        machine = new WifiStateMachine(context, "wlan0", netd, Loopers.mine());
    }

    /** Sends a load or unload request and lets the machine and the driver state's runnable work. */
    private void request(int what, int arg1) {
        machine.sendMessage(machine.obtainMessage(what, arg1, 0));
        Loopers.runUntilIdle();
        assertFalse(machine.mWakeLock.isHeld());
    }

    @Test
    public void scanAlarmStartsPassiveScan() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        context.sendBroadcast(new Intent(WifiStateMachine.ACTION_START_SCAN));
        Loopers.runUntilIdle();
        assertEquals(1, WifiDriver.scans());
        assertFalse(WifiDriver.lastScanActive());
    }

    @Test
    public void screenBroadcastsReachTheMachine() {
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        assertFalse(machine.mScreenOn);
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        assertTrue(machine.mScreenOn);
        assertEquals(1, machine.mDelayedStopCounter);
    }

    @Test
    public void delayedStopWithCurrentCounterStopsDriver() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        machine.mDelayedStopCounter = 3;
        context.sendBroadcast(new Intent(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP).putExtra("DelayedStopCounter", 3));
        Loopers.runUntilIdle();
        assertFalse(WifiDriver.isStarted());
    }

    @Test
    public void delayedStopMadeStaleByScreenOnIsIgnored() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        Intent stop = new Intent(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP).putExtra("DelayedStopCounter", 0);
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        context.sendBroadcast(stop);
        Loopers.runUntilIdle();
        assertTrue(WifiDriver.isStarted());
    }

    @Test
    public void softApStartsWithConfig() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        WifiConfiguration config = new WifiConfiguration();
        machine.startSoftApWithConfig(config);
        Loopers.runUntilIdle();
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
    }

    @Test
    public void softApRetryAfterStopSucceeds() throws Exception {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        netd.startAccessPoint(new WifiConfiguration(), "wlan0");
        WifiConfiguration config = new WifiConfiguration();
        machine.startSoftApWithConfig(config);
        Loopers.runUntilIdle();
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
    }

    @Test
    public void softApRetryFailureReportsFailure() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        netd.setBroken(true);
        machine.startSoftApWithConfig(new WifiConfiguration());
        Loopers.runUntilIdle();
        assertNull(netd.accessPointOn("wlan0"));
        assertEquals(14, machine.mWifiApState);
    }

    @Test
    public void loadingWifiLoadsDriverAndEnablesWifi() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        assertTrue(WifiDriver.isLoaded());
        assertEquals(3, machine.mWifiState);
    }

    @Test
    public void loadingForAccessPointSetsEnabling() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        assertTrue(WifiDriver.isLoaded());
        assertEquals(12, machine.mWifiApState);
        assertEquals(1, machine.mWifiState);
    }

    @Test
    public void failedLoadSetsErrorStateAndStaysUnloaded() {
        WifiDriver.setBroken(true);
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        assertEquals(4, machine.mWifiState);
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        assertEquals(14, machine.mWifiApState);
        assertFalse(WifiDriver.isLoaded());
    }

    @Test
    public void unloadingSetsRequestedState() {
        for (int request : new int[] {1, 4, 11, 14}) {
            request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
            machine.mWifiApState = 13;
            request(WifiStateMachine.CMD_UNLOAD_DRIVER, request);
            assertFalse(WifiDriver.isLoaded());
            assertEquals(request < 10 ? request : 3, machine.mWifiState);
            assertEquals(request > 10 ? request : 13, machine.mWifiApState);
        }
    }

    @Test
    public void failedUnloadSetsErrorStateAndStaysLoaded() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        WifiDriver.setBroken(true);
        for (int request : new int[] {1, 4, 11, 14}) {
            machine.mWifiApState = 13;
            machine.mWifiState = 3;
            request(WifiStateMachine.CMD_UNLOAD_DRIVER, request);
            assertTrue(WifiDriver.isLoaded());
            assertEquals(request < 10 ? 4 : 3, machine.mWifiState);
            assertEquals(request > 10 ? 14 : 13, machine.mWifiApState);
        }
    }
}
