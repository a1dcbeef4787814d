/*
 * Lets tests drive the calling thread's Looper synchronously: mine prepares it on demand,
 * runUntilIdle loops until nothing is due, and runUntil repeats that with short sleeps so delayed
 * messages can come due.
 */
package android.os;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Test helper: runs this thread's looper until no message is due. */
public final class Loopers {
    private Loopers() {
    }

    /** This thread's looper, prepared on first use. */
    public static Looper mine() {
        // Looper.prepare throws when the thread already has a looper, so it is called only when
        // none exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return Looper.myLooper();
    }

    /** Handles every message that is due, in order, and those they send that are due too. */
    public static void runUntilIdle() {
        Looper looper = mine();
        // The handler fires once nothing is due and quits the looper; returning false removes it
        // after that one call.
        looper.getQueue().addIdleHandler(() -> {
            looper.quit();
            return false;
        });
        // Blocks, handling messages, until the idle handler quits the looper.
        Looper.loop();
    }

    /** Lets time pass, handling what comes due, until the condition holds (five seconds at most). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Checks before sleeping, so a condition already true costs no wait.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            runUntilIdle();
        }
        // Fails the test if five seconds passed with the condition still false.
        assertTrue(condition.getAsBoolean());
    }
}
