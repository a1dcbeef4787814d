package android.content;

import android.content.pm.RegisteredServicesCacheListener;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The sync adapters installed for each user. The package manager tells it of adapters installed
 * and removed; it tells its listener of each change on the listener's handler.
 */
public class SyncAdaptersCache {
    private final HashMap<Integer, LinkedHashSet<SyncAdapterType>> mServices =
            new HashMap<Integer, LinkedHashSet<SyncAdapterType>>();
    private RegisteredServicesCacheListener<SyncAdapterType> mListener;
    private Handler mHandler;

    public synchronized void setListener(RegisteredServicesCacheListener<SyncAdapterType> listener,
            Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    /** The adapters of the user. */
    public synchronized ArrayList<SyncAdapterType> getAllServices(int userId) {
        LinkedHashSet<SyncAdapterType> services = mServices.get(userId);
        return services == null ? new ArrayList<SyncAdapterType>() : new ArrayList<SyncAdapterType>(services);
    }

    /** An adapter was installed for the user. */
    public void addService(SyncAdapterType type, int userId) {
        boolean added;
        synchronized (this) {
            added = mServices.computeIfAbsent(userId, u -> new LinkedHashSet<SyncAdapterType>()).add(type);
        }
        if (added) {
            notifyListener(type, userId, false);
        }
    }

    /** An adapter was removed for the user. */
    public void removeService(SyncAdapterType type, int userId) {
        boolean removed;
        synchronized (this) {
            LinkedHashSet<SyncAdapterType> services = mServices.get(userId);
            removed = services != null && services.remove(type);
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
        handler.post(() -> listener.onServiceChanged(type, userId, removed));
    }
}
