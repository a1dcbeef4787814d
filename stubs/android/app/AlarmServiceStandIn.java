package android.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * A stand-in for the alarm service (another system service). It keeps the alarms it is set and,
 * when one comes due on the real clock, sends its broadcast through the Context it was set from,
 * on a handler of the looper it is given; a repeating alarm stays set for its next time. Trigger
 * times count on SystemClock.elapsedRealtime(), the clock of ELAPSED_REALTIME_WAKEUP, and the
 * device here is always awake.
 */
public class AlarmServiceStandIn implements IAlarmManager {
    /** One alarm set: it sends its broadcast when the handler runs it. */
    private final class Alarm implements Runnable {
        final PendingIntent operation;
        final long interval;

        Alarm(PendingIntent operation, long interval) {
            this.operation = operation;
            this.interval = interval;
        }

        @Override
        public void run() {
            synchronized (AlarmServiceStandIn.this) {
                if (interval > 0) {
                    mHandler.postDelayed(this, interval);
                } else {
                    mAlarms.remove(this);
                }
            }
            operation.send();
        }
    }

    private final Handler mHandler;
    private final ArrayList<Alarm> mAlarms = new ArrayList<Alarm>();

    public AlarmServiceStandIn(Looper looper) {
        mHandler = new Handler(looper);
    }

    @Override
    public synchronized void set(int type, long triggerAtTime, long interval, PendingIntent operation) {
        remove(operation);
        Alarm alarm = new Alarm(operation, interval);
        mAlarms.add(alarm);
        // The type argument is never read, so every trigger time counts on elapsedRealtime; the
        // real alarm service instead reads RTC and RTC_WAKEUP trigger times as wall-clock
        // milliseconds.
        mHandler.postDelayed(alarm, triggerAtTime - SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void remove(PendingIntent operation) {
        for (int i = mAlarms.size() - 1; i >= 0; i--) {
            Alarm alarm = mAlarms.get(i);
            if (alarm.operation.equals(operation)) {
                mHandler.removeCallbacks(alarm);
                mAlarms.remove(i);
            }
        }
    }

    /** Forgets every alarm set, as a restarted service would. */
    public synchronized void reset() {
        for (Alarm alarm : mAlarms) {
            mHandler.removeCallbacks(alarm);
        }
        mAlarms.clear();
    }

    /** Whether an alarm is set for an operation equal to this one. */
    public synchronized boolean isSet(PendingIntent operation) {
        for (Alarm alarm : mAlarms) {
            if (alarm.operation.equals(operation)) {
                return true;
            }
        }
        return false;
    }
}
