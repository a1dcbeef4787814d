package android.accounts;

import java.util.ArrayList;

/**
 * A stand-in for the account manager service as the sync manager asks it. It keeps the accounts
 * it is told of, each with its user, and answers them all as running.
 */
public class AccountManagerStandIn implements IAccountManager {
    private final ArrayList<AccountAndUser> mAccounts = new ArrayList<AccountAndUser>();

    public synchronized void addAccount(Account account, int userId) {
        mAccounts.add(new AccountAndUser(account, userId));
    }

    @Override
    public synchronized AccountAndUser[] getRunningAccounts() {
        return mAccounts.toArray(new AccountAndUser[0]);
    }
}
