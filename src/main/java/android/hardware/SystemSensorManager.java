/*
 * Fans each hardware reading out to every registered listener. The constructor hands this manager
 * to the hardware. onReading takes one pooled event per listener, copies the reading into it and
 * posts it as message 0 to that listener's handler on the main looper. The listener list is
 * guarded by its own lock, while the static pool is shared by all managers and synchronized on
 * itself.
 */
package android.hardware;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Keeps the listeners registered for sensors. Each listener gets a ListenerDelegate whose handler
 * runs on the main looper and takes the device's events, which come from sPool and go back
 * to it once handled.
 */
public class SystemSensorManager {
    /** The events that carry readings from the device to the listeners, reused once handled. */
    static final SensorEventPool sPool = new SensorEventPool(3);

    private final Looper mMainLooper;

    private final ArrayList<ListenerDelegate> mListeners = new ArrayList<ListenerDelegate>();

    /** Takes the readings of hardware; listeners get their events on mainLooper. */
    public SystemSensorManager(Looper mainLooper, SensorHardware hardware) {
        mMainLooper = mainLooper;
        hardware.serve(this);
    }

    /** Registers listener; its events are handled on the main looper. */
    public void registerListener(SensorEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(new ListenerDelegate(listener));
        }
    }

    /** A reading of the hardware goes to every listener, each in its own event from sPool. */
    void onReading(Sensor sensor, float[] values, int accuracy, long timestamp) {
        // Holding the lock while iterating stops a concurrent registerListener from changing the
        // list mid-loop, which would make the iterator throw.
        synchronized (mListeners) {
            for (ListenerDelegate delegate : mListeners) {
                // Each listener gets its own event, so one listener's handling never shares data
                // with another's; with two listeners and an empty pool, one reading makes two new
                // events.
                SensorEvent event = sPool.getFromPool();
                event.sensor = sensor;
                // Copying lets the caller reuse its values array; the event's array must hold at
                // least values.length entries.
                System.arraycopy(values, 0, event.values, 0, values.length);
                event.accuracy = accuracy;
                event.timestamp = timestamp;
                delegate.mHandler.sendMessage(delegate.mHandler.obtainMessage(0, event));
            }
        }
    }

    /** One registered listener and what it has been told of each sensor. */
    class ListenerDelegate {
        final SensorEventListener mSensorEventListener;
        /** The last accuracy reported, by sensor handle. */
        final SparseIntArray mSensorAccuracies = new SparseIntArray();
        /** Whether the first event of a sensor handle has been handled. */
        final SparseBooleanArray mFirstEvent = new SparseBooleanArray();
        final Handler mHandler;

        ListenerDelegate(SensorEventListener listener) {
            mSensorEventListener = listener;
            // Each delegate has its own handler, bound to the main looper that the constructor
            // stored.
            mHandler = new SystemSensorManager$ListenerDelegate$1(this, mMainLooper,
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
            // Events are pushed and polled at the same end, so the most recently returned one is
            // reused first; the pool never shrinks.
            return event != null ? event : new SensorEvent(mValuesSize);
        }

        synchronized void returnToPool(SensorEvent event) {
            mPool.push(event);
        }
    }
}
