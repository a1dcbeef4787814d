/*
 * Routes device position events to a listener on a chosen looper.
 * setPlaybackPositionUpdateListener stores the listener under mPositionListenerLock and builds a
 * NativeEventHandlerDelegate whose handler is bound to the given or current looper. onDeviceEvent
 * posts each event code to that handler as an empty message, and release cuts the delegate's link
 * to the track.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Plays audio. The device reports playback positions as native events, which the track's
 * NativeEventHandlerDelegate handles on a looper and passes to the position listener.
 */
public class AudioTrack {
    /** Told when playback reaches the marker and at each notification period. */
    public interface OnPlaybackPositionUpdateListener {
        void onMarkerReached(AudioTrack track);

        void onPeriodicNotification(AudioTrack track);
    }

    /** Guards mPositionListener, which the native-event handler reads on its own looper. */
    final Object mPositionListenerLock = new Object();

    OnPlaybackPositionUpdateListener mPositionListener;

    /**
     * Replaced on every call with a non-null listener and left as it is when the listener is null.
     */
    NativeEventHandlerDelegate mEventHandlerDelegate;

    /**
     * Sets the listener for position events; they are handled on handler's looper, or on this
     * thread's looper without a handler.
     */
    public void setPlaybackPositionUpdateListener(OnPlaybackPositionUpdateListener listener,
            Handler handler) {
        synchronized (mPositionListenerLock) {
            mPositionListener = listener;
        }
        if (listener != null) {
            mEventHandlerDelegate = new NativeEventHandlerDelegate(this, this, handler);
        }
    }

    /** The device's call: a position event goes to the delegate's handler, if a listener is set. */
    void onDeviceEvent(int what) {
        if (mEventHandlerDelegate != null) {
            // The event code becomes the message's what; before any delegate exists, the event is
            // dropped.
            mEventHandlerDelegate.getHandler().sendEmptyMessage(what);
        }
    }

    /** The track is done with; the handler drops the position events still on their way. */
    public void release() {
        if (mEventHandlerDelegate != null) {
            // mAudioTrack is volatile, so the handler's looper thread sees the null without taking
            // a lock.
            mEventHandlerDelegate.mAudioTrack = null;
        }
    }

    /** Owns the handler that takes the native events of mAudioTrack. */
    static class NativeEventHandlerDelegate {
        final AudioTrack this$0;
        volatile AudioTrack mAudioTrack;
        private final Handler mHandler;

        NativeEventHandlerDelegate(AudioTrack owner, AudioTrack track, Handler handler) {
            this$0 = owner;
            mAudioTrack = track;
            // Looper.myLooper() is the calling thread's looper, and null when that thread has
            // none.
            Looper looper = handler != null ? handler.getLooper() : Looper.myLooper();
            mHandler = new AudioTrack$NativeEventHandlerDelegate$1(this, looper, track);
        }

        Handler getHandler() {
            return mHandler;
        }
    }
}
