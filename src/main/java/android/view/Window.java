package android.view;

/** A top-level window; its callback is told of what the user does in it. */
public abstract class Window {
    /** What the window's owner (an activity) is told. */
    public interface Callback {
        /** An item of the panel featureId was selected; true if the callback handled it. */
        boolean onMenuItemSelected(int featureId, MenuItem item);
    }
}
