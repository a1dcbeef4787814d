package android.view;

import android.util.PoolableManager;

import java.util.ArrayList;

/**
 * Tracks the movements of a pointer and works out its velocity. Trackers come from a small pool:
 * obtain takes one, recycle gives it back.
 */
public final class VelocityTracker {
    private static final int POOL_LIMIT = 2;
    private static final PoolableManager<VelocityTracker> sPoolManager = new VelocityTracker$1();
    /** Head of the list of pooled trackers, linked through mNext. */
    private static VelocityTracker sPool;
    private static int sPoolSize;

    private VelocityTracker mNext;
    /** Movements as {time, x, y}, oldest first. */
    private final ArrayList<float[]> mMovements = new ArrayList<float[]>();
    private float mXVelocity;
    private float mYVelocity;

    /**
     * Makes a tracker ahead of next in a pool list. The strategy names how velocity is worked out;
     * null picks the default, the one strategy here: from the first to the last movement.
     */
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
            if (sPoolSize < POOL_LIMIT) {
                mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /** Forgets every movement and velocity. */
    public void clear() {
        mMovements.clear();
        mXVelocity = 0;
        mYVelocity = 0;
    }

    public void addMovement(long eventTimeMillis, float x, float y) {
        mMovements.add(new float[] {eventTimeMillis, x, y});
    }

    /** Works out the velocity in pixels per units milliseconds from the first to the last movement. */
    public void computeCurrentVelocity(int units) {
        if (mMovements.size() < 2) {
            mXVelocity = 0;
            mYVelocity = 0;
            return;
        }
        float[] first = mMovements.get(0);
        float[] last = mMovements.get(mMovements.size() - 1);
        float duration = last[0] - first[0];
        mXVelocity = duration == 0 ? 0 : (last[1] - first[1]) * units / duration;
        mYVelocity = duration == 0 ? 0 : (last[2] - first[2]) * units / duration;
    }

    public float getXVelocity() {
        return mXVelocity;
    }

}
