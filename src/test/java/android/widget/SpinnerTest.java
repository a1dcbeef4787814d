/*
 * Checks Spinner: a Spinner$1 gives non-null from $$robo$getData, and a Spinner attached to a
 * ViewRootImpl opens its popup when clicked and has it closed once the spinner is GONE and the
 * looper has run.
 */
package android.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Loopers;
import android.view.View;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class SpinnerTest {
    @Test
    public void spinnerOneCreatesItsData() {
        assertNotNull(new Spinner$1().$$robo$getData());
    }

    @Test
    public void popupIsDismissedOnLayoutOnceTheSpinnerIsHidden() {
        Loopers.mine();
        Spinner spinner = new Spinner(null);
        new ViewRootImpl().setView(spinner, 480, 800);
        spinner.performClick();

        // The click only posts the popup's showing, so isShowing is checked after the looper has
        // run.
        Loopers.runUntilIdle();
        assertTrue(spinner.mPopup.isShowing());

        spinner.setVisibility(View.GONE);
        Loopers.runUntilIdle();
        assertFalse(spinner.mPopup.isShowing());
    }
}
