package android.content;

import android.accounts.Account;
import android.os.Bundle;

/**
 * One sync to run: an account of a user and an authority, with its extras, the time it may start
 * at and the time its backoff ends (both in elapsed real time).
 */
public class SyncOperation {
    public final Account account;
    public final int userId;
    public final String authority;
    public final Bundle extras;
    public final String key;
    public long earliestRunTime;
    public long backoff;

    public SyncOperation(Account account, int userId, String authority, Bundle extras, long earliestRunTime) {
        this.account = account;
        this.userId = userId;
        this.authority = authority;
        this.extras = extras;
        this.earliestRunTime = earliestRunTime;
        this.key = "authority: " + authority + " account {name=" + account.name + ", user=" + userId
                + ", type=" + account.type + "}";
    }

    /** Whether it is for this account, user and authority; null and -1 match any. */
    boolean matches(Account account, int userId, String authority) {
        return (account == null || account.equals(this.account)) && (userId == -1 || userId == this.userId)
                && (authority == null || authority.equals(this.authority));
    }

    /** The time it may start at, backoff included. */
    public long effectiveRunTime() {
        return Math.max(earliestRunTime, backoff);
    }
}
