package com.android.internal.policy.impl.keyguard;

import android.content.Context;
import android.view.View;

/**
 * The lock screen's music controls. The music player attached to it tells it of its state, and
 * it passes that on to the keyguard through the callback it was given.
 */
public class KeyguardTransportControlView extends View {
    KeyguardHostView.TransportCallback mTransportCallback;

    public KeyguardTransportControlView(Context context) {
        super(context);
    }

    public void setKeyguardCallback(KeyguardHostView.TransportCallback transportCallback) {
        mTransportCallback = transportCallback;
    }
}
