/*
 * Supplies new elements and is told of each acquire and release of one.
 */
package android.util;

/** Makes the elements of a pool and readies them as they are taken from it and given back. */
public interface PoolableManager<T> {
    T newInstance();

    void onAcquired(T element);

    void onReleased(T element);
}
