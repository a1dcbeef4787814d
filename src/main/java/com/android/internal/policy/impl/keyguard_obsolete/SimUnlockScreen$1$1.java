/*
 * Applies the SIM's answer to a PIN check to the screen, which it reaches through the check
 * thread's this$0.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

/**
 * The SIM's answer to a PIN, on the screen's thread: a right PIN unlocks the SIM, a wrong one is
 * cleared from the PIN field for another try.
 */
class SimUnlockScreen$1$1 implements Runnable {
    final SimUnlockScreen$1 this$1;
    final boolean val$success;

    SimUnlockScreen$1$1(SimUnlockScreen$1 check, boolean success) {
        this$1 = check;
        val$success = success;
    }

    @Override
    public void run() {
        // this$1 is the check thread, and its this$0 is the screen that started it.
        SimUnlockScreen screen = this$1.this$0;
        if (val$success) {
            screen.mUpdateMonitor.reportSimUnlocked();
        } else {
            screen.mPinText.setText("");
        }
    }
}
