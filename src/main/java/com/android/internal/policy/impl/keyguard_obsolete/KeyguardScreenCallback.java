package com.android.internal.policy.impl.keyguard_obsolete;

/** What an unlock screen reports to the keyguard that holds it. */
public interface KeyguardScreenCallback {
    /** The user has proved who they are, or the keyguard is to go for another reason. */
    void keyguardDone(boolean authenticated);

    /** The user says they forgot the pattern (true) or asks to return to it (false). */
    void forgotPattern(boolean isForgotten);
}
