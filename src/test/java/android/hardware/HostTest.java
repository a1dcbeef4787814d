/*
 * Checks, under the sandbox runner, that constructing a SensorEvent runs its own constructor when
 * no shadow is configured, and that naming SizeRecordingShadow in SandboxConfig makes the shadow's
 * constructor handle the call.
 */
package android.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.SandboxConfig;

/** The class handler routes each call: the original body runs unless a shadow is registered. */
@RunWith(SandboxTestRunner.class)
public class HostTest {
    @Test
    public void originalBodyRunsWithoutShadow() {
        // Three exact zeros (tolerance 0f) show the constructor allocated values with the
        // requested length.
        assertArrayEquals(new float[3], new SensorEvent(3).values, 0f);
    }

    @Test
    @SandboxConfig(shadows = SizeRecordingShadow.class)
    public void registeredShadowRunsInstead() {
        SensorEvent event = new SensorEvent(3);
        // values stays null because SensorEvent's own constructor body did not run.
        assertNull(event.values);
        // The shadow received the argument 3 unchanged.
        assertEquals(3, SizeRecordingShadow.lastSize);
    }

    @Implements(SensorEvent.class)
    public static class SizeRecordingShadow {
        /**
         * Static, so the test reads it without the shadow instance; nothing resets it between
         * tests.
         */
        static int lastSize;

        @Implementation
        protected void __constructor__(int size) {
            lastSize = size;
        }
    }
}
