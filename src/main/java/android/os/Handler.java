/*
 * Wraps a Looper's MessageQueue. Every send or post becomes a Message stamped with this handler as
 * its target and a due uptime, and the Looper later hands it back to dispatchMessage on the
 * looper's thread. Runnables travel as the message's callback. Removal and lookup match on this
 * handler as the target.
 */
package android.os;

/** Sends messages and runnables to the queue of its Looper and handles them there. */
public class Handler {
    public interface Callback {
        boolean handleMessage(Message msg);
    }

    final Looper mLooper;
    final MessageQueue mQueue;
    final Callback mCallback;

    public Handler() {
        this((Callback) null);
    }

    public Handler(Callback callback) {
        // Binds to the calling thread's Looper. mLooper is checked after the delegated constructor
        // has run, and a thread without Looper.prepare() gets the exception.
        this(Looper.myLooper(), callback);
        if (mLooper == null) {
            throw new RuntimeException("Can't create handler inside thread that has not called Looper.prepare()");
        }
    }

    /** Messages of an asynchronous handler are not held back by barriers; this queue has none. */
    public Handler(boolean async) {
        this((Callback) null);
    }

    public Handler(Looper looper) {
        this(looper, null);
    }

    public Handler(Looper looper, Callback callback) {
        mLooper = looper;
        mQueue = looper == null ? null : looper.mQueue;
        mCallback = callback;
    }

    /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
    protected void $$robo$init() {
    }

    public void handleMessage(Message msg) {
    }

    public void dispatchMessage(Message msg) {
        // Order of choice: a posted Runnable runs alone; otherwise the Callback goes first, and
        // handleMessage runs only when there is no Callback or it returns false.
        if (msg.callback != null) {
            msg.callback.run();
        } else if (mCallback == null || !mCallback.handleMessage(msg)) {
            handleMessage(msg);
        }
    }

    public final Looper getLooper() {
        return mLooper;
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(this, what);
    }

    public final Message obtainMessage(int what, Object obj) {
        return Message.obtain(this, what, obj);
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        return Message.obtain(this, what, arg1, arg2);
    }

    public final Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return Message.obtain(this, what, arg1, arg2, obj);
    }

    public final boolean post(Runnable r) {
        return postDelayed(r, 0);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        Message m = Message.obtain(this);
        m.callback = r;
        return sendMessageDelayed(m, delayMillis);
    }

    public final void removeCallbacks(Runnable r) {
        mQueue.removeCallbacks(this, r, null);
    }

    public final boolean sendMessage(Message msg) {
        return sendMessageDelayed(msg, 0);
    }

    public final boolean sendEmptyMessage(int what) {
        return sendMessage(obtainMessage(what));
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        // Negative delays are clamped to zero, so the message is due now. A delay of 250 at uptime
        // 1000 makes it due at 1250.
        return sendMessageAtTime(msg, SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        // Sets the target even on messages obtained from another handler, so this handler is the
        // one that dispatches it.
        msg.target = this;
        return mQueue.enqueueMessage(msg, uptimeMillis);
    }

    public final boolean hasMessages(int what) {
        return mQueue.hasMessages(this, what, null);
    }

    public final void removeMessages(int what) {
        mQueue.removeMessages(this, what, null);
    }
}
