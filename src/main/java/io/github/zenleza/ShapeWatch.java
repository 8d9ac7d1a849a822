/*
 * Adjusts launcher icon theming from inside the launcher, reaching its objects through
 * LauncherFeatures. install() runs five setup steps: themed drawer flags, a folder shape copy,
 * themed cache lookups, a hide-until-themed wait and a placeholder colour. It also adds a callback
 * on Launcher.onResume and LauncherModel.rebindCallbacks that calls check() 250 ms later. check()
 * compares the token from token() with the static last value and calls refreshDrawer only when it
 * changes. Most steps catch every Throwable, so a missing field or method disables one feature
 * instead of failing the launcher.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;

final class ShapeWatch {
    // Ostatni znany token ksztaltu ikon.
    private static String last;

    /**
     * Identities whose themed icon did not arrive within the 800 ms wait; later setStandardIcon
     * calls for them skip the wait and show the plain icon at once. Every access synchronizes on
     * the set itself.
     */
    private static final java.util.Set<String> neverThemed =
            new java.util.HashSet<String>();

    private ShapeWatch() {
    }

    /**
     * Reads the static INSTANCE of graphics.ThemeManager and calls its get with the context;
     * exceptions propagate so each caller picks its own fallback.
     */
    private static Object themeManager(Context activity) throws Exception {
        Object companion = LauncherFeatures.type("graphics.ThemeManager")
                .getField("INSTANCE").get(null);
        return LauncherFeatures.call(companion, "get", activity);
    }

    /**
     * Tries iconState.iconShape.addToPath into a fresh Path at 0,0 with 50 as the size argument;
     * if any step throws, it falls back to getIconShape().getPath(100f). Returns null when the
     * manager cannot be reached or the fallback also throws.
     */
    static android.graphics.Path path(Context activity) {
        try {
            Object manager = themeManager(activity);
            try {
                Object shape = LauncherFeatures.get(
                        LauncherFeatures.get(manager, "iconState"), "iconShape");
                android.graphics.Path path = new android.graphics.Path();
                LauncherFeatures.call(shape, "addToPath",
                        0.0f, 0.0f, 50.0f, path);
                return path;
            } catch (Throwable old) {
                Object shape = LauncherFeatures.call(manager, "getIconShape");
                return (android.graphics.Path) shape.getClass()
                        .getMethod("getPath", float.class).invoke(shape, 100.0f);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds a string that changes with the icon shape, trying three layouts in turn: iconMask and
     * themeCode joined by '|', then getIconState().getIconMask() alone, then the shape's class
     * name, '@' and its identity hash. The empty result comes only from the outer catch, when the
     * manager lookup or the last fallback throws.
     */
    static String token(Context activity) {
        try {
            Object manager = themeManager(activity);
            try {
                Object state = LauncherFeatures.get(manager, "iconState");
                return String.valueOf(LauncherFeatures.get(state, "iconMask"))
                        + '|' + LauncherFeatures.get(state, "themeCode");
            } catch (Throwable old) {
                try {
                    Object state = LauncherFeatures.call(manager, "getIconState");
                    return String.valueOf(LauncherFeatures.call(state, "getIconMask"));
                } catch (Throwable oldest) {
                    return LauncherFeatures.call(manager, "getIconShape").getClass().getName() + '@'
                            + System.identityHashCode(LauncherFeatures.call(manager, "getIconShape"));
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Falls back to isIconThemeEnabled when iconState cannot be read. If even the manager is
     * unreachable it returns true, so the themed wait and placeholder stay active while the state
     * is unknown.
     */
    private static boolean themeOn(Context activity) {
        try {
            Object manager = themeManager(activity);
            try {
                // themeController w IconState jest ustawiony tylko przy wlaczonym motywie ikon.
                Object state = LauncherFeatures.get(manager, "iconState");
                return LauncherFeatures.get(state, "themeController") != null;
            } catch (Throwable old) {
            }
            return Boolean.TRUE.equals(LauncherFeatures.call(manager, "isIconThemeEnabled"));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Makes getIconCreationFlagsForInfo report the themed flag. Its value comes from
     * BitmapInfo.FLAG_THEMED, or 1 if that field is absent; other reflection errors reach the
     * outer catch and leave the hook unset.
     */
    private static void installDrawerShape() {
        try {
            int themed = 1;
            try {
                java.lang.reflect.Field flag = LauncherFeatures.type("icons.BitmapInfo")
                        .getDeclaredField("FLAG_THEMED");
                flag.setAccessible(true);
                themed = flag.getInt(null);
            } catch (NoSuchFieldException ignored) {
            }
            final int themedFlag = themed;
            Xp.hookAllMethods(LauncherFeatures.type("BubbleTextView"),
                    "getIconCreationFlagsForInfo",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Object result = param.getResult();
                                // A non-Integer result is left as is, and the result is rewritten
                                // only when the bit is not already set.
                                if (!(result instanceof Integer)) return;
                                int flags = (Integer) result;
                                if ((flags & themedFlag) == 0) {
                                    param.setResult(flags | themedFlag);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * After parseIconState returns a state, copies its iconShape into folderShape; a null state or
     * null shape leaves the parsed state unchanged.
     */
    private static void installFolderShape() {
        try {
            Xp.hookAllMethods(LauncherFeatures.type("graphics.ThemeManager"),
                    "parseIconState", new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Object state = param.getResult();
                                if (state == null) return;
                                Object shape = LauncherFeatures.get(state, "iconShape");
                                if (shape != null) {
                                    LauncherFeatures.set(state, "folderShape", shape);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    // Wlacza bit 8 we wszystkich zapamietanych flagach wyszukiwania ikon.
    private static void installThemedLookups() {
        try {
            // Loading through the Launcher class's loader with initialization on runs the class's
            // static setup before flagCache is read.
            Class<?> flags = Class.forName(
                    "com.android.launcher3.icons.cache.CacheLookupFlag",
                    true,
                    LauncherFeatures.type("Launcher").getClassLoader());
            java.lang.reflect.Field flag = flags.getDeclaredField("flag");
            flag.setAccessible(true);
            // Each non-null cached flag object is changed in place, so any holder of one sees the
            // bit from now on; DEFAULT_LOOKUP_FLAG is handled the same way, and bits already set
            // are left alone.
            Object[] cached = (Object[]) flags.getField("flagCache").get(null);
            for (Object value : cached) {
                if (value == null) continue;
                int bits = flag.getInt(value);
                if ((bits & 8) == 0) flag.setInt(value, bits | 8);
            }

            Object wanted = flags.getField("DEFAULT_LOOKUP_FLAG").get(null);
            if (wanted != null) {
                int bits = flag.getInt(wanted);
                if ((bits & 8) == 0) flag.setInt(wanted, bits | 8);
            }
        } catch (Throwable ignored) {
        }
    }

    // Ukrywa ikone do czasu wczytania wersji tematycznej; po 800 ms pokazuje zwykla.
    private static void installThemedWait() {
        try {
            Xp.hookAllMethods(LauncherFeatures.type("BubbleTextView"),
                    "setStandardIcon", new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                final android.view.View view = (android.view.View) param.thisObject;
                                Object info = param.args.length > 0 ? param.args[0] : null;
                                if (info == null) return;
                                final android.graphics.drawable.Drawable icon =
                                        (android.graphics.drawable.Drawable) LauncherFeatures.get(view, "mIcon");
                                if (icon == null) return;
                                // A non-null value means a wait is already pending for this view;
                                // the value is the object the delayed runnable compares against.
                                final Object token = Xp.getAdditionalInstanceField(
                                        view, "zenleza_theme_wait");
                                Object cached = LauncherFeatures.get(info, "bitmap");
                                Object themedBitmap = cached == null ? null
                                        : LauncherFeatures.get(cached, "themedBitmap");
                                boolean lowRes = false;
                                try {
                                    lowRes = Boolean.TRUE.equals(
                                            LauncherFeatures.call(cached, "isLowRes"));
                                } catch (Throwable ignored) {
                                }
                                int flags = ((Number) LauncherFeatures.call(view,
                                        "getIconCreationFlagsForInfo", info)).intValue();
                                final String identity = LauncherFeatures.identity(info);
                                // A themed icon is waited for only when bit 1 of the creation
                                // flags is set, theming is on, the cached bitmap is not low-res
                                // and the item has an identity. For example, flags of 0 skip the
                                // wait entirely.
                                final boolean wanted = (flags & 1) != 0
                                        && themeOn(view.getContext())
                                        && !lowRes
                                        && identity != null;
                                // A later call during a wait keeps the icon hidden while the
                                // themed bitmap is still missing. Otherwise it ends the wait and
                                // fades the new icon in, and the pending runnable then finds no
                                // matching token and does nothing.
                                if (token != null) {
                                    if (themedBitmap == null && wanted) {
                                        icon.setAlpha(0);
                                    } else {
                                        Xp.setAdditionalInstanceField(
                                                view, "zenleza_theme_wait", null);
                                        fadeIn(icon);
                                    }
                                    return;
                                }
                                if (!wanted || themedBitmap != null) return;
                                synchronized (neverThemed) {
                                    if (neverThemed.contains(identity)) return;
                                }
                                // The stored object is compared by reference, so ending the wait
                                // early or starting a newer one cancels this runnable without
                                // removing it from the queue.
                                icon.setAlpha(0);
                                final Object wait = new Object();
                                Xp.setAdditionalInstanceField(
                                        view, "zenleza_theme_wait", wait);
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Object pending = Xp.getAdditionalInstanceField(
                                                view, "zenleza_theme_wait");
                                        if (pending != wait) return;
                                        Xp.setAdditionalInstanceField(
                                                view, "zenleza_theme_wait", null);
                                        synchronized (neverThemed) {
                                            neverThemed.add(identity);
                                        }
                                        try {
                                            fadeIn((android.graphics.drawable.Drawable)
                                                    LauncherFeatures.get(view, "mIcon"));
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }, 800L);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Animates alpha from 0 to 255 over 160 ms; it always starts from 0, even if the icon is
     * partly visible, and a null drawable is ignored.
     */
    private static void fadeIn(final android.graphics.drawable.Drawable icon) {
        if (icon == null) return;
        android.animation.ValueAnimator animator =
                android.animation.ValueAnimator.ofInt(0, 255);
        animator.setDuration(160L);
        animator.addUpdateListener(new android.animation.ValueAnimator
                .AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                icon.setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Cached themed_icon_background_color and the uiMode it was read under; the initial mode of -1
     * makes the first placeholder read the colour.
     */
    private static int themedFill;
    private static int themedFillMode = -1;

    /**
     * While theming is on, sets each new placeholder delegate's fillColor to the factory's
     * loadingColor composited with the themed background.
     */
    private static void installThemedPlaceholder() {
        try {
            Xp.hookAllMethods(LauncherFeatures.type(
                            "icons.PlaceHolderDrawableDelegate$PlaceHolderDelegateFactory"),
                    "newDelegate", new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Object delegate = param.getResult();
                                if (delegate == null) return;
                                Activity activity = LauncherFeatures.activity.get();
                                if (activity == null || !themeOn(activity)) return;
                                // Kolor tla jest odczytywany ponownie tylko po zmianie trybu UI.
                                int mode = activity.getResources()
                                        .getConfiguration().uiMode;
                                if (mode != themedFillMode) {
                                    int id = activity.getResources().getIdentifier(
                                            "themed_icon_background_color", "color",
                                            activity.getPackageName());
                                    // Without that resource the delegate keeps its own fill, and
                                    // the cache stays unset, so the lookup runs again next time.
                                    if (id == 0) return;
                                    themedFill = activity.getResources()
                                            .getColor(id, activity.getTheme());
                                    themedFillMode = mode;
                                }
                                // The alpha is forced to opaque, so 0x00336699 becomes 0xFF336699
                                // before it is passed as the base colour.
                                int base = 0xFF000000 | themedFill;
                                int replacement = FrostedSurface.composite(
                                        ((Number) LauncherFeatures.get(
                                                param.thisObject, "loadingColor")).intValue(),
                                        base);
                                LauncherFeatures.set(delegate, "fillColor", replacement);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    static void install() {
        installThemedPlaceholder();
        installThemedWait();
        installThemedLookups();
        installFolderShape();
        installDrawerShape();
        // Waits 250 ms on the decor view and then checks only if the same activity is still
        // current and not destroyed, so an activity replaced in the meantime is skipped.
        Xp.Callback reset = new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                final Activity expected = LauncherFeatures.activity.get();
                if (expected == null) return;
                expected.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Object current = LauncherFeatures.activity.get();
                        if (current == expected && !expected.isDestroyed()) {
                            check(expected);
                        }
                    }
                }, 250L);
            }
        };
        try {
            Xp.hookAllMethods(LauncherFeatures.type("Launcher"), "onResume", reset);
            Xp.hookAllMethods(LauncherFeatures.type("LauncherModel"),
                    "rebindCallbacks", reset);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first non-empty token only sets the baseline. After that, last "A" and current "B"
     * stores "B" and refreshes, while an empty token is ignored, so a failed lookup never counts
     * as a change.
     */
    static void check(Activity activity) {
        try {
            String current = token(activity);
            if (current.isEmpty()) return;
            if (last == null) {
                last = current;
                return;
            }
            if (!current.equals(last)) {
                last = current;
                refreshDrawer(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * For each holder in the apps view's mAH list, clears the recycled view pool before
     * notifyDataSetChanged, so rebinding builds new views instead of reusing old ones. Null
     * holders, holders without a recycler and per-holder failures are skipped, and
     * LauncherFeatures.refresh runs even if the drawer part fails.
     */
    static void refreshDrawer(Activity activity) {
        try {
            Object appsView = LauncherFeatures.call(activity, "getAppsView");
            Object holders = LauncherFeatures.get(appsView, "mAH");
            for (Object holder : (java.util.List<?>) holders) {
                if (holder == null) continue;
                try {
                    Object recycler = LauncherFeatures.get(holder, "mRecyclerView");
                    if (recycler != null) {
                        LauncherFeatures.call(LauncherFeatures.call(
                                recycler, "getRecycledViewPool"), "clear");
                        LauncherFeatures.call(LauncherFeatures.call(
                                recycler, "getAdapter"), "notifyDataSetChanged");
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        LauncherFeatures.refresh();
    }
}
