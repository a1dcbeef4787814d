/*
 * Filled once when the class loads. The array has one slot per State and the static block sets six
 * of them, so any State not set below keeps Java's default 0 and matches no case.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import com.android.internal.telephony.IccCardConstants;

/**
 * The SIM-state switch map of KeyguardViewMediator$1: by state ordinal, the case that handles
 * it. No SIM (absent, not ready) is 1 and 2, a locked SIM (PIN, PUK) 3 and 4, a disabled SIM 5,
 * a ready SIM 6; an unknown state is 0, no case.
 */
final class KeyguardViewMediator$4 {
    /**
     * Sized from values() at load time, so it covers every State the enum has then.
     */
    static final int[] $SwitchMap$com$android$internal$telephony$IccCardConstants$State =
            new int[IccCardConstants.State.values().length];

    static {
        int[] map = $SwitchMap$com$android$internal$telephony$IccCardConstants$State;
        map[IccCardConstants.State.ABSENT.ordinal()] = 1;
        map[IccCardConstants.State.NOT_READY.ordinal()] = 2;
        map[IccCardConstants.State.PIN_REQUIRED.ordinal()] = 3;
        map[IccCardConstants.State.PUK_REQUIRED.ordinal()] = 4;
        map[IccCardConstants.State.PERM_DISABLED.ordinal()] = 5;
        map[IccCardConstants.State.READY.ordinal()] = 6;
    }

    /**
     * Private, as the class only carries the table.
     */
    private KeyguardViewMediator$4() {
    }
}
