/*
 * Static pass-throughs to WifiDriver. Each returns whether the driver call succeeded, and
 * WifiStateMachine logs or keeps its state when one returns false.
 */
package android.net.wifi;

/** The native calls into the Wi-Fi driver: load, unload, stop, start and scan. */
public class WifiNative {
    public static boolean loadDriver() {
        return WifiDriver.load();
    }

    public static boolean unloadDriver() {
        return WifiDriver.unload();
    }

    /**
     * A false result leaves WifiStateMachine's mDriverStopped unset.
     */
    public static boolean stopDriver() {
        return WifiDriver.stop();
    }

    public static boolean startDriver() {
        return WifiDriver.start();
    }

    /** Asks the driver for an active scan (probe requests) or a passive one (listening only). */
    public static boolean scan(boolean active) {
        return WifiDriver.scan(active);
    }
}
