/*
 * Settings live in a list of AuthorityInfo guarded by the list itself, found by a linear scan on
 * account, user and authority, and created on first write. Setters change the entry under that
 * lock and then, outside it, call the sync-request listener and the status observers, so those
 * callbacks never run while the lock is held. Only writeAllState puts the settings on disk.
 */
package android.content;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Keeps the sync settings of each account, user and authority (whether it syncs automatically and
 * its backoff) and writes them to sync/accounts.txt in the directory it is given. It asks its
 * listener for a sync when automatic sync is turned on and tells its observers of each change.
 */
public class SyncStorageEngine {
    private static final String TAG = "SyncManager";

    /** Told when the engine wants a sync to run. */
    interface OnSyncRequestListener {
        void onSyncRequest(Account account, int userId, String authority, Bundle extras);
    }

    /**
     * Marks no backoff for both the time and the delay; SyncQueue turns it into 0.
     */
    public static final long NOT_IN_BACKOFF_MODE = -1;

    /** The kind of change of a setting, as told to the status observers. */
    public static final int CHANGE_SETTINGS = 1;

    /** The settings of one account, user and authority. */
    static class AuthorityInfo {
        final Account account;
        final int userId;
        final String authority;
        boolean enabled;
        /**
         * A new entry starts with no backoff and with automatic sync off, the boolean default.
         */
        long backoffTime = NOT_IN_BACKOFF_MODE;
        long backoffDelay = NOT_IN_BACKOFF_MODE;

        AuthorityInfo(Account account, int userId, String authority) {
            this.account = account;
            this.userId = userId;
            this.authority = authority;
        }
    }

    private final File mAccountInfoFile;
    /**
     * Also the lock for every read and change of the entries.
     */
    private final ArrayList<AuthorityInfo> mAuthorities = new ArrayList<AuthorityInfo>();
    private final ArrayList<ISyncStatusObserver> mChangeListeners = new ArrayList<ISyncStatusObserver>();
    /**
     * Volatile so setSyncAutomatically sees a listener set on another thread without taking a
     * lock.
     */
    private volatile OnSyncRequestListener mSyncRequestListener;

    public SyncStorageEngine(File dataDir) {
        mAccountInfoFile = new File(new File(dataDir, "sync"), "accounts.txt");
    }

    void setOnSyncRequestListener(OnSyncRequestListener listener) {
        mSyncRequestListener = listener;
    }

    public void addStatusChangeListener(ISyncStatusObserver callback) {
        synchronized (mChangeListeners) {
            mChangeListeners.add(callback);
        }
    }

    private void reportChange(int which) {
        ArrayList<ISyncStatusObserver> listeners;
        synchronized (mChangeListeners) {
            // The observers are copied and then called outside the lock, so an observer may add
            // observers without a ConcurrentModificationException, and a slow one does not block
            // addStatusChangeListener.
            listeners = new ArrayList<ISyncStatusObserver>(mChangeListeners);
        }
        for (ISyncStatusObserver listener : listeners) {
            listener.onStatusChanged(which);
        }
    }

    /** The settings of the authority, or null while none were ever set. */
    private AuthorityInfo getAuthority(Account account, int userId, String providerName) {
        synchronized (mAuthorities) {
            for (AuthorityInfo authority : mAuthorities) {
                if (authority.account.equals(account) && authority.userId == userId
                        && authority.authority.equals(providerName)) {
                    return authority;
                }
            }
            return null;
        }
    }

    private AuthorityInfo getOrCreateAuthority(Account account, int userId, String providerName) {
        // getAuthority takes the same monitor again, which Java's reentrant locks allow, so the
        // lookup and the add form one step and two callers cannot both create the entry.
        synchronized (mAuthorities) {
            AuthorityInfo authority = getAuthority(account, userId, providerName);
            if (authority == null) {
                authority = new AuthorityInfo(account, userId, providerName);
                mAuthorities.add(authority);
            }
            return authority;
        }
    }

    /** Turning automatic sync on asks the listener for a sync of the authority. */
    public void setSyncAutomatically(Account account, int userId, String providerName, boolean sync) {
        synchronized (mAuthorities) {
            AuthorityInfo authority = getOrCreateAuthority(account, userId, providerName);
            // Setting the current value changes nothing: no sync request and no change report.
            if (authority.enabled == sync) {
                return;
            }
            authority.enabled = sync;
        }
        OnSyncRequestListener listener = mSyncRequestListener;
        // Only a switch to on requests a sync, with an empty Bundle of extras; turning sync off
        // just reports the change.
        if (sync && listener != null) {
            listener.onSyncRequest(account, userId, providerName, new Bundle());
        }
        reportChange(CHANGE_SETTINGS);
    }

    /** No sync of the authority starts before nextSyncTime; nextDelay is the backoff's length. */
    public void setBackoff(Account account, int userId, String providerName, long nextSyncTime, long nextDelay) {
        synchronized (mAuthorities) {
            AuthorityInfo authority = getOrCreateAuthority(account, userId, providerName);
            // Identical values return early, so a repeated setBackoff reports no change.
            if (authority.backoffTime == nextSyncTime && authority.backoffDelay == nextDelay) {
                return;
            }
            // Only the engine's entry changes; syncs already in a SyncQueue keep their backoff
            // until onBackoffChanged updates them or they are added again.
            authority.backoffTime = nextSyncTime;
            authority.backoffDelay = nextDelay;
        }
        reportChange(CHANGE_SETTINGS);
    }

    /** The time the backoff of the authority ends, or NOT_IN_BACKOFF_MODE. */
    public long getBackoff(Account account, int userId, String providerName) {
        AuthorityInfo authority = getAuthority(account, userId, providerName);
        // An authority never written has no backoff; a written one returns its stored time, which
        // may itself be NOT_IN_BACKOFF_MODE.
        return authority == null ? NOT_IN_BACKOFF_MODE : authority.backoffTime;
    }

    /** Ends every backoff, in the engine and in the waiting syncs of syncQueue. */
    public void clearAllBackoffs(SyncQueue syncQueue) {
        boolean changed = false;
        synchronized (mAuthorities) {
            for (AuthorityInfo authority : mAuthorities) {
                // Only entries with a time or delay set are reset, so changed stays false and
                // nothing is reported when no backoff existed.
                if (authority.backoffTime != NOT_IN_BACKOFF_MODE || authority.backoffDelay != NOT_IN_BACKOFF_MODE) {
                    authority.backoffTime = NOT_IN_BACKOFF_MODE;
                    authority.backoffDelay = NOT_IN_BACKOFF_MODE;
                    // The queue is told 0, its own no-backoff value, while the engine stores
                    // NOT_IN_BACKOFF_MODE; the call runs inside the mAuthorities lock and takes
                    // the queue's lock as well.
                    syncQueue.onBackoffChanged(authority.account, authority.userId, authority.authority, 0);
                    changed = true;
                }
            }
        }
        if (changed) {
            reportChange(CHANGE_SETTINGS);
        }
    }

    /**
     * Writes the settings, a line per authority: user, account name, account type, authority,
     * enabled, backoff time and backoff delay, separated by tabs.
     */
    public void writeAllState() {
        synchronized (mAuthorities) {
            // The result of mkdirs is not checked, so a directory that could not be made shows up
            // as the IOException below.
            mAccountInfoFile.getParentFile().mkdirs();
            // PrintWriter(File, String) throws FileNotFoundException or
            // UnsupportedEncodingException, both IOExceptions; try-with-resources closes and
            // flushes the file when the loop ends.
            try (PrintWriter out = new PrintWriter(mAccountInfoFile, "UTF-8")) {
                for (AuthorityInfo a : mAuthorities) {
                    // For user 0, account n of type t, authority a, enabled and no backoff, the
                    // line is 0, n, t, a, true, -1 and -1 joined by tabs.
                    out.println(a.userId + "\t" + a.account.name + "\t" + a.account.type + "\t" + a.authority + "\t"
                            + a.enabled + "\t" + a.backoffTime + "\t" + a.backoffDelay);
                }
            } catch (IOException e) {
                // The failure is only logged; the caller is not told, and the file may be partly
                // written or absent.
                Log.w(TAG, "Writing " + mAccountInfoFile + " failed: " + e);
            }
        }
    }
}
