/*
 * LockPatternKeyguardView starts one over its pattern screen and, before letting it go, calls stop
 * and then hide.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

/** An unlock by a sensor (the face, ...) shown over the keyguard's unlock screen. */
public interface BiometricSensorUnlock {
    /** Starts the sensor and shows its view over the unlock screen. */
    void start();

    boolean isRunning();

    /** Stops the sensor. */
    boolean stop();

    /** Takes the sensor's view off the screen. */
    void hide();
}
