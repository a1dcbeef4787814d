package android.content;

import android.accounts.Account;

/** A sync adapter's service, another app's, that syncs the data of one authority. */
public interface ISyncAdapter {
    /** Syncs the account's data of the authority and reports the end through syncContext. */
    void startSync(ISyncContext syncContext, String authority, Account account);
}
