/*
 * Everything starts in installSystemUi, which registers callbacks that rewrite color arguments or
 * results on their way into fabricated overlays, scrims, drawables, views and splash screens. Each
 * rewrite is gated by effective(), its 500 ms cached form or blurOffDark(). The first
 * reevaluateSystemTheme call stores the theme controller in sController and arms start(), which
 * seeds sApplied after a delay and registers configuration and ui_night_mode listeners that lead
 * through scheduleSync to sync. sApplied is the shared record of the last applied on/off state, so
 * overlays are recreated and blurs toggled only on a change. commands() stands apart and builds a
 * shell script that flips PROP and undoes recorded dark mode and blur changes.
 */
package io.github.zenleza;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * True-black dark theme. While the switch and dark mode are both on, the
 * surface colors written into fabricated overlays, the scrims, the stock panel
 * colors and the Google app splash background are turned black. While it is
 * off, dark mode with surface style 0 gives the bouncer a grey panel instead.
 */
final class SuperDark {

    /**
     * switchedOn() reads this through SystemProperties.get and commands() writes it with setprop.
     * A value of "1" or "0" overrides the setting under KEY.
     */
    static final String PROP = "persist.zenleza.superdark";
    /**
     * Feature setting key, consulted by switchedOn() only when PROP is neither "1" nor "0".
     */
    static final String KEY = "zenleza_super_dark";

    // Prefix of older overlays; commands() disables any that are still enabled.
    private static final String OLD_PREFIX = "zenleza_sd_";
    /**
     * commands() disables suffixes 0 through OLD_COUNT - 1, so with 11 its loop covers
     * zenleza_sd_0 to zenleza_sd_10.
     */
    private static final int OLD_COUNT = 11;

    /**
     * Secure-setting marker that commands(true) sets to 1 only when it turned dark mode on.
     * commands(false) turns night mode off only while the marker reads 1, then clears it.
     */
    private static final String KEY_TURNED_DARK = "zenleza_super_dark_turned_dark";
    /**
     * Secure-setting marker that syncBlur() sets when it writes disable_window_blurs=1. syncBlur()
     * and commands(false) restore blurs only while it reads 1, so a blur setting chosen elsewhere
     * is left as it is.
     */
    private static final String KEY_BLUR_OFF = "zenleza_super_dark_blur_off";

    // Bumps _applied_timestamp in the theme overlay setting so System UI reapplies the theme.
    private static final String REAPPLY =
            "j=$(settings get secure theme_customization_overlay_packages); "
                    + "t=$(date +%s)000; "
                    + "case \"$j\" in "
                    + "''|null|'{}') j=\"{\\\"_applied_timestamp\\\":$t}\";; "
                    + "*_applied_timestamp*) j=$(echo \"$j\" | sed \"s/\\\"_applied_timestamp\\\":[0-9]*/\\\"_applied_timestamp\\\":$t/\");; "
                    + "*) j=$(echo \"$j\" | sed \"s/^{/{\\\"_applied_timestamp\\\":$t,/\");; "
                    + "esac; "
                    + "settings put secure theme_customization_overlay_packages \"$j\"";

    private SuperDark() {}

    /**
     * Theme controller taken from the most recent reevaluateSystemTheme call. sync() does nothing
     * until it is set.
     */
    private static volatile Object sController;
    /**
     * Last effective state pushed to the theme. Null means not yet known, so the first evaluation
     * only records it and does not force overlay recreation.
     */
    private static volatile Boolean sApplied;
    /**
     * Application context cached by app() once ActivityThread.currentApplication returns non-null.
     * A null result is not cached, so each call asks again.
     */
    private static volatile Context sApp;
    /**
     * Set by the getBGColorFromCache callback for the activity being splashed and read later by
     * the setOverlayDrawable callback. The two therefore depend on running in that order for the
     * same splash.
     */
    private static volatile boolean sGoogleSplash;
    /**
     * Reflective method handles, looked up on first use by app() and switchedOn() and reused
     * afterwards.
     */
    private static Method sCurrentApplication;
    private static Method sPropGet;
    /**
     * Timestamp and value used by effectiveCached(). An sEffAt of 0 marks that no value has been
     * computed yet.
     */
    private static long sEffAt;
    private static boolean sEff;

    // Last bouncer view found by bouncer().
    private static WeakReference<Object> sBouncer;

    /**
     * Compared against the splash ActivityInfo package and force-stopped by commands().
     */
    private static final String GOOGLE_APP = "com.google.android.googlequicksearchbox";


    /**
     * Installs the System UI hooks.
     */
    static void installSystemUi(final ClassLoader classLoader) {
        // Replaces colors written into fabricated overlays.
        final Xp.Callback resValue = new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param p) {
                // setResourceValue is expected as (name, type, value[, configuration]). Calls with
                // fewer arguments or other types pass through untouched.
                if (p.args.length < 3 || !(p.args[0] instanceof String)
                        || !(p.args[2] instanceof Integer)) return;
                String name = (String) p.args[0];
                if (!name.contains("color/")) return;
                // Only color resources count. For a name like android:color/system_neutral1_900,
                // the text after the last slash, system_neutral1_900, is what colorFor() receives.
                String res = name.substring(name.lastIndexOf('/') + 1);
                // A missing or non-String fourth argument counts as no qualifier, so colorFor()
                // then needs a _dark suffix or a palette name to replace anything.
                String config = p.args.length > 3 && p.args[3] instanceof String
                        ? (String) p.args[3] : "";
                // effective() runs only after the cheap argument checks, because it reads a system
                // property and the configuration on every call.
                if (!effective(app())) return;
                Integer c = colorFor(res, config);
                if (c != null) p.args[2] = c;
            }
        };
        // The overlay class and its Builder are each tried. Any that is missing or fails to hook
        // is skipped by the empty catch.
        for (String builder : new String[]{
                "android.content.om.FabricatedOverlay",
                "android.content.om.FabricatedOverlay$Builder"}) {
            try {
                Xp.hookAllMethods(Class.forName(builder), "setResourceValue", resValue);
            } catch (Throwable ignored) {}
        }

        // Captures the theme controller, starts the background sync once, and
        // forces overlay recreation when the effective state changed.
        try {
            Xp.hookAllMethods(
                    Class.forName("com.android.systemui.theme.ThemeOverlayController",
                            false, classLoader),
                    "reevaluateSystemTheme", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    // The controller is refreshed on every call, so sync() targets the latest
                    // instance.
                    sController = p.thisObject;
                    // sStarted is only ever set to true, so start() is posted at most once.
                    if (!sStarted) {
                        sStarted = true;
                        start();
                    }
                    Context context = app();
                    if (context == null) return;
                    boolean on = effective(context);
                    if (sApplied != null && sApplied == on) return;
                    // On the first call the state is only recorded, and forcing recreation is
                    // skipped.
                    boolean firstRun = sApplied == null;
                    sApplied = on;
                    syncBlur(context, on);
                    // When the state flipped, mNeedsOverlayCreation is set and the first boolean
                    // argument is forced to true, so this call rebuilds the overlays whose colors
                    // the setResourceValue callback rewrites.
                    if (!firstRun && needCreation(p.thisObject)
                            && p.args.length > 0 && p.args[0] instanceof Boolean) {
                        p.args[0] = Boolean.TRUE;
                    }
                }
            });
        } catch (Throwable ignored) {}

        // Re-syncs after System UI configuration changes.
        try {
            Xp.hookAllMethods(
                    Class.forName("com.android.systemui.statusbar.phone.ConfigurationControllerImpl",
                            false, classLoader),
                    "onConfigurationChanged", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    // Before a controller is captured, sync() could not act, so configuration
                    // changes are ignored.
                    if (sController != null) scheduleSync("System UI configuration");
                }
            });
        } catch (Throwable ignored) {}

        // Scrim tints go black while in effect; otherwise the behind scrim of a
        // shown bouncer on the locked keyguard gets the grey panel color.
        try {
            Xp.hookAllMethods(
                    Class.forName("com.android.systemui.scrim.ScrimView", false, classLoader),
                    "setTint", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 0 || !(p.args[0] instanceof Integer)) return;
                    boolean on = effective(app());
                    int c = (Integer) p.args[0];
                    // Tints whose RGB is already black, at any alpha, are left alone. For example,
                    // 0x80000000 returns here while 0xCC2D303B continues.
                    if ((0xFFFFFF & c) == 0) return;
                    // In effect, alpha is kept and RGB is cleared, so 0xCC2D303B becomes
                    // 0xCC000000. Otherwise the grey 0x17181C is used only when the tint is a
                    // stock panel color, the remembered bouncer view is showing, blurOffDark()
                    // holds, this scrim's mScrimName is behind_scrim and the keyguard is locked.
                    if (on) p.args[0] = 0xFF000000 & c;
                    else if (stockPanel(0xFFFFFF & c) && bouncerShown() && blurOffDark()
                            && "behind_scrim".equals(scrimName(p.thisObject))
                            && keyguardLocked()) p.args[0] = (0xFF000000 & c) | 0x17181C;
                }
            });
        } catch (Throwable ignored) {}

        // Stock panel colors set on drawables and views.
        hookPanel(android.graphics.drawable.ColorDrawable.class, "setColor");
        // Each of the three setters goes through its own hookPanel call, which catches its own
        // errors, so a failure on one does not stop the others.
        hookPanel(android.graphics.drawable.GradientDrawable.class, "setColor");
        hookPanel(android.view.View.class, "setBackgroundColor");

        // Covers resource color lookups for the surface_effect_0_fallback backdrop.
        backdropHooks();

        // The shell splash class is loaded through the System UI class loader, while
        // SplashScreenView$Builder comes from the framework.
        splashHooks(classLoader);
    }

    /**
     * Hooks color lookups so the surface_effect_0_fallback color can be replaced.
     * Returns the number of hooks installed.
     */
    private static int backdropHooks() {
        // Each attempt is independent, and the count rises only when Xp.hookMethod returns
        // non-null. installSystemUi does not use the returned count.
        int hooked = 0;
        try {
            if (Xp.hookMethod(
                    Resources.class.getDeclaredMethod("getColor", int.class, Resources.Theme.class),
                    new Xp.Callback() {
                        @Override public void afterHookedMethod(Xp.Param p) {
                            // For Resources.getColor(id, theme), args[0] is already the resource
                            // id, so it goes straight to backdrop().
                            backdrop(p, (Resources) p.thisObject, (Integer) p.args[0]);
                        }
                    }) != null) ++hooked;
        } catch (Throwable ignored) {}
        try {
            if (Xp.hookMethod(
                    TypedArray.class.getDeclaredMethod("getColor", int.class, int.class),
                    new Xp.Callback() {
                        @Override public void afterHookedMethod(Xp.Param p) {
                            try {
                                TypedArray attrs = (TypedArray) p.thisObject;
                                // TypedArray.getColor takes an attribute index, so the resource id
                                // behind that index is looked up. A result of 0 has no resource to
                                // classify and is skipped.
                                int res = attrs.getResourceId((Integer) p.args[0], 0);
                                if (res != 0) backdrop(p, attrs.getResources(), res);
                            } catch (Throwable ignored) {}
                        }
                    }) != null) ++hooked;
        } catch (Throwable ignored) {}
        return hooked;
    }

    private static int splashHooks(ClassLoader classLoader) {
        int hooked = 0;
        try {
            // Google app splash background: dark grey becomes black.
            hooked += Xp.hookAllMethods(
                    Class.forName("com.android.wm.shell.startingsurface.SplashscreenContentDrawer",
                            false, classLoader),
                    "getBGColorFromCache", new Xp.Callback() {
                @Override public void afterHookedMethod(Xp.Param p) {
                    try {
                        // Only an ActivityInfo first argument identifies the app being splashed.
                        // Any other shape leaves info null.
                        android.content.pm.ActivityInfo info = p.args.length > 0
                                && p.args[0] instanceof android.content.pm.ActivityInfo
                                ? (android.content.pm.ActivityInfo) p.args[0] : null;
                        // This is written on every call, including splashes for other apps, so a
                        // true left from an earlier Google splash is cleared.
                        sGoogleSplash = GOOGLE_APP.equals(info != null ? info.packageName : null);
                        if (sGoogleSplash && p.getResult() instanceof Integer
                                && effective(app())) {
                            int c = (Integer) p.getResult();
                            // Alpha is kept and RGB dropped: 0xFF1F1F1F passes darkGrey and
                            // becomes 0xFF000000.
                            if (darkGrey(c)) p.setResult(c & 0xFF000000);
                        }
                    } catch (Throwable ignored) {}
                }
            }).size();
            // Same for the overlay drawable of the Google app splash.
            hooked += Xp.hookAllMethods(
                    Class.forName("android.window.SplashScreenView$Builder"),
                    "setOverlayDrawable", new Xp.Callback() {
                @Override public void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Acts only on a single ColorDrawable argument, while the last cached
                        // splash was the Google app and the feature is in effect.
                        if (!sGoogleSplash || p.args.length != 1
                                || !(p.args[0] instanceof android.graphics.drawable.ColorDrawable)
                                || !effective(app())) return;
                        int c = ((android.graphics.drawable.ColorDrawable) p.args[0]).getColor();
                        // A new ColorDrawable replaces the argument rather than recoloring the
                        // caller's instance.
                        if (darkGrey(c))
                            p.args[0] = new android.graphics.drawable.ColorDrawable(c & 0xFF000000);
                    } catch (Throwable ignored) {}
                }
            }).size();
        } catch (Throwable ignored) {}
        return hooked;
    }

    // A non-black, nearly neutral color with no channel above 0x40.
    private static boolean darkGrey(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // Alpha is ignored. For 0x303134, max is 0x34, min is 0x30 and the spread is 4, so it
        // counts as dark grey. 0x404060 fails because its max 0x60 exceeds 0x40, and pure black
        // fails because max is 0.
        return max > 0 && max <= 0x40 && max - min <= 20;
    }

    /**
     * Maps a resource id to its kind and is shared by both getColor callbacks. It is read and
     * written only inside synchronized blocks. A get() result of 0 means the id has not been
     * classified yet.
     */
    private static final SparseIntArray sBackdropKind = new SparseIntArray();

    // Caches per resource id whether it is surface_effect_0_fallback (3) or not (1);
    // that color gets the grey while blurOffDark() holds.
    private static void backdrop(Xp.Param p, Resources res, int id) {
        try {
            // Only a boxed Integer result can be replaced. Any other result passes through.
            if (!(p.getResult() instanceof Integer)) return;
            int kind;
            synchronized (sBackdropKind) {
                kind = sBackdropKind.get(id, 0);
            }
            // The first time an id is seen, its entry name is resolved once. If the name lookup
            // throws, the id is classified as 1 and never checked again.
            if (kind == 0) {
                String entry = "";
                try {
                    entry = res.getResourceEntryName(id);
                } catch (Throwable ignored) {}
                kind = entry.contains("surface_effect_0_fallback") ? 3 : 1;
                synchronized (sBackdropKind) {
                    sBackdropKind.put(id, kind);
                }
            }
            if (kind != 3 || !blurOffDark()) return;
            // The looked-up alpha is kept and RGB is set to the grey, so 0xE6202124 becomes
            // 0xE617181C.
            p.setResult(((Integer) p.getResult() & 0xFF000000) | 0x17181C);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks up at most 12 views from the given view, or from a drawable's
     * callback, looking for a bouncer or keyguard security view. Remembers it
     * and returns its simple name, or null if none is found.
     */
    private static String bouncer(Object drawable) {
        try {
            // A Drawable is traced through its callback, normally the view it is attached to. Any
            // other object is treated as the starting view itself.
            Object v = drawable instanceof Drawable ? ((Drawable) drawable).getCallback()
                    : drawable;
            // The walk stops after 12 levels or at the first parent that is not a View, such as
            // the root's ViewRootImpl.
            for (int i = 0; i < 12 && v instanceof android.view.View; i++) {
                String s = v.getClass().getName();
                if (s.contains("Bouncer") || s.contains("KeyguardSecurity")
                        || s.contains("KeyguardPin") || s.contains("KeyguardPassword")
                        || s.contains("KeyguardPattern") || s.contains("KeyguardSim")) {
                    // The view is stored weakly so the cache does not keep it alive. The scrim
                    // callback reads it through bouncerShown(), since that callback does not walk
                    // the view tree itself.
                    sBouncer = new WeakReference<>(v);
                    return v.getClass().getSimpleName();
                }
                Object parent = ((android.view.View) v).getParent();
                v = parent instanceof android.view.View ? parent : null;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean bouncerShown() {
        // False when no bouncer was ever found, the view was collected, or it is hidden or fully
        // transparent. sBouncer is only refreshed by hookPanel's callback.
        Object v = sBouncer == null ? null : sBouncer.get();
        return v instanceof android.view.View
                && ((android.view.View) v).isShown()
                && ((android.view.View) v).getAlpha() > 0;
    }

    private static String scrimName(Object scrimView) {
        try {
            // String.valueOf turns a null field into "null", which never equals behind_scrim.
            return String.valueOf(Xp.getObjectField(scrimView, "mScrimName"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean keyguardLocked() {
        try {
            // If app() returns null, the call below throws and the catch reports not locked.
            android.app.KeyguardManager km =
                    (android.app.KeyguardManager) app().getSystemService("keyguard");
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether the surface style is OFF and dark mode is on.
     */
    private static boolean blurOffDark() {
        try {
            Context context = app();
            // A missing context gives false, and any exception from SurfaceStyle or the
            // configuration read also gives false.
            return context != null && SurfaceStyle.get(context) == SurfaceStyle.OFF && night(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // effective() cached for 500 ms.
    private static boolean effectiveCached() {
        long now = SystemClock.uptimeMillis();
        // uptimeMillis is monotonic, so wall-clock changes do not affect the cache. After a
        // refresh at t, calls at t+100 and t+400 reuse the value and t+700 recomputes it.
        if (sEffAt == 0L || now - sEffAt > 500L) {
            sEff = effective(app());
            sEffAt = now;
        }
        return sEff;
    }

    /**
     * Stock panel colors passed to the given method become black while in
     * effect; otherwise, inside a bouncer with blurOffDark(), they become grey.
     */
    private static int hookPanel(final Class<?> owner, final String method) {
        try {
            // Returns the size of what Xp.hookAllMethods returns, or 0 when the lookup or the hook
            // throws.
            return Xp.hookAllMethods(owner, method, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 0 || !(p.args[0] instanceof Integer)) return;
                    int c = (Integer) p.args[0];
                    int rgb = 0xFFFFFF & c;
                    // Only the five exact stock RGB values qualify, at any alpha. Everything else
                    // passes through before any state is read.
                    if (!stockPanel(rgb)) return;
                    // The 500 ms cache spares these frequent setter calls from re-reading the
                    // property and configuration each time.
                    if (effectiveCached()) {
                        p.args[0] = 0xFF000000 & c;
                        return;
                    }
                    // The bouncer walk runs last. A match also refreshes sBouncer, which the scrim
                    // callback depends on.
                    if (!blurOffDark() || bouncer(p.thisObject) == null) return;
                    // For example, 0xFF2C303D set inside a keyguard PIN view becomes 0xFF17181C.
                    p.args[0] = (0xFF000000 & c) | 0x17181C;
                }
            }).size();
        } catch (Throwable ignored) {}
        return 0;
    }

    private static boolean stockPanel(int rgb) {
        return rgb == 0x2D303B || rgb == 0x2C303D || rgb == 0x2F3036
                || rgb == 0x2E3038 || rgb == 0x2C2F3A;
    }

    /** Cached form of inEffect for the current application; false on error. */
    static boolean inEffectNow() {
        try {
            return effectiveCached();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether the switch and dark mode are both on; false on error. */
    static boolean inEffect(Context context) {
        try {
            return effective(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both parts are read fresh on each call. If both configuration reads in night() fail, night()
     * returns true and the switch alone decides.
     */
    private static boolean effective(Context context) {
        return switchedOn(context) && night(context);
    }

    // The system property decides when it is "1" or "0"; otherwise the feature setting does.
    private static boolean switchedOn(Context context) {
        try {
            // The SystemProperties.get(String) handle is looked up once. A lookup or invoke
            // failure falls through to the feature setting.
            Method get = sPropGet;
            if (get == null) {
                get = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class);
                sPropGet = get;
            }
            Object value = get.invoke(null, PROP);
            // Any value other than "1" or "0", including an unset property, defers to Feature.on.
            if ("1".equals(value)) return true;
            if ("0".equals(value)) return false;
        } catch (Throwable ignored) {}
        // Without a context the feature setting cannot be read, so the switch counts as off.
        return context != null && Feature.on(context, KEY);
    }

    private static boolean night(Context context) {
        try {
            // The system configuration is read first, and the context is used only when that
            // throws. A null context therefore matters only if this first read fails.
            return (android.content.res.Resources.getSystem().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) {}
        try {
            return (context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void scheduleSync(final String why) {
        // Two passes run on the main looper, at 300 ms and at 1500 ms. The second catches a state
        // that had not yet changed at the first pass, and it returns early on the sApplied check
        // if the first already applied it.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                sync(why);
            }
        }, 300L);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                sync(why + ", again");
            }
        }, 1500L);
    }

    private static void syncBlur(Context context, boolean on) {
        try {
            android.content.ContentResolver cr = context.getContentResolver();
            SurfaceStyle.refresh();
            // Blurs stay off while in effect and also in surface style OFF. The marker is written
            // only when this code changed the setting.
            if (on || SurfaceStyle.get(context) == SurfaceStyle.OFF) {
                // Disable window blurs and remember that we did.
                if (android.provider.Settings.Global.getInt(
                        cr, "disable_window_blurs", 0) != 1) {
                    // The marker is written only when the global value was not already 1, so a
                    // value of 1 set elsewhere is not claimed.
                    android.provider.Settings.Global.putInt(cr, "disable_window_blurs", 1);
                    android.provider.Settings.Secure.putInt(cr, KEY_BLUR_OFF, 1);
                }
                return;
            }
            // Restore blurs only if we were the ones who disabled them.
            if (android.provider.Settings.Secure.getInt(cr, KEY_BLUR_OFF, 0) == 1) {
                // Restoring writes 0 rather than a saved value, because only the disabled state is
                // ever recorded.
                android.provider.Settings.Global.putInt(cr, "disable_window_blurs", 0);
                android.provider.Settings.Secure.putInt(cr, KEY_BLUR_OFF, 0);
            }
        } catch (Throwable ignored) {}
    }

    // Sets the controller's mNeedsOverlayCreation flag; false if it cannot.
    private static boolean needCreation(Object controller) {
        try {
            Field f = null;
            // Walks the class and its superclasses, so a subclassed controller still finds the
            // field.
            for (Class<?> c = controller.getClass(); c != null && f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField("mNeedsOverlayCreation");
                } catch (NoSuchFieldException ignored) {}
            }
            // Sends the not-found case into the catch, so callers get false.
            if (f == null) throw new NoSuchFieldException("mNeedsOverlayCreation");
            f.setAccessible(true);
            f.setBoolean(controller, true);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Reapplies the theme through reevaluateSystemTheme(true) when the effective state changed.
    private static void sync(String why) {
        Object controller = sController;
        Context context = app();
        // Returns quietly until a controller has been captured and an application exists.
        if (controller == null || context == null) return;
        boolean on = effective(context);
        // sApplied is updated before the reevaluate call below. When that call re-enters the
        // reevaluateSystemTheme callback, the callback sees no change and leaves the arguments
        // alone.
        if (sApplied != null && sApplied == on) return;
        sApplied = on;
        syncBlur(context, on);
        // If the flag cannot be set, the theme is not re-evaluated, although sApplied and blurs
        // have already been updated.
        if (!needCreation(controller)) return;
        try {
            Method reevaluate = null;
            // Searches upward through the hierarchy and stops at the first class that declares
            // reevaluateSystemTheme(boolean).
            for (Class<?> c = controller.getClass(); c != null && reevaluate == null;
                    c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("reevaluateSystemTheme")
                            && m.getParameterTypes().length == 1
                            && m.getParameterTypes()[0] == boolean.class) {
                        reevaluate = m;
                        break;
                    }
                }
            }
            if (reevaluate == null) throw new NoSuchMethodException("reevaluateSystemTheme(boolean)");
            reevaluate.setAccessible(true);
            // Passes true, the same value the callback forces into args[0] on a change.
            reevaluate.invoke(controller, true);
        } catch (Throwable ignored) {}
    }

    /**
     * Set only by the first reevaluateSystemTheme callback and never reset.
     */
    private static boolean sStarted;

    // After a delay, syncs the initial state and listens for configuration and dark theme changes.
    private static void start() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper 6 s after the first reevaluate. If no application exists yet, it
        // retries every 2 s and gives up after 10 runs in total.
        handler.postDelayed(new Runnable() {
            private int tries;

            @Override public void run() {
                Context context = app();
                if (context == null) {
                    if (++tries < 10) handler.postDelayed(this, 2000L);
                    return;
                }
                // If the feature is in effect at boot, sApplied is seeded FALSE so sync() sees a
                // change and recreates overlays. Otherwise sApplied is set FALSE directly and only
                // blurs are synced, with no theme reapply.
                sApplied = effective(context) ? Boolean.FALSE : null;
                if (sApplied != null) {
                    sync("after boot");
                } else {
                    sApplied = Boolean.FALSE;
                    syncBlur(context, false);
                }
                try {
                    // Listeners are registered once a context exists. Each change schedules the
                    // two delayed sync passes.
                    context.registerComponentCallbacks(new ComponentCallbacks() {
                        @Override public void onConfigurationChanged(Configuration c) {
                            scheduleSync("configuration");
                        }
                        @Override public void onLowMemory() {}
                    });
                } catch (Throwable ignored) {}
                try {
                    context.getContentResolver().registerContentObserver(
                            android.provider.Settings.Secure.getUriFor("ui_night_mode"),
                            false, new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            scheduleSync("dark theme setting");
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }, 6000L);
    }

    /**
     * Replacement color for a color resource name with its configuration
     * qualifier, or null to keep the original.
     */
    static Integer colorFor(String name, String categoryQualifier) {
        if (name.startsWith("system_neutral1_") || name.startsWith("system_neutral2_")
                || name.startsWith("system_accent2_")) {
            // For system_neutral1_900, searching for '_' from index 7 finds the underscore after
            // neutral1 and leaves tone 900. For system_neutral2_800_dark it leaves 800_dark.
            String tone = name.substring(name.indexOf('_', 7) + 1);
            // A trailing _dark or _light is dropped, so 800_dark becomes 800.
            if (tone.endsWith("_dark")) tone = tone.substring(0, tone.length() - 5);
            else if (tone.endsWith("_light")) tone = tone.substring(0, tone.length() - 6);
            if (name.startsWith("system_accent2_")) {
                // Only accent2 tone 800 is replaced. Other accent2 tones keep the stock color.
                return "800".equals(tone) ? 0xFF000000 : null;
            }
            boolean tinted = name.startsWith("system_neutral2_");
            // neutral1 and neutral2 tones 1000 and 900 become black. Tone 800 becomes 0xFF161616
            // for neutral1 and 0xFF181818 for neutral2.
            if ("1000".equals(tone) || "900".equals(tone)) return 0xFF000000;
            if ("800".equals(tone)) return tinted ? 0xFF181818 : 0xFF161616;
            return null;
        }
        // Qualifiers are matched as whole dash-separated parts: night-v31 wraps to -night-v31- and
        // matches, while nightly would not.
        boolean nightQualifier = categoryQualifier != null
                && ("-" + categoryQualifier + "-").contains("-night-");
        // Names ending in _dark qualify regardless of the qualifier. Other names qualify only
        // under a night qualifier.
        if (name.endsWith("_dark")) name = name.substring(0, name.length() - 5);
        else if (!nightQualifier) return null;
        // Example: system_surface_container_high_dark loses _dark and system_, then normalizes to
        // surfacecontainerhigh and gets 0xFF121212. Under a night qualifier,
        // materialColorSurfaceDim becomes surfacedim.
        if (name.startsWith("system_")) name = name.substring(7);
        if (name.startsWith("materialColor")) name = name.substring(13);
        switch (name.replace("_", "").toLowerCase(java.util.Locale.ROOT)) {
            case "surfacedim":
            case "surface":
            case "background":
            case "surfaceheader":
            case "surfacecontainerlowest":
            case "overviewbackground":
            case "undersurface":
            case "surfaceeffect0":
            case "surfaceeffect0fallback":
                return 0xFF000000;
            case "widgetbackground":
            case "surfacecontainerhigh":
                return 0xFF121212;
            case "surfacecontainerlow":
                return 0xFF060606;
            case "shadedisabled":
            case "surfaceeffect1":
            case "surfacebright":
                return 0xFF0E0E0E;
            case "surfacecontainer":
                return 0xFF0B0B0B;
            case "surfacecontainerhighest":
                return 0xFF1A1A1A;
            case "shadeinactive":
            case "surfacevariant":
                return 0xFF161616;
            // Translucent white.
            case "surfaceeffect2":
                // Alpha 0x14 is 20 of 255, and surfaceeffect3 below uses 0x0F, 15 of 255.
                return 0x14FFFFFF;
            case "surfaceeffect3":
                return 0x0FFFFFFF;
            // Unlisted names keep their stock color.
            default:
                return null;
        }
    }

    private static Context app() {
        Context cached = sApp;
        if (cached != null) return cached;
        try {
            Method current = sCurrentApplication;
            if (current == null) {
                current = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication");
                sCurrentApplication = current;
            }
            // Only a non-null application is cached, so calls made before the application exists
            // keep retrying.
            Context context = (Context) current.invoke(null);
            if (context != null) sApp = context;
            return context;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Shell commands that switch the feature on or off, disable old overlays,
    // reapply the theme and restart the keyboard and the Google app.
    static String commands(boolean start) {
        // The commands are joined with semicolons, so one failing command does not stop the rest.
        // PROP is set first, so switchedOn() already sees the new value when the theme is
        // reapplied.
        StringBuilder cmds = new StringBuilder("setprop ").append(PROP)
                .append(start ? " 1; " : " 0; ");
        // Old overlays are disabled only when the overlay list shows one enabled ([x]) under the
        // shell package. The loop then quietly disables indices 0 through 10.
        cmds.append("if cmd overlay list 2>/dev/null | grep -q '\\[x\\] com.android.shell:"
                + OLD_PREFIX + "'; then for i in");
        for (int k = 0; k < OLD_COUNT; k++) cmds.append(' ').append(k);
        cmds.append("; do cmd overlay disable --user 0 com.android.shell:" + OLD_PREFIX + "$i >/dev/null 2>&1; done; fi; ");
        if (start) {
            // Turn dark mode on if it is off, and record that we did.
            cmds.append("m=$(cmd uimode night 2>/dev/null); case \"$m\" in *\": no\"*) ")
                    .append("cmd uimode night yes; settings put secure ").append(KEY_TURNED_DARK)
                    .append(" 1;; esac; ");
        } else {
            // Undo dark mode and the blur setting only if we changed them.
            cmds.append("if [ \"$(settings get secure ").append(KEY_TURNED_DARK)
                    .append(")\" = 1 ]; then cmd uimode night no; fi; ")
                    .append("settings put secure ").append(KEY_TURNED_DARK).append(" 0; ")
                    .append("if [ \"$(settings get secure ").append(KEY_BLUR_OFF)
                    .append(")\" = 1 ]; then settings put global disable_window_blurs 0; fi; ")
                    .append("settings put secure ").append(KEY_BLUR_OFF).append(" 0; ");
        }
        // Ends the setting changes with the theme reapply, so the reapply runs with PROP already
        // at its new value.
        cmds.append(REAPPLY);
        // A one-second pause separates the reapply from restarting the keyboard and the Google
        // app. Output is discarded, and the final true gives the script a success status.
        cmds.append("; sleep 1; am force-stop com.google.android.inputmethod.latin >/dev/null 2>&1; "
                + "am force-stop " + GOOGLE_APP + " >/dev/null 2>&1; true");
        return cmds.toString();
    }
}
