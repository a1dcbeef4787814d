/*
 * Lets the user unlock a PUK-locked SIM. The OK button's listener calls checkPuk, which reads both
 * fields on the screen's thread and starts a SimPukUnlockScreen$1 with the two strings. That
 * thread's run hands them to mSim.supplyPuk and passes the boolean answer to
 * onSimLockChangedResponse while still off the screen's thread. The subclass therefore has to get
 * back to the screen before it touches any view.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.SimCard;

/**
 * The screen where the user enters the SIM's PUK and a new PIN. The SIM checks them on a thread
 * of its own (SimPukUnlockScreen$1), and the answer comes back to the screen's thread through
 * the PIN field (SimPukUnlockScreen$1$1).
 */
public class SimPukUnlockScreen extends View {
    final KeyguardUpdateMonitor mUpdateMonitor;
    final SimCard mSim;
    final EditText mPukText;
    final EditText mPinText;
    /** The button the user confirms the PUK and new PIN with. */
    final View mOkButton;

    public SimPukUnlockScreen(Context context, KeyguardUpdateMonitor updateMonitor, SimCard sim) {
        super(context);
        mUpdateMonitor = updateMonitor;
        mSim = sim;
        mPukText = new EditText(context);
        mPinText = new EditText(context);
        mOkButton = new View(context);
        mOkButton.setOnClickListener(v -> checkPuk());
    }

    /** The user confirms the PUK and new PIN entered: the SIM checks them. */
    void checkPuk() {
        // Both texts are read here, before start, so the check thread never reads the fields;
        // every click starts a new thread.
        new SimPukUnlockScreen$1(this, mPukText.getText().toString(), mPinText.getText().toString()).start();
    }

    /** Hands a PUK and a new PIN to the SIM on its own thread and reports the SIM's answer. */
    abstract class CheckSimPuk extends Thread {
        /**
         * The screen, as the subclass that answers for it keeps it. Declared here: javac refuses
         * a field of this name in a class whose superclass is inner.
         */
        SimPukUnlockScreen this$0;

        private final String mPuk;
        private final String mPin;

        protected CheckSimPuk(String puk, String pin) {
            mPuk = puk;
            mPin = pin;
        }

        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }

        abstract void onSimLockChangedResponse(boolean success);

        @Override
        public void run() {
            // The SIM call is made on this thread, not the screen's.
            onSimLockChangedResponse(mSim.supplyPuk(mPuk, mPin));
        }
    }
}
