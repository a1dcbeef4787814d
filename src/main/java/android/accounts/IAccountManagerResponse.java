/*
 * The caller's callback. Session forwards answers to it and only logs a RemoteException it throws.
 */
package android.accounts;

import android.os.Bundle;
import android.os.RemoteException;

/** The caller of an account manager request, answered once with a result or an error. */
public interface IAccountManagerResponse {
    void onResult(Bundle value) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;
}
