package io.github.zenleza;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the chosen apps on their installed version: inside the Play Store, the install session of
 * an update to a blocked package is refused at commit, as a blocked install.
 *
 * The blocked set is zenleza_store_block (MiscOptions), the core apps when it was never set. While
 * OEM apps are locked (zenleza_store_unlock_oem not 1) the core apps are always blocked, and
 * PrivacyLock asks before they are uninstalled or disabled.
 */
final class StoreBlocker {
    private StoreBlocker() {
    }

    static final String KEY = "zenleza_store_block";
    static final String UNLOCK_KEY = "zenleza_store_unlock_oem";

    /** The Google apps whose own code the module hooks; an update may break that support. */
    static final String[] CORE = {
            "com.google.android.apps.nexuslauncher",
            "com.google.android.apps.photos",
            "com.google.android.apps.pixel.creativeassistant",
            "com.google.android.apps.nbu.files",
            "com.google.android.googlequicksearchbox",
            "com.google.android.dialer",
            "com.google.android.apps.wear.companion",
    };

    // Package of each session the Store created, by session id.
    private static final Map<Integer, String> sessions = new ConcurrentHashMap<>();

    /** The core apps while OEM apps are locked, otherwise none. */
    static Set<String> guarded(ContentResolver resolver) {
        // Only the exact text "1" unlocks; an unset key or any other value keeps the core apps
        // guarded.
        if ("1".equals(Settings.Secure.getString(resolver, UNLOCK_KEY))) {
            return Collections.emptySet();
        }
        // A fresh set on each call, unmodifiable so no caller can change what guarded means.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CORE)));
    }

    /** The packages whose updates are refused. */
    static Set<String> blocked(ContentResolver resolver) {
        String stored = Settings.Secure.getString(resolver, KEY);
        // An unset key, or one holding the text "null", falls back to the core apps.
        Set<String> out = stored == null || "null".equals(stored)
                ? new HashSet<>(Arrays.asList(CORE)) : MiscOptions.parse(stored);
        // The guarded apps are added on top of the user's choice, so while OEM apps are locked the
        // core apps cannot be taken off the list.
        out.addAll(guarded(resolver));
        return out;
    }

    static void install(ClassLoader cl) {
        try {
            Xp.hookAllMethods(PackageInstaller.class, "createSession", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // createSession hands back the new session's id as a boxed int; anything
                        // else leaves the session untracked.
                        if (!(param.getResult() instanceof Integer)) return;
                        String pkg = ((PackageInstaller.SessionParams) param.args[0]).appPackageName;
                        // A session without a package name is never recorded, so its commit is
                        // never refused.
                        if (pkg != null) sessions.put((Integer) param.getResult(), pkg);
                    } catch (Throwable ignored) {
                    }
                }
            });
            Xp.hookAllMethods(PackageInstaller.class, "openSession", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // args[0] is the session id; only sessions created through the hook above
                        // are found here.
                        String pkg = sessions.get((Integer) param.args[0]);
                        if (pkg != null && param.getResult() != null) {
                            // The package and id travel on the Session object itself, because
                            // commit only gets the session and the receiver.
                            Xp.setAdditionalInstanceField(param.getResult(), "zenleza_pkg", pkg);
                            Xp.setAdditionalInstanceField(param.getResult(), "zenleza_id",
                                    param.args[0]);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            // The Store handles a blocked install like any failed one, and nothing is installed.
            Xp.findAndHookMethod(PackageInstaller.Session.class, "commit", IntentSender.class,
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            try {
                                Object pkg = Xp.getAdditionalInstanceField(param.thisObject,
                                        "zenleza_pkg");
                                Context context = ScreenshotEditor.app();
                                if (!(pkg instanceof String) || context == null
                                        || !update(context, (String) pkg)) return;
                                // A null result skips the real commit, so the session never
                                // reaches the installer.
                                param.setResult(null);
                                refuse(context, (PackageInstaller.Session) param.thisObject,
                                        (String) pkg, (IntentSender) param.args[0]);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    // An update: the package is installed and blocked. A first install always goes through.
    private static boolean update(Context context, String pkg) {
        // The blocked set is read again on each commit, so a settings change applies to the next
        // commit without a restart.
        if (!blocked(context.getContentResolver()).contains(pkg)) return false;
        try {
            // Any installed version counts, whatever its version code.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return false;
        }
    }

    private static void refuse(Context context, PackageInstaller.Session session, String pkg,
            IntentSender receiver) {
        Object id = Xp.getAdditionalInstanceField(session, "zenleza_id");
        try {
            // The session is abandoned before the failure is reported, and a failing abandon still
            // lets the report go out.
            session.abandon();
        } catch (Throwable ignored) {
        }
        if (id != null) sessions.remove(id);
        if (receiver == null) return;
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Updates of this app are blocked");
        // The id is always stored together with the package, but it is only added when it really
        // is an int.
        if (id instanceof Integer) status.putExtra(PackageInstaller.EXTRA_SESSION_ID, (int) id);
        try {
            // Code 0, with no finish callback and no handler.
            receiver.sendIntent(context, 0, status, null, null);
        } catch (Throwable ignored) {
        }
    }
}
