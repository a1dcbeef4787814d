/*
 * Holds pending messages in a singly linked list sorted by due uptime, guarded by this object's
 * monitor. Handler enqueues and removes messages, Looper calls next() on its own thread, and
 * wait/notifyAll link the two. When nothing is due, next() runs the idle handlers before it sleeps
 * until the head is due or the queue changes.
 */
package android.os;

import java.util.ArrayList;

/**
 * The messages of one Looper, kept in the order of their due time; messages due at the same time
 * keep the order they were sent in. Other threads may enqueue while the looper waits.
 */
public final class MessageQueue {
    /** Called when the queue has no message due now; returning false removes the handler. */
    public interface IdleHandler {
        boolean queueIdle();
    }

    private final ArrayList<IdleHandler> mIdleHandlers = new ArrayList<IdleHandler>();
    private Message mMessages;
    private boolean mQuitting;

    MessageQueue() {
    }

    public synchronized void addIdleHandler(IdleHandler handler) {
        mIdleHandlers.add(handler);
    }

    public synchronized void removeIdleHandler(IdleHandler handler) {
        mIdleHandlers.remove(handler);
    }

    synchronized boolean enqueueMessage(Message msg, long when) {
        msg.when = when;
        Message prev = null;
        Message p = mMessages;
        // Walks past every message due at or before when, so equal times keep sending order: with
        // queued times 10, 20 and 20, a new 20 goes after both twenties.
        while (p != null && p.when <= when) {
            prev = p;
            p = p.next;
        }
        msg.next = p;
        if (prev == null) {
            mMessages = msg;
        } else {
            prev.next = msg;
        }
        notifyAll();
        return true;
    }

    /** The next due message, waiting for it; null once quit() was called, which is then undone. */
    Message next() {
        while (true) {
            ArrayList<IdleHandler> idlers;
            synchronized (this) {
                if (mQuitting) {
                    mQuitting = false;
                    return null;
                }
                long now = SystemClock.uptimeMillis();
                Message msg = mMessages;
                if (msg != null && msg.when <= now) {
                    mMessages = msg.next;
                    msg.next = null;
                    return msg;
                }
                // Idle handlers run after the lock is released, on a copy, so other threads can
                // enqueue and handlers can be added or removed while they run.
                idlers = new ArrayList<IdleHandler>(mIdleHandlers);
            }
            for (IdleHandler idler : idlers) {
                if (!idler.queueIdle()) {
                    removeIdleHandler(idler);
                }
            }
            synchronized (this) {
                if (mQuitting) {
                    // A quit during the idle handlers is taken up at the top of the loop, which
                    // then returns null.
                    continue;
                }
                Message msg = mMessages;
                long wait = msg == null ? 0 : msg.when - SystemClock.uptimeMillis();
                // A head that became due during the idle handlers loops straight back instead of
                // waiting. wait(0) on an empty queue sleeps until some notifyAll.
                if (msg == null || wait > 0) {
                    try {
                        wait(msg == null ? 0 : wait);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set and returns null, which ends Looper.loop().
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
    }

    synchronized void quit() {
        mQuitting = true;
        notifyAll();
    }

    synchronized boolean hasMessages(Handler h, int what, Object object) {
        for (Message p = mMessages; p != null; p = p.next) {
            if (p.target == h && p.callback == null && p.what == what && (object == null || p.obj == object)) {
                return true;
            }
        }
        return false;
    }

    synchronized void removeMessages(Handler h, int what, Object object) {
        removeMatching(h, what, null, object);
    }

    synchronized void removeCallbacks(Handler h, Runnable r, Object object) {
        removeMatching(h, 0, r, object);
    }

    private void removeMatching(Handler h, int what, Runnable r, Object object) {
        Message prev = null;
        for (Message p = mMessages; p != null; p = p.next) {
            // A null runnable matches plain messages with that what; a runnable matches the
            // messages posting it, whatever their what. A null object matches any obj.
            boolean match = p.target == h && (object == null || p.obj == object)
                    && (r == null ? p.callback == null && p.what == what : p.callback == r);
            if (match) {
                if (prev == null) {
                    mMessages = p.next;
                } else {
                    prev.next = p.next;
                }
            } else {
                // prev advances only past kept messages, so runs of removed messages are unlinked
                // correctly.
                prev = p;
            }
        }
    }
}
