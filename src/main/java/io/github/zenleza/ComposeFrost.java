package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Frosted panels for Compose-based editors and sheets. Compose paints a panel as a plain fill, so
 * while a chosen window draws, its wide opaque neutral fills (sheets, toolbars, bars) are recorded
 * in the frost tone instead; the paint gets its colour back after each call.
 */
final class ComposeFrost {
    private ComposeFrost() {
    }

    /** The colour the editor toolbar was last frosted with, 0 until then. */
    static volatile int toolbarColour;

    // Editor activities and whether their panels are frosted, as editor() was told.
    private static final Map<Activity, Boolean> editors = new WeakHashMap<>();
    // Frost colour of the window drawing on this thread, or null for a window left alone.
    private static final ThreadLocal<Integer> drawing = new ThreadLocal<>();
    private static final ThreadLocal<Object[]> saved = new ThreadLocal<>();
    private static Field rootView;
    private static boolean drawHooked;

    /** Frosts the dialogs and sheets whose window belongs to a class named with owner. */
    static void install(String name, String owner) {
        install(name, owner, false, null);
    }

    /** As install(name, owner), and with editors the windows of the editor activities too. */
    static void install(String name, String owner, boolean editors) {
        install(name, owner, editors, null);
    }

    /**
     * As install(name, owner, editors), where activities whose class name matches pattern count
     * as editors of their own. name only labels the log line of a failure.
     */
    static void install(String name, final String owner, final boolean editorWindows,
                        String pattern) {
        final Pattern activities = pattern == null ? null : Pattern.compile(pattern);
        try {
            if (activities != null) {
                Xp.hookAllMethods(Activity.class, "onCreate", new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param p) {
                        Activity a = (Activity) p.thisObject;
                        if (activities.matcher(a.getClass().getName()).find()) {
                            editor(a, SurfaceStyle.restyled(a) && !SuperDark.inEffect(a));
                        }
                    }
                });
            }
            hookDraw(owner, editorWindows);
        } catch (Throwable t) {
            SuiteLog.log("Compose frost unavailable in " + name, t);
        }
    }

    /** Marks an editor activity; frosted says whether its panels take the frost. */
    static void editor(Activity activity, boolean frosted) {
        synchronized (editors) {
            editors.put(activity, frosted);
        }
    }

    /** Whether an editor in this process is showing with frosted panels. */
    static boolean frostedPanels(Context context) {
        synchronized (editors) {
            for (Map.Entry<Activity, Boolean> e : editors.entrySet()) {
                if (e.getValue() && !e.getKey().isFinishing()) return SurfaceStyle.restyled(context);
            }
        }
        return false;
    }

    /** The solid colour a background fills with, or null when it has none to tell. */
    static Integer fillOf(Drawable drawable) {
        if (drawable instanceof ColorDrawable) return ((ColorDrawable) drawable).getColor();
        if (drawable instanceof GradientDrawable) {
            ColorStateList color = ((GradientDrawable) drawable).getColor();
            return color == null ? null : color.getDefaultColor();
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                Integer fill = fillOf(layers.getDrawable(i));
                if (fill != null) return fill;
            }
            return null;
        }
        if (drawable == null) return null;
        // Material shape drawables keep their fill as a colour state list.
        try {
            Object fill = Xp.callMethod(drawable, "getFillColor");
            return fill instanceof ColorStateList ? ((ColorStateList) fill).getDefaultColor() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // The frost colour for the window of this root view, or null when it is not frosted. The
    // window's callback is its activity or dialog.
    private static Integer frostFor(View root, String owner, boolean editorWindows) {
        Object window = Xp.getObjectField(root, "mWindow");
        Object callback = window instanceof Window ? ((Window) window).getCallback() : null;
        Context context = root.getContext();
        boolean frosted = false;
        if (editorWindows && callback instanceof Activity) {
            synchronized (editors) {
                frosted = Boolean.TRUE.equals(editors.get(callback));
            }
        }
        if (!frosted && owner != null && callback != null
                && callback.getClass().getName().contains(owner)) {
            frosted = SurfaceStyle.restyled(context) && !SuperDark.inEffect(context);
        }
        if (!frosted) return null;
        int colour = FrostedSurface.tone(context) | 0xFF000000;
        if (callback instanceof Activity) toolbarColour = colour;
        return colour;
    }

    private static synchronized void hookDraw(final String owner, final boolean editorWindows)
            throws Exception {
        Class<?> viewRoot = Class.forName("android.view.ViewRootImpl");
        if (rootView == null) {
            rootView = viewRoot.getDeclaredField("mView");
            rootView.setAccessible(true);
        }
        Xp.hookAllMethods(viewRoot, "performDraw", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param p) {
                try {
                    Object root = rootView.get(p.thisObject);
                    Integer frost = root instanceof View
                            ? frostFor((View) root, owner, editorWindows) : null;
                    // A window another install frosts keeps its colour.
                    if (frost != null || drawing.get() == null) drawing.set(frost);
                } catch (Throwable t) {
                    drawing.set(null);
                }
            }

            @Override protected void afterHookedMethod(Xp.Param p) {
                drawing.set(null);
            }
        });
        if (drawHooked) return;
        drawHooked = true;
        Xp.Callback fill = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param p) {
                Integer frost = drawing.get();
                if (frost == null) return;
                Paint paint = (Paint) p.args[p.args.length - 1];
                if (paint == null || paint.getStyle() != Paint.Style.FILL
                        || paint.getShader() != null || !panel(paint.getColor())) return;
                Object first = p.args[0];
                float width = first instanceof RectF ? ((RectF) first).width()
                        : first instanceof Rect ? ((Rect) first).width()
                        : (Float) p.args[2] - (Float) first;
                // Only panels at least half as wide as the screen; buttons and chips stay.
                if (width < android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels / 2f) return;
                saved.set(new Object[]{paint, paint.getColor()});
                paint.setColor(frost);
            }

            @Override protected void afterHookedMethod(Xp.Param p) {
                Object[] push = saved.get();
                if (push == null) return;
                saved.set(null);
                ((Paint) push[0]).setColor((Integer) push[1]);
            }
        };
        Class<?> canvas = Class.forName("android.graphics.BaseRecordingCanvas");
        Xp.hookMethod(canvas.getDeclaredMethod("drawRect", float.class, float.class, float.class,
                float.class, Paint.class), fill);
        Xp.hookMethod(canvas.getDeclaredMethod("drawRect", RectF.class, Paint.class), fill);
        Xp.hookMethod(canvas.getDeclaredMethod("drawRoundRect", float.class, float.class,
                float.class, float.class, float.class, float.class, Paint.class), fill);
        Xp.hookMethod(canvas.getDeclaredMethod("drawRoundRect", RectF.class, float.class,
                float.class, Paint.class), fill);
    }

    /** An opaque, nearly neutral fill, as a panel's surface is. */
    static boolean panel(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return (argb >>> 24) >= 0xE0 && max - min <= 24;
    }
}
