/*
 * Adds a type id to Parcelable so that span kinds can be told apart.
 */
package android.text;

import android.os.Parcelable;

/** A span that can be written to a parcel, identified by its span type id. */
public interface ParcelableSpan extends Parcelable {
    int getSpanTypeId();
}
