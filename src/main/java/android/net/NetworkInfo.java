/*
 * Immutable: the connected flag is fixed at construction, and isConnected reports it.
 */
package android.net;

/** The state of a network: whether data can pass over it. */
public class NetworkInfo {
    private final boolean mConnected;

    public NetworkInfo(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
