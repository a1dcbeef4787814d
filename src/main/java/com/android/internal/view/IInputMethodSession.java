package com.android.internal.view;

/** An input method's session with one app: it is given the app's key events. */
public interface IInputMethodSession {
    /** Handles a key event and answers through the callback with the same sequence number. */
    void dispatchKeyEvent(int seq, int keyCode, IInputMethodCallback callback);
}
