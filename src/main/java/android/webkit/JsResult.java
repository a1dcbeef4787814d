/*
 * Holds a yes/no answer and tells its receiver as soon as cancel or confirm sets it.
 */
package android.webkit;

/**
 * The answer to a JavaScript dialog: confirmed or cancelled. The answer goes to the receiver that
 * waits for it.
 */
public class JsResult {
    /** Waits for the answer to a result. */
    public interface ResultReceiver {
        void onJsResultComplete(JsResult result);
    }

    private final ResultReceiver mReceiver;
    private boolean mResult;

    public JsResult(ResultReceiver receiver) {
        mReceiver = receiver;
    }

    public final void cancel() {
        mResult = false;
        wakeUp();
    }

    public final void confirm() {
        mResult = true;
        wakeUp();
    }

    public final boolean getResult() {
        return mResult;
    }

    private void wakeUp() {
        // Runs after mResult is set, so a waiter told here then reads the answer through
        // getResult.
        mReceiver.onJsResultComplete(this);
    }
}
