/*
 * Holds a player's playback state, transport flags and metadata and sends them to the one plugged
 * display. The player's setters store a value on the caller's thread and queue message 1, 2 or 3.
 * EventHandler reads the fields when that message runs, so it sends the latest value. Messages 5
 * to 8 record the requesting generation, the artwork size, the current generation and the display.
 */
package android.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A player's state for remote control displays. The player sets its state here; displays and the
 * audio service call it through the IRemoteControlClient it hands out. Each call becomes a message
 * for mEventHandler, which keeps the display, the generations and the artwork size, and sends the
 * player's state.
 */
public class RemoteControlClient {
    /** The player's state, sent to the plugged display when set and on request. */
    int mPlaybackState;
    int mTransportControlFlags;
    /**
     * Never edited in place: apply swaps in a new bundle, so a bundle already sent to the display
     * is not changed by later edits.
     */
    Bundle mMetadata = new Bundle();

    /** The generation a display last asked information of, and the artwork size it asked for. */
    private int mInternalClientGenId = -1;
    /**
     * Stays 0 until a display's request, message 5, records a size together with its generation.
     */
    private int mArtworkWidth;
    private int mArtworkHeight;
    /** The generation displays show now. */
    private int mCurrentClientGenId = -2;
    private IRemoteControlDisplay mRcDisplay;

    /**
     * Built once, so every caller of getIRemoteControlClient gets the same object.
     */
    private final IRemoteControlClient mIRCC = new RemoteControlClient$1(this);

    /** Null without a looper: the client then ignores every call. */
    final Handler mEventHandler;

    /** Handles the client's events on looper; without one it has no event handler. */
    public RemoteControlClient(Looper looper) {
        mEventHandler = looper == null ? null : new EventHandler(looper);
    }

    public IRemoteControlClient getIRemoteControlClient() {
        return mIRCC;
    }

    /** The player's play state (playing, paused, ...). */
    public void setPlaybackState(int state) {
        mPlaybackState = state;
        sendToDisplay(1);
    }

    /** The transport controls the player answers to, as flags. */
    public void setTransportControlFlags(int transportControlFlags) {
        mTransportControlFlags = transportControlFlags;
        sendToDisplay(3);
    }

    /** An edit of the player's metadata, starting from the metadata it has now. */
    public MetadataEditor editMetadata() {
        return new MetadataEditor();
    }

    /** Asks the event handler to send one part of the state (1 to 3), in place of a queued send. */
    private void sendToDisplay(int what) {
        if (mEventHandler != null) {
            // Removing first collapses repeats: two setPlaybackState calls before the handler runs
            // leave one message 1, which sends the second state.
            mEventHandler.removeMessages(what);
            mEventHandler.sendEmptyMessage(what);
        }
    }

    /** Collects the player's metadata changes; apply makes them the client's metadata. */
    public class MetadataEditor {
        /**
         * Copies the client's metadata when the editor is made; putString changes only this copy
         * until apply.
         */
        private final Bundle mEditedMetadata = new Bundle(mMetadata);

        public MetadataEditor putString(String key, String value) {
            mEditedMetadata.putString(key, value);
            return this;
        }

        /** The edited metadata becomes the player's and goes to the display. */
        public void apply() {
            // A fresh copy, so further putString calls on this editor do not alter the bundle
            // already applied.
            mMetadata = new Bundle(mEditedMetadata);
            sendToDisplay(2);
        }
    }

    /** Keeps the generations and the display (5 to 8) and sends the state asked for (1 to 4). */
    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Nothing is kept for later: if no display shows this client now, the change is
                // not sent.
                if (showsThisClient()) {
                    mRcDisplay.setPlaybackState(mInternalClientGenId, mPlaybackState);
                }
                break;
            case 2:
                if (showsThisClient()) {
                    mRcDisplay.setMetadata(mInternalClientGenId, mMetadata);
                }
                break;
            case 3:
                if (showsThisClient()) {
                    mRcDisplay.setTransportControlFlags(mInternalClientGenId,
                            mTransportControlFlags);
                }
                break;
            case 4:
                if (showsThisClient()) {
                    mRcDisplay.setArtwork(mInternalClientGenId, mArtworkWidth, mArtworkHeight);
                }
                break;
            case 5:
                // obj carries the generation as an Integer, and arg1 and arg2 carry the artwork
                // size; this case only records them and sends nothing.
                mInternalClientGenId = (Integer) msg.obj;
                mArtworkWidth = msg.arg1;
                mArtworkHeight = msg.arg2;
                break;
            case 6:
                mCurrentClientGenId = msg.arg1;
                break;
            case 7:
                // Replaces any display already plugged.
                mRcDisplay = (IRemoteControlDisplay) msg.obj;
                break;
            case 8:
                // Compared by identity, so unplugging a display other than the current one leaves
                // the current one plugged.
                if (mRcDisplay == msg.obj) {
                    mRcDisplay = null;
                }
                break;
            }
        }

        /** A display is plugged and shows the generation that asked for information. */
        private boolean showsThisClient() {
            // Starts false because the generations start at -1 and -2. After message 5 with
            // generation 7, message 6 with arg1 7 and a plugged display, it is true; a later
            // message 6 with 8 makes it false again.
            return mRcDisplay != null && mCurrentClientGenId == mInternalClientGenId;
        }
    }
}
