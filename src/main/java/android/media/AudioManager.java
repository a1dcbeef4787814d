/*
 * Forwards remote control calls to IAudioService, passing each RemoteControlClient's
 * IRemoteControlClient rather than the client itself.
 */
package android.media;

/** Connects music players with remote control displays by asking the audio service. */
public class AudioManager {
    private final IAudioService mService;

    public AudioManager(IAudioService service) {
        mService = service;
    }

    /** The player's client shows on the remote control display, until a later one registers. */
    public void registerRemoteControlClient(RemoteControlClient rcClient) {
        // getIRemoteControlClient returns the same object every time, so unregistering a
        // registered client hands the service the very object it received.
        mService.registerRemoteControlClient(rcClient.getIRemoteControlClient());
    }

    public void unregisterRemoteControlClient(RemoteControlClient rcClient) {
        mService.unregisterRemoteControlClient(rcClient.getIRemoteControlClient());
    }

    /** The display shows the current player's client from now on. */
    public void registerRemoteControlDisplay(IRemoteControlDisplay rcd) {
        mService.registerRemoteControlDisplay(rcd);
    }
}
