/*
 * Tracks which view input is served to and forwards key events to the input method's session,
 * matching each answer to its caller by sequence number. focusIn records the new view and posts to
 * the handler on the given looper, and startInputInner then promotes that view to the served one.
 * onInputStarted must supply the session before dispatchKeyEvent is called. dispatchKeyEvent
 * stores the caller's callback under a fresh number, and finishedEvent removes and calls it.
 */
package android.view.inputmethod;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.IInputMethodCallback;
import com.android.internal.view.IInputMethodSession;

import java.util.HashMap;

/**
 * Joins an app's views to the input method: starts input for the view that takes focus and sends
 * key events to the input method's session, which answers through the manager's callback.
 */
public final class InputMethodManager {
    /** Told the input method's answer to a key event sent with dispatchKeyEvent. */
    public interface FinishedEventCallback {
        void finishedEvent(int seq, boolean handled);
    }

    final Handler mH;
    /** Handed to the input method with every key event. */
    final IInputMethodCallback mInputMethodCallback = new InputMethodManager$2(this);
    /** The input method's session with this app, once the system has made it. */
    IInputMethodSession mCurMethod;
    /** The view that input was started for, and the one that took focus since. */
    View mServedView;
    View mNextServedView;
    private final HashMap<Integer, FinishedEventCallback> mPendingEvents =
            new HashMap<Integer, FinishedEventCallback>();
    private int mNextSeq;

    public InputMethodManager(Looper looper) {
        mH = new Handler(looper);
    }

    /** A view took focus: input is started for it on the manager's thread. */
    public void focusIn(View view) {
        mNextServedView = view;
        mH.post(new InputMethodManager$3(this));
    }

    /**
     * Starts input for the view that took focus. The window token and flags name the window that
     * gains focus, when that is the cause; there is one window here. Returns whether input started.
     */
    boolean startInputInner(IBinder windowGainingFocus, int controlFlags, int softInputMode, int windowFlags) {
        // With no focused view yet there is nothing to serve, and the served view stays as it was.
        if (mNextServedView == null) {
            return false;
        }
        mServedView = mNextServedView;
        return true;
    }

    /** The system started input for the served view and hands over the input method's session. */
    public void onInputStarted(IInputMethodSession session) {
        mCurMethod = session;
    }

    /** Sends a key event to the input method; the callback hears whether it was handled. */
    public void dispatchKeyEvent(int keyCode, FinishedEventCallback callback) {
        // The first event gets 0 and the next gets 1. After Integer.MAX_VALUE the counter wraps to
        // negative numbers, and keys stay distinct while fewer than 2^32 events are pending.
        int seq = mNextSeq++;
        // Stored before sending, so an answer that arrives during the call still finds its
        // callback.
        mPendingEvents.put(seq, callback);
        mCurMethod.dispatchKeyEvent(seq, keyCode, mInputMethodCallback);
    }

    /** The input method's answer to the key event with this sequence number. */
    void finishedEvent(int seq, boolean handled) {
        // Removing makes each callback run at most once; an unknown or repeated number finds null
        // and is ignored.
        FinishedEventCallback callback = mPendingEvents.remove(seq);
        if (callback != null) {
            callback.finishedEvent(seq, handled);
        }
    }
}
