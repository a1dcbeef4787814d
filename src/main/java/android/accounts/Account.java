/*
 * Holds an account's name and authenticator type as an immutable value that is compared, hashed
 * and written to a parcel by both fields.
 */
package android.accounts;

import android.os.Parcel;
import android.os.Parcelable;

/** An account: its name and the type of the authenticator that manages it. */
public class Account implements Parcelable {
    public final String name;
    public final String type;

    public Account(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        // Both fields take part, so equal accounts must match in name and type. A null name or
        // type throws NullPointerException here and in hashCode.
        return name.equals(other.name) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the type, so whatever reads the parcel back must read them in
        // that order.
        dest.writeString(name);
        dest.writeString(type);
    }

    @Override
    public String toString() {
        return "Account {name=" + name + ", type=" + type + "}";
    }
}
