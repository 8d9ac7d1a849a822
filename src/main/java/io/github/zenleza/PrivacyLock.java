/*
 * Gates launches of locked apps behind a confirmation activity in OUR, and asks before locked or
 * guarded packages are uninstalled, disabled or suspended. installSystem registers callbacks on
 * system-server classes. The systemReady callback runs start, which loads settings on a worker
 * thread and keeps them current. Launch interception and resume tracking share the open, arriving,
 * leftAt, front and guest state, which decides when an unlocked app counts as still in use.
 * Guarded calls are cancelled at once and replayed later, when OUR sends a confirmation broadcast
 * carrying the token that ask handed out.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// Per-app privacy lock: launches of locked apps are sent through a gate activity
// in our app, and an unlocked app stays open until the user leaves it.
final class PrivacyLock {
    /**
     * Secure-setting names. KEY holds the comma-separated locked packages, and the other three
     * hold flags that onValue or graceOn read.
     */
    static final String KEY = "zenleza_privacy_apps";
    static final String ENABLED_KEY = "zenleza_privacy_enabled";
    static final String PROTECT_KEY = "zenleza_privacy_protect";
    static final String GRACE_KEY = "zenleza_privacy_grace";

    static final String OUR = "io.github.zenleza";
    static final String ACTIVITY = "io.github.zenleza.PrivacyLockActivity";
    static final String MENU_ACTIVITY = "io.github.zenleza.PrivacyLockMenuActivity";
    static final String EXTRA_MODE = "zenleza_mode";
    static final String EXTRA_PACKAGE = "zenleza_package";
    static final String EXTRA_TOKEN = "zenleza_token";
    static final String EXTRA_OK = "zenleza_ok";
    static final String MODE_OPEN = "open";
    static final String MODE_LOCK = "lock";
    static final String MODE_UNLOCK = "unlock";
    static final String MODE_COVER = "cover";

    static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    /**
     * How long, in milliseconds, a package just reported as unlocked counts as arriving, so
     * switching tasks during its launch does not lock it again.
     */
    private static final long ARRIVE_MS = 4000;

    static final String MODE_CONFIRM = "confirm";

    static final String ACTION_OPENED = "io.github.zenleza.APP_LOCK_OPENED";
    static final String ACTION_CONFIRMED = "io.github.zenleza.APP_LOCK_CONFIRMED";

    static final String EXTRA_REASON = "zenleza_reason";
    static final String EXTRA_LABEL = "zenleza_label";
    static final String REASON_DISABLE = "disable";
    static final String REASON_PAUSE = "pause";
    static final String REASON_UNINSTALL = "uninstall";
    static final String REASON_DISABLE_CORE = "disable_core";
    static final String REASON_UNINSTALL_CORE = "uninstall_core";
    /**
     * Same bit as ActivityInfo's show-when-locked flag. It is tested against activity flags in
     * resumed and intercept.
     */
    private static final int FLAG_SHOW_WHEN_LOCKED = 0x00800000;
    static final long AWAY_MS = 60000; // grace period away from a grace-app

    private PrivacyLock() { }

    static boolean validPackage(String p) {
        // Accepts two or more dot-separated segments of letters, digits or underscores, under 200
        // characters. For example "com.example" passes, while "example" and "com..example" fail.
        return p != null && p.length() < 200 && p.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
    }

    // "1" or "true" on, anything else off
    static boolean graceOn(String v) {
        // Only the exact strings count as on, so a null setting reads as off.
        return "1".equals(v) || "true".equals(v);
    }

    // anything but "0" or "false" is on, default on
    static boolean onValue(String v) {
        // A null or unset value reads as on, which is why ENABLED_KEY and PROTECT_KEY default to
        // enabled.
        return !"0".equals(v) && !"false".equals(v);
    }

    /**
     * Splits on commas, trims each piece and drops empty, "null" and "none" entries, with
     * duplicates merged by the set. For example " a.b, ,none,a.b" gives {a.b}, and null gives an
     * empty mutable set.
     */
    static Set<String> parse(String csv) {
        Set<String> out = new HashSet<>();
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            s = s.trim();
            if (!s.isEmpty() && !"null".equals(s) && !"none".equals(s)) out.add(s);
        }
        return out;
    }

    /**
     * Inverse of parse. Order follows the set's iteration order, with no trailing comma, so an
     * empty set gives "".
     */
    static String join(Set<String> apps) {
        StringBuilder sb = new StringBuilder();
        for (String s : apps) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Each hook group sits in its own try, so a class missing on this platform build skips only
     * its own hooks. installProtection runs last either way.
     */
    static void installSystem(final ClassLoader cl) {
        try {
            Class<?> ams = Xp.findClass(
                    "com.android.server.am.ActivityManagerService", cl);

            // After the activity manager reports ready, start gets the service's own Context.
            // start ignores repeat calls through its ready flag.
            Xp.hookAllMethods(ams, "systemReady", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        start((Context) Xp.getObjectField(param.thisObject, "mContext"));
                    } catch (Throwable ignored) { }
                }
            });

            // Three private actions arrive as broadcasts. Each is accepted only from one uid, and
            // it is swallowed by returning 0 without running the send, so no receiver sees it.
            Xp.hookAllMethods(ams, "broadcastIntentWithFeature", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        Intent in = null;
                        // Uses the first Intent among the arguments, since the argument layout
                        // varies between overloads.
                        for (Object a : param.args) if (a instanceof Intent) { in = (Intent) a; break; }
                        if (in == null) return;
                        if (ACTION_CONFIRMED.equals(in.getAction())) {
                            // Only OUR's uid may confirm. A missing EXTRA_OK counts as approval,
                            // and a forged broadcast from another uid is still swallowed but does
                            // nothing.
                            if (ourUid >= 0 && Binder.getCallingUid() == ourUid) {
                                confirmed(in.getStringExtra(EXTRA_TOKEN), in.getBooleanExtra(EXTRA_OK, true));
                            }
                            param.setResult(0);
                            return;
                        }
                        // Folder relock requests are honoured only from launcherUid. This stays
                        // -1, matching no caller, if that package was not found at load.
                        if ("io.github.zenleza.APP_LOCK_FOLDER_RELOCK".equals(in.getAction())) {
                            if (launcherUid >= 0 && Binder.getCallingUid() == launcherUid) {
                                relockFolder(in.getStringExtra("zenleza_folder"));
                            }
                            param.setResult(0);
                            return;
                        }
                        // Any other action passes through to the real broadcast.
                        if (!ACTION_OPENED.equals(in.getAction())) return;
                        // our app tells us an app was unlocked
                        int caller = Binder.getCallingUid();
                        String pkg = in.getStringExtra(EXTRA_PACKAGE);
                        // Until load has resolved ourUid it stays -1, so no unlock signal is
                        // accepted before then.
                        if (ourUid >= 0 && caller == ourUid && pkg != null) {
                            unlocked(pkg);
                        }
                        // block the broadcast, it was only a signal
                        param.setResult(0);
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }

        // Remember which PendingIntent the launch being started came from,
        // so the gate's own sender can pass intercept.
        try {
            Class<?> starter = Xp.findClass(
                    "com.android.server.wm.ActivityStarter", cl);
            // The before callback stores the request's originatingPendingIntent in a thread-local,
            // and the after callback clears it. intercept, reached later on the same thread, can
            // then tell whether the launch came from a sender that gate made.
            Xp.hookAllMethods(starter, "executeRequest", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        Object request = (param.args.length > 0) ? param.args[0] : null;
                        // A null request, or a failed field read, stores null, so nothing stale
                        // from an earlier start leaks into this one.
                        starting.set(request == null ? null
                                : Xp.getObjectField(request, "originatingPendingIntent"));
                    } catch (Throwable ignored) { starting.set(null); }
                }
                @Override protected void afterHookedMethod(Xp.Param param) {
                    // Cleared even when the request failed, so a later start on this pooled thread
                    // cannot match an old origin.
                    starting.remove();
                }
            });
        } catch (Throwable ignored) { }

        try {
            Class<?> intr = Xp.findClass(
                    "com.android.server.wm.ActivityStartInterceptor", cl);

            // steer locked cold launches to the gate
            Xp.hookAllMethods(intr, "intercept", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // Respects a launch already redirected by the platform's own interceptors,
                        // and only adds redirection when intercept rewrote the interceptor's
                        // fields.
                        if (Boolean.TRUE.equals(param.getResult())) return;
                        if (intercept(param.thisObject)) param.setResult(Boolean.TRUE);
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }

        try {
            Class<?> ats = Xp.findClass(
                    "com.android.server.wm.ActivityTaskManagerService", cl);
            // Every activity resume reports its package, its window flags and the package of its
            // task's root. A resumed activity from another app inside a task is then told apart
            // from the task's owner.
            Xp.hookAllMethods(ats, "setLastResumedActivityUncheckLocked", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // args[0] is the resumed activity record, and a null one means nothing
                        // resumed.
                        if (param.args.length == 0 || param.args[0] == null) return;
                        Object pkg = Xp.getObjectField(param.args[0], "packageName");
                        int flags = 0;
                        try {
                            ActivityInfo ai = (ActivityInfo) Xp.getObjectField(
                                    param.args[0], "info");
                            if (ai != null) flags = ai.flags;
                        } catch (Throwable ignored) { /* packageName alone still correct */ }
                        String real = null;
                        try {
                            Object task = Xp.callMethod(param.args[0], "getTask");
                            real = taskPackage(task);
                        } catch (Throwable ignored) { }
                        // When the task's package cannot be read, the activity's own package
                        // stands in as the task owner.
                        if (pkg instanceof String) resumed((String) pkg,
                                real != null ? real : (String) pkg, flags);
                    } catch (Throwable ignored) { }
                }
            });

            // a removed task is a real close
            Xp.hookAllMethods(ats, "removeTask", new Xp.Callback() {
                // Runs before the task is gone, while its base intent can still be read.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // Skips the lookup when nothing is unlocked, since there would be no state
                        // to clear.
                        if (param.args.length == 0 || !(param.args[0] instanceof Integer)
                                || open.isEmpty()) return;
                        Object root = Xp.getObjectField(param.thisObject,
                                "mRootWindowContainer");
                        Object task = Xp.callMethod(root, "anyTaskForId", (int) param.args[0]);
                        if (task == null) return;
                        String pkg = taskPackage(task);
                        // Swiping the task away ends the unlock at once, even within the grace
                        // window, because all three state maps drop the package.
                        if (pkg != null) { open.remove(pkg); leftAt.remove(pkg); arriving.remove(pkg); }
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }

        installProtection(cl);
    }

    // Ask before a locked or guarded app is uninstalled, disabled or paused
    private static int installProtection(ClassLoader cl) {
        // Counts the callbacks registered across the two package-manager classes and the installer
        // service. Either class may be absent, and both are tried.
        int hooked = 0;
        String[] pmClasses = {
            "com.android.server.pm.IPackageManagerBase",
            "com.android.server.pm.PackageManagerService$IPackageManagerImpl"
        };
        for (String name : pmClasses) {
            Class<?> pm;
            try {
                pm = Xp.findClass(name, cl);
                if (pm == null) continue;
            } catch (Throwable ignored) { continue; }
            // deletePackageVersioned replays the ORIGINAL method
            hooked += Xp.hookAllMethods(pm, "deletePackageVersioned", new Xp.Callback() {
                // An uninstall of a locked package, when protect is on, or of a guarded one is
                // cancelled and turned into a confirmation prompt, unless the system package
                // installer made the call.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (Boolean.TRUE.equals(replaying.get())) return;
                        String pkg = null;
                        Object obs = null;
                        for (Object a : param.args) {
                            if (a == null) continue;
                            // VersionedPackage is matched by class name, and any other argument
                            // that is not a number or string is taken as the delete observer.
                            if (a.getClass().getName().equals("android.content.pm.VersionedPackage")) {
                                pkg = (String) Xp.callMethod(a, "getPackageName");
                            } else if (!(a instanceof Number) && !(a instanceof String)) {
                                obs = a;
                            }
                        }
                        String kind = uninstallReason(pkg);
                        if (kind != null) {
                            int caller = Binder.getCallingUid();
                            // If installerUid was never resolved it stays -1, and then every
                            // caller gets the prompt.
                            if (installerUid < 0 || caller != installerUid) {
                                // Clearing and restoring at once leaves the caller identity
                                // unchanged but yields a token for it. replay later restores that
                                // token, so the confirmed call runs as the original caller.
                                long clearedAt = Binder.clearCallingIdentity();
                                Binder.restoreCallingIdentity(clearedAt);
                                // Skips the real delete. The caller hears back only through the
                                // observer, when the user cancels or the prompt expires.
                                param.setResult(null);
                                final Object ob = obs;
                                final String p = pkg;
                                // Passing an onCancel makes this prompt bypass the 1.5 s debounce
                                // in ask, so every blocked delete gets its own answer to the
                                // observer.
                                ask(pkg, kind, replay(param, clearedAt), new Runnable() {
                                    @Override public void run() { deleted(ob, p, -5); }
                                });
                            }
                        }
                    } catch (Throwable ignored) { }
                }
            }).size();
            // Disabling is confirmed the same way. A locked package needs protect on, and a
            // guarded one is checked whatever protect says.
            hooked += Xp.hookAllMethods(pm, "setApplicationEnabledSetting", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (Boolean.TRUE.equals(replaying.get())) return;
                        if (param.args.length < 2 || !(param.args[0] instanceof String)
                                || !(param.args[1] instanceof Integer)) return;
                        String pkg = (String) param.args[0];
                        int state = (Integer) param.args[1];
                        // Only the three disabling states are gated. Enabling or resetting to
                        // default passes through untouched.
                        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) return;
                        String kind = null;
                        if (protect && locked.contains(pkg)) kind = REASON_DISABLE;
                        else if (guarded.contains(pkg)) kind = REASON_DISABLE_CORE;
                        if (kind == null) return;
                        long clearedAt = Binder.clearCallingIdentity();
                        Binder.restoreCallingIdentity(clearedAt);
                        // With no onCancel, a refused disable simply never happens, and repeat
                        // requests within 1.5 s share one prompt.
                        param.setResult(null);
                        ask(pkg, kind, replay(param, clearedAt));
                    } catch (Throwable ignored) { }
                }
            }).size();
            // setPackagesSuspendedAsUser has the package list, find the String[]
            hooked += Xp.hookAllMethods(pm, "setPackagesSuspendedAsUser", new Xp.Callback() {
                // Suspension, shown to the user as pausing, is gated only for locked apps and only
                // when protect is on. Guarded packages are not checked here.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (!protect) return;
                        if (Boolean.TRUE.equals(replaying.get())) return;
                        String[] pkgs = null;
                        Boolean suspended = null;
                        // The suspend flag is taken as the first Boolean after the package array,
                        // so Booleans before that array are ignored.
                        for (Object a : param.args) {
                            if (pkgs == null && a instanceof String[]) pkgs = (String[]) a;
                            else if (pkgs != null && suspended == null && a instanceof Boolean)
                                suspended = (Boolean) a;
                        }
                        // Unsuspending, or a call whose flag cannot be found, passes through.
                        if (pkgs == null || !Boolean.TRUE.equals(suspended)) return;
                        String target = null;
                        for (String p : pkgs) if (p != null && locked.contains(p)) { target = p; break; }
                        if (target == null) return;
                        long clearedAt = Binder.clearCallingIdentity();
                        Binder.restoreCallingIdentity(clearedAt);
                        // One locked package in the list holds up the whole call. A copy of the
                        // full list is returned instead of running it, and the prompt names only
                        // the first locked package.
                        param.setResult(pkgs.clone());
                        ask(target, REASON_PAUSE, replay(param, clearedAt));
                    } catch (Throwable ignored) { }
                }
            }).size();
        }
        // uninstalls through PackageInstaller get the same prompt
        try {
            Class<?> installer = Xp.findClass(
                    "com.android.server.pm.PackageInstallerService", cl);
            // Uninstalls through PackageInstaller are cancelled the same way. When the user
            // refuses, the caller's status receiver is told the uninstall was aborted.
            hooked += Xp.hookAllMethods(installer, "uninstall", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (Boolean.TRUE.equals(replaying.get())) return;
                        String pkg = null;
                        IntentSender target = null;
                        for (Object a : param.args) {
                            if (a == null) continue;
                            if (a.getClass().getName().equals("android.content.pm.VersionedPackage")) {
                                pkg = (String) Xp.callMethod(a, "getPackageName");
                            } else if (a instanceof IntentSender) {
                                target = (IntentSender) a;
                            }
                        }
                        String kind = uninstallReason(pkg);
                        if (kind == null) return;
                        // Here the installer's own calls pass only when installerUid is known. The
                        // delete hook above instead prompts every caller when it is -1.
                        if (installerUid >= 0 && Binder.getCallingUid() == installerUid) return;
                        long clearedAt = Binder.clearCallingIdentity();
                        Binder.restoreCallingIdentity(clearedAt);
                        param.setResult(null);
                        final IntentSender st = target;
                        final String p = pkg;
                        ask(pkg, kind, replay(param, clearedAt), new Runnable() {
                            @Override public void run() { aborted(st, p); }
                        });
                    } catch (Throwable ignored) { }
                }
            }).size();
        } catch (Throwable ignored) { }
        return hooked;
    }

    /**
     * Protect on with the package locked gives REASON_UNINSTALL, and a guarded package gives
     * REASON_UNINSTALL_CORE. Locked wins when both apply, and a null package, or one in neither
     * set, yields null.
     */
    private static String uninstallReason(String pkg) {
        if (pkg == null) return null;
        if (protect && locked.contains(pkg)) return REASON_UNINSTALL;
        if (guarded.contains(pkg)) return REASON_UNINSTALL_CORE;
        return null;
    }

    // re-entrancy marked so it doesnt gate itself, caller identity left intact
    private static Runnable replay(final Xp.Param param, final long caller) {
        // The arguments are copied when the call is blocked, so later changes to the callback's
        // args array do not alter what is replayed.
        final Method m = (Method) param.method;
        final Object self = param.thisObject;
        final Object[] args = param.args.clone();
        return new Runnable() {
            @Override public void run() {
                // The thread-local makes every gating hook on this thread return early while the
                // replay runs. It is removed afterwards, so later calls on the worker thread are
                // gated again.
                replaying.set(true);
                long own = Binder.clearCallingIdentity();
                // Saves the worker's own identity first and then takes on the blocked caller's.
                // The replayed call sees the original uid, and the worker's identity comes back
                // after it, even if the invoke throws.
                Binder.restoreCallingIdentity(caller);
                try {
                    m.setAccessible(true);
                    m.invoke(self, args);
                } catch (Throwable ignored) { }
                Binder.restoreCallingIdentity(own);
                replaying.remove();
            }
        };
    }

    /**
     * Shorthand with no cancel action, which makes the prompt subject to the debounce.
     */
    private static void ask(String pkg, String reason, Runnable onConfirm) {
        ask(pkg, reason, onConfirm, null);
    }

    /**
     * Tells a delete observer that the delete did not happen. The method is found reflectively by
     * name and by its three parameters.
     */
    private static void deleted(Object observer, String pkg, int code) {
        if (observer == null) return;
        try {
            for (java.lang.reflect.Method m : observer.getClass().getMethods()) {
                if (m.getName().equals("onPackageDeleted") && m.getParameterTypes().length == 3) {
                    // Passes the package, the numeric code from the caller and a fixed message,
                    // then stops at the first matching method.
                    m.invoke(observer, pkg, code, "Cancelled: the app is locked by Pixel Suite");
                    return;
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Reports an aborted uninstall to the PackageInstaller caller by filling its status
     * IntentSender with the standard package-name, status and message extras.
     */
    private static void aborted(IntentSender st, String pkg) {
        if (st == null) return;
        try {
            Intent fill = new Intent();
            fill.putExtra("android.content.pm.extra.PACKAGE_NAME", pkg);
            fill.putExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE_ABORTED);
            fill.putExtra("android.content.pm.extra.STATUS_MESSAGE",
                    "Cancelled: the app is locked by Pixel Suite");
            // Sent from the system context captured in start. A failure to deliver is ignored.
            st.sendIntent(system, 0, fill, null, null);
        } catch (Throwable ignored) { }
    }

    // confirmations waiting on the user by token, and the last prompt time per package and reason
    private static final java.util.Map<String, Object[]> waiting = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by package plus reason, for example "com.example.appuninstall". A prompt skipped by
     * the debounce still records its time.
     */
    private static final java.util.Map<String, Long> askedAt = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Parks onConfirm under a fresh token and opens the prompt activity in OUR. The user's answer
     * comes back through the broadcast hook into confirmed.
     */
    private static void ask(final String pkg, final String reason, Runnable onConfirm, Runnable onCancel) {
        final Handler h = worker;
        final Context c = system;
        // Before start has run, or before OUR's uid is known, there is no one to ask, so the
        // guarded action goes ahead at once.
        if (h == null || c == null || ourUid < 0) { onConfirm.run(); return; }
        long now = SystemClock.elapsedRealtime();
        // Jobs older than 120 s are dropped, with their cancel action run, on every new ask. A
        // stale job whose answer never arrives is cleaned up here or refused in confirmed.
        for (java.util.Map.Entry<String, Object[]> e : waiting.entrySet()) {
            if (now - (long) e.getValue()[1] > 120000) {
                waiting.remove(e.getKey());
                if (e.getValue()[2] instanceof Runnable) ((Runnable) e.getValue()[2]).run();
            }
        }
        final String token = java.util.UUID.randomUUID().toString();
        // Each job is stored as {onConfirm, elapsed time, onCancel}. confirmed and the sweep index
        // into it by those positions.
        waiting.put(token, new Object[] { onConfirm, now, onCancel });
        // debounced, so repeated calls within 1.5s don't open another prompt
        Long last = askedAt.put(pkg + reason, now);
        // Example: a disable at t = 0 opens a prompt, and a second one at t = 1.0 s is stored but
        // not shown. It can only run through its own token, which no prompt carries, so the sweep
        // drops it after 120 s.
        if (last != null && now - last < 1500 && onCancel == null) return;
        // The activity is started on the worker thread, outside the binder call being blocked.
        h.post(new Runnable() {
            @Override public void run() {
                try {
                    Intent in = new Intent().setComponent(new ComponentName(OUR, ACTIVITY));
                    // The ever-increasing number makes each prompt intent's data unique, so the
                    // prompt intents do not compare as equal.
                    in.setData(android.net.Uri.parse("zenleza-lock://confirm/" + sequence.incrementAndGet()));
                    in.putExtra(EXTRA_MODE, MODE_CONFIRM);
                    in.putExtra(EXTRA_PACKAGE, pkg);
                    in.putExtra(EXTRA_REASON, reason);
                    in.putExtra(EXTRA_TOKEN, token);
                    // NEW_TASK is needed to start from a non-activity context. The prompt also
                    // stays out of recents and opens without animation.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    c.startActivity(in);
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Each token is answered at most once, because it is removed first and a repeat or unknown
     * token finds nothing.
     */
    private static void confirmed(String token, boolean ok) {
        if (token == null) return;
        Object[] job = waiting.remove(token);
        if (job == null) return;
        // Example: asked at t = 10 s, approved at t = 100 s, and the replay runs. Approved at t =
        // 140 s, it is past 120 s and the cancel action runs instead.
        if (ok && SystemClock.elapsedRealtime() - (long) job[1] <= 120000) {
            Runnable run = (Runnable) job[0];
            Handler h = worker;
            if (h != null) h.post(run); else run.run();
        } else if (job[2] instanceof Runnable) {
            Handler h = worker;
            if (h != null) h.post((Runnable) job[2]); else ((Runnable) job[2]).run();
        }
    }

    /**
     * Returns the package named by an uninstall intent, for example "package:com.example.app"
     * gives "com.example.app". Other actions, other schemes or no data give null.
     */
    private static String uninstallTarget(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        String action = intent.getAction();
        if (!Intent.ACTION_DELETE.equals(action)
                && !Intent.ACTION_UNINSTALL_PACKAGE.equals(action)) return null;
        if (!"package".equals(intent.getData().getScheme())) return null;
        return intent.getData().getSchemeSpecificPart();
    }

    /**
     * The system Context from systemReady. It is null until start runs, and ask, resumed and
     * relockFolder do nothing or pass through while it is null.
     */
    private static volatile Context system;
    /**
     * Set once by start, so repeated systemReady calls do not start a second worker or register
     * receivers twice.
     */
    private static volatile boolean ready;
    /**
     * Handler on the ZenleZaAppLock thread. Settings loads, observers, receivers, prompts and
     * replays all run on it.
     */
    private static volatile Handler worker;
    /**
     * Defaults to on, and is reread from PROTECT_KEY. When off, locked apps lose their uninstall,
     * disable and pause prompts, while guarded packages keep their uninstall and disable prompts.
     */
    private static volatile boolean protect = true;
    /**
     * uid of the first system package installer found at load. Its own uninstall calls are not
     * prompted, and -1 means none was found.
     */
    private static volatile int installerUid = -1;

    // locked apps, and the packages StoreBlocker guards
    private static volatile java.util.Set<String> locked = java.util.Collections.emptySet();
    /**
     * Both sets are swapped whole by load rather than changed in place, so readers on other
     * threads see either the old set or the new one.
     */
    private static volatile java.util.Set<String> guarded = java.util.Collections.emptySet();
    /**
     * Packages unlocked through the gate. The value is always TRUE, and presence is what counts.
     */
    private static final java.util.Map<String, Boolean> open = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Elapsed time at which an unlocked package lost the front while grace was on. It starts the
     * AWAY_MS window.
     */
    private static final java.util.Map<String, Long> leftAt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last time a cover was started per package, so one resume burst shows at most one cover per
     * 1.5 s.
     */
    private static final java.util.Map<String, Long> coveredAt = new java.util.concurrent.ConcurrentHashMap<>();
    // targets of the gate's own senders; each lets one launch through
    private static final java.util.Set<Object> carried =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    // originating PendingIntent of the launch being started on this thread
    private static final ThreadLocal<Object> starting = new ThreadLocal<>();
    /**
     * Shared counter for the unique data URIs of gate, prompt and cover intents.
     */
    private static final AtomicInteger sequence = new AtomicInteger();
    /**
     * Mirror of GRACE_KEY. When on, leaving an unlocked app starts a 60 s window instead of
     * relocking at once.
     */
    private static volatile boolean grace;

    /**
     * Package owning the task now in front, as last reported by resumed.
     */
    private static volatile String front;
    /**
     * Package of an unlocked app whose activity runs inside front's task. It counts as in view
     * along with front.
     */
    private static volatile String guest;
    /**
     * Elapsed time at which each package was unlocked. Entries are cleared once its own task
     * resumes or when it leaves after ARRIVE_MS.
     */
    private static final java.util.Map<String, Long> arriving = new java.util.concurrent.ConcurrentHashMap<>();
    // set while a confirmed call is replayed, so the hooks let it through
    private static final ThreadLocal<Boolean> replaying = new ThreadLocal<>();
    /**
     * OUR's uid once load resolves it. Until then intercept gates nothing and ask runs actions
     * directly.
     */
    private static volatile int ourUid = -1;
    /**
     * uid allowed to send the folder relock broadcast.
     */
    private static volatile int launcherUid = -1;

    /**
     * Cache for lockedNow and graceNow, used inside OUR's process rather than the system server.
     * The fields are plain and not volatile.
     */
    private static long readAt;
    private static Set<String> readList = Collections.emptySet();
    private static long graceAt;
    private static boolean graceRead;

    /**
     * Runs once, with the first non-null context. Every later reader depends on load having run on
     * the worker, so the first intercepts after boot see empty sets and pass through.
     */
    private static void start(Context c) {
        if (ready || c == null) return;
        ready = true;
        system = c;

        // A dedicated thread keeps settings reads, binder identity changes and activity starts off
        // the caller's binder thread.
        final HandlerThread ht = new HandlerThread("ZenleZaAppLock");
        ht.start();
        Handler h = new Handler(ht.getLooper());
        worker = h;

        final Handler fh = h;
        final Context fc = c;
        // Rereads every setting and uid. Each step has its own try, so one failure keeps the
        // earlier value of that field instead of aborting the rest.
        final Runnable load = new Runnable() {
            @Override public void run() {
                try {
                    // With the lock disabled, the list is replaced by an empty set, and the stored
                    // list itself is kept.
                    locked = onValue(Settings.Secure.getString(fc.getContentResolver(), ENABLED_KEY))
                            ? Collections.unmodifiableSet(parse(Settings.Secure.getString(
                                    fc.getContentResolver(), KEY)))
                            : Collections.<String>emptySet();
                } catch (Throwable ignored) { }
                try { protect = onValue(Settings.Secure.getString(fc.getContentResolver(), PROTECT_KEY)); }
                catch (Throwable ignored) { }
                // Guarded packages come from StoreBlocker and are reread on the same triggers as
                // the lock list.
                try { guarded = StoreBlocker.guarded(fc.getContentResolver()); }
                catch (Throwable ignored) { }
                // Tries both installer package names and stops at the first one found.
                for (String pi : new String[] { "com.google.android.packageinstaller",
                        "com.android.packageinstaller" }) {
                    try {
                        // getApplicationInfo throws for a missing package, which skips to the next
                        // name.
                        installerUid = fc.getPackageManager().getApplicationInfo(pi, 0).uid;
                        break;
                    } catch (Throwable ignored) { }
                }
                try { grace = graceOn(Settings.Secure.getString(fc.getContentResolver(), GRACE_KEY)); }
                catch (Throwable ignored) { }
                try { ourUid = fc.getPackageManager().getApplicationInfo(OUR, 0).uid; }
                catch (Throwable ignored) { }
                try {
                    launcherUid = fc.getPackageManager()
                            .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid;
                } catch (Throwable ignored) { }
            }
        };
        // The first load is posted rather than run inline, so systemReady does not wait on
        // settings reads.
        fh.post(load);
        try {
            // A change to the lock list also drops unlock state for packages no longer locked.
            // Locking such a package again then requires a fresh unlock.
            fc.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY), false, new android.database.ContentObserver(fh) {
                @Override public void onChange(boolean selfChange) {
                    load.run();
                    // Iterates over a copy of the keys, so removing entries during the loop is
                    // safe for the concurrent map.
                    for (String pkg : open.keySet().toArray(new String[0])) {
                        if (!locked.contains(pkg)) open.remove(pkg);
                    }
                }
            });
            // The other settings only need a reload, and "zenleza_store_unlock_oem" is among them,
            // so load rereads guarded when it changes.
            android.database.ContentObserver reload = new android.database.ContentObserver(fh) {
                @Override public void onChange(boolean selfChange) { load.run(); }
            };
            fc.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(GRACE_KEY), false, reload);
            fc.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(ENABLED_KEY), false, reload);
            fc.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(PROTECT_KEY), false, reload);
            fc.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_store_unlock_oem"), false, reload);
        } catch (Throwable ignored) { }
        // screen off drops all unlocks
        try {
            // Screen-off clears every unlock, grace window and arrival along with the front
            // tracking, so every locked app asks again after the screen comes back.
            fc.registerReceiver(new android.content.BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    open.clear();
                    arriving.clear();
                    front = null;
                    guest = null;
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, h);
        } catch (Throwable ignored) { }

        // reload when our own app is added or replaced
        try {
            IntentFilter added = new IntentFilter();
            added.addAction(Intent.ACTION_PACKAGE_ADDED);
            added.addAction(Intent.ACTION_PACKAGE_REPLACED);
            added.addDataScheme("package");
            fc.registerReceiver(new android.content.BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    // Reloads only for OUR's package. Reinstalling it can change ourUid, and a
                    // stale uid would refuse its unlock and confirm broadcasts.
                    if (intent.getData() != null
                            && OUR.equals(intent.getData().getSchemeSpecificPart())) {
                        load.run();
                    }
                }
            }, added, null, h);
        } catch (Throwable ignored) { }

        // a removed app leaves the lock list
        try {
            IntentFilter removed = new IntentFilter();
            removed.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            removed.addAction(Intent.ACTION_PACKAGE_REMOVED);
            removed.addDataScheme("package");
            // A plain update sends REMOVED with EXTRA_REPLACING set and is ignored here. Only a
            // real removal calls forget.
            fc.registerReceiver(new android.content.BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    if (intent.getData() == null) return;
                    boolean replacing = intent.getBooleanExtra(
                            Intent.EXTRA_REPLACING, false);
                    if (replacing) return;
                    String gone = intent.getData().getSchemeSpecificPart();
                    if (gone != null) forget(c, gone);
                }
            }, removed, null, h);
        } catch (Throwable ignored) { }
    }

    // the launcher asks to lock a folder again; keys start with "h:" or "d:"
    private static void relockFolder(final String folder) {
        // The folder key must be "h:" or "d:" followed by at least one character, for example
        // "h:x". Anything else is ignored.
        final Context c = system;
        final Handler h = worker;
        if (c == null || h == null || folder == null || folder.length() < 3
                || !(folder.startsWith("h:") || folder.startsWith("d:"))) return;
        h.post(new Runnable() {
            @Override public void run() {
                // The settings write runs with the calling identity cleared, and the identity is
                // restored after any failure.
                long me = Binder.clearCallingIdentity();
                try {
                    java.util.Set<String> l = parse(Settings.Secure.getString(
                            c.getContentResolver(), "zenleza_privacy_folders"));
                    // The setting is written only when the folder was not already in the set, so a
                    // repeat request causes no write.
                    if (l.add(folder)) Settings.Secure.putString(c.getContentResolver(),
                            "zenleza_privacy_folders", join(l));
                } catch (Throwable ignored) { }
                Binder.restoreCallingIdentity(me);
            }
        });
    }

    // drop a removed package from the lock list
    private static void forget(Context c, String pkg) {
        // Rewrites KEY without the removed package under the system's own identity. The KEY
        // observer then reloads locked and prunes open.
        long me = Binder.clearCallingIdentity();
        try {
            java.util.Set<String> l = parse(Settings.Secure.getString(
                    c.getContentResolver(), KEY));
            if (l.remove(pkg)) {
                String out = join(l);
                // An emptied list is stored as null rather than an empty string, and parse reads
                // both as no apps.
                if (out.isEmpty()) Settings.Secure.putString(
                        c.getContentResolver(), KEY, null);
                else Settings.Secure.putString(c.getContentResolver(), KEY, out);
                open.remove(pkg);
                leftAt.remove(pkg);
                arriving.remove(pkg);
            }
        } catch (Throwable ignored) { }
        Binder.restoreCallingIdentity(me);
    }

    /**
     * Tracks which package is in front and covers a locked app that reached the front without an
     * unlock. pkg is the resumed activity's package and real is its task's.
     */
    private static void resumed(String pkg, String real, int flags) {
        String f = front;
        String g = guest;
        // Returns at once when the same task resumes its own activity or the known guest again, so
        // in-task navigation changes nothing.
        if (real.equals(f) && (pkg.equals(real) || pkg.equals(g))) return;
        // When another task comes to front, the old front and guest count as left unless the
        // newcomer is one of them.
        if (!real.equals(f)) {
            front = real;
            guest = null;
            if (f != null && !f.equals(pkg)) left(f);
            if (g != null && !g.equals(pkg)) left(g);
        }
        // Another app's activity inside this task becomes the guest if it is already unlocked. For
        // example a locked app opened from a chooser keeps its unlock while it sits inside the
        // chooser's task.
        if (!pkg.equals(real)) {
            // Being front or guest before this switch counts even if unlockedNow would now say no,
            // so an app moving between tasks keeps its unlock.
            if (open.containsKey(pkg) && (pkg.equals(f) || pkg.equals(g) || unlockedNow(pkg))) {
                guest = pkg;
                arriving.remove(pkg);
                return;
            }
        } else {
            // A resume from another task while still arriving keeps the arrival, so left does not
            // relock during the launch hand-off.
            arriving.remove(pkg); // its own task resumed, arrival is over
        }
        // a locked app came to front without an unlock: cover it
        if (OUR.equals(pkg) || !locked.contains(pkg) || (flags & FLAG_SHOW_WHEN_LOCKED) != 0) return;
        // Also prunes an expired unlock from the maps as a side effect, before a cover is shown.
        if (unlockedNow(pkg)) return;
        final Handler h = worker;
        final Context c = system;
        // Without the worker, the context or OUR's uid no cover can be started, and the app stays
        // visible.
        if (h == null || c == null || ourUid < 0) return;
        Long prev = coveredAt.get(pkg);
        long now = SystemClock.elapsedRealtime();
        // Example: covered at t = 10.0 s, another resume at 11.0 s is skipped, and one at 11.6 s
        // covers again.
        if (prev != null && now - prev < 1500) return;
        coveredAt.put(pkg, now);
        final String fpkg = pkg;
        final String freal = real;
        // Posted, so the check and start happen off the activity-manager thread. The state is read
        // again when it runs.
        h.post(new Runnable() {
            @Override public void run() {
                try {
                    String cf = front;
                    // If the user has already moved to another task, or unlocked the app, by the
                    // time this runs, no cover is shown.
                    if (!fpkg.equals(cf) && !freal.equals(cf)) return;
                    if (unlockedNow(fpkg) || !locked.contains(fpkg)) return;
                    Intent in = new Intent().setComponent(new ComponentName(OUR, ACTIVITY));
                    // MODE_COVER tells the activity to hide the app rather than forward a launch,
                    // as the gate's MODE_OPEN does.
                    in.setData(android.net.Uri.parse("zenleza-lock://cover/" + sequence.incrementAndGet()));
                    in.putExtra(EXTRA_MODE, MODE_COVER);
                    in.putExtra(EXTRA_PACKAGE, fpkg);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    c.startActivity(in);
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Called from the OUR broadcast and from a passed gate sender. It marks the package as
     * unlocked and arriving, and makes it front right away so the coming resume is not treated as
     * a switch.
     */
    private static void unlocked(String pkg) {
        open.put(pkg, Boolean.TRUE);
        leftAt.remove(pkg);
        arriving.put(pkg, SystemClock.elapsedRealtime());
        // Setting front here makes resumed return early for this task's first resume, so no cover
        // is started for it.
        front = pkg;
    }

    /**
     * Applies only to unlocked packages, and ends their unlock or starts the grace window.
     */
    private static void left(String pkg) {
        if (!open.containsKey(pkg)) return;
        // just unlocked and still arriving: keep it open
        Long arrived = arriving.get(pkg);
        // Example: unlocked at t = 0 and left at t = 2 s, it stays open. Left at t = 5 s, it is
        // relocked or starts its grace window.
        if (arrived != null && SystemClock.elapsedRealtime() - arrived < ARRIVE_MS) {
            return;
        }
        arriving.remove(pkg);
        // With grace on, the package stays in open and unlockedNow times it against AWAY_MS.
        if (grace) {
            leftAt.put(pkg, SystemClock.elapsedRealtime());
        } else {
            open.remove(pkg);
            leftAt.remove(pkg);
        }
    }

    // the keep-unlocked allow-set
    private static boolean unlockedNow(String pkg) {
        // Decides in order: not unlocked, then in view, then arriving, then in the grace window,
        // then still open with no record of leaving.
        if (!Boolean.TRUE.equals(open.get(pkg))) return false;
        if (pkg.equals(front) || pkg.equals(guest)) return true; // still in view
        // still arriving after the unlock, or within the grace window
        Long arrived = arriving.get(pkg);
        // Example: unlocked at t = 0 and checked while not in front at t = 3 s, it is still open.
        // At t = 5 s it falls through to the grace checks.
        if (arrived != null && SystemClock.elapsedRealtime() - arrived < ARRIVE_MS) return true;
        Long left = leftAt.get(pkg);
        // Example with grace on: left at t = 0, a check at t = 30 s passes, and one at t = 61 s
        // relocks.
        if (grace && left != null && SystemClock.elapsedRealtime() - left < AWAY_MS) return true;
        // With grace off, leaving removes the package from open, so an entry with no times
        // recorded is still an active unlock.
        if (!grace && left == null && arrived == null) return true;
        // left and grace lapsed, or arrival expired
        open.remove(pkg);
        leftAt.remove(pkg);
        arriving.remove(pkg);
        return false;
    }

    /**
     * Owner of a task, taken from its base intent's component and otherwise from its real
     * activity. null means neither could be read.
     */
    private static String taskPackage(Object task) {
        if (task == null) return null;
        // package of the task's base intent
        try {
            Object intent = Xp.callMethod(task, "getBaseIntent");
            if (intent instanceof Intent && ((Intent) intent).getComponent() != null) {
                return ((Intent) intent).getComponent().getPackageName();
            }
        } catch (Throwable ignored) { }
        // else the task's real activity
        try {
            Object real = Xp.getObjectField(task, "realActivity");
            if (real instanceof ComponentName) return ((ComponentName) real).getPackageName();
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Any failure to reach the keyguard controller counts as unlocked, so show-when-locked
     * activities are then gated like any other.
     */
    private static boolean keyguardLocked(Object starter) {
        try {
            Object service = Xp.getObjectField(starter, "mService");
            Object kc = Xp.getObjectField(service, "mKeyguardController");
            // Display 0 is queried.
            return Boolean.TRUE.equals(Xp.callMethod(kc, "isKeyguardLocked", 0));
        } catch (Throwable t) { return false; }
    }

    /**
     * Called after the platform's own interceptors. Returning true means the interceptor's launch
     * fields were rewritten to start the gate instead.
     */
    private static boolean intercept(Object starter) throws Exception {
        // Nothing can be gated before OUR's uid is known or when neither set has entries.
        if ((locked.isEmpty() && guarded.isEmpty()) || ourUid < 0) return false;
        ActivityInfo info = (ActivityInfo) Xp.getObjectField(starter, "mAInfo");
        // an uninstall request for a locked or guarded app goes through the gate too
        String victim = uninstallTarget((Intent) Xp.getObjectField(starter, "mIntent"));
        // Uninstall requests are checked before the target activity, because their mAInfo is the
        // uninstaller's and not the victim's.
        String kind = uninstallReason(victim);
        if (kind != null) {
            // Like app launches, uninstall requests are gated only for user 0.
            if (((Number) Xp.getObjectField(starter, "mUserId")).intValue() != 0) return false;
            Object origin = starting.get();
            // A launch from OUR that carries one of gate's senders passes once, because the
            // sender's target is removed from carried when it is used.
            if (((Number) Xp.getObjectField(starter, "mRealCallingUid")).intValue() == ourUid
                    && origin != null) {
                boolean passed;
                synchronized (carried) { passed = carried.remove(origin); }
                if (passed) return false;
            }
            // Gates the uninstall request with its reason, so the gate activity can tell it apart
            // from an app open.
            return gate(starter, victim, kind);
        }
        // After this, only launches whose resolved activity belongs to a locked package are
        // considered.
        if (info == null || info.packageName == null || !locked.contains(info.packageName)) return false;
        String target = info.packageName;
        // mRealCallingUid is the process that asked, which may differ from mCallingUid for
        // PendingIntent launches.
        int caller = ((Number) Xp.getObjectField(starter, "mRealCallingUid")).intValue();
        int callingUserId = ((Number) Xp.getObjectField(starter, "mUserId")).intValue();
        int targetUid = info.applicationInfo != null ? info.applicationInfo.uid : -1;
        // only user 0 is gated
        if (callingUserId != 0) return false;
        // the app launching itself, in any user, is not gated
        if (targetUid >= 0 && caller % 100000 == targetUid % 100000) return false;
        // Both uids are reduced modulo 100000 to the app id, for example 1010123 and 10123 both
        // give 10123. A locked app's own activities start without the gate.
        Object origin = starting.get();
        // The gate firing the stored sender for this app counts as the unlock itself, so the app
        // opens and its arrival window starts.
        if (caller == ourUid && origin != null) {
            boolean passed;
            synchronized (carried) { passed = carried.remove(origin); }
            if (passed) { unlocked(target); return false; }
        }

        // already unlocked this session, let the launch through
        if (unlockedNow(target)) return false;

        // show-when-locked activities above the keyguard pass
        if ((info.flags & FLAG_SHOW_WHEN_LOCKED) != 0 && keyguardLocked(starter)) return false;

        // Every other launch of a locked app is redirected to the gate.
        return gate(starter, target, null);
    }

    /**
     * Rewrites the interceptor's launch fields so the gate activity starts in place of the
     * original. The original launch is kept inside a one-shot sender the gate can fire after the
     * user approves.
     */
    private static boolean gate(Object starter, String target, String reason) throws Exception {
        // Read before any rewrite, because the fields below are overwritten with the gate's
        // values.
        int realCallingUid = ((Number) Xp.getObjectField(starter, "mRealCallingUid")).intValue();
        int realCallingPid = ((Number) Xp.getObjectField(starter, "mRealCallingPid")).intValue();
        int userId = ((Number) Xp.getObjectField(starter, "mUserId")).intValue();
        Intent original = (Intent) Xp.getObjectField(starter, "mIntent");
        int callingUid = ((Number) Xp.getObjectField(starter, "mCallingUid")).intValue();

        // wrap the original launch, with its result forwarded, in a sender the gate fires
        if (original != null) {
            // A copy is changed so the original Intent object is left as it was. FORWARD_RESULT
            // lets a result the caller asked for pass through the gate to the real target.
            Intent fwd = new Intent(original);
            fwd.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            Xp.setObjectField(starter, "mIntent", fwd);
        }
        // Built from the interceptor's current mIntent, which is why the forwarding copy is set
        // first. It runs as the original caller's uid and can be fired only once.
        IntentSender sender = (IntentSender) Xp.callMethod(starter,
                "createIntentSenderForOriginalIntent", callingUid,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // Note the sender so one grant can be matched to this single foreground call
        try {
            // The sender's target is what executeRequest later sees as originatingPendingIntent,
            // so intercept can match the gate's own relaunch. carried holds it weakly, and an
            // unused entry goes away with the sender.
            Object origin = Xp.callMethod(sender, "getTarget");
            if (origin != null) synchronized (carried) { carried.add(origin); }
        } catch (Throwable ignored) { }

        // The gate carries the sender as EXTRA_INTENT and the package as EXTRA_PACKAGE. An
        // uninstall reason is added only for uninstall gating.
        Intent gate = new Intent().setComponent(new ComponentName(OUR, ACTIVITY));
        // unique data keeps each gate intent distinct
        gate.setData(android.net.Uri.parse("zenleza-lock://open/" + sequence.incrementAndGet()));
        // MODE_OPEN tells the gate to fire the sender once it is satisfied.
        gate.putExtra(EXTRA_MODE, MODE_OPEN);
        gate.putExtra(EXTRA_PACKAGE, target);
        gate.putExtra(Intent.EXTRA_INTENT, sender);
        if (reason != null) gate.putExtra(EXTRA_REASON, reason);
        // Copies only NEW_TASK and FORWARD_RESULT from the original, so the gate starts where the
        // original would have and keeps any result chain.
        gate.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | (original == null ? 0 : (original.getFlags()
                        & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT))));

        // The gate is resolved with the real caller's uid and pid, so it resolves as the caller
        // could. If it cannot resolve, the original launch goes ahead unchanged.
        Object supervisor = Xp.getObjectField(starter, "mSupervisor");
        ResolveInfo ri = (ResolveInfo) Xp.callMethod(supervisor, "resolveIntent",
                gate, null, userId, 0, realCallingUid, realCallingPid);
        // Returning false here leaves mIntent as the forwarding copy while the launch goes on to
        // its original target. The sender stays recorded in carried without being used.
        if (ri == null) return false;
        int startFlags = 0;
        try { startFlags = ((Number) Xp.getObjectField(starter, "mStartFlags")).intValue(); }
        catch (Throwable ignored) { }
        // startFlags is 0 when the field cannot be read, which only affects how the gate's
        // activity info is resolved.
        ActivityInfo gateInfo = (ActivityInfo) Xp.callMethod(supervisor,
                "resolveActivity", gate, ri, startFlags, null);
        if (gateInfo == null) return false;

        // mResolvedType is cleared because it described the original intent, and the gate intent
        // carries a URI instead of a type.
        Xp.setObjectField(starter, "mIntent", gate);
        Xp.setObjectField(starter, "mResolvedType", null);
        Xp.setObjectField(starter, "mCallingPid", realCallingPid);
        // The gate starts as the real caller rather than a PendingIntent's creator, matching how
        // it was resolved above.
        Xp.setObjectField(starter, "mCallingUid", realCallingUid);
        Xp.setObjectField(starter, "mRInfo", ri);
        Xp.setObjectField(starter, "mAInfo", gateInfo);
        // A launch bound to a given task would otherwise put the gate inside that task.
        try { // don't start the gate inside the original launch's task
            if (Xp.getObjectField(starter, "mInTask") != null)
                Xp.setObjectField(starter, "mInTask", null);
        } catch (Throwable ignored) { }
        // true tells the hook in installSystem to report this launch as intercepted.
        return true;
    }

    // locked apps read from settings, cached for 500 ms
    static Set<String> lockedNow(Context c) {
        // Example: a read at uptime 1000 ms serves calls until 1500 ms, and a call at 1501 ms
        // reads again. A failed read keeps the previous list but still restarts the timer.
        long now = SystemClock.uptimeMillis();
        // readAt starts at 0, so the first call reads settings as long as uptime is past 500 ms.
        if (now - readAt > 500) {
            try {
                readList = onValue(Settings.Secure.getString(
                        c.getContentResolver(), ENABLED_KEY))
                        ? parse(Settings.Secure.getString(
                                c.getContentResolver(), KEY))
                        : Collections.<String>emptySet();
            } catch (Throwable ignored) { }
            // The timer restarts even when the read threw, so a failing setting is retried every
            // 500 ms rather than on every call.
            readAt = now;
            return readList;
        }
        return readList;
    }

    // expire the reads for an immediate redraw
    static void changed() {
        // Zero makes the next lockedNow and graceNow calls reread, provided uptime exceeds 500 ms.
        readAt = 0;
        graceAt = 0;
    }

    // same short read cache for the grace toggle
    static boolean graceNow(Context c) {
        // Same timing as lockedNow. A failed read keeps the last value, which starts as false.
        long now = SystemClock.uptimeMillis();
        if (now - graceAt > 500) {
            try {
                graceRead = graceOn(Settings.Secure.getString(
                        c.getContentResolver(), GRACE_KEY));
            } catch (Throwable ignored) { }
            graceAt = now;
        }
        return graceRead;
    }

    // adds a Lock / Unlock app row to the launcher's popup menu
    static void addRow(final android.view.ViewGroup sheet, final Object popup, final Object item) {
        // Builds the popup row in the launcher's process from the item's target component. Items
        // without a component get no row.
        try {
            Object target = LauncherFeatures.call(item, "getTargetComponent");
            if (!(target instanceof ComponentName)) return;
            final String pkg = ((ComponentName) target).getPackageName();
            // OUR, the launcher itself and the system UI are never offered for locking.
            if (pkg == null || OUR.equals(pkg) || pkg.equals(sheet.getContext().getPackageName())
                    || "com.android.systemui".equals(pkg)) return;

            // Reads through the 500 ms cache, so a change made just before the popup opens may not
            // yet show in its label.
            final boolean isLocked = lockedNow(sheet.getContext()).contains(pkg);
            // The row's label, click action and icon all use the locked state read when the popup
            // was built.
            LauncherFeatures.addMenuRow(sheet, isLocked ? "Unlock app" : "Lock app",
                    "zenleza_privacy", new View.OnClickListener() {
                @Override public void onClick(View row) {
                    // The popup is closed before the menu activity starts.
                    LauncherFeatures.call(popup, "close", true);
                    final Activity launcher = LauncherFeatures.activity.get();
                    if (launcher == null) return;
                    // The launcher does not change the setting itself. It starts OUR's menu
                    // activity in lock or unlock mode for that package.
                    Intent in = new Intent().setComponent(new ComponentName(OUR, MENU_ACTIVITY));
                    in.putExtra(EXTRA_MODE, isLocked ? MODE_UNLOCK : MODE_LOCK);
                    in.putExtra(EXTRA_PACKAGE, pkg);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Bundle opts = null;
                    try {
                        // share the launcher's identity with the menu activity
                        ActivityOptions ao = ActivityOptions.makeBasic();
                        // Called reflectively because the method may not exist on this platform.
                        // The menu then starts without shared identity when the lookup throws.
                        ActivityOptions.class.getMethod("setShareIdentityEnabled",
                                boolean.class).invoke(ao, true);
                        opts = ao.toBundle();
                    } catch (Throwable ignored) { }
                    try {
                        launcher.startActivity(in, opts);
                        // Expires the cache, so the next popup rereads the lock list and its label
                        // reflects the new state.
                        changed();
                    } catch (Throwable ignored) { }
                }
            }, false);

            // place the new row just before the rename row
            android.view.View ours = sheet.findViewWithTag("zenleza_privacy");
            // The row is moved only when both tags are found, and is otherwise left where
            // addMenuRow put it.
            android.view.View anchor = sheet.findViewWithTag("zenleza_rename");
            // Removing and re-adding at the anchor's index puts the row just above the rename row.
            if (ours != null && anchor != null) {
                sheet.removeView(ours);
                sheet.addView(ours, sheet.indexOfChild(anchor));
            }

            // the lock icon in the text colour, open or closed
            if (ours != null) {
                // Both fields are read reflectively from the row view, and a failure in either
                // leaves the default icon.
                android.view.View iv = (android.view.View) LauncherFeatures.get(ours, "mIconView");
                int tint = ((TextView) LauncherFeatures.get(ours, "mBubbleText")).getCurrentTextColor();
                // 1f draws the lock closed for a locked app and 0f draws it open, tinted to match
                // the row's text.
                iv.setBackground(new RecentsLock.Lock(tint, isLocked ? 1f : 0f));
            }
        } catch (Throwable ignored) { }
    }
}
