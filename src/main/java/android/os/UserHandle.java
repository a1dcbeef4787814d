/*
 * Wraps a user id with value equality, so handles compare by id alone.
 */
package android.os;

/** A user of the device, by id; ALL stands for every user. */
public final class UserHandle {
    public static final int USER_ALL = -1;

    public static final UserHandle ALL = new UserHandle(USER_ALL);

    private final int mHandle;

    public UserHandle(int h) {
        mHandle = h;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserHandle && ((UserHandle) o).mHandle == mHandle;
    }

    @Override
    public int hashCode() {
        return mHandle;
    }

    /** Each user's app uids take one range of this size. */
    public static final int PER_USER_RANGE = 100000;

    /** The user that the given uid belongs to. */
    public static int getUserId(int uid) {
        // Integer division by the range size: uid 1010123 gives user 10, and any uid from 0 to
        // 99999 gives user 0.
        return uid / PER_USER_RANGE;
    }
}
