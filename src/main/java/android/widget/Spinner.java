/*
 * Extends View with a dropdown popup made together with the spinner. A click not taken by a
 * listener shows the popup, which adds and removes one layout listener on the spinner's window
 * observer.
 */
package android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/** Shows the chosen item; a click opens a dropdown popup of the items under it. */
public class Spinner extends View {
    final DropdownPopup mPopup;

    public Spinner(Context context) {
        super(context);
        mPopup = new DropdownPopup(this);
    }

    /** Opens the dropdown unless a click listener took the click. */
    @Override
    public boolean performClick() {
        // Showing again would register a second listener and lose the first, so an open popup is
        // left as it is. The click always counts as handled.
        if (!super.performClick() && !mPopup.isShowing()) {
            mPopup.show();
        }
        return true;
    }

    /**
     * The spinner's dropdown popup. While it shows, it listens to the layouts of the spinner's
     * window, so that it is dismissed once the spinner is no longer seen.
     */
    static class DropdownPopup {
        final Spinner this$0;
        private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

        DropdownPopup(Spinner spinner) {
            this$0 = spinner;
        }

        public boolean isShowing() {
            return mLayoutListener != null;
        }

        public void show() {
            mLayoutListener = new Spinner$DropdownPopup$2(this);
            // Needs the spinner attached, since getViewTreeObserver reads its attach info.
            this$0.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }

        public void dismiss() {
            this$0.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
    }
}
