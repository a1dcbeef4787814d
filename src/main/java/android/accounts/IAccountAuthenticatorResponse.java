/*
 * The callback an authenticator answers through. It extends IBinder so it can be written into a
 * parcel, as AccountAuthenticatorResponse does.
 */
package android.accounts;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** Where an account authenticator sends the answer to a call: a result or an error. */
public interface IAccountAuthenticatorResponse extends IBinder {
    void onResult(Bundle value) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;
}
