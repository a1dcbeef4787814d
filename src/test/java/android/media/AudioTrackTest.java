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

/** The track's native events go through its delegate's handler, NativeEventHandlerDelegate$1. */
@RunWith(SandboxTestRunner.class)
public class AudioTrackTest {
    private final List<String> calls = new ArrayList<String>();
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

    /** Plays the device: hands the native event to the handler and runs the looper. */
    private static void post(Handler handler, int what) {
        handler.sendEmptyMessage(what);
        Loopers.runUntilIdle();
    }

    @Test
    public void markerAndPeriodEventsReachListener() {
        Loopers.mine();
        track.setPlaybackPositionUpdateListener(listener, null);
        post(track.mEventHandlerDelegate.getHandler(), 3);
        post(track.mEventHandlerDelegate.getHandler(), 4);
        assertEquals(List.of("marker true", "period true"), calls);
    }

    @Test
    public void unknownEventIsOnlyLogged() {
        track.setPlaybackPositionUpdateListener(listener, new Handler(Loopers.mine()));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            post(track.mEventHandlerDelegate.getHandler(), 9);
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("E/AudioTrack-Java: "
                + "[ android.media.AudioTrack.NativeEventHandler ] Unknown event type: 9"));
        assertEquals(List.of(), calls);
    }

    @Test
    public void delegateWithoutTrackDropsEvents() {
        Handler looperHandler = new Handler(Loopers.mine());
        track.setPlaybackPositionUpdateListener(listener, looperHandler);
        post(new AudioTrack.NativeEventHandlerDelegate(track, null, looperHandler).getHandler(), 3);
        assertEquals(List.of(), calls);
    }
}
