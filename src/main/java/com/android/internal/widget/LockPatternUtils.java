package com.android.internal.widget;

import java.util.HashMap;

/**
 * Keeps each user's lock pattern and answers for the current user: whether one is set and
 * whether a drawn pattern matches it.
 */
public class LockPatternUtils {
    /** Wrong patterns in a row before the pattern screen locks out. */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;
    /** How long a lockout lasts. */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;

    private final HashMap<Integer, String> mPatterns = new HashMap<Integer, String>();
    private int mCurrentUser;

    public synchronized void setCurrentUser(int userId) {
        mCurrentUser = userId;
    }

    public synchronized int getCurrentUser() {
        return mCurrentUser;
    }

    /** Forgets what was kept for a removed user. */
    public synchronized void removeUser(int userId) {
        mPatterns.remove(userId);
    }

    /** Sets the current user's pattern, given as the digits of its cells in order. */
    public synchronized void saveLockPattern(String pattern) {
        mPatterns.put(mCurrentUser, pattern);
    }

    public synchronized boolean isLockPatternEnabled() {
        return mPatterns.containsKey(mCurrentUser);
    }

    public synchronized boolean checkPattern(String pattern) {
        return pattern.equals(mPatterns.get(mCurrentUser));
    }
}
