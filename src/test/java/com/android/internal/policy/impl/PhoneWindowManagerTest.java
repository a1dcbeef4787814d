package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Loopers;
import android.view.WindowManagerPolicy;

import com.android.screenshot.ScreenshotService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * Taking a screenshot through the screenshot service; the test plays the window manager adding the
 * bars' windows and the system connecting the service.
 */
@RunWith(SandboxTestRunner.class)
public class PhoneWindowManagerTest {
    private final Context context = new Context();
    private final ScreenshotService service = new ScreenshotService();
    private PhoneWindowManager policy;

    @Before
    public void setUp() {
        Loopers.mine();
        policy = new PhoneWindowManager(context);
    }

    /** The user holds volume down, then power, and lets both go: the chord binds the service. */
    private void chord() {
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_VOLUME_DOWN, true);
        assertNull(policy.mScreenshotConnection);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_POWER, true);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_POWER, false);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_VOLUME_DOWN, false);
    }

    /** The chord binds the service; the system hands it to the connection. */
    private ServiceConnection takeAndConnect() {
        chord();
        ServiceConnection conn = policy.mScreenshotConnection;
        conn.onServiceConnected(PhoneWindowManager.SCREENSHOT_SERVICE, service.onBind(new Intent()));
        return conn;
    }

    @Test
    public void connectedServiceGetsBarVisibility() {
        policy.addWindowLw(() -> true, WindowManagerPolicy.TYPE_STATUS_BAR);
        policy.addWindowLw(() -> true, WindowManagerPolicy.TYPE_NAVIGATION_BAR);
        takeAndConnect();
        assertEquals(1, service.screenshots().size());
        assertTrue(service.screenshots().get(0).statusBarVisible);
        assertTrue(service.screenshots().get(0).navigationBarVisible);
    }

    @Test
    public void hiddenOrMissingBarsGiveZero() {
        policy.addWindowLw(() -> false, WindowManagerPolicy.TYPE_STATUS_BAR);
        // An app's window, shown, is no bar.
        policy.addWindowLw(() -> true, 0);
        takeAndConnect();
        assertFalse(service.screenshots().get(0).statusBarVisible);
        assertFalse(service.screenshots().get(0).navigationBarVisible);
    }

    @Test
    public void replyUnbindsAndClearsTheConnection() {
        ServiceConnection conn = takeAndConnect();
        assertSame(conn, policy.mScreenshotConnection);
        Loopers.runUntilIdle();
        assertNull(policy.mScreenshotConnection);
        assertThrows(IllegalArgumentException.class, () -> context.unbindService(conn));
    }

    @Test
    public void staleConnectionSendsNothing() {
        chord();
        ServiceConnection conn = policy.mScreenshotConnection;
        policy.mScreenshotTimeout.run();
        conn.onServiceConnected(PhoneWindowManager.SCREENSHOT_SERVICE, service.onBind(new Intent()));
        assertTrue(service.screenshots().isEmpty());
    }

    @Test
    public void staleReplyClearsNothing() {
        takeAndConnect();
        policy.mScreenshotTimeout.run();
        chord();
        ServiceConnection current = policy.mScreenshotConnection;
        Loopers.runUntilIdle();
        assertSame(current, policy.mScreenshotConnection);
        context.unbindService(current);
    }

    @Test
    public void failedSendKeepsTheConnection() {
        service.kill();
        ServiceConnection conn = takeAndConnect();
        assertTrue(service.screenshots().isEmpty());
        assertSame(conn, policy.mScreenshotConnection);
    }
}
