/*
 * One callback for every change; removed is true only when the service went away for userId.
 */
package android.content.pm;

/** Told when a service of a registered-services cache is added, changed or removed for a user. */
public interface RegisteredServicesCacheListener<V> {
    void onServiceChanged(V service, int userId, boolean removed);
}
