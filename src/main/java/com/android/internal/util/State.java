/*
 * Base of a StateMachine state: the machine calls enter on each transition into it and
 * processMessage for each queued message.
 */
package com.android.internal.util;

import android.os.Message;

/** One state of a StateMachine: entered on a transition, then handed the messages that arrive. */
public abstract class State {
    /** Called when the machine moves into this state; the triggering message is still current. */
    public void enter() {
    }

    /** Handles a message; false when this state has no use for it. */
    public abstract boolean processMessage(Message msg);

    /**
     * StateMachine uses this name when it logs an unhandled message.
     */
    public String getName() {
        return getClass().getSimpleName();
    }
}
