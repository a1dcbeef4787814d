/*
 * Wraps an intent together with the Context that will send it, so the alarm service can send it
 * later and find its alarms by equality.
 */
package android.app;

import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * A broadcast that another program (the alarm service) sends later on behalf of the Context that
 * made it. Two pending broadcasts are equal when they come from the same Context with the same
 * action; their extras don't tell them apart, so a newer one replaces an older one's alarm.
 */
public final class PendingIntent {
    private final Context mContext;
    private final Intent mIntent;

    private PendingIntent(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /** A pending broadcast of the intent, extras and all, through the context. */
    public static PendingIntent getBroadcast(Context context, Intent intent) {
        return new PendingIntent(context, intent);
    }

    /** Sends the broadcast through the Context it was made from. */
    public void send() {
        // Receivers run at once on the calling thread, because Context.sendBroadcast delivers that
        // way.
        mContext.sendBroadcast(mIntent);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PendingIntent)) {
            return false;
        }
        PendingIntent that = (PendingIntent) other;
        // Contexts are compared by identity, not equals, and two null actions count as equal
        // through Objects.equals.
        return mContext == that.mContext && Objects.equals(mIntent.getAction(), that.mIntent.getAction());
    }

    @Override
    public int hashCode() {
        // identityHashCode agrees with the == test on contexts, and only the action is hashed, so
        // equal pending intents hash alike.
        return System.identityHashCode(mContext) * 31 + Objects.hashCode(mIntent.getAction());
    }
}
