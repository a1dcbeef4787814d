/*
 * Holds a list of actions with no duplicates, and matching is plain membership.
 */
package android.content;

import java.util.ArrayList;

/** The actions a receiver accepts. */
public class IntentFilter {
    private final ArrayList<String> mActions = new ArrayList<String>();

    public IntentFilter() {
    }

    public IntentFilter(String action) {
        addAction(action);
    }

    public final void addAction(String action) {
        // The contains check keeps each action once, so adding an action twice leaves one entry.
        if (!mActions.contains(action)) {
            mActions.add(action);
        }
    }

    public final boolean hasAction(String action) {
        // A null action never matches, even if null was added.
        return action != null && mActions.contains(action);
    }

    public final boolean matchAction(String action) {
        return hasAction(action);
    }
}
