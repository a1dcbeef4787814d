/*
 * The pattern view reports each drawn pattern to onPatternDetected, which either passes success to
 * the callback or marks the pattern wrong and counts the failure. That count decides between a
 * delayed clear and a lockout. The footer starts in Normal mode, with the button gone.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;

/**
 * The unlock screen where the user draws a pattern. A wrong pattern stays shown for a moment and
 * is then cleared (PatternUnlockScreen$1); too many in a row lock the screen out for a while,
 * counted down by PatternUnlockScreen$3. The forgot-pattern button (PatternUnlockScreen$2) shows
 * when a fallback is enabled.
 */
public class PatternUnlockScreen extends View {
    /** What the footer offers. */
    enum FooterMode {
        Normal,
        ForgotLockPattern
    }

    /** How long a wrong pattern stays shown. */
    static final long PATTERN_CLEAR_TIMEOUT_MS = 2000L;

    final LockPatternUtils mLockPatternUtils;
    final KeyguardScreenCallback mCallback;
    final LockPatternView mLockPatternView;
    final KeyguardStatusViewManager mKeyguardStatusViewManager;
    final View mForgotPatternButton;
    /**
     * A single instance, so each post reuses the same runnable.
     */
    private final Runnable mCancelPatternRunnable = new PatternUnlockScreen$1(this);
    int mFailedPatternAttemptsSinceLastTimeout;
    boolean mEnableFallback;

    public PatternUnlockScreen(Context context, LockPatternUtils lockPatternUtils, KeyguardScreenCallback callback) {
        super(context);
        mLockPatternUtils = lockPatternUtils;
        mCallback = callback;
        mLockPatternView = new LockPatternView(context);
        // The listener passes each pattern straight to onPatternDetected.
        mLockPatternView.setOnPatternListener(this::onPatternDetected);
        mKeyguardStatusViewManager = new KeyguardStatusViewManager(context);
        mForgotPatternButton = new View(context);
        mForgotPatternButton.setOnClickListener(new PatternUnlockScreen$2(this));
        updateFooter(FooterMode.Normal);
    }

    void updateFooter(FooterMode mode) {
        mForgotPatternButton.setVisibility(mode == FooterMode.ForgotLockPattern ? View.VISIBLE : View.GONE);
    }

    /** The pattern view reports the pattern the user drew, as the digits of its cells. */
    void onPatternDetected(String pattern) {
        // A right pattern returns at once, without the wrong mode or a count.
        if (mLockPatternUtils.checkPattern(pattern)) {
            mCallback.keyguardDone(true);
            return;
        }
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mFailedPatternAttemptsSinceLastTimeout++;
        // Example: with a limit of n, wrong patterns 1 to n-1 are each cleared 2000 ms later, and
        // the nth locks the screen out for getFailedAttemptTimeout milliseconds instead of
        // clearing.
        if (mFailedPatternAttemptsSinceLastTimeout >= LockPatternUtils.FAILED_ATTEMPTS_BEFORE_TIMEOUT) {
            handleAttemptLockout(SystemClock.elapsedRealtime() + mLockPatternUtils.getFailedAttemptTimeout());
        } else {
            // Posted on the pattern view, so the clear runs on that view's thread.
            mLockPatternView.postDelayed(mCancelPatternRunnable, PATTERN_CLEAR_TIMEOUT_MS);
        }
    }

    /** Takes no pattern until the deadline, counting the seconds down on the status line. */
    void handleAttemptLockout(long elapsedRealtimeDeadline) {
        mLockPatternView.clearPattern();
        mLockPatternView.setEnabled(false);
        // The deadline becomes a duration again for the countdown; example: a 30000 ms timeout set
        // just now gives about 30000, counted down in 1000 ms ticks.
        long millisInFuture = elapsedRealtimeDeadline - SystemClock.elapsedRealtime();
        new PatternUnlockScreen$3(this, millisInFuture, 1000L).start();
    }
}
