package com.android.screenshot;

import android.os.IMessenger;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the screenshot service, the program that the window policy binds to take a
 * screenshot; a test installs it with the Context under its component. It is its own binder, which
 * takes requests (what 1; arg1 and arg2 are 1 when the status bar and the navigation bar are
 * shown), keeps each screenshot it takes and replies through the request's replyTo. Once killed,
 * its binder is dead and every call fails.
 */
public class ScreenshotService implements IMessenger {
    /** A screenshot taken: which bars it shows. */
    public static final class Screenshot {
        public final boolean statusBarVisible;
        public final boolean navigationBarVisible;

        Screenshot(boolean statusBarVisible, boolean navigationBarVisible) {
            this.statusBarVisible = statusBarVisible;
            this.navigationBarVisible = navigationBarVisible;
        }
    }

    private final List<Screenshot> mScreenshots = new ArrayList<Screenshot>();
    private boolean mDead;

    @Override
    public synchronized void send(Message msg) throws RemoteException {
        if (mDead) {
            throw new RemoteException("screenshot service is dead");
        }
        if (msg.what != 1) {
            return;
        }
        mScreenshots.add(new Screenshot(msg.arg1 == 1, msg.arg2 == 1));
        msg.replyTo.send(Message.obtain(null, msg.what));
    }

    /** Ends the service's process: its binder is dead from now on. */
    public synchronized void kill() {
        mDead = true;
    }

    /** The screenshots taken so far, oldest first. */
    public synchronized List<Screenshot> screenshots() {
        return new ArrayList<Screenshot>(mScreenshots);
    }
}
