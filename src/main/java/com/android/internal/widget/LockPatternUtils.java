/*
 * Keeps each user's pattern and sensor-unlock choice in maps keyed by user id. Every read and
 * write goes to whichever user setCurrentUser set last, so callers must switch users first. All
 * methods synchronize on the instance, so a user switch and a check never interleave.
 */
package com.android.internal.widget;

import java.util.HashMap;

/**
 * Keeps each user's lock pattern and whether the user chose the sensor unlock, and answers for
 * the current user: whether a pattern is set and whether a drawn pattern matches it. It also keeps
 * how long the pattern screen locks out after too many wrong patterns, as the device is set.
 */
public class LockPatternUtils {
    /** Wrong patterns in a row before the pattern screen locks out. */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    private final HashMap<Integer, String> mPatterns = new HashMap<Integer, String>();
    private final HashMap<Integer, Boolean> mBiometricUnlockChosen = new HashMap<Integer, Boolean>();
    private int mCurrentUser;
    /**
     * The lockout defaults to 30 seconds, and one value is shared by all users.
     */
    private long mFailedAttemptTimeoutMs = 30000L;

    public synchronized void setCurrentUser(int userId) {
        mCurrentUser = userId;
    }

    public synchronized int getCurrentUser() {
        return mCurrentUser;
    }

    /** Forgets what was kept for a removed user. */
    public synchronized void removeUser(int userId) {
        // This does not change mCurrentUser. If the removed user is the current one, later calls
        // see no pattern and no sensor choice.
        mPatterns.remove(userId);
        mBiometricUnlockChosen.remove(userId);
    }

    /** Sets the current user's pattern, given as the digits of its cells in order. */
    public synchronized void saveLockPattern(String pattern) {
        mPatterns.put(mCurrentUser, pattern);
    }

    public synchronized boolean isLockPatternEnabled() {
        return mPatterns.containsKey(mCurrentUser);
    }

    public synchronized boolean checkPattern(String pattern) {
        // If no pattern is saved, get returns null and equals answers false, so every drawn
        // pattern fails.
        return pattern.equals(mPatterns.get(mCurrentUser));
    }

    /** Records whether the current user chose to unlock with the sensor over the pattern screen. */
    public synchronized void setBiometricUnlockEnabled(boolean enabled) {
        mBiometricUnlockChosen.put(mCurrentUser, enabled);
    }

    public synchronized boolean isBiometricUnlockEnabled() {
        // TRUE.equals also covers a user who never made a choice: the null it gets back gives
        // false.
        return Boolean.TRUE.equals(mBiometricUnlockChosen.get(mCurrentUser));
    }

    /** Sets how long a lockout lasts. */
    public synchronized void setFailedAttemptTimeout(long timeoutMs) {
        mFailedAttemptTimeoutMs = timeoutMs;
    }

    public synchronized long getFailedAttemptTimeout() {
        return mFailedAttemptTimeoutMs;
    }
}
