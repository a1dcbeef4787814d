/*
 * Declares the remote calls a Session makes on an authenticator. None returns a value: results and
 * errors come back through the IAccountAuthenticatorResponse passed first. A RemoteException
 * thrown by a call is reported to the caller by Session.bind with code 1.
 */
package android.accounts;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * An account authenticator, the service of the app that manages one account type. Each call
 * answers through the response it is handed.
 */
public interface IAccountAuthenticator {
    void addAccount(IAccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws RemoteException;

    void confirmCredentials(IAccountAuthenticatorResponse response, Account account, Bundle options)
            throws RemoteException;

    void getAuthToken(IAccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws RemoteException;

    void getAuthTokenLabel(IAccountAuthenticatorResponse response, String authTokenType) throws RemoteException;

    void updateCredentials(IAccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws RemoteException;

    void editProperties(IAccountAuthenticatorResponse response, String accountType) throws RemoteException;
}
