/*
 * Keeps package names mapped to uids in install order. installPackage adds or replaces an entry,
 * and getPackagesForUid scans every entry for a uid. Both hold the map's lock, so a scan never
 * sees a change half made.
 */
package android.content.pm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The packages installed on the device, each with the uid it runs as. */
public class PackageManager {
    private final LinkedHashMap<String, Integer> mPackages = new LinkedHashMap<String, Integer>();

    /** Records an installed package, as the installer does. */
    public void installPackage(String packageName, int uid) {
        synchronized (mPackages) {
            // A reinstalled name gets the new uid but keeps its first place in the order.
            mPackages.put(packageName, uid);
        }
    }

    /** The packages that run as uid, or null when none does. */
    public String[] getPackagesForUid(int uid) {
        ArrayList<String> names = new ArrayList<String>();
        synchronized (mPackages) {
            for (Map.Entry<String, Integer> e : mPackages.entrySet()) {
                if (e.getValue() == uid) {
                    names.add(e.getKey());
                }
            }
        }
        // For example, with a and b at 1000 and c at 2000, uid 1000 gives [a, b] and uid 3000
        // gives null.
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }
}
