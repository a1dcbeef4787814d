package com.android.internal.widget;

import android.content.Context;
import android.view.View;

/** The grid the user draws a pattern on; a wrong pattern stays shown as wrong until cleared. */
public class LockPatternView extends View {
    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        Correct,
        Wrong
    }

    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;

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
        mPatternDisplayMode = DisplayMode.Correct;
    }
}
