/*
 * A pattern grid that passes each drawn pattern to its OnPatternListener and keeps a display mode
 * set by the caller. drawPattern delivers a drawn pattern, so setOnPatternListener must be called
 * before it.
 */
package com.android.internal.widget;

import android.content.Context;
import android.view.View;

/**
 * The grid the user draws a pattern on. It tells its listener each pattern drawn while it is
 * enabled; a wrong pattern stays shown as wrong until cleared.
 */
public class LockPatternView extends View {
    /** Told the pattern the user drew once the finger lifts. */
    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        Correct,
        Wrong
    }

    /**
     * Starts as Correct; only setDisplayMode and clearPattern change it.
     */
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private OnPatternListener mOnPatternListener;

    public LockPatternView(Context context) {
        super(context);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
    }

    public DisplayMode getDisplayMode() {
        return mPatternDisplayMode;
    }

    /** Takes the drawn pattern off the grid, ready for a new one. */
    public void clearPattern() {
        // Clearing is what turns a Wrong display back to Correct.
        mPatternDisplayMode = DisplayMode.Correct;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /** The user draws a pattern, the digits of its cells in order; a disabled grid takes none. */
    public void drawPattern(String pattern) {
        // isEnabled is View's enabled flag; a disabled grid drops the pattern without telling the
        // listener.
        if (isEnabled()) {
            mOnPatternListener.onPatternDetected(pattern);
        }
    }
}
