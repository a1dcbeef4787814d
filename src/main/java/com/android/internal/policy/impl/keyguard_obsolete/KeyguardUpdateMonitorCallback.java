/*
 * KeyguardUpdateMonitor calls these in registration order, outside its lock, after it has stored
 * the new values. onPhoneStateChanged is package-private, so only subclasses in this package can
 * override it.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import com.android.internal.telephony.IccCardConstants;

/**
 * What KeyguardUpdateMonitor tells its registered callbacks. Each method does nothing here; a
 * callback overrides those it acts on.
 */
public class KeyguardUpdateMonitorCallback {
    /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
    protected void $$robo$init() {
    }

    public void onRefreshBatteryInfo(KeyguardUpdateMonitor.BatteryStatus status) {
    }

    public void onClockVisibilityChanged() {
    }

    /** The phone state: 0 idle, 1 ringing, 2 off hook. */
    void onPhoneStateChanged(int phoneState) {
    }

    public void onSimStateChanged(IccCardConstants.State simState) {
    }

    public void onUserSwitched(int userId) {
    }

    public void onUserRemoved(int userId) {
    }

    public void onDeviceProvisioned() {
    }
}
