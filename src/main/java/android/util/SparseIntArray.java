/*
 * Keeps parallel key and value arrays sorted by key and searches them by binary search. Each new
 * key rebuilds both arrays one element longer.
 */
package android.util;

import java.util.Arrays;

/** Maps int keys to int values, kept sorted by key; an absent key reads as 0. */
public class SparseIntArray {
    private int[] mKeys = new int[0];
    private int[] mValues = new int[0];

    public int get(int key) {
        int i = Arrays.binarySearch(mKeys, key);
        return i < 0 ? 0 : mValues[i];
    }

    public void put(int key, int value) {
        int i = Arrays.binarySearch(mKeys, key);
        if (i >= 0) {
            mValues[i] = value;
            return;
        }
        // A miss returns minus the insertion point minus one. With keys 2, 5 and 9, key 7 gives
        // -3, so ~i is 2 and 7 lands between 5 and 9.
        i = ~i;
        int n = mKeys.length;
        int[] keys = new int[n + 1];
        int[] values = new int[n + 1];
        System.arraycopy(mKeys, 0, keys, 0, i);
        System.arraycopy(mValues, 0, values, 0, i);
        keys[i] = key;
        values[i] = value;
        System.arraycopy(mKeys, i, keys, i + 1, n - i);
        System.arraycopy(mValues, i, values, i + 1, n - i);
        mKeys = keys;
        mValues = values;
    }
}
