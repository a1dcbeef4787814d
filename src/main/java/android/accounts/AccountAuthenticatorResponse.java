/*
 * Wraps an authenticator response so it can travel inside a parcel, such as an intent extra.
 */
package android.accounts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a waiting request's response to another component (the grant-permission screen), which
 * answers it there.
 */
public class AccountAuthenticatorResponse implements Parcelable {
    private final IAccountAuthenticatorResponse mAccountAuthenticatorResponse;

    public AccountAuthenticatorResponse(IAccountAuthenticatorResponse response) {
        mAccountAuthenticatorResponse = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the response's binder goes into the parcel, so whoever reads it answers the same
        // waiting request.
        dest.writeStrongBinder(mAccountAuthenticatorResponse);
    }
}
