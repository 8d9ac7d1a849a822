/*
 * Works by reflection on a renderer object whose layer list is found as its first non-static List
 * field. begin moves layers holding stroke items to the end of that list, keeping each group's
 * order, but only when some other layer follows a stroke. It saves a copy so end can restore the
 * list. Stroke items are recognized by a field whose toString starts with "Stroke(brush=". Each
 * stroke class found gets its void three-argument Canvas methods hooked through Xp, and the first
 * hooked call during a pass draws DoodleOverlay shapes onto that canvas. A per-thread Rec ties
 * begin and end together, so both must run on the same thread for the same renderer.
 */
package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PenOnTop {
    /**
     * Holds the current pass for this thread, so the hook can tell whether a pass is open and
     * whether shapes were already drawn.
     */
    private static final ThreadLocal<Rec> rec = new ThreadLocal<>();
    private static final Map<Class<?>, Boolean> strokeClass = new HashMap<>();
    private static final Set<Class<?>> hooked = new HashSet<>();
    private static Field layersField;

    private PenOnTop() {}

    // Moves stroke layers behind all other layers for one render pass; end() restores the order
    static void begin(Object renderer) throws Exception {
        Rec r = new Rec();
        r.renderer = renderer;
        rec.set(r);
        // The field is found once from the first renderer's class and reused for every later
        // renderer.
        if (layersField == null) {
            for (Field f : renderer.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    layersField = f;
                    break;
                }
            }
            // With no List field the pass is still recorded, so end can report whether shapes were
            // drawn.
            if (layersField == null) return;
        }
        Object value = layersField.get(renderer);
        if (!(value instanceof List)) return;
        List<Object> list = (List<Object>) value;
        List<Object> nonStrokes = new ArrayList<>();
        List<Object> strokes = new ArrayList<>();
        boolean sawStroke = false;
        boolean weAreBelow = false;
        for (Object l : list) {
            if (strokeLayer(l)) {
                strokes.add(l);
                sawStroke = true;
            } else {
                nonStrokes.add(l);
                if (sawStroke) weAreBelow = true;
            }
        }
        // weAreBelow is set only when a non-stroke follows a stroke. For example, [A, S, B]
        // becomes [A, B, S], while [A, B, S] is left as is and original stays null.
        if (!weAreBelow) return;
        r.list = list;
        // Copied before clear so end can put back the exact previous order.
        r.original = new ArrayList<>(list);
        list.clear();
        list.addAll(nonStrokes);
        list.addAll(strokes);
    }

    static boolean end(Object renderer) {
        Rec r = rec.get();
        rec.set(null);
        // Returns false with no open pass on this thread or for a different renderer; the record
        // is cleared either way.
        if (r == null || r.renderer != renderer) return false;
        if (r.original != null) {
            r.list.clear();
            r.list.addAll(r.original);
        }
        return r.shapes;
    }

    private static boolean strokeLayer(Object layer) throws Exception {
        if (layer == null) return false;
        // A layer counts as a stroke layer if any non-static Collection field holds at least one
        // stroke item.
        for (Field f : layer.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (Collection.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Object c = f.get(layer);
                if (c instanceof Collection) {
                    for (Object item : (Collection<Object>) c) {
                        if (item != null && isStroke(item)) return true;
                    }
                }
            }
        }
        return false;
    }

    // A stroke item holds a field whose own toString starts with "Stroke(brush="
    private static boolean isStroke(Object item) {
        Class<?> cls = item.getClass();
        Boolean cached = strokeClass.get(cls);
        if (cached != null) return cached;
        boolean result = false;
        try {
            for (Field f : cls.getDeclaredFields()) {
                // Skips primitives and java./android. types, so only app-defined field types are
                // examined.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                String t = f.getType().getName();
                if (t.startsWith("java.") || t.startsWith("android.")) continue;
                f.setAccessible(true);
                Object o = f.get(item);
                if (o != null) {
                    try {
                        // getDeclaredMethod throws NoSuchMethodException when the field's class
                        // does not declare its own toString, so inherited toString results are
                        // never checked.
                        if (o.getClass().getDeclaredMethod("toString") != null) {
                            String s = String.valueOf(o);
                            if (s.startsWith("Stroke(brush=")) {
                                result = true;
                                break;
                            }
                        }
                    } catch (NoSuchMethodException ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // Caches the result per class, including false and any result reached after a swallowed
        // exception, so reflection runs once per class.
        strokeClass.put(cls, result);
        if (result) hookStroke(cls);
        return result;
    }

    private static void hookStroke(final Class<?> cls) {
        // Set.add returns false for a class already present, so each stroke class is hooked only
        // once.
        if (!hooked.add(cls)) return;
        for (Method m : cls.getDeclaredMethods()) {
            Class<?>[] a = m.getParameterTypes();
            if (a.length != 3 || a[0] != android.graphics.Canvas.class
                    || m.getReturnType() != Void.TYPE) continue;
            Xp.hookMethod(m, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    Rec r = rec.get();
                    // Draws only while a pass is open and only once per pass, guarded by the
                    // shapes flag. Errors are swallowed so the hooked stroke drawing still
                    // proceeds.
                    if (r != null && !r.shapes
                            && param.args[0] instanceof android.graphics.Canvas) {
                        r.shapes = true;
                        try {
                            shapes((android.graphics.Canvas) param.args[0], r.renderer);
                        } catch (Throwable ignored) {}
                    }
                }
            });
        }
    }

    private static void shapes(android.graphics.Canvas c, Object renderer) throws Exception {
        if (!DoodleOverlay.hasShapes(renderer)) return;
        List<Doodle> items = DoodleOverlay.snapshot(renderer);
        if (items.isEmpty()) return;
        // save and restoreToCount in finally undo the concat even if a doodle throws while
        // drawing.
        int save = c.save();
        try {
            Object screen = ScreenshotEditor.rendererCanvas.get(renderer);
            // Concatenates the renderer canvas's matrix so doodle coordinates land in the same
            // space as the strokes.
            Matrix m = (Matrix) ScreenshotEditor.canvasMatrix.invoke(screen);
            c.concat(m);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (Doodle d : items) d.draw(c, p);
        } finally {
            c.restoreToCount(save);
        }
    }

    private static final class Rec {
        Object renderer;
        List<Object> list;
        List<Object> original;
        boolean shapes;
    }
}
