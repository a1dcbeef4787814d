/*
 * Measures both clocks from the class's first use through System.nanoTime, so they start near zero
 * and agree exactly.
 */
package android.os;

/** Clocks of the device; uptime counts milliseconds since an arbitrary start. */
public final class SystemClock {
    private static final long START = System.nanoTime();

    private SystemClock() {
    }

    public static long uptimeMillis() {
        return (System.nanoTime() - START) / 1000000L;
    }

    public static long elapsedRealtime() {
        return uptimeMillis();
    }
}
