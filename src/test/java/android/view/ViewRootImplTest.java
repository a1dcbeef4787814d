package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;
import android.os.Loopers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class ViewRootImplTest {
    private ViewRootImpl root;

    @Before
    public void attachWindow() {
        Loopers.mine();
        root = new ViewRootImpl();
        root.setView(new View(null), 1080, 1920);
        Loopers.runUntilIdle();
    }

    @Test
    public void renderProfilingRedrawsTheWholeWindow() throws Exception {
        Rect firstFrame = root.mSurface.mLastPostedDirty;
        root.setRenderProfilingEnabled(true);
        Thread profiler = root.mRenderProfiler;
        Loopers.runUntil(() -> root.mSurface.mLastPostedDirty != firstFrame);
        root.setRenderProfilingEnabled(false);
        profiler.join(1000);
        Rect posted = root.mSurface.mLastPostedDirty;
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
    public void surfaceHolderGivesTheRootsCurrentSurface() {
        assertSame(root.mSurface, root.mHolder.getSurface());
    }
}
