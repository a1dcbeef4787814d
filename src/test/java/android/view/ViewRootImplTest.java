/*
 * Checks ViewRootImpl with a 1080x1920 window: render profiling runs mRenderProfiler, a thread
 * that posts full-window redraws until profiling is turned off, and hiding the root's view hands
 * the root's surface to the owner through the SurfaceHolder callback exactly once.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;
import android.os.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class ViewRootImplTest {
    private ViewRootImpl root;
    private View view;
    /** The holders handed to the window's owner, which takes the surface. */
    private final List<SurfaceHolder> taken = new ArrayList<>();

    @Before
    public void attachWindow() {
        Loopers.mine();
        root = new ViewRootImpl();
        root.setSurfaceHolderCallback(taken::add);
        view = new View(null);
        root.setView(view, 1080, 1920);
        // Draining here lets the first frame be posted, so mSurface.mLastPostedDirty already holds
        // a Rect before a test reads it.
        Loopers.runUntilIdle();
    }

    @Test
    public void renderProfilingRedrawsTheWholeWindow() throws Exception {
        Rect firstFrame = root.mSurface.mLastPostedDirty;
        root.setRenderProfilingEnabled(true);
        Thread profiler = root.mRenderProfiler;
        // Rects are compared by reference, so this runs until the profiler has posted a new dirty
        // Rect, not merely an equal one.
        Loopers.runUntil(() -> root.mSurface.mLastPostedDirty != firstFrame);
        root.setRenderProfilingEnabled(false);
        // The join is bounded to one second so a profiler that never stops cannot hang the test.
        profiler.join(1000);
        Rect posted = root.mSurface.mLastPostedDirty;
        // The dirty area spans the whole window set up in attachWindow: 0,0 to 1080,1920.
        assertEquals("0 0 1080 1920",
                posted.left + " " + posted.top + " " + posted.right + " " + posted.bottom);
    }

    @Test
    public void renderProfilingStopsWhenTurnedOff() throws Exception {
        root.setRenderProfilingEnabled(true);
        Thread profiler = root.mRenderProfiler;
        root.setRenderProfilingEnabled(false);
        profiler.join(1000);
        assertFalse(profiler.isAlive());
    }

    @Test
    public void ownerTakesTheRootsSurfaceOnce() {
        // Hiding the view makes the root give up its surface; after the looper runs, exactly one
        // holder has reached the callback and it wraps mSurface.
        view.setVisibility(View.GONE);
        Loopers.runUntilIdle();
        assertEquals(1, taken.size());
        assertSame(root.mSurface, taken.get(0).getSurface());
    }
}
