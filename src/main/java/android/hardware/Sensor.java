package android.hardware;

/** A sensor of the device, known by its type and its handle. */
public final class Sensor {
}
