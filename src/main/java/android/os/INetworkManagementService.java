package android.os;

import android.net.wifi.WifiConfiguration;

/** The network-management service: here the soft access point on a Wi-Fi interface. */
public interface INetworkManagementService {
    /** Starts an access point with the given configuration on the interface. */
    void startAccessPoint(WifiConfiguration wifiConfig, String iface) throws RemoteException;

    /** Stops the access point on the interface. */
    void stopAccessPoint(String iface) throws RemoteException;
}
