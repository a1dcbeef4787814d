/*
 * Keeps, per user id, an insertion-ordered map from adapter type to its service, read and written
 * under the instance lock. Changes are applied under the lock and then reported outside it, by
 * posting onServiceChanged to the handler given in setListener, with removed telling a removal
 * from an addition.
 */
package android.content;

import android.content.pm.RegisteredServicesCacheListener;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The sync adapters installed for each user, with the service of each. The system makes it and
 * hands it to the sync manager; whoever installs apps tells it of adapters installed, changed and
 * removed, and it tells its listener of each change on the listener's handler.
 */
public class SyncAdaptersCache {
    private final HashMap<Integer, LinkedHashMap<SyncAdapterType, ISyncAdapter>> mServices =
            new HashMap<Integer, LinkedHashMap<SyncAdapterType, ISyncAdapter>>();
    private RegisteredServicesCacheListener<SyncAdapterType> mListener;
    private Handler mHandler;

    public synchronized void setListener(RegisteredServicesCacheListener<SyncAdapterType> listener,
            Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    /** The adapters of the user. */
    public synchronized ArrayList<SyncAdapterType> getAllServices(int userId) {
        LinkedHashMap<SyncAdapterType, ISyncAdapter> services = mServices.get(userId);
        // Returns a fresh list, empty for an unknown user, so callers may iterate it while the
        // cache changes.
        return services == null ? new ArrayList<SyncAdapterType>()
                : new ArrayList<SyncAdapterType>(services.keySet());
    }

    /** The service of the user's adapter, or null while none is installed. */
    public synchronized ISyncAdapter getService(SyncAdapterType type, int userId) {
        LinkedHashMap<SyncAdapterType, ISyncAdapter> services = mServices.get(userId);
        return services == null ? null : services.get(type);
    }

    /** An adapter was installed, or its service changed, for the user. */
    public void addService(SyncAdapterType type, int userId, ISyncAdapter adapter) {
        ISyncAdapter previous;
        synchronized (this) {
            // put returns the service formerly held for the type, or null when it is new; the
            // user's map is created on first use.
            previous = mServices.computeIfAbsent(userId, u -> new LinkedHashMap<SyncAdapterType, ISyncAdapter>())
                    .put(type, adapter);
        }
        // Compared by identity: re-adding the same service object reports nothing, while a new
        // object or a first install reports a change.
        if (previous != adapter) {
            notifyListener(type, userId, false);
        }
    }

    /** An adapter was removed for the user. */
    public void removeService(SyncAdapterType type, int userId) {
        boolean removed;
        synchronized (this) {
            LinkedHashMap<SyncAdapterType, ISyncAdapter> services = mServices.get(userId);
            // Only an entry that was present counts, so removing an unknown type or user reports
            // nothing.
            removed = services != null && services.remove(type) != null;
        }
        if (removed) {
            notifyListener(type, userId, true);
        }
    }

    private void notifyListener(SyncAdapterType type, int userId, boolean removed) {
        RegisteredServicesCacheListener<SyncAdapterType> listener;
        Handler handler;
        synchronized (this) {
            listener = mListener;
            handler = mHandler;
        }
        // setListener must have run before the first change, since the handler and listener are
        // used as read; the callback runs later on the handler's thread.
        handler.post(() -> listener.onServiceChanged(type, userId, removed));
    }
}
