package com.android.internal.policy.impl.keyguard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Loopers;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The transport control's callback; the test plays the music player's side of the control. */
@RunWith(SandboxTestRunner.class)
public class KeyguardHostViewTest {
    private final Context context = new Context();
    private KeyguardHostView host;
    private KeyguardHostView.TransportCallback callback;

    @Before
    public void setUp() {
        Loopers.mine();
        host = new KeyguardHostView(context);
        callback = host.mTransportControl.mTransportCallback;
        // A widget the user added after the transport: pages are status, transport, widget.
        host.mWidgetPager.addWidget(new View(context));
    }

    @Test
    public void attachAndPlayStatePostThePageSwitch() {
        callback.onListenerAttached();
        assertEquals(0, host.mWidgetPager.getCurrentPage());
        Loopers.runUntilIdle();
        assertEquals(1, host.mWidgetPager.getCurrentPage());

        host.mWidgetPager.setCurrentPage(2);
        callback.onPlayStateChanged();
        Loopers.runUntilIdle();
        assertEquals(1, host.mWidgetPager.getCurrentPage());
    }

    @Test
    public void detachRemovesTheTransportAndPostsTheSwitch() {
        host.mWidgetPager.setCurrentPage(1);
        callback.onListenerDetached();
        assertEquals(-1, host.mWidgetPager.indexOfChild(host.mTransportControl));
        assertEquals(1, host.mWidgetPager.getCurrentPage());
        Loopers.runUntilIdle();
        assertEquals(0, host.mWidgetPager.getCurrentPage());
    }

    @Test
    public void detachWithoutRemovalPostsNothing() {
        host.removeTransportFromWidgetPager();
        host.mWidgetPager.setCurrentPage(1);
        callback.onListenerDetached();
        Loopers.runUntilIdle();
        assertEquals(1, host.mWidgetPager.getCurrentPage());
    }
}
