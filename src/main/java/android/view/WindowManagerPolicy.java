/*
 * Declares what the window manager asks of its placement policy: constants for the bar window
 * types it passes to addWindowLw, a window view that reports visibility, and a hook that sees each
 * key press and release before queueing.
 */
package android.view;

/** The policy that the window manager asks how to place and show windows. */
public interface WindowManagerPolicy {
    /** Window types of the system's bars, as the window manager names them when it adds one. */
    int TYPE_STATUS_BAR = 1;
    int TYPE_NAVIGATION_BAR = 2;

    /** A window as the policy sees it. */
    public interface WindowState {
        /** Whether the window is shown on the screen now. */
        boolean isVisibleLw();
    }

    /** The window manager adds a window of this type; the policy keeps the system's bars. */
    void addWindowLw(WindowState win, int type);

    /** The window manager hands over a key pressed (down) or released, before it is queued. */
    void interceptKeyBeforeQueueing(int keyCode, boolean down);
}
