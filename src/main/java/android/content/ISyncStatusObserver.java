package android.content;

/** Told when the sync status or settings kept by the storage engine change. */
public interface ISyncStatusObserver {
    /** which is the kind of change, such as SyncStorageEngine.CHANGE_SETTINGS. */
    void onStatusChanged(int which);

    /** The base of an observer that lives in this process. */
    abstract class Stub implements ISyncStatusObserver {
        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }
    }
}
