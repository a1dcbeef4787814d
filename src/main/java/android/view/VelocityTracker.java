/*
 * Records a pointer's positions with their times and lends trackers from a shared pool of at most
 * two. obtain pops the head of a singly linked list under the class lock, or asks the pool manager
 * for a new tracker when the list is empty. recycle pushes the tracker back, or lets it go when
 * the pool is full. The manager hears each acquire and release outside the lock.
 */
package android.view;

import android.util.PoolableManager;

import java.util.ArrayList;

/**
 * Keeps the movements of a pointer. Trackers come from a small pool: obtain takes one, recycle
 * gives it back.
 */
public final class VelocityTracker {
    private static final int POOL_LIMIT = 2;
    private static final PoolableManager<VelocityTracker> sPoolManager = new VelocityTracker$1();
    /** Head of the list of pooled trackers, linked through mNext. */
    private static VelocityTracker sPool;
    private static int sPoolSize;

    /**
     * Links a pooled tracker to the next one; obtain nulls it, so a lent tracker points at
     * nothing.
     */
    private VelocityTracker mNext;
    /** Movements as {time, x, y}, oldest first. */
    final ArrayList<float[]> mMovements = new ArrayList<float[]>();

    /** Makes a tracker ahead of next in a pool list; nothing here uses the strategy. */
    VelocityTracker(String strategy, VelocityTracker next) {
        mNext = next;
    }

    public static VelocityTracker obtain() {
        VelocityTracker tracker;
        synchronized (VelocityTracker.class) {
            if (sPool == null) {
                tracker = sPoolManager.newInstance();
            } else {
                tracker = sPool;
                sPool = tracker.mNext;
                tracker.mNext = null;
                sPoolSize--;
            }
        }
        sPoolManager.onAcquired(tracker);
        return tracker;
    }

    /** Gives the tracker back to the pool, which keeps it while it is not full. */
    public void recycle() {
        sPoolManager.onReleased(this);
        synchronized (VelocityTracker.class) {
            // With POOL_LIMIT 2, recycling a third tracker while two wait finds sPoolSize at 2, so
            // that tracker is not kept.
            if (sPoolSize < POOL_LIMIT) {
                mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /** Forgets every movement. */
    public void clear() {
        mMovements.clear();
    }

    public void addMovement(long eventTimeMillis, float x, float y) {
        mMovements.add(new float[] {eventTimeMillis, x, y});
    }
}
