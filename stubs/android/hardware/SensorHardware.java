package android.hardware;

/**
 * A stand-in for the sensor hardware. It makes its sensors (a type and a handle each) and reports
 * a reading of one of them, stamped with the time it was taken, to the sensor manager it serves.
 */
public final class SensorHardware {
    private SystemSensorManager mManager;

    /** A sensor of this hardware. */
    public Sensor addSensor(int type, int handle) {
        return new Sensor(type, handle);
    }

    /** The manager that takes the readings from now on. */
    synchronized void serve(SystemSensorManager manager) {
        mManager = manager;
    }

    /** The sensor reads values with the given accuracy. */
    public synchronized void report(Sensor sensor, int accuracy, float... values) {
        mManager.onReading(sensor, values, accuracy, System.nanoTime());
    }
}
