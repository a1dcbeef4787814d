/*
 * Records the bar windows by type and watches volume down and power to take a screenshot.
 * interceptKeyBeforeQueueing tracks each key's down state and calls takeScreenshot on the press
 * that completes the chord. takeScreenshot binds the service, keeps its connection (which also
 * marks a screenshot as in progress) and posts mScreenshotTimeout on mHandler. mScreenshotLock
 * guards the connection, because the timeout runs on the handler's thread.
 */
package com.android.internal.policy.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.view.WindowManagerPolicy;
import android.view.WindowManagerPolicy.WindowState;

/**
 * The window policy of the phone. Here it keeps the bars among the windows the window manager adds
 * and, when volume down and power are held together, takes a screenshot: it binds the screenshot
 * service, which takes the picture and replies; a service that doesn't reply in time is let go.
 */
public class PhoneWindowManager implements WindowManagerPolicy {
    /** The screenshot service, a program of its own. */
    static final ComponentName SCREENSHOT_SERVICE = new ComponentName("com.android.screenshot",
            "com.android.screenshot.ScreenshotService");
    /** How long the screenshot service has to reply before it is unbound. */
    static final long SCREENSHOT_TIMEOUT_MILLIS = 10000;

    /** The keys held together for a screenshot. */
    static final int KEYCODE_VOLUME_DOWN = 25;
    static final int KEYCODE_POWER = 26;

    Context mContext;
    /** The handler of the thread that made the policy; replies and the timeout run there. */
    Handler mHandler;
    /** The status bar and navigation bar windows the window manager added; null until then. */
    WindowState mStatusBar = null;
    WindowState mNavigationBar = null;

    /** Whether the screenshot chord's keys are held down now. */
    boolean mVolumeDownKeyDown;
    boolean mPowerKeyDown;

    final Object mScreenshotLock = new Object();
    /** The binding of the screenshot in progress, null when none is. */
    ServiceConnection mScreenshotConnection = null;

    /**
     * Ten seconds after a bind, if the connection is still kept, it is unbound and cleared so a
     * later chord can bind again; if it was already cleared, this does nothing.
     */
    final Runnable mScreenshotTimeout = () -> {
        synchronized (mScreenshotLock) {
            if (mScreenshotConnection != null) {
                mContext.unbindService(mScreenshotConnection);
                mScreenshotConnection = null;
            }
        }
    };

    public PhoneWindowManager(Context context) {
        mContext = context;
        // new Handler() binds to the constructing thread's looper, which that thread must have.
        mHandler = new Handler();
    }

    /** A status bar or navigation bar window that the window manager adds is kept as that bar. */
    @Override
    public void addWindowLw(WindowState win, int type) {
        if (type == TYPE_STATUS_BAR) {
            mStatusBar = win;
        } else if (type == TYPE_NAVIGATION_BAR) {
            mNavigationBar = win;
        }
    }

    /** Volume down and power held down together take a screenshot; other keys pass. */
    @Override
    public void interceptKeyBeforeQueueing(int keyCode, boolean down) {
        if (keyCode == KEYCODE_VOLUME_DOWN) {
            mVolumeDownKeyDown = down;
        } else if (keyCode == KEYCODE_POWER) {
            mPowerKeyDown = down;
        } else {
            return;
        }
        // Only a press can trigger. Volume down then power down gives true and true, so one
        // screenshot is taken. Releasing either key sets its flag false, and other keys return
        // above without touching the flags.
        if (down && mVolumeDownKeyDown && mPowerKeyDown) {
            takeScreenshot();
        }
    }

    /**
     * Binds the screenshot service; once it is connected it is asked for the screenshot. Does
     * nothing while another screenshot is in progress.
     */
    void takeScreenshot() {
        synchronized (mScreenshotLock) {
            if (mScreenshotConnection != null) {
                return;
            }
            Intent intent = new Intent();
            intent.setComponent(SCREENSHOT_SERVICE);
            ServiceConnection conn = new PhoneWindowManager$12(this);
            // If binding fails, nothing is kept and no timeout is posted, so the next chord tries
            // again.
            if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                mScreenshotConnection = conn;
                mHandler.postDelayed(mScreenshotTimeout, SCREENSHOT_TIMEOUT_MILLIS);
            }
        }
    }
}
