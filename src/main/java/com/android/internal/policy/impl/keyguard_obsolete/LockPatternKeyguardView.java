/*
 * The mediator builds it and calls updateScreen on a reset or a verify. Each call drops the old
 * sensor unlock, and then createUnlockScreen picks the PUK, PIN or pattern screen from the
 * monitor's SIM state and the pattern settings. The pattern screen gets this view as its callback,
 * so a right pattern reaches keyguardDone here and goes on to the mediator. forgotPattern decides
 * whether the sensor unlock may run.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.accounts.AccountAndUser;
import android.accounts.AccountManagerService;
import android.content.Context;
import android.view.View;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.SimCard;
import com.android.internal.widget.LockPatternUtils;

/**
 * The keyguard's view: it shows the lock screen or the unlock screen and follows the device's
 * news through its update monitor callback, LockPatternKeyguardView$4. It is the callback of its
 * unlock screens and hands their keyguardDone to the mediator that built it.
 */
public class LockPatternKeyguardView extends View implements KeyguardScreenCallback {
    /** Which screen is shown. */
    enum Mode {
        LockScreen,
        UnlockScreen
    }

    final KeyguardViewMediator mKeyguardViewMediator;
    final KeyguardUpdateMonitor mUpdateMonitor;
    final LockPatternUtils mLockPatternUtils;
    /** The sensor unlock over the pattern screen, while the user has chosen it. */
    BiometricSensorUnlock mBiometricUnlock;
    boolean mPluggedIn;
    /**
     * Set while the user is in the forgotten-pattern fallback; createUnlockScreen then builds the
     * sensor unlock without starting it.
     */
    boolean mSuppressBiometricUnlock;
    Mode mMode;
    /** The unlock screen shown in the unlock mode; none in the lock mode. */
    View mUnlockScreen;

    public LockPatternKeyguardView(Context context, KeyguardViewMediator keyguardViewMediator,
            KeyguardUpdateMonitor updateMonitor, LockPatternUtils lockPatternUtils) {
        super(context);
        mKeyguardViewMediator = keyguardViewMediator;
        mUpdateMonitor = updateMonitor;
        mLockPatternUtils = lockPatternUtils;
        // The first screen is built from the monitor's SIM state at this moment, before the
        // callback is registered.
        updateScreen(getInitialMode(), false);
        mUpdateMonitor.registerCallback(new LockPatternKeyguardView$4(this));
    }

    /** A locked SIM or a user with a pattern goes straight to the unlock screen, else the lock screen. */
    Mode getInitialMode() {
        IccCardConstants.State simState = mUpdateMonitor.getSimState();
        boolean simLocked = simState == IccCardConstants.State.PIN_REQUIRED
                || simState == IccCardConstants.State.PUK_REQUIRED;
        // The ternary binds looser than ||, so either condition chooses the unlock screen;
        // example: a SIM in PIN_REQUIRED with no pattern still gives UnlockScreen.
        return simLocked || mLockPatternUtils.isLockPatternEnabled() ? Mode.UnlockScreen : Mode.LockScreen;
    }

    /**
     * Shows the screen for the mode, built for the SIM and the user as they are now. Each call
     * builds it anew, stopping and hiding the sensor unlock of the screen it replaces: only the
     * first call, when there is none yet, comes without force.
     */
    void updateScreen(Mode mode, boolean force) {
        mMode = mode;
        // Stopping and dropping the old sensor unlock first keeps at most one live, since
        // createUnlockScreen may make a new one.
        if (mBiometricUnlock != null) {
            mBiometricUnlock.stop();
            mBiometricUnlock.hide();
            mBiometricUnlock = null;
        }
        mUnlockScreen = mode == Mode.UnlockScreen ? createUnlockScreen() : null;
    }

    /**
     * The SIM's PUK screen or PIN screen while the SIM wants one, else the pattern screen for a
     * user with a pattern, with the sensor unlock over it if the user chose it; else none.
     */
    private View createUnlockScreen() {
        IccCardConstants.State simState = mUpdateMonitor.getSimState();
        SimCard sim = (SimCard) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // PUK is checked before PIN, and a SIM in either state gets its SIM screen, with no sensor
        // unlock, even when the user has a pattern.
        if (simState == IccCardConstants.State.PUK_REQUIRED) {
            return new SimPukUnlockScreen(getContext(), mUpdateMonitor, sim);
        }
        if (simState == IccCardConstants.State.PIN_REQUIRED) {
            return new SimUnlockScreen(getContext(), mUpdateMonitor, sim);
        }
        if (!mLockPatternUtils.isLockPatternEnabled()) {
            // Example: a READY SIM and no pattern give null, so the unlock mode shows no screen.
            return null;
        }
        PatternUnlockScreen screen = new PatternUnlockScreen(getContext(), mLockPatternUtils, this);
        // The fallback depends on whether the current user has an account when the screen is
        // built.
        screen.mEnableFallback = hasAccount();
        if (mLockPatternUtils.isBiometricUnlockEnabled()) {
            mBiometricUnlock = new SensorUnlockStandIn();
            if (!mSuppressBiometricUnlock) {
                mBiometricUnlock.start();
            }
        }
        return screen;
    }

    /** Whether the current user has an account on the device to fall back on. */
    private boolean hasAccount() {
        AccountManagerService accounts =
                (AccountManagerService) getContext().getSystemService(Context.ACCOUNT_SERVICE);
        int userId = mLockPatternUtils.getCurrentUser();
        // Returns on the first running account whose userId matches; with no accounts the answer
        // is false.
        for (AccountAndUser account : accounts.getRunningAccounts()) {
            if (account.userId == userId) {
                return true;
            }
        }
        return false;
    }

    /** An unlock screen is done: the keyguard goes, and the screen stays on for the user at it. */
    @Override
    public void keyguardDone(boolean authenticated) {
        // The call goes through the mediator's handler, so the keyguard hides later on that
        // thread, not during this call.
        mKeyguardViewMediator.keyguardDone(true);
    }

    /**
     * The user turns from the pattern to the account fallback, or back to the pattern. The sensor
     * unlock over the pattern screen makes way while the pattern is forgotten: it stops, hides and
     * is not started again until the user is back.
     */
    @Override
    public void forgotPattern(boolean isForgotten) {
        // Clearing the flag starts nothing; only the next screen built by updateScreen starts a
        // sensor unlock.
        mSuppressBiometricUnlock = isForgotten;
        if (isForgotten && mBiometricUnlock != null) {
            mBiometricUnlock.stop();
            mBiometricUnlock.hide();
        }
    }
}
