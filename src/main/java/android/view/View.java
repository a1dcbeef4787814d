/*
 * Holds a view's visibility, enabled and system-UI flags and its click listener, runs work on a
 * handler, and shares the window's AttachInfo while attached. dispatchAttachedToWindow sets that
 * info. From then on, visibility changes ask the window's root for a traversal and
 * getViewTreeObserver reaches the window's observer, so both depend on attaching first.
 */
package android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A rectangle on the screen that takes clicks. */
public class View {
    public static final int VISIBLE = 0;
    public static final int GONE = 8;

    public interface OnClickListener {
        void onClick(View v);
    }

    protected Context mContext;
    private int mVisibility = VISIBLE;
    private OnClickListener mOnClickListener;
    /**
     * new Handler() fails on a thread without a looper, so a view built on such a thread starts
     * with no handler and gets one in handler().
     */
    private Handler mHandler = Looper.myLooper() == null ? null : new Handler();

    public View(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public int getVisibility() {
        return mVisibility;
    }

    /** In a window, the change is laid out at the root's next traversal. */
    public void setVisibility(int visibility) {
        mVisibility = visibility;
        // Before attaching there is no root to ask, so only the field changes.
        if (mAttachInfo != null) {
            mAttachInfo.mViewRootImpl.scheduleTraversals();
        }
    }

    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * Returns true only when a listener was set and has been called, so subclasses can tell
     * whether the click was taken.
     */
    public boolean performClick() {
        if (mOnClickListener == null) {
            return false;
        }
        mOnClickListener.onClick(this);
        return true;
    }

    /** The handler of the thread that built this view, or else of the thread that first posts to it. */
    private Handler handler() {
        // Made lazily, so it binds to the looper of whichever thread posts first; that thread must
        // have a looper.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    public boolean post(Runnable action) {
        return handler().post(action);
    }

    public boolean postDelayed(Runnable action, long delayMillis) {
        return handler().postDelayed(action, delayMillis);
    }

    /** What a view shares with the other views of its window while it is attached to it. */
    static class AttachInfo {
        /** The handler of the window's thread. */
        final Handler mHandler;
        /** The observer of the window's whole view tree. */
        final ViewTreeObserver mTreeObserver = new ViewTreeObserver();
        /** The root of the window. */
        final ViewRootImpl mViewRootImpl;

        AttachInfo(Handler handler, ViewRootImpl root) {
            mHandler = handler;
            mViewRootImpl = root;
        }
    }

    /**
     * Null until dispatchAttachedToWindow. getViewTreeObserver reads it without a check, so that
     * call needs an attached view.
     */
    AttachInfo mAttachInfo;

    /** Attaches this view to a window. */
    void dispatchAttachedToWindow(AttachInfo info) {
        mAttachInfo = info;
    }

    /** The observer of the window this view is attached to. */
    public ViewTreeObserver getViewTreeObserver() {
        return mAttachInfo.mTreeObserver;
    }

    /** True while this view is attached to a window and visible there. */
    public boolean isVisibleToUser() {
        return mAttachInfo != null && mVisibility == VISIBLE;
    }

    private boolean mEnabled = true;
    private int mSystemUiVisibility;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setSystemUiVisibility(int visibility) {
        mSystemUiVisibility = visibility;
    }

    public int getSystemUiVisibility() {
        return mSystemUiVisibility;
    }
}
