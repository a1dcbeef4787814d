/*
 * Keeps per-user account state in memory and runs account requests against registered
 * authenticators. Each request method finds or creates the caller's UserAccounts from the user of
 * its uid, builds a Session subclass and calls bind. bind lists the session in mSessions, picks
 * the authenticator for the account type and runs the subclass's call. The authenticator answers
 * through the session, which takes itself off the list and forwards the answer to the caller's
 * response. mUsers guards the user map, each UserAccounts guards its own lists, and
 * mAuthenticators and mSessions each guard themselves; where two are held, mUsers is taken before
 * a UserAccounts.
 */
package android.accounts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps each user's accounts with their auth tokens, the grants that let other apps use those
 * tokens, and the sign-in notifications; runs each request as a {@link Session} with the
 * authenticator of the account type, kept while it is in progress.
 */
public class AccountManagerService {
    private static final String TAG = "AccountManagerService";

    /**
     * These are the codes passed to the caller's onError: 1 when no authenticator is registered or
     * the call throws RemoteException, and 5 when the authenticator answers with a null bundle.
     */
    static final int ERROR_CODE_REMOTE_EXCEPTION = 1;
    static final int ERROR_CODE_INVALID_RESPONSE = 5;

    private final Context mContext;
    /**
     * Holds one UserAccounts per user id; getUserAccounts creates it on first use and
     * onUserRemoved drops it.
     */
    private final HashMap<Integer, UserAccounts> mUsers = new HashMap<Integer, UserAccounts>();
    /**
     * Keyed by account type; a later registration for the same type replaces the earlier one.
     */
    private final HashMap<String, AuthenticatorInfo> mAuthenticators = new HashMap<String, AuthenticatorInfo>();
    /** The sessions started and not yet answered or failed, oldest first. */
    private final ArrayList<Session> mSessions = new ArrayList<Session>();

    public AccountManagerService(Context context) {
        mContext = context;
        // Both receivers are registered for all users, and Context calls them synchronously on the
        // thread that sends a matching broadcast.
        mContext.registerReceiver(new AccountManagerService$1(this),
                new IntentFilter("android.intent.action.PACKAGE_REMOVED"));
        mContext.registerReceiver(new AccountManagerService$2(this),
                new IntentFilter("android.intent.action.USER_REMOVED"));
    }

    /** One user's accounts: their auth tokens, grants and posted sign-in notifications. */
    static class UserAccounts {
        final int userId;
        final ArrayList<Account> accounts = new ArrayList<Account>();
        /** Auth tokens by account, then by auth token type. */
        final HashMap<Account, HashMap<String, String>> authTokens = new HashMap<Account, HashMap<String, String>>();
        final ArrayList<Grant> grants = new ArrayList<Grant>();
        /**
         * Holds at most one notification per account, because doNotification's put replaces the
         * previous one.
         */
        final HashMap<Account, PostedNotification> notifications = new HashMap<Account, PostedNotification>();

        UserAccounts(int userId) {
            this.userId = userId;
        }
    }

    /** Lets the app with uid use the auth tokens of one type of one account. */
    static final class Grant {
        final Account account;
        final String authTokenType;
        final int uid;

        Grant(Account account, String authTokenType, int uid) {
            this.account = account;
            this.authTokenType = authTokenType;
            this.uid = uid;
        }
    }

    /** A notification posted for the user whose accounts keep it: its text and the intent it opens. */
    static final class PostedNotification {
        final CharSequence message;
        final Intent intent;

        PostedNotification(CharSequence message, Intent intent) {
            this.message = message;
            this.intent = intent;
        }
    }

    /** An installed authenticator service: the uid it runs as and whether it keeps its own tokens. */
    private static final class AuthenticatorInfo {
        final int uid;
        final boolean customTokens;
        final IAccountAuthenticator authenticator;

        AuthenticatorInfo(int uid, boolean customTokens, IAccountAuthenticator authenticator) {
            this.uid = uid;
            this.customTokens = customTokens;
            this.authenticator = authenticator;
        }
    }

    /** Records the authenticator service installed for an account type, as the system finds it. */
    public void registerAuthenticator(String accountType, int uid, boolean customTokens,
            IAccountAuthenticator authenticator) {
        synchronized (mAuthenticators) {
            mAuthenticators.put(accountType, new AuthenticatorInfo(uid, customTokens, authenticator));
        }
    }

    /**
     * Never returns null. A user with nothing stored gets an empty UserAccounts that stays in
     * mUsers, so even a read for an unknown user adds an entry.
     */
    UserAccounts getUserAccounts(int userId) {
        synchronized (mUsers) {
            UserAccounts accounts = mUsers.get(userId);
            if (accounts == null) {
                accounts = new UserAccounts(userId);
                mUsers.put(userId, accounts);
            }
            return accounts;
        }
    }

    /** Adds the user's account, as its authenticator asks, and tells who follows the accounts. */
    public boolean addAccountExplicitly(Account account, int userId) {
        UserAccounts accounts = getUserAccounts(userId);
        synchronized (accounts) {
            // Uses Account.equals, so an account with the same name and type counts as a duplicate
            // and nothing is broadcast for it.
            if (accounts.accounts.contains(account)) {
                return false;
            }
            accounts.accounts.add(account);
        }
        // Sent after the lock is released, because Context runs the receivers at once on this
        // thread and they should not run while this user's accounts are locked.
        mContext.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        return true;
    }

    /** The accounts of every user this service keeps. */
    public AccountAndUser[] getRunningAccounts() {
        ArrayList<AccountAndUser> running = new ArrayList<AccountAndUser>();
        // Holds mUsers for the whole walk and each user's lock while reading that user's list. The
        // result is a snapshot, so later changes don't show in it.
        synchronized (mUsers) {
            for (UserAccounts accounts : mUsers.values()) {
                synchronized (accounts) {
                    for (Account account : accounts.accounts) {
                        running.add(new AccountAndUser(account, accounts.userId));
                    }
                }
            }
        }
        return running.toArray(new AccountAndUser[0]);
    }

    /** Drops everything kept for the user that the intent names. */
    void onUserRemoved(Intent intent) {
        // A missing extra gives -1, which removes nothing unless a user -1 was stored. A later
        // request for a removed user starts again from an empty UserAccounts.
        int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
        synchronized (mUsers) {
            mUsers.remove(userId);
        }
    }

    /** Drops, for every user, the grants held by uids that no installed package runs as. */
    void purgeOldGrantsAll() {
        ArrayList<UserAccounts> users;
        synchronized (mUsers) {
            // Copies the users and releases mUsers before the PackageManager calls, so the user
            // map is locked only for the copy.
            users = new ArrayList<UserAccounts>(mUsers.values());
        }
        PackageManager pm = mContext.getPackageManager();
        for (UserAccounts accounts : users) {
            synchronized (accounts) {
                // A uid for which getPackagesForUid returns null loses all its grants, for every
                // account and token type.
                accounts.grants.removeIf(g -> pm.getPackagesForUid(g.uid) == null);
            }
        }
    }

    /** The grant-permission screen's call when the user lets uid use the account's tokens. */
    public void grantAppPermission(Account account, String authTokenType, int uid) {
        // The grant is filed under the user the granted uid belongs to, which is the same user
        // getAuthToken looks up from its caller's uid.
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(uid));
        synchronized (accounts) {
            // Checking first keeps at most one Grant per account, token type and uid. hasGrant's
            // own lock on the same object is reentrant, so nesting it here is allowed.
            if (!hasGrant(accounts, account, authTokenType, uid)) {
                accounts.grants.add(new Grant(account, authTokenType, uid));
            }
        }
    }

    private boolean hasGrant(UserAccounts accounts, Account account, String authTokenType, int uid) {
        synchronized (accounts) {
            for (Grant g : accounts.grants) {
                // All three must match, so a grant for one token type doesn't cover another type
                // of the same account.
                if (g.account.equals(account) && g.authTokenType.equals(authTokenType) && g.uid == uid) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The intent of the screen that asks the user to let uid use the account's tokens. */
    Intent newGrantCredentialsPermissionIntent(Account account, int uid, AccountAuthenticatorResponse response,
            String authTokenType, String authTokenLabel) {
        // The screen that reads these extras must use the same keys: account, uid, response,
        // authTokenType and authTokenLabel.
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("uid", uid);
        intent.putExtra("response", response);
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra("authTokenLabel", authTokenLabel);
        return intent;
    }

    void saveAuthTokenToDatabase(UserAccounts accounts, Account account, String type, String authToken) {
        synchronized (accounts) {
            // Tokens nest by account, then by type. The inner map is made on an account's first
            // token, and a new token replaces the old one of the same type.
            HashMap<String, String> tokens = accounts.authTokens.get(account);
            if (tokens == null) {
                tokens = new HashMap<String, String>();
                accounts.authTokens.put(account, tokens);
            }
            tokens.put(type, authToken);
        }
    }

    /** Posts, for the user, the notification that opens intent; it replaces the account's last one. */
    void doNotification(UserAccounts accounts, Account account, CharSequence message, Intent intent, int userId) {
        synchronized (accounts) {
            accounts.notifications.put(account, new PostedNotification(message, intent));
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType,
            int callerUid) {
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        // Like every request method here, it only builds the session and binds it; the caller's
        // answer reaches response through the session.
        new AccountManagerService$3(this, accounts, response, accountType, false, false, accountType,
                authTokenType).bind();
    }

    /**
     * Asks the authenticator for a token. The caller needs the authenticator's own uid or a grant;
     * otherwise it is answered with the intent of the grant-permission screen.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
            boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle loginOptions, int callerUid) {
        // The user comes from the caller's uid, so a caller only reaches its own user's accounts
        // and grants.
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        AuthenticatorInfo info;
        synchronized (mAuthenticators) {
            info = mAuthenticators.get(account.type);
        }
        // With no authenticator registered for the type, customTokens is false and only a Grant
        // can set permissionGranted; bind then fails the session with code 1.
        boolean customTokens = info != null && info.customTokens;
        // For example, with the authenticator registered under uid 10050, callerUid 10050 is
        // granted without any Grant, while callerUid 10061 needs a Grant for this account and
        // token type. The flag is fixed here, before binding, so a grant added later is not in it.
        boolean permissionGranted = (info != null && info.uid == callerUid)
                || hasGrant(accounts, account, authTokenType, callerUid);
        new AccountManagerService$4(this, accounts, response, account.type, expectActivityLaunch, false,
                loginOptions, account, authTokenType, notifyOnAuthFailure, permissionGranted, callerUid,
                customTokens, accounts).bind();
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int callerUid) {
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        new AccountManagerService$5(this, accounts, response, accountType, expectActivityLaunch, false,
                authTokenType, requiredFeatures, options, accountType).bind();
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options,
            boolean expectActivityLaunch, int callerUid) {
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        new AccountManagerService$6(this, accounts, response, account.type, expectActivityLaunch, false, account,
                options).bind();
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType,
            boolean expectActivityLaunch, Bundle loginOptions, int callerUid) {
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        new AccountManagerService$7(this, accounts, response, account.type, expectActivityLaunch, false, account,
                authTokenType, loginOptions).bind();
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch,
            int callerUid) {
        UserAccounts accounts = getUserAccounts(UserHandle.getUserId(callerUid));
        new AccountManagerService$8(this, accounts, response, accountType, expectActivityLaunch, false,
                accountType).bind();
    }

    /** Writes how many sessions are in progress, then each one's debug text on a line. */
    public void dump(PrintWriter pw) {
        // Takes one timestamp for the whole dump, so every age is measured from the same moment. A
        // session created at 1000 ms shows as created 3000 ms ago when now is 4000.
        long now = SystemClock.elapsedRealtime();
        // mSessions is held while writing, so no session is added or removed partway through the
        // list.
        synchronized (mSessions) {
            pw.println("Active sessions: " + mSessions.size());
            for (Session session : mSessions) {
                pw.println("  " + session.toDebugString(now));
            }
        }
    }

    /**
     * One request to the authenticator of an account type. It reaches the authenticator, runs
     * the subclass's call and passes the authenticator's answer on to the caller's response.
     */
    public abstract class Session implements IAccountAuthenticatorResponse {
        /**
         * The service, as a subclass that answers for it keeps it. Declared here: javac refuses
         * a field of this name in a class whose superclass is inner.
         */
        AccountManagerService this$0;

        /**
         * Stays null until bind finds an authenticator for the type; toDebugString reports
         * connected from this field.
         */
        IAccountAuthenticator mAuthenticator;
        final UserAccounts mAccounts;
        final String mAccountType;
        private final IAccountManagerResponse mResponse;
        private final boolean mExpectActivityLaunch;
        /**
         * Measured on the elapsedRealtime clock, the same clock dump passes in as now.
         */
        private final long mCreationTime;

        public Session(UserAccounts accounts, IAccountManagerResponse response, String accountType,
                boolean expectActivityLaunch, boolean stripAuthTokenFromResult) {
            mAccounts = accounts;
            mResponse = response;
            mAccountType = accountType;
            mExpectActivityLaunch = expectActivityLaunch;
            mCreationTime = SystemClock.elapsedRealtime();
        }

        /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
        protected void $$robo$init() {
        }

        /** Reaches the authenticator of the account type and makes the call; in progress from here. */
        void bind() {
            // The session is listed before the lookup so that every exit, including the
            // missing-authenticator error, goes through onError and close, which take it out
            // again.
            synchronized (mSessions) {
                mSessions.add(this);
            }
            AuthenticatorInfo info;
            synchronized (mAuthenticators) {
                info = mAuthenticators.get(mAccountType);
            }
            if (info == null) {
                onError(ERROR_CODE_REMOTE_EXCEPTION, "no authenticator for " + mAccountType);
                return;
            }
            mAuthenticator = info.authenticator;
            try {
                // run makes the remote call with this session as the response, so the answer comes
                // back through onResult or onError. A RemoteException thrown by the call itself is
                // reported to the caller with code 1.
                run();
            } catch (RemoteException e) {
                onError(ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        /** Makes this session's call on mAuthenticator, with this session as its response. */
        public abstract void run() throws RemoteException;

        /** The session is answered or failed: it is no longer in progress. */
        private void close() {
            // ArrayList.remove drops one occurrence, so a second close of the same session finds
            // nothing and changes nothing.
            synchronized (mSessions) {
                mSessions.remove(this);
            }
        }

        @Override
        public void onResult(Bundle result) {
            // A null bundle is turned into an error with code 5, so the caller's onResult never
            // receives null.
            if (result == null) {
                onError(ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                return;
            }
            // The session leaves mSessions before the caller is told, so it is gone from dump even
            // when notifying fails.
            close();
            try {
                mResponse.onResult(result);
            } catch (RemoteException e) {
                // A failure to reach the caller is only logged; the session is already closed and
                // nothing retries.
                Log.v(TAG, "failure while notifying response: " + e);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            close();
            try {
                mResponse.onError(errorCode, errorMessage);
            } catch (RemoteException e) {
                Log.v(TAG, "failure while notifying response: " + e);
            }
        }

        protected String toDebugString(long now) {
            return "Session: expectLaunch " + mExpectActivityLaunch + ", connected " + (mAuthenticator != null)
                    + ", created " + (now - mCreationTime) + " ms ago";
        }
    }
}
