/*
 * Stores typed values under string keys in one insertion-ordered map. Each getter reads the key
 * back and checks the stored type, so a key put with one type and read with another gets that
 * getter's empty answer instead of a cast error.
 */
package android.os;

import java.util.LinkedHashMap;
import java.util.Set;

/** A map of string keys to values, kept in the order they were put. */
public final class Bundle {
    private final LinkedHashMap<String, Object> mMap = new LinkedHashMap<String, Object>();

    public Bundle() {
    }

    public Bundle(Bundle b) {
        // Copies the entries but not the values, so both bundles then hold the same objects.
        mMap.putAll(b.mMap);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Set<String> keySet() {
        // A live view of the map, so removing a key through it removes the entry.
        return mMap.keySet();
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        Object o = mMap.get(key);
        return o instanceof String ? (String) o : null;
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object o = mMap.get(key);
        // An absent key and a non-Integer value both give defaultValue.
        return o instanceof Integer ? (Integer) o : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object o = mMap.get(key);
        return o instanceof Boolean && (Boolean) o;
    }

    public void putParcelable(String key, Parcelable value) {
        mMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T getParcelable(String key) {
        Object o = mMap.get(key);
        return o instanceof Parcelable ? (T) o : null;
    }

    @Override
    public String toString() {
        return "Bundle[" + mMap + "]";
    }
}
