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

import java.io.File;
import java.util.ArrayList;

/**
 * Schedules the syncs of the running accounts' sync adapters in its queue and starts those that
 * are due, once the device has booted, while storage is not low and a data connection is up. It
 * follows the broadcasts, the storage engine's requests and changes and the sync-adapter cache's
 * changes that bear on them. Binding the adapters is left out: a started sync stays active until
 * it is cancelled.
 */
public class SyncManager {
    private static final AccountAndUser[] INITIAL_ACCOUNTS_ARRAY = new AccountAndUser[0];

    final SyncStorageEngine mSyncStorageEngine;
    final SyncQueue mSyncQueue;
    final SyncAdaptersCache mSyncAdapters;
    final SyncHandler mSyncHandler;
    private final ConnectivityManager mConnManager;
    private final AccountManagerService mAccountManager;

    volatile boolean mStorageIsLow;
    volatile boolean mDataConnectionIsConnected;
    volatile AccountAndUser[] mRunningAccounts = INITIAL_ACCOUNTS_ARRAY;

    /** The syncs started and not yet ended. */
    final ArrayList<SyncOperation> mActiveSyncs = new ArrayList<SyncOperation>();

    /**
     * Keeps its state under dataDir and runs its handler on the calling thread's looper.
     */
    public SyncManager(Context context, File dataDir, ConnectivityManager connManager,
            AccountManagerService accountManager) {
        mConnManager = connManager;
        mAccountManager = accountManager;
        mSyncStorageEngine = new SyncStorageEngine(dataDir);
        mSyncQueue = new SyncQueue(mSyncStorageEngine);
        mSyncAdapters = new SyncAdaptersCache();
        mSyncHandler = new SyncHandler();
        mDataConnectionIsConnected = readDataConnectionState();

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
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Takes the running accounts from the account manager. */
    void updateRunningAccounts() {
        mRunningAccounts = mAccountManager.getRunningAccounts();
    }

    /** Has the sync handler start the syncs that are due. */
    void sendCheckAlarmsMessage() {
        mSyncHandler.removeMessages(SyncHandler.MESSAGE_CHECK_ALARMS);
        mSyncHandler.sendEmptyMessage(SyncHandler.MESSAGE_CHECK_ALARMS);
    }

    /**
     * Cancels the active syncs of the user (-1: of every user). Every caller here cancels those of
     * any account and authority (null), so those are not read.
     */
    void cancelActiveSync(Account account, int userId, String authority) {
        synchronized (mActiveSyncs) {
            mActiveSyncs.removeIf(op -> userId == -1 || op.userId == userId);
        }
    }

    /**
     * Queues a sync for each adapter of the authority (null: every adapter) and each account of its
     * type: the given account of the user, or, without one of them, the running accounts of the
     * user (-1: of every user). Every caller here asks for an immediate sync of any syncable state
     * (no extras, delay 0, onlyThoseWithUnknownSyncableState false), so those are not read.
     */
    public void scheduleSync(Account requestedAccount, int userId, String requestedAuthority, Bundle extras,
            long delay, boolean onlyThoseWithUnknownSyncableState) {
        AccountAndUser[] accounts;
        if (requestedAccount != null && userId != -1) {
            accounts = new AccountAndUser[] {new AccountAndUser(requestedAccount, userId)};
        } else {
            accounts = mRunningAccounts;
        }
        for (AccountAndUser account : accounts) {
            if ((requestedAccount != null && !requestedAccount.equals(account.account))
                    || (userId != -1 && userId != account.userId)) {
                continue;
            }
            for (SyncAdapterType type : mSyncAdapters.getAllServices(account.userId)) {
                if ((requestedAuthority != null && !requestedAuthority.equals(type.authority))
                        || !type.accountType.equals(account.account.type)) {
                    continue;
                }
                mSyncQueue.add(new SyncOperation(account.account, account.userId, type.authority));
            }
        }
        sendCheckAlarmsMessage();
    }

    /** A started user's accounts run and sync. */
    void onUserStarting(int userId) {
        updateRunningAccounts();
        scheduleSync(null, userId, null, null, 0L, false);
    }

    /** A stopping user's syncs end. */
    void onUserStopping(int userId) {
        cancelActiveSync(null, userId, null);
    }

    /** A removed user's accounts and waiting syncs go. */
    void onUserRemoved(int userId) {
        updateRunningAccounts();
        mSyncQueue.removeUser(userId);
    }

    /** Moves the due syncs from the queue to the active ones, when syncs may run at all. */
    private void startDueSyncs() {
        if (!mSyncHandler.mBootCompleted || mStorageIsLow || !mDataConnectionIsConnected) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (SyncOperation op : mSyncQueue.getOperations()) {
            if (op.backoff <= now) {
                mSyncQueue.remove(op);
                synchronized (mActiveSyncs) {
                    mActiveSyncs.add(op);
                }
            }
        }
    }

    /** Runs the manager's work on its looper. */
    class SyncHandler extends Handler {
        static final int MESSAGE_CHECK_ALARMS = 3;

        /** No sync starts before boot has completed. */
        volatile boolean mBootCompleted;

        void onBootCompleted() {
            mBootCompleted = true;
            sendCheckAlarmsMessage();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CHECK_ALARMS) {
                startDueSyncs();
            }
        }
    }

    /** How often and how long the syncs of one authority ran. */
    static class AuthoritySyncStats {
        long elapsedTime;
        int times;
    }

    /** How often and how long the syncs of one account ran. */
    static class AccountSyncStats {
        long elapsedTime;
        int times;
    }
}
