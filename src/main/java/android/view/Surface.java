/*
 * Records each frame's dirty region passed to lockCanvas and keeps it as mLastPostedDirty on
 * posting. Each lock hands out a new Canvas.
 */
package android.view;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The buffer a window draws into. A frame is drawn between lockCanvas and unlockCanvasAndPost;
 * the surface keeps the region the last posted frame redrew.
 */
public class Surface {
    private Rect mLockedDirty;
    Rect mLastPostedDirty;

    /** Starts a frame that redraws the dirty region. */
    public Canvas lockCanvas(Rect dirty) {
        // A new Rect built from dirty is kept, not the caller's object itself.
        mLockedDirty = new Rect(dirty);
        return new Canvas();
    }

    /** Posts the frame drawn on the canvas that lockCanvas handed out. */
    public void unlockCanvasAndPost(Canvas canvas) {
        mLastPostedDirty = mLockedDirty;
    }
}
