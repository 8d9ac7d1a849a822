/*
 * Keeps app surfaces, views and window dims in step with a secure setting that, together with a
 * dark theme, turns surfaces black. Callers register views, drawables and windows in weak maps.
 * refresh reads the setting, registers one content observer on the main looper, invalidates every
 * registered view and drawable, and reapplies the window dims. The Surface and SwitchSurface
 * drawables ask active on every draw, so a redraw after refresh is enough to swap colors. active
 * triggers the first refresh itself, so no separate setup call is needed.
 */
package io.github.zenleza;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/** Surfaces, views and window dims that follow the Super Dark setting. */
final class AppSurfaces {
    /**
     * Weak keys let registered objects be collected normally; the Boolean value only marks
     * membership.
     */
    private static final Map<View, Boolean> views = new WeakHashMap<>();
    private static final Map<Drawable, Boolean> surfaces = new WeakHashMap<>();
    /**
     * Keeps each window's own requested dim so it comes back when Super Dark turns off.
     */
    private static final Map<Window, Float> windows = new WeakHashMap<>();
    /**
     * loaded records that superDark has been read at least once; both are volatile because refresh
     * can run from the observer.
     */
    private static volatile boolean loaded, superDark;
    /**
     * Guards against registering a second observer; it is reset if registration throws, so a later
     * refresh tries again.
     */
    private static boolean observing;
    private AppSurfaces() {}

    static void watch(View view) { views.put(view, true); }
    static void watch(Drawable surface) { surfaces.put(surface, true); }
    /**
     * Records the requested amount first so later refreshes can restore it, then applies the
     * palette dim or that amount at once. Any failure from the window is ignored.
     */
    static void dim(Window window, float amount) {
        ToastMotion.watchWindow(window);
        windows.put(window, amount);
        try { window.setDimAmount(active(window.getContext()) ? SuperDarkPalette.DIM : amount); }
        catch (Throwable ignored) {}
    }

    /**
     * The application context is used so the observer holds no activity. onChange runs on the main
     * thread and simply calls refresh.
     */
    private static void observe(Context context) {
        if (observing) return;
        observing = true;
        try {
            Context app = context.getApplicationContext();
            app.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_super_dark"), false,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override public void onChange(boolean selfChange) { refresh(app); }
                    });
        } catch (Throwable ignored) { observing = false; }
    }

    /**
     * The key sets are copied before looping, so the weak maps may change during invalidation.
     * Entries can be null once their keys are collected.
     */
    static void refresh(Context context) {
        superDark = Feature.on(context, "zenleza_super_dark");
        loaded = true;
        observe(context);
        for (View view : new ArrayList<>(views.keySet()))
            if (view != null) view.invalidate();
        for (Drawable surface : new ArrayList<>(surfaces.keySet()))
            if (surface != null) surface.invalidateSelf();
        for (Map.Entry<Window, Float> entry : new ArrayList<>(windows.entrySet())) {
            Window window = entry.getKey();
            if (window == null) continue;
            View decor = window.peekDecorView();
            // A window whose decor exists but is detached is skipped; a window with no decor yet
            // is still updated.
            if (decor != null && !decor.isAttachedToWindow()) continue;
            try { window.setDimAmount(active(window.getContext()) ? SuperDarkPalette.DIM : entry.getValue()); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * True only when the theme is dark and the setting is on, for example enabled(true, false)
     * gives false.
     */
    static boolean active(Context context) {
        if (!loaded) refresh(context);
        return enabled(FrostedSurface.dark(context), superDark);
    }

    /**
     * Looks up a named system surface color for the current theme, with a fixed fallback color for
     * each theme.
     */
    static int normalCard(Context context) {
        return LauncherFeatures.surface(context,
                FrostedSurface.dark(context) ? "system_surface_container_high_dark" : "system_surface_bright_light",
                FrostedSurface.dark(context) ? 0xff2b2930 : 0xfffef7ff);
    }

    /**
     * The factories below differ only in the Super Dark color, the normal color and whether the
     * surface floats; a floating surface also draws a rim while active.
     */
    static GradientDrawable card(Context context, float radiusDp) {
        return new Surface(context, radiusDp, 0xff000000, normalCard(context), false);
    }

    static GradientDrawable menu(Context context, float radiusDp) {
        return new Surface(context, radiusDp, 0xff000000,
                FrostedSurface.dark(context) ? 0xff202024 : 0xfff4f1f5, true);
    }

    static GradientDrawable field(Context context, float radiusDp) {
        return new Surface(context, radiusDp, SuperDarkPalette.FIELD, normalCard(context), false);
    }

    static GradientDrawable sheet(Context context, float radiusDp) {
        return new Surface(context, radiusDp, 0xff000000, normalCard(context), true);
    }

    /**
     * In normal mode this shows a ThemeGlass field; in Super Dark it shows a field surface.
     */
    static Drawable accountButton(Context context, float radiusDp) {
        return new SwitchSurface(context, new ThemeGlass(context, radiusDp, ThemeGlass.FIELD), field(context, radiusDp));
    }

    static GradientDrawable dialog(Context context, float radiusDp) {
        return new Surface(context, radiusDp, 0xff000000, normalCard(context), true);
    }

    /**
     * Keeps the caller's drawable for normal mode and swaps in a plain surface of the given color
     * under Super Dark.
     */
    static Drawable role(Context context, Drawable normal, float radiusDp, int color, boolean floating) {
        return new SwitchSurface(context, normal,
                new Surface(context, radiusDp, color, normalCard(context), floating));
    }

    static Drawable support(Context context, Drawable normal, float radiusDp) {
        return new SwitchSurface(context, normal,
                new Surface(context, radiusDp, 0xff000000, normalCard(context), false));
    }

    /**
     * Uses black for both colors, so under Super Dark the pill is always black with a rim,
     * whatever the theme.
     */
    static Drawable pill(Context context, Drawable normal) {
        return new SwitchSurface(context, normal,
                new Surface(context, 24f, 0xff000000, 0xff000000, true));
    }

    static boolean enabled(boolean darkTheme, boolean darkSurfaces) { return darkTheme && darkSurfaces; }

    /**
     * Walks the whole subtree depth first, invalidating each background drawable and view.
     */
    static void invalidateTree(View view) {
        if (view.getBackground() != null) view.getBackground().invalidateSelf();
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                invalidateTree(group.getChildAt(index));
        }
    }

    /** Fills with the black color while Super Dark is active, else with the normal color. */
    private static final class Surface extends GradientDrawable {
        /**
         * last caches the color in use, so the fill only changes when the mode flips.
         */
        final Context context; final float radius; final int black, normal;
        final boolean floating; int last;
        final SuperDarkPalette.Rim exactRim = new SuperDarkPalette.Rim();
        final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF frame = new RectF();
        Surface(Context context, float radiusDp, int black, int normal, boolean floating) {
            this.context = context; radius = radiusDp * context.getResources().getDisplayMetrics().density;
            this.black = black; this.normal = normal; this.floating = floating; watch(this);
            // Registering through watch lets refresh invalidate this drawable, and the starting
            // color already matches the current mode.
            last = active(context) ? black : normal; setColor(last); setCornerRadius(radius);
            float density = context.getResources().getDisplayMetrics().density;
            rim.setStyle(Paint.Style.STROKE); rim.setStrokeWidth(2.4f * density);
            rim.setMaskFilter(new BlurMaskFilter(2f * density, BlurMaskFilter.Blur.NORMAL));
        }
        @Override protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds); frame.set(bounds);
            float density = context.getResources().getDisplayMetrics().density; frame.inset(2.4f * density, 2.4f * density);
            rim.setShader(new LinearGradient(0, frame.top, 0, Math.max(frame.top + 1f, frame.bottom),
                    new int[] {0x30ffffff, 0x12ffffff, 0x0cffffff, 0x16ffffff}, new float[] {0f, .35f, .75f, 1f},
                    Shader.TileMode.CLAMP));
        }
        @Override public void draw(Canvas canvas) {
            // The mode is checked on each draw. setColor runs only on a flip, since
            // GradientDrawable.setColor invalidates the drawable again.
            boolean active = active(context); int target = active ? black : normal;
            if (last != target) { last = target; super.setColor(target); }
            super.draw(canvas);
            // The rim appears only on floating surfaces and only under Super Dark.
            if (active && floating) {
                float density = context.getResources().getDisplayMetrics().density;
                exactRim.draw(canvas, getBounds(), radius, density);
            }
        }
    }

    /**
     * Picks one of two drawables on every draw. Bounds, alpha and color filter go to both, so a
     * switch needs no further setup, while state reaches only the normal one.
     */
    private static final class SwitchSurface extends Drawable {
        final Context context; final Drawable normal, black;
        SwitchSurface(Context context, Drawable normal, Drawable black) {
            this.context = context; this.normal = normal; this.black = black; watch(this);
        }
        private Drawable shown() { return active(context) ? black : normal; }
        @Override protected void onBoundsChange(Rect bounds) { normal.setBounds(bounds); black.setBounds(bounds); }
        @Override public void draw(Canvas canvas) { shown().draw(canvas); }
        @Override public void setAlpha(int alpha) { normal.setAlpha(alpha); black.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { normal.setColorFilter(filter); black.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * The outline follows whichever drawable is currently shown.
         */
        @Override public void getOutline(Outline outline) { shown().getOutline(outline); }
        @Override public boolean isStateful() { return normal.isStateful(); }
        @Override protected boolean onStateChange(int[] state) { return normal.setState(state); }
    }
}
