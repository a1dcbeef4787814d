/*
 * Shows hours and minutes in a TextView. The constructor registers a TimeChangedReceiver for the
 * tick, time-set and time-zone broadcasts and then shows the time at once. Each broadcast posts a
 * DigitalClock$TimeChangedReceiver$1 to run on the clock's thread, given the clock and a flag
 * saying whether the zone changed.
 */
package com.android.internal.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A clock that shows the time of day (hours and minutes) in the time zone of its calendar. It
 * updates when the time ticks or is set, and takes a new calendar when the time zone changes.
 */
public class DigitalClock extends TextView {
    /**
     * Not final: Calendar.getInstance takes the default time zone at the moment it is called, so a
     * zone change needs a new calendar.
     */
    Calendar mCalendar;

    /** Hears the time and time-zone broadcasts and has the clock updated on its own thread. */
    static class TimeChangedReceiver extends BroadcastReceiver {
        private final DigitalClock mClock;

        TimeChangedReceiver(DigitalClock clock) {
            mClock = clock;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean timezoneChanged = Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction());
            mClock.post(new DigitalClock$TimeChangedReceiver$1(this, timezoneChanged, mClock));
        }
    }

    public DigitalClock(Context context) {
        super(context);
        mCalendar = Calendar.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(new TimeChangedReceiver(this), filter);
        // Shows the time now, so the text is not blank until the first broadcast arrives.
        updateTime();
    }

    /** Sets the calendar to now and shows its time. */
    void updateTime() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // H gives 24-hour hours with no padding, so five past nine shows as 9:05 in the morning
        // and 21:05 in the evening.
        SimpleDateFormat format = new SimpleDateFormat("H:mm");
        format.setTimeZone(mCalendar.getTimeZone());
        setText(format.format(mCalendar.getTime()));
    }
}
