/*
 * Records written values in a list, in order. dataSize counts values, not bytes, and obtain always
 * returns a new, empty parcel.
 */
package android.os;

import java.util.ArrayList;
import java.util.List;

/** A container of flattened values, kept in the order they are written. */
public final class Parcel {
    private final List<Object> mValues = new ArrayList<Object>();

    private Parcel() {
    }

    public static Parcel obtain() {
        return new Parcel();
    }

    /** The number of values written so far. */
    public int dataSize() {
        return mValues.size();
    }

    public void writeString(String value) {
        mValues.add(value);
    }

    public void writeStrongBinder(IBinder binder) {
        mValues.add(binder);
    }
}
