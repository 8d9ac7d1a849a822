/*
 * Decides access from a caller's package list: the launcher package may read or write, and GOOGLE
 * may only read. A null list, or one with only null entries, is refused.
 */
package io.github.zenleza;

final class AliasBridgeAccess {
    static boolean allows(String[] packages, boolean mutate) {
        if (packages != null) {
            for (String owner : packages) {
                if ("com.google.android.apps.nexuslauncher".equals(owner)
                        || !mutate && AliasProvider.GOOGLE.equals(owner)) return true;
            }
        }
        return false;
    }
}
