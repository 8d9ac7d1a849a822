/*
 * Adjusts the system screen-recording UI through method hooks, each wrapped in its own try so that
 * a missing class or method only disables its own tweak. Most tweaks first check enabled(), which
 * reads a cached feature switch. State passes between hooks through static fields: the
 * content-lambda hook sets armed for the column-policy hook and records toolbarBottom for the
 * offset hook. Activity onResume/onPause keep recordingFront current for the Dialog.onStart hook,
 * which skips any dialog the snackbar hook has put in pills.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Screen-recording polish:
 * 1. In record setup, measure the content column's children in reverse order
 *    and lift the toolbar offset above the toolbar region.
 * 2. Drop the long password warning line.
 * 3. SnackbarDialogDelegate dialogs get an inverting colour filter.
 * 4. Hide the settings row built around the target view model.
 * 5. Frosted cards across the setup sheet, dialogs and post-recording page.
 * Guarded hooks, silently skips missing dex so the rest keeps working.
 */
final class ScreenRecordTidy {
    /**
     * Switch key given to Feature.Cached below; enabled() reads the switch through switchCache.
     */
    static final String KEY = "zenleza_screen_record_tidy";
    /**
     * Package prefix joined to simple class names in composeHooks.
     */
    private static final String COMPOSE = "com.android.systemui.screencapture.record.smallscreen.ui.compose.";

    /**
     * Per-thread flag set by the content-lambda hook and used up by the first columnMeasurePolicy
     * call on the same thread, so columns built on other threads are never wrapped.
     */
    private static final ThreadLocal<Boolean> armed = new ThreadLocal<>();
    /**
     * Maps each original measure policy to its proxy; weak keys let a dropped policy be collected
     * along with its proxy entry.
     */
    private static final Map<Object, Object> wrapped = new WeakHashMap<>();
    /**
     * Dialogs passed to SnackbarDialogDelegate.onCreate; Dialog.onStart skips these so they keep
     * their inverting layer instead of a frosted card. All access is synchronized on the map.
     */
    final static Map<Object, Boolean> pills = new WeakHashMap<>();
    /**
     * True from a PostRecordingActivity onResume until its onPause; read by the Dialog.onStart
     * hook on whichever thread starts the dialog.
     */
    volatile static boolean recordingFront;
    /**
     * Region captured by the content lambda, held weakly so the lambda's region is not kept alive;
     * a different object resets toolbarBottom.
     */
    private static WeakReference<Object> toolbarRegion;
    /**
     * Largest non-empty bottom edge, in pixels, seen for the current toolbarRegion; 0 means none
     * yet, and the offset hook then leaves the result alone.
     */
    private static volatile int toolbarBottom;
    /**
     * Cached f$1 field of the content lambda class, looked up on first use.
     */
    private static Field regionField;
    /**
     * Cached once non-null; while currentApplication returns null, enabled() retries on each call.
     */
    private static Application systemUiApp;

    private static final Feature.Cached switchCache = new Feature.Cached(KEY);

    /**
     * Returns false if the Application is not yet available or any reflective step throws, so
     * gated hooks stay inert rather than fail.
     */
    private static boolean enabled() {
        try {
            Application app = systemUiApp;
            if (app == null) {
                app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                systemUiApp = app;
            }
            return app != null && switchCache.on(app);
        } catch (Throwable t) {
            return false;
        }
    }

    private ScreenRecordTidy() {
    }

    /**
     * Each call registers new hooks, so it is expected to run once per class loader.
     */
    static void install(ClassLoader cl) {
        try {
            // Runs in its own try because composeHooks throws on the first missing class, and the
            // hooks after this block must still be registered.
            composeHooks(cl);
        } catch (Throwable ignored) {
        }

        // One try covers the remaining registrations: if one throws, the ones after it are
        // skipped; only the snackbar hook has its own guard.
        try {
            // 2. Blank the long warning text about passwords.
            Xp.hookAllMethods(Resources.class, "getText", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        // Only the single-argument overload, getText(int), is filtered.
                        if (p.args.length == 1) {
                            Object r = p.getResult();
                            // The length check runs first as a cheap filter before building a
                            // String to search; enabled() runs last, so only text that matches
                            // pays for the switch lookup.
                            if (r instanceof CharSequence
                                    && ((CharSequence) r).length() >= 60
                                    && ((CharSequence) r).toString().contains("careful with things like passwords")) {
                                if (enabled()) {
                                    p.setResult("");
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            // Record setup sheet gets frosted glass.
            ComposeFrost.install("screen recording sheet", "ScreenCaptureUi");

            // Track when the post-recording activity is in front.
            Xp.hookAllMethods(Activity.class, "onResume", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    // Matched by class-name suffix, so any activity whose class name ends this way
                    // counts.
                    if (p.thisObject.getClass().getName().endsWith("PostRecordingActivity")) {
                        recordingFront = true;
                        // Dark chips turn on only if SuperDark is active at resume time; onPause
                        // turns them off unconditionally.
                        if (SuperDark.inEffectNow()) DarkChips.on("screen recording");
                    }
                }
            });

            // Post-recording activity: frost its window.
            Xp.hookAllMethods(Activity.class, "onCreate", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    if (p.thisObject.getClass().getName().endsWith("PostRecordingActivity")) {
                        WindowFrost.frost((Activity) p.thisObject, "recording preview", false);
                    }
                }
            });
            // Dialogs shown over the post-recording page get a frosted card,
            // except the snackbar pills.
            Xp.hookAllMethods(Dialog.class, "onStart", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        // Dialogs are frosted only while the post-recording page is in front.
                        if (!recordingFront) return;
                        Dialog d = (Dialog) p.thisObject;
                        // Skipped when there is no window, when SuperDark applies to the dialog's
                        // context, or when SurfaceStyle does not report the context as restyled;
                        // this path does not consult enabled().
                        if (d.getWindow() == null || SuperDark.inEffect(d.getContext())
                                || !SurfaceStyle.restyled(d.getContext())) return;
                        // A snackbar dialog is already in pills when onCreate ran before onStart,
                        // so it is left unfrosted.
                        synchronized (pills) {
                            if (pills.containsKey(d)) return;
                        }
                        frostDialog(d.getWindow().getDecorView(), d.getWindow());
                    } catch (Throwable ignored) {
                    }
                }
            });

            // 3. Snackbar dialog: remember it as a pill and invert its colours
            //    through a hardware layer filter.
            try {
                Xp.hookAllMethods(
                        Class.forName("com.android.systemui.screencapture.record.smallscreen.ui.SnackbarDialogDelegate", false, cl),
                        "onCreate", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(Xp.Param p) {
                        try {
                            // The dialog arrives as the first argument; any other type is ignored.
                            if (!(p.args[0] instanceof Dialog)) return;
                            synchronized (pills) {
                                // Recorded before the enabled() check, so snackbar dialogs are
                                // excluded from frosting even while the switch is off.
                                pills.put(p.args[0], Boolean.TRUE);
                            }
                            Window w = ((Dialog) p.args[0]).getWindow();
                            if (w == null || !enabled()) return;
                            boolean dark = FrostedSurface.dark(w.getContext());
                            // Each RGB channel becomes m*c + off and alpha is kept. Dark: white
                            // 255 gives -1.6*255+408 = 0 and black gives 408, clamped to 255.
                            // Light: 255 gives -107.1, clamped to 0, and black gives 255.
                            float m = dark ? -1.6f : -1.42f;
                            float off = dark ? 408f : 255f;
                            Paint pp = new Paint();
                            pp.setColorFilter(new ColorMatrixColorFilter(new float[]{
                                    m, 0, 0, 0, off, 0, m, 0, 0, off, 0, 0, m, 0, off, 0, 0, 0, 1f, 0}));
                            // A hardware layer with this paint applies the colour filter to the
                            // whole decor view when the layer is composited.
                            w.getDecorView().setLayerType(android.view.View.LAYER_TYPE_HARDWARE, pp);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            Xp.hookAllMethods(Activity.class, "onPause", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    if (p.thisObject.getClass().getName().endsWith("PostRecordingActivity")) {
                        recordingFront = false;
                        // Called whenever the activity pauses, whether or not onResume turned the
                        // chips on.
                        DarkChips.off();
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds a card-sized view and frosts it, using its own corner radius when one can be read and
     * 28dp otherwise.
     */
    private static void frostDialog(View decor, Window w) {
        View content = decor.findViewById(android.R.id.content);
        // Before layout the decor width is 0, so the display width is the limit card() compares
        // against.
        View target = card(content != null ? content : decor,
                decor.getWidth() > 0 ? decor.getWidth()
                        : decor.getResources().getDisplayMetrics().widthPixels);
        // With no smaller card found, a decor that has its own background is frosted instead.
        if (target == null && decor.getBackground() != null) target = decor;
        // A PillFrost background means this target is already frosted, so a repeated onStart does
        // not wrap it again.
        if (target == null || target.getBackground() instanceof PillFrost) return;
        float r = FrostedSurface.dp(target.getContext(), 28f);
        Drawable bg = target.getBackground();
        try {
            // Unwrap inset / layer drawables to find the rounded shape's radius.
            for (int i = 0; i < 3 && bg != null && !(bg instanceof android.graphics.drawable.GradientDrawable); i++) {
                if (bg instanceof InsetDrawable) {
                    bg = (Drawable) Xp.callMethod(bg, "getDrawable");
                } else if (bg instanceof LayerDrawable
                        && ((LayerDrawable) bg).getNumberOfLayers() > 0) {
                    bg = ((LayerDrawable) bg).getDrawable(0);
                } else break;
            }
            if (bg instanceof android.graphics.drawable.GradientDrawable) {
                // A radius of 0 or less keeps the 28dp default.
                float cr = (Float) Xp.callMethod(bg, "getCornerRadius");
                if (cr > 0) r = cr;
            }
        } catch (Throwable ignored) {
        }
        PillFrost f = PillFrost.frost(target, false, r);
        // When the decor itself is the target, the window background is also set to the frost
        // drawable.
        if (target == decor && w != null) w.setBackgroundDrawable(f);
    }

    /**
     * Depth-first, parent before children: returns the first view with a visible background whose
     * width lies strictly between 0 and screenWidth. With screenWidth 1080, a 1080-wide scrim is
     * passed over and a 960-wide rounded child is returned. Returns null if no view fits.
     */
    private static View card(View v, int screenWidth) {
        // A ColorDrawable of colour 0 is fully transparent and counts as no background.
        if (v.getBackground() != null
                && !(v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == 0)
                && v.getWidth() > 0 && v.getWidth() < screenWidth) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = card(vg.getChildAt(i), screenWidth);
                if (c != null) return c;
            }
        }
        return null;
    }

    // Remembers the lowest bottom edge of the toolbar region captured by the
    // content lambda; resets when a new region object shows up.
    private static void noteToolbar(Object lam) {
        // Called only while the switch is on. Bottoms 120 then 96 for the same region leave
        // toolbarBottom at 120; empty bounds are ignored.
        try {
            Field f = regionField;
            if (f == null) {
                // Looked up on the first lambda's class and reused, so later calls assume the same
                // class.
                f = lam.getClass().getDeclaredField("f$1");
                f.setAccessible(true);
                regionField = f;
            }
            Object region = f.get(lam);
            if (!(region instanceof Region)) return;
            WeakReference<Object> ref = toolbarRegion;
            // A new region object starts a fresh maximum from 0.
            if (ref == null || ref.get() != region) {
                toolbarRegion = new WeakReference<>(region);
                toolbarBottom = 0;
            }
            Rect b = ((Region) region).getBounds();
            if (!b.isEmpty() && b.bottom > toolbarBottom) toolbarBottom = b.bottom;
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first three lookups throw if a class is absent, which aborts every hook in this method;
     * install catches that.
     */
    private static void composeHooks(ClassLoader cl) throws Throwable {
        final Class<?> lambda4 = Xp.findClass(COMPOSE + "SmallScreenCaptureRecordContent$$ExternalSyntheticLambda4", cl);
        final Class<?> columnKt = Xp.findClass("androidx.compose.foundation.layout.ColumnKt", cl);
        final Class<?> mpClass = Xp.findClass("androidx.compose.ui.layout.MeasurePolicy", cl);

        // Arm the column hook for the duration of the content lambda.
        Xp.hookAllMethods(lambda4, "invoke", new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param p) {
                try {
                    boolean on = enabled();
                    // Set to null when the switch is off, so a stale flag cannot carry over.
                    armed.set(on ? Boolean.TRUE : null);
                    if (on) noteToolbar(p.thisObject);
                } catch (Throwable ignored) {
                }
            }

            @Override
            protected void afterHookedMethod(Xp.Param p) {
                // Cleared even if no column consumed the flag, so columns built after the lambda
                // are never wrapped.
                armed.set(null);
            }
        });

        // Lift the offset above the toolbar's bottom edge plus an 8dp gap.
        try {
            Class<?> c2 = Xp.findClass(COMPOSE + "SmallScreenCaptureRecordContent$$ExternalSyntheticLambda2", cl);
            // $r8$classId picks which of the lambdas sharing this class is running; only id 1 with
            // an Integer result is changed.
            final Field cid = c2.getDeclaredField("$r8$classId");
            cid.setAccessible(true);
            Xp.hookAllMethods(c2, "invoke", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        if (cid.getInt(p.thisObject) != 1 || !(p.getResult() instanceof Integer)) return;
                        int h = toolbarBottom;
                        if (h <= 0 || !enabled()) return;
                        // Example: toolbarBottom 200 at density 2.75 gives gap 22 and lift -222.
                        int gap = Math.round(8f * Resources.getSystem().getDisplayMetrics().density);
                        int lift = -(h + gap);
                        // Only raises the content: with lift -222, a result of -150 becomes -222,
                        // while -300 is kept.
                        if (lift < (Integer) p.getResult()) p.setResult(lift);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }

        // While armed, wrap the column's measure policy so its children are
        // measured in reverse order.
        Xp.hookAllMethods(columnKt, "columnMeasurePolicy", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param p) {
                try {
                    if (armed.get() == null) return;
                    // Consumed here, so only the first column measured inside the content lambda
                    // is wrapped.
                    armed.set(null);
                    final Object original = p.getResult();
                    if (original == null) return;
                    Object proxy;
                    // The cache means repeated calls with the same policy return the same proxy
                    // instead of a new one each time.
                    synchronized (wrapped) {
                        proxy = wrapped.get(original);
                        if (proxy == null) {
                            proxy = Proxy.newProxyInstance(mpClass.getClassLoader(),
                                    new Class[]{mpClass}, new InvocationHandler() {
                                        @Override
                                        public Object invoke(Object proxy, Method m, Object[] a)
                                                throws Throwable {
                                            // Calls named measure* with three arguments and a List
                                            // second argument get a reversed copy of the children;
                                            // the caller's list is not changed. All other calls
                                            // pass through unchanged.
                                            if (a != null && a.length == 3
                                                    && m.getName().startsWith("measure")
                                                    && a[1] instanceof java.util.List) {
                                                java.util.List<?> kids = (java.util.List<?>) a[1];
                                                java.util.ArrayList<Object> rev = new java.util.ArrayList<>(kids);
                                                java.util.Collections.reverse(rev);
                                                a = new Object[]{a[0], rev, a[2]};
                                            }
                                            try {
                                                return m.invoke(original, a);
                                            } catch (InvocationTargetException ite) {
                                                // Unwrapping rethrows the policy's own exception
                                                // instead of the reflection wrapper.
                                                throw ite.getCause() != null ? ite.getCause()
                                                        : ite;
                                            }
                                        }
                                    });
                            wrapped.put(original, proxy);
                        }
                    }
                    p.setResult(proxy);
                } catch (Throwable ignored) {
                }
            }
        });

        // 4. Skip the settings row whose content lambda (ExternalSyntheticLambda5)
        //    holds a RecordDetailsTargetViewModel; other rows stay.
        Class<?> rows = Xp.findClass(COMPOSE + "RecordDetailsSettingsKt", cl);
        // Setting a null result skips the original call, so the matching row is never emitted.
        Xp.hookAllMethods(rows, "SettingsRow", new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param p) {
                try {
                    if (!enabled()) return;
                    for (Object o : p.args) {
                        if (o == null) continue;
                        Object lam = o;
                        // ComposableLambdaImpl keeps the real lambda in _block; if that read
                        // fails, the wrapper itself is checked and will not match.
                        if (lam.getClass().getName().endsWith("ComposableLambdaImpl")) {
                            try {
                                Field fb = lam.getClass().getDeclaredField("_block");
                                fb.setAccessible(true);
                                lam = fb.get(lam);
                            } catch (Throwable ignored) {
                            }
                        }
                        if (lam == null || !lam.getClass().getName()
                                .endsWith("RecordDetailsSettingsKt$$ExternalSyntheticLambda5")) {
                            continue;
                        }
                        // A failure reading f$0 stops the scan of the remaining arguments; the
                        // outer catch then lets the row draw.
                        Field f = lam.getClass().getDeclaredField("f$0");
                        f.setAccessible(true);
                        Object vm = f.get(lam);
                        if (vm != null
                                && vm.getClass().getName().endsWith("RecordDetailsTargetViewModel")) {
                            // Stops at the first match; rows whose view model is of another class
                            // go through.
                            p.setResult(null);
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

}
