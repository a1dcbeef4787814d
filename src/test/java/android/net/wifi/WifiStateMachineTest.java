/*
 * Tests a WifiStateMachine built on a Context, a NetworkManagementDaemon, an AlarmManager over
 * AlarmServiceStandIn and this thread's looper, with WifiDriver holding static driver state.
 * Requests are queued to the machine; settle runs the looper and then checks the wake lock was
 * released. Screen broadcasts are delivered through the context and acted on at once. Tests cover
 * the repeating scan alarm, screen-driven delayed driver stop and restart, access point start with
 * an existing one or a broken netd, and driver load and unload failures, checked through the
 * machine's state fields.
 */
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
        // WifiDriver state is static, so without this reset a broken or loaded driver would carry
        // into the next test.
        WifiDriver.reset();
        // Built after the reset, on the same looper the alarm service posts to.
        machine = new WifiStateMachine(context, "wlan0", netd, new AlarmManager(alarms), Loopers.mine());
    }

    /** No alarm of this test comes due in a later one on this thread's looper. */
    @After
    public void tearDown() {
        alarms.reset();
    }

    private boolean alarmSet(String action) {
        // Asks the alarm service whether an alarm is set for a broadcast PendingIntent of this
        // action on the test's context.
        return alarms.isSet(PendingIntent.getBroadcast(context, new Intent(action)));
    }

    /** Lets the machine and the driver states' runnables work; the wake lock is let go after. */
    private void settle() {
        Loopers.runUntilIdle();
        // Checked after the run, so any wake lock taken while handling must be released before the
        // queue goes idle.
        assertFalse(machine.mWakeLock.isHeld());
    }

    @Test
    public void scanAlarmRepeatsPassiveScansWhileDriverStarted() throws InterruptedException {
        // A 20 ms interval lets the scan alarm fire more than once well within runUntil's
        // five-second limit.
        machine.setScanIntervalMillis(20);
        machine.setWifiEnabled(true);
        settle();
        // Two scans mean the alarm fired and was armed again at least once.
        Loopers.runUntil(() -> WifiDriver.scans() >= 2);
        // Scans started by the alarm are passive.
        assertFalse(WifiDriver.lastScanActive());
        machine.setWifiEnabled(false);
        settle();
        // Disabling wifi cancels the scan alarm.
        assertFalse(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void screenBroadcastsReachTheMachine() {
        // sendBroadcast acts at once: the fields are asserted with no looper run.
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        assertFalse(machine.mScreenOn);
        // Screen off arms the delayed stop alarm; screen on cancels it.
        assertTrue(alarmSet(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP));
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        assertTrue(machine.mScreenOn);
        assertFalse(alarmSet(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP));
    }

    @Test
    public void screenOffForTheDelayStopsDriverUntilScreenOn() throws InterruptedException {
        machine.setScanIntervalMillis(20);
        machine.setDriverStopDelayMillis(20);
        machine.setWifiEnabled(true);
        settle();
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        // With a 20 ms delay the stop alarm fires and stops the driver, and the scan alarm goes
        // with it.
        Loopers.runUntil(() -> !WifiDriver.isStarted());
        assertFalse(alarmSet(WifiStateMachine.ACTION_START_SCAN));
        // Scans so far, so a new scan after screen on can be told apart.
        int scans = WifiDriver.scans();
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        // Screen on starts the driver before any looper run.
        assertTrue(WifiDriver.isStarted());
        // A new scan shows the scan alarm was armed again.
        Loopers.runUntil(() -> WifiDriver.scans() > scans);
    }

    @Test
    public void failedStartOnScreenOnLeavesDriverStopped() throws InterruptedException {
        machine.setDriverStopDelayMillis(20);
        machine.setWifiEnabled(true);
        settle();
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        Loopers.runUntil(() -> !WifiDriver.isStarted());
        // Breaking the driver makes the start on screen on fail.
        WifiDriver.setBroken(true);
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        assertFalse(WifiDriver.isStarted());
        // After the failed start no scan alarm is set.
        assertFalse(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void delayedStopMadeStaleByScreenOnIsIgnored() {
        machine.setWifiEnabled(true);
        settle();
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        context.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        // The stop that the screen-off alarm carried, delivered only after the screen came back on.
        context.sendBroadcast(new Intent(WifiStateMachine.ACTION_DELAYED_DRIVER_STOP).putExtra("DelayedStopCounter", 0));
        Loopers.runUntilIdle();
        // The stale stop is ignored: the driver keeps running and the scan alarm stays set.
        assertTrue(WifiDriver.isStarted());
        assertTrue(alarmSet(WifiStateMachine.ACTION_START_SCAN));
    }

    @Test
    public void softApStartsWithConfigOnceLoaded() {
        WifiConfiguration config = new WifiConfiguration();
        // Enabling the access point also loads the driver.
        machine.setWifiApEnabled(config, true);
        settle();
        assertTrue(WifiDriver.isLoaded());
        // assertSame: the very config object passed in is the one netd holds.
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
        assertEquals(1, machine.mWifiState);
    }

    @Test
    public void softApRetryAfterStopSucceeds() throws Exception {
        // With an access point already running on wlan0, the new config still ends up on that
        // interface.
        netd.startAccessPoint(new WifiConfiguration(), "wlan0");
        WifiConfiguration config = new WifiConfiguration();
        machine.setWifiApEnabled(config, true);
        settle();
        assertSame(config, netd.accessPointOn("wlan0"));
        assertEquals(13, machine.mWifiApState);
    }

    @Test
    public void softApRetryFailureReportsFailure() {
        // A broken netd leaves no access point on wlan0 and mWifiApState at 14.
        netd.setBroken(true);
        machine.setWifiApEnabled(new WifiConfiguration(), true);
        settle();
        assertNull(netd.accessPointOn("wlan0"));
        assertEquals(14, machine.mWifiApState);
    }

    @Test
    public void loadingWifiLoadsDriverAndEnablesWifi() {
        machine.setWifiEnabled(true);
        settle();
        assertTrue(WifiDriver.isLoaded());
        assertEquals(3, machine.mWifiState);
    }

    @Test
    public void failedLoadSetsErrorStateAndStaysUnloaded() {
        // The load fails; the access point request afterwards fails too and the driver stays
        // unloaded.
        WifiDriver.setBroken(true);
        machine.setWifiEnabled(true);
        settle();
        assertEquals(4, machine.mWifiState);
        machine.setWifiApEnabled(new WifiConfiguration(), true);
        settle();
        assertEquals(14, machine.mWifiApState);
        assertNull(netd.accessPointOn("wlan0"));
        assertFalse(WifiDriver.isLoaded());
    }

    @Test
    public void unloadingSetsRequestedState() {
        machine.setWifiEnabled(true);
        settle();
        machine.setWifiApEnabled(new WifiConfiguration(), true);
        settle();
        // Disabling wifi unloads the driver even with the access point on, and leaves mWifiApState
        // at 13.
        machine.setWifiEnabled(false);
        settle();
        assertFalse(WifiDriver.isLoaded());
        assertEquals(1, machine.mWifiState);
        assertEquals(13, machine.mWifiApState);
        machine.setWifiApEnabled(new WifiConfiguration(), true);
        settle();
        // Disabling the access point with a null config also leaves the driver unloaded and
        // mWifiApState at 11.
        machine.setWifiApEnabled(null, false);
        settle();
        assertFalse(WifiDriver.isLoaded());
        assertEquals(1, machine.mWifiState);
        assertEquals(11, machine.mWifiApState);
    }

    @Test
    public void failedUnloadSetsErrorStateAndStaysLoaded() {
        machine.setWifiEnabled(true);
        settle();
        machine.setWifiApEnabled(new WifiConfiguration(), true);
        settle();
        // Broken only after loading, so the unloads fail: the driver stays loaded and the fields
        // end at 4 and 14, the values seen after a failed load and a failed access point start.
        WifiDriver.setBroken(true);
        machine.setWifiEnabled(false);
        settle();
        assertTrue(WifiDriver.isLoaded());
        assertEquals(4, machine.mWifiState);
        assertEquals(13, machine.mWifiApState);
        machine.setWifiApEnabled(null, false);
        settle();
        assertTrue(WifiDriver.isLoaded());
        assertEquals(14, machine.mWifiApState);
    }
}
