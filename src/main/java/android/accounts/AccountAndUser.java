package android.accounts;

/** An account of one user. */
public class AccountAndUser {
    public final Account account;
    public final int userId;

    public AccountAndUser(Account account, int userId) {
        this.account = account;
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountAndUser)) {
            return false;
        }
        AccountAndUser other = (AccountAndUser) o;
        return account.equals(other.account) && userId == other.userId;
    }

    @Override
    public int hashCode() {
        return 31 * account.hashCode() + userId;
    }
}
