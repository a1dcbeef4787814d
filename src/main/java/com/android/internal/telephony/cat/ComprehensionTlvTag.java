/*
 * Maps each comprehension TLV tag to the int it is written as, which value() returns.
 */
package com.android.internal.telephony.cat;

/** Tags of the comprehension TLV objects in proactive commands and terminal responses. */
public enum ComprehensionTlvTag {
    ITEM_ID(0x10);

    private final int mValue;

    ComprehensionTlvTag(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
