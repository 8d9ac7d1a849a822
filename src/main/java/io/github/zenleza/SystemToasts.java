/*
 * Adds frosting and placement to system toasts. It attaches a callback through Xp to the show
 * methods of android.widget.ToastPresenter. Before show, the toast view is frosted when surfaces
 * are restyled, and the gravity and y offset arguments are rewritten in place. After show, the
 * presenter's own layout params and window manager are found by reflection and cached per
 * presenter class. They are patched, and the view is relaid out if its values differ. A bottom
 * setting leaves placement alone, and every step swallows failures.
 */
package io.github.zenleza;

import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;

/** Frosts system toasts and moves them to the chosen position. */
final class SystemToasts {
    /**
     * Stored as a string: "middle" and "bottom" are recognised, anything else or nothing means
     * TOP.
     */
    static final String KEY = "zenleza_toast_position";
    static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

    private SystemToasts() {}

    /**
     * Read on every call, with no caching.
     */
    static int position(View view) {
        try {
            String value = Settings.Secure.getString(view.getContext().getContentResolver(), KEY);
            if ("middle".equals(value)) return MIDDLE;
            if ("bottom".equals(value)) return BOTTOM;
        } catch (Throwable ignored) {}
        return TOP;
    }

    /**
     * Callers return early for BOTTOM, so only TOP reaches topOffset.
     */
    static int offset(View view, int pos) {
        if (pos == MIDDLE) return 0;
        return topOffset(view);
    }

    static int topOffset(View view) {
        // At density 2 with a 48px status bar: 196 - 48 - 44 = 104px.
        return dp(view, 98) - statusBar(view) - dp(view, 22);
    }

    /**
     * The cache holds one presenter class with the two fields found on it.
     */
    private static Class<?> sPresenterClass;
    private static Field sParams;
    private static Field sManager;

    static void install(ClassLoader ignored) {
        install();
    }

    private static synchronized boolean fields(Class<?> cls) {
        // A repeat call for the same class returns the cached outcome, including a failed lookup.
        if (sPresenterClass == cls) return sParams != null && sManager != null;
        sPresenterClass = cls;
        sParams = null; sManager = null;
        // Walks up the superclasses until both fields are found, taking the first match of each.
        for (Class<?> c = cls; c != null && (sParams == null || sManager == null); c = c.getSuperclass())
            for (Field field : c.getDeclaredFields()) {
                // An exact type match for the params; the manager field may be any WindowManager
                // subtype.
                if (sParams == null && field.getType() == WindowManager.LayoutParams.class) {
                    field.setAccessible(true); sParams = field;
                } else if (sManager == null && WindowManager.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true); sManager = field;
                }
            }
        return sParams != null && sManager != null;
    }

    static void install() {
        try {
            // If the class cannot be loaded, the outer catch leaves toasts untouched.
            Class<?> presenter = Class.forName("android.widget.ToastPresenter");
            Xp.hookAllMethods(presenter, "show", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // The toast view comes first; the second and fourth ints after it are
                        // the gravity and the y offset
                        int viewIndex = -1;
                        for (int i = 0; i < param.args.length; i++)
                            if (param.args[i] instanceof View) { viewIndex = i; break; }
                        if (viewIndex < 0) return;
                        // Args (View, 1, 17, 0, 64) give gravityIndex 2 and offsetIndex 4;
                        // non-Integer args are skipped without counting.
                        int gravityIndex = -1, offsetIndex = -1, seen = 0;
                        for (int i = viewIndex + 1; i < param.args.length; i++)
                            if (param.args[i] instanceof Integer && ++seen == 2) gravityIndex = i;
                            else if (param.args[i] instanceof Integer && seen == 4) { offsetIndex = i; break; }
                        View view = (View) param.args[viewIndex];
                        // Frosting happens even when the placement arguments cannot be located.
                        frost(view);
                        if (gravityIndex < 0 || offsetIndex < 0) return;
                        int pos = position(view);
                        if (pos == BOTTOM) return;
                        param.args[gravityIndex] = gravity(pos);
                        param.args[offsetIndex] = offset(view, pos);
                    } catch (Throwable ignored) {}
                }
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        View view = null;
                        for (Object arg : param.args)
                            if (arg instanceof View) { view = (View) arg; break; }
                        // Only an attached view has a window whose layout can be updated.
                        if (view == null || !view.isAttachedToWindow()
                                || !fields(param.thisObject.getClass())) return;
                        WindowManager.LayoutParams lp =
                                (WindowManager.LayoutParams) sParams.get(param.thisObject);
                        Object wm = sManager.get(param.thisObject);
                        if (lp == null || wm == null) return;
                        int pos = position(view);
                        if (pos == BOTTOM) return;
                        int g = gravity(pos);
                        int y = offset(view, pos);
                        // Unchanged values skip the relayout.
                        if (lp.gravity == g && lp.y == y) return;
                        lp.gravity = g; lp.y = y;
                        ((WindowManager) wm).updateViewLayout(view, lp);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    static void frost(View view) {
        if (!SurfaceStyle.restyled(view.getContext())) return;
        View pill = pill(view);
        // An existing PillFrost background means the pill is already frosted, so repeated shows
        // don't reapply it.
        if (pill == null || pill.getBackground() instanceof PillFrost) return;
        // Sets 16dp side padding and 10dp top and bottom padding before the frost is applied.
        pill.setPaddingRelative(dp(view, 16), dp(view, 10), dp(view, 16), dp(view, 10));
        PillFrost.apply(pill, view, false);
    }

    /** The first view in the tree that has a background, or null. */
    static View pill(View view) {
        // A depth-first search in which the root is tested before its children, in child order.
        if (view.getBackground() != null) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = pill(((ViewGroup) view).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }

    static int gravity(int pos) {
        return pos == MIDDLE ? Gravity.CENTER : (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    }

    static int statusBar(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 32dp when the platform dimension is not found.
        return id == 0 ? dp(view, 32) : view.getResources().getDimensionPixelSize(id);
    }

    static int dp(View view, float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
