package android.content;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.UserHandle;

import java.util.ArrayList;

/**
 * The environment of an application component. Broadcasts sent through it reach the receivers
 * registered with it whose filter has the intent's action: at once, or through the scheduler
 * handler a receiver was registered with.
 */
public class Context {
    private static final class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        final Handler scheduler;
        final UserHandle user;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter, Handler scheduler, UserHandle user) {
            this.receiver = receiver;
            this.filter = filter;
            this.scheduler = scheduler;
            this.user = user;
        }
    }

    private final ArrayList<ReceiverRecord> mReceivers = new ArrayList<ReceiverRecord>();

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, null, null);
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission,
            Handler scheduler) {
        return registerReceiverAsUser(receiver, UserHandle.ALL, filter, broadcastPermission, scheduler);
    }

    public Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user, IntentFilter filter,
            String broadcastPermission, Handler scheduler) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter, scheduler, user));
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
                boolean userMatches = r.user.equals(UserHandle.ALL) || user.equals(UserHandle.ALL)
                        || r.user.equals(user);
                if (userMatches && r.filter.matchAction(intent.getAction())) {
                    matching.add(r);
                }
            }
        }
        for (ReceiverRecord r : matching) {
            if (r.scheduler == null) {
                r.receiver.onReceive(this, intent);
            } else {
                r.scheduler.post(() -> r.receiver.onReceive(this, intent));
            }
        }
    }

    private final PackageManager mPackageManager = new PackageManager();

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    /** Flag for bindService: start the service if it isn't running. */
    public static final int BIND_AUTO_CREATE = 0x0001;

    private final ArrayList<ServiceConnection> mServiceConnections = new ArrayList<ServiceConnection>();

    /**
     * Asks for the service the intent names. The binding is kept until unbindService; the system
     * hands the service over through conn.onServiceConnected.
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        synchronized (mServiceConnections) {
            mServiceConnections.add(conn);
        }
        return true;
    }

    /** Ends a binding; a connection that isn't bound is refused. */
    public void unbindService(ServiceConnection conn) {
        synchronized (mServiceConnections) {
            if (!mServiceConnections.remove(conn)) {
                throw new IllegalArgumentException("Service not registered: " + conn);
            }
        }
    }

    private static java.util.Properties sStrings;

    /** The string resource with the given id, from the string table shipped with the framework. */
    public String getString(int resId) {
        synchronized (Context.class) {
            if (sStrings == null) {
                sStrings = new java.util.Properties();
                try (java.io.InputStream in = Context.class.getResourceAsStream("strings.properties")) {
                    sStrings.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        String value = sStrings.getProperty(Integer.toString(resId));
        if (value == null) {
            throw new IllegalArgumentException("No string resource with id " + resId);
        }
        return value;
    }

    /** The string resource with the given id, formatted with the arguments. */
    public String getString(int resId, Object... formatArgs) {
        return String.format(getString(resId), formatArgs);
    }
}
