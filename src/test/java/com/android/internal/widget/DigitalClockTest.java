/*
 * Sends time broadcasts through the clock's Context and checks its receiver. A time-zone change
 * replaces the clock's Calendar with one in the new default zone, while any other time change
 * keeps the same Calendar. Both kinds of change refresh the text. setUp clears the text so that a
 * refresh shows up as non-empty text, and tearDown restores the JVM default zone that the zone
 * test changes.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.os.Loopers;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The clock's time-changed receiver; the test sends the system's time broadcasts. */
@RunWith(SandboxTestRunner.class)
public class DigitalClockTest {
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final Context context = new Context();
    private DigitalClock clock;

    @Before
    public void setUp() {
        Loopers.mine();
        clock = new DigitalClock(context);
        clock.setText("");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void timeZoneChangeRenewsTheCalendarAndUpdates() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:45"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Still empty right after the broadcast: the refresh only happens once the looper runs.
        assertEquals("", clock.getText());
        Loopers.runUntilIdle();
        assertEquals("GMT+05:45", clock.mCalendar.getTimeZone().getID());
        assertNotEquals("", clock.getText());
    }

    @Test
    public void otherTimeChangeKeepsTheCalendarAndUpdates() {
        Calendar calendar = clock.mCalendar;
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Loopers.runUntilIdle();
        assertSame(calendar, clock.mCalendar);
        assertNotEquals("", clock.getText());
    }
}
