/*
 * Keeps one attached view, a dirty rectangle and a flag that collapses traversal requests. setView
 * and the view's visibility changes call scheduleTraversals, which posts doTraversal to the
 * handler made with the root. doTraversal first hands the surface holder to the owner's callback
 * once, then notifies layout listeners, then posts the dirty area through the surface. The root
 * must be built on a thread with a looper, since its AttachInfo handler is made there.
 */
package android.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;

/**
 * The top of a window's view tree. It attaches the window's view, keeps the region that needs
 * redrawing and runs traversals on the window's thread: the tree observer hears that layout is
 * done, then the dirty region is drawn into the window's surface.
 */
public final class ViewRootImpl {
    /** Shared with the attached views; its handler belongs to the thread that made this root. */
    final View.AttachInfo mAttachInfo = new View.AttachInfo(new Handler(), this);
    final Rect mDirty = new Rect();
    Surface mSurface = new Surface();
    /** Hands out the root's surface. */
    final SurfaceHolder mHolder = new ViewRootImpl$2(this);
    /** The window's owner that takes the root's surface; told of the holder once. */
    SurfaceHolder.Callback mSurfaceHolderCallback;
    boolean mSurfaceHolderTold;
    int mWidth;
    int mHeight;
    boolean mTraversalScheduled;
    /** Read by the profiling thread on each pass. */
    volatile boolean mRenderProfilingEnabled;
    Thread mRenderProfiler;

    /** Attaches the window's view at the window's size and schedules the first full draw. */
    public void setView(View view, int width, int height) {
        mWidth = width;
        mHeight = height;
        view.dispatchAttachedToWindow(mAttachInfo);
        mDirty.set(0, 0, width, height);
        scheduleTraversals();
    }

    /** Lets the window's owner take the root's surface: the next traversal hands it the holder. */
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mSurfaceHolderCallback = callback;
    }

    /** Posts one traversal to the window's thread unless one is already waiting. */
    void scheduleTraversals() {
        if (!mTraversalScheduled) {
            mTraversalScheduled = true;
            // Example: setView and two setVisibility calls made before the thread runs post a
            // single doTraversal.
            mAttachInfo.mHandler.post(this::doTraversal);
        }
    }

    void doTraversal() {
        // Cleared first, so a listener that asks for another traversal during this one gets it
        // posted.
        mTraversalScheduled = false;
        if (mSurfaceHolderCallback != null && !mSurfaceHolderTold) {
            mSurfaceHolderTold = true;
            mSurfaceHolderCallback.surfaceCreated(mHolder);
        }
        mAttachInfo.mTreeObserver.dispatchOnGlobalLayout();
        // An empty rectangle skips the lock. After posting, the rectangle is emptied, so a later
        // traversal with nothing marked posts nothing.
        if (!mDirty.isEmpty()) {
            Canvas canvas = mSurface.lockCanvas(mDirty);
            mSurface.unlockCanvasAndPost(canvas);
            mDirty.setEmpty();
        }
    }

    /**
     * While render profiling is on, a thread keeps redrawing the whole window; turning it off
     * ends that thread.
     */
    public void setRenderProfilingEnabled(boolean enabled) {
        // Repeating the current setting returns here, so enabling twice starts one thread and
        // disabling while off never interrupts a null thread.
        if (mRenderProfilingEnabled == enabled) {
            return;
        }
        mRenderProfilingEnabled = enabled;
        if (enabled) {
            mRenderProfiler = new Thread(new ViewRootImpl$1(this), "Rendering Profiler");
            mRenderProfiler.start();
        } else {
            mRenderProfiler.interrupt();
            mRenderProfiler = null;
        }
    }
}
