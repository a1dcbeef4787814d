/*
 * Checks that an InputQueue hands back the very InputChannel it was built with, compared by
 * identity, not equality.
 */
package android.view;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class InputQueueTest {
    @Test
    public void keepsItsInputChannel() {
        InputChannel channel = new InputChannel();
        assertSame(channel, new InputQueue(channel).getInputChannel());
    }
}
