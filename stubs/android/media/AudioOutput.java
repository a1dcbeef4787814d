package android.media;

/**
 * A stand-in for the audio output device that tracks play on. When told, it reports a position
 * event of a track: 3 the marker reached, 4 a notification period passed, or any other code.
 */
public final class AudioOutput {
    /** The device reports event for track. */
    public void report(AudioTrack track, int event) {
        track.onDeviceEvent(event);
    }
}
