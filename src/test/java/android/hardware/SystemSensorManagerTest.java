package android.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** A registered listener's events go through its delegate's handler, ListenerDelegate$1. */
@RunWith(SandboxTestRunner.class)
public class SystemSensorManagerTest {
    private final List<String> calls = new ArrayList<String>();
    private final SystemSensorManager manager = new SystemSensorManager(Loopers.mine());
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            calls.add("changed " + event.sensor.getHandle() + " " + event.values[0]);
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

    /** Plays the device: fills an event from the pool and hands it to the listener's handler. */
    private SensorEvent deliver(Sensor sensor, int accuracy, float value) {
        SensorEvent event = SystemSensorManager.sPool.getFromPool();
        event.sensor = sensor;
        event.accuracy = accuracy;
        event.values[0] = value;
        Handler handler = manager.mListeners.get(0).mHandler;
        handler.sendMessage(handler.obtainMessage(0, event));
        Loopers.runUntilIdle();
        return event;
    }

    @Test
    public void eventReachesListenerAfterAccuracyAndGoesBackToPool() {
        Sensor magnetic = new Sensor(2, 7);
        SensorEvent event = deliver(magnetic, 1, 5f);
        assertEquals(List.of("accuracy 7 1", "changed 7 5.0"), calls);
        assertSame(event, SystemSensorManager.sPool.getFromPool());
    }

    @Test
    public void selfReportingTypesSkipNegativeAndUnchangedAccuracy() {
        Sensor orientation = new Sensor(3, 4);
        deliver(orientation, -1, 1f);
        deliver(orientation, 2, 2f);
        deliver(orientation, 2, 3f);
        assertEquals(List.of("changed 4 1.0", "accuracy 4 2", "changed 4 2.0", "changed 4 3.0"),
                calls);
    }

    @Test
    public void otherTypesGetAccuracyThreeOncePerHandle() {
        Sensor first = new Sensor(1, 1);
        Sensor second = new Sensor(1, 2);
        deliver(first, 0, 1f);
        deliver(first, 0, 2f);
        deliver(second, 0, 3f);
        assertEquals(List.of("accuracy 1 3", "changed 1 1.0", "changed 1 2.0", "accuracy 2 3",
                "changed 2 3.0"), calls);
    }
}
