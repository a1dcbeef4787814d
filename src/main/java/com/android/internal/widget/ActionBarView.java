/*
 * Builds the action bar with its logo item and its home view; the home view's click listener,
 * ActionBarView$3, is given the bar itself.
 */
package com.android.internal.widget;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ActionMenuItem;

/**
 * The action bar at the top of a window. A click on its logo (the home view) selects the logo
 * item on the window's callback.
 */
public class ActionBarView extends View {
    Window.Callback mWindowCallback;
    final ActionMenuItem mLogoNavItem;
    final View mHomeLayout;

    public ActionBarView(Context context) {
        super(context);
        mLogoNavItem = new ActionMenuItem();
        mHomeLayout = new View(context);
        // The listener gets the bar, not mWindowCallback, which is still null at this point;
        // setWindowCallback may come later.
        mHomeLayout.setOnClickListener(new ActionBarView$3(this));
    }

    public void setWindowCallback(Window.Callback cb) {
        mWindowCallback = cb;
    }
}
