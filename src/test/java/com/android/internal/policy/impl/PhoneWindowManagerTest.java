/*
 * Drives PhoneWindowManager's screenshot path: the volume-down and power chord binds the
 * screenshot service, the service gets a request saying whether the status and navigation bars are
 * visible, and its reply ends the screenshot so a later chord can start another. Each test builds
 * the policy over a Context where a ScreenshotService is installed under SCREENSHOT_SERVICE and
 * reads the requests the service recorded. chord only starts the bind; runUntilIdle delivers the
 * connection, request and reply; mScreenshotTimeout is run by hand to let the wait expire.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Loopers;
import android.view.WindowManagerPolicy;

import com.android.screenshot.ScreenshotService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * Taking a screenshot through the screenshot service; the test installs the service and plays the
 * window manager adding the bars' windows and the user pressing the keys.
 */
@RunWith(SandboxTestRunner.class)
public class PhoneWindowManagerTest {
    private final Context context = new Context();
    private final ScreenshotService service = new ScreenshotService();
    private PhoneWindowManager policy;

    @Before
    public void setUp() {
        Loopers.mine();
        // The service is installed before the policy exists, so the policy's first chord can find
        // it.
        install(context, service);
        policy = new PhoneWindowManager(context);
    }

    private static void install(Context where, ScreenshotService app) {
        where.installService(new Intent().setComponent(PhoneWindowManager.SCREENSHOT_SERVICE), app);
    }

    /** The user holds volume down, then power, and lets both go: the chord binds the service. */
    private void chord() {
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_VOLUME_DOWN, true);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_POWER, true);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_POWER, false);
        policy.interceptKeyBeforeQueueing(PhoneWindowManager.KEYCODE_VOLUME_DOWN, false);
    }

    /** The chord, then the system hands the service over and the service replies. */
    private void screenshot() {
        chord();
        Loopers.runUntilIdle();
    }

    @Test
    public void connectedServiceGetsBarVisibility() {
        // Each window reports visibility through its lambda, and its type decides which bar it is.
        policy.addWindowLw(() -> true, WindowManagerPolicy.TYPE_STATUS_BAR);
        policy.addWindowLw(() -> true, WindowManagerPolicy.TYPE_NAVIGATION_BAR);
        screenshot();
        // One request, with both bars reported visible.
        assertEquals(1, service.screenshots().size());
        assertTrue(service.screenshots().get(0).statusBarVisible);
        assertTrue(service.screenshots().get(0).navigationBarVisible);
    }

    @Test
    public void hiddenOrMissingBarsGiveZero() {
        policy.addWindowLw(() -> false, WindowManagerPolicy.TYPE_STATUS_BAR);
        // An app's window, shown, is no bar.
        policy.addWindowLw(() -> true, 0);
        screenshot();
        assertFalse(service.screenshots().get(0).statusBarVisible);
        assertFalse(service.screenshots().get(0).navigationBarVisible);
    }

    @Test
    public void replyEndsTheScreenshotSoTheNextChordTakesAnother() {
        screenshot();
        // Both requests arrive, so the first reply cleared the screenshot in progress before the
        // second chord.
        screenshot();
        assertEquals(2, service.screenshots().size());
    }

    @Test
    public void nothingInstalledLeavesNoConnection() {
        Context bare = new Context();
        policy = new PhoneWindowManager(bare);
        // The first chord finds nothing to bind; after installing, the second chord binds, and
        // only that one is recorded, so the failed attempt left nothing in the way.
        screenshot();
        install(bare, service);
        screenshot();
        assertEquals(1, service.screenshots().size());
    }

    @Test
    public void staleConnectionSendsNothing() {
        chord();
        // The service is not handed over before the timeout.
        policy.mScreenshotTimeout.run();
        // The connection handed over after the timeout has run sends no request.
        Loopers.runUntilIdle();
        assertTrue(service.screenshots().isEmpty());
    }

    @Test
    public void staleReplyClearsNothing() {
        chord();
        // While the service takes the screenshot, the timeout passes and the user takes another.
        new Handler().post(() -> {
            policy.mScreenshotTimeout.run();
            chord();
        });
        Loopers.runUntilIdle();
        // The first reply left the second connection current, so the service got its request.
        assertEquals(2, service.screenshots().size());
    }

    @Test
    public void failedSendKeepsTheConnection() {
        // Killing the service makes the send fail; the connection kept afterwards means the
        // restarted service never gets a request from the next chord.
        service.kill();
        screenshot();
        // The service's app is installed anew; the screenshot in progress still holds the chord.
        ScreenshotService restarted = new ScreenshotService();
        install(context, restarted);
        screenshot();
        assertTrue(restarted.screenshots().isEmpty());
    }
}
