/*
 * Holds two enums of the data connection tracker: the stages of a data connection, and which way
 * traffic flows or whether it is dormant.
 */
package com.android.internal.telephony;

/** Data connection tracker constants: the connection state and the traffic activity. */
public class DctConstants {
    public enum State {
        IDLE,
        INITING,
        CONNECTING,
        SCANNING,
        CONNECTED,
        DISCONNECTING,
        FAILED
    }

    public enum Activity {
        NONE,
        DATAIN,
        DATAOUT,
        DATAINANDOUT,
        DORMANT
    }
}
