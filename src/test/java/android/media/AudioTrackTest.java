/*
 * Tests that events an AudioOutput reports for an AudioTrack reach its position listener only
 * after the looper runs. Event 3 calls onMarkerReached and event 4 calls onPeriodicNotification;
 * any other event is written to System.err; a release before the run drops queued events. Each
 * listener call records whether the track it was passed is the test's own track.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Loopers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The device's position events go through the track's delegate handler. */
@RunWith(SandboxTestRunner.class)
public class AudioTrackTest {
    private final List<String> calls = new ArrayList<String>();
    private final AudioOutput output = new AudioOutput();
    private final AudioTrack track = new AudioTrack();
    private final AudioTrack.OnPlaybackPositionUpdateListener listener =
            new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack t) {
                    calls.add("marker " + (t == track));
                }

                @Override
                public void onPeriodicNotification(AudioTrack t) {
                    calls.add("period " + (t == track));
                }
            };

    /** Plays the device: reports the track's event, then the looper runs. */
    private void report(int event) {
        output.report(track, event);
        Loopers.runUntilIdle();
    }

    @Test
    public void markerAndPeriodEventsReachListener() {
        // Prepares this thread's looper before the listener is set with a null handler; the events
        // must still be handled by this looper for the assertion to hold.
        Loopers.mine();
        track.setPlaybackPositionUpdateListener(listener, null);
        // Each event is followed by its own looper run, so marker comes before period in the list.
        report(3);
        report(4);
        assertEquals(List.of("marker true", "period true"), calls);
    }

    @Test
    public void unknownEventIsOnlyLogged() {
        track.setPlaybackPositionUpdateListener(listener, new Handler(Loopers.mine()));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush makes the log line reach the buffer at once; finally restores the old stream
        // even if report throws.
        System.setErr(new PrintStream(err, true));
        try {
            report(9);
        } finally {
            System.setErr(old);
        }
        // The line holds the tag AudioTrack-Java, the handler class name and the event number 9.
        assertTrue(err.toString().contains("E/AudioTrack-Java: "
                + "[ android.media.AudioTrack.NativeEventHandler ] Unknown event type: 9"));
        // The unknown event reaches neither listener method.
        assertEquals(List.of(), calls);
    }

    @Test
    public void releasedTrackDropsEventsOnTheirWay() {
        track.setPlaybackPositionUpdateListener(listener, new Handler(Loopers.mine()));
        // No looper run here, so the event is still queued when release runs, and the later run
        // delivers nothing.
        output.report(track, 3);
        track.release();
        Loopers.runUntilIdle();
        assertEquals(List.of(), calls);
    }
}
