/*
 * Lets the user unlock a PIN-locked SIM. The OK button's listener calls checkPin, which reads the
 * field on the screen's thread and starts a SimUnlockScreen$1 with the string. Its run hands the
 * PIN to mSim.supplyPin and passes the answer to onSimLockChangedResponse on the check thread, and
 * SimUnlockScreen$1$1 then applies that answer to the screen.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.SimCard;

/**
 * The screen where the user enters the SIM's PIN. The SIM checks it on a thread of its own
 * (SimUnlockScreen$1), and the answer comes back to the screen's thread through the PIN field
 * (SimUnlockScreen$1$1).
 */
public class SimUnlockScreen extends View {
    final KeyguardUpdateMonitor mUpdateMonitor;
    final SimCard mSim;
    final EditText mPinText;
    /** The button the user confirms the PIN with. */
    final View mOkButton;

    public SimUnlockScreen(Context context, KeyguardUpdateMonitor updateMonitor, SimCard sim) {
        super(context);
        mUpdateMonitor = updateMonitor;
        mSim = sim;
        mPinText = new EditText(context);
        mOkButton = new View(context);
        mOkButton.setOnClickListener(v -> checkPin());
    }

    /** The user confirms the PIN entered: the SIM checks it. */
    void checkPin() {
        // The PIN is read here on the screen's thread, so the check thread works only on the
        // string and never on the field.
        new SimUnlockScreen$1(this, mPinText.getText().toString()).start();
    }

    /** Hands a PIN to the SIM on its own thread and reports the SIM's answer. */
    abstract class CheckSimPin extends Thread {
        /**
         * The screen, as the subclass that answers for it keeps it. Declared here: javac refuses
         * a field of this name in a class whose superclass is inner.
         */
        SimUnlockScreen this$0;

        private final String mPin;

        protected CheckSimPin(String pin) {
            mPin = pin;
        }

        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }

        abstract void onSimLockChangedResponse(boolean success);

        @Override
        public void run() {
            // The SIM call runs on this thread, so the screen's thread never waits on it.
            onSimLockChangedResponse(mSim.supplyPin(mPin));
        }
    }
}
