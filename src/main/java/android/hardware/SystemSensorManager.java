package android.hardware;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Keeps the listeners registered for sensors. Each listener gets a ListenerDelegate whose handler
 * runs on the listener's looper and takes the device's events, which come from sPool and go back
 * to it once handled.
 */
public class SystemSensorManager {
    /** The events that carry readings from the device to the listeners, reused once handled. */
    static final SensorEventPool sPool = new SensorEventPool(3);

    private final Looper mMainLooper;

    final ArrayList<ListenerDelegate> mListeners = new ArrayList<ListenerDelegate>();

    /** Listeners registered without a handler get their events on mainLooper. */
    public SystemSensorManager(Looper mainLooper) {
        mMainLooper = mainLooper;
    }

    /**
     * Registers listener for sensor; its events are handled on handler's looper, or on the main
     * looper without a handler. A listener registered again keeps its delegate.
     */
    public boolean registerListener(SensorEventListener listener, Sensor sensor, Handler handler) {
        synchronized (mListeners) {
            ListenerDelegate delegate = null;
            for (ListenerDelegate each : mListeners) {
                if (each.mSensorEventListener == listener) {
                    delegate = each;
                }
            }
            if (delegate == null) {
                delegate = new ListenerDelegate(listener, handler);
                mListeners.add(delegate);
            }
            delegate.mSensors.add(sensor);
            return true;
        }
    }

    /** One registered listener: the sensors it listens to and what it has been told of them. */
    class ListenerDelegate {
        final SensorEventListener mSensorEventListener;
        final ArrayList<Sensor> mSensors = new ArrayList<Sensor>();
        /** The last accuracy reported, by sensor handle. */
        final SparseIntArray mSensorAccuracies = new SparseIntArray();
        /** Whether the first event of a sensor handle has been handled. */
        final SparseBooleanArray mFirstEvent = new SparseBooleanArray();
        final Handler mHandler;

        ListenerDelegate(SensorEventListener listener, Handler handler) {
            mSensorEventListener = listener;
            Looper looper = handler != null ? handler.getLooper() : mMainLooper;
            mHandler = new SystemSensorManager$ListenerDelegate$1(this, looper,
                    SystemSensorManager.this);
        }
    }

    /** Events for the device to fill, each with room for valuesSize values. */
    static final class SensorEventPool {
        private final int mValuesSize;
        private final ArrayDeque<SensorEvent> mPool = new ArrayDeque<SensorEvent>();

        SensorEventPool(int valuesSize) {
            mValuesSize = valuesSize;
        }

        /** A returned event if there is one, otherwise a new one. */
        synchronized SensorEvent getFromPool() {
            SensorEvent event = mPool.poll();
            return event != null ? event : new SensorEvent(mValuesSize);
        }

        synchronized void returnToPool(SensorEvent event) {
            mPool.push(event);
        }
    }
}
