/*
 * An input method answers an app through this interface. finishedEvent answers one
 * dispatchKeyEvent of an IInputMethodSession, matched to it by the same seq.
 */
package com.android.internal.view;

/** Where an input method answers an app: a key event it has handled, a session it has made. */
public interface IInputMethodCallback {
    /**
     * handled tells the app whether the input method used the event.
     */
    void finishedEvent(int seq, boolean handled);

    void sessionCreated(IInputMethodSession session);

    /** The app side of the callback, which the input method calls. */
    abstract class Stub implements IInputMethodCallback {
        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }
    }
}
