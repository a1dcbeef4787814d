/*
 * Keeps the generation number of the client shown and the state that client last sent: play state,
 * metadata, control flags and artwork size. setCurrentClientId switches or clears the client and
 * tells the keyguard's callback. The set* methods store a value only when it carries the current
 * generation. setKeyguardCallback must run before any client call, since those calls use
 * mTransportCallback.
 */
package com.android.internal.policy.impl.keyguard;

import android.content.Context;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.os.Bundle;
import android.view.View;

/**
 * The lock screen's music controls, its remote control display. It registers with the audio
 * service, which tells it which music player's client shows on it; that client sends it the
 * player's state. It passes a client starting or ending to show, and a change of its play state,
 * on to the keyguard through the callback it was given.
 */
public class KeyguardTransportControlView extends View implements IRemoteControlDisplay {
    KeyguardHostView.TransportCallback mTransportCallback;

    /** The generation of the client shown, -1 for none, and the state it sent, -1 before any. */
    private int mClientGeneration = -1;
    private int mPlayState = -1;
    private int mTransportControlFlags;
    private Bundle mMetadata = new Bundle();
    private int mArtworkWidth;
    private int mArtworkHeight;

    public KeyguardTransportControlView(Context context) {
        super(context);
    }

    /**
     * Takes the keyguard's callback, then registers with the audio service as its display: a
     * client may show at once.
     */
    public void setKeyguardCallback(KeyguardHostView.TransportCallback transportCallback) {
        // Set before registering, because the audio service may call setCurrentClientId at once,
        // and that call uses the callback.
        mTransportCallback = transportCallback;
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                .registerRemoteControlDisplay(this);
    }

    /** Whether a client shows on this display. */
    boolean showsClient() {
        return mClientGeneration != -1;
    }

    @Override
    public void setCurrentClientId(int clientGeneration, boolean clearing) {
        if (clearing) {
            mClientGeneration = -1;
            mTransportCallback.onListenerDetached();
        } else {
            mClientGeneration = clientGeneration;
            // Reset so that the new client's first play state is reported unless it is -1.
            mPlayState = -1;
            mTransportCallback.onListenerAttached();
        }
    }

    /** Takes the shown client's play state; a change goes on to the keyguard. */
    @Override
    public void setPlaybackState(int generationId, int state) {
        // Example: with client 3 shown, a late state from generation 2 is dropped, and a repeat of
        // the same state from 3 stores nothing and tells no one.
        if (generationId == mClientGeneration && state != mPlayState) {
            mPlayState = state;
            mTransportCallback.onPlayStateChanged();
        }
    }

    @Override
    public void setMetadata(int generationId, Bundle metadata) {
        // Values from other generations are dropped the same way, so an ended client can't
        // overwrite the new client's state.
        if (generationId == mClientGeneration) {
            mMetadata = metadata;
        }
    }

    @Override
    public void setTransportControlFlags(int generationId, int transportControlFlags) {
        if (generationId == mClientGeneration) {
            mTransportControlFlags = transportControlFlags;
        }
    }

    @Override
    public void setArtwork(int generationId, int width, int height) {
        if (generationId == mClientGeneration) {
            mArtworkWidth = width;
            mArtworkHeight = height;
        }
    }
}
