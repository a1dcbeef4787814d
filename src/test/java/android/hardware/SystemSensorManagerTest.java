/*
 * Drives a SystemSensorManager on this thread's looper with a SensorHardware: each test adds
 * sensors, reports readings with an accuracy, runs the looper, and compares the listener's calls,
 * recorded as "changed handle value" or "accuracy handle accuracy". JUnit builds a fresh instance
 * per test, so every test starts with an empty call list and one registered listener.
 */
package android.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The hardware's readings reach a registered listener through its delegate's handler. */
@RunWith(SandboxTestRunner.class)
public class SystemSensorManagerTest {
    private final List<String> calls = new ArrayList<String>();
    private final List<SensorEvent> events = new ArrayList<SensorEvent>();
    private final SensorHardware hardware = new SensorHardware();
    /**
     * Uses the same looper that read later runs, so queued readings are handled there.
     */
    private final SystemSensorManager manager = new SystemSensorManager(Loopers.mine(), hardware);
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            calls.add("changed " + event.sensor.getHandle() + " " + event.values[0]);
            events.add(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            calls.add("accuracy " + sensor.getHandle() + " " + accuracy);
        }
    };

    @Before
    public void register() {
        manager.registerListener(listener);
    }

    /** Plays the hardware: the sensor reads value, then the main looper runs. */
    private void read(Sensor sensor, int accuracy, float value) {
        hardware.report(sensor, accuracy, value);
        // Without this run the reading stays queued and the listener records nothing.
        Loopers.runUntilIdle();
    }

    @Test
    public void readingReachesListenerAfterAccuracyInAnEventTheNextReadingReuses() {
        // The second argument appears as the handle in the recorded calls; with type 2 the
        // reported accuracy is delivered once before the first reading.
        Sensor magnetic = hardware.addSensor(2, 7);
        read(magnetic, 1, 5f);
        read(magnetic, 1, 6f);
        // Accuracy 1 is not sent again with the second reading because it did not change.
        assertEquals(List.of("accuracy 7 1", "changed 7 5.0", "changed 7 6.0"), calls);
        // Both readings arrive in one SensorEvent object, so a listener that keeps an event sees
        // its values overwritten by later readings.
        assertSame(events.get(0), events.get(1));
    }

    @Test
    public void selfReportingTypesSkipNegativeAndUnchangedAccuracy() {
        Sensor orientation = hardware.addSensor(3, 4);
        // Accuracy -1 brings no accuracy call, 2 is delivered before the reading it came with, and
        // the repeated 2 is skipped.
        read(orientation, -1, 1f);
        read(orientation, 2, 2f);
        read(orientation, 2, 3f);
        assertEquals(List.of("changed 4 1.0", "accuracy 4 2", "changed 4 2.0", "changed 4 3.0"),
                calls);
    }

    @Test
    public void otherTypesGetAccuracyThreeOncePerHandle() {
        // Type 1 ignores the reported accuracy 0 and gets 3, once for handle 1 and once for handle
        // 2, each before that handle's first reading.
        Sensor first = hardware.addSensor(1, 1);
        Sensor second = hardware.addSensor(1, 2);
        read(first, 0, 1f);
        read(first, 0, 2f);
        read(second, 0, 3f);
        assertEquals(List.of("accuracy 1 3", "changed 1 1.0", "changed 1 2.0", "accuracy 2 3",
                "changed 2 3.0"), calls);
    }
}
