package android.accounts;

/** The account manager service as the sync manager asks it. */
public interface IAccountManager {
    /** The accounts of the users that are running. */
    AccountAndUser[] getRunningAccounts();
}
