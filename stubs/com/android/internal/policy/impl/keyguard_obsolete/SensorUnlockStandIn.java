package com.android.internal.policy.impl.keyguard_obsolete;

/**
 * A stand-in for the sensor unlock, a device (a camera or another sensor that knows the user) with
 * its view over the keyguard's unlock screen. It keeps whether it runs and whether its view shows,
 * as its calls say; {@link #fail} is the sensor giving up by itself.
 */
public class SensorUnlockStandIn implements BiometricSensorUnlock {
    private boolean mRunning;
    private boolean mShown;

    @Override
    public synchronized void start() {
        mRunning = true;
        mShown = true;
    }

    @Override
    public synchronized boolean isRunning() {
        return mRunning;
    }

    /** Stops the sensor; answers whether it was running. */
    @Override
    public synchronized boolean stop() {
        boolean wasRunning = mRunning;
        mRunning = false;
        return wasRunning;
    }

    @Override
    public synchronized void hide() {
        mShown = false;
    }

    public synchronized boolean isShown() {
        return mShown;
    }

    /** The sensor gives up without knowing the user: it stops, and its view stays. */
    public synchronized void fail() {
        mRunning = false;
    }
}
