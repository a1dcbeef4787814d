package android.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlarmServiceStandIn;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Loopers;
import android.os.NetworkManagementDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class WifiStateMachineTest {
    private final Context context = new Context();
    private final NetworkManagementDaemon netd = new NetworkManagementDaemon();
    private final AlarmServiceStandIn alarms = new AlarmServiceStandIn(Loopers.mine());
    private WifiStateMachine machine;

    @Before
    public void setUp() {
        WifiDriver.reset();
        machine = new WifiStateMachine(context, "wlan0", netd, new AlarmManager(alarms), Loopers.mine());
    }

    /** No alarm of this test comes due in a later one on this thread's looper. */
    @After
    public void tearDown() {
        alarms.reset();
    }

    private boolean alarmSet(String action) {
        return alarms.isSet(PendingIntent.getBroadcast(context, new Intent(action)));
    }

    /** Asks the machine to start the access point with the configuration, and lets it work. */
    private void startSoftAp(WifiConfiguration config) {
        machine.sendMessage(machine.obtainMessage(WifiStateMachine.CMD_START_AP, config));
        Loopers.runUntilIdle();
    }

    /** Sends a load or unload request and lets the machine and the driver state's runnable work. */
    private void request(int what, int arg1) {
        machine.sendMessage(machine.obtainMessage(what, arg1, 0));
        Loopers.runUntilIdle();
        assertFalse(machine.mWakeLock.isHeld());
    }

    @Test
    public void scanAlarmRepeatsPassiveScansWhileDriverStarted() throws InterruptedException {
        machine.setScanIntervalMillis(20);
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        Loopers.runUntil(() -> WifiDriver.scans() >= 2);
        assertFalse(WifiDriver.lastScanActive());
        request(WifiStateMachine.CMD_UNLOAD_DRIVER, 1);
        assertFalse(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void screenBroadcastsReachTheMachine() {
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        assertFalse(machine.mScreenOn);
        assertTrue(alarmSet(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP));
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        assertTrue(machine.mScreenOn);
        assertFalse(alarmSet(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP));
    }

    @Test
    public void screenOffForTheDelayStopsDriverAndScans() throws InterruptedException {
        machine.setDriverStopDelayMillis(20);
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        Loopers.runUntil(() -> !WifiDriver.isStarted());
        assertFalse(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void delayedStopMadeStaleByScreenOnIsIgnored() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        // The stop that the screen-off alarm carried, delivered only after the screen came back on.
        context.sendBroadcast(new Intent(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP).putExtra("DelayedStopCounter", 0));
        Loopers.runUntilIdle();
        assertTrue(WifiDriver.isStarted());
        assertTrue(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void softApStartsWithConfig() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        WifiConfiguration config = new WifiConfiguration();
        startSoftAp(config);
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
    }

    @Test
    public void softApRetryAfterStopSucceeds() throws Exception {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        netd.startAccessPoint(new WifiConfiguration(), "wlan0");
        WifiConfiguration config = new WifiConfiguration();
        startSoftAp(config);
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
    }

    @Test
    public void softApRetryFailureReportsFailure() {
        request(WifiStateMachine.CMD_LOAD_DRIVER, 12);
        netd.setBroken(true);
        startSoftAp(new WifiConfiguration());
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
            startSoftAp(new WifiConfiguration());
            request(WifiStateMachine.CMD_UNLOAD_DRIVER, request);
            assertFalse(WifiDriver.isLoaded());
            assertEquals(request < 10 ? request : 3, machine.mWifiState);
            assertEquals(request > 10 ? request : 13, machine.mWifiApState);
        }
    }

    @Test
    public void failedUnloadSetsErrorStateAndStaysLoaded() {
        for (int request : new int[] {1, 4, 11, 14}) {
            request(WifiStateMachine.CMD_LOAD_DRIVER, 2);
            startSoftAp(new WifiConfiguration());
            WifiDriver.setBroken(true);
            request(WifiStateMachine.CMD_UNLOAD_DRIVER, request);
            assertTrue(WifiDriver.isLoaded());
            assertEquals(request < 10 ? 4 : 3, machine.mWifiState);
            assertEquals(request > 10 ? 14 : 13, machine.mWifiApState);
            WifiDriver.setBroken(false);
            request(WifiStateMachine.CMD_UNLOAD_DRIVER, 1);
        }
    }
}
