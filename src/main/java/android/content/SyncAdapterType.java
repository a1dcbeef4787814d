/*
 * An immutable pair of authority and account type used as a map key in SyncAdaptersCache, so
 * equality and hash cover both fields.
 */
package android.content;

/** A sync adapter: the authority it syncs for accounts of one account type. */
public class SyncAdapterType {
    public final String authority;
    public final String accountType;

    public SyncAdapterType(String authority, String accountType) {
        this.authority = authority;
        this.accountType = accountType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyncAdapterType)) {
            return false;
        }
        SyncAdapterType other = (SyncAdapterType) o;
        // Equal fields make equal types, which lets getService find an entry with a freshly built
        // instance.
        return authority.equals(other.authority) && accountType.equals(other.accountType);
    }

    @Override
    public int hashCode() {
        return 31 * authority.hashCode() + accountType.hashCode();
    }
}
