/*
 * Immutable type and handle that only this package can build; SystemSensorManager's listener
 * delegates key their per-sensor data by the handle.
 */
package android.hardware;

/** A sensor of the device, known by its type and its handle. */
public final class Sensor {
    private final int mType;
    private final int mHandle;

    /** The device makes its sensors, each of one type, each with its own handle. */
    Sensor(int type, int handle) {
        mType = type;
        mHandle = handle;
    }

    public int getHandle() {
        return mHandle;
    }

    public int getType() {
        return mType;
    }
}
