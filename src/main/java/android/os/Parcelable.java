/*
 * Implemented by values that a Bundle stores with putParcelable.
 */
package android.os;

/** An object that can write itself to a Parcel. */
public interface Parcelable {
    int describeContents();

    void writeToParcel(Parcel dest, int flags);
}
