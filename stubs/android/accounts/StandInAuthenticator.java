/*
 * Every call first passes answering, which throws once stop has set a reason and otherwise records
 * the response, then ends in answer, which replies at once or files the result under its response.
 * Held results are keyed by response in a LinkedHashMap, so a second held result for one response
 * replaces the first but keeps its place. The password map is filled by setPassword, addAccount
 * and updateCredentials and read by confirmCredentials and getAuthToken. A token is the type,
 * account name and hex of the password's hashCode.
 */
package android.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A stand-in for an account authenticator, the service of another app that manages the accounts
 * of one type. It keeps the passwords it is told and answers every call through the response it
 * is handed, computed from the call's arguments; after {@link #holdAnswers} it holds each answer
 * until {@link #answerHeld}. After {@link #stop} every call fails as a call to a dead process does.
 */
public class StandInAuthenticator implements IAccountAuthenticator {
    /** Option key of the account name that addAccount creates. */
    public static final String KEY_NAME = "name";
    /** Option key of a password given to addAccount, confirmCredentials and updateCredentials. */
    public static final String KEY_PASSWORD = "password";

    private final HashMap<Account, String> mPasswords = new HashMap<Account, String>();
    private String mStopReason;
    private IAccountAuthenticatorResponse mLastResponse;
    private boolean mHolding;
    private final LinkedHashMap<IAccountAuthenticatorResponse, Bundle> mHeld =
            new LinkedHashMap<IAccountAuthenticatorResponse, Bundle>();

    /** Keeps the password of an account that the app already has. */
    public void setPassword(Account account, String password) {
        mPasswords.put(account, password);
    }

    /** From now on every call throws RemoteException with this reason. */
    public void stop(String reason) {
        mStopReason = reason;
    }

    /** From now on each answer waits, held, until {@link #answerHeld}. */
    public void holdAnswers() {
        mHolding = true;
    }

    /** Sends the answers held, in the order they were asked for; later calls are answered at once. */
    public void answerHeld() throws RemoteException {
        mHolding = false;
        for (IAccountAuthenticatorResponse response : new ArrayList<IAccountAuthenticatorResponse>(mHeld.keySet())) {
            response.onResult(mHeld.remove(response));
        }
    }

    /** The response handed in with the last call. */
    public IAccountAuthenticatorResponse lastResponse() {
        return mLastResponse;
    }

    private void answering(IAccountAuthenticatorResponse response) throws RemoteException {
        if (mStopReason != null) {
            throw new RemoteException(mStopReason);
        }
        mLastResponse = response;
    }

    private void answer(IAccountAuthenticatorResponse response, Bundle result) throws RemoteException {
        if (mHolding) {
            mHeld.put(response, result);
        } else {
            response.onResult(result);
        }
    }

    private static String token(Account account, String authTokenType, String password) {
        return authTokenType + ":" + account.name + ":" + Integer.toHexString(password.hashCode());
    }

    private static Bundle accountResult(Account account) {
        Bundle result = new Bundle();
        result.putString("authAccount", account.name);
        result.putString("accountType", account.type);
        return result;
    }

    @Override
    public void addAccount(IAccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws RemoteException {
        answering(response);
        Account account = new Account(options.getString(KEY_NAME), accountType);
        String password = options.getString(KEY_PASSWORD);
        mPasswords.put(account, password);
        Bundle result = accountResult(account);
        if (authTokenType != null) {
            result.putString("authtoken", token(account, authTokenType, password));
        }
        answer(response, result);
    }

    @Override
    public void confirmCredentials(IAccountAuthenticatorResponse response, Account account, Bundle options)
            throws RemoteException {
        answering(response);
        Bundle result = new Bundle();
        String password = mPasswords.get(account);
        result.putBoolean("booleanResult", password != null && password.equals(options.getString(KEY_PASSWORD)));
        answer(response, result);
    }

    /** A token for an account whose password it keeps; otherwise the intent of its sign-in screen. */
    @Override
    public void getAuthToken(IAccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws RemoteException {
        answering(response);
        String password = mPasswords.get(account);
        if (password == null) {
            Bundle result = new Bundle();
            result.putParcelable("intent", new Intent("signIn").putExtra("authAccount", account.name));
            result.putString("authFailedMessage", "Sign in to " + account.name);
            answer(response, result);
            return;
        }
        Bundle result = accountResult(account);
        result.putString("authtoken", token(account, authTokenType, password));
        answer(response, result);
    }

    @Override
    public void getAuthTokenLabel(IAccountAuthenticatorResponse response, String authTokenType)
            throws RemoteException {
        answering(response);
        Bundle result = new Bundle();
        result.putString("authTokenLabelKey", "Access to " + authTokenType);
        result.putString("authTokenType", authTokenType);
        answer(response, result);
    }

    @Override
    public void updateCredentials(IAccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws RemoteException {
        answering(response);
        String password = options.getString(KEY_PASSWORD);
        mPasswords.put(account, password);
        Bundle result = accountResult(account);
        result.putString("authtoken", token(account, authTokenType, password));
        answer(response, result);
    }

    @Override
    public void editProperties(IAccountAuthenticatorResponse response, String accountType) throws RemoteException {
        answering(response);
        Bundle result = new Bundle();
        result.putParcelable("intent", new Intent("editProperties").putExtra("accountType", accountType));
        answer(response, result);
    }
}
