/*
 * Carries an action string, an optional component and a Bundle of extras that is created only when
 * first needed. Setters return this so calls chain, and getters fall back to a default or null
 * when no extra was ever stored. filterEquals compares action and component alone, so extras never
 * affect a match.
 */
package android.content;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** A description of an operation: an action, a target component and extras. */
public class Intent implements Parcelable {
    private String mAction;
    private ComponentName mComponent;
    private Bundle mExtras;

    public Intent() {
    }

    public Intent(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    public Intent setComponent(ComponentName component) {
        mComponent = component;
        return this;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    /** Whether the two intents name the same thing: the same action and component. */
    public boolean filterEquals(Intent other) {
        // Objects.equals lets the action or component be null on both sides; other itself must not
        // be null.
        return Objects.equals(mAction, other.mAction) && Objects.equals(mComponent, other.mComponent);
    }

    /**
     * The Bundle is created on the first write only, so an intent never given an extra keeps
     * mExtras null and every getter takes its no-extras branch.
     */
    private Bundle extras() {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        return mExtras;
    }

    public Intent putExtra(String name, int value) {
        extras().putInt(name, value);
        return this;
    }

    public Intent putExtra(String name, String value) {
        extras().putString(name, value);
        return this;
    }

    public Intent putExtra(String name, boolean value) {
        extras().putBoolean(name, value);
        return this;
    }

    public Intent putExtra(String name, Parcelable value) {
        extras().putParcelable(name, value);
        return this;
    }

    public int getIntExtra(String name, int defaultValue) {
        // With no Bundle the default comes back directly; otherwise Bundle.getInt falls back to it
        // for a missing key.
        return mExtras == null ? defaultValue : mExtras.getInt(name, defaultValue);
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        // containsKey is checked first so a missing key yields defaultValue rather than the
        // Bundle's own false.
        return mExtras == null || !mExtras.containsKey(name) ? defaultValue : mExtras.getBoolean(name);
    }

    public String getStringExtra(String name) {
        return mExtras == null ? null : mExtras.getString(name);
    }

    public <T extends Parcelable> T getParcelableExtra(String name) {
        return mExtras == null ? null : mExtras.<T>getParcelable(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAction);
    }

    @Override
    public String toString() {
        return "Intent { act=" + mAction + " cmp=" + mComponent + " extras=" + mExtras + " }";
    }

    /** Sent every minute as the time of day moves on. */
    public static final String ACTION_TIME_TICK = "android.intent.action.TIME_TICK";
    /** Sent when the time was set. */
    public static final String ACTION_TIME_CHANGED = "android.intent.action.TIME_SET";
    /** Sent when the time zone changed. */
    public static final String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
}
