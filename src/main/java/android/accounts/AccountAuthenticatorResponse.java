package android.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * Carries a waiting request's response to another component (the grant-permission screen), which
 * answers it with a result or an error.
 */
public class AccountAuthenticatorResponse implements Parcelable {
    private static final String TAG = "AccountAuthenticator";

    private final IAccountAuthenticatorResponse mAccountAuthenticatorResponse;

    public AccountAuthenticatorResponse(IAccountAuthenticatorResponse response) {
        mAccountAuthenticatorResponse = response;
    }

    public void onResult(Bundle result) {
        try {
            mAccountAuthenticatorResponse.onResult(result);
        } catch (RemoteException e) {
            Log.w(TAG, "the response went away: " + e);
        }
    }

    public void onError(int errorCode, String errorMessage) {
        try {
            mAccountAuthenticatorResponse.onError(errorCode, errorMessage);
        } catch (RemoteException e) {
            Log.w(TAG, "the response went away: " + e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mAccountAuthenticatorResponse);
    }
}
