/*
 * Exercises CallbackProxy's blocking JavaScript dialogs: alert, confirm, prompt and beforeunload
 * each show an AlertDialog through the window manager and return to their calling thread only once
 * that dialog is answered. page starts the call, shownDialog runs this thread's looper until
 * exactly one window is up, press clicks a button and answer waits for the result. Tests check the
 * dialog's text and buttons, the value returned per button or cancel, and that the window is gone
 * afterwards.
 */
package android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Loopers;
import android.view.WindowManagerStandIn;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * The test's thread is the UI thread. A thread of the test's plays the page that calls the proxy
 * and waits; the test plays the user, who finds the dialog on the screen and presses its buttons or
 * backs out of it.
 */
@RunWith(SandboxTestRunner.class)
public class CallbackProxyTest {
    private final WindowManagerStandIn windows = new WindowManagerStandIn();
    /**
     * The proxy gets this thread's looper, so its dialogs appear only while this thread runs that
     * looper.
     */
    private final CallbackProxy proxy = new CallbackProxy(new Context(), Loopers.mine(), windows);

    /** The page's script makes the call on a thread of its own. */
    private static <T> FutureTask<T> page(Callable<T> call) {
        FutureTask<T> answer = new FutureTask<T>(call);
        Thread thread = new Thread(answer);
        // A daemon thread, so a page left blocked on an unanswered dialog cannot keep the JVM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
        return answer;
    }

    /** Runs the UI thread until the page's dialog is on the screen, then gives it. */
    private AlertDialog shownDialog() {
        Looper looper = Loopers.mine();
        Handler ui = new Handler(looper);
        Runnable giveUp = looper::quit;
        // After 10 seconds the loop is quit anyway, so a dialog that never appears ends in the
        // size assertion failing instead of a hang.
        ui.postDelayed(giveUp, 10000);
        // The idle handler runs each time the queue runs dry; returning true keeps it for the next
        // idle, returning false removes it once the dialog is found and the loop quit.
        looper.getQueue().addIdleHandler(() -> {
            if (windows.shownWindows().isEmpty()) {
                return true;
            }
            looper.quit();
            return false;
        });
        Looper.loop();
        // Removes the pending timeout so it cannot quit the looper later.
        ui.removeCallbacks(giveUp);
        List<DialogInterface> shown = windows.shownWindows();
        assertEquals(1, shown.size());
        return (AlertDialog) shown.get(0);
    }

    private static void press(AlertDialog dialog, int whichButton) {
        dialog.getButton(whichButton).performClick();
    }

    private static <T> T answer(FutureTask<T> page) throws Exception {
        // A page still blocked after ten seconds makes get throw TimeoutException and fails the
        // test.
        return page.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void alertReturnsOnceOkIsPressedOrItIsCancelled() throws Exception {
        FutureTask<Void> pressed = page(() -> {
            proxy.onJsAlert("Saved");
            return null;
        });
        AlertDialog dialog = shownDialog();
        assertEquals("Saved", dialog.getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // An alert offers only OK; there is no negative button.
        assertNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        answer(pressed);
        assertTrue(windows.shownWindows().isEmpty());

        FutureTask<Void> cancelled = page(() -> {
            proxy.onJsAlert("Saved");
            return null;
        });
        // Cancelling, as backing out does, releases the blocked alert as well.
        shownDialog().cancel();
        answer(cancelled);
        assertTrue(windows.shownWindows().isEmpty());
    }

    @Test
    public void confirmIsTrueOnlyForOk() throws Exception {
        FutureTask<Boolean> ok = page(() -> proxy.onJsConfirm("Delete?"));
        AlertDialog dialog = shownDialog();
        assertEquals("Delete?", dialog.getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the positive button gives true; the negative button and cancelling both give false.
        assertTrue(answer(ok));

        FutureTask<Boolean> refused = page(() -> proxy.onJsConfirm("Delete?"));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(answer(refused));

        FutureTask<Boolean> cancelled = page(() -> proxy.onJsConfirm("Delete?"));
        shownDialog().cancel();
        assertFalse(answer(cancelled));
        assertTrue(windows.shownWindows().isEmpty());
    }

    @Test
    public void promptAnswersTheFieldsTextWhenOkIsPressed() throws Exception {
        FutureTask<String> typed = page(() -> proxy.onJsPrompt("Name?", "Ann"));
        AlertDialog dialog = shownDialog();
        // The dialog's view is an EditText filled with the page's default text, and whatever it
        // holds when OK is pressed becomes the answer.
        EditText field = (EditText) dialog.getView();
        assertEquals("Ann", field.getText().toString());
        field.setText("Bea");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bea", answer(typed));
        assertTrue(windows.shownWindows().isEmpty());
    }

    @Test
    public void promptTurnedDownAnswersNull() throws Exception {
        FutureTask<String> refused = page(() -> proxy.onJsPrompt("Name?", "Ann"));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Both the negative button and cancelling make the prompt answer null.
        assertNull(answer(refused));

        FutureTask<String> cancelled = page(() -> proxy.onJsPrompt("Name?", "Ann"));
        shownDialog().cancel();
        assertNull(answer(cancelled));
    }

    @Test
    public void beforeUnloadLeavesOnOkAndStaysOnCancel() throws Exception {
        FutureTask<Boolean> leave = page(() -> proxy.onJsBeforeUnload("Unsaved changes"));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(leave));

        FutureTask<Boolean> stay = page(() -> proxy.onJsBeforeUnload("Unsaved changes"));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(answer(stay));
    }

    @Test
    public void beforeUnloadCannotBeCancelled() throws Exception {
        FutureTask<Boolean> leave = page(() -> proxy.onJsBeforeUnload("Unsaved changes"));
        AlertDialog dialog = shownDialog();
        // Cancelling is ignored here: the dialog stays shown and the page stays blocked until a
        // button is pressed.
        dialog.cancel();
        assertEquals(1, windows.shownWindows().size());
        assertFalse(leave.isDone());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer(leave));
    }
}
