/*
 * Checks how the lock screen's widget pager follows music players registered with the audio
 * service: registering a RemoteControlClient, or changing its playback state, switches to the
 * transport page once the looper runs, while unregistering removes that page at once and then
 * switches to the status page on the next run. Setup makes the AudioManager the context's audio
 * service before KeyguardHostView is built, so the view can find it.
 */
package com.android.internal.policy.impl.keyguard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioServiceStandIn;
import android.media.RemoteControlClient;
import android.os.Loopers;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * The transport control as the lock screen's remote control display; the test plays music players,
 * which register their RemoteControlClients with the audio service, and the user.
 */
@RunWith(SandboxTestRunner.class)
public class KeyguardHostViewTest {
    private final Context context = new Context();
    private final AudioManager audio = new AudioManager(new AudioServiceStandIn());
    private KeyguardWidgetPager pager;
    private RemoteControlClient player;

    @Before
    public void setUp() {
        context.addSystemService(Context.AUDIO_SERVICE, audio);
        player = new RemoteControlClient(Loopers.mine());
        pager = new KeyguardHostView(context).mWidgetPager;
        // A widget the user added after the transport: pages are status, transport, widget.
        pager.addWidget(new View(context));
    }

    @Test
    public void attachAndPlayStateSwitchToTheTransport() {
        audio.registerRemoteControlClient(player);
        // The switch is posted, so the pager stays on page 0 until the looper runs.
        assertEquals(0, pager.getCurrentPage());
        Loopers.runUntilIdle();
        assertEquals(1, pager.getCurrentPage());

        pager.setCurrentPage(2);
        // State 3 is a change from the state before, so the pager is switched back from the widget
        // to the transport.
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        assertEquals(1, pager.getCurrentPage());
    }

    @Test
    public void unchangedStateSwitchesNothing() {
        audio.registerRemoteControlClient(player);
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        pager.setCurrentPage(2);
        // Setting state 3 again is no change, so the user's choice of page 2 stands.
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        assertEquals(2, pager.getCurrentPage());
    }

    @Test
    public void detachRemovesTheTransportAndSwitchesOnce() {
        audio.registerRemoteControlClient(player);
        Loopers.runUntilIdle();
        pager.setCurrentPage(2);
        // With the transport removed, the widget moves from page 2 down to page 1, the number the
        // pager keeps.
        audio.unregisterRemoteControlClient(player);
        // Pages are status, widget: the user's page number is kept while there is such a page.
        assertEquals(1, pager.getCurrentPage());
        Loopers.runUntilIdle();
        // The posted switch then lands on the status page.
        assertEquals(0, pager.getCurrentPage());

        // A player gone again before the switch runs, with the transport out: the status page.
        pager.setCurrentPage(1);
        RemoteControlClient brief = new RemoteControlClient(Loopers.mine());
        audio.registerRemoteControlClient(brief);
        // Registering and unregistering before the looper runs leaves the transport out when the
        // switch runs, so it goes to page 0.
        audio.unregisterRemoteControlClient(brief);
        Loopers.runUntilIdle();
        assertEquals(0, pager.getCurrentPage());
    }

    @Test
    public void aPlayerAttachingAfterADetachShowsTheTransport() {
        audio.registerRemoteControlClient(player);
        player.setPlaybackState(3);
        Loopers.runUntilIdle();
        audio.unregisterRemoteControlClient(player);
        Loopers.runUntilIdle();

        RemoteControlClient next = new RemoteControlClient(Loopers.mine());
        audio.registerRemoteControlClient(next);
        next.setPlaybackState(3);
        Loopers.runUntilIdle();
        // The new player's transport is back at page 1 and the switch reaches it.
        assertEquals(1, pager.getCurrentPage());
    }
}
