package android.os;

import android.net.wifi.WifiConfiguration;

import java.util.HashMap;

/**
 * A stand-in for the network-management daemon behind INetworkManagementService. It keeps the
 * access point running on each interface with its configuration; starting one on an interface that
 * already has one fails, as does any call once a test has called setBroken(true).
 */
public class NetworkManagementDaemon implements INetworkManagementService {
    private final HashMap<String, WifiConfiguration> mAccessPoints = new HashMap<String, WifiConfiguration>();
    private boolean mBroken;

    @Override
    public synchronized void startAccessPoint(WifiConfiguration wifiConfig, String iface) {
        if (mBroken) {
            throw new IllegalStateException("Error communicating with native daemon to start softap");
        }
        if (mAccessPoints.containsKey(iface)) {
            throw new IllegalStateException("Access point already started on " + iface);
        }
        mAccessPoints.put(iface, wifiConfig);
    }

    @Override
    public synchronized void stopAccessPoint(String iface) {
        if (mBroken) {
            throw new IllegalStateException("Error communicating with native daemon to stop softap");
        }
        mAccessPoints.remove(iface);
    }

    /** The configuration of the access point running on the interface, or null. */
    public synchronized WifiConfiguration accessPointOn(String iface) {
        return mAccessPoints.get(iface);
    }

    public synchronized void setBroken(boolean broken) {
        mBroken = broken;
    }
}
