package android.media;

import java.util.ArrayList;

/**
 * A stand-in for the audio service (another system service), the part that connects music
 * players with the remote control display. The most recently registered client still registered
 * is the current one: on becoming current it gets a new generation, which every client is told;
 * the display is plugged into it, told its generation and shown it, and the client is asked for
 * its information (artwork at its own size, -1 x -1). A client unregistering is unplugged; if it
 * was current, the display is told it was cleared and the client registered before it shows.
 */
public class AudioServiceStandIn implements IAudioService {
    /** The registered clients, the current one last. */
    private final ArrayList<IRemoteControlClient> mClients = new ArrayList<IRemoteControlClient>();
    private IRemoteControlDisplay mDisplay;
    private int mGeneration;

    @Override
    public synchronized void registerRemoteControlClient(IRemoteControlClient rcClient) {
        mClients.remove(rcClient);
        mClients.add(rcClient);
        newCurrentClient();
    }

    @Override
    public synchronized void unregisterRemoteControlClient(IRemoteControlClient rcClient) {
        boolean current = rcClient == mClients.get(mClients.size() - 1);
        mClients.remove(rcClient);
        if (mDisplay != null) {
            if (current) {
                mDisplay.setCurrentClientId(mGeneration, true);
            }
            rcClient.unplugRemoteControlDisplay(mDisplay);
        }
        if (current && !mClients.isEmpty()) {
            newCurrentClient();
        }
    }

    @Override
    public synchronized void registerRemoteControlDisplay(IRemoteControlDisplay rcd) {
        mDisplay = rcd;
        showCurrentClient();
    }

    /** The last client becomes current under a new generation. */
    private void newCurrentClient() {
        mGeneration++;
        for (IRemoteControlClient client : mClients) {
            client.setCurrentClientGenerationId(mGeneration);
        }
        showCurrentClient();
    }

    private void showCurrentClient() {
        if (mDisplay != null && !mClients.isEmpty()) {
            IRemoteControlClient current = mClients.get(mClients.size() - 1);
            current.plugRemoteControlDisplay(mDisplay);
            mDisplay.setCurrentClientId(mGeneration, false);
            current.onInformationRequested(mGeneration, 0, -1, -1);
        }
    }
}
