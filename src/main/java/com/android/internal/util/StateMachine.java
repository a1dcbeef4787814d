/*
 * Runs a state machine on one Looper. sendMessage and obtainMessage target the SmHandler, whose
 * handleMessage gives each message to mCurrentState and then applies any pending transition.
 * transitionTo and deferMessage only record a request, and the handler acts on it after
 * processMessage returns. setInitialState and then start must run before the first message is
 * handled, since handleMessage calls on mCurrentState.
 */
package com.android.internal.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * A state machine whose messages are queued on a Handler and handled, in order, by the current
 * state. A transition asked for while a message is handled takes place right after it: the new
 * state is entered while that message is still the current one.
 */
public class StateMachine {
    private final String mName;
    private final SmHandler mSmHandler;
    private State mInitialState;
    private State mCurrentState;
    private State mDestState;
    private Message mCurrentMessage;
    private final ArrayList<Message> mDeferredMessages = new ArrayList<Message>();

    /** Hands the messages of the machine's queue to the current state. */
    private static final class SmHandler extends Handler {
        private final StateMachine mSm;

        SmHandler(Looper looper, StateMachine sm) {
            super(looper);
            mSm = sm;
        }

        @Override
        public void handleMessage(Message msg) {
            mSm.mCurrentMessage = msg;
            // A false answer is only logged; the message goes nowhere else.
            if (!mSm.mCurrentState.processMessage(msg)) {
                mSm.loge(mSm.mCurrentState.getName() + " did not handle " + msg);
            }
            // This is a loop because an enter may itself call transitionTo; each pass enters one
            // state. Deferred messages are resent after every entry and go to the back of the
            // queue, in the order they were deferred.
            while (mSm.mDestState != null) {
                State dest = mSm.mDestState;
                // Cleared before enter, so that a transitionTo made inside enter is picked up by
                // the next pass.
                mSm.mDestState = null;
                mSm.mCurrentState = dest;
                dest.enter();
                for (Message deferred : mSm.mDeferredMessages) {
                    mSm.sendMessage(deferred);
                }
                // Cleared after resending, so each deferred message is queued only once.
                mSm.mDeferredMessages.clear();
            }
        }
    }

    protected StateMachine(String name, Looper looper) {
        mName = name;
        mSmHandler = new SmHandler(looper, this);
    }

    protected final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /** Enters the initial state; messages are handled from then on. */
    public void start() {
        // A transitionTo called during this enter is not applied here; it waits until the first
        // message has been handled.
        mCurrentState = mInitialState;
        mCurrentState.enter();
    }

    /** Moves to destState once the message being handled is done. */
    protected final void transitionTo(State destState) {
        mDestState = destState;
    }

    /** Keeps a message until the next state is entered, then queues it again for that state. */
    protected final void deferMessage(Message msg) {
        mDeferredMessages.add(msg);
    }

    /** The message being handled, or the one whose transition entered the current state. */
    protected final Message getCurrentMessage() {
        return mCurrentMessage;
    }

    public final Handler getHandler() {
        return mSmHandler;
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        return Message.obtain(mSmHandler, what, arg1, arg2);
    }

    public final Message obtainMessage(int what, Object obj) {
        return mSmHandler.obtainMessage(what, obj);
    }

    public final void sendMessage(int what) {
        mSmHandler.sendMessage(Message.obtain(mSmHandler, what));
    }

    public final void sendMessage(Message msg) {
        mSmHandler.sendMessage(msg);
    }

    public void loge(String s) {
        Log.e(mName, s);
    }
}
