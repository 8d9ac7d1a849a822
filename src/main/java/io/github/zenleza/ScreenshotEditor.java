/*
 * Adds features to a screenshot editor app by hooking its methods through Xp: free cropping with
 * draggable corner handles, a doodle layer with its own toolbar button, undo and redo that also
 * cover the doodles, and faded or regular-weight toolbar icons. install resolves the editor's
 * classes once through StudioNames, then each install step looks up the Compose and Kotlin types
 * it needs by reflection and hooks them. The hooks share static state: the current canvas view,
 * the live crop rect states, the captured Done click, and the selected flags of native tools.
 * Touches in the canvas activity pass through a fixed chain of handlers, in order text tool, crop
 * grab, stroke fence and zoom. Everything runs inside try blocks, so a lookup that fails for one
 * feature leaves that feature off and leaves the others working.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Pixel Studio screenshot editor hooks. */
final class ScreenshotEditor {

    /**
     * Package name used when looking up the editor's own drawable and string resources by name.
     */
    static final String PACKAGE = "com.google.android.apps.pixel.creativeassistant";
    /**
     * The toolbarCaller result for an unrecognized caller, alongside ROW (0) and RESTART (1).
     */
    static final int OTHER = 2;

    private ScreenshotEditor() {}
    /**
     * Must run first, before any other method here: every install step depends on StudioNames
     * being resolved, and toolbarCaller loads classes through the stored loader.
     */
    static void install(ClassLoader loader, ApplicationInfo appInfo) {
        ScreenshotEditor.loader = loader;
        // maps the editor's obfuscated names for this build
        StudioNames.resolve(loader, appInfo);
        // Each install step catches its own failures, so the order matters only where a later step
        // reads statics set by an earlier one, such as canvasView, which installDoodles sets.
        installFreeCrop(loader);
        CropLook.install(loader);
        CropKeep.install(loader);
        StudioItems.install(loader);
        TopBarKeep.install(loader);
        StudioToolbar.install(loader);
        TextTool.install(loader);
        installDoodles(loader);
        installUndoRedo(loader);
        try {
            // One hook on Activity.dispatchTouchEvent that runs before every activity gets the
            // event; setting the result to true consumes the touch so the activity never sees it.
            Xp.hookMethod(Activity.class.getDeclaredMethod("dispatchTouchEvent",
                MotionEvent.class), new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Guards the cast below, because the hook can fire with an argument that
                        // is not a MotionEvent.
                        if (!(p.args[0] instanceof MotionEvent)) return;
                        MotionEvent ev = (MotionEvent) p.args[0];
                        boolean eaten = false;
                        // While StudioItems is injecting its own touches, the canvas handlers are
                        // skipped so the injected events are not caught again; zoom still sees
                        // them.
                        if (!StudioItems.injecting) {
                            // the text tool gets the first look at touches in the canvas activity
                            View scv = canvasView.get();
                            // The canvas handlers run only when the hooked activity is the one
                            // that owns the current canvas view, as found by activity().
                            if (scv != null && activity() == p.thisObject) {
                                if (TextTool.touch((Activity) p.thisObject, scv, ev)) {
                                    p.setResult(Boolean.TRUE); return;
                                }
                                // touches on the text menu go on to the activity untouched
                                if (TextTool.menuTouching()) return;
                            }
                            // Crop grabbing gets the touch before stroke fencing, and fencing only
                            // gets it when cropping did not consume it.
                            if (scv != null && activity() == p.thisObject)
                                eaten = CropGrab.touch((Activity) p.thisObject, scv, ev);
                            if (!eaten && scv != null && activity() == p.thisObject)
                                eaten = StrokeFence.touch((Activity) p.thisObject, scv, ev);
                        }
                        // Zoom is the last handler and runs in any activity. It receives the hook
                        // param as well as the event.
                        if (!eaten && StudioZoom.touch((Activity) p.thisObject, ev, p)) eaten = true;
                        if (eaten) p.setResult(Boolean.TRUE);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
        try {
            // On each resume, turns on DarkChips when SuperDark is in effect at that moment.
            Xp.hookMethod(Activity.class.getDeclaredMethod("onResume"),
                new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    if (SuperDark.inEffectNow()) DarkChips.on("Pixel Studio");
                }
            });
        } catch (Throwable ignored) {}
        // editor activities: frost the window and the Compose panels
        try {
            Xp.hookMethod(Activity.class.getDeclaredMethod("onCreate", Bundle.class),
                new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    // The editor screens are matched by the end of their class name, or by any
                    // activity started with an edit intent.
                    String n = p.thisObject.getClass().getName();
                    Activity activity = (Activity) p.thisObject;
                    boolean editRequest = false;
                    try {
                        // getIntent is wrapped because a failure here must not skip the name check
                        // below.
                        editRequest = activity.getIntent() != null
                            && Intent.ACTION_EDIT.equals(activity.getIntent().getAction());
                    } catch (Throwable ignored) {}
                    if (!n.endsWith("GandalfActivity") && !n.endsWith("ExternalEditActivity")
                            && !editRequest) return;
                    // Under the dark theme the window is not frosted, and the Compose panels are
                    // restyled only when the surface style applies and the theme is light.
                    boolean themeDark = SuperDark.inEffect(activity);
                    if (!themeDark) WindowFrost.frost(activity, "screenshot editor");
                    ComposeFrost.editor(activity,
                        SurfaceStyle.restyled(activity) && !themeDark);
                }
            });
        } catch (Throwable ignored) {}
        // Registered once, after the per-activity hooks.
        ComposeFrost.install("Pixel Studio", null, true);
    }

    /** Keeps undo and redo always clickable, routing them to the doodle layer when it has the
        step, and fades the undo icon when neither side can undo. */
    @SuppressWarnings("unchecked") static void installUndoRedo(ClassLoader cl) {
        // Every lookup throws when a name does not resolve, which abandons the whole undo and redo
        // feature, icon hooks included.
        try {
            Class<?> history = StudioNames.cls("history", cl);
            Class<?> undoState = StudioNames.cls("undoState", cl);
            Class<?> state = StudioNames.cls("state", cl);
            Class<?> fn0 = StudioNames.cls("fn0", cl);
            Class<?> ui = StudioNames.cls("ui", cl);
            Class<?> composer = StudioNames.cls("composer", cl);
            sStateGet = getter(state);
            sStateSet = setter(state);
            // The three-flag constructor of the undo state must be stored before the probeFlag
            // calls, because probing builds instances with it.
            sHistoryMake = undoState.getDeclaredConstructor(boolean.class, boolean.class, boolean.class);
            sHistoryMake.setAccessible(true);
            // Each probe sets exactly one flag, so the single boolean field that reads true is
            // that flag's field.
            sCanUndo = probeFlag(undoState, true, false, false);
            sCanRedo = probeFlag(undoState, false, true, false);
            sModified = probeFlag(undoState, false, false, true);
            sHistoryRefresh = method(history,
                StudioNames.m("history.refresh"));
            // Kotlin Unit, returned by the wrapped clicks when they handle or swallow a call
            // themselves.
            final Object fadeUnit = unit(cl);
            // remembers the history owner and merges the doodle history into its state
            Xp.hookMethod(sHistoryRefresh, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    // Kept weakly so doodleHistoryChanged can ask this same owner to refresh later
                    // without keeping it alive.
                    sHistoryOwner = new WeakReference<Object>(p.thisObject);
                    publishDoodleHistory(p.thisObject);
                }
            });
            Method undoBar = method(ui, StudioNames.m("ui.undoBar"),
                boolean.class, boolean.class, fn0, fn0, composer, int.class);
            // Runs before the undo and redo bar is composed. Its first two arguments are the
            // enabled flags and its next two are the click lambdas.
            Xp.hookMethod(undoBar, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        boolean doodles = doodlesHere();
                        boolean nativeCanUndo = Boolean.TRUE.equals(p.args[0]);
                        boolean nativeCanRedo = Boolean.TRUE.equals(p.args[1]);
                        // Undo counts as possible when either the editor or the doodle layer can
                        // undo; doodles count only while the layer belongs to the attached canvas.
                        boolean undoReal = nativeCanUndo
                            || (doodles && DoodleOverlay.canUndo());
                        boolean redoReal = nativeCanRedo
                            || (doodles && DoodleOverlay.canRedo());
                        // Both buttons are always composed as enabled, so their looks come from
                        // the icon hooks and not from the editor's disabled state.
                        p.args[0] = Boolean.TRUE; p.args[1] = Boolean.TRUE;
                        // Read by the painter hook in fadedIcons when the undo icon is next
                        // requested.
                        undoFaded = !undoReal;
                        // Each click is wrapped together with its real state, so a tap on a button
                        // with nothing to do is swallowed.
                        p.args[2] = wrapClick(fn0, p.args[2], true, fadeUnit, undoReal);
                        p.args[3] = wrapClick(fn0, p.args[3], false, fadeUnit, redoReal);
                    } catch (Throwable ignored) {}
                }
            });
            // Both icon hooks attach to the same painter resource method. The faded swap returns
            // early with its own painter, and the weight swap rewrites the id argument.
            fadedIcons(cl);
            boldIcons(cl);
        } catch (Throwable ignored) {}
    }

    /** Swaps the undo icon for a faded copy while undo has nothing to do. */
    private static void fadedIcons(ClassLoader cl) {
        try {
            // The painter resource lookup, which takes a drawable id, a composer and an int, and
            // returns a painter.
            Method painterRes = method(StudioNames.cls("painterRes", cl),
                StudioNames.m("painterRes.m"),
                int.class, StudioNames.cls("composer", cl), int.class);
            Class<?> bitmap = StudioNames.cls("imageBitmap", cl);
            final Constructor<?> bitmapPainter = StudioNames.cls("bitmapPainter", cl)
                .getDeclaredConstructor(bitmap);
            final Constructor<?> imageBitmap = bitmap.getDeclaredConstructor(Bitmap.class);
            bitmapPainter.setAccessible(true);
            imageBitmap.setAccessible(true);
            Xp.hookMethod(painterRes, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Only swaps the icon while the undo bar last recorded that undo has
                        // nothing to do.
                        if (!undoFaded) return;
                        int id = (Integer) p.args[0];
                        // The undo icon's id is looked up by name once, on first use, and kept. It
                        // stays at -1 until an app context is available.
                        if (undoIcon < 0) {
                            Context ctx = app();
                            if (ctx == null) return;
                            undoIcon = ctx.getResources().getIdentifier("gs_undo_rond100_vd_theme_24",
                                "drawable", ctx.getPackageName());
                        }
                        // An id of 0 means the name did not resolve, so nothing matches it.
                        if (id == 0 || id != undoIcon) return;
                        // The faded bitmap painter is built once and then reused for every
                        // request. Alpha 120 out of 255 makes it a little under half opaque.
                        if (fadedPainter == null) {
                            Bitmap bm = faded(app(), id, 120);
                            if (bm == null) return;
                            fadedPainter = bitmapPainter.newInstance(imageBitmap.newInstance(bm));
                        }
                        // Setting the result skips the editor's own painter lookup for this id.
                        p.setResult(fadedPainter);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Regular weight replacements for wght700 icons, 0 where there is none. */
    private static final Map<Integer, Integer> regularIcons = new HashMap<Integer, Integer>();

    /**
     * Swaps bold toolbar icons for their regular-weight version, but only while the Compose panels
     * are frosted.
     */
    @SuppressWarnings("unchecked") private static void boldIcons(ClassLoader cl) {
        try {
            Method painterRes = method(StudioNames.cls("painterRes", cl),
                StudioNames.m("painterRes.m"),
                int.class, StudioNames.cls("composer", cl), int.class);
            Xp.hookMethod(painterRes, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        int orig = (Integer) p.args[0];
                        Context ctx = app();
                        // Runs on every painter request, so the name lookup result is cached per
                        // original id below.
                        if (ctx == null || !ComposeFrost.frostedPanels(ctx)) return;
                        Integer wght400;
                        synchronized (regularIcons) {
                            wght400 = regularIcons.get(orig);
                        }
                        // A miss stores 0 as well, so a lookup that found no regular version is
                        // not tried again.
                        if (wght400 == null) {
                            wght400 = 0;
                            try {
                                // the same resource name without its wght700 part
                                String entry = ctx.getResources().getResourceEntryName(orig);
                                // An index above 0 is needed, so a name that begins with the
                                // marker is left alone. For example, "a_wght700b" becomes "a_b",
                                // which is then looked up as a drawable.
                                int at = entry.indexOf("wght700");
                                if (at > 0) wght400 = ctx.getResources().getIdentifier(
                                    entry.substring(0, at) + entry.substring(at + 7),
                                    "drawable", ctx.getPackageName());
                            } catch (Throwable ignored) {}
                            synchronized (regularIcons) {
                                regularIcons.put(orig, wght400);
                            }
                        }
                        // Rewriting the argument lets the original method load the regular
                        // drawable in place of the bold one.
                        if (wght400 != 0) p.args[0] = wght400;
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** The drawable drawn white at 24dp with the given alpha. */
    static Bitmap faded(Context ctx, int id, int alpha) {
        if (ctx == null) return null;
        Drawable d = ctx.getDrawable(id);
        if (d == null) return null;
        // The size is 24dp in pixels. For example, at a density of 2.75 that is round(66.0), which
        // is 66 px square.
        int px = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
        Bitmap bm = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        // Mutating first keeps the tint and alpha set below off the drawable's shared constant
        // state.
        d = d.mutate();
        d.setBounds(0, 0, px, px);
        d.setTint(0xFFFFFFFF);
        // Alpha ranges from 0 to 255, so 120 draws the icon at about 47 percent.
        d.setAlpha(alpha);
        d.draw(new Canvas(bm));
        return bm;
    }
    /**
     * Built on first use by the fadedIcons hook and reused for later requests.
     */
    private static Object fadedPainter;

    /** A proxy around the app's click: swallowed when nothing can be done, handled by the doodle
        layer when it has the step, else passed on to the original. */
    private static Object wrapClick(final Class<?> iface, final Object original,
            final boolean undo, final Object unit, final boolean alive) {
        // A null click stays null, so the composable receives no click lambda at all.
        if (original == null) return null;
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
            new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method m, Object[] a)
                        throws Throwable {
                    // Any interface call with no arguments counts as the click: a dead button
                    // returns Unit without running the original.
                    if (m.getDeclaringClass() != Object.class && m.getParameterTypes().length == 0) {
                        if (!alive) return unit;
                        // When the doodle layer performs the step, the editor's own undo or redo
                        // is skipped; otherwise control falls through to the original.
                        if (doodlesHere() && (undo ? DoodleOverlay.undo() : DoodleOverlay.redo()))
                            return unit;
                    }
                    // Equality and hash use the proxy's identity, so each wrapper counts as a new
                    // lambda.
                    if (m.getDeclaringClass() == Object.class) {
                        if (m.getName().equals("equals")) return proxy == a[0];
                        if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (m.getName().equals("toString")) return original.toString();
                    }
                    // Unwraps the reflection exception so the caller sees the original click's own
                    // exception.
                    try { return m.invoke(original, a); }
                    catch (InvocationTargetException e) { throw e.getCause(); }
                }
            });
    }

    /** True when the doodle layer belongs to the canvas that is currently attached. */
    static boolean doodlesHere() {
        try {
            // The doodle layer counts only while its last renderer is the one bridged to the
            // canvas view that is still attached; any failure counts as false.
            Object renderer = DoodleOverlay.lastRenderer.get();
            View v = canvasView.get();
            return renderer != null && v != null && v.isAttachedToWindow()
                && DoodleOverlay.Bridge.renderer(v) == renderer;
        } catch (Throwable t) { return false; }
    }

    /** Ors the doodle layer's undo, redo and modified flags into the editor's undo state. */
    private static Constructor<?> sHistoryMake;
    static void publishDoodleHistory(Object model) {
        try {
            // The field holding the history state is searched for once and then cached, even
            // across different model objects.
            Field cell = sHistoryState != null ? sHistoryState : historyField(model);
            sHistoryState = cell;
            Object current = cell == null ? null : cell.get(model);
            // Returns without change when the holder is not a state object, when the layer does
            // not belong to the attached canvas, and below when doodles add nothing.
            if (current == null || sStateSet == null
                    || !sStateGet.getDeclaringClass().isInstance(current) || !doodlesHere()) return;
            boolean doodleCanUndo = DoodleOverlay.canUndo(), doodleCanRedo = DoodleOverlay.canRedo();
            boolean modified = DoodleOverlay.hasShapes();
            if (!doodleCanUndo && !doodleCanRedo && !modified) return;
            Object old = sStateGet.invoke(current, (Object[]) null);
            // Writes a new undo state whose flags are the editor's own flags ORed with the doodle
            // flags. For example, an editor state of (false, false, false) with doodle undo
            // available and shapes present becomes (true, false, true).
            sStateSet.invoke(current, sHistoryMake.newInstance(
                sCanUndo.getBoolean(old) || doodleCanUndo,
                sCanRedo.getBoolean(old) || doodleCanRedo,
                sModified.getBoolean(old) || modified));
        } catch (Throwable ignored) {}
    }
    /**
     * Walks the model class and its superclasses, checking each non-static object field, and
     * returns the first one whose value is a state holder currently holding an undo state.
     */
    private static Field historyField(Object model) {
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive())
                try { f.setAccessible(true); Object current = f.get(model);
                    // Both tests are needed: a state holder whose value is not an undo state
                    // belongs to some other state.
                    if (current != null && sStateGet.getDeclaringClass().isInstance(current) && sHistoryMake.getDeclaringClass().isInstance(sStateGet.invoke(current, (Object[]) null))) return f;
                } catch (Throwable ignored) {}
        return null;
    }
    /** Makes the editor refresh its history, so the doodle flags are merged in again. */
    static void doodleHistoryChanged() {
        // Calling the refresh method fires the refresh hook, which merges the doodle flags into
        // the history again.
        try { Object model = sHistoryOwner.get(); if (model != null && sHistoryRefresh != null) sHistoryRefresh.invoke(model); }
        catch (Throwable ignored) {}
    }

    /** Flag fields of the editor's undo state, found by probing, and the state accessors. */
    private static Field sCanUndo, sCanRedo, sModified; private static Method sStateGet, sStateSet, sHistoryRefresh;
    /**
     * Written by the undo bar hook and read by the painter hook, hence volatile.
     */
    private static Field sHistoryState; private static volatile boolean undoFaded;
    /**
     * Starts empty, so doodleHistoryChanged does nothing until the editor has refreshed its
     * history at least once.
     */
    private static WeakReference<Object> sHistoryOwner = new WeakReference<Object>(null);
    /**
     * -1 means the undo icon's id has not been looked up yet.
     */
    private static int undoIcon = -1;

    /**
     * Reaches the current Application through the hidden ActivityThread.currentApplication and
     * returns null when that call fails.
     */
    static Context app() {
        try {
            return (Context) Xp.callStaticMethod(Class.forName("android.app.ActivityThread"),
                "currentApplication");
        } catch (Throwable e) { return null; }
    }

    /** A feature toggle, on while its secure setting is absent. */
    static boolean setting(Feature.Cached f, String key) {
        // With no context the toggle reads as on.
        Context ctx = app(); if (ctx == null) return true;
        try {
            // getInt without a default throws when the setting is absent, and that case reads as
            // on.
            Settings.Secure.getInt(ctx.getContentResolver(), key);
        } catch (Throwable t) { return true; }
        // Once the setting exists, the cached feature decides.
        return f.on(ctx);
    }

    static final int ICON_ID = 0x7F7FFD01;

    /** The doodles toggle, on by default. */
    static boolean doodlesOn() {
        // Caches the first answer computed once an app context exists. Until then it returns true
        // without caching, so a later call reads the setting.
        Boolean cached = sDoodles;
        if (cached != null) return cached;
        // Without a context the answer is true and is not cached, so the next call tries again.
        if (app() == null) return true;
        cached = setting(new Feature.Cached("zenleza_screenshot_doodles"),
            "zenleza_screenshot_doodles");
        sDoodles = cached;
        return cached;
    }
    private static Boolean sDoodles;

    /**
     * Declared methods only, so inherited methods are not found; the result is made accessible.
     */
    static Method method(Class<?> c, String name, Class<?>... params) throws Exception {
        Method m = c.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /** The first abstract instance method of an interface. */
    static Method sam(Class<?> iface) throws NoSuchMethodException {
        // The order of getMethods is not specified, so this relies on the interface having a
        // single abstract method.
        for (Method m : iface.getMethods()) {
            if (m.getDeclaringClass() == Object.class || m.isDefault()
                    || Modifier.isStatic(m.getModifiers())) continue;
            return m;
        }
        throw new NoSuchMethodException("no method in " + iface.getName());
    }

    /** The state holder's reader and writer, found by their signatures. */
    static Method getter(Class<?> state) throws NoSuchMethodException {
        // The reader is the first public method that takes no arguments and returns Object,
        // skipping those declared by Object.
        for (Method m : state.getMethods())
            if (m.getParameterTypes().length == 0 && m.getReturnType() == Object.class
                    && m.getDeclaringClass() != Object.class) return m;
        throw new NoSuchMethodException("state getter in " + state.getName());
    }

    /**
     * The writer is the first public method that takes one Object and returns void.
     */
    static Method setter(Class<?> state) throws NoSuchMethodException {
        for (Method m : state.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 1 && p[0] == Object.class && m.getReturnType() == void.class)
                return m;
        }
        throw new NoSuchMethodException("state setter in " + state.getName());
    }

    /** The kotlin.Unit instance. */
    static Object unit(ClassLoader cl) throws Exception {
        // Kotlin's Unit is a singleton held in a static field of its own type.
        Class<?> unit = StudioNames.cls("unit", cl);
        for (Field f : unit.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == unit) {
                f.setAccessible(true);
                return f.get(null);
            }
        throw new NoSuchFieldException("kotlin.Unit instance");
    }

    /** The only instance field of this type, throws when there is none or more than one. */
    static Field fieldOfType(Class<?> c, Class<?> type) throws NoSuchFieldException {
        // Requires exactly one field of the type, so a second match throws instead of returning a
        // field that may be the wrong one.
        Field found = null;
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != type) continue;
            if (found != null) throw new NoSuchFieldException("more than one " + type.getName()
                + " in " + c.getName());
            found = f;
        }
        if (found == null) throw new NoSuchFieldException(type.getName() + " in " + c.getName());
        found.setAccessible(true);
        return found;
    }

    /** Finds a flag's field by constructing an undo state with only that flag set. */
    private static Field probeFlag(Class<?> undoState, boolean u, boolean r, boolean mod)
            throws Exception {
        // The undo state constructor must already be stored in sHistoryMake.
        Object probe = sHistoryMake.newInstance(u, r, mod);
        for (Field f : undoState.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != boolean.class) continue;
            f.setAccessible(true);
            // Returns the first boolean field that reads true on this probe, which is the field
            // for the one flag that was set.
            if (f.getBoolean(probe)) return f;
        }
        throw new NoSuchFieldException("undo flag in " + undoState.getName());
    }

    /** Enum constants keyed by name. */
    static Map<String, Object> enumByName(Class<?> enumClass) throws Exception {
        // Reads the constants from their static fields, keyed by each constant's string value.
        Map<String, Object> out = new HashMap<String, Object>();
        for (Field f : enumClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != enumClass) continue;
            f.setAccessible(true);
            Object c = f.get(null);
            if (c != null) out.put(String.valueOf(c), c);
        }
        return out;
    }

    /** Edge fields (left, top, right, bottom) of the crop rect type and the crop state accessors. */
    private static volatile Field[] sLtrb;
    /**
     * Written once installCropHandles has found the rect edges; read by the crop helpers from
     * other threads, hence volatile.
     */
    private static volatile Method sRectGet, sRectSet;
    private static volatile Constructor<?> sRectMake;
    // crop rect states and handle states passed to the crop constructor, newest last
    private static final java.util.List<WeakReference<Object>> sRectStates = new java.util.ArrayList<WeakReference<Object>>();
    private static final java.util.List<WeakReference<Object>> sHandleStates = new java.util.ArrayList<WeakReference<Object>>();
    /**
     * The crop constructor's rect argument, which holds the bounds that crop coordinates are
     * measured in.
     */
    private static volatile Object sCropBounds;
    /**
     * The free crop toggle, which is on while its secure setting is absent.
     */
    private static final Feature.Cached sFreeCrop = new Feature.Cached("zenleza_screenshot_free_crop");

    /**
     * Hooks the crop constructor so that each new crop session records its rect state, handle
     * state and bounds. With free crop on, it also sets the constructor's float argument to 1.0.
     */
    static void installFreeCrop(ClassLoader cl) {
        try {
            Class<?> crop = StudioNames.cls("crop", cl);
            Class<?> rect = StudioNames.cls("rect", cl);
            Class<?> state = StudioNames.cls("state", cl);
            Class<?> fn1 = StudioNames.cls("fn1", cl);
            // The constructor takes the rect state, the handle state, the bounds rect, a float and
            // a one-argument lambda.
            Constructor<?> c = crop.getDeclaredConstructor(state, state, rect, float.class, fn1);
            Xp.hookMethod(c, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    // a rect state not seen before starts a new crop session
                    boolean fresh = p.args[0] != null
                        && !holds(sRectStates, p.args[0]);
                    // The freshness check must come before this call, because once the state is
                    // remembered it counts as seen.
                    remember(sRectStates, p.args[0]);
                    remember(sHandleStates, p.args[1]);
                    // The bounds are kept even when free crop is off, since cropFrame and
                    // cropBounds read them.
                    sCropBounds = p.args[2];
                    if (fresh) CropRemember.newState(p.args[0]);
                    if (!setting(sFreeCrop, "zenleza_screenshot_free_crop")) return;
                    // The float argument is replaced with 1.0 only while the free crop setting is
                    // on.
                    p.args[3] = 1.0f;
                }
            });
            // Throws when the rect edges cannot be found, which leaves the sLtrb statics unset.
            installCropHandles(cl, rect, state);
        } catch (Throwable ignored) {}
    }


    /** The current crop rect, mapped from crop bounds space into dest. */
    static RectF cropFrame(RectF dest) {
        // Reads the statics into locals once, so a concurrent write cannot change them partway
        // through.
        try {
            Field[] lt = sLtrb; Method get = sRectGet; Object bounds = sCropBounds;
            // A missing lookup or an empty destination returns null, and so does a zero-size
            // bounds rect below, which would otherwise divide by zero.
            if (lt == null || get == null || bounds == null || dest == null || dest.isEmpty()) return null;
            Object src = null;
            synchronized (sRectStates) {
                // Walks from the newest entry backwards and stops at the first state that is still
                // alive.
                for (int i = sRectStates.size()-1; i >= 0 && src == null; i--) src = sRectStates.get(i).get();
            }
            if (src == null) return null;
            Object v = get.invoke(src, (Object[]) null);
            // The state's value must be the same rect class as the bounds, or the edge fields
            // would not apply to it.
            if (v == null || v.getClass() != bounds.getClass()) return null;
            float bx0 = lt[0].getFloat(bounds), by0 = lt[1].getFloat(bounds);
            float bx1 = lt[2].getFloat(bounds), by1 = lt[3].getFloat(bounds);
            if (bx1 - bx0 <= 0 || by1 - by0 <= 0) return null;
            // Scales each axis from bounds space to dest. For example, bounds of 0 to 100 by 0 to
            // 200 and a dest of 0 to 500 by 0 to 1000 give sx = sy = 5, so a crop left of 10 maps
            // to 50.
            float sx = dest.width() / (bx1 - bx0), sy = dest.height() / (by1 - by0);
            return new RectF(
                dest.left + (lt[0].getFloat(v) - bx0) * sx, dest.top + (lt[1].getFloat(v) - by0) * sy,
                dest.left + (lt[2].getFloat(v) - bx0) * sx, dest.top + (lt[3].getFloat(v) - by0) * sy);
        } catch (Throwable ignored) { return null; }
    }

    /** Whether the object is a crop rect state seen by the crop constructor. */
    static boolean isCropState(Object source) { return holds(sRectStates, source); }

    /** The rect held by a crop state. */
    static RectF cropRect(Object source) {
        // Returns null when the edge fields are not known yet, when the source is null, or when
        // its value is not a rect.
        try {
            Field[] lt = sLtrb; Method get = sRectGet;
            if (lt != null && get != null && source != null) return ltrb(get.invoke(source, (Object[]) null));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Replaces the state's value with a new rect built from the given edges. It does nothing until
     * the rect accessors are known.
     */
    static void setCropBox(Object source, RectF value) {
        try {
            Method set = sRectSet; Constructor<?> make = sRectMake;
            // A new rect object is written rather than the old one changed, so the state holder
            // sees a new value.
            if (set != null && make != null && source != null && value != null)
                set.invoke(source, make.newInstance(value.left, value.top, value.right, value.bottom));
        } catch (Throwable ignored) {}
    }

    /** Moves one crop corner (handles 4 to 7) to x, y, clamped to the crop bounds and keeping at
        least minWidth between opposite edges. */
    static void setCropCorner(int handle, float x, float y, float minWidth) {
        // Handles 4 to 7 are the corner indices used in installCropHandles: top left, top right,
        // bottom left and bottom right.
        try {
            Field[] lt = sLtrb; Method get = sRectGet, set = sRectSet; Constructor<?> make = sRectMake;
            // Edge handles 0 to 3 and INSIDE (8) are ignored here.
            if (lt == null || get == null || set == null || make == null || handle < 4 || handle > 7) return;
            Object source = null;
            synchronized (sRectStates) {
                for (int i = sRectStates.size() - 1; i >= 0 && source == null; i--) source = sRectStates.get(i).get();
            }
            if (source == null) return;
            RectF old = ltrb(get.invoke(source, (Object[]) null));
            RectF bound = cropBounds();
            if (old == null) return;
            // The point is clamped into the crop bounds first. Without bounds it is used as given.
            if (bound != null && !bound.isEmpty()) {
                x = Math.max(bound.left, Math.min(bound.right, x));
                y = Math.max(bound.top, Math.min(bound.bottom, y));
            }
            // Handles 4 and 6 move the left edge and handles 4 and 5 move the top edge. For
            // example, handle 5 moves the right and top edges.
            boolean left = handle == 4 || handle == 6, top = handle == 4 || handle == 5;
            // The moved edge keeps at least minWidth from the opposite edge. For example, with
            // left = 20, minWidth = 10 and x = 25, right becomes max(25, 30) = 30.
            if (left) old.left = Math.min(x, old.right - minWidth); else old.right = Math.max(x, old.left + minWidth);
            if (top) old.top = Math.min(y, old.bottom - minWidth); else old.bottom = Math.max(y, old.top + minWidth);
            // minWidth applies to both axes, so the height keeps the same minimum as the width.
            set.invoke(source, make.newInstance(old.left, old.top, old.right, old.bottom));
        } catch (Throwable ignored) {}
    }

    /** The rect of the newest live crop state. */
    static RectF currentCropRect() {
        // The newest state that is still alive is used, the same one cropFrame reads.
        Object source = null;
        synchronized (sRectStates) {
            for (int i = sRectStates.size() - 1; i >= 0 && source == null; i--) source = sRectStates.get(i).get();
        }
        return cropRect(source);
    }

    /**
     * The bounds recorded by the crop constructor, in crop coordinates, or null before they are
     * known.
     */
    static RectF cropBounds() {
        try { return ltrb(sCropBounds); } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns null unless the holder is an instance of the class that declares the edge fields.
     */
    private static RectF ltrb(Object holder) throws Exception {
        Field[] lt = sLtrb;
        // The instance check keeps a non-rect value from reaching the float reads.
        if (holder == null || lt == null || !lt[0].getDeclaringClass().isInstance(holder)) return null;
        return new RectF(lt[0].getFloat(holder), lt[1].getFloat(holder),
            lt[2].getFloat(holder), lt[3].getFloat(holder));
    }

    /**
     * Null values are never stored, and the list is not checked for duplicates.
     */
    private static void remember(java.util.List<WeakReference<Object>> refs, Object value) {
        if (value == null) return;
        synchronized (refs) {
            // Walks from the newest end, removing dead entries and removing entries while more
            // than eight remain. For example, nine live entries lose the last one before the
            // append, so the list holds at most nine.
            for (int i = refs.size() - 1; i >= 0; i--) {
                if (refs.get(i).get() == null || refs.size() > 8) refs.remove(i);
            }
            // Weak references let the editor's states be collected after a crop session ends.
            refs.add(new WeakReference<Object>(value));
        }
    }
    /**
     * Matches by identity, not equals, against the entries that are still alive.
     */
    private static boolean holds(java.util.List<WeakReference<Object>> refs, Object value) {
        if (value == null) return false;
        synchronized (refs) {
            for (WeakReference<Object> r : refs) if (r.get() == value) return true;
        }
        return false;
    }
    /** A handle index forced from outside (-1 for none); sCropDragging is set once one was used. */
    static volatile int sForcedPick = -1;
    /**
     * Set by the crop gesture hook once it has used a forced pick.
     */
    static volatile boolean sCropDragging;
    /**
     * Finds the edge fields of the crop rect, then hooks the crop gesture lambda so the handle it
     * picks comes from a slop-based hit test, or from sForcedPick when one is set.
     */
    static void installCropHandles(ClassLoader cl, Class<?> rect, Class<?> state)
            throws Exception {
        Class<?> holder = StudioNames.cls("cropLambda", cl);
        // The lambda's captured object fields; the gesture hook looks among them for the crop
        // states.
        final java.util.List<Field> slots = new java.util.ArrayList<Field>();
        for (Field f : holder.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            slots.add(f);
        }
        // The same state reader and writer that the crop helpers use.
        final Method get = getter(state), set = setter(state);
        final Field[] ltrb = new Field[4];
        // edge fields found by building a rect of 1, 2, 3, 4 and reading the values back
        Constructor<?> mk = rect.getDeclaredConstructor(float.class, float.class, float.class, float.class);
        mk.setAccessible(true);
        // Each float field is matched by the value it holds, so the field order and names do not
        // matter.
        Object probe = mk.newInstance(1f, 2f, 3f, 4f);
        for (Field f : rect.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != float.class) continue;
            f.setAccessible(true);
            int v = Math.round(f.getFloat(probe));
            // Rounding allows for float error, and values outside 1 to 4 are ignored.
            if (v >= 1 && v <= 4) ltrb[v-1] = f;
        }
        // All four edges must be found; otherwise nothing below is stored or hooked.
        for (int i = 0; i < 4; i++) if (ltrb[i] == null)
            throw new NoSuchFieldException("crop rect edges in " + rect.getName());
        // Stored before the enum check below, so the crop frame helpers work even when handle
        // picking is not hooked.
        sLtrb = ltrb; sRectGet = get; sRectSet = set; sRectMake = mk;
        // The edge enum constants are keyed by their string value and then read by the names
        // listed below.
        final Map<String, Object> edges = enumByName(StudioNames.cls("edges", cl));
        final Object[] e = new Object[9]; // L T R B TL TR BL BR INSIDE
        String[] names = {"LEFT","TOP","RIGHT","BOTTOM","TOP_LEFT","TOP_RIGHT","BOTTOM_LEFT",
            "BOTTOM_RIGHT","INSIDE"};
        // The array index is the pick value that CropHit returns, and indices 4 to 7 are the
        // corners that setCropCorner handles.
        for (int i = 0; i < 9; i++) {
            e[i] = edges.get(names[i]);
            // The return also skips the gesture hook, so the editor's own handle picking stays in
            // place.
            if (e[i] == null) return; // handle picking is left alone
        }
        // Returned as the lambda's result once the pick has been made here.
        final Object kotlinUnit = unit(cl);
        // the crop gesture lambda's single Object method
        Method c = holder.getDeclaredMethod(sam(StudioNames.cls("fn1", cl)).getName(), Object.class);
        c.setAccessible(true);
        // the event's packed position field, cached per event class
        final Map<Class<?>, Field> positionFields = new HashMap<Class<?>, Field>();
        // Runs before the crop gesture lambda. Setting a result skips the editor's own handle
        // picking.
        Xp.hookMethod(c, new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param p) {
                try {
                    Object event = p.args[0];
                    if (event == null) return;
                    // the crop rect state and the handle state captured by the lambda
                    Object handles = null, src = null;
                    // Sorts the captured fields by identity against the states remembered by the
                    // crop constructor.
                    for (Field f : slots) {
                        Object v = f.get(p.thisObject);
                        if (holds(sRectStates, v)) src = v;
                        else if (holds(sHandleStates, v)) handles = v;
                    }
                    // Lambdas that do not belong to a remembered crop session, and any lambda
                    // while free crop is off, run unchanged.
                    if (src == null || handles == null
                            || !setting(sFreeCrop, "zenleza_screenshot_free_crop")) return;
                    // Requires the event class to have exactly one long field, which is found once
                    // per class and cached.
                    Field positionField = positionFields.get(event.getClass());
                    if (positionField == null) { positionField = fieldOfType(event.getClass(), long.class);
                        positionFields.put(event.getClass(), positionField); }
                    Object r = get.invoke(src, (Object[]) null);
                    if (!rect.isInstance(r)) return;
                    // The high 32 bits hold the float bits of x and the low 32 bits hold y, in the
                    // same coordinate space as the rect read above.
                    long packed = positionField.getLong(event);
                    float px = Float.intBitsToFloat((int) (packed >> 32));
                    float py = Float.intBitsToFloat((int) packed);
                    // 24dp touch slop
                    float slop = 24f * Resources.getSystem().getDisplayMetrics().density;
                    // Returns an index into e, or a negative value when no handle is hit.
                    int pick = CropHit.pick(
                        ltrb[0].getFloat(r), ltrb[1].getFloat(r),
                        ltrb[2].getFloat(r), ltrb[3].getFloat(r), px, py, slop);
                    int forced = sForcedPick;
                    // A forced pick replaces the hit test result.
                    if (forced >= 0) { sCropDragging = true; pick = forced; }
                    // A negative pick writes null, which clears the selected handle.
                    set.invoke(handles, pick >= 0 ? e[pick] : null);
                    // Returning Unit means the editor's own lambda body does not run.
                    p.setResult(kotlinUnit);
                } catch (Throwable ignored) {}
            }
        });
    }

    // ---- Doodles ----
    /** A quick tap on the toolbar row away from the doodles button and outside the doodle panel
        leaves doodles. */
    static long lastDownAt;
    /**
     * Raw screen coordinates and time of the last touch down in any activity; -1 until the first
     * down.
     */
    static float lastDownRawX = -1, lastDownRawY = -1;
    /**
     * Where the doodles button was last tapped, copied from the touch down when the click fires;
     * -1 until then.
     */
    static float doodlesButtonX = -1, doodlesButtonY = -1;

    /**
     * Called on each touch up. For a quick tap on the doodles button's row, away from the button
     * and off the doodle panel, it posts leaving doodles.
     */
    static void toolbarTap(MotionEvent ev) {
        try {
            // Does nothing until the doodles button has been tapped once, and does nothing while
            // doodles are closed.
            if (doodlesButtonY < 0 || !DoodleOverlay.active()) return;
            Context ctx = app(); if (ctx == null) return;
            float density = ctx.getResources().getDisplayMetrics().density, rx = ev.getRawX(), ry = ev.getRawY();
            // A tap moves at most 12dp from its down and lasts at most 600 ms; a longer or farther
            // touch counts as a drag or a long press.
            if (Math.hypot(rx - lastDownRawX, ry - lastDownRawY) > 12 * density || ev.getEventTime() - lastDownAt > 600) return;
            // The tap must be within 30dp of the button vertically, at least 28dp from it
            // horizontally, and not on the doodle panel.
            if (Math.abs(ry - doodlesButtonY) > 30 * density || Math.abs(rx - doodlesButtonX) < 28 * density
                    || DoodleOverlay.onPanel(rx, ry)) return;
            // Posted to the main looper, and doodles are checked again there, since they may have
            // closed meanwhile.
            main.post(new Runnable() { @Override public void run() { if (DoodleOverlay.active()) DoodleOverlay.leave(false); } });
        } catch (Throwable ignored) {}
    }

    /** Editor types, composables and state resolved by installDoodles. */
    static Class<?> fn0Type, stateType;
    /**
     * The editor's pen and tool button composables, and the optional spacer and width modifier
     * used before the added button.
     */
    static Method penButton, toolButton, spacer, width;
    static Object emptyModifier;
    static Method readState, writeState;
    static Object selectedState;
    static String uiClass;
    static Class<?> painterClass;
    // results of toolbarCaller, with OTHER
    static final int ROW = 0, RESTART = 1;
    /**
     * 0 means not looked up yet. A lookup that finds nothing leaves it at 0, so the next call
     * tries again.
     */
    private static int sNormalPen;
    /** The normal pen's drawable id, -1 when it cannot be found. */
    static int normalPen() {
        // Once the lookup has succeeded, the stored id is returned directly.
        int id = sNormalPen;
        if (id == 0) {
            Context ctx = app();
            sNormalPen = ctx != null ? ctx.getResources().getIdentifier(
                "brush_normal_bristles", "drawable", PACKAGE) : 0;
            // A missing drawable gives -1, which no painter id matches.
            id = sNormalPen != 0 ? sNormalPen : -1;
        }
        return id;
    }

    /** The empty Modifier, the first static of its own type. */
    static Object emptyModifier(Class<?> modifier) throws Exception {
        // Returns the first static field whose value is an instance of the modifier class.
        for (Field f : modifier.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (modifier.isInstance(v)) return v;
        }
        throw new NoSuchFieldException("empty Modifier in " + modifier.getName());
    }

    /** The structural equality policy, else the first policy static found. */
    static Object structuralPolicy(Class<?> policy) throws Exception {
        // Falls back to the first non-null static of the policy type when no constant names itself
        // as structural.
        Object first = null;
        for (Field f : policy.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != policy) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (v == null) continue;
            // The match uses the constant's string form.
            if (String.valueOf(v).contains("Structural")) return v;
            if (first == null) first = v;
        }
        if (first != null) return first;
        throw new NoSuchFieldException("equality policy in " + policy.getName());
    }
    /** Who composes the pen button: ROW for the bottom toolbar lambda, RESTART for the pen restart
        lambda, OTHER when unknown. An unnamed caller counts as RESTART when it holds two or more
        painters, else as ROW. */
    static int toolbarCaller() {
        // The two lambda class names come from StudioNames and are compared to exact class names
        // on the call stack.
        String toolbar = StudioNames.get("toolbarLambda"), restart = StudioNames.get("penRestart");
        // Reads the stack of the current thread, so this must be called from inside the pen button
        // composable.
        StackTraceElement[] st = new Throwable().getStackTrace();
        String loose = null;
        // Searches at most 240 frames, returning at the first frame that is one of the two named
        // lambdas.
        for (int i = 0; i < st.length && i < 240; i++) {
            String cls = st[i].getClassName();
            if (cls.equals(toolbar)) return ROW;
            if (cls.equals(restart)) return RESTART;
            // Notes the first class without a package that is not the ui class and does not start
            // with "$" or "LSP".
            if (loose == null && cls.indexOf('.') < 0 && !cls.equals(uiClass) && !cls.startsWith("$")
                    && !cls.startsWith("LSP")) loose = cls;
        }
        if (loose != null && painterClass != null) {
            try {
                int painters = 0;
                // Loads the class without initializing it and counts its painter fields.
                for (Field f : Class.forName(loose, false, loader).getDeclaredFields())
                    if (f.getType() == painterClass) painters++;
                // A load failure gives OTHER, not ROW.
                if (painters >= 2) return RESTART;
            } catch (Throwable ignored) { return OTHER; }
            return ROW;
        }
        return OTHER;
    }

    /** Records a native tool's selected flag; a tool turned on again while doodles are open
        closes them. */
    static void track(String key, boolean on) {
        // Returns the previous value, so a tool seen for the first time gives null.
        Boolean was = nativeSelected.put(key, on);
        if (!on) return;
        // Only a change from off to on counts, and only more than 700 ms after doodles were
        // opened, so the tool state recomposed while opening does not close them at once.
        if (Boolean.FALSE.equals(was)) {
            toolOnAt = SystemClock.uptimeMillis();
            if (DoodleOverlay.active() && toolOnAt - openedAt > 700)
                main.post(new Runnable() { @Override public void run() { DoodleOverlay.leave(false); } });
        } else if (was == null) {
            // A tool first seen already on records the time but does not close doodles.
            toolOnAt = SystemClock.uptimeMillis();
        }
    }
    /**
     * The editor's class loader, stored by install and used by toolbarCaller, the click proxy and
     * unit lookups.
     */
    static ClassLoader loader;
    /**
     * The last selected flag composed for each native tool. Pens are keyed "stroke" plus the
     * painter id, and tools "tool" plus the icon id.
     */
    static final Map<String, Boolean> nativeSelected = new HashMap<String, Boolean>();
    /**
     * When a native tool last turned on, and when doodles were last opened from closeNativeTool.
     */
    static long toolOnAt, openedAt;
    /**
     * The latest canvas view constructed, held weakly; it may already be detached.
     */
    static WeakReference<View> canvasView = new WeakReference<View>(null);
    /**
     * Posts work onto the main looper, where the doodle overlay is opened and closed.
     */
    static final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    /**
     * Resolves the toolbar composables, adds the doodles button after the normal pen, tracks
     * native tool selection, captures the Done click and hooks rendering. A failed lookup abandons
     * all of it.
     */
    static void installDoodles(ClassLoader cl) {
        try {
            Class<?> ui = StudioNames.cls("ui", cl);
            Class<?> composer = StudioNames.cls("composer", cl);
            Class<?> modifierClass = StudioNames.cls("modifier", cl);
            Class<?> mPainter = StudioNames.cls("painter", cl);
            // Kept so toolbarCaller can skip the ui class's own frames.
            uiClass = ui.getName();
            painterClass = mPainter;
            fn0Type = StudioNames.cls("fn0", cl);
            stateType = StudioNames.cls("state", cl);
            // The pen button takes a modifier, two painters, a long, a selected flag, a click, a
            // composer and an int.
            penButton = method(ui, StudioNames.m("ui.pen"),
                modifierClass, mPainter, mPainter, long.class, boolean.class, fn0Type,
                composer, int.class);
            // The tool button takes an icon id, a click, a selected flag, a modifier, a composer
            // and an int.
            toolButton = method(ui, StudioNames.m("ui.tool"),
                int.class, fn0Type, boolean.class, modifierClass, composer, int.class);
            // the spacer before our tool is optional, both resolve or neither is used
            try {
                spacer = method(StudioNames.cls("spacer", cl),
                    StudioNames.m("spacer.m"), modifierClass, composer);
                width = method(StudioNames.cls("width", cl),
                    StudioNames.m("width.m"), modifierClass, float.class);
            } catch (Throwable ignored) { spacer = null; width = null; }
            // The modifier passed to the added button and spacer, so neither adds any layout of
            // its own.
            emptyModifier = emptyModifier(modifierClass);
            readState = getter(stateType);
            writeState = setter(stateType);
            // Builds the Compose state that holds whether the doodles button shows as selected.
            Constructor<?> mutable = StudioNames.cls("mutable", cl)
                .getDeclaredConstructor(Object.class, StudioNames.cls("policy", cl));
            mutable.setAccessible(true);
            // Starts unselected; setSelected writes it later.
            selectedState = mutable
                .newInstance(Boolean.FALSE, structuralPolicy(StudioNames.cls("policy.impl", cl)));

            // The label argument is compared against the Done accessibility string, which tells
            // the Done button apart from the others.
            Method done = method(ui, StudioNames.m("ui.done"),
                String.class, boolean.class, fn0Type,
                int.class, composer, int.class, int.class);
            // painterRes serves our tool icon and remembers which id each painter came from
            Method painterRes = method(StudioNames.cls("painterRes", cl),
                StudioNames.m("painterRes.m"),
                int.class, composer, int.class);
            Class<?> bitmap = StudioNames.cls("imageBitmap", cl);
            Constructor<?> bitmapPainter = StudioNames.cls("bitmapPainter", cl)
                .getDeclaredConstructor(bitmap);
            Constructor<?> imageBitmap = bitmap.getDeclaredConstructor(Bitmap.class);
            bitmapPainter.setAccessible(true);
            imageBitmap.setAccessible(true);
            Xp.hookMethod(painterRes, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    // Only the doodle tool id is served here; every other id goes on to the later
                    // steps.
                    if ((Integer) p.args[0] != ICON_ID) return;
                    try {
                        // The tool icon painter is built once, from DoodleOverlay's bitmap, and
                        // then reused.
                        if (painter == null) painter = bitmapPainter.newInstance(imageBitmap.newInstance(
                            DoodleOverlay.toolIcon(app())));
                        p.setResult(painter);
                    } catch (Throwable ignored) {}
                }
                // Records the id behind each painter the editor builds, so the pen button hook can
                // tell which pen it is drawing.
                @Override protected void afterHookedMethod(Xp.Param p) {
                    Object out = p.getResult();
                    if (out == null || out == painter) return;
                    // A weak map lets painters be collected once the editor drops them.
                    synchronized (painterIds) { painterIds.put(out, (Integer) p.args[0]); }
                }
            });
            // Runs after each pen button has been composed, inside the same composition, so the
            // extra button is laid out right after it.
            Xp.hookMethod(penButton, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    Integer art;
                    // The first painter argument identifies the pen; its id is null if it did not
                    // come through painterRes.
                    synchronized (painterIds) { art = painterIds.get(p.args[1]); }
                    // Must be called here, inside the pen composable, because it reads the current
                    // call stack.
                    int caller = toolbarCaller();
                    // pen states only count when the caller is known
                    if (caller != OTHER) track("stroke" + art, Boolean.TRUE.equals(p.args[4]));
                    // Only the bottom toolbar row gets the added button, never the pen restart
                    // lambda.
                    boolean ours = caller == ROW;
                    // our tool goes after the normal pen in the bottom toolbar
                    if (art == null || art != normalPen() || !doodlesOn() || !ours) return;
                    try {
                        Object modifier = p.args[6];
                        boolean on = Boolean.TRUE.equals(readState.invoke(selectedState, (Object[]) null));
                        // A 4dp-wide spacer is added only when both the spacer and the width
                        // lookup resolved.
                        if (spacer != null && width != null)
                            spacer.invoke(null, width.invoke(null, emptyModifier, 4f), modifier);
                        // Composes the doodle tool with the shared click proxy and the stored
                        // selected state, using the composer argument and 0 for the final int.
                        toolButton.invoke(null, ICON_ID, click(), on, emptyModifier, modifier, 0);
                    } catch (Throwable ignored) {}
                }
            });

            // Records the selected flag of the editor's other tools, keyed by icon id; the added
            // doodle button is skipped.
            Xp.hookMethod(toolButton, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    int icon = (Integer) p.args[0];
                    if (icon == ICON_ID) return;
                    track("tool" + icon, Boolean.TRUE.equals(p.args[2]));
                }
            });

            // only the Done button, recognized by its accessibility label
            Xp.hookMethod(done, new Xp.Callback() {
                // The label's string id is looked up on each call, and an id of 0 means the label
                // was not found.
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        Context ctx = app(); int lbl = ctx == null ? 0
                            : ctx.getResources().getIdentifier("edit_menu_icon_done_accessibility",
                            "string", PACKAGE);
                        // Only the Done button's click is wrapped. It is wrapped here, before the
                        // original runs, so the editor keeps the wrapper.
                        if (lbl != 0 && ctx.getString(lbl).equals(p.args[0])) p.args[2] = wrapDone(p.args[2]);
                    } catch (Throwable ignored) {}
                }
                // Runs after the composable, when the click argument is already the wrapper set
                // above.
                @Override protected void afterHookedMethod(Xp.Param p) {
                    try {
                        Context ctx = app(); int lbl = ctx == null ? 0
                            : ctx.getResources().getIdentifier("edit_menu_icon_done_accessibility",
                            "string", PACKAGE);
                        if (lbl != 0 && ctx.getString(lbl).equals(p.args[0])) {
                            // The stored click is the wrapper, so pressing it from closeNativeTool
                            // still passes through the text tool and crop steps.
                            doneClick = p.args[2];
                            doneSeen = SystemClock.uptimeMillis();
                        }
                    } catch (Throwable ignored) {}
                }
            });
            // Throws when its lookups fail, and then the touch hook below is never added.
            installRendering(cl);
            // remembers the last touch down for toolbarTap
            Xp.hookMethod(Activity.class.getDeclaredMethod("dispatchTouchEvent",
                MotionEvent.class), new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    // This second touch hook runs for every activity.
                    MotionEvent ev = (MotionEvent) p.args[0];
                    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        lastDownRawX = ev.getRawX(); lastDownRawY = ev.getRawY();
                        lastDownAt = ev.getEventTime();
                    } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        toolbarTap(ev);
                    }
                }
            });
        } catch (Throwable ignored) {}
    }
    /**
     * The doodle tool painter, built on the first request for its icon id.
     */
    static Object painter;
    static final java.util.Map<Object, Integer> painterIds = new java.util.WeakHashMap<Object, Integer>();
    /**
     * The single click proxy, built on first use and shared by every composed doodle button.
     */
    static Object clickProxy;
    /**
     * The latest Done click seen, cleared whenever closeNativeTool runs.
     */
    static Object doneClick;

    /**
     * Any interface call other than equals, hashCode and toString counts as a tap on the doodles
     * button.
     */
    static Object click() {
        Object p = clickProxy;
        // The proxy is reused, so the button receives the same click object on every
        // recomposition.
        if (p != null) return p;
        return (clickProxy = Proxy.newProxyInstance(loader, new Class<?>[]{fn0Type},
            new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                    String n = m.getName();
                    if ("equals".equals(n)) return proxy == a[0];
                    if ("hashCode".equals(n)) return System.identityHashCode(proxy);
                    if ("toString".equals(n)) return "ZenleZaDoodlesClick";
                    // The last touch down is taken as the button's position, for toolbarTap to
                    // compare against.
                    doodlesButtonX = lastDownRawX; doodlesButtonY = lastDownRawY;
                    // closes the studio toolbar, doodles toggle on the next main loop pass
                    StudioToolbar.close();
                    // The toggle is posted so it runs after the studio toolbar has closed.
                    main.post(new Runnable() {
                        @Override public void run() { DoodleOverlay.toggle(); }
                    });
                    // Returns Kotlin Unit as the lambda's result.
                    return unit(loader);
                }
            }));
    }

    /** When the Done click was last captured. */
    static long doneSeen;
    /**
     * True when any tracked native tool was last composed as selected.
     */
    static boolean anyNativeToolOn() {
        for (Boolean b : nativeSelected.values()) if (Boolean.TRUE.equals(b)) return true;
        return false;
    }

    /**
     * Writes the doodles button's selected state, which recomposes the button.
     */
    @SuppressWarnings("unchecked") static void setSelected(boolean tool) {
        try { writeState.invoke(selectedState, tool); } catch (Throwable ignored) {}
    }

    /** Presses the captured Done click while a native tool is open. */
    static void closeNativeTool() {
        // Called when doodles open. It presses Done only when a native tool page looks open, so
        // the open tool is closed first.
        Object click = doneClick;
        // Marks the opening time that track and the canvas hook measure their delays from.
        openedAt = SystemClock.uptimeMillis();
        String page = TopBarKeep.currentPage();
        // With the page known, any page other than crop, ready or initial counts as a tool page.
        boolean toolPage = page != null && !"CROP_TOOL".equals(page) && !"READY".equals(page)
            && !"INITIAL".equals(page);
        // Without a page name it falls back to a tool being on and a Done click captured no
        // earlier than that tool turned on.
        if (click != null && (page != null ? toolPage : anyNativeToolOn() && doneSeen >= toolOnAt)) {
            doneClick = null;
            // Every tool is marked off first, so the recomposition that follows does not count as
            // a tool turning on.
            for (Map.Entry<String, Boolean> entry : nativeSelected.entrySet()) entry.setValue(Boolean.FALSE);
            // Calls the click lambda's single method, which goes through the Done wrapper.
            try { sam(fn0Type).invoke(click, (Object[]) null); } catch (Throwable ignored) {}
            return;
        }
        // Cleared on both paths, so a stale click is never pressed later.
        doneClick = null;
    }

    /**
     * Hooks the renderer's picture method to draw the doodles over the picture it records, and
     * hooks the canvas view constructors to follow the canvas onto new views.
     */
    static void installRendering(ClassLoader cl) throws Exception {
        Class<?> renderer = StudioNames.cls("renderer", cl);
        Class<?> config = StudioNames.cls("config", cl);
        Class<?> view = StudioNames.cls("view", cl);
        // the renderer's canvas area and its matrix
        Class<?> area = StudioNames.cls("area", cl);
        // The renderer must have exactly one field of the canvas area type.
        rendererCanvas = fieldOfType(renderer, area);
        // The area's matrix maps canvas coordinates to the picture, and the doodles are drawn
        // through it.
        canvasMatrix = method(area, StudioNames.m("area.matrix"));
        Xp.hookMethod(method(renderer, StudioNames.m("renderer.picture"),
                config),
            new Xp.Callback() {
                // PenOnTop brackets each picture call, with begin before it and end after it.
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try { PenOnTop.begin(p.thisObject); } catch (Throwable ignored) {}
                }
                @Override protected void afterHookedMethod(Xp.Param p) {
                    // When end reports the editor's own pen is in use, the doodles are not drawn
                    // here.
                    boolean usesNativePen = false;
                    try { usesNativePen = PenOnTop.end(p.thisObject); } catch (Throwable ignored) {}
                    // CropLook sees the plain picture even when no doodles are added.
                    if (p.getResult() instanceof Picture) CropLook.picture((Picture) p.getResult());
                    // Skips drawing unless the result is a Picture and this renderer has shapes.
                    if (usesNativePen || !(p.getResult() instanceof Picture) || !DoodleOverlay.hasShapes(p.thisObject)) return;
                    java.util.List<Doodle> strokes = DoodleOverlay.snapshot(p.thisObject);
                    if (strokes.isEmpty()) return;
                    try {
                        // The original picture is replayed into a new one of the same size rather
                        // than changed in place.
                        Picture in = (Picture) p.getResult();
                        Picture out = new Picture();
                        // Recording size is the input picture's width and height.
                        Canvas c = out.beginRecording(in.getWidth(), in.getHeight());
                        c.drawPicture(in);
                        int save = c.save();
                        // The doodles are drawn in canvas coordinates, so they line up with the
                        // image under any zoom the matrix holds.
                        c.concat((Matrix) canvasMatrix.invoke(rendererCanvas.get(p.thisObject), (Object[]) null));
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        for (Doodle st : strokes) st.draw(c, paint);
                        // Restores the save taken before the matrix.
                        c.restoreToCount(save);
                        out.endRecording();
                        // The new picture replaces the editor's result, and CropLook is shown it
                        // as well.
                        p.setResult(out);
                        CropLook.picture(out);
                    } catch (Throwable ignored) {}
                }
            });
        // remembers each new canvas view; when the old canvas is gone the doodles move to the new
        // one or close
        Xp.hookAllConstructors(view, new Xp.Callback() {
            // Runs after each canvas view constructor.
            @Override protected void afterHookedMethod(Xp.Param p) {
                // The newest canvas view replaces the old one at once.
                canvasView = new WeakReference<View>((View) p.thisObject);
                final View fresh = (View) p.thisObject;
                // After 300 ms, if open doodles lost their canvas and cannot move to this view,
                // they close.
                main.postDelayed(new Runnable() { @Override public void run() {
                    if (DoodleOverlay.active() && DoodleOverlay.studioCanvasGone() && !DoodleOverlay.rehost(fresh)) {
                        DoodleOverlay.leave(false);
                        // reopen when this happened right after doodles were opened
                        if (SystemClock.uptimeMillis() - openedAt < 1500)
                            main.post(new Runnable() { @Override public void run() {
                                if (!DoodleOverlay.active()) DoodleOverlay.enter();
                            } });
                    }
                } }, 300);
            }
        });
    }

    /**
     * Found in installRendering: the renderer's canvas area field and the area's matrix method.
     */
    static Field rendererCanvas; static Method canvasMatrix;

    /** The attached canvas view, if it belongs to owner. */
    static View canvasFor(Activity owner) {
        // A detached or collected canvas gives null.
        View canvas = canvasView.get();
        if (canvas == null || !canvas.isAttachedToWindow()) return null;
        Context context = canvas.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        // The context is unwrapped to its Activity; a chain that ends in null also counts as a
        // match.
        return context == owner || context == null ? canvas : null;
    }
    /**
     * The Activity behind the current canvas view's context, or null when the chain reaches
     * something that is not an Activity.
     */
    static Activity activity() {
        View canvas = canvasView.get(); if (canvas == null) return null;
        Context context = canvas.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        // The canvas is not required to be attached here, unlike in canvasFor.
        return context instanceof Activity ? (Activity) context : null;
    }
    /**
     * Wraps the Done click so the text tool may take the press first, with caption deselection
     * before it and crop memory after it.
     */
    private static Object wrapDone(Object click) {
        // Proxies are returned as they are, so a wrapper is never wrapped again.
        if (click == null || fn0Type == null || !fn0Type.isInstance(click) || Proxy.isProxyClass(click.getClass()))
            return click;
        // Each click keeps one wrapper, so recompositions get the same wrapper object.
        synchronized (doneWraps) {
            Object proxied = doneWraps.get(click);
            if (proxied == null) {
                proxied = Proxy.newProxyInstance(fn0Type.getClassLoader(),
                    new Class<?>[]{ fn0Type }, new InvocationHandler() {
                        @Override public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                            if (m.getDeclaringClass() == Object.class) {
                                if (m.getName().equals("equals")) return proxy == a[0];
                                if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                                if (m.getName().equals("toString")) return click.toString();
                            }
                            // Only calls with no arguments count as a press of Done.
                            if (m.getParameterTypes().length == 0) {
                                try {
                                    // When the text tool takes the press, the editor's Done does
                                    // not run, and Unit or null is returned to match the method's
                                    // return type.
                                    if (TextTool.donePressed())
                                        return m.getReturnType() == void.class ? null : unitOr(m);
                                } catch (Throwable ignored) {}
                            }
                            // Captions are deselected before the editor's Done runs.
                            if (m.getParameterTypes().length == 0)
                                try { CaptionDeselect.donePressed(); } catch (Throwable ignored) {}
                            Object res;
                            // Unwraps the reflection exception, so the caller sees the editor's
                            // own exception.
                            try { res = m.invoke(click, a); } catch (InvocationTargetException e) { throw e.getCause(); }
                            // Runs only after the editor's Done has returned without an exception.
                            if (m.getParameterTypes().length == 0)
                                try { CropRemember.donePressed(); } catch (Throwable ignored) {}
                            return res;
                        }
                    });
                doneWraps.put(click, proxied);
            }
            return proxied;
        }
    }

    /**
     * A weak map lets the editor's click lambdas be collected.
     */
    private static final java.util.Map<Object, Object> doneWraps =
        new java.util.WeakHashMap<Object, Object>();
    /**
     * Kotlin Unit, or null when it cannot be found.
     */
    private static Object unitOr(Method m) { try { return unit(loader); } catch (Throwable t) { return null; } }
}
