package com.android.internal.telephony;

/**
 * A stand-in for the SIM card. It holds a PIN and a PUK and checks what it is given against them;
 * the right PUK comes with a new PIN, which it keeps.
 */
public class SimCard {
    private final String mPuk;
    private String mPin;

    public SimCard(String pin, String puk) {
        mPin = pin;
        mPuk = puk;
    }

    /** Whether the PIN is the one held. */
    public synchronized boolean supplyPin(String pin) {
        return mPin.equals(pin);
    }

    /** Whether the PUK is the one held; if so the new PIN replaces the old. */
    public synchronized boolean supplyPuk(String puk, String newPin) {
        if (!mPuk.equals(puk)) {
            return false;
        }
        mPin = newPin;
        return true;
    }
}
