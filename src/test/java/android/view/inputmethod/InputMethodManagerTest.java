/*
 * Checks InputMethodManager's handling of focus and keys on its own looper: focusIn posts the
 * start of input, onInputStarted hands over the input method's session, and each dispatchKeyEvent
 * gets a sequence number that comes back with the input method's handled flag.
 */
package android.view.inputmethod;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Loopers;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class InputMethodManagerTest {
    @Test
    public void inputMethodsAnswerReachesTheManager() {
        InputMethodManager imm = new InputMethodManager(Loopers.mine());
        imm.focusIn(new EditText(null));
        Loopers.runUntilIdle();
        // The system hands over the input method's session; the input method handles back only.
        imm.onInputStarted((seq, keyCode, callback) -> callback.finishedEvent(seq, keyCode == 4));
        List<String> answers = new ArrayList<String>();
        // Sequence numbers start at 0 and rise per dispatch, so key 4 answers "0:true" and key 29
        // answers "1:false".
        imm.dispatchKeyEvent(4, (seq, handled) -> answers.add(seq + ":" + handled));
        imm.dispatchKeyEvent(29, (seq, handled) -> answers.add(seq + ":" + handled));
        assertEquals(asList("0:true", "1:false"), answers);
    }

    @Test
    public void focusStartsInputOnTheManagersThread() {
        InputMethodManager imm = new InputMethodManager(Loopers.mine());
        EditText view = new EditText(null);
        imm.focusIn(view);
        // focusIn only posts work to the manager's looper, so mServedView stays null until the
        // looper runs.
        assertNull(imm.mServedView);
        Loopers.runUntilIdle();
        assertSame(view, imm.mServedView);
    }
}
