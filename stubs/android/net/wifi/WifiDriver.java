package android.net.wifi;

/**
 * A stand-in for the Wi-Fi driver that WifiNative talks to. Loading starts it, stopping and
 * unloading end that, a loaded driver starts again on request, and it scans only while loaded and
 * started; it keeps the scans it was asked for. A test breaks it with setBroken(true): then every call fails.
 */
public final class WifiDriver {
    private static boolean sLoaded;
    private static boolean sStarted;
    private static boolean sBroken;
    private static int sScans;
    private static boolean sLastScanActive;

    private WifiDriver() {
    }

    static synchronized boolean load() {
        if (sBroken) {
            return false;
        }
        sLoaded = true;
        sStarted = true;
        return true;
    }

    static synchronized boolean unload() {
        if (sBroken) {
            return false;
        }
        sLoaded = false;
        sStarted = false;
        return true;
    }

    static synchronized boolean stop() {
        if (sBroken || !sLoaded) {
            return false;
        }
        sStarted = false;
        return true;
    }

    static synchronized boolean start() {
        if (sBroken || !sLoaded) {
            return false;
        }
        sStarted = true;
        return true;
    }

    static synchronized boolean scan(boolean active) {
        if (sBroken || !sStarted) {
            return false;
        }
        sScans++;
        sLastScanActive = active;
        return true;
    }

    public static synchronized boolean isLoaded() {
        return sLoaded;
    }

    public static synchronized boolean isStarted() {
        return sStarted;
    }

    public static synchronized int scans() {
        return sScans;
    }

    public static synchronized boolean lastScanActive() {
        return sLastScanActive;
    }

    public static synchronized void setBroken(boolean broken) {
        sBroken = broken;
    }

    /** Back to a driver that is not loaded, not broken and has scanned nothing. */
    public static synchronized void reset() {
        sLoaded = false;
        sStarted = false;
        sBroken = false;
        sScans = 0;
        sLastScanActive = false;
    }
}
