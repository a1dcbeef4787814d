/*
 * Offers wake locks only. Each lock counts its own acquires and releases under its monitor, so
 * nested use from several threads keeps a single count.
 */
package android.os;

/** Keeps the device awake while a wake lock is held; here only the wake locks. */
public final class PowerManager {

    private PowerManager() {
    }

    /**
     * A counted wake lock: held from the first acquire until as many releases have followed. A
     * release without a matching acquire throws.
     */
    public static final class WakeLock {
        private final String mTag;
        private int mCount;

        public WakeLock(String tag) {
            mTag = tag;
        }

        public synchronized void acquire() {
            mCount++;
        }

        public synchronized void release() {
            if (mCount == 0) {
                // The count never drops below zero; the tag names the lock in the message.
                throw new RuntimeException("WakeLock under-locked " + mTag);
            }
            mCount--;
        }

        public synchronized boolean isHeld() {
            return mCount > 0;
        }
    }
}
