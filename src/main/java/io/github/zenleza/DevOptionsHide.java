package io.github.zenleza;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hide Developer Options, in the app it is installed in: the app reads developer options and
 * USB/wireless debugging as off, whatever the device has. The system-wide part lives in the
 * system server; this covers the apps the module is also loaded into.
 */
final class DevOptionsHide {
    static final String KEY = "zenleza_hide_dev_options";

    // Developer options and debugging; Settings.Secure reads of adb_enabled land in Global too.
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Settings.Global.ADB_ENABLED,
            "adb_wifi_enabled"));

    private static final Feature.Cached sOn = new Feature.Cached(KEY);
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
                    try {
                        if (param.args.length < 2 || !HIDDEN.contains(param.args[1])
                                || param.getResult() == null || "0".equals(param.getResult())) {
                            return;
                        }
                        Context context = (Context) Class.forName("android.app.ActivityThread")
                                .getMethod("currentApplication").invoke(null);
                        if (context != null && sOn.on(context)) param.setResult("0");
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
