package com.android.internal.view.menu;

import android.view.MenuItem;

/** A menu item that stands for an action bar element, such as the logo. */
public class ActionMenuItem implements MenuItem {
}
