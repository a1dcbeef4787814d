/*
 * Runs the Wi-Fi driver through four states: unloaded, loading, loaded and unloading. A
 * CMD_LOAD_DRIVER in the unloaded state enters loading, whose enter posts the load with the
 * triggering message; the CMD_LOAD_DRIVER_SUCCESS or _FAILURE that follows moves to loaded or back
 * to unloaded, and unloading works the same way. The public setters only queue messages, and three
 * broadcast receivers feed in the scan alarm, screen changes and delayed stops.
 * handleScreenStateChanged and the loaded state share mDelayedStopCounter, mDriverStopped and the
 * scan alarm. Together these stop the driver after the screen has been off long enough and restart
 * it when the screen comes on.
 */
package android.net.wifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

/**
 * Drives the Wi-Fi driver: loads and unloads it on request, scans on the scan alarm while the
 * driver is started, stops it when the screen has been off for the delayed-stop time and starts it
 * again when the screen comes on, and starts the soft access point. It keeps the Wi-Fi state
 * (0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 unknown) and the access point's state (10 to
 * 14 the same way, 14 failed).
 */
public class WifiStateMachine extends StateMachine {
    private static final String TAG = "WifiStateMachine";

    /** Broadcast by the scan alarm. */
    static final String ACTION_START_SCAN = "android.net.wifi.action.START_SCAN";
    /** Broadcast when a delayed driver stop comes due; its DelayedStopCounter extra names it. */
    static final String ACTION_DELAYED_DRIVER_STOP = "android.net.wifi.action.DELAYED_DRIVER_STOP";

    /** Load the driver; arg1 is the state to set meanwhile: Wi-Fi 2 or access point 12. */
    static final int CMD_LOAD_DRIVER = 131073;
    /** Unload the driver; arg1 is the state it leaves: Wi-Fi 1 or 4, access point 11 or 14. */
    static final int CMD_UNLOAD_DRIVER = 131074;
    /**
     * Handled only by DriverLoadingState; every other state leaves them unhandled.
     */
    static final int CMD_LOAD_DRIVER_SUCCESS = 131075;
    static final int CMD_LOAD_DRIVER_FAILURE = 131076;
    static final int CMD_UNLOAD_DRIVER_SUCCESS = 131077;
    static final int CMD_UNLOAD_DRIVER_FAILURE = 131078;
    /** Scan; arg1 is 1 for an active scan. */
    static final int CMD_START_SCAN = 131100;
    /** Stop the driver; arg1 is the counter of the delayed stop. */
    static final int CMD_DELAYED_STOP_DRIVER = 131090;
    /** Start the soft access point; obj is its WifiConfiguration. */
    static final int CMD_START_AP = 131093;
    /**
     * Handled in DriverLoadedState, which sets the access point state to 13 or 14.
     */
    static final int CMD_START_AP_SUCCESS = 131094;
    static final int CMD_START_AP_FAILURE = 131095;

    final String mInterfaceName;
    final INetworkManagementService mNwService;
    final PowerManager.WakeLock mWakeLock = new PowerManager.WakeLock(TAG);
    final Context mContext;
    final AlarmManager mAlarmManager;
    /** The scan alarm's broadcast. */
    final PendingIntent mScanIntent;
    /** Milliseconds between scans while the driver is started. */
    long mScanIntervalMs = 300000;
    /** Milliseconds the screen stays off before the driver is stopped. */
    long mDriverStopDelayMs = 120000;

    /**
     * Wi-Fi starts at 1 (disabled) and the access point at 11, matching the unloaded initial
     * state.
     */
    int mWifiState = 1;
    int mWifiApState = 11;
    boolean mScreenOn = true;
    /** Names the latest delayed stop; a stop with another counter is stale. */
    int mDelayedStopCounter;
    /** The delayed stop stopped the loaded driver; the next screen on starts it. */
    boolean mDriverStopped;

    /**
     * Each state holds this machine and reaches the machine's fields and the other states through
     * it.
     */
    private final DriverUnloadedState mDriverUnloadedState = new DriverUnloadedState(this);
    private final DriverLoadingState mDriverLoadingState = new DriverLoadingState(this);
    private final DriverLoadedState mDriverLoadedState = new DriverLoadedState(this);
    private final DriverUnloadingState mDriverUnloadingState = new DriverUnloadingState(this);

    public WifiStateMachine(Context context, String wlanInterface, INetworkManagementService nwService,
            AlarmManager alarmManager, Looper looper) {
        // All messages, and the work posted to the machine's handler, run on looper.
        super(TAG, looper);
        mContext = context;
        mInterfaceName = wlanInterface;
        mNwService = nwService;
        mAlarmManager = alarmManager;
        // Made once and kept, so the cancel calls pass the same object that setRepeating was
        // given.
        mScanIntent = PendingIntent.getBroadcast(context, new Intent(ACTION_START_SCAN));
        context.registerReceiver(new WifiStateMachine$2(this), new IntentFilter(ACTION_START_SCAN));
        IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        // Screen on and screen off share one receiver.
        context.registerReceiver(new WifiStateMachine$3(this), screenFilter);
        context.registerReceiver(new WifiStateMachine$4(this), new IntentFilter(ACTION_DELAYED_DRIVER_STOP));
        // The initial state has to be set before start, which begins message handling.
        setInitialState(mDriverUnloadedState);
        start();
    }

    /** Turns Wi-Fi on (loads the driver, Wi-Fi enabling) or off (unloads it, Wi-Fi disabled). */
    public void setWifiEnabled(boolean enable) {
        // Only the unloaded state handles a load, and only the loaded state handles an unload. For
        // example, setWifiEnabled(true) while loaded sends a CMD_LOAD_DRIVER that
        // DriverLoadedState leaves unhandled.
        sendMessage(enable ? obtainMessage(CMD_LOAD_DRIVER, 2, 0) : obtainMessage(CMD_UNLOAD_DRIVER, 1, 0));
    }

    /**
     * Turns the access point on with its configuration (loads the driver, access point enabling,
     * then starts it once loaded) or off (unloads the driver, access point disabled).
     */
    public void setWifiApEnabled(WifiConfiguration wifiConfig, boolean enable) {
        if (enable) {
            // Order matters. From the unloaded state the load moves to loading, where CMD_START_AP
            // is deferred and replayed once loaded. If the load fails, the replayed start reaches
            // the unloaded state, which does not handle it. If the driver is already loaded, the
            // load goes unhandled and the access point starts at once.
            sendMessage(obtainMessage(CMD_LOAD_DRIVER, 12, 0));
            sendMessage(obtainMessage(CMD_START_AP, wifiConfig));
        } else {
            sendMessage(obtainMessage(CMD_UNLOAD_DRIVER, 11, 0));
        }
    }

    /** Asks the driver for a scan, active when forceActive. */
    public void startScan(boolean forceActive) {
        // Handled only while the driver is loaded; in other states the request goes unhandled.
        sendMessage(obtainMessage(CMD_START_SCAN, forceActive ? 1 : 0, 0));
    }

    /** Sets the time between scans, used from the next start of the driver. */
    public void setScanIntervalMillis(long scanIntervalMs) {
        // Read only by setScanAlarm, which runs after a successful load and after a screen-on
        // restart.
        mScanIntervalMs = scanIntervalMs;
    }

    /** Sets how long the screen stays off before the driver is stopped, from the next screen off. */
    public void setDriverStopDelayMillis(long driverStopDelayMs) {
        // Read only when the screen turns off, so an alarm already set keeps its old delay.
        mDriverStopDelayMs = driverStopDelayMs;
    }

    /**
     * Keeps the screen state. A screen turned off sets the delayed-stop alarm carrying the current
     * counter; a screen turned on cancels it, makes any delayed stop already sent stale, and starts
     * a driver that the delayed stop stopped, with its scan alarm.
     */
    void handleScreenStateChanged(boolean screenOn) {
        mScreenOn = screenOn;
        if (screenOn) {
            // Bumping the counter gives any delayed stop already on its way an old number. For
            // example, screen off at counter 4 sends 4, screen on makes the counter 5, and
            // DriverLoadedState then ignores the stop carrying 4.
            mDelayedStopCounter++;
            mAlarmManager.cancel(PendingIntent.getBroadcast(mContext, new Intent(ACTION_DELAYED_DRIVER_STOP)));
            if (mDriverStopped) {
                if (WifiNative.startDriver()) {
                    // Cleared only on success, so after a failed start the next screen on tries
                    // again.
                    mDriverStopped = false;
                    setScanAlarm();
                } else {
                    loge("Failed to start driver");
                }
            }
        } else {
            // The counter is read now, at screen off, and travels in the alarm's broadcast.
            Intent stop = new Intent(ACTION_DELAYED_DRIVER_STOP).putExtra("DelayedStopCounter", mDelayedStopCounter);
            // Elapsed-realtime wakeup alarm: with the default 120000 ms and the screen off at
            // elapsed 1000000, it fires at 1120000 even while the device sleeps.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + mDriverStopDelayMs, PendingIntent.getBroadcast(mContext, stop));
        }
    }

    /** The driver has started: the scan alarm comes every scan interval until it stops. */
    void setScanAlarm() {
        // The first scan comes one interval from now, then one every interval: with 300000 ms, at
        // now+300000, now+600000 and so on.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + mScanIntervalMs, mScanIntervalMs, mScanIntent);
    }

    /** Starts the access point with the configuration on the machine's handler. */
    void startSoftApWithConfig(WifiConfiguration config) {
        // Posted rather than run inline, so the start runs after the current message has been
        // handled.
        getHandler().post(new WifiStateMachine$6(this, config));
    }

    /**
     * Stores the value only; nothing is sent when it changes.
     */
    void setWifiState(int wifiState) {
        mWifiState = wifiState;
    }

    void setWifiApState(int wifiApState) {
        mWifiApState = wifiApState;
    }

    /** No driver: a load request starts loading it. */
    static final class DriverUnloadedState extends State {
        final WifiStateMachine stateMachine;

        DriverUnloadedState(WifiStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public boolean processMessage(Message message) {
            // Any other message, such as CMD_START_SCAN or CMD_UNLOAD_DRIVER, goes unhandled while
            // the driver is unloaded.
            if (message.what != CMD_LOAD_DRIVER) {
                return false;
            }
            stateMachine.transitionTo(stateMachine.mDriverLoadingState);
            return true;
        }
    }

    /** Loads the driver for the request that entered it, then goes on by the result. */
    static final class DriverLoadingState extends State {
        final WifiStateMachine stateMachine;

        DriverLoadingState(WifiStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public void enter() {
            // getCurrentMessage is the CMD_LOAD_DRIVER that caused this transition, so the posted
            // work gets the request with its arg1 state; it runs after enter returns.
            stateMachine.getHandler().post(new WifiStateMachine$DriverLoadingState$1(this, stateMachine.getCurrentMessage()));
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case CMD_LOAD_DRIVER_SUCCESS:
                    // Wi-Fi that was enabling is enabled; the access point waits for its start.
                    if (stateMachine.mWifiState == 2) {
                        stateMachine.setWifiState(3);
                    }
                    // Set after every successful load, including loads for the access point.
                    stateMachine.setScanAlarm();
                    stateMachine.transitionTo(stateMachine.mDriverLoadedState);
                    return true;
                case CMD_LOAD_DRIVER_FAILURE:
                    // Back to unloaded; a CMD_START_AP deferred here is then replayed there.
                    stateMachine.transitionTo(stateMachine.mDriverUnloadedState);
                    return true;
                case CMD_START_AP:
                    // Started once the driver is loaded.
                    stateMachine.deferMessage(message);
                    return true;
                default:
                    return false;
            }
        }
    }

    /** The driver is loaded: it scans, stops on a current delayed stop, and starts the AP. */
    static final class DriverLoadedState extends State {
        final WifiStateMachine stateMachine;

        DriverLoadedState(WifiStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case CMD_UNLOAD_DRIVER:
                    // The unloading state is reached only from here.
                    stateMachine.transitionTo(stateMachine.mDriverUnloadingState);
                    return true;
                case CMD_START_SCAN:
                    // arg1 of 1 asks for an active scan; any other value asks for a passive one.
                    if (!WifiNative.scan(message.arg1 == 1)) {
                        stateMachine.loge("Failed to scan");
                    }
                    return true;
                case CMD_DELAYED_STOP_DRIVER:
                    // A stop with an old counter is still reported as handled but does nothing.
                    if (message.arg1 != stateMachine.mDelayedStopCounter) {
                        return true;
                    }
                    if (WifiNative.stopDriver()) {
                        stateMachine.mDriverStopped = true;
                        // With the driver stopped, the scan alarm is cancelled so no scans are
                        // asked for; the screen-on path restarts both.
                        stateMachine.mAlarmManager.cancel(stateMachine.mScanIntent);
                    } else {
                        // On failure mDriverStopped stays false and the scans go on.
                        stateMachine.loge("Failed to stop driver");
                    }
                    return true;
                case CMD_START_AP:
                    // obj is the configuration that was passed to setWifiApEnabled.
                    stateMachine.startSoftApWithConfig((WifiConfiguration) message.obj);
                    return true;
                case CMD_START_AP_SUCCESS:
                    stateMachine.setWifiApState(13);
                    return true;
                case CMD_START_AP_FAILURE:
                    stateMachine.setWifiApState(14);
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Unloads the driver for the request that entered it, then goes on by the result. */
    static final class DriverUnloadingState extends State {
        final WifiStateMachine stateMachine;

        DriverUnloadingState(WifiStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public void enter() {
            // Same pattern as loading: the posted work gets the CMD_UNLOAD_DRIVER whose arg1 is
            // the state to leave.
            stateMachine.getHandler().post(new WifiStateMachine$DriverUnloadingState$1(this, stateMachine.getCurrentMessage()));
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case CMD_UNLOAD_DRIVER_SUCCESS:
                    // Cleared so that a screen on after the unload does not try to start a driver
                    // that is no longer loaded; the scan alarm ends too.
                    stateMachine.mDriverStopped = false;
                    stateMachine.mAlarmManager.cancel(stateMachine.mScanIntent);
                    stateMachine.transitionTo(stateMachine.mDriverUnloadedState);
                    return true;
                case CMD_UNLOAD_DRIVER_FAILURE:
                    // A failed unload returns to loaded and leaves the scan alarm untouched.
                    stateMachine.transitionTo(stateMachine.mDriverLoadedState);
                    return true;
                default:
                    return false;
            }
        }
    }
}
