/*
 * Replaces the screenshot editor's colour row with a floating swatch panel. install finds two
 * static methods on the ui class by their parameter shapes and attaches before-callbacks to them.
 * The toolbar callback forces argument 4 to true and keeps argument 22 as the controller. The
 * colour-row callback saves the colour list and the current colour, hides the row and swaps its
 * toggle callback for a proxy; invoking that proxy posts show or close to the main thread. show
 * adds a full-screen overlay of Swatch views to the decor view, a swatch click passes its colour
 * to the controller through choose, and static fields (sController, sColours, sColour, sOpen and
 * the theme colours) carry state between these calls.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class StudioToolbar {

    /**
     * No instances are made; every member is static.
     */
    private StudioToolbar() {}

    /*
     * Finds the toolbar composable (29 parameters, the first eleven boolean) and the colour row composable
     * (eight parameters of a fixed shape) and hooks both, so that the colour button opens this panel instead.
     */
    static void install(ClassLoader loader) {
        try {
            // Any Throwable anywhere in install lands in the outer catch and is dropped, so
            // attaching stops at the first failure and keeps whatever was attached before it.
            Class<?> ui = StudioNames.cls("ui", loader);
            Class<?> fn1 = StudioNames.cls("fn1", loader);
            Class<?> composer = StudioNames.cls("composer", loader);
            Method menu = null;
            Method colours = null;
            for (Method method : ui.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // Only static methods are candidates, matched purely by signature; if several
                // match, the last one in getDeclaredMethods order wins.
                if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (parameters.length == 29 && allBoolean(parameters, 11)) {
                    menu = method;
                } else if (parameters.length == 8 && parameters[0] == boolean.class && parameters[1] == java.util.List.class && parameters[2] == long.class && parameters[3] == boolean.class && parameters[4] == fn1 && parameters[5] == fn1 && parameters[6] == composer && parameters[7] == int.class) {
                    colours = method;
                }
            }
            // Both targets are required: if either is missing, nothing is passed to Xp.hookMethod
            // at all.
            if (menu == null || colours == null) {
                return;
            }
            Xp.hookMethod(menu, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    // Force the flag on and remember the controller passed to the toolbar.
                    param.args[4] = Boolean.TRUE;
                    // Argument 22 becomes the controller used by choose; a null argument leaves
                    // the previous sController in place.
                    if (param.args[22] != null) {
                        sController = param.args[22];
                        watchController(param.args[22]);
                    }
                }
            });
            // While the toolbar lambda runs, the first boolean check on the state answers false.
            try {
                // If the lambda class name is null, this block is skipped. Failures inside it are
                // swallowed without undoing the toolbar callback above, so the colour-row callback
                // below is still attached.
                String triggerName = StudioNames.get("toolbarLambda");
                Class<?> state = StudioNames.cls("state", loader);
                if (triggerName != null) {
                    // Every non-static two-argument method of the lambda class gets a callback
                    // that marks the current thread as inside the toolbar for the length of the
                    // call.
                    for (Method method : Class.forName(triggerName, false, loader).getDeclaredMethods()) {
                        if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 2) {
                            continue;
                        }
                        Xp.hookMethod(method, new Xp.Callback() {
                            @Override
                            protected void beforeHookedMethod(Xp.Param param) {
                                IN_TOOLBAR.set(Boolean.TRUE);
                            }

                            @Override
                            protected void afterHookedMethod(Xp.Param param) {
                                // Resetting to null rather than FALSE means a check made on this
                                // thread outside a lambda call is never answered.
                                IN_TOOLBAR.set(null);
                            }
                        });
                    }
                    // Only a static method named J on class a qualifies, and only if it returns
                    // boolean and takes one parameter that state can be assigned to.
                    for (Method method : Class.forName("a", false, loader).getDeclaredMethods()) {
                        Class<?>[] ps = method.getParameterTypes();
                        if (!java.lang.reflect.Modifier.isStatic(method.getModifiers()) || method.getReturnType() != boolean.class || ps.length != 1) {
                            continue;
                        }
                        if (!ps[0].isAssignableFrom(state) || !"J".equals(method.getName())) {
                            continue;
                        }
                        Xp.hookMethod(method, new Xp.Callback() {
                            @Override
                            protected void beforeHookedMethod(Xp.Param param) {
                                // Only the first qualifying check per lambda run is answered,
                                // because the flag flips from TRUE to FALSE; later checks in the
                                // same run go through until afterHookedMethod clears the flag.
                                if (Boolean.TRUE.equals(IN_TOOLBAR.get())) {
                                    IN_TOOLBAR.set(Boolean.FALSE);
                                    param.setResult(Boolean.FALSE);
                                }
                            }
                        });
                    }
                }
            } catch (Throwable ignored) {
            }
            Xp.hookMethod(colours, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // A failed List cast or a null Long throws before argument 0 is changed,
                        // so the row is then drawn as usual; only sColours may already have been
                        // updated.
                        sColours = (java.util.List<?>) param.args[1];
                        sColour = (Long) param.args[2];
                        // Hide the row and route its toggle callback to this panel.
                        param.args[0] = Boolean.FALSE;
                        // toggle caches a proxy per original callback, so each call that passes
                        // the same callback gets the same proxy back.
                        param.args[5] = toggle(fn1, param.args[5]);
                        // While the panel is open, the current colour may have changed, so the
                        // swatches are invalidated on the main thread to move the selection ring.
                        if (sOpen.get() != null) {
                            main.post(() -> refresh());
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * The controller class that watchController last processed; a controller of the same class
     * returns early, so its methods are not passed to Xp.hookMethod twice.
     */
    private static volatile Class<?> sWatched;

    // Hooks the controller's no-argument void interface methods; a recent touch in the lower quarter closes the menus.
    private static void watchController(Object controller) {
        Class<?> klass = controller.getClass();
        if (sWatched == klass) {
            return;
        }
        sWatched = klass;
        try {
            Set<String> names = new HashSet<>();
            // Collects the names of zero-argument void methods on the interfaces the controller's
            // own class implements; getMethods on an interface also includes the methods of its
            // superinterfaces.
            for (Class<?> iface : klass.getInterfaces()) {
                for (Method method : iface.getMethods()) {
                    if (method.getParameterTypes().length == 0 && method.getReturnType() == void.class) {
                        names.add(method.getName());
                    }
                }
            }
            // Matches by name among the class's own declared methods; the arity and return-type
            // checks skip overloads that share a name but have another shape.
            for (Method method : klass.getDeclaredMethods()) {
                if (method.getParameterTypes().length == 0 && method.getReturnType() == void.class && names.contains(method.getName())) {
                    Xp.hookMethod(method, new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            long now = android.os.SystemClock.uptimeMillis();
                            // Example: the editor opened at uptime 9000, a touch went down at
                            // 10000, and a controller call comes at 10500. The touch is then 500
                            // ms old, within 800, so otherMenu runs if its raw Y was in the bottom
                            // quarter; a call at 10900 would not close anything.
                            if (ScreenshotEditor.lastDownAt > ScreenshotEditor.openedAt && now - ScreenshotEditor.lastDownAt <= 800 && lowerQuarter(ScreenshotEditor.lastDownRawY)) {
                                otherMenu();
                            }
                        }
                    });
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares a raw screen Y with three quarters of the system display height; on a 2400 px tall
     * display any y from 1800 up counts. If the metrics can't be read, it answers true, leaving
     * only the timing test.
     */
    private static boolean lowerQuarter(float y) {
        int height;
        try {
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
        } catch (Throwable ignored) {
            return true;
        }
        return y >= height * 0.75f;
    }

    /**
     * True when y lies within one node height of the vertical centre of a clickable labelled
     * stroke or eraser. For a node spanning 2000 to 2100 (centre 2050, height 100), any y from
     * 1950 to 2150 matches; any failure reads as false.
     */
    private static boolean nearToolbar(float y) {
        try {
            View canvas = ScreenshotEditor.canvasView.get();
            android.view.View compose = ComposeTree.composeView(canvas);
            for (ComposeTree.Node node : ComposeTree.clickables(compose)) {
                String label = node.label == null ? "" : node.label.toLowerCase(Locale.ROOT);
                if (!(label.contains("stroke") || label.contains("eraser"))) {
                    continue;
                }
                if (Math.abs(node.bounds.centerY() - y) <= node.bounds.height()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // Leaves the doodle overlay and closes the colour panel on the main thread.
    static void otherMenu() {
        // Posting lets this be called from the controller's thread; a failure while leaving the
        // overlay is swallowed, so close still runs.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DoodleOverlay.active()) {
                        DoodleOverlay.leave(false);
                    }
                } catch (Throwable ignored) {
                }
                close();
            }
        });
    }

    /**
     * Per-thread marker: TRUE inside a toolbar lambda call until the first check is answered,
     * FALSE after that, null outside a call.
     */
    private static final ThreadLocal<Boolean> IN_TOOLBAR = new ThreadLocal<>();

    /**
     * Expects parameters to hold at least count entries; install calls it only after checking for
     * 29 parameters.
     */
    private static boolean allBoolean(Class<?>[] parameters, int count) {
        for (int i = 0; i < count; i++) {
            if (parameters[i] != boolean.class) {
                return false;
            }
        }
        return true;
    }

    // One proxy per original callback; invoking it toggles the colour panel.
    private static final java.util.Map<Object, Object> toggles = new java.util.WeakHashMap<>();

    private static Object toggle(Class<?> owner, Object original) {
        // Null callbacks and existing proxies pass through unchanged, so a proxy that is handed
        // back is not wrapped a second time.
        if (original == null || java.lang.reflect.Proxy.isProxyClass(original.getClass())) {
            return original;
        }
        // The WeakHashMap keys originals weakly, so an entry goes once its callback is collected;
        // the lock guards the map, which has no synchronisation of its own.
        synchronized (toggles) {
            Object cached = toggles.get(original);
            if (cached != null) {
                return cached;
            }
            // The value every non-Object call returns; it is resolved once per proxy and is null
            // if ScreenshotEditor.unit throws.
            final Object unit = unit();
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(owner.getClassLoader(), new Class<?>[]{owner}, new java.lang.reflect.InvocationHandler() {
                @Override
                public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                    // Object methods are answered locally: equals by identity, hashCode by
                    // identity hash, and anything else, such as toString, by the original's
                    // toString.
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals")) {
                            return self == args[0];
                        }
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(self);
                        }
                        return original.toString();
                    }
                    // The call's arguments are ignored. Whether to open or close is decided on the
                    // main thread when the post runs, not at the moment of the call.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sOpen.get() == null) {
                                show();
                            } else {
                                close();
                            }
                        }
                    });
                    return unit;
                }
            });
            toggles.put(original, proxy);
            return proxy;
        }
    }

    private static Object unit() {
        try {
            return ScreenshotEditor.unit(ScreenshotEditor.loader);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Handler on the main looper; view work started from callbacks is posted through it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The last non-null controller seen by the toolbar callback; choose calls its setter.
     */
    private static volatile Object sController;
    /**
     * Colour list from the last colour-row call; show builds the swatches from it.
     */
    private static volatile java.util.List<?> sColours;
    /**
     * Packed current colour; Swatch compares against it, and choose updates it after a successful
     * set.
     */
    private static volatile long sColour;
    /**
     * The open overlay, or a cleared reference when none is open; close clears it before
     * animating, so repeated close calls do nothing.
     */
    private static WeakReference<View> sOpen = new WeakReference<>(null);

    /**
     * Theme flags, recomputed by colours() on each show or shell call.
     */
    private static boolean dark;
    private static boolean superDark;
    private static boolean frosted;

    /**
     * surface fills the card background, and ring colours the swatch outlines.
     */
    private static int surface;
    private static int ring;

    /**
     * Super dark uses pure black. Plain dark uses ComposeFrost.toolbarColour when it is non-zero,
     * or else a fixed dark grey. Light keeps the system surface colour, with a fixed fallback
     * passed to the lookup.
     */
    private static void colours(Activity activity) {
        dark = DoodleOverlay.dark(activity);
        superDark = dark && SuperDark.inEffect(activity);
        surface = DoodleOverlay.system(activity, dark ? "system_surface_container_high_dark" : "system_surface_container_high_light", dark ? 0xff2b2930 : 0xffece6f0);
        if (superDark) {
            surface = 0xff000000;
        } else if (dark) {
            surface = ComposeFrost.toolbarColour != 0 ? ComposeFrost.toolbarColour : 0xff1f1f21;
        }
        // Frosting is only used in light mode, with the FROSTED surface style, and when blur is enabled.
        frosted = !dark && SurfaceStyle.get(activity) == SurfaceStyle.FROSTED && FrostedSurface.blurEnabled(activity);
        ring = DoodleOverlay.system(activity, dark ? "system_on_surface_dark" : "system_on_surface_light", dark ? 0xffe6e0e9 : 0xff1d1b20);
    }

    /**
     * Rounds dp to pixels; at density 2.75, 12 dp becomes 33 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reports the dark flag from the last colours() call; it is false before any call.
     */
    static boolean darkMenu() {
        return dark;
    }

    static void close() {
        final View open = sOpen.get();
        // Cleared first, so menuShowing and the proxy treat the panel as closed at once, even
        // while the fade runs.
        sOpen = new WeakReference<>(null);
        if (open == null) {
            return;
        }
        // Fade out the card, then detach the whole overlay.
        View card = ((ViewGroup) open).getChildCount() > 0 ? ((ViewGroup) open).getChildAt(0) : open;
        // After the 140 ms fade, the overlay is removed from whatever parent it still has; if it
        // is already detached, nothing happens.
        card.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).setDuration(140).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) open.getParent();
                if (parent != null) {
                    parent.removeView(open);
                }
            }
        }).start();
    }

    private static void refresh() {
        View open = sOpen.get();
        if (open != null) {
            invalidateAll(open);
        }
    }

    // Invalidates the view and all its descendants so every swatch redraws its selection ring.
    private static void invalidateAll(View view) {
        view.invalidate();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                invalidateAll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * True from the moment show records the overlay until the next close.
     */
    static boolean menuShowing() {
        return sOpen.get() != null;
    }

    // Bottom of the lowest clickable in the top quarter of the window, relative to the decor view, or -1 if none.
    static int topBarBottom(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        android.view.View compose = ComposeTree.composeView(ScreenshotEditor.canvasView.get());
        int[] origin = new int[2];
        decor.getLocationOnScreen(origin);
        // Bounds are treated as screen coordinates and compared with the decor's screen top plus a
        // quarter of its height. With the decor at 0 and 2400 px tall, only nodes ending above 800
        // count.
        int limit = origin[1] + decor.getHeight() / 4;
        int lowest = 0;
        if (compose != null) {
            for (ComposeTree.Node node : ComposeTree.clickables(compose)) {
                if (node.bounds.isEmpty() || node.bounds.bottom >= limit) {
                    continue;
                }
                if (node.bounds.bottom > lowest) {
                    lowest = node.bounds.bottom;
                }
            }
        }
        // A lowest of 0 stands for none found and gives -1; any other value is made relative to
        // the decor's top.
        return lowest == 0 ? -1 : lowest - origin[1];
    }

    // Estimated top bar bottom: the status bar inset plus 72dp.
    static int topBarGuess(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        WindowInsets windowInsets = decor.getRootWindowInsets();
        // Without attached insets the inset counts as 0. With a 100 px inset at density 2.625, the
        // result is 100 + 189 = 289 px.
        int inset = windowInsets != null ? windowInsets.getSystemWindowInsetTop() : 0;
        return inset + dp(activity, 72);
    }

    // Top of the highest tool control (stroke, eraser, caption, crop or weight slider), relative to the decor view.
    static int anchorTop(Activity activity) {
        View compose = ComposeTree.composeView(ScreenshotEditor.canvasView.get());
        // Holds the smallest top seen, which is the highest control on screen; it starts at
        // MAX_VALUE so any match lowers it.
        int lowest = Integer.MAX_VALUE;
        for (ComposeTree.Node node : ComposeTree.clickables(compose)) {
            String label = node.label == null ? "" : node.label.toLowerCase(Locale.ROOT);
            if (!(label.contains("stroke") || label.contains("eraser") || label.contains("caption") || label.contains("crop"))) {
                continue;
            }
            lowest = Math.min(lowest, node.bounds.top);
        }
        // The slider is matched by the app's localised accessibility label when that resource
        // exists, and by two English phrases otherwise; label gives null for a missing resource.
        android.graphics.Rect slider = ComposeTree.boundsOf(compose, new String[]{label(activity, "stroke_menu_stroke_weight_slider_accessibility"), "stroke weight", "weight"});
        if (slider != null && !slider.isEmpty()) {
            lowest = Math.min(lowest, slider.top);
        }
        if (lowest == Integer.MAX_VALUE) {
            // If no tool control or slider was found, the decor height minus 200 dp is used
            // instead.
            lowest = activity.getWindow().getDecorView().getHeight() - dp(activity, 200);
        }
        int[] origin = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(origin);
        // show subtracts this result from the decor height to get the space below the card.
        return lowest - origin[1];
    }

    /**
     * Looks up a string resource by name in the editor app's package; a missing id (0) or any
     * failure yields null.
     */
    private static String label(Context context, String name) {
        try {
            int id = context.getResources().getIdentifier(name, "string", "com.google.android.apps.pixel.creativeassistant");
            return id == 0 ? null : context.getString(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the first non-static long field of the colour entry, in getDeclaredFields order, and
     * uses it as the packed colour; returns 0 when there is none or reflection fails.
     */
    private static long colourOf(Object colour) {
        try {
            for (java.lang.reflect.Field field : colour.getClass().getDeclaredFields()) {
                if (field.getType() != long.class || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                return field.getLong(colour);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Uses the first non-static int field as a string resource id; an id with no string throws and
     * gives null.
     */
    private static String description(Context context, Object colour) {
        try {
            for (java.lang.reflect.Field field : colour.getClass().getDeclaredFields()) {
                if (field.getType() != int.class || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                return context.getString(field.getInt(colour));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void choose(long colour) {
        try {
            // With no controller recorded, a click only closes the panel.
            Object controller = sController;
            if (controller == null) {
                return;
            }
            // The colour setter is the first interface method that takes a long and returns nothing.
            for (Class<?> klass = controller.getClass(); klass != null; klass = klass.getSuperclass()) {
                for (Class<?> iface : klass.getInterfaces()) {
                    for (Method method : iface.getMethods()) {
                        if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == long.class && method.getReturnType() == void.class) {
                            // sColour changes only after invoke returns, so a setter that throws
                            // leaves the selection ring where it was.
                            method.invoke(controller, colour);
                            sColour = colour;
                            return;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: a packed value of 0xFF2196F3_00000000 gives 0xFF2196F3; the low 32 bits are
     * dropped.
     */
    static int argb(long colour) {
        // The ARGB value sits in the upper 32 bits of the packed colour.
        return (int) (colour >>> 32);
    }

    /**
     * Circle view for one packed colour; sColour and ring are static, so every swatch draws
     * against the same selection and theme.
     */
    static final class Swatch extends View {
        final long colour;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

        Swatch(Context context, long colour) {
            super(context);
            this.colour = colour;
            fill.setColor(argb(colour));
            edge.setStyle(Paint.Style.STROKE);
            setClickable(true);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float density = getResources().getDisplayMetrics().density;
            float radius = Math.min(width, height) / 2f;
            // Only the ARGB halves are compared, so packed values that differ in the low bits
            // still count as selected.
            boolean current = argb(colour) == argb(sColour);
            // The selected fill shrinks by 4.5 dp to make room for the outer ring, and the others
            // by 1 dp. With a 30 dp cell at density 3 the radius is 45 px, giving a fill radius of
            // 31.5 px when selected and 42 px otherwise.
            float gap = current ? 4.5f * density : density;
            canvas.drawCircle(width / 2f, height / 2f, radius - gap, fill);
            // A faint outline for every swatch; the current one gets a full-strength outer ring instead.
            edge.setStrokeWidth(density);
            // Keeps ring's RGB and replaces its alpha with 0x33.
            edge.setColor(ring & 0x00ffffff | 0x33000000);
            if (!current) {
                canvas.drawCircle(width / 2f, height / 2f, radius - gap, edge);
            } else {
                edge.setStrokeWidth(2.2f * density);
                edge.setColor(ring);
                // Inset by 1.2 dp so the 2.2 dp stroke, half of which lies outside its circle,
                // still fits inside the view.
                canvas.drawCircle(width / 2f, height / 2f, radius - 1.2f * density, edge);
            }
        }
    }

    /**
     * Builds a rounded card in the panel's style for other callers; it refreshes the theme fields
     * first, so darkMenu and ringColour reflect this activity afterwards.
     */
    static FrameLayout shell(Activity activity, float radiusDp) {
        colours(activity);
        FrameLayout view = new FrameLayout(activity) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        float radius = dp(activity, radiusDp);
        GradientDrawable background = new GradientDrawable();
        background.setColor(surface);
        background.setCornerRadius(radius);
        // A frosted theme uses HoleFrost's drawable in place of the plain fill.
        view.setBackground(frosted ? HoleFrost.panel(activity, radius) : background);
        // A super dark rim takes precedence over the glass rim, so at most one foreground is set.
        if (superDark && GlassRim.superDarkRims(activity)) {
            view.setForeground(new DoodleOverlay.Rim(radius, dp(activity, 1.5f)));
        } else if (GlassRim.wanted(activity)) {
            view.setForeground(GlassRim.of(activity, radius));
        }
        view.setElevation(dp(activity, 6));
        // Clipping to the outline keeps children inside the rounded corners.
        view.setClipToOutline(true);
        view.setClickable(true);
        return view;
    }

    static int ringColour() {
        return ring;
    }

    private static void show() {
        try {
            Activity activity = ScreenshotEditor.activity();
            java.util.List<?> colours = sColours;
            // With no activity or no colours recorded from the row, there is nothing to show.
            if (activity == null || colours == null || colours.isEmpty()) {
                return;
            }
            colours(activity);
            // Any active doodle overlay is left before the panel opens.
            if (DoodleOverlay.active()) {
                DoodleOverlay.leave(false);
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

            // Full-screen overlay; a touch outside the card closes the panel.
            FrameLayout shell = new FrameLayout(activity) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            shell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        close();
                    }
                    // Consumes every touch on the backdrop, so touches outside the card don't
                    // reach the editor while the panel is open; the clickable card keeps its own
                    // touches from getting here.
                    return true;
                }
            });

            // Repeats the styling of shell() with a 26 dp radius.
            FrameLayout card = new FrameLayout(activity) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            float radius = dp(activity, 26);
            GradientDrawable background = new GradientDrawable();
            background.setColor(surface);
            background.setCornerRadius(radius);
            card.setBackground(frosted ? HoleFrost.panel(activity, radius) : background);
            if (superDark && GlassRim.superDarkRims(activity)) {
                card.setForeground(new DoodleOverlay.Rim(radius, dp(activity, 1.5f)));
            } else if (GlassRim.wanted(activity)) {
                card.setForeground(GlassRim.of(activity, radius));
            }
            card.setElevation(dp(activity, 6));
            card.setClipToOutline(true);
            card.setClickable(true);

            LinearLayout grid = new LinearLayout(activity);
            grid.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(activity, 14);
            // Six 30 dp cells with 12 dp gaps and 14 dp padding make a card 6·30 + 5·12 + 2·14 =
            // 268 dp wide.
            int cell = dp(activity, 30);
            int gap = dp(activity, 12);
            grid.setPadding(pad, pad, pad, pad);

            // Six swatches per row.
            LinearLayout row = null;
            for (int i = 0; i < colours.size(); i++) {
                final long colour = colourOf(colours.get(i));
                // A new row starts at indices 0, 6, 12 and so on, so row is set before the first
                // swatch is added.
                if (i % 6 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Only rows after the first get a top margin, and only swatches after the
                    // first in a row get a left margin.
                    if (i > 0) {
                        line.topMargin = gap;
                    }
                    grid.addView(row, line);
                }
                Swatch swatch = new Swatch(activity, colour);
                final String name = description(activity, colours.get(i));
                swatch.setContentDescription(name);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // choose runs before close, so the controller gets the colour while the
                        // panel fades.
                        choose(colour);
                        close();
                    }
                });
                LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(cell, cell);
                if (i % 6 > 0) {
                    tile.leftMargin = gap;
                }
                row.addView(swatch, tile);
            }

            card.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            // Bottom-anchored, 12dp above the highest tool control.
            int bottomGap = (decor.getHeight() - anchorTop(activity)) + dp(activity, 12);
            // Example: a decor 2400 px tall with the highest tool control at 2000, at density 3,
            // gives a bottom margin of 400 + 36 = 436 px.
            FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            place.bottomMargin = bottomGap;
            shell.addView(card, place);
            decor.addView(shell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Once recorded, the next proxy call or outside touch closes this overlay.
            sOpen = new WeakReference<>(shell);

            card.setAlpha(0f);
            card.setScaleX(0.94f);
            card.setScaleY(0.94f);
            // Scales in from 0.94 about a point 120 dp below the card's top over 200 ms; close
            // reverses the alpha and scale in 140 ms.
            card.setPivotY(dp(activity, 120));
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        } catch (Throwable e) {
        }
    }
}
