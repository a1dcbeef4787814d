/*
 * Routes broadcasts, service bindings, system services and string resources for components.
 * Receivers are kept as records of receiver, filter and user; sendBroadcastAsUser picks the
 * matching records under the lock and calls them on the sender's thread. Services are installed
 * under an intent and found by filterEquals, and bindService hands over the binder later through a
 * Handler. System services live in a name-to-object map, and strings are loaded once from a
 * bundled properties file keyed by resource id.
 */
package android.content;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The environment of an application component. Broadcasts sent through it reach, at once, the
 * receivers registered with it whose filter has the intent's action.
 */
public class Context {
    private static final class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        final UserHandle user;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter, UserHandle user) {
            this.receiver = receiver;
            this.filter = filter;
            this.user = user;
        }
    }

    private final ArrayList<ReceiverRecord> mReceivers = new ArrayList<ReceiverRecord>();

    /** Registers the receiver for the broadcasts of every user. */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // UserHandle.ALL makes the record match a broadcast sent to any user.
        return registerReceiverAsUser(receiver, UserHandle.ALL, filter);
    }

    /** Registers the receiver for the broadcasts sent to the user, or to all users. */
    public Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter, user));
        }
        return null;
    }

    public void sendBroadcast(Intent intent) {
        sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /** Reaches receivers registered for all users, for the given user, or for every user. */
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        ArrayList<ReceiverRecord> matching = new ArrayList<ReceiverRecord>();
        synchronized (mReceivers) {
            for (ReceiverRecord r : mReceivers) {
                // Either side being ALL is enough. For example, a receiver registered for user 10
                // gets broadcasts sent to ALL or to user 10, but not those sent to user 11.
                boolean userMatches = r.user.equals(UserHandle.ALL) || user.equals(UserHandle.ALL)
                        || r.user.equals(user);
                // Only the action is checked, through IntentFilter.matchAction.
                if (userMatches && r.filter.matchAction(intent.getAction())) {
                    matching.add(r);
                }
            }
        }
        // Receivers are called from a copy after the lock is released, so a receiver may register
        // another receiver or broadcast again without disturbing this loop. A receiver registered
        // during the loop doesn't get this broadcast.
        for (ReceiverRecord r : matching) {
            r.receiver.onReceive(this, intent);
        }
    }

    private final PackageManager mPackageManager = new PackageManager();

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    /** Flag for bindService: start the service if it isn't running. */
    public static final int BIND_AUTO_CREATE = 0x0001;

    /**
     * A connection appears here once per successful bindService.
     */
    private final ArrayList<ServiceConnection> mServiceConnections = new ArrayList<ServiceConnection>();
    /** Other apps' services, each under the intent that names it. */
    private final LinkedHashMap<Intent, IBinder> mInstalledServices = new LinkedHashMap<Intent, IBinder>();

    /** Installs another app's service under the intent that names it, in place of an earlier one. */
    public void installService(Intent name, IBinder service) {
        synchronized (mServiceConnections) {
            // filterEquals, not the map's own key equality, decides which earlier entry is
            // replaced.
            mInstalledServices.keySet().removeIf(name::filterEquals);
            mInstalledServices.put(name, service);
        }
    }

    /**
     * Asks for the installed service the intent names; false when none is. The binding is kept
     * until unbindService; the system hands the service to conn.onServiceConnected later, on the
     * looper of the calling thread.
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        synchronized (mServiceConnections) {
            for (Map.Entry<Intent, IBinder> installed : mInstalledServices.entrySet()) {
                if (installed.getKey().filterEquals(service)) {
                    IBinder binder = installed.getValue();
                    // The connection is recorded before the callback is posted, so unbindService
                    // works even before onServiceConnected has run.
                    mServiceConnections.add(conn);
                    // The component passed is the requesting intent's, not that of the installed
                    // entry's key.
                    new Handler().post(() -> conn.onServiceConnected(service.getComponent(), binder));
                    return true;
                }
            }
        }
        return false;
    }

    /** Ends a binding; a connection that isn't bound is refused. */
    public void unbindService(ServiceConnection conn) {
        synchronized (mServiceConnections) {
            // ArrayList.remove drops one occurrence, so a connection bound twice needs two
            // unbindService calls, and a third call throws.
            if (!mServiceConnections.remove(conn)) {
                throw new IllegalArgumentException("Service not registered: " + conn);
            }
        }
    }

    /** The name AccountManagerService is published under. */
    public static final String ACCOUNT_SERVICE = "account";
    /** The name the telephony service publishes the SIM under. */
    public static final String TELEPHONY_SERVICE = "phone";
    /** The name AudioManager is published under. */
    public static final String AUDIO_SERVICE = "audio";

    private final HashMap<String, Object> mSystemServices = new HashMap<String, Object>();

    /** The system publishes one of its services under its name, for this context's components. */
    public void addSystemService(String name, Object service) {
        synchronized (mSystemServices) {
            // Services are kept per context by name, and publishing again under the same name
            // replaces the service.
            mSystemServices.put(name, service);
        }
    }

    /** The system service published under the name. */
    public Object getSystemService(String name) {
        synchronized (mSystemServices) {
            // A name that was never published gives null.
            return mSystemServices.get(name);
        }
    }

    /**
     * Static, so every Context shares one string table.
     */
    private static Properties sStrings;

    /** The string resource with the given id, from the string table shipped with the framework. */
    public String getString(int resId) {
        // The table is loaded once for all contexts, on first use, under the Context class lock.
        // An IOException while reading surfaces as UncheckedIOException.
        synchronized (Context.class) {
            if (sStrings == null) {
                sStrings = new Properties();
                try (InputStream in = Context.class.getResourceAsStream("strings.properties")) {
                    sStrings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Keys are the decimal form of the id, so resId 42 is looked up as property "42". An
        // absent key throws instead of returning null.
        String value = sStrings.getProperty(Integer.toString(resId));
        if (value == null) {
            throw new IllegalArgumentException("No string resource with id " + resId);
        }
        return value;
    }

    /** The string resource with the given id, formatted with the arguments. */
    public String getString(int resId, Object... formatArgs) {
        // For example, a resource reading "Hello %s" with the argument x gives "Hello x"; the
        // pattern follows String.format.
        return String.format(getString(resId), formatArgs);
    }
}
