package android.net;

/**
 * A stand-in for the connectivity service (another system service, driven by the network
 * devices). It answers from what it is told: whether a network is connected and whether background
 * data is allowed (it is until told otherwise).
 */
public class ConnectivityServiceStandIn implements IConnectivityManager {
    private volatile boolean mConnected;
    private volatile boolean mBackgroundData = true;

    /** A network comes up. */
    public void connect() {
        mConnected = true;
    }

    /** The network goes away. */
    public void disconnect() {
        mConnected = false;
    }

    public void setBackgroundDataSetting(boolean allowBackgroundData) {
        mBackgroundData = allowBackgroundData;
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        return mConnected ? new NetworkInfo(true) : null;
    }

    @Override
    public boolean getBackgroundDataSetting() {
        return mBackgroundData;
    }
}
