/*
 * Clicks the bar's home layout and expects the window callback to be called exactly once, with
 * feature 0 and the bar's logo navigation item.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The action bar's logo; the test plays the user's click and the window's owner. */
@RunWith(SandboxTestRunner.class)
public class ActionBarViewTest {
    @Test
    public void logoClickSelectsTheLogoItemOnTheWindowCallback() {
        ActionBarView bar = new ActionBarView(new Context());
        List<Object> selected = new ArrayList<Object>();
        // The two adds are joined with && so the lambda returns a boolean; ArrayList.add always
        // returns true, so both adds always run.
        bar.setWindowCallback((int featureId, MenuItem item) -> selected.add(featureId) && selected.add(item));

        assertTrue(bar.mHomeLayout.performClick());
        assertEquals(List.of(0, bar.mLogoNavItem), selected);
    }
}
