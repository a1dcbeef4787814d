package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.Context;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;

/**
 * The keyguard's view: it shows the lock screen or the unlock screen and follows the device's
 * news through its update monitor callback, LockPatternKeyguardView$4.
 */
public class LockPatternKeyguardView extends View {
    /** Which screen is shown. */
    enum Mode {
        LockScreen,
        UnlockScreen
    }

    final KeyguardUpdateMonitor mUpdateMonitor;
    final LockPatternUtils mLockPatternUtils;
    /** The sensor unlock over the unlock screen, if the device has one. */
    BiometricSensorUnlock mBiometricUnlock;
    boolean mPluggedIn;
    boolean mSuppressBiometricUnlock;
    Mode mMode;

    public LockPatternKeyguardView(Context context, KeyguardUpdateMonitor updateMonitor,
            LockPatternUtils lockPatternUtils) {
        super(context);
        mUpdateMonitor = updateMonitor;
        mLockPatternUtils = lockPatternUtils;
        updateScreen(getInitialMode(), false);
        mUpdateMonitor.registerCallback(new LockPatternKeyguardView$4(this));
    }

    /** A user with a pattern goes straight to the unlock screen, others to the lock screen. */
    Mode getInitialMode() {
        return mLockPatternUtils.isLockPatternEnabled() ? Mode.UnlockScreen : Mode.LockScreen;
    }

    /** Shows the screen for the mode. A screen is its mode alone, so force (anew) redoes nothing. */
    void updateScreen(Mode mode, boolean force) {
        mMode = mode;
    }
}
