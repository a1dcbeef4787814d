/*
 * Maps each operation's key to the operation in a LinkedHashMap under the instance lock. add
 * stamps the operation with the engine's backoff, onBackoffChanged rewrites it in place, and
 * getOperations hands SyncManager a snapshot to walk.
 */
package android.content;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The syncs waiting to run, one per account, user and authority, in the order they were added.
 * Each carries the backoff the storage engine keeps for its authority.
 */
public class SyncQueue {
    private final SyncStorageEngine mSyncStorageEngine;
    private final LinkedHashMap<String, SyncOperation> mOperationsMap = new LinkedHashMap<String, SyncOperation>();

    public SyncQueue(SyncStorageEngine syncStorageEngine) {
        mSyncStorageEngine = syncStorageEngine;
    }

    /** Adds the sync unless one for the same account, user and authority already waits. */
    public synchronized boolean add(SyncOperation operation) {
        // The first operation for a key wins; a later duplicate is rejected, and the waiting one
        // keeps its own backoff.
        if (mOperationsMap.containsKey(operation.key)) {
            return false;
        }
        long backoff = mSyncStorageEngine.getBackoff(operation.account, operation.userId, operation.authority);
        // NOT_IN_BACKOFF_MODE (-1) becomes 0 so that SyncManager's backoff <= now test starts the
        // op at once; any other value is an end time in elapsed real time.
        operation.backoff = backoff == SyncStorageEngine.NOT_IN_BACKOFF_MODE ? 0 : backoff;
        mOperationsMap.put(operation.key, operation);
        return true;
    }

    public synchronized void remove(SyncOperation operation) {
        mOperationsMap.remove(operation.key);
    }

    /** Drops the syncs of the user. */
    public synchronized void removeUser(int userId) {
        mOperationsMap.values().removeIf(op -> op.userId == userId);
    }

    /** The backoff of the authority changed to backoff (0: none). */
    public synchronized void onBackoffChanged(Account account, int userId, String providerName, long backoff) {
        for (SyncOperation op : mOperationsMap.values()) {
            if (op.account.equals(account) && op.userId == userId && op.authority.equals(providerName)) {
                // Operations change in place, so the new backoff also shows in lists returned
                // earlier by getOperations.
                op.backoff = backoff;
            }
        }
    }

    public synchronized ArrayList<SyncOperation> getOperations() {
        return new ArrayList<SyncOperation>(mOperationsMap.values());
    }
}
