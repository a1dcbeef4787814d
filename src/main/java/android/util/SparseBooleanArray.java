/*
 * Stores true as 1 and false as 0 in a SparseIntArray, so the 0 that a missing key reads as comes
 * back as false.
 */
package android.util;

/** Maps int keys to boolean values; an absent key reads as false. */
public class SparseBooleanArray {
    private final SparseIntArray mValues = new SparseIntArray();

    public boolean get(int key) {
        return mValues.get(key) != 0;
    }

    public void put(int key, boolean value) {
        mValues.put(key, value ? 1 : 0);
    }
}
