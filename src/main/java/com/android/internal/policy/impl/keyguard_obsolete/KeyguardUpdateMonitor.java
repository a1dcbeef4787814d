package com.android.internal.policy.impl.keyguard_obsolete;

import com.android.internal.telephony.IccCardConstants;

import java.util.ArrayList;

/**
 * Keeps what the keyguard shows (provisioning, whether its clock is visible) and passes each
 * change the device reports on to the registered callbacks, in the order they registered.
 */
public class KeyguardUpdateMonitor {
    /** The battery as last reported: how it is plugged in. */
    public static class BatteryStatus {
        public static final int BATTERY_PLUGGED_AC = 1;
        public static final int BATTERY_PLUGGED_USB = 2;
        public static final int BATTERY_PLUGGED_WIRELESS = 4;

        public final int plugged;

        public BatteryStatus(int plugged) {
            this.plugged = plugged;
        }

        public boolean isPluggedIn() {
            return plugged == BATTERY_PLUGGED_AC || plugged == BATTERY_PLUGGED_USB
                    || plugged == BATTERY_PLUGGED_WIRELESS;
        }
    }

    private final ArrayList<KeyguardUpdateMonitorCallback> mCallbacks =
            new ArrayList<KeyguardUpdateMonitorCallback>();
    private boolean mDeviceProvisioned;
    private boolean mClockVisible;
    private IccCardConstants.State mSimState = IccCardConstants.State.UNKNOWN;

    public synchronized void registerCallback(KeyguardUpdateMonitorCallback callback) {
        mCallbacks.add(callback);
    }

    private synchronized ArrayList<KeyguardUpdateMonitorCallback> callbacks() {
        return new ArrayList<KeyguardUpdateMonitorCallback>(mCallbacks);
    }

    public synchronized boolean isDeviceProvisioned() {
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
    public void reportClockVisible(boolean visible) {
        synchronized (this) {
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
            mSimState = simState;
        }
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onSimStateChanged(simState);
        }
    }

    /** A SIM screen unlocked the SIM: it is ready. */
    public void reportSimUnlocked() {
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
            mDeviceProvisioned = true;
        }
        for (KeyguardUpdateMonitorCallback callback : callbacks()) {
            callback.onDeviceProvisioned();
        }
    }
}
