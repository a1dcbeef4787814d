/*
 * scheduleSync filters accounts and adapter types into SyncOperations, adds them to the SyncQueue
 * and asks the SyncHandler to check. The handler, on its own looper, moves due operations into
 * mActiveSyncs and hands each to its ISyncAdapter as an ActiveSyncContext. The adapter's
 * onFinished is posted back to the same handler, so starting and finishing run on one thread.
 * mActiveSyncs is the lock for the active list and both statistics maps, while the boot, storage,
 * connection and account fields are volatile and read without a lock.
 */
package android.content;

import android.accounts.Account;
import android.accounts.AccountAndUser;
import android.accounts.AccountManagerService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Schedules the syncs of the running accounts' sync adapters in its queue and starts those that
 * are due, once the device has booted, while storage is not low and a data connection is up. It
 * follows the broadcasts, the storage engine's requests and changes and the sync-adapter cache's
 * changes that bear on them. A started sync is handed to its adapter and stays active until the
 * adapter reports it ended or it is cancelled; the syncs that succeed are counted per authority
 * and per account, and a failed one backs its authority off.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    /** How long the syncs of an authority wait after one of them failed. */
    static final long INITIAL_SYNC_RETRY_TIME_IN_MS = 30000;
    /**
     * A shared empty array keeps mRunningAccounts non-null, so scheduleSync iterates nothing
     * rather than failing before accounts are known.
     */
    private static final AccountAndUser[] INITIAL_ACCOUNTS_ARRAY = new AccountAndUser[0];

    final SyncStorageEngine mSyncStorageEngine;
    final SyncQueue mSyncQueue;
    final SyncAdaptersCache mSyncAdapters;
    final SyncHandler mSyncHandler;
    private final ConnectivityManager mConnManager;
    private final AccountManagerService mAccountManager;

    /**
     * Volatile so the handler thread sees updates made on other threads without taking a lock.
     */
    volatile boolean mStorageIsLow;
    volatile boolean mDataConnectionIsConnected;
    volatile AccountAndUser[] mRunningAccounts = INITIAL_ACCOUNTS_ARRAY;

    /** The syncs started and not yet ended. */
    final ArrayList<ActiveSyncContext> mActiveSyncs = new ArrayList<ActiveSyncContext>();

    /** The syncs that succeeded, by authority and by account; guarded by mActiveSyncs. */
    private final LinkedHashMap<String, AuthoritySyncStats> mAuthorityStats =
            new LinkedHashMap<String, AuthoritySyncStats>();
    /**
     * Keyed by the account's string form plus " u" and the user id, so the same account under two
     * users is counted apart.
     */
    private final LinkedHashMap<String, AccountSyncStats> mAccountStats = new LinkedHashMap<String, AccountSyncStats>();

    /**
     * Keeps its state under dataDir and runs its handler on the calling thread's looper; the
     * system's sync adapters cache tells it of adapters installed, changed and removed.
     */
    public SyncManager(Context context, File dataDir, ConnectivityManager connManager,
            AccountManagerService accountManager, SyncAdaptersCache syncAdapters) {
        mConnManager = connManager;
        mAccountManager = accountManager;
        mSyncStorageEngine = new SyncStorageEngine(dataDir);
        mSyncQueue = new SyncQueue(mSyncStorageEngine);
        mSyncAdapters = syncAdapters;
        mSyncHandler = new SyncHandler();
        mDataConnectionIsConnected = readDataConnectionState();
        updateRunningAccounts();

        // Every field the handler and callbacks use is set above, before any receiver or listener
        // is registered, so none of them sees a half-built manager.
        IntentFilter storageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");
        storageFilter.addAction("android.intent.action.DEVICE_STORAGE_OK");
        context.registerReceiver(new SyncManager$1(this), storageFilter);
        context.registerReceiver(new SyncManager$2(this), new IntentFilter("android.intent.action.BOOT_COMPLETED"));
        context.registerReceiver(new SyncManager$3(this),
                new IntentFilter("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
        context.registerReceiver(new SyncManager$4(this), new IntentFilter("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        context.registerReceiver(new SyncManager$5(this), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        context.registerReceiver(new SyncManager$6(this), new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        IntentFilter userFilter = new IntentFilter("android.intent.action.USER_REMOVED");
        userFilter.addAction("android.intent.action.USER_STARTING");
        userFilter.addAction("android.intent.action.USER_STOPPING");
        context.registerReceiver(new SyncManager$7(this), userFilter);

        mSyncStorageEngine.setOnSyncRequestListener(new SyncManager$8(this));
        // The cache will post its change callbacks on mSyncHandler, so they run on the same thread
        // that starts and finishes syncs.
        mSyncAdapters.setListener(new SyncManager$9(this), mSyncHandler);
        mSyncStorageEngine.addStatusChangeListener(new SyncManager$10(this));
    }

    ConnectivityManager getConnectivityManager() {
        return mConnManager;
    }

    public SyncStorageEngine getSyncStorageEngine() {
        return mSyncStorageEngine;
    }

    boolean readDataConnectionState() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // No active network counts as disconnected, so startDueSyncs holds every sync.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Takes the running accounts from the account manager. */
    void updateRunningAccounts() {
        mRunningAccounts = mAccountManager.getRunningAccounts();
    }

    /** Has the sync handler start the syncs that are due. */
    void sendCheckAlarmsMessage() {
        // Dropping a pending check before sending one merges repeated requests into a single
        // startDueSyncs pass.
        mSyncHandler.removeMessages(SyncHandler.MESSAGE_CHECK_ALARMS);
        mSyncHandler.sendEmptyMessage(SyncHandler.MESSAGE_CHECK_ALARMS);
    }

    /**
     * Cancels the active syncs of the user (-1: of every user). Every caller here cancels those of
     * any account and authority (null), so those are not read.
     */
    void cancelActiveSync(Account account, int userId, String authority) {
        synchronized (mActiveSyncs) {
            // USER_ALL (-1) empties the list; otherwise only syncs whose operation has that user
            // go. A later onFinished from a removed sync is ignored by onSyncFinished because it
            // is no longer listed.
            mActiveSyncs.removeIf(active -> userId == UserHandle.USER_ALL || active.mSyncOperation.userId == userId);
        }
    }

    /**
     * Queues a sync for each adapter of the authority (null: every adapter) and each account of its
     * type: the given account of the user, or, without one of them, the running accounts of the
     * user (-1: of every user). A sync already waiting or running is not queued again. Every caller
     * here asks for an immediate sync of any syncable state (no extras, delay 0,
     * onlyThoseWithUnknownSyncableState false), so those are not read.
     */
    public void scheduleSync(Account requestedAccount, int userId, String requestedAuthority, Bundle extras,
            long delay, boolean onlyThoseWithUnknownSyncableState) {
        AccountAndUser[] accounts;
        // A specific account and user need no lookup; any other combination starts from the
        // running accounts and filters below. For example scheduleSync(null, 10, ...) walks
        // mRunningAccounts and keeps those of user 10.
        if (requestedAccount != null && userId != UserHandle.USER_ALL) {
            accounts = new AccountAndUser[] {new AccountAndUser(requestedAccount, userId)};
        } else {
            accounts = mRunningAccounts;
        }
        for (AccountAndUser account : accounts) {
            // Always passes for the single-account array; for the running accounts it keeps only
            // the requested account and user.
            if ((requestedAccount != null && !requestedAccount.equals(account.account))
                    || (userId != UserHandle.USER_ALL && userId != account.userId)) {
                continue;
            }
            for (SyncAdapterType type : mSyncAdapters.getAllServices(account.userId)) {
                // An adapter applies only to accounts of its own account type, and only the
                // requested authority's adapters count when one is given.
                if ((requestedAuthority != null && !requestedAuthority.equals(type.authority))
                        || !type.accountType.equals(account.account.type)) {
                    continue;
                }
                SyncOperation op = new SyncOperation(account.account, account.userId, type.authority);
                // A sync already running is skipped here, and SyncQueue.add skips one already
                // waiting, so repeated requests do not stack up.
                if (!isActive(op)) {
                    mSyncQueue.add(op);
                }
            }
        }
        // The check is sent even when nothing new was queued; it then reruns over what is already
        // waiting.
        sendCheckAlarmsMessage();
    }

    private boolean isActive(SyncOperation op) {
        synchronized (mActiveSyncs) {
            for (ActiveSyncContext active : mActiveSyncs) {
                // Matching by key treats two operations for the same authority, account name,
                // account type and user as one sync.
                if (active.mSyncOperation.key.equals(op.key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A started user's accounts run and sync. */
    void onUserStarting(int userId) {
        // Accounts are refreshed first so the starting user's accounts are in mRunningAccounts
        // when scheduleSync filters by user.
        updateRunningAccounts();
        scheduleSync(null, userId, null, null, 0L, false);
    }

    /** A stopping user's syncs end. */
    void onUserStopping(int userId) {
        cancelActiveSync(null, userId, null);
    }

    /** A removed user's accounts and syncs, waiting or running, go. */
    void onUserRemoved(int userId) {
        updateRunningAccounts();
        // Both the queue and the active list are cleared of the user, so none of that user's syncs
        // can start or be counted later.
        mSyncQueue.removeUser(userId);
        cancelActiveSync(null, userId, null);
    }

    /**
     * Moves the due syncs from the queue to the active ones and hands each to its adapter, when
     * syncs may run at all. A sync whose adapter was removed is dropped.
     */
    private void startDueSyncs() {
        // Any unmet condition returns without touching the queue; the syncs stay waiting until a
        // later check, such as the one onBootCompleted sends.
        if (!mSyncHandler.mBootCompleted || mStorageIsLow || !mDataConnectionIsConnected) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // getOperations returns a copy, so removing from the queue inside the loop is allowed.
        for (SyncOperation op : mSyncQueue.getOperations()) {
            // A backoff of 0 means none, so the op is due at once. An op queued after a failure at
            // elapsed time 100000 carries 130000 from the engine and waits until now reaches it.
            if (op.backoff <= now) {
                mSyncQueue.remove(op);
                ISyncAdapter adapter = mSyncAdapters.getService(new SyncAdapterType(op.authority, op.account.type),
                        op.userId);
                // The adapter was removed after queueing; the op is already out of the queue, so
                // it is dropped rather than retried.
                if (adapter == null) {
                    Log.w(TAG, "No sync adapter, dropping " + op.key);
                    continue;
                }
                ActiveSyncContext active = new ActiveSyncContext(op, now);
                synchronized (mActiveSyncs) {
                    // The sync is listed as active before startSync, so scheduleSync's isActive
                    // check already sees it and onSyncFinished can find it.
                    mActiveSyncs.add(active);
                }
                adapter.startSync(active, op.authority, op.account);
            }
        }
    }

    /**
     * An active sync ended: it leaves the active ones; if it succeeded it is counted, if it failed
     * its authority backs off for a while.
     */
    private void onSyncFinished(ActiveSyncContext active, boolean succeeded) {
        SyncOperation op = active.mSyncOperation;
        // Measured from the elapsedRealtime taken at start, so it includes the time the finish
        // message waited in the handler.
        long elapsedTime = SystemClock.elapsedRealtime() - active.mStartTime;
        synchronized (mActiveSyncs) {
            // A sync not in the list was cancelled or already reported; it is neither counted nor
            // backed off.
            if (!mActiveSyncs.remove(active)) {
                return;
            }
            if (succeeded) {
                // computeIfAbsent with the constructor reference makes the authority the stats'
                // name on its first success.
                AuthoritySyncStats authorityStats = mAuthorityStats.computeIfAbsent(op.authority,
                        AuthoritySyncStats::new);
                authorityStats.times++;
                authorityStats.elapsedTime += elapsedTime;
                AccountSyncStats accountStats = mAccountStats.computeIfAbsent(op.account + " u" + op.userId,
                        AccountSyncStats::new);
                accountStats.times++;
                accountStats.elapsedTime += elapsedTime;
                return;
            }
        }
        // Reached only for a failure of a still-active sync; the backoff is set outside the
        // mActiveSyncs lock.
        Log.w(TAG, "Sync failed, backing off: " + op.key);
        // Failing at elapsed time 100000 sets the backoff to end at 130000 with a delay of 30000;
        // the engine records it and reports a settings change.
        mSyncStorageEngine.setBackoff(op.account, op.userId, op.authority,
                SystemClock.elapsedRealtime() + INITIAL_SYNC_RETRY_TIME_IN_MS, INITIAL_SYNC_RETRY_TIME_IN_MS);
    }

    /**
     * Writes the sync statistics: a line per authority, then one per account, each with its name,
     * the syncs that succeeded and their elapsed milliseconds, tab-separated, the most synced first.
     */
    public void dump(PrintWriter pw) {
        ArrayList<AuthoritySyncStats> authorities;
        ArrayList<AccountSyncStats> accounts;
        synchronized (mActiveSyncs) {
            // Copied under the lock, then sorted and printed outside it, so slow output does not
            // hold up finishing syncs.
            authorities = new ArrayList<AuthoritySyncStats>(mAuthorityStats.values());
            accounts = new ArrayList<AccountSyncStats>(mAccountStats.values());
        }
        Collections.sort(authorities, new SyncManager$11(this));
        Collections.sort(accounts, new SyncManager$12(this));
        for (AuthoritySyncStats stats : authorities) {
            pw.println("authority\t" + stats.name + "\t" + stats.times + "\t" + stats.elapsedTime);
        }
        for (AccountSyncStats stats : accounts) {
            pw.println("account\t" + stats.name + "\t" + stats.times + "\t" + stats.elapsedTime);
        }
    }

    /** A sync handed to its adapter, which reports its end here. */
    class ActiveSyncContext implements ISyncContext {
        final SyncOperation mSyncOperation;
        final long mStartTime;

        ActiveSyncContext(SyncOperation syncOperation, long startTime) {
            mSyncOperation = syncOperation;
            mStartTime = startTime;
        }

        @Override
        public void onFinished(boolean succeeded) {
            // Posting instead of calling onSyncFinished directly moves the bookkeeping onto the
            // handler thread; arg1 carries succeeded as 1 or 0 and obj carries the context itself.
            mSyncHandler.sendMessage(mSyncHandler.obtainMessage(SyncHandler.MESSAGE_SYNC_FINISHED, succeeded ? 1 : 0,
                    0, this));
        }
    }

    /** Runs the manager's work on its looper. */
    class SyncHandler extends Handler {
        static final int MESSAGE_SYNC_FINISHED = 1;
        static final int MESSAGE_CHECK_ALARMS = 3;

        /** No sync starts before boot has completed. */
        volatile boolean mBootCompleted;

        void onBootCompleted() {
            // The flag is set before the check is sent, so the queued startDueSyncs pass sees boot
            // as completed.
            mBootCompleted = true;
            sendCheckAlarmsMessage();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CHECK_ALARMS) {
                startDueSyncs();
            } else if (msg.what == MESSAGE_SYNC_FINISHED) {
                onSyncFinished((ActiveSyncContext) msg.obj, msg.arg1 != 0);
            }
        }
    }

    /** How often and how long the syncs of one authority that succeeded ran. */
    static class AuthoritySyncStats {
        final String name;
        long elapsedTime;
        int times;

        AuthoritySyncStats(String name) {
            this.name = name;
        }
    }

    /** How often and how long the syncs of one account that succeeded ran. */
    static class AccountSyncStats {
        final String name;
        long elapsedTime;
        int times;

        AccountSyncStats(String name) {
            this.name = name;
        }
    }
}
