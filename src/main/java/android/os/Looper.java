/*
 * Keeps one Looper per thread in a ThreadLocal, each owning its own MessageQueue. Handlers built
 * on that thread send into that queue, and loop() drains it on the same thread.
 */
package android.os;

/**
 * Runs the message loop of a thread. loop() hands each due message to its target handler until
 * quit() is called; quit() ends that run only, so a later loop() goes on with the same queue.
 */
public final class Looper {
    private static final ThreadLocal<Looper> sThreadLocal = new ThreadLocal<Looper>();

    final MessageQueue mQueue = new MessageQueue();

    private Looper() {
    }

    public static void prepare() {
        if (sThreadLocal.get() != null) {
            throw new RuntimeException("Only one Looper may be created per thread");
        }
        sThreadLocal.set(new Looper());
    }

    public static Looper myLooper() {
        return sThreadLocal.get();
    }

    public static void loop() {
        Looper me = myLooper();
        if (me == null) {
            throw new RuntimeException("No Looper; Looper.prepare() wasn't called on this thread.");
        }
        // Blocks in next() while nothing is due; a null from quit() or from an interrupt ends the
        // loop.
        for (Message msg = me.mQueue.next(); msg != null; msg = me.mQueue.next()) {
            msg.target.dispatchMessage(msg);
        }
    }

    /**
     * Can be called from any thread; the queue wakes the waiting loop.
     */
    public void quit() {
        mQueue.quit();
    }

    public MessageQueue getQueue() {
        return mQueue;
    }
}
