package android.hardware;

/** A sensor of the device, known by its type and its handle. */
public final class Sensor {
    private final int mType;
    private final int mHandle;

    /** The sensor list of the device makes its sensors. */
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
