package com.android.internal.telephony;

/**
 * A stand-in for the SIM card. It holds a PIN and a PUK and checks what it is given against them:
 * after three wrong PINs it takes no PIN until the right PUK comes with a new PIN, which it keeps.
 */
public class SimCard {
    private static final int PIN_ATTEMPTS = 3;

    private final String mPuk;
    private String mPin;
    private int mPinAttemptsLeft = PIN_ATTEMPTS;

    public SimCard(String pin, String puk) {
        mPin = pin;
        mPuk = puk;
    }

    /** Whether the PIN is the one held; a wrong one uses up an attempt. */
    public synchronized boolean supplyPin(String pin) {
        if (mPinAttemptsLeft == 0) {
            return false;
        }
        if (!mPin.equals(pin)) {
            mPinAttemptsLeft--;
            return false;
        }
        mPinAttemptsLeft = PIN_ATTEMPTS;
        return true;
    }

    /** Whether the PUK is the one held; if so the new PIN replaces the old and the attempts reset. */
    public synchronized boolean supplyPuk(String puk, String newPin) {
        if (!mPuk.equals(puk)) {
            return false;
        }
        mPin = newPin;
        mPinAttemptsLeft = PIN_ATTEMPTS;
        return true;
    }
}
