package android.media;

/** The audio service, which shows the current music player's client on the remote control display. */
public interface IAudioService {
    /** The client becomes the current one, shown on the display. */
    void registerRemoteControlClient(IRemoteControlClient rcClient);

    /** The client leaves; the display shows it no more. */
    void unregisterRemoteControlClient(IRemoteControlClient rcClient);

    /** The display shows the current client from now on. */
    void registerRemoteControlDisplay(IRemoteControlDisplay rcd);
}
