/*
 * Forwards connectivity questions to IConnectivityManager and returns its answers unchanged.
 */
package android.net;

/** Answers questions about the state of network connectivity by asking the connectivity service. */
public class ConnectivityManager {
    private final IConnectivityManager mService;

    public ConnectivityManager(IConnectivityManager service) {
        mService = service;
    }

    public NetworkInfo getActiveNetworkInfo() {
        // Null when no network is active, as the service reports it.
        return mService.getActiveNetworkInfo();
    }

    /** Whether applications may use data in the background. */
    public boolean getBackgroundDataSetting() {
        return mService.getBackgroundDataSetting();
    }
}
