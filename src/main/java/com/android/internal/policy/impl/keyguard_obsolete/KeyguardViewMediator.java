/*
 * Most public calls only post a code with its arguments to mHandler, and the handle methods do the
 * work later, one at a time, on the handler's thread. Fields such as mShowing, mHidden and the
 * delayed sequence are shared between the calling threads and that thread, and the mediator's own
 * lock guards them; adjustStatusBarLocked and doKeyguardLocked are called with the lock held. A
 * screen-off schedules an alarm that comes back as TIMEOUT. A screen-on hands in a ShowListener,
 * which is told at once or after KEYGUARD_DONE_DRAWING.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;

import com.android.internal.widget.LockPatternUtils;

/**
 * Decides when the keyguard shows and hides. Requests become messages to its handler,
 * KeyguardViewMediator$3, and are carried out in order on the thread that built the mediator;
 * the device's news reaches it through its update monitor callback, KeyguardViewMediator$1, and
 * the delayed-keyguard broadcast through KeyguardViewMediator$2.
 */
public class KeyguardViewMediator {
    private static final String TAG = "KeyguardViewMediator";
    static final String DELAYED_KEYGUARD_ACTION =
            "com.android.internal.policy.impl.PhoneWindowManager.DELAYED_KEYGUARD";
    static final String USER_PRESENT_ACTION = "android.intent.action.USER_PRESENT";

    /** The handler's codes, each sent by the call that asks for it. */
    static final int TIMEOUT = 1;
    static final int SHOW = 2;
    static final int HIDE = 3;
    static final int RESET = 4;
    static final int VERIFY_UNLOCK = 5;
    static final int NOTIFY_SCREEN_OFF = 6;
    static final int NOTIFY_SCREEN_ON = 7;
    static final int WAKE_WHEN_READY = 8;
    static final int KEYGUARD_DONE = 9;
    static final int KEYGUARD_DONE_DRAWING = 10;
    static final int DISMISS = 11;
    static final int SET_HIDDEN = 12;
    static final int SYSTEM_READY = 13;

    /** Status bar flags while the keyguard shows: no expanding, and no clock beside its own. */
    static final int STATUS_BAR_DISABLE_EXPAND = 0x10000;
    static final int STATUS_BAR_DISABLE_CLOCK = 0x800000;

    final Context mContext;
    final LockPatternUtils mLockPatternUtils;
    final AlarmManager mAlarmManager;
    /** Milliseconds after the screen goes off before the keyguard shows. */
    long mLockTimeoutMs = 5000;
    final KeyguardUpdateMonitor mUpdateMonitor;
    final Intent mUserPresentIntent = new Intent(USER_PRESENT_ACTION);
    final KeyguardViewMediator$3 mHandler;

    boolean mScreenOn;
    boolean mExternallyEnabled = true;
    boolean mShowing;
    boolean mHidden;
    /**
     * Raised for each delayed keyguard that is scheduled, and handleTimeout acts only on a
     * matching value. Example: two screen-offs give 1 and then 2, so a timeout still carrying 1
     * does nothing.
     */
    int mDelayedShowingSequence;
    /**
     * handleShow reads and clears it, so it silences only the next show.
     */
    boolean mSuppressNextLockSound;
    int mStatusBarDisableFlags;
    LockPatternKeyguardView mKeyguardView;
    /** Waits for the keyguard to be drawn before the screen may come on. */
    KeyguardViewManager.ShowListener mShowListener;

    public KeyguardViewMediator(Context context, LockPatternUtils lockPatternUtils, AlarmManager alarmManager) {
        mContext = context;
        mLockPatternUtils = lockPatternUtils;
        mAlarmManager = alarmManager;
        mUpdateMonitor = new KeyguardUpdateMonitor(context);
        // Assigned before the receiver and the monitor callback are registered, because every
        // request method posts to it.
        mHandler = new KeyguardViewMediator$3(this, true);
        mContext.registerReceiver(new KeyguardViewMediator$2(this), new IntentFilter(DELAYED_KEYGUARD_ACTION));
        mUpdateMonitor.registerCallback(new KeyguardViewMediator$1(this));
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** The system has booted: the keyguard shows. */
    public void onSystemReady() {
        mHandler.sendEmptyMessage(SYSTEM_READY);
    }

    /** Sets how long the screen stays off before the keyguard shows, from the next screen off. */
    public void setLockTimeoutMillis(long lockTimeoutMs) {
        // Only onScreenTurnedOff reads it, so a screen that is already off keeps the delay it was
        // scheduled with.
        mLockTimeoutMs = lockTimeoutMs;
    }

    /**
     * The screen went off. With the keyguard enabled and not showing, the delayed keyguard is set
     * to come after the lock timeout, carrying its new sequence.
     */
    public void onScreenTurnedOff() {
        synchronized (this) {
            // Nothing is scheduled while an app keeps the keyguard away or while it already shows;
            // NOTIFY_SCREEN_OFF is posted either way.
            if (mExternallyEnabled && !mShowing) {
                mDelayedShowingSequence++;
                Intent intent = new Intent(DELAYED_KEYGUARD_ACTION);
                intent.putExtra("seq", mDelayedShowingSequence);
                // The elapsed-realtime clock keeps counting while the device sleeps, and the
                // wakeup type lets the alarm wake it; example: with the 5000 ms default,
                // elapsedRealtime 100000 gives 105000.
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mLockTimeoutMs,
                        PendingIntent.getBroadcast(mContext, intent));
            }
        }
        mHandler.sendEmptyMessage(NOTIFY_SCREEN_OFF);
    }

    /**
     * The screen is coming on: a delayed keyguard is cancelled; the listener is told when it may
     * show, the keyguard drawn.
     */
    public void onScreenTurnedOn(KeyguardViewManager.ShowListener showListener) {
        mAlarmManager.cancel(PendingIntent.getBroadcast(mContext, new Intent(DELAYED_KEYGUARD_ACTION)));
        mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_SCREEN_ON, showListener));
    }

    /** A key was pressed to wake the device while the keyguard shows. */
    public void onWakeKeyWhenKeyguardShowing(int keyCode) {
        // The key code travels in arg1; handleWakeWhenReady only logs it.
        mHandler.sendMessage(mHandler.obtainMessage(WAKE_WHEN_READY, keyCode, 0));
    }

    /** The screen lock timeout ran out: the keyguard shows, unless a newer delayed one replaced it. */
    public void doKeyguardTimeout() {
        synchronized (this) {
            // Sends the current sequence, so the check in handleTimeout fails only when a
            // screen-off raises it between this post and its handling.
            mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT, mDelayedShowingSequence, 0));
        }
    }

    /** An app lets the keyguard show, or keeps it away and so hides one that shows. */
    public void setKeyguardEnabled(boolean enabled) {
        synchronized (this) {
            mExternallyEnabled = enabled;
            // Enabling queues nothing; it only lets the next screen-off schedule a delayed
            // keyguard.
            if (!enabled && mShowing) {
                mHandler.sendEmptyMessage(HIDE);
            }
        }
    }

    /** Asks the user to prove who they are on the keyguard's unlock screen. */
    public void verifyUnlock() {
        mHandler.sendEmptyMessage(VERIFY_UNLOCK);
    }

    /** A window over the keyguard hides it (true) or is gone (false); the status bar follows. */
    public void setHidden(boolean isHidden) {
        mHandler.sendMessage(mHandler.obtainMessage(SET_HIDDEN, isHidden ? 1 : 0, 0));
    }

    /** The keyguard is dismissed: it is done and the screen wakes. */
    public void dismiss() {
        mHandler.sendEmptyMessage(DISMISS);
    }

    /** The keyguard's window is drawn: a screen waiting for it may come on. */
    public void keyguardDoneDrawing() {
        mHandler.sendEmptyMessage(KEYGUARD_DONE_DRAWING);
    }

    /** Asks for the keyguard to be shown, unless it shows already. */
    void doKeyguardLocked() {
        // Skipping while showing avoids a second SHOW, which would replay the lock sound.
        if (mShowing) {
            return;
        }
        mHandler.sendEmptyMessage(SHOW);
    }

    /** Asks for the keyguard to go back to its first screen. */
    void resetStateLocked() {
        mHandler.sendEmptyMessage(RESET);
    }

    /** The keyguard is done: it hides, waking the screen if wakeup is set. */
    public void keyguardDone(boolean wakeup) {
        mHandler.sendMessage(mHandler.obtainMessage(KEYGUARD_DONE, wakeup ? 1 : 0, 0));
    }

    void adjustStatusBarLocked() {
        // Example: showing, not hidden, with the clock visible gives 0x10000 | 0x800000 =
        // 0x810000; hidden or not showing gives 0.
        int flags = 0;
        if (mShowing && !mHidden) {
            flags = STATUS_BAR_DISABLE_EXPAND;
            if (mUpdateMonitor.isClockVisible()) {
                flags |= STATUS_BAR_DISABLE_CLOCK;
            }
        }
        mStatusBarDisableFlags = flags;
    }

    /** A delayed keyguard whose sequence is still the current one comes due. */
    void handleTimeout(int seq) {
        synchronized (this) {
            // A stale timeout is dropped here; it is not cancelled anywhere.
            if (seq == mDelayedShowingSequence) {
                doKeyguardLocked();
            }
        }
    }

    void handleShow() {
        synchronized (this) {
            // The view is built on the first show and reused after that; hiding only sets it GONE.
            if (mKeyguardView == null) {
                mKeyguardView = new LockPatternKeyguardView(mContext, this, mUpdateMonitor, mLockPatternUtils);
            }
            mKeyguardView.setVisibility(View.VISIBLE);
            mShowing = true;
            if (!mSuppressNextLockSound) {
                Log.d(TAG, "playing the lock sound");
            }
            mSuppressNextLockSound = false;
            // Runs after mShowing is set, so the flags match the new state.
            adjustStatusBarLocked();
        }
    }

    void handleHide() {
        synchronized (this) {
            // A HIDE before any show finds no view, and mShowing is still cleared.
            if (mKeyguardView != null) {
                mKeyguardView.setVisibility(View.GONE);
            }
            mShowing = false;
            adjustStatusBarLocked();
        }
    }

    void handleReset() {
        synchronized (this) {
            if (mKeyguardView != null) {
                // Rebuilds on the initial mode as the SIM and pattern settings now stand; before
                // the first show there is nothing to reset.
                mKeyguardView.updateScreen(mKeyguardView.getInitialMode(), true);
            }
        }
    }

    /** Shows the keyguard on its unlock screen, for the user to prove who they are. */
    void handleVerifyUnlock() {
        synchronized (this) {
            // Java locks are reentrant, so calling handleShow inside this block is allowed, and it
            // leaves mKeyguardView non-null for the next line.
            handleShow();
            // Forces the unlock screen even when getInitialMode would pick the lock screen.
            mKeyguardView.updateScreen(LockPatternKeyguardView.Mode.UnlockScreen, true);
        }
    }

    void handleNotifyScreenOff() {
        synchronized (this) {
            mScreenOn = false;
        }
    }

    /** The screen comes on; the listener is told once the keyguard, if showing, is drawn. */
    void handleNotifyScreenOn(KeyguardViewManager.ShowListener showListener) {
        synchronized (this) {
            mScreenOn = true;
            // A null listener only records that the screen is on.
            if (showListener == null) {
                return;
            }
            if (mShowing) {
                mShowListener = showListener;
                return;
            }
        }
        // Called outside the lock, so the listener can call back into the mediator.
        showListener.onShown();
    }

    /** A key woke the device: with the keyguard showing, the screen comes on for it. */
    void handleWakeWhenReady(int keyCode) {
        synchronized (this) {
            Log.d(TAG, "handleWakeWhenReady(" + keyCode + ")");
            if (mShowing) {
                mScreenOn = true;
            }
        }
    }

    /** Hides the keyguard and tells the current user's apps that the user is present. */
    void handleKeyguardDone(boolean wakeup) {
        synchronized (this) {
            if (wakeup) {
                mScreenOn = true;
            }
        }
        // handleHide takes the lock itself, after the block above has released it, and runs before
        // the broadcast, so isShowing is already false when the broadcast is sent.
        handleHide();
        // Addressed to the current user of LockPatternUtils, so only that user's receivers get it.
        mContext.sendBroadcastAsUser(mUserPresentIntent, new UserHandle(mLockPatternUtils.getCurrentUser()));
    }

    void handleKeyguardDoneDrawing() {
        KeyguardViewManager.ShowListener showListener;
        synchronized (this) {
            showListener = mShowListener;
            // Clearing the listener under the lock means each stored listener is told at most
            // once.
            mShowListener = null;
        }
        if (showListener != null) {
            showListener.onShown();
        }
    }

    void handleSetHidden(boolean isHidden) {
        synchronized (this) {
            // Only the status bar flags follow this change; the view's visibility is left alone.
            mHidden = isHidden;
            adjustStatusBarLocked();
        }
    }
}
