/*
 * Holds an instruction and writes it to one TextView only when asked, so a new instruction waits
 * for the next update.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.Context;
import android.widget.TextView;

/** Keeps the keyguard's status line: the instruction an unlock screen gives the user. */
public class KeyguardStatusViewManager {
    final TextView mStatus1View;
    private CharSequence mInstructionText;

    public KeyguardStatusViewManager(Context context) {
        mStatus1View = new TextView(context);
    }

    public void setInstructionText(String instructionText) {
        mInstructionText = instructionText;
    }

    /** Shows the instruction on the status line, or clears the line. */
    public void updateStatusLines(boolean showStatusLines) {
        // Before any instruction is set, showing the status lines still writes null, leaving the
        // line empty.
        mStatus1View.setText(showStatusLines ? mInstructionText : null);
    }
}
