/*
 * Builds the pager with a plain view as the status page at index 0 and the transport control after
 * it, and gives the control a callback. mSwitchPageRunnable selects the transport page when the
 * control is in the pager and page 0 otherwise. removeTransportFromWidgetPager takes the control
 * out.
 */
package com.android.internal.policy.impl.keyguard;

import android.content.Context;
import android.view.View;

/**
 * The lock screen. Its widget pager holds the status page and, while music may be controlled,
 * the transport control; the transport control tells the host through a TransportCallback when
 * a music player attaches or detaches or its play state changes, and the host then switches to
 * the page that fits. A detached transport control leaves the pager until a player attaches.
 */
public class KeyguardHostView extends View {
    /** What the transport control tells its host. */
    public interface TransportCallback {
        void onListenerDetached();

        void onListenerAttached();

        void onPlayStateChanged();
    }

    KeyguardWidgetPager mWidgetPager;
    KeyguardTransportControlView mTransportControl;

    /**
     * Shows the transport control if it is in the pager, otherwise the status page. A transport
     * control that left the pager comes back after the status page while a client shows on it.
     */
    final Runnable mSwitchPageRunnable = () -> {
        // Example: after removal the pager holds only the status page. If a client then shows, the
        // index is negative, so the control is added at 1 and page 1 is chosen. With no client the
        // control stays out and page 0 is chosen.
        if (mTransportControl.showsClient() && mWidgetPager.indexOfChild(mTransportControl) < 0) {
            mWidgetPager.addWidget(mTransportControl, 1);
        }
        int transportPage = mWidgetPager.indexOfChild(mTransportControl);
        mWidgetPager.setCurrentPage(transportPage >= 0 ? transportPage : 0);
    };

    public KeyguardHostView(Context context) {
        super(context);
        mWidgetPager = new KeyguardWidgetPager(context);
        mTransportControl = new KeyguardTransportControlView(context);
        mTransportControl.setKeyguardCallback(new KeyguardHostView$9(this));
        mWidgetPager.addWidget(new View(context));
        mWidgetPager.addWidget(mTransportControl);
    }

    /** Takes the transport control out of the pager; false if it wasn't there. */
    boolean removeTransportFromWidgetPager() {
        // A negative index means the control is absent, so a second removal returns false without
        // touching the pager.
        if (mWidgetPager.indexOfChild(mTransportControl) < 0) {
            return false;
        }
        mWidgetPager.removeWidget(mTransportControl);
        return true;
    }
}
