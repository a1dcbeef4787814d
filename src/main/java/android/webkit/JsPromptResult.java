/*
 * Adds a text to the confirmed answer; the text stays null when the prompt is cancelled.
 */
package android.webkit;

/** The answer to a JavaScript prompt: cancelled, or confirmed with the text entered. */
public class JsPromptResult extends JsResult {
    private String mStringResult;

    public JsPromptResult(ResultReceiver receiver) {
        super(receiver);
    }

    public void confirm(String result) {
        // Set before confirm() tells the receiver, so the waiter reads the text.
        mStringResult = result;
        confirm();
    }

    public String getStringResult() {
        return mStringResult;
    }
}
