/*
 * Copies a source view's transform onto a target view found elsewhere in the same window,
 * re-expressed in the target's own coordinates. update locates the target through find, which
 * reuses a weakly held view from earlier calls or searches down from the root view. It then builds
 * the adjusted matrix, copies it into the target's first instance Matrix field, and hands a copy
 * to send. The target is recognised only by shape: a direct FrameLayout subclass whose class name
 * has no dot and which has Matrix, Set and Map instance fields. Every exception is swallowed, so
 * update never throws to its caller.
 */
package io.github.zenleza;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

final class InkZoom {
    /**
     * Held weakly so the cache does not keep a discarded view tree alive; a cleared or null
     * reference simply makes find search again.
     */
    private static WeakReference<View> ink = new WeakReference<>(null);
    /**
     * Resolved on the first send and then reused; noAction latches after a failed lookup so later
     * calls skip the class lookup entirely.
     */
    private static Class<?> actionCls;
    private static boolean noAction;

    private InkZoom() {}

    static void update(View src) {
        try {
            View dst = find(src);
            if (dst == null) return;
            // Copied, so adjusting the translation below leaves the source's own matrix untouched.
            Matrix m = new Matrix(src.getMatrix());
            int[] a = new int[2];
            int[] b = new int[2];
            src.getLocationOnScreen(a);
            dst.getLocationOnScreen(b);
            // getLocationOnScreen already reflects where the matrix moves the source's origin
            // (translation plus any pivot offset), so it is subtracted once to avoid applying it
            // twice. Example: source at x=300 with translationX=50 and target at x=100 gives an
            // offset of 150.
            float[] o = {0f, 0f};
            m.mapPoints(o);
            // After this step m takes a point in the source's local space through the source's
            // transform, then shifts it by the source's untransformed screen origin minus the
            // target's screen origin, giving target-local coordinates.
            m.postTranslate(
                    a[0] - o[0] - b[0],
                    a[1] - o[1] - b[1]);
            Field f = matrixField(dst.getClass());
            // set copies values into the Matrix object the target already holds, so anything else
            // holding that instance sees the new transform.
            if (f != null) ((Matrix) f.get(dst)).set(m);
            send(dst, m);
        } catch (Throwable ignored) {}
    }

    private static View find(View anchor) {
        View cached = ink.get();
        // The cache is reused only while its view is still attached; otherwise the whole tree is
        // searched again and the result, even null, replaces the cache.
        if (cached != null && cached.isAttachedToWindow()) return cached;
        View v = search(anchor.getRootView());
        ink = new WeakReference<>(v);
        return v;
    }

    private static View search(View v) {
        // Depth-first in child order with the node itself checked first, so the first match wins.
        if (v instanceof FrameLayout && isInk(v.getClass())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = search(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static boolean isInk(Class<?> c) {
        // Only classes without a package qualify, and the exact superclass check rejects deeper
        // FrameLayout descendants.
        if (c.getName().contains(".")) return false;
        if (c.getSuperclass() != FrameLayout.class) return false;
        boolean hasMatrix = false, hasSet = false, hasMap = false;
        for (Field f : c.getDeclaredFields()) {
            // Types are compared exactly, so a field declared as a concrete Set or Map class such
            // as HashMap does not count.
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType() == Matrix.class) hasMatrix = true;
            else if (f.getType() == Set.class) hasSet = true;
            else if (f.getType() == Map.class) hasMap = true;
        }
        return hasMatrix && hasSet && hasMap;
    }

    private static Field matrixField(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            // Returns the first non-static Matrix field declared directly on the class, made
            // accessible; inherited fields are not searched.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != Matrix.class) continue;
            f.setAccessible(true);
            return f;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void send(View dst, Matrix m) throws Exception {
        if (noAction) return;
        if (actionCls == null) {
            try {
                // The class is loaded without initialising it, through the target's class loader,
                // and must offer a public Matrix constructor; any failure latches noAction.
                Class<?> ac = Class.forName("dyx", false, dst.getClass().getClassLoader());
                ac.getConstructor(Matrix.class);
                actionCls = ac;
            } catch (Throwable t) {
                noAction = true;
                return;
            }
        }
        // Walks target field, then field of that object, then method. Both field levels keep only
        // non-static, non-primitive fields whose type name has no dot; the first qualifying method
        // receives one action and the walk stops.
        for (Field of : dst.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(of.getModifiers()) || of.getType().isPrimitive()
                    || of.getType().getName().contains(".")) continue;
            of.setAccessible(true);
            Object mgr = of.get(dst);
            if (mgr == null) continue;
            for (Field mf : mgr.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(mf.getModifiers()) || mf.getType().isPrimitive()
                        || mf.getType().getName().contains(".")) continue;
                mf.setAccessible(true);
                Object handler = mf.get(mgr);
                if (handler == null) continue;
                for (Method mm : handler.getClass().getDeclaredMethods()) {
                    Class<?>[] p = mm.getParameterTypes();
                    if (p.length != 1 || mm.getReturnType() != void.class) continue;
                    if (Modifier.isStatic(mm.getModifiers())) continue;
                    Class<?> pt = p[0];
                    // Only a single interface-typed parameter that the action class implements
                    // qualifies, so Object and concrete parameter types are skipped.
                    if (pt == Object.class || !pt.isInterface()) continue;
                    if (!p[0].isAssignableFrom(actionCls)) continue;
                    mm.setAccessible(true);
                    // The handler receives its own copy of the matrix rather than m itself.
                    Object action = actionCls.getConstructor(Matrix.class).newInstance(new Matrix(m));
                    mm.invoke(handler, action);
                    return;
                }
            }
        }
    }
}
