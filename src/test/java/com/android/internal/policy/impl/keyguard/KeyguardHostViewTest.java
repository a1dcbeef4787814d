package com.android.internal.policy.impl.keyguard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.IRemoteControlClient;
import android.media.RemoteControlClient;
import android.os.Loopers;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * The transport control as the lock screen's remote control display; the test plays a music
 * player with its RemoteControlClient, the audio service and the user.
 */
@RunWith(SandboxTestRunner.class)
public class KeyguardHostViewTest {
    private final Context context = new Context();
    private KeyguardHostView host;
    private KeyguardWidgetPager pager;
    private KeyguardTransportControlView display;
    private RemoteControlClient player;

    @Before
    public void setUp() {
        player = new RemoteControlClient(Loopers.mine());
        host = new KeyguardHostView(context);
        pager = host.mWidgetPager;
        display = host.mTransportControl;
        // A widget the user added after the transport: pages are status, transport, widget.
        pager.addWidget(new View(context));
    }

    /** The audio service shows the player's client on the display, which asks its information. */
    private void showPlayer(int generation) {
        IRemoteControlClient remote = player.getIRemoteControlClient();
        remote.setCurrentClientGenerationId(generation);
        remote.plugRemoteControlDisplay(display);
        display.setCurrentClientId(generation, false);
        remote.onInformationRequested(generation, 0, 64, 64);
    }

    @Test
    public void attachAndPlayStateSwitchToTheTransport() {
        showPlayer(7);
        assertEquals(0, pager.getCurrentPage());
        Loopers.runUntilIdle();
        assertEquals(1, pager.getCurrentPage());

        pager.setCurrentPage(2);
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        assertEquals(1, pager.getCurrentPage());
    }

    @Test
    public void unchangedStateOrAnotherClientsStateSwitchesNothing() {
        showPlayer(7);
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        pager.setCurrentPage(2);
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        assertEquals(2, pager.getCurrentPage());

        // Another player's client shows now; this player's client hasn't been told yet.
        display.setCurrentClientId(8, false);
        Loopers.runUntilIdle();
        pager.setCurrentPage(2);
        player.setPlaybackState(2);
        Loopers.runUntilIdle();
        assertEquals(2, pager.getCurrentPage());
    }

    @Test
    public void clearingRemovesTheTransportAndSwitchesOnce() {
        showPlayer(7);
        Loopers.runUntilIdle();
        display.setCurrentClientId(7, true);
        player.getIRemoteControlClient().unplugRemoteControlDisplay(display);
        assertEquals(-1, pager.indexOfChild(display));
        assertEquals(1, pager.getCurrentPage());
        Loopers.runUntilIdle();
        assertEquals(0, pager.getCurrentPage());

        // Pages are status, widget: clearing again, with the transport gone, switches nothing.
        pager.setCurrentPage(1);
        display.setCurrentClientId(7, true);
        Loopers.runUntilIdle();
        assertEquals(1, pager.getCurrentPage());
    }
}
