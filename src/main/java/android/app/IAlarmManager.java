package android.app;

/** The alarm service, which sends a pending broadcast when its time comes. */
public interface IAlarmManager {
    /**
     * Sets the alarm for the operation, in place of any set for an equal one; a positive interval
     * makes it come again that many milliseconds after each time it comes due.
     */
    void set(int type, long triggerAtTime, long interval, PendingIntent operation);

    /** Removes the alarms set for operations equal to this one. */
    void remove(PendingIntent operation);
}
