/*
 * Counts pending operations per process id and reports those pids, sorted by a ContentService$1
 * comparator built from the counts.
 */
package android.content;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The system service behind the content resolver's sync calls. It counts the pending operations
 * of each calling process.
 */
public final class ContentService {
    private final SparseIntArray mPendingCounts = new SparseIntArray();
    private final ArrayList<Integer> mPids = new ArrayList<Integer>();

    /** The process pid has one more pending operation. */
    public void addPendingOperation(int pid) {
        synchronized (mPendingCounts) {
            // SparseIntArray.get returns 0 for an unknown key, so 0 marks a pid's first operation
            // and adds the pid to mPids exactly once. For example, two calls for pid 7 leave a
            // count of 2 and mPids as [7].
            int count = mPendingCounts.get(pid);
            if (count == 0) {
                mPids.add(pid);
            }
            mPendingCounts.put(pid, count + 1);
        }
    }

    /** The pids with pending operations, those with the most first. */
    public List<Integer> getPidsByPendingOperations() {
        synchronized (mPendingCounts) {
            // Sorts a copy under the lock, so the returned list belongs to the caller and the
            // counts can't change during the sort.
            ArrayList<Integer> pids = new ArrayList<Integer>(mPids);
            Collections.sort(pids, new ContentService$1(this, mPendingCounts));
            return pids;
        }
    }
}
