/*
 * Built by SyncManager.scheduleSync; the derived key identifies the sync in the queue and the
 * active list, and backoff is filled in by SyncQueue.add.
 */
package android.content;

import android.accounts.Account;

/**
 * One sync to run: an account of a user and an authority, with the time its backoff ends (in
 * elapsed real time), before which it does not start.
 */
public class SyncOperation {
    public final Account account;
    public final int userId;
    public final String authority;
    public final String key;
    public long backoff;

    public SyncOperation(Account account, int userId, String authority) {
        this.account = account;
        this.userId = userId;
        this.authority = authority;
        // For authority a, account n of type t and user 0, the key is authority: a account
        // {name=n, user=0, type=t}.
        this.key = "authority: " + authority + " account {name=" + account.name + ", user=" + userId
                + ", type=" + account.type + "}";
    }
}
