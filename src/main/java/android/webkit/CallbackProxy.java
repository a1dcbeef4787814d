/*
 * Each on* method runs on the page's thread. It makes a result bound to this proxy, posts a lambda
 * that builds and shows the dialog on the UI handler, then blocks in waitForAnswer. The dialog's
 * listeners hold the result, and its answer reaches onJsResultComplete, which records it in
 * mAnswered and wakes the waiting threads, all under this object's monitor. The calling thread
 * must not be the UI looper's thread, because the posted dialog would then never be shown while
 * that thread waits.
 */
package android.webkit;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries the page's JavaScript dialogs to the user interface. The page's thread hands each dialog
 * to the UI thread, which shows it, and waits here until the dialog answers the dialog's result.
 */
public class CallbackProxy implements JsResult.ResultReceiver {
    /** String resource of the button word that accepts a dialog. */
    private static final int OK = 17040500;
    /** String resource of the button word that turns a dialog down. */
    private static final int CANCEL = 17040501;

    private final Context mContext;
    private final Handler mHandler;
    private final WindowManager mWindowManager;
    /**
     * Holds results that were answered but not yet collected. JsResult doesn't override equals, so
     * membership is by identity.
     */
    private final Set<JsResult> mAnswered = new HashSet<JsResult>();

    /** Shows the dialogs on the thread of uiLooper, through windowManager. */
    public CallbackProxy(Context context, Looper uiLooper, WindowManager windowManager) {
        mContext = context;
        mHandler = new Handler(uiLooper);
        mWindowManager = windowManager;
    }

    /** The page's alert: returns once the user has dismissed it. */
    public void onJsAlert(String message) throws InterruptedException {
        JsResult result = new JsResult(this);
        mHandler.post(() -> new AlertDialog.Builder(mContext, mWindowManager)
                .setMessage(message)
                .setPositiveButton(OK, new CallbackProxy$2(this, result))
                .setOnCancelListener(new CallbackProxy$1(this, result))
                .show());
        // The alert's answer is waited for but not returned.
        waitForAnswer(result);
    }

    /** The page's confirm: true if the user accepted it. */
    public boolean onJsConfirm(String message) throws InterruptedException {
        JsResult result = new JsResult(this);
        mHandler.post(() -> new AlertDialog.Builder(mContext, mWindowManager)
                .setMessage(message)
                .setPositiveButton(OK, new CallbackProxy$5(this, result))
                .setNegativeButton(CANCEL, new CallbackProxy$4(this, result))
                .setOnCancelListener(new CallbackProxy$3(this, result))
                .show());
        return waitForAnswer(result);
    }

    /** The page's prompt: the text the user accepted, or null if the user turned it down. */
    public String onJsPrompt(String message, String defaultValue) throws InterruptedException {
        JsPromptResult result = new JsPromptResult(this);
        mHandler.post(() -> {
            EditText field = new EditText(mContext);
            field.setText(defaultValue);
            // The accept listener is given the field along with the result; the other listeners
            // get only the result.
            new AlertDialog.Builder(mContext, mWindowManager)
                    .setMessage(message)
                    .setView(field)
                    .setPositiveButton(OK, new CallbackProxy$8(this, result, field))
                    .setNegativeButton(CANCEL, new CallbackProxy$7(this, result))
                    .setOnCancelListener(new CallbackProxy$6(this, result))
                    .show();
        });
        // The text is read only for an accepted prompt; a turned-down or cancelled prompt returns
        // null without reading it.
        return waitForAnswer(result) ? result.getStringResult() : null;
    }

    /**
     * The page asks before it is left: true if the user chose to leave. The user answers with a
     * button; the dialog cannot be cancelled.
     */
    public boolean onJsBeforeUnload(String message) throws InterruptedException {
        JsResult result = new JsResult(this);
        mHandler.post(() -> new AlertDialog.Builder(mContext, mWindowManager)
                .setMessage(message)
                .setPositiveButton(OK, new CallbackProxy$11(this, result))
                .setNegativeButton(CANCEL, new CallbackProxy$10(this, result))
                .setCancelable(false)
                .show());
        return waitForAnswer(result);
    }

    @Override
    public synchronized void onJsResultComplete(JsResult result) {
        mAnswered.add(result);
        // notifyAll rather than notify, because several page threads may wait at once and each
        // must check for its own result.
        notifyAll();
    }

    /** Blocks until result is answered, then gives the answer. */
    private synchronized boolean waitForAnswer(JsResult result) throws InterruptedException {
        // A result answered before this call is already in the set, so no wakeup is lost. remove
        // both tests for the result and clears its entry, and the loop goes back to waiting when
        // woken for another thread's result.
        while (!mAnswered.remove(result)) {
            wait();
        }
        return result.getResult();
    }
}
