/*
 * Base class for broadcast receivers; Context.sendBroadcastAsUser calls onReceive synchronously,
 * passing itself as the context.
 */
package android.content;

/** Receives the broadcast intents that match the filter it was registered with. */
public abstract class BroadcastReceiver {
    /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
    protected void $$robo$init() {
    }

    public abstract void onReceive(Context context, Intent intent);
}
