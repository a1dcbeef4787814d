/*
 * A listener gets each reading through onSensorChanged and each accuracy change through
 * onAccuracyChanged.
 */
package android.hardware;

/** Receives the events of the sensors it was registered for, and their accuracy changes. */
public interface SensorEventListener {
    void onSensorChanged(SensorEvent event);

    void onAccuracyChanged(Sensor sensor, int accuracy);
}
