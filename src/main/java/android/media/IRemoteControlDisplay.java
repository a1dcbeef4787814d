/*
 * Receives a client's state; each state call carries the generation id of the client sending it.
 */
package android.media;

import android.os.Bundle;

/** Shows a remote control client's information; each call names the client generation. */
public interface IRemoteControlDisplay {
    /**
     * The audio service: the client of clientGeneration shows on this display now, or, clearing,
     * no client does any more.
     */
    void setCurrentClientId(int clientGeneration, boolean clearing);

    void setPlaybackState(int generationId, int state);

    /**
     * RemoteControlClient passes its current metadata bundle, which apply replaces rather than
     * edits.
     */
    void setMetadata(int generationId, Bundle metadata);

    void setTransportControlFlags(int generationId, int transportControlFlags);

    /** The artwork, at the size the display asked for (the project keeps no image type). */
    void setArtwork(int generationId, int width, int height);
}
