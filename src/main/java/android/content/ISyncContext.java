package android.content;

/** Told by a sync adapter when the sync it was handed ends. */
public interface ISyncContext {
    /** The sync ended; succeeded is false when it failed. */
    void onFinished(boolean succeeded);
}
