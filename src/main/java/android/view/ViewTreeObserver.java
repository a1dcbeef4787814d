/*
 * Keeps the global-layout listeners and calls each in order when the root finishes a layout.
 */
package android.view;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells listeners about global events of a window's view tree, such as a finished layout. */
public final class ViewTreeObserver {
    /** Told when the layout of the view tree has been done. */
    public interface OnGlobalLayoutListener {
        void onGlobalLayout();
    }

    /** A listener may remove itself while it is told. */
    private final CopyOnWriteArrayList<OnGlobalLayoutListener> mOnGlobalLayoutListeners =
            new CopyOnWriteArrayList<OnGlobalLayoutListener>();

    public void addOnGlobalLayoutListener(OnGlobalLayoutListener listener) {
        // A listener added twice is told twice; each remove drops one copy.
        mOnGlobalLayoutListeners.add(listener);
    }

    public void removeOnGlobalLayoutListener(OnGlobalLayoutListener listener) {
        mOnGlobalLayoutListeners.remove(listener);
    }

    /** Tells every listener that the layout is done. */
    public void dispatchOnGlobalLayout() {
        // The loop walks a snapshot. A listener added during dispatch is first told next time, and
        // one removed by an earlier listener is still told this time.
        for (OnGlobalLayoutListener listener : mOnGlobalLayoutListeners) {
            listener.onGlobalLayout();
        }
    }
}
