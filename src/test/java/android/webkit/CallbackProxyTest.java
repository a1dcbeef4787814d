package android.webkit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * The test plays the JavaScript dialog: it calls each listener made with the proxy and a result,
 * while a thread playing the page waits on the proxy for the answer.
 */
@RunWith(SandboxTestRunner.class)
public class CallbackProxyTest {
    private final CallbackProxy proxy = new CallbackProxy();
    private final DialogInterface dialog = new DialogInterface() {
    };

    /** The answer the waiting page gets once the dialog has acted, or null if none came. */
    private Boolean answer(JsResult result, Runnable dialogAction) throws InterruptedException {
        AtomicReference<Boolean> answer = new AtomicReference<Boolean>();
        Thread page = new Thread(() -> {
            try {
                answer.set(proxy.waitForAnswer(result));
            } catch (InterruptedException e) {
                // The test is over.
            }
        });
        page.setDaemon(true);
        page.start();
        dialogAction.run();
        page.join(2000);
        return answer.get();
    }

    @Test
    public void alertCancelCancelsAndButtonConfirms() throws Exception {
        JsResult cancelled = new JsResult(proxy);
        assertEquals(false, answer(cancelled, () -> new CallbackProxy$1(proxy, cancelled).onCancel(dialog)));
        JsResult confirmed = new JsResult(proxy);
        assertEquals(true, answer(confirmed, () -> new CallbackProxy$2(proxy, confirmed).onClick(dialog, -1)));
    }

    @Test
    public void confirmCancelAndCancelButtonCancelOkConfirms() throws Exception {
        JsResult cancelled = new JsResult(proxy);
        assertEquals(false, answer(cancelled, () -> new CallbackProxy$3(proxy, cancelled).onCancel(dialog)));
        JsResult refused = new JsResult(proxy);
        assertEquals(false, answer(refused, () -> new CallbackProxy$4(proxy, refused).onClick(dialog, -2)));
        JsResult confirmed = new JsResult(proxy);
        assertEquals(true, answer(confirmed, () -> new CallbackProxy$5(proxy, confirmed).onClick(dialog, -1)));
    }

    @Test
    public void promptCancelAndCancelButtonCancel() throws Exception {
        JsPromptResult cancelled = new JsPromptResult(proxy);
        assertEquals(false, answer(cancelled, () -> new CallbackProxy$6(proxy, cancelled).onCancel(dialog)));
        JsPromptResult refused = new JsPromptResult(proxy);
        assertEquals(false, answer(refused, () -> new CallbackProxy$7(proxy, refused).onClick(dialog, -2)));
    }

    @Test
    public void promptOkConfirmsWithFieldTextAtClickTime() throws Exception {
        JsPromptResult result = new JsPromptResult(proxy);
        EditText field = new EditText(new Context());
        field.setText("typed");
        DialogInterface.OnClickListener ok = new CallbackProxy$8(proxy, result, field);
        field.setText("edited");
        assertEquals(true, answer(result, () -> ok.onClick(dialog, -1)));
        assertEquals("edited", result.getStringResult());
    }

    @Test
    public void lastDialogButtonsCancelAndConfirm() throws Exception {
        JsResult cancelled = new JsResult(proxy);
        assertEquals(false, answer(cancelled, () -> new CallbackProxy$10(proxy, cancelled).onClick(dialog, -2)));
        JsResult confirmed = new JsResult(proxy);
        assertEquals(true, answer(confirmed, () -> new CallbackProxy$11(proxy, confirmed).onClick(dialog, -1)));
    }
}
