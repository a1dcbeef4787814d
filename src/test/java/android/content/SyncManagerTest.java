package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManagerService;
import android.net.ConnectivityManager;
import android.net.ConnectivityServiceStandIn;
import android.os.Loopers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The sync manager's receivers, listeners and comparators, joined as the manager joins them. */
@RunWith(SandboxTestRunner.class)
public class SyncManagerTest {
    private static final Account ALICE = new Account("alice@example.com", "com.example");
    private static final Account BOB = new Account("bob@example.com", "com.example");
    private static final SyncAdapterType NOTES = new SyncAdapterType("com.example.notes", "com.example");
    private static final SyncAdapterType TASKS = new SyncAdapterType("com.example.tasks", "com.example");
    private static final int CHECK_ALARMS = SyncManager.SyncHandler.MESSAGE_CHECK_ALARMS;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = new Context();
    private final ConnectivityServiceStandIn network = new ConnectivityServiceStandIn();
    private final AccountManagerService accounts = new AccountManagerService(context);
    private SyncManager manager;

    @Before
    public void setUp() {
        Loopers.mine();
        network.connect();
        accounts.addAccountExplicitly(ALICE, 0);
        manager = new SyncManager(context, folder.getRoot(), new ConnectivityManager(network), accounts);
        // Installed before any account runs: nothing is scheduled for it yet.
        manager.mSyncAdapters.addService(NOTES, 0);
        Loopers.runUntilIdle();
    }

    private static List<String> keys(List<SyncOperation> ops) {
        List<String> keys = new ArrayList<String>();
        for (SyncOperation op : ops) {
            keys.add(op.account.name + "/" + op.userId + "/" + op.authority);
        }
        return keys;
    }

    private List<String> queued() {
        return keys(manager.mSyncQueue.getOperations());
    }

    private List<String> active() {
        synchronized (manager.mActiveSyncs) {
            return keys(manager.mActiveSyncs);
        }
    }

    private static Intent userIntent(String action, int userId) {
        return new Intent(action).putExtra("android.intent.extra.user_handle", userId);
    }

    /** Boots with Alice's notes sync started. */
    private void bootWithActiveSync() {
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void storageLowCancelsActiveSyncAndStorageOkChecksAlarms() {
        bootWithActiveSync();
        context.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_LOW"));
        assertTrue(manager.mStorageIsLow);
        assertEquals(Arrays.asList(), active());

        context.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_OK"));
        assertFalse(manager.mStorageIsLow);
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
    }

    @Test
    public void bootCompletedStartsWaitingSyncs() {
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
        assertEquals(Arrays.asList(), active());

        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), queued());
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void backgroundDataChangeSchedulesSyncOnlyWhileOn() {
        manager.updateRunningAccounts();
        network.setBackgroundDataSetting(false);
        context.sendBroadcast(new Intent("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
        assertEquals(Arrays.asList(), queued());

        network.setBackgroundDataSetting(true);
        context.sendBroadcast(new Intent("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
    }

    @Test
    public void accountsChangedRefreshesRunningAccountsThenSchedules() {
        accounts.addAccountExplicitly(BOB, 0);
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes", "bob@example.com/0/com.example.notes"),
                queued());
    }

    @Test
    public void reconnectClearsBackoffsAndConnectedChecksAlarms() {
        SyncStorageEngine engine = manager.getSyncStorageEngine();
        network.disconnect();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertFalse(manager.mDataConnectionIsConnected);
        assertFalse(manager.mSyncHandler.hasMessages(CHECK_ALARMS));

        engine.setBackoff(ALICE, 0, NOTES.authority, Long.MAX_VALUE, 60000);
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        Loopers.runUntilIdle();
        assertEquals(Long.MAX_VALUE, manager.mSyncQueue.getOperations().get(0).backoff);
        network.connect();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(manager.mDataConnectionIsConnected);
        assertEquals(SyncStorageEngine.NOT_IN_BACKOFF_MODE, engine.getBackoff(ALICE, 0, NOTES.authority));
        assertEquals(0, manager.mSyncQueue.getOperations().get(0).backoff);
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));

        // Still connected: the backoff stays, the alarms are checked again.
        engine.setBackoff(ALICE, 0, NOTES.authority, Long.MAX_VALUE, 60000);
        Loopers.runUntilIdle();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(Long.MAX_VALUE, engine.getBackoff(ALICE, 0, NOTES.authority));
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
    }

    @Test
    public void shutdownWritesSyncState() throws Exception {
        manager.getSyncStorageEngine().setSyncAutomatically(ALICE, 0, NOTES.authority, true);
        File state = new File(folder.getRoot(), "sync/accounts.txt");
        assertFalse(state.exists());

        context.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertEquals(Arrays.asList("0\talice@example.com\tcom.example\tcom.example.notes\ttrue\t-1\t-1"),
                Files.readAllLines(state.toPath()));
    }

    @Test
    public void userBroadcastsReachManagerOnlyWithUserHandle() {
        bootWithActiveSync();
        context.sendBroadcast(userIntent("android.intent.action.USER_STOPPING", 0));
        assertEquals(Arrays.asList(), active());

        context.sendBroadcast(new Intent("android.intent.action.USER_STARTING"));
        assertEquals(Arrays.asList(), queued());

        context.sendBroadcast(userIntent("android.intent.action.USER_STARTING", 0));
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
        context.sendBroadcast(userIntent("android.intent.action.USER_REMOVED", 0));
        assertEquals(Arrays.asList(), queued());
    }

    @Test
    public void storageEngineSyncRequestSchedulesThatSync() {
        manager.getSyncStorageEngine().setSyncAutomatically(ALICE, 0, NOTES.authority, true);
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
    }

    @Test
    public void addedAdapterSchedulesItsAuthorityRemovedOneNothing() {
        manager.mSyncAdapters.addService(NOTES, 1);
        Loopers.runUntilIdle();
        manager.mSyncAdapters.removeService(NOTES, 1);
        manager.updateRunningAccounts();
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), queued());

        manager.mSyncAdapters.addService(TASKS, 0);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.tasks"), queued());
    }

    @Test
    public void statusChangeChecksAlarms() {
        manager.getSyncStorageEngine().setBackoff(ALICE, 0, NOTES.authority, Long.MAX_VALUE, 60000);
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
    }

    @Test
    public void statsSortByTimesThenElapsedTimeDescending() {
        // Entries "few", "many", "few-long"; sorted: many, few-long, few.
        int[] times = {3, 7, 3};
        long[] elapsed = {100, 50, 900};
        List<SyncManager.AuthoritySyncStats> authorities = new ArrayList<SyncManager.AuthoritySyncStats>();
        List<SyncManager.AccountSyncStats> accountStats = new ArrayList<SyncManager.AccountSyncStats>();
        for (int i = 0; i < times.length; i++) {
            SyncManager.AuthoritySyncStats a = new SyncManager.AuthoritySyncStats();
            SyncManager.AccountSyncStats b = new SyncManager.AccountSyncStats();
            a.times = b.times = times[i];
            a.elapsedTime = b.elapsedTime = elapsed[i];
            authorities.add(a);
            accountStats.add(b);
        }
        List<SyncManager.AuthoritySyncStats> byAuthority = new ArrayList<SyncManager.AuthoritySyncStats>(authorities);
        List<SyncManager.AccountSyncStats> byAccount = new ArrayList<SyncManager.AccountSyncStats>(accountStats);
        byAuthority.sort(new SyncManager$11(manager));
        byAccount.sort(new SyncManager$12(manager));
        assertEquals(Arrays.asList(authorities.get(1), authorities.get(2), authorities.get(0)), byAuthority);
        assertEquals(Arrays.asList(accountStats.get(1), accountStats.get(2), accountStats.get(0)), byAccount);
    }
}
