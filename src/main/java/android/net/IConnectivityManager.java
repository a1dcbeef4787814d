/*
 * The two connectivity answers ConnectivityManager forwards: the active network and the background
 * data setting.
 */
package android.net;

/** The connectivity service, which tracks the networks and the background data setting. */
public interface IConnectivityManager {
    /** The network that data goes over now, or null when there is none. */
    NetworkInfo getActiveNetworkInfo();

    boolean getBackgroundDataSetting();
}
