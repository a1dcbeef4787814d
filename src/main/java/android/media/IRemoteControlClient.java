/*
 * The calls RemoteControlClient answers through the object it hands out; display plugging and
 * generations decide whether its state is sent at all.
 */
package android.media;

/** The calls a remote control client takes from the audio service and from its displays. */
public interface IRemoteControlClient {
    /** A display asks generation clientGeneration for its information, artwork sized as given. */
    void onInformationRequested(int clientGeneration, int infoFlags, int artWidth, int artHeight);

    /** The generation of the client that displays now show. */
    void setCurrentClientGenerationId(int clientGeneration);

    /**
     * A later plug replaces the display that RemoteControlClient holds.
     */
    void plugRemoteControlDisplay(IRemoteControlDisplay display);

    /**
     * RemoteControlClient drops the display only when it is the one plugged now.
     */
    void unplugRemoteControlDisplay(IRemoteControlDisplay display);

    /** The client's own side of the interface. */
    abstract class Stub implements IRemoteControlClient {
        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }
    }
}
