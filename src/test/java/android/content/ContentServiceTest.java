/*
 * Checks the order in which ContentService lists pids by their pending operations.
 */
package android.content;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class ContentServiceTest {
    @Test
    public void pidsSortByPendingOperationsMostFirst() {
        ContentService service = new ContentService();
        // Each call adds one pending operation for the given pid.
        for (int pid : new int[] {100, 200, 300, 200, 300, 200}) {
            service.addPendingOperation(pid);
        }
        // The counts are three for 200, two for 300 and one for 100, which gives the order 200,
        // 300, 100.
        assertEquals(Arrays.asList(200, 300, 100), service.getPidsByPendingOperations());
    }
}
