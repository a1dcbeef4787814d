/*
 * Both callbacks name the service's component; only the connected one also gets its binder.
 */
package android.content;

import android.os.IBinder;

/** Told by the system when a service bound through Context.bindService is handed over or lost. */
public interface ServiceConnection {
    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);
}
