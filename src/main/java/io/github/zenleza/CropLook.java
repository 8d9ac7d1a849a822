package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Redraws Studio's crop layer: a RenderNode blur inside the crop box
 *  and the corner marks in the colour Studio packs for them. */
final class CropLook {
    /**
     * Matched by type alone during install: the last instance field of each type wins, so the
     * lambda class must hold one long, one int and one Object field.
     */
    private static Field fLong, fCase, fObj;
    // Case numbers of the crop draw lambda that cut the box and draw its arcs.
    private static int cutCase = -1, arcsCase = -1;
    private static Object unit;
    /**
     * Only blur calls this. NODE is set last, so a lookup that throws leaves NODE null and the
     * next call retries the whole lookup.
     */
    private static void init() throws Exception {
        if (NODE != null) return;
        Class<?> n = Class.forName("android.graphics.RenderNode");
        Class<?> e = Class.forName("android.graphics.RenderEffect");
        BEGIN = n.getMethod("beginRecording", int.class, int.class);
        END = n.getMethod("endRecording");
        POSITION = n.getMethod("setPosition", int.class, int.class, int.class, int.class);
        SET_EFFECT = n.getMethod("setRenderEffect", e);
        CREATE_BLUR = e.getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class);
        DRAW_NODE = Canvas.class.getMethod("drawRenderNode", n);
        NODE = n;
    }

    private static Object node;
    private static int nodeW, nodeH;
    private static Picture nodePicture;
    private static float[] nodeKey = new float[0];
    private static RectF nodeBounds;

    private static final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG),
            rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        for (Paint p : new Paint[]{mark, rim}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /** The packed colour the crop marks were last drawn with; 0 until
     *  then. */
    static volatile long lastMarkColour = 0;
    /** Animation time of the last crop marks draw; -1 until then. */
    static volatile long cropLayerFrame = -1;

    private CropLook() {}

    static void install(ClassLoader cl) {
        try {
            String drawCls = StudioNames.get("cropDraw"),
                    cut = StudioNames.get("cropDraw.cut"),
                    arcs = StudioNames.get("cropDraw.arcs");
            if (drawCls == null || cut == null || arcs == null) return;
            // A non-numeric entry throws here and the outer catch leaves nothing hooked.
            cutCase = Integer.parseInt(cut);
            arcsCase = Integer.parseInt(arcs);
            Class<?> op = Class.forName(drawCls, false, cl);
            for (Field f : op.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType() == long.class) fLong = f;
                else if (f.getType() == int.class) fCase = f;
                else if (f.getType() == Object.class) fObj = f;
            }
            // Without all three fields, the hook could not read the case, state or packed value,
            // so nothing is hooked.
            if (fLong == null || fCase == null || fObj == null)
                throw new NoSuchFieldException("crop draw fields in " + drawCls);
            unit = ScreenshotEditor.unit(cl);
            Method onDraw = op.getDeclaredMethod(
                    ScreenshotEditor.sam(StudioNames.cls("fn1", cl)).getName(), Object.class);
            onDraw.setAccessible(true);
            Xp.hookMethod(onDraw, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        int c = fCase.getInt(p.thisObject);
                        // Other cases of the same lambda class run untouched.
                        if (c != cutCase && c != arcsCase) return;
                        Object st = fObj.get(p.thisObject);
                        if (!ScreenshotEditor.isCropState(st)) return;
                        // Hidden crop layer while a kept crop is shown off the crop tool.
                        if (CropKeep.keeping() && !"CROP_TOOL".equals(TopBarKeep.currentPage())) {
                            // Setting the result skips Studio's draw for both the cut and the
                            // arcs, so no crop layer appears.
                            p.setResult(unit); return;
                        }
                        // Null when the wrapper chain is unknown or the canvas is not hardware
                        // accelerated, since drawRenderNode needs a hardware canvas.
                        Canvas canvas = nativeCanvas(p.args[0]);
                        if (canvas == null) return;
                        StudioZoom.cropLayer(canvas);
                        if (c == arcsCase) CropRemember.boxDrew(st);
                        // The cut draws Studio's own layer over the blur;
                        // the arcs replace Studio's when they could be drawn.
                        if (c == cutCase) blur(canvas, fLong.getLong(p.thisObject));
                        else if (arcs(canvas, st, fLong.getLong(p.thisObject)))
                            p.setResult(unit);
                    } catch (Throwable ignored) {}
                }
            });
            // Only the canvas view draw is hooked here; if this lookup throws, the crop draw hook
            // above stays in place.
            Class<?> drawView = StudioNames.cls("view", cl);
            Method viewOnDraw = drawView.getDeclaredMethod("onDraw", Canvas.class);
            Xp.hookMethod(viewOnDraw, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    // Re-records the blur after each canvas view draw, so the blurred copy follows
                    // edits to the picture.
                    canvasDrew();
                    // pageSeen ignores repeats of the same page.
                    try { CropRemember.pageSeen(TopBarKeep.currentPage()); }
                    catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    // The platform Canvas behind the object handed to the draw lambda:
    // two no-argument getters, then a Canvas-typed field. Members are
    // matched by return type, never by name.
    private static final java.util.Map<Class<?>, Method[]> chains =
            new java.util.HashMap<>();
    private static final java.util.Map<Class<?>, java.lang.reflect.Field> innerCanvas =
            new java.util.HashMap<>();

    static Canvas nativeCanvas(Object wrapped) {
        if (wrapped == null) return null;
        // Cached per class, misses included.
        Method[] chain;
        synchronized (chains) {
            chain = chains.get(wrapped.getClass());
            // A null value also marks a class already searched with no chain found, so the search
            // is not repeated on every draw.
            if (chain == null && !chains.containsKey(wrapped.getClass())) {
                chain = findChain(wrapped);
                chains.put(wrapped.getClass(), chain);
            }
        }
        if (chain == null) return null;
        try {
            // The chain found for the first object of this class is reused for every later object
            // of the same class.
            Object next = chain[0].invoke(wrapped, (Object[]) null);
            Canvas c = platformCanvas(chain[1].invoke(next, (Object[]) null));
            // A software canvas counts as no canvas, so the caller leaves Studio's draw alone.
            if (c != null && c.isHardwareAccelerated()) return c;
        } catch (Throwable ignored) {}
        return null;
    }

    private static Method[] findChain(Object wrapped) {
        // Tries every pair of getters, invoking each one, until the second result holds a Canvas
        // field; the first match is kept.
        for (Method g1 : getters(wrapped.getClass())) {
            Object o1;
            try { o1 = g1.invoke(wrapped, (Object[]) null); }
            catch (Throwable t) { continue; }
            if (o1 == null) continue;
            for (Method g2 : getters(o1.getClass())) {
                try {
                    Object o2 = g2.invoke(o1, (Object[]) null);
                    if (o2 != null && platformCanvas(o2) != null)
                        return new Method[]{g1, g2};
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static List<Method> getters(Class<?> c) {
        List<Method> out = new ArrayList<>();
        for (Method m : c.getMethods()) {
            Class<?> rt = m.getReturnType();
            // Only instance getters with no arguments that return an app-defined reference type;
            // platform, library and language types are left out.
            if (m.getParameterTypes().length != 0
                    || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class
                    || rt.isPrimitive() || rt.isEnum() || rt.isArray()
                    || rt == Object.class) continue;
            String pkg = rt.getName();
            if (pkg.startsWith("java.") || pkg.startsWith("kotlin.")
                    || pkg.startsWith("android.")) continue;
            m.setAccessible(true);
            out.add(m);
        }
        return out;
    }

    /** The platform Canvas wrapped inside, by its Canvas-typed field. */
    private static Canvas platformCanvas(Object wrapper) {
        Class<?> c = wrapper.getClass();
        java.lang.reflect.Field f;
        synchronized (innerCanvas) {
            // A class with no Canvas field is cached as null too.
            if (!innerCanvas.containsKey(c)) {
                f = null;
                for (java.lang.reflect.Field fld : c.getDeclaredFields()) {
                    if (Modifier.isStatic(fld.getModifiers())
                            || !Canvas.class.isAssignableFrom(fld.getType())) continue;
                    fld.setAccessible(true);
                    f = fld;
                    break;
                }
                innerCanvas.put(c, f);
            } else {
                f = innerCanvas.get(c);
            }
        }
        if (f != null) {
            try {
                Object v = f.get(wrapper);
                if (v instanceof Canvas) return (Canvas) v;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static volatile WeakReference<Picture> lastPicture = new WeakReference<>(null);

    /** The last picture passed in; the blur is recorded from it. */
    static void picture(Picture p) {
        // Held weakly, so the blur never keeps a discarded picture alive; null is ignored and
        // keeps the previous one.
        if (p != null) lastPicture = new WeakReference<>(p);
    }

    /** RenderNode and RenderEffect members, looked up on the first blur. */
    private static Method BEGIN, END, POSITION, SET_EFFECT, CREATE_BLUR, DRAW_NODE;
    private static Class<?> NODE;

    private static void blur(Canvas canvas, long packed) throws Exception {
        RectF box = ScreenshotEditor.cropBounds();
        // An empty box would record a 1x1 node and clip everything away.
        if (box == null || box.isEmpty()) return; // nothing to blur without a box
        init();
        // Copied, so later changes to the crop bounds object do not move a node that was already
        // recorded.
        nodeBounds = new RectF(box);
        if (!record()) return;

        // The float bits in the high word give the corner radius, raised to at least 16dp; at
        // density 2.75 that is 44px.
        float fine = Float.intBitsToFloat((int) (packed >> 32)),
                rounded = fine;
        try {
            rounded = Math.max(fine, 16f
                    * ScreenshotEditor.app().getResources().getDisplayMetrics().density);
        } catch (Throwable ignored) {}
        int ch = canvas.save();
        try {
            // Clip the blur to the rounded crop box.
            Path body = new Path();
            body.addRoundRect(box, rounded, rounded, Path.Direction.CW);
            canvas.clipPath(body);
            canvas.translate(box.left, box.top);
            // The node is recorded at the box's own size starting at 0,0, so the translate puts it
            // over the box.
            DRAW_NODE.invoke(canvas, node);
        } finally { canvas.restoreToCount(ch); }
    }

    /** Refreshes the blur node after the canvas view drew, once a blur
     *  has been set up. */
    static void canvasDrew() {
        if (node == null || nodeBounds == null) return;
        try { record(); } catch (Throwable ignored) {}
    }

    /** Re-records the blur node from the last picture when the picture,
     *  the node size or the image-to-screen mapping changed. Returns
     *  whether there is a node to draw. */
    private static boolean record() throws Exception {
        RectF box = nodeBounds;
        View cv = ScreenshotEditor.canvasView.get();
        Picture pic = lastPicture.get();
        // Without a fresh source, an older node is still drawn when one exists.
        if (box == null || cv == null || !cv.isAttachedToWindow() || pic == null)
            return node != null;
        DoodleOverlay.Bridge.Space s = DoodleOverlay.Bridge.space(cv, cv);
        if (s == null || s.image.isEmpty()) return node != null;
        // A 100.4 by 0.3 box gives 100 by 1; the size is never 0, since a node cannot record at
        // size 0.
        int w = Math.max(1, Math.round(box.width())),
                h = Math.max(1, Math.round(box.height()));
        float[] m = new float[9];
        s.toScreen.getValues(m);
        // Key: the image-to-screen matrix and the image rect.
        float[] key = new float[13];
        System.arraycopy(m, 0, key, 0, 9);
        key[9] = s.image.left; key[10] = s.image.top;
        key[11] = s.image.width(); key[12] = s.image.height();
        // Recording is skipped only when the picture, the size and all 13 key values match the
        // last recording.
        if (node != null && nodePicture == pic
                && nodeW == w && nodeH == h && Arrays.equals(key, nodeKey))
            return true;
        if (node == null) {
            // Made once; the 14dp blur effect stays on it through every later recording.
            node = NODE.getConstructor(String.class).newInstance("ZenleZaCropBlur");
            SET_EFFECT.invoke(node, CREATE_BLUR.invoke(null,
                    14f * cv.getResources().getDisplayMetrics().density,
                    14f * cv.getResources().getDisplayMetrics().density,
                    Shader.TileMode.CLAMP));
        }
        POSITION.invoke(node, 0, 0, w, h);
        Canvas rc = (Canvas) BEGIN.invoke(node, w, h);
        try {
            // Maps the image rect onto a w by h node: the scale goes last, so it applies after the
            // translate and the concat.
            rc.scale(w / s.image.width(), h / s.image.height());
            rc.translate(-s.image.left, -s.image.top);
            rc.concat(s.toScreen);
            rc.drawPicture(pic);
        } finally {
            // Recording is ended even when a draw throws, so the node is never left open.
            END.invoke(node, (Object[]) null);
        }
        nodePicture = pic; nodeW = w; nodeH = h; nodeKey = key;
        return true;
    }

    private static boolean arcs(Canvas canvas, Object st, long packed) {
        // These two are recorded before drawing, even when marks then returns false.
        lastMarkColour = packed;
        cropLayerFrame = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        return marks(canvas, ScreenshotEditor.cropRect(st), packed);
    }

    /** Draws the four corner arcs of the crop box, each over a rim that
     *  contrasts with the mark colour. */
    static boolean marks(Canvas canvas, RectF b, long packed) {
        Context app = ScreenshotEditor.app();
        if (b == null || app == null) return false;
        float dp = app.getResources().getDisplayMetrics().density;
        // 0: no packed colour, the default grey is used.
        int col = packed == 0 ? 0xFF444746 : composeColor(packed, 0xFF444746);
        boolean darkCol = luminance(col) < 0.5f;
        mark.setColor(col);
        mark.setStrokeWidth(4f * dp);
        // A dark mark gets a light rim and a light mark gets a dark rim; the rim is 3dp wider than
        // the mark so it shows on both sides.
        rim.setColor(darkCol ? 0xF2FFFFFF : 0xCC000000);
        rim.setStrokeWidth(mark.getStrokeWidth() + 3f * dp);
        // Four 90-degree arcs, 32dp across, pushed 5dp outside the box.
        float len = 32f * dp, s = 5f * dp;
        // Each quadrant sits 5dp outside its corner of the box; for example, the right quadrants
        // start at right - 32dp + 5dp.
        float l = b.left - s, t = b.top - s, r = b.right - len + s, bo = b.bottom - len + s;
        RectF[] q = {
                new RectF(l, t, l + len, t + len),
                new RectF(r, t, r + len, t + len),
                new RectF(r, bo, r + len, bo + len),
                new RectF(l, bo, l + len, bo + len)
        };
        // Angles are in degrees clockwise from 3 o'clock: 180 draws the top-left arc, then
        // top-right, bottom-right and bottom-left.
        float[] start = {180, 270, 0, 90};
        // Rims first, then the colour on top.
        for (int i = 0; i < 4; i++) canvas.drawArc(q[i], start[i], 90, false, rim);
        for (int i = 0; i < 4; i++) canvas.drawArc(q[i], start[i], 90, false, mark);
        return true;
    }

    /** Relative luminance of an ARGB colour, 0 to 1. */
    static float luminance(int col) {
        // Channels are weighted as for sRGB, without linearising them; white gives 1 and alpha is
        // ignored.
        return (Color.red(col) * 0.2126f + Color.green(col) * 0.7152f
                + Color.blue(col) * 0.0722f) / 255f;
    }

    /** The colour in the upper 32 bits of a packed value, or the fallback
     *  when any of the low six bits are set. */
    static int composeColor(long packed, int fallback) {
        // A value with any of bits 0-5 set does not hold a plain colour in its high word.
        if ((packed & 0x3fL) != 0) return fallback;
        return (int) (packed >>> 32);
    }
}
