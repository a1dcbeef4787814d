/*
 * Each broadcast enters through the receiver registered in the constructor, and handleBroadcast
 * turns its extras into typed values. A handle method then stores any state under the object's
 * lock and calls every callback on a copy of the list, outside that lock. Readers such as
 * getSimState and isClockVisible take the same lock, so they see a whole update. reportSimUnlocked
 * feeds the same path from an unlock screen instead of a broadcast.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.internal.telephony.IccCardConstants;

import java.util.ArrayList;

/**
 * Keeps what the keyguard shows (provisioning, whether its clock is visible) and passes each
 * change the device reports on to the registered callbacks, in the order they registered. The
 * device reports through broadcasts, which the monitor registers for with its Context.
 */
public class KeyguardUpdateMonitor {
    /** The battery's plug state changed: EXTRA_PLUGGED, one of BatteryStatus's plug types or 0. */
    static final String ACTION_BATTERY_PLUGGED = "android.os.action.BATTERY_PLUGGED";
    static final String EXTRA_PLUGGED = "android.os.extra.PLUGGED";
    /** The SIM's state changed: EXTRA_SIM_STATE, the name of an IccCardConstants.State. */
    static final String ACTION_SIM_STATE_CHANGED = "com.android.internal.telephony.action.SIM_STATE";
    static final String EXTRA_SIM_STATE = "com.android.internal.telephony.extra.SIM_STATE";
    /** The phone's state changed: EXTRA_PHONE_STATE, 0 idle, 1 ringing, 2 off hook. */
    static final String ACTION_PHONE_STATE_CHANGED = "com.android.internal.telephony.action.PHONE_STATE";
    static final String EXTRA_PHONE_STATE = "com.android.internal.telephony.extra.PHONE_STATE";
    /** Another user became the current one, or a user was removed: EXTRA_USER_HANDLE. */
    static final String ACTION_USER_SWITCHED = "android.os.action.USER_SWITCHED";
    static final String ACTION_USER_REMOVED = "android.intent.action.USER_REMOVED";
    static final String EXTRA_USER_HANDLE = "android.intent.extra.user_handle";
    /** The status bar shows or hides its clock: EXTRA_CLOCK_VISIBLE, whether the keyguard's shows. */
    static final String ACTION_CLOCK_VISIBILITY = "com.android.internal.statusbar.action.CLOCK_VISIBILITY";
    static final String EXTRA_CLOCK_VISIBLE = "com.android.internal.statusbar.extra.CLOCK_VISIBLE";
    /** The device's setup is finished. */
    static final String ACTION_DEVICE_PROVISIONED = "android.provider.action.DEVICE_PROVISIONED";

    /** The battery as last reported: how it is plugged in. */
    public static class BatteryStatus {
        public static final int BATTERY_PLUGGED_AC = 1;
        public static final int BATTERY_PLUGGED_USB = 2;
        public static final int BATTERY_PLUGGED_WIRELESS = 4;

        public final int plugged;

        public BatteryStatus(int plugged) {
            this.plugged = plugged;
        }

        /**
         * Compares the whole value, so only exactly 1, 2 or 4 counts; 0, the default when the
         * extra is absent, gives false.
         */
        public boolean isPluggedIn() {
            return plugged == BATTERY_PLUGGED_AC || plugged == BATTERY_PLUGGED_USB
                    || plugged == BATTERY_PLUGGED_WIRELESS;
        }
    }

    /**
     * Guarded by the object's lock; only registerCallback changes it and only callbacks() reads
     * it.
     */
    private final ArrayList<KeyguardUpdateMonitorCallback> mCallbacks =
            new ArrayList<KeyguardUpdateMonitorCallback>();
    private boolean mDeviceProvisioned;
    private boolean mClockVisible;
    /**
     * Stays UNKNOWN until the first SIM broadcast or reportSimUnlocked.
     */
    private IccCardConstants.State mSimState = IccCardConstants.State.UNKNOWN;

    public KeyguardUpdateMonitor(Context context) {
        // The filter and the chain in handleBroadcast name the same seven actions; an action added
        // to only one of them is either never received or ignored.
        IntentFilter filter = new IntentFilter(ACTION_BATTERY_PLUGGED);
        filter.addAction(ACTION_SIM_STATE_CHANGED);
        filter.addAction(ACTION_PHONE_STATE_CHANGED);
        filter.addAction(ACTION_USER_SWITCHED);
        filter.addAction(ACTION_USER_REMOVED);
        filter.addAction(ACTION_CLOCK_VISIBILITY);
        filter.addAction(ACTION_DEVICE_PROVISIONED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Runs on whatever thread the Context delivers broadcasts on, so the handle
                // methods and the callbacks run there too.
                handleBroadcast(intent);
            }
        }, filter);
    }

    /** Hands a broadcast of the device's news to the method that passes it on. */
    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (ACTION_BATTERY_PLUGGED.equals(action)) {
            // A missing extra reads as 0, which isPluggedIn treats as unplugged.
            handleBatteryUpdate(new BatteryStatus(intent.getIntExtra(EXTRA_PLUGGED, 0)));
        } else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
            // valueOf takes the extra as the exact name of a State constant, such as "READY".
            handleSimStateChange(IccCardConstants.State.valueOf(intent.getStringExtra(EXTRA_SIM_STATE)));
        } else if (ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // A missing extra reads as 0, the idle state.
            handlePhoneStateChanged(intent.getIntExtra(EXTRA_PHONE_STATE, 0));
        } else if (ACTION_USER_SWITCHED.equals(action)) {
            // A missing extra reads as user 0; the same holds for a removal below.
            handleUserSwitched(intent.getIntExtra(EXTRA_USER_HANDLE, 0));
        } else if (ACTION_USER_REMOVED.equals(action)) {
            handleUserRemoved(intent.getIntExtra(EXTRA_USER_HANDLE, 0));
        } else if (ACTION_CLOCK_VISIBILITY.equals(action)) {
            // A missing extra reads as false, so the keyguard's clock is taken as hidden.
            handleClockVisibilityChanged(intent.getBooleanExtra(EXTRA_CLOCK_VISIBLE, false));
        } else if (ACTION_DEVICE_PROVISIONED.equals(action)) {
            handleDeviceProvisioned();
        }
    }

    public synchronized void registerCallback(KeyguardUpdateMonitorCallback callback) {
        // Duplicates are not checked: a callback registered twice hears every event twice.
        mCallbacks.add(callback);
    }

    private synchronized ArrayList<KeyguardUpdateMonitorCallback> callbacks() {
        // Dispatching over a copy lets a callback register another without disturbing the loop,
        // and keeps the lock free while callbacks run; a callback added during dispatch first
        // hears the next event.
        return new ArrayList<KeyguardUpdateMonitorCallback>(mCallbacks);
    }

    public synchronized boolean isDeviceProvisioned() {
        // False until the provisioned broadcast arrives; nothing in the class sets it back.
        return mDeviceProvisioned;
    }

    public synchronized boolean isClockVisible() {
        return mClockVisible;
    }

    void handleBatteryUpdate(BatteryStatus status) {
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onRefreshBatteryInfo(status);
        }
    }

    /** Whether the keyguard's own clock is visible, as the status bar reports it. */
    void handleClockVisibilityChanged(boolean visible) {
        synchronized (this) {
            // The lock covers only the store, so a callback that reads isClockVisible already sees
            // the new value.
            mClockVisible = visible;
        }
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onClockVisibilityChanged();
        }
    }

    void handlePhoneStateChanged(int phoneState) {
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onPhoneStateChanged(phoneState);
        }
    }

    /** The SIM's state as the device last reported it. */
    public synchronized IccCardConstants.State getSimState() {
        return mSimState;
    }

    void handleSimStateChange(IccCardConstants.State simState) {
        synchronized (this) {
            // Stored before the callbacks run, so getSimState inside a callback returns simState;
            // LockPatternKeyguardView builds its screens from that value.
            mSimState = simState;
        }
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onSimStateChanged(simState);
        }
    }

    /** A SIM screen unlocked the SIM: it is ready. */
    public void reportSimUnlocked() {
        // Goes through the same path as a broadcast, so every callback hears READY and later
        // getSimState calls return it.
        handleSimStateChange(IccCardConstants.State.READY);
    }

    void handleUserSwitched(int userId) {
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onUserSwitched(userId);
        }
    }

    void handleUserRemoved(int userId) {
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onUserRemoved(userId);
        }
    }

    void handleDeviceProvisioned() {
        synchronized (this) {
            // Only ever set to true; each repeated broadcast notifies the callbacks again.
            mDeviceProvisioned = true;
        }
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onDeviceProvisioned();
        }
    }
}
