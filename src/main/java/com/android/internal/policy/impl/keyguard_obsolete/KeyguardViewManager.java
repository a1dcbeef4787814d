/*
 * Holds only ShowListener, which KeyguardViewMediator keeps until the keyguard is drawn and then
 * calls.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

/** The keyguard's window as the window manager sees it. */
public class KeyguardViewManager {
    /** Told once the keyguard is drawn, or at once when none is showing. */
    public interface ShowListener {
        void onShown();
    }
}
