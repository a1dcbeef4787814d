package android.webkit;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries the page's JavaScript dialogs to the user interface. The page's thread waits here until
 * the dialog answers the dialog's result.
 */
public class CallbackProxy implements JsResult.ResultReceiver {
    private final Set<JsResult> mAnswered = new HashSet<JsResult>();

    @Override
    public synchronized void onJsResultComplete(JsResult result) {
        mAnswered.add(result);
        notifyAll();
    }

    /** Blocks until result is answered, then gives the answer. */
    public synchronized boolean waitForAnswer(JsResult result) throws InterruptedException {
        while (!mAnswered.remove(result)) {
            wait();
        }
        return result.getResult();
    }
}
