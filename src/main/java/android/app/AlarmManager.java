/*
 * Forwards alarm requests to IAlarmManager. One-shot and repeating alarms differ only in the
 * interval passed, and cancelling relies on PendingIntent equality.
 */
package android.app;

/** Schedules broadcasts for a time to come by asking the alarm service. */
public class AlarmManager {
    /** Trigger times count on SystemClock.elapsedRealtime(); the alarm wakes the device. */
    public static final int ELAPSED_REALTIME_WAKEUP = 2;

    private final IAlarmManager mService;

    public AlarmManager(IAlarmManager service) {
        mService = service;
    }

    /** Sends the operation's broadcast once at triggerAtMillis, in place of an alarm set for it. */
    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        // An interval of 0 is what makes the alarm one-shot.
        mService.set(type, triggerAtMillis, 0, operation);
    }

    /** Sends the operation's broadcast at triggerAtMillis and then every intervalMillis. */
    public void setRepeating(int type, long triggerAtMillis, long intervalMillis, PendingIntent operation) {
        mService.set(type, triggerAtMillis, intervalMillis, operation);
    }

    /** Removes any alarm set for an operation equal to this one. */
    public void cancel(PendingIntent operation) {
        // Matches by PendingIntent.equals, so any pending broadcast from the same Context with the
        // same action cancels the alarm, whatever its extras.
        mService.remove(operation);
    }
}
