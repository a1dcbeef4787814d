package android.view;

/** The policy that the window manager asks how to place and show windows. */
public interface WindowManagerPolicy {
    /** A window as the policy sees it. */
    public interface WindowState {
        /** Whether the window is shown on the screen now. */
        boolean isVisibleLw();
    }
}
