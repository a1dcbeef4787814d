package android.util;

import java.util.Arrays;

/** Maps int keys to boolean values, kept sorted by key; an absent key reads as false. */
public class SparseBooleanArray {
    private int[] mKeys = new int[0];
    private boolean[] mValues = new boolean[0];

    public boolean get(int key) {
        int i = Arrays.binarySearch(mKeys, key);
        return i >= 0 && mValues[i];
    }

    public void put(int key, boolean value) {
        int i = Arrays.binarySearch(mKeys, key);
        if (i >= 0) {
            mValues[i] = value;
            return;
        }
        i = ~i;
        int n = mKeys.length;
        int[] keys = new int[n + 1];
        boolean[] values = new boolean[n + 1];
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
