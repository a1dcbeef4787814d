/*
 * Holds the states a SIM card can report, from absent or locked by PIN or PUK to ready or
 * permanently disabled.
 */
package com.android.internal.telephony;

/** Constants of the SIM card (ICC). */
public class IccCardConstants {
    /** The states a SIM card reports. */
    public enum State {
        UNKNOWN,
        ABSENT,
        PIN_REQUIRED,
        PUK_REQUIRED,
        READY,
        NOT_READY,
        PERM_DISABLED
    }
}
