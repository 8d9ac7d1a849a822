/*
 * Keeps the Google Play services components whose names start with the update prefix disabled
 * while the secure setting zenleza_ota_block is "1", and hides the Settings update entries. In
 * system_server, the systemReady hook calls start once, which schedules apply on a dedicated
 * thread and reruns it when the setting changes or the services package is added or replaced.
 * apply disables those components or returns them to their default state. A hook on
 * setComponentEnabledSetting rejects anyone else re-enabling them while blocking is on, and a
 * ThreadLocal lets apply's own calls through. In the Settings process, the hooks read the setting
 * on each call and can also grey out factory reset when RESET_KEY is also "1".
 */
package io.github.zenleza;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

final class OtaBlocker {

    /**
     * Both keys count as on only when the value is exactly "1"; a missing value or any other value
     * is off.
     */
    static final String KEY = "zenleza_ota_block";
    static final String RESET_KEY = "zenleza_ota_reset_lock";
    static final String GMS = "com.google.android.gms";
    private static final String PREFIX = "com.google.android.gms.update.";
    private static final int AVAILABLE_NEVER = 3;
    private static final int GREYED = 5;

    /**
     * Set once by start, and non-null afterwards; sOn holds the state last read by apply and is
     * read by the package-manager hook on other threads, hence volatile.
     */
    private static volatile Context sSystem;
    private static volatile boolean sOn;
    /**
     * TRUE only while the current thread is inside apply, so the guard hook lets its changes pass.
     */
    private static final ThreadLocal<Boolean> sOurs = new ThreadLocal<>();

    private OtaBlocker() {}

    static void installSystem(ClassLoader cl) {
        try {
            Class<?> ams = Xp.findClass("com.android.server.am.ActivityManagerService", cl);
            Xp.hookAllMethods(ams, "systemReady", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        start((Context) Xp.getObjectField(p.thisObject, "mContext"));
                    } catch (Throwable ignored) {
                    }
                }
            });

            // Tries both class names; any that cannot be found is skipped and the rest are still
            // hooked.
            for (String name : new String[] {
                "com.android.server.pm.IPackageManagerBase",
                "com.android.server.pm.PackageManagerService$IPackageManagerImpl"}) {
                Class<?> pm;
                try {
                    pm = Xp.findClass(name, cl);
                    if (pm == null) continue;
                } catch (Throwable x) {
                    continue;
                }
                Xp.hookAllMethods(pm, "setComponentEnabledSetting", new Xp.Callback() {
                    @Override
                    protected void beforeHookedMethod(Xp.Param p) {
                        // Passes everything through when blocking is off or when the call comes
                        // from apply on this thread.
                        if (!sOn || Boolean.TRUE.equals(sOurs.get())) return;
                        if (p.args.length < 2
                                || !(p.args[0] instanceof ComponentName)
                                || !(p.args[1] instanceof Integer)) return;
                        ComponentName cn = (ComponentName) p.args[0];
                        int state = (Integer) p.args[1];
                        // Blocks only state changes to update-prefixed components that would leave
                        // them not disabled; requests for DEFAULT or ENABLED are dropped, while
                        // DISABLED passes. Setting a null result skips the original method.
                        if (GMS.equals(cn.getPackageName())
                                && cn.getClassName().startsWith(PREFIX)
                                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            p.setResult(null);
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void start(Context system) {
        // Synchronized and null-checked so repeated systemReady calls set everything up only once.
        if (sSystem != null || system == null) return;
        sSystem = system;

        HandlerThread thread = new HandlerThread("ZenleZaOta");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        final Runnable apply = new Runnable() {
            @Override
            public void run() {
                OtaBlocker.apply(system);
            }
        };
        // The first apply waits 20 seconds. Later runs come from the observer and the receiver,
        // and all are posted to this one looper, so they never overlap.
        handler.postDelayed(apply, 20000);

        try {
            system.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY), false, new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            apply.run();
                        }
                    });
            IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
            f.addAction(Intent.ACTION_PACKAGE_ADDED);
            f.addDataScheme("package");
            system.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // For package: URIs the scheme-specific part is the package name; the rerun is
                    // delayed 5 seconds after the services package is added or replaced.
                    if (intent.getData() != null
                            && GMS.equals(intent.getData().getSchemeSpecificPart())) {
                        handler.postDelayed(apply, 5000);
                    }
                }
            }, f, null, handler);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Publishes sOn before touching any component so the guard hook is already in force, then
     * moves every update-prefixed component to the target state. On: DEFAULT becomes DISABLED.
     * Off: DISABLED becomes DEFAULT. Components already at the target are left alone, and a
     * failure on one component does not stop the rest.
     */
    private static void apply(Context system) {
        boolean on;
        try {
            on = "1".equals(Settings.Secure.getString(
                    system.getContentResolver(), KEY));
        } catch (Throwable x) {
            on = false;
        }
        sOn = on;

        // Clears the binder caller identity so the package-manager calls below run as
        // system_server; the flag is set before the first such call.
        long token = Binder.clearCallingIdentity();
        sOurs.set(Boolean.TRUE);
        try {
            PackageManager pm = system.getPackageManager();
            PackageInfo info = pm.getPackageInfo(GMS,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                    | PackageManager.MATCH_DISABLED_COMPONENTS);
            List<ComponentInfo> comps = new ArrayList<>();
            if (info.activities != null) for (ActivityInfo a : info.activities) comps.add(a);
            if (info.services != null) for (ServiceInfo s : info.services) comps.add(s);
            if (info.receivers != null) for (ActivityInfo r : info.receivers) comps.add(r);
            if (info.providers != null) for (ProviderInfo p : info.providers) comps.add(p);

            int target = on ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            for (ComponentInfo c : comps) {
                if (c.name == null || !c.name.startsWith(PREFIX)) continue;
                ComponentName cn = new ComponentName(GMS, c.name);
                try {
                    int cur = pm.getComponentEnabledSetting(cn);
                    if (cur != target) {
                        pm.setComponentEnabledSetting(cn, target,
                                PackageManager.DONT_KILL_APP);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached even when the try body fails, because its catch swallows the error; it clears
        // the flag and restores the caller identity saved above.
        sOurs.remove();
        Binder.restoreCallingIdentity(token);
    }

    static void installSettings(ClassLoader cl) {
        // One callback shared by every controller class below; it changes the result only while
        // the setting is on and otherwise keeps the original availability.
        Xp.Callback hide = new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param p) {
                if (setting(KEY)) p.setResult(AVAILABLE_NEVER);
            }
        };
        String[] controllers = {
            "com.google.android.settings.update.SoftwareUpdateController2",
            "com.google.android.settings.update.SoftwareUpdateController",
            "com.google.android.settings.update.SystemUpdatePreferenceController",
            "com.google.android.settings.update.GoogleSystemUpdatePreferenceController",
            "com.android.settings.system.SystemUpdatePreferenceController",
            "com.android.settings.system.AdditionalSystemUpdatePreferenceController",
        };
        // Class.forName with initialize set to false; a controller absent from this Settings build
        // throws and is skipped on its own.
        for (String name : controllers) {
            try {
                Xp.hookAllMethods(Class.forName(name, false, cl),
                        "getAvailabilityStatus", hide);
            } catch (Throwable ignored) {
            }
        }

        try {
            Xp.hookAllMethods(Class.forName(
                    "com.google.android.settings.update.SoftwareUpdateScreen", false, cl),
                    "isAvailable", new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param p) {
                            if (setting(KEY)) p.setResult(Boolean.FALSE);
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            Class<?> pref = Class.forName("androidx.preference.Preference", false, cl);
            Xp.Callback attach = new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        Object key = Xp.callMethod(p.thisObject, "getKey");
                        // Hides the category each time it attaches, but only while the setting is
                        // on.
                        if ("software_update_category".equals(key) && setting(KEY))
                            Xp.callMethod(p.thisObject, "setVisible", Boolean.FALSE);
                    } catch (Throwable ignored) {
                    }
                }
            };
            Xp.hookAllMethods(pref, "onAttached", attach);
            Xp.hookAllMethods(pref, "onAttachedToHierarchy", attach);
        } catch (Throwable ignored) {
        }

        try {
            Class<?> reset = Class.forName(
                    "com.android.settings.system.FactoryResetPreferenceController", false, cl);
            Xp.hookAllMethods(reset, "getAvailabilityStatus", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    // Only a result of 0 is replaced with GREYED; any other availability status is
                    // kept.
                    if (resetLocked() && Integer.valueOf(0).equals(p.getResult()))
                        p.setResult(GREYED);
                }
            });
            Xp.hookAllMethods(reset, "handlePreferenceTreeClick", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    // A TRUE result set before the original handler skips that handler, so the
                    // click does nothing.
                    if (resetLocked()) p.setResult(Boolean.TRUE);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * The reset lock takes effect only when both keys read "1", so clearing zenleza_ota_block also
     * lifts it.
     */
    private static boolean resetLocked() {
        return setting(KEY) && setting(RESET_KEY);
    }

    /**
     * Settings hooks receive no Context, so the application of the current process is fetched
     * through ActivityThread by reflection. A null application or any failure gives false, and the
     * value is read on every call, so a change takes effect without a restart.
     */
    private static boolean setting(String key) {
        try {
            Context ctx = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return ctx != null && "1".equals(
                    Settings.Secure.getString(ctx.getContentResolver(), key));
        } catch (Throwable x) {
            return false;
        }
    }
}
