/*
 * Checks how a TextView fills its text-services locale: the update is posted to the looper and
 * only writes mCurrentTextServicesLocaleCache when it can take mCurrentTextServicesLocaleLock
 * without waiting.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Loopers;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class TextViewTest {
    @Test
    public void textServicesLocaleIsUpdatedWhenTheLockIsFree() {
        Loopers.mine();
        TextView view = new EditText(null);
        // Right after construction the posted update has not run, so the locale is still null.
        assertNull(view.getTextServicesLocale());
        Loopers.runUntilIdle();
        assertEquals(Locale.getDefault(), view.getTextServicesLocale());
    }

    @Test
    public void updateIsSkippedWhileTheLockIsHeld() throws Exception {
        Loopers.mine();
        TextView view = new EditText(null);
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // Another thread holds the lock until done is counted down.
        Thread holder = new Thread(() -> {
            view.mCurrentTextServicesLocaleLock.lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            view.mCurrentTextServicesLocaleLock.unlock();
        });
        holder.start();
        // Waiting here makes sure the lock is held before the update gets a chance to run.
        locked.await();
        view.getTextServicesLocale();
        Loopers.runUntilIdle();
        // The lock is released only after the looper is drained, so an update that waited for the
        // lock would keep runUntilIdle from ever returning.
        done.countDown();
        holder.join();
        // The skipped update left the cache unset.
        assertNull(view.mCurrentTextServicesLocaleCache);
    }
}
