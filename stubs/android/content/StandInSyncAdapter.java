package android.content;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A stand-in for a sync adapter, the service of another app that syncs one authority's data of
 * its accounts. It holds each sync it is handed until it performs it, keeps the accounts it
 * synced and reports each sync finished through the sync's context; once broken it reports each
 * sync failed instead.
 */
public class StandInSyncAdapter implements ISyncAdapter {
    private final LinkedHashMap<Account, ISyncContext> mRunning = new LinkedHashMap<Account, ISyncContext>();
    private final ArrayList<Account> mSynced = new ArrayList<Account>();
    private boolean mBroken;

    @Override
    public synchronized void startSync(ISyncContext syncContext, String authority, Account account) {
        mRunning.put(account, syncContext);
    }

    /** Performs the sync handed for the account and reports its end. */
    public void performSync(Account account) {
        ISyncContext syncContext;
        boolean succeeded;
        synchronized (this) {
            syncContext = mRunning.remove(account);
            succeeded = !mBroken;
            if (succeeded) {
                mSynced.add(account);
            }
        }
        syncContext.onFinished(succeeded);
    }

    /** The accounts synced, in the order they were. */
    public synchronized List<Account> synced() {
        return new ArrayList<Account>(mSynced);
    }

    /** While broken, every sync performed fails. */
    public synchronized void setBroken(boolean broken) {
        mBroken = broken;
    }
}
