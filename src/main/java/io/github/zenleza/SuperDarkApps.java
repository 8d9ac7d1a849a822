/*
 * Darkens near-grey colours inside a hooked app process. It intercepts the framework's colour
 * getters and setters and passes each int colour through remap(), which sends low neutral greys to
 * black or to a narrow dark band and returns tinted or bright colours unchanged. Each hook checks
 * active() or activeAnywhere() at call time, and activeAnywhere() caches the combined night-mode
 * and secure-setting check for 500 ms in sActive and sAt. install() records its hook handles in
 * sHandles so unhookAll() can drop them together, and installLauncherSettings() relies on this to
 * add and remove the hooks as launcher activities resume.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * App-level dark neutralisation. Hooks a few framework colour points and remaps neutral (near-gray) dark
 * colours to near-black, leaving coloured values alone. Active only while Super Dark is enabled and the
 * dark theme is in use.
 */
final class SuperDarkApps {
    /**
     * Package names that install() compares against to choose per-app behaviour; the Google app's
     * package is written inline there.
     */
    static final String GBOARD = "com.google.android.inputmethod.latin";
    static final String SETTINGS = "com.android.settings";
    static final String SETTINGS_SEARCH = "com.google.android.settings.intelligence";

    /**
     * Last result of activeAnywhere(), valid only while sAt is non-zero and less than 500 ms old.
     */
    private static boolean sActive;
    /**
     * Uptime in ms of the last activeAnywhere() evaluation; 0 means no cached value, which the
     * launcher resume hook uses to force a fresh check.
     */
    private static long sAt;
    /**
     * Application context cached by app(); it stays null, and is looked up again, while
     * ActivityThread returns none.
     */
    private static volatile Context sApp;
    /**
     * Reflection handles cached on first use: currentApplication for app(), and Color.toArgb(long)
     * and Color.pack(int) for the Google app's long Paint colours.
     */
    private static Method sCurrentApplication;
    private static Method sToArgb;
    private static Method sPack;

    // Handles for every live hook installed by install(), so they can be removed again as a set.
    private static final List<Object> sHandles = new ArrayList<>();
    // Neutral level at or below which a colour becomes pure black: 44 by default, 24 for Settings and
    // Settings search, 80 for the launcher settings.
    private static int sBlackMax = 44;

    // Launcher scoping: when scoped, remap only while a non-home activity is in front.
    private static boolean sScoped;
    /**
     * Set by the launcher onResume hook: true when the last resumed activity is not an instance of
     * the launcher home class.
     */
    private static volatile boolean sForeign;

    private SuperDarkApps() {}

    /**
     * Installs the colour hooks for the given package. Gboard keeps its Paint colours; the Google app gets
     * extra hooks for long colours, ColorDrawable backgrounds and a black task description.
     */
    static void install(ClassLoader cl, String pkg) {
        // sBlackMax is only lowered here; for other packages it keeps its earlier value, so the 80
        // set by installLauncherSettings() survives the install() call made from there.
        if (SETTINGS.equals(pkg) || SETTINGS_SEARCH.equals(pkg)) sBlackMax = 24;
        sHandles.clear();
        // Result hooks rewrite colours read from resources, styled attributes and state lists;
        // argument hooks rewrite colours as they are set on drawables, views and Paints.
        hookResult(Resources.class, "getColor");
        hookResult(TypedArray.class, "getColor");
        hookResult(ColorStateList.class, "getColorForState");
        hookResult(ColorStateList.class, "getDefaultColor");
        hookFirstArg(GradientDrawable.class, "setColor");
        hookFirstArg(ColorDrawable.class, "setColor");
        hookFirstArg(View.class, "setBackgroundColor");
        // Gboard's Paints are left alone.
        if (!GBOARD.equals(pkg)) hookFirstArg(Paint.class, "setColor");
        // Paint.setColor(long) carries a packed colour, which the int hook skips because the
        // argument is not an Integer; here it is unpacked to ARGB, remapped and repacked.
        if ("com.google.android.googlequicksearchbox".equals(pkg)) {
            try {
                keep(Xp.hookAllMethods(Paint.class, "setColor", new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param p) {
                        if (p.args.length != 1 || !(p.args[0] instanceof Long) || !active()) return;
                        try {
                            if (sToArgb == null) {
                                sToArgb = Color.class.getMethod("toArgb", long.class);
                                sPack = Color.class.getMethod("pack", int.class);
                            }
                            int c = (Integer) sToArgb.invoke(null, p.args[0]);
                            int r = remap(c);
                            // The argument is replaced only when remap() changed it, so unchanged
                            // colours keep their original packed long.
                            if (r != c) p.args[0] = sPack.invoke(null, r);
                        } catch (Throwable ignored) {
                        }
                    }
                }));
            } catch (Throwable ignored) {
            }
        }
        try {
            keep(Xp.hookAllMethods(GradientDrawable.class, "setColors", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 0 || !(p.args[0] instanceof int[]) || !active()) return;
                    int[] colors = (int[]) p.args[0];
                    int[] out = null;
                    for (int i = 0; i < colors.length; i++) {
                        int r = remap(colors[i]);
                        if (r != colors[i]) {
                            // The caller's array is cloned on the first changed entry and never
                            // written, so a shared array stays intact; if nothing changes, no copy
                            // is made.
                            if (out == null) out = colors.clone();
                            out[i] = r;
                        }
                    }
                    if (out != null) p.args[0] = out;
                }
            }));
        } catch (Throwable ignored) {
        }
        if ("com.google.android.googlequicksearchbox".equals(pkg)) {
            try {
                // ColorDrawable backgrounds are recoloured in place through setColor, which
                // changes that drawable object wherever else it is used.
                keep(Xp.hookAllMethods(View.class, "setBackgroundDrawable", new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param p) {
                        if (p.args.length == 1 && p.args[0] instanceof ColorDrawable && active()) {
                            ColorDrawable d = (ColorDrawable) p.args[0];
                            int c = d.getColor();
                            int r = remap(c);
                            if (r != c) d.setColor(r);
                        }
                    }
                }));
            } catch (Throwable ignored) {
            }
            try {
                // Once per Activity instance, on an onCreate or onResume while Super Dark is
                // active, applies a task description with an opaque black background.
                Xp.Callback tint = new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param p) {
                        try {
                            if (!activeAnywhere()) return;
                            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                                    p.thisObject, "zenleza_task_black"))) return;
                            // The marker is set before the description is built, so a failure
                            // below is not retried for this activity.
                            Xp.setAdditionalInstanceField(p.thisObject, "zenleza_task_black", Boolean.TRUE);
                            Activity a = (Activity) p.thisObject;
                            ActivityManager.TaskDescription td;
                            try {
                                // The TaskDescription builder is used through reflection; if
                                // loading it or any call fails, the catch falls back to the plain
                                // constructor and sets only the background colour.
                                Class<?> b = Class.forName("android.app.ActivityManager$TaskDescription$Builder");
                                Object builder = b.getConstructor().newInstance();
                                b.getMethod("setBackgroundColor", int.class).invoke(builder, 0xFF000000);
                                b.getMethod("setNavigationBarColor", int.class).invoke(builder, 0xFF000000);
                                td = (ActivityManager.TaskDescription) b.getMethod("build").invoke(builder);
                            } catch (Throwable ignored) {
                                td = new ActivityManager.TaskDescription();
                                ActivityManager.TaskDescription.class.getMethod("setBackgroundColor", int.class)
                                        .invoke(td, 0xFF000000);
                            }
                            a.setTaskDescription(td);
                        } catch (Throwable ignored) {
                        }
                    }
                };
                // The same callback serves both lifecycle hooks; the instance marker keeps it from
                // applying twice.
                keep(Xp.hookAllMethods(Activity.class, "onCreate", tint));
                keep(Xp.hookAllMethods(Activity.class, "onResume", tint));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Records hook handles for unhookAll() and returns how many were added.
     */
    private static int keep(Set<Object> r) {
        sHandles.addAll(r);
        return r.size();
    }

    /**
     * Only XposedInterface.HookHandle entries are unhooked; each failure is ignored so the rest
     * are still tried, and the list is cleared afterwards.
     */
    private static void unhookAll() {
        for (Object h : sHandles) {
            try { if (h instanceof XposedInterface.HookHandle) ((XposedInterface.HookHandle) h).unhook(); }
            catch (Throwable ignored) {}
        }
        sHandles.clear();
    }

    /**
     * Hooks every overload of the named method and rewrites an Integer return value after the
     * call; other results pass through. Returns the handle count, or 0 if hooking threw.
     */
    private static int hookResult(Class<?> cls, String name) {
        try {
            return keep(Xp.hookAllMethods(cls, name, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    Object r = p.getResult();
                    if (!(r instanceof Integer) || !active()) return;
                    int c = (Integer) r;
                    int x = remap(c);
                    if (x != c) p.setResult(x);
                }
            }));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Replaces a single Integer argument before the original runs; overloads with other arity or
     * argument types pass through. Returns the handle count, or 0 on failure.
     */
    private static int hookFirstArg(Class<?> cls, String name) {
        try {
            return keep(Xp.hookAllMethods(cls, name, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 1 && p.args[0] instanceof Integer && active()) {
                        p.args[0] = remap((Integer) p.args[0]);
                    }
                }
            }));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Launcher process: the colour hooks are installed only while an activity other than the launcher
     * home is resumed, and removed again when the home activity comes back. One detect hook on
     * Activity.onResume keeps that state current.
     */
    static void installLauncherSettings(ClassLoader cl) {
        // Scoping makes active() return false while the launcher home is in front.
        sScoped = true;
        // With sBlackMax at 80, every neutral colour remap() accepts (brightest channel 80 or
        // less) goes to pure black, so the scaled branch dividing by 80 - sBlackMax is never
        // reached.
        sBlackMax = 80;
        try {
            final Class<?> home = Class.forName("com.android.launcher3.Launcher", false, cl);
            // This detect hook is not passed to keep(), so unhookAll() never removes it.
            Xp.hookAllMethods(Activity.class, "onResume", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    sForeign = !home.isInstance(p.thisObject);
                    sAt = 0L; // re-evaluate active() against the new focus next paint
                    // The isEmpty checks keep repeated resumes on the same side from installing
                    // twice or unhooking an empty list.
                    if (sForeign && sHandles.isEmpty()) {
                        // This label matches none of the special cases in install(), so only the
                        // generic hooks are added and sBlackMax stays at 80.
                        install(cl, "com.google.android.apps.nexuslauncher (settings)");
                    } else if (!sForeign && !sHandles.isEmpty()) {
                        unhookAll();
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Launcher scrim: while Super Dark is active, keep the alpha of ScrimView's background colour and
     * zero its colour channels.
     */
    static void installLauncher(ClassLoader cl) {
        try {
            Xp.hookAllMethods(Class.forName("com.android.launcher3.views.ScrimView", false, cl),
                    "setBackgroundColor", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 1 && p.args[0] instanceof Integer && activeAnywhere()) {
                        // Keeps only the alpha byte, so 0x99F0F0F0 becomes 0x99000000. This uses
                        // activeAnywhere(), so the launcher home scoping does not apply.
                        p.args[0] = ((Integer) p.args[0]) & 0xFF000000;
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scoped launcher processes report inactive while the home activity is resumed; otherwise the
     * cached global check decides.
     */
    static boolean active() {
        if (sScoped && !sForeign) return false; // launcher: only non-home activities go dark
        return activeAnywhere();
    }

    /** True only when Super Dark is on AND the dark theme is active; the result is cached for 500 ms. */
    static boolean activeAnywhere() {
        long now = SystemClock.uptimeMillis();
        // Within 500 ms of the last evaluation, the cached flag is returned without touching
        // resources or the settings provider.
        if (sAt != 0 && now - sAt < 500) return sActive;
        // The timestamp is stored before the check, so even a failed check is cached as false for
        // the next 500 ms.
        sAt = now;
        boolean on = false;
        try {
            Context ctx = app();
            boolean dark = ctx != null && (ctx.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // The secure setting is read only when the configuration is in night mode; a missing
            // setting counts as 0, which is off.
            on = dark && Settings.Secure.getInt(ctx.getContentResolver(),
                    "zenleza_super_dark", 0) == 1;
        } catch (Throwable ignored) {
        }
        sActive = on;
        return on;
    }

    /**
     * Resolves the process application through ActivityThread.currentApplication, caching both the
     * method and any non-null result.
     */
    private static Context app() throws Exception {
        Context c = sApp;
        if (c != null) return c;
        Method m = sCurrentApplication;
        if (m == null) {
            m = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            sCurrentApplication = m;
        }
        return sApp = (Context) m.invoke(null);
    }

    /** Maps neutral near-gray colours across the dark range; coloured values pass through untouched. */
    static int remap(int c) {
        // Fully transparent colours are returned as is; any other colour keeps its alpha in the
        // result.
        int a = c >>> 24;
        if (a == 0) return c;
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        int hi = Math.max(r, Math.max(g, b));
        int lo = Math.min(r, Math.min(g, b));
        // Only dark neutrals qualify: brightest channel at most 80, channels within 20 of each
        // other, and not already black.
        if (hi > 80 || hi - lo > 20 || hi == 0) return c;
        // Levels up to sBlackMax become 0; hi from sBlackMax+1 to 80 is scaled into 16..36. With
        // 44, 0xFF303030 has hi 48 and gives 16 + 4*20/36 = 18, so 0xFF121212; 0xFF1C1B1F (hi 31)
        // becomes black.
        int v = hi <= sBlackMax ? 0 : 16 + ((hi - sBlackMax) * 20) / (80 - sBlackMax);
        if (v == hi) return c;
        // The result is pure grey, so a slight tint within the 20-level spread is dropped.
        return a << 24 | v << 16 | v << 8 | v;
    }
}
