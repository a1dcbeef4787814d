/*
 * Pairs an account with the id of the user it belongs to, as getRunningAccounts reports them.
 */
package android.accounts;

/** An account of one user. */
public class AccountAndUser {
    public final Account account;
    public final int userId;

    public AccountAndUser(Account account, int userId) {
        this.account = account;
        this.userId = userId;
    }
}
