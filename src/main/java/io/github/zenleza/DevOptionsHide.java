package io.github.zenleza;

import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hide Developer Options, in the app it is installed in: the app reads developer options and
 * USB/wireless debugging as off, whatever the device has. The system-wide part is MiscSystem's:
 * the system server answers every app's read of these settings as off. It has no switch of its
 * own: it works wherever the module is loaded, as the miscellaneous page says.
 */
final class DevOptionsHide {
    // Developer options and debugging; Settings.Secure reads of adb_enabled land in Global too.
    static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Settings.Global.ADB_ENABLED,
            "adb_wifi_enabled"));

    private static boolean installed;

    private DevOptionsHide() {
    }

    /** Runs once per process; pkg is the app the process belongs to. */
    static synchronized void install(String pkg) {
        if (installed) return;
        installed = true;
        try {
            // Every getInt, getLong and getString of Settings.Global ends in getStringForUser.
            Xp.hookAllMethods(Settings.Global.class, "getStringForUser", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    if (param.args.length >= 2 && HIDDEN.contains(param.args[1])
                            && param.getResult() != null && !"0".equals(param.getResult())) {
                        param.setResult("0");
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
