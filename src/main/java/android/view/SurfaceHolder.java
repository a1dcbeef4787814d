/*
 * Lets a client size, format and draw into a surface, and register callbacks for its creation. The
 * lock calls and unlockCanvasAndPost bracket the drawing of one frame, as on Surface.
 */
package android.view;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Gives access to a surface and the requests made about it. */
public interface SurfaceHolder {
    /** Told about changes of the surface. */
    interface Callback {
        /** The surface exists now; the holder draws into it. */
        void surfaceCreated(SurfaceHolder holder);
    }

    Surface getSurface();

    boolean isCreating();

    /**
     * Callbacks receive surfaceCreated once the surface exists.
     */
    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setFixedSize(int width, int height);

    void setSizeFromLayout();

    void setFormat(int format);

    void setType(int type);

    void setKeepScreenOn(boolean screenOn);

    Canvas lockCanvas();

    Canvas lockCanvas(Rect dirty);

    void unlockCanvasAndPost(Canvas canvas);

    Rect getSurfaceFrame();
}
