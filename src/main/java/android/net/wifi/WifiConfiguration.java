package android.net.wifi;

/** A Wi-Fi network's configuration; the soft access point is started with one. */
public class WifiConfiguration {
}
