/*
 * Tests SyncManager with a connected network, an AccountManagerService holding ALICE for user 0,
 * and a SyncAdaptersCache holding the NOTES adapter. Broadcasts and listener calls act within the
 * call, so fields such as mStorageIsLow can be checked at once. Work they queue on the manager's
 * handler waits until Loopers.runUntilIdle. Each test reads the queue, the active syncs, the
 * dump's statistics or the storage engine to see the result.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManagerService;
import android.net.ConnectivityManager;
import android.net.ConnectivityServiceStandIn;
import android.os.Loopers;
import android.os.SystemClock;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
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

/** The sync manager's receivers, listeners, syncs and statistics, joined as the manager joins them. */
@RunWith(SandboxTestRunner.class)
public class SyncManagerTest {
    private static final Account ALICE = new Account("alice@example.com", "com.example");
    private static final Account BOB = new Account("bob@example.com", "com.example");
    private static final SyncAdapterType NOTES = new SyncAdapterType("com.example.notes", "com.example");
    private static final SyncAdapterType TASKS = new SyncAdapterType("com.example.tasks", "com.example");
    /**
     * The tests look for this handler message with hasMessages to see that an alarm check has been
     * queued.
     */
    private static final int CHECK_ALARMS = SyncManager.SyncHandler.MESSAGE_CHECK_ALARMS;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = new Context();
    private final ConnectivityServiceStandIn network = new ConnectivityServiceStandIn();
    private final AccountManagerService accounts = new AccountManagerService(context);
    /** The system's sync adapters cache, told of adapters as the installer tells it. */
    private final SyncAdaptersCache adapters = new SyncAdaptersCache();
    private final StandInSyncAdapter notes = new StandInSyncAdapter();
    private final StandInSyncAdapter tasks = new StandInSyncAdapter();
    private SyncManager manager;

    @Before
    public void setUp() {
        Loopers.mine();
        network.connect();
        accounts.addAccountExplicitly(ALICE, 0);
        manager = new SyncManager(context, folder.getRoot(), new ConnectivityManager(network), accounts, adapters);
        // The adapter is added after the manager is built; running the handler then queues ALICE's
        // notes sync.
        adapters.addService(NOTES, 0, notes);
        Loopers.runUntilIdle();
    }

    private static List<String> keys(List<SyncOperation> ops) {
        List<String> keys = new ArrayList<String>();
        for (SyncOperation op : ops) {
            // A key joins the account name, the user id and the authority with slashes.
            keys.add(op.account.name + "/" + op.userId + "/" + op.authority);
        }
        return keys;
    }

    private List<String> queued() {
        return keys(manager.mSyncQueue.getOperations());
    }

    private List<String> active() {
        List<SyncOperation> ops = new ArrayList<SyncOperation>();
        // The copy is taken under the list's own lock, so it is not made while another holder of
        // that lock is changing the list.
        synchronized (manager.mActiveSyncs) {
            for (SyncManager.ActiveSyncContext active : manager.mActiveSyncs) {
                ops.add(active.mSyncOperation);
            }
        }
        return keys(ops);
    }

    /** The dump's lines without their elapsed times. */
    private List<String> dumpedStats() {
        StringWriter out = new StringWriter();
        manager.dump(new PrintWriter(out, true));
        List<String> lines = new ArrayList<String>();
        for (String line : out.toString().split("\n")) {
            if (!line.isEmpty()) {
                // Cuts each line at its last tab, so the kind, the name and the count stay and the
                // elapsed time after them goes; a notes line with count 1 keeps authority,
                // com.example.notes and 1.
                lines.add(line.substring(0, line.lastIndexOf('\t')));
            }
        }
        return lines;
    }

    private static Intent userIntent(String action, int userId) {
        return new Intent(action).putExtra("android.intent.extra.user_handle", userId);
    }

    /** Boots with Alice's notes sync started. */
    private void bootWithActiveSync() {
        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        // The boot lets the queued notes sync start.
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void storageLowCancelsActiveSyncAndStorageOkChecksAlarms() {
        bootWithActiveSync();
        // The low-storage receiver sets mStorageIsLow and cancels the running sync within
        // sendBroadcast.
        context.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_LOW"));
        assertTrue(manager.mStorageIsLow);
        assertEquals(Arrays.asList(), active());

        context.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_OK"));
        assertFalse(manager.mStorageIsLow);
        // The alarm check is only queued; nothing has run the handler yet.
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));

        // The cancelled sync's end, reported late by its adapter, is not counted.
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), dumpedStats());
    }

    @Test
    public void accountsOnDeviceWhenBuiltSyncOnceBooted() {
        // Alice was on the device before the manager was built; no accounts broadcast came since.
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
        // Nothing runs before BOOT_COMPLETED, so the sync waits in the queue.
        assertEquals(Arrays.asList(), active());

        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        // After the boot, the sync moves from the queue to the active list.
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), queued());
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void activeSyncRunsOnItsAdapterAndEndsCounted() {
        bootWithActiveSync();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(ALICE), notes.synced());
        assertEquals(Arrays.asList(), active());
        // One finished sync counts 1 for its authority and 1 for ALICE's account for user 0.
        assertEquals(Arrays.asList("authority\tcom.example.notes\t1", "account\t" + ALICE + " u0\t1"), dumpedStats());
    }

    @Test
    public void failedSyncEndsUncounted() {
        // setBroken makes the adapter's syncs fail from then on.
        notes.setBroken(true);
        bootWithActiveSync();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), active());
        // A failed sync adds no statistics.
        assertEquals(Arrays.asList(), dumpedStats());
    }

    @Test
    public void waitingSyncOfRemovedAdapterIsDropped() {
        // The adapter is removed before boot, while ALICE's notes sync is still only queued.
        adapters.removeService(NOTES, 0);
        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), queued());
        assertEquals(Arrays.asList(), active());
    }

    @Test
    public void runningSyncIsNotQueuedAgain() {
        bootWithActiveSync();
        // The accounts change makes the manager schedule syncs again, but the running notes sync
        // keeps running and is not added to the queue.
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), queued());
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void backgroundDataChangeSchedulesSyncOnlyWhileOn() {
        bootWithActiveSync();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        // With background data off, the setting broadcast starts nothing.
        network.setBackgroundDataSetting(false);
        context.sendBroadcast(new Intent("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), active());

        // Turned back on, the same broadcast schedules ALICE's notes sync again, and it starts.
        network.setBackgroundDataSetting(true);
        context.sendBroadcast(new Intent("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), active());
    }

    @Test
    public void accountsChangedRefreshesRunningAccountsThenSchedules() {
        // Adding BOB reaches the manager at once, with no handler run, and both accounts' notes
        // syncs are queued.
        accounts.addAccountExplicitly(BOB, 0);
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes", "bob@example.com/0/com.example.notes"),
                queued());
    }

    /** The backoff of Alice's waiting notes sync. */
    private long aliceWaitingBackoff() {
        for (SyncOperation op : manager.mSyncQueue.getOperations()) {
            if (op.account.equals(ALICE)) {
                return op.backoff;
            }
        }
        // Fails the test if ALICE has no waiting sync.
        throw new AssertionError("no waiting sync of Alice's");
    }

    @Test
    public void failedSyncBacksOffUntilReconnectAndConnectedChecksAlarms() {
        SyncStorageEngine engine = manager.getSyncStorageEngine();
        notes.setBroken(true);
        bootWithActiveSync();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        // The failure puts ALICE's notes sync in backoff until a time later than now.
        assertTrue(engine.getBackoff(ALICE, 0, NOTES.authority) > SystemClock.elapsedRealtime());

        network.disconnect();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertFalse(manager.mDataConnectionIsConnected);
        // While disconnected, the change broadcast does not queue an alarm check.
        assertFalse(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
        // Adding BOB makes the manager schedule again, so ALICE's sync waits in the queue and
        // carries its backoff.
        accounts.addAccountExplicitly(BOB, 0);
        Loopers.runUntilIdle();
        // This backoff on the waiting operation is what the reconnect later sets back to 0.
        assertTrue(aliceWaitingBackoff() > 0);

        network.connect();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(manager.mDataConnectionIsConnected);
        // Reconnecting clears the backoff both in the engine and in the waiting operation, and it
        // queues an alarm check.
        assertEquals(SyncStorageEngine.NOT_IN_BACKOFF_MODE, engine.getBackoff(ALICE, 0, NOTES.authority));
        assertEquals(0, aliceWaitingBackoff());
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));

        // Still connected: a new failure's backoff stays, the alarms are checked again.
        Loopers.runUntilIdle();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(engine.getBackoff(ALICE, 0, NOTES.authority) > SystemClock.elapsedRealtime());
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
    }

    @Test
    public void shutdownWritesSyncState() throws Exception {
        manager.getSyncStorageEngine().setSyncAutomatically(ALICE, 0, NOTES.authority, true);
        File state = new File(folder.getRoot(), "sync/accounts.txt");
        assertFalse(state.exists());

        // The state file is written within the shutdown broadcast.
        context.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        // One tab-separated line: the user id, the account name, the account type, the authority
        // and the automatic flag, followed by two more fields.
        assertEquals(Arrays.asList("0\talice@example.com\tcom.example\tcom.example.notes\ttrue\t-1\t-1"),
                Files.readAllLines(state.toPath()));
    }

    @Test
    public void userBroadcastsReachManagerOnlyWithUserHandle() {
        bootWithActiveSync();
        // USER_STOPPING with user 0's handle ends ALICE's running sync.
        context.sendBroadcast(userIntent("android.intent.action.USER_STOPPING", 0));
        assertEquals(Arrays.asList(), active());

        // Without the user-handle extra, the broadcast changes nothing.
        context.sendBroadcast(new Intent("android.intent.action.USER_STARTING"));
        assertEquals(Arrays.asList(), queued());

        context.sendBroadcast(userIntent("android.intent.action.USER_STARTING", 0));
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes"), queued());
        // USER_REMOVED for user 0 drops that user's queued syncs.
        context.sendBroadcast(userIntent("android.intent.action.USER_REMOVED", 0));
        assertEquals(Arrays.asList(), queued());
    }

    @Test
    public void userRemovedEndsUsersRunningSyncs() {
        bootWithActiveSync();
        // Removing the user also ends that user's running syncs.
        context.sendBroadcast(userIntent("android.intent.action.USER_REMOVED", 0));
        assertEquals(Arrays.asList(), active());
    }

    @Test
    public void storageEngineSyncRequestSchedulesThatSync() {
        // Bob is not a running account: the engine's request names him.
        manager.getSyncStorageEngine().setSyncAutomatically(BOB, 0, NOTES.authority, true);
        // ALICE's queued sync stays and BOB's is added after it.
        assertEquals(Arrays.asList("alice@example.com/0/com.example.notes", "bob@example.com/0/com.example.notes"),
                queued());
    }

    @Test
    public void addedOrChangedAdapterSchedulesItsAuthorityRemovedOneNothing() {
        // A NOTES service for user 1 is added here and removed later; once ALICE's notes sync has
        // ended, nothing is left running.
        adapters.addService(NOTES, 1, new StandInSyncAdapter());
        bootWithActiveSync();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        adapters.removeService(NOTES, 1);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList(), active());

        // Adding TASKS schedules its authority for ALICE, and since the device has already booted,
        // the sync starts.
        adapters.addService(TASKS, 0, tasks);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("alice@example.com/0/com.example.tasks"), active());

        // The notes app updated: Alice's notes sync runs again, on its new service.
        StandInSyncAdapter updated = new StandInSyncAdapter();
        adapters.addService(NOTES, 0, updated);
        Loopers.runUntilIdle();
        updated.performSync(ALICE);
        // synced answers straight after performSync, with no handler run.
        assertEquals(Arrays.asList(ALICE), updated.synced());
    }

    @Test
    public void statusChangeChecksAlarms() {
        SyncStorageEngine engine = manager.getSyncStorageEngine();
        // The first change's queued work runs here, so the check seen next comes from the second
        // change.
        engine.setSyncAutomatically(ALICE, 0, NOTES.authority, true);
        Loopers.runUntilIdle();
        engine.setSyncAutomatically(ALICE, 0, NOTES.authority, false);
        assertTrue(manager.mSyncHandler.hasMessages(CHECK_ALARMS));
    }

    /** Waits until the clock has moved on, so that what ends next took longer. */
    private static void letTimePass() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime counts milliseconds, so the loop ends at the next millisecond.
        while (SystemClock.elapsedRealtime() == now) {
            Thread.yield();
        }
    }

    @Test
    public void dumpOrdersStatsByTimesThenElapsedTime() {
        accounts.addAccountExplicitly(BOB, 0);
        adapters.addService(TASKS, 0, tasks);
        // The boot starts four syncs: notes and tasks for both ALICE and BOB.
        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        Loopers.runUntilIdle();
        notes.performSync(ALICE);
        notes.performSync(BOB);
        tasks.performSync(ALICE);
        Loopers.runUntilIdle();
        letTimePass();
        // Only BOB's tasks sync ends after letTimePass, so tasks and BOB have the longer totals.
        tasks.performSync(BOB);
        Loopers.runUntilIdle();
        // Two syncs each: the longer total comes first.
        String alice = "account\t" + ALICE + " u0\t";
        String bob = "account\t" + BOB + " u0\t";
        assertEquals(Arrays.asList("authority\tcom.example.tasks\t2", "authority\tcom.example.notes\t2", bob + 2,
                alice + 2), dumpedStats());

        // A third ALICE notes sync raises notes and ALICE to a count of 3, which puts them first
        // whatever the times.
        manager.getSyncStorageEngine().setSyncAutomatically(ALICE, 0, NOTES.authority, true);
        Loopers.runUntilIdle();
        notes.performSync(ALICE);
        Loopers.runUntilIdle();
        assertEquals(Arrays.asList("authority\tcom.example.notes\t3", "authority\tcom.example.tasks\t2", alice + 3,
                bob + 2), dumpedStats());
    }
}
