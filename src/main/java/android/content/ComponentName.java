/*
 * Names a component by package plus class, and compares and hashes over both.
 */
package android.content;

/** The name of an application component: its package and its class. */
public final class ComponentName {
    private final String mPackage;
    private final String mClass;

    public ComponentName(String pkg, String cls) {
        mPackage = pkg;
        mClass = cls;
    }

    @Override
    public boolean equals(Object o) {
        // Both parts must be non-null, or equals and hashCode throw.
        return o instanceof ComponentName && mPackage.equals(((ComponentName) o).mPackage)
                && mClass.equals(((ComponentName) o).mClass);
    }

    @Override
    public int hashCode() {
        return mPackage.hashCode() * 31 + mClass.hashCode();
    }

    @Override
    public String toString() {
        // For example, package a.b with class a.b.C prints as ComponentInfo{a.b/a.b.C}.
        return "ComponentInfo{" + mPackage + "/" + mClass + "}";
    }
}
