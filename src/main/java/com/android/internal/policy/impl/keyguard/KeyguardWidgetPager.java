/*
 * Keeps the pages in an ordered list beside a shown-page number. Adding a page shifts the later
 * pages but leaves that number alone, while removing a page clamps it to the last page left.
 */
package com.android.internal.policy.impl.keyguard;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/** The lock screen's pages of widgets, one of them shown at a time. */
public class KeyguardWidgetPager extends View {
    private final ArrayList<View> mPages = new ArrayList<View>();
    private int mCurrentPage;

    public KeyguardWidgetPager(Context context) {
        super(context);
    }

    public void addWidget(View widget) {
        mPages.add(widget);
    }

    /** Adds the page at pageIndex; the pages from there on move up one. */
    public void addWidget(View widget, int pageIndex) {
        mPages.add(pageIndex, widget);
    }

    /** Removes the page; the shown page number is kept while there is such a page. */
    public void removeWidget(View widget) {
        mPages.remove(widget);
        // Example: three pages with page 2 shown, one removed, leaves size 2, so the number
        // becomes 1; with no pages left, max turns -1 into 0.
        mCurrentPage = Math.max(0, Math.min(mCurrentPage, mPages.size() - 1));
    }

    public int indexOfChild(View child) {
        // Gives -1 when the view is not a page.
        return mPages.indexOf(child);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }
}
