/*
 * Built with the result of the PUK check and run later on the screen's thread, it reaches the
 * screen through the enclosing check.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

/**
 * The SIM's answer to a PUK, on the screen's thread: a right PUK unlocks the SIM, a wrong one is
 * cleared from both fields for another try.
 */
class SimPukUnlockScreen$1$1 implements Runnable {
    final SimPukUnlockScreen$1 this$1;
    final boolean val$success;

    SimPukUnlockScreen$1$1(SimPukUnlockScreen$1 check, boolean success) {
        this$1 = check;
        val$success = success;
    }

    @Override
    public void run() {
        SimPukUnlockScreen screen = this$1.this$0;
        if (val$success) {
            // Sets the monitor's SIM state to READY and tells every callback, so getInitialMode no
            // longer counts the SIM as locked.
            screen.mUpdateMonitor.reportSimUnlocked();
        } else {
            screen.mPukText.setText("");
            screen.mPinText.setText("");
        }
    }
}
