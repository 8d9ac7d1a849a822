/*
 * When a crop tool's area is placed on a scene, the scene's current area-to-view mapping is
 * captured, and each later settle or placement zooms the scene back so the area lands where that
 * mapping put it. install finds the scene, area and point types and their members by signature,
 * then hooks placement, settling, the view's onDraw and setClipBounds. These hooks share static
 * state: kept and keptScene hold the kept place, applying guards against re-entry, suspended
 * pauses keeping for typing, and clippedView with savedClip hold the view's clip aside. Around
 * each draw, the renderer's bitmap is blurred into a RenderNode and drawn veiled outside the cut;
 * stop, newPicture or a differing area end keeping and give the clip back.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the picture at the place a crop tool gave it after the crop was applied: the scene is moved back to the kept
 * mapping whenever it settles, and around the cut the raw picture is drawn blurred and veiled, with the crop marks on top.
 */
final class CropKeep {
    /**
     * Reflective handles on RenderNode, RenderEffect and Canvas.drawRenderNode, looked up together
     * on the first call to record.
     */
    private static Method BEGIN;
    private static Method CREATE_BLUR;
    private static Method DRAW_NODE;
    private static Method END;
    private static Method POSITION;
    private static Method SET_EFFECT;
    /**
     * Set while keep or fitCut is zooming the scene, so zooms that re-enter the settle hooks do
     * not start another correction.
     */
    private static boolean applying;
    private static Class<?> areaCls;
    private static Field fRect;
    private static Field fSettle;
    /**
     * The view mapping taken when the crop was applied; null means nothing is kept, and most entry
     * points return early on it.
     */
    private static Matrix kept;
    private static String last;
    /**
     * The on-screen cut from the last surround draw, published for other threads; stop clears it.
     */
    static volatile RectF lastCut;
    private static Method mArea, mAreaMatrix, mAreaW, mAreaH, mZoomBy;
    private static Method mRefit;
    private static Constructor<?> newPoint;
    private static Object node;
    private static Bitmap nodeBitmap;
    private static float nodeRadius;
    private static Field partBitmap;
    private static Class<?> pointCls;
    private static Field rendererPart;
    private static Rect savedClip;
    private static Class<?> sceneCls;
    /**
     * While true, keep does nothing and around draws nothing, so a refit for typing is not undone.
     */
    static volatile boolean suspended;
    /**
     * Held weakly so a remembered area or scene is not kept alive after the editor drops it.
     */
    private static WeakReference<Object> lastCropArea = new WeakReference<Object>(null);
    private static WeakReference<Object> keptScene = new WeakReference<Object>(null);
    /**
     * Canvas save count from before onDraw, per drawing thread; null means no save was made for
     * this draw.
     */
    private static final ThreadLocal<Integer> SAVES = new ThreadLocal<Integer>();
    private static WeakReference<View> clippedView = new WeakReference<View>(null);
    private static final Paint veil = new Paint();
    private static final Object whys;

    static {
        veil.setColor(0x4D000000); // a soft darkening over the blurred picture
        whys = new Object();
    }

    private CropKeep() {}

    /**
     * Finds everything by shape rather than by name, except onDraw and the refit method. If any
     * required member is missing, install returns before hooking, so nothing is ever kept. Any
     * throw is swallowed with the same effect.
     */
    static void install(ClassLoader app) {
        try {
            sceneCls = StudioNames.cls("scene", app);
            areaCls = StudioNames.cls("area", app);
            mArea = ScreenshotEditor.method(sceneCls, StudioNames.m("scene.area"));
            mAreaMatrix = ScreenshotEditor.method(areaCls, StudioNames.m("area.matrix"));
            mAreaW = ScreenshotEditor.method(areaCls, StudioNames.m("area.width"));
            // If more than one getter matches, the last one found wins, and getDeclaredMethods
            // gives no fixed order.
            for (final Method method : areaCls.getDeclaredMethods()) { // the height: the other zero-argument int getter
                if (method.getParameterTypes().length == 0 && method.getReturnType() == int.class
                        && !method.getName().equals(mAreaW.getName()) && !Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true); mAreaH = method;
                }
            }
            fRect = DoodleOverlay.Bridge.firstRect(sceneCls); // the rectangle of the picture in the view
            Method pictureOf = null, placeOf = null;
            final List<Method> settles = new ArrayList<Method>(); // the one-argument boolean setters, hooked as the settling
            for (final Method method : sceneCls.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())) { continue; }
                final Class<?>[] params = method.getParameterTypes();
                if (params.length == 1 && params[0] == RectF.class && method.getReturnType() == areaCls) { pictureOf = method; }   // rectangle → area
                else if (params.length == 1 && params[0] == areaCls && method.getReturnType() == void.class) { placeOf = method; } // sets the area
                else if (params.length == 1 && params[0] == boolean.class && method.getReturnType() == void.class) { settles.add(method); }
                else if (params.length == 2 && params[0] == float.class && !params[1].isPrimitive() && method.getReturnType() == void.class) { mZoomBy = method; pointCls = params[1]; } // zoom by a factor around a point
            }
            // Returns before any hook is installed, so a partly found scene leaves the whole
            // feature inert.
            if (mAreaH == null || pictureOf == null || placeOf == null || settles.isEmpty() || mZoomBy == null) {
                return;
            }
            mZoomBy.setAccessible(true);
            // Throws if the point type has no (float, float) constructor; the outer catch then
            // also leaves everything unhooked.
            newPoint = pointCls.getDeclaredConstructor(float.class, float.class); newPoint.setAccessible(true);
            Xp.hookMethod(pictureOf, new Xp.Callback() { // remember the area the crop tool made
                @Override
                protected void afterHookedMethod(final Xp.Param param) {
                    // Every area this method returns is remembered, so only the most recent one
                    // counts as the crop tool's.
                    lastCropArea = new WeakReference<Object>(param.getResult());
                }
            });
            Xp.hookMethod(placeOf, new Xp.Callback() { // the crop applied, or the kept place ended by another area
                @Override
                protected void beforeHookedMethod(final Xp.Param param) {
                    try {
                        final Object scene = param.thisObject, sent = param.args[0];
                        // Identity is compared, not equality: only the very area object last made
                        // from a rectangle counts as applying the crop.
                        if (sent != null && sent == lastCropArea.get()) { // the applying: take the crop's mapping
                            CropRemember.applied();
                            // Read before the placement runs, so the mapping is built from the
                            // area the scene shows now and its current picture rectangle.
                            final Matrix m = mapping(scene);
                            if (m != null) { kept = m; keptScene = new WeakReference<Object>(scene); }
                            why("crop applied: kept place " + (m != null ? "taken" : "NOT taken (no mapping)"));
                        } else if (keptScene.get() == scene && !sameArea(mArea.invoke(scene, null), sent)) {
                            why("kept place ended");
                            stop();
                        }
                    } catch (Throwable ignored) {}
                }

                @Override
                protected void afterHookedMethod(final Xp.Param param) {
                    // Runs after every placement on every scene; keep itself returns unless this
                    // scene is the kept one.
                    keep(param.thisObject);
                }
            });
            for (final Field field : sceneCls.getDeclaredFields()) { // the scene's settling animator
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != ValueAnimator.class) { continue; }
                // The last non-static ValueAnimator field is taken as the settling animator.
                field.setAccessible(true); fSettle = field;
            }
            for (final Method settle : settles) {
                settle.setAccessible(true);
                Xp.hookMethod(settle, new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(final Xp.Param param) {
                        // The animator is emptied first, so it cannot undo the correction that
                        // keep applies next.
                        settled(param.thisObject);
                        keep(param.thisObject);
                    }
                });
            }
            Xp.hookMethod(StudioNames.cls("view", app).getDeclaredMethod("onDraw", Canvas.class), new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(final Xp.Param param) {
                    try {
                        // The save is made only while keeping, so the after-hook knows whether to
                        // restore.
                        if (keeping()) { SAVES.set(((Canvas) param.args[0]).save()); }
                    } catch (Throwable ignored) {}
                }

                @Override
                protected void afterHookedMethod(final Xp.Param param) {
                    final Integer saved = SAVES.get();
                    // Cleared straight away, so a later draw without a save does not restore a
                    // stale count.
                    SAVES.set(null);
                    final Canvas canvas = (Canvas) param.args[0];
                    // the view's clip in canvas coordinates, read before the restore forgets it
                    final Rect viewClip = saved != null ? canvas.getClipBounds() : null;
                    if (saved != null) {
                        // Drops any clip onDraw left on the canvas, so around can draw outside the
                        // picture.
                        try { canvas.restoreToCount(saved); } catch (Throwable ignored) {}
                    }
                    try {
                        // Failures are logged and swallowed, so a failed surround draw does not
                        // break the view's own drawing.
                        around((View) param.thisObject, canvas);
                    } catch (Throwable error) {
                        why("failed: " + error);
                    }
                    try {
                        // give the clip back for whatever is drawn after the view
                        if (viewClip != null && !viewClip.isEmpty()) {
                            canvas.clipRect(viewClip);
                        }
                    } catch (Throwable ignored) {}
                }
            });
            Xp.hookMethod(View.class.getDeclaredMethod("setClipBounds", Rect.class), new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(final Xp.Param param) {
                    // Only the view that unclip put aside is affected; a null clip passes through,
                    // which is what lets unclip and the clip-clearing itself go ahead.
                    if (kept != null && keeping() && param.thisObject == clippedView.get() && param.args[0] != null) {
                        savedClip = new Rect((Rect) param.args[0]);
                        param.args[0] = null; // the view stays unclipped while keeping; the clip returns on stop()
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    // The scene settled: its settling animator is stopped and emptied so it does not move the kept place.
    private static void settled(final Object scene) {
        // Acts only on the kept scene, and only while there is a kept place.
        if (kept == null || keptScene.get() != scene || fSettle == null) { return; }
        try {
            final ValueAnimator ended = (ValueAnimator) fSettle.get(scene);
            if (ended != null) {
                // Listeners are removed before cancel, so no update or end callback moves the
                // scene once more.
                ended.removeAllUpdateListeners();
                ended.cancel();
                // Nulling the field means the scene finds no animator to run the next time it
                // looks.
                fSettle.set(scene, null);
            }
        } catch (Throwable ignored) {}
    }

    // The mapping from the area to the view at this moment (scale + translation); null when it cannot be read.
    static Matrix areaToView(final Object scene) {
        try {
            if (mArea == null || scene == null) { return null; }
            final Object area = mArea.invoke(scene, null);
            final int w = (Integer) mAreaW.invoke(area, null);
            final RectF rect = (RectF) fRect.get(scene);
            if (w <= 0 || rect == null || rect.width() <= 0f) { return null; }
            final Matrix out = new Matrix();
            final float ratio = rect.width() / w;
            out.setScale(ratio, ratio);
            out.postTranslate(rect.left, rect.top);
            return out;
        } catch (Throwable error) {
            return null;
        }
    }

    static Class<?> pointClass() {
        return pointCls;
    }

    /**
     * Returns null on any failure, including when install never found the constructor.
     */
    static Object point(final float x, final float y) {
        try {
            return newPoint.newInstance(new Object[]{Float.valueOf(x), Float.valueOf(y)});
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Besides answering, this ends keeping when the canvas view now shows a scene other than the
     * kept one. The draw hooks call it, so a swapped picture is caught on the next draw.
     */
    static boolean keeping() {
        if (kept == null || suspended) { return false; }
        try {
            final View view = ScreenshotEditor.canvasView.get();
            if (view == null || !view.isAttachedToWindow()) { return false; }
            DoodleOverlay.Bridge.resolve(view);
            final Object scene = DoodleOverlay.Bridge.viewScene == null ? null : DoodleOverlay.Bridge.viewScene.get(view);
            if (scene == null) { return false; }
            if (scene == keptScene.get()) { return true; }
            why("kept place ended (another picture)");
            stop();
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    // A redraw is due: invalidate at once on the main thread, else post it.
    static void pageChanged() {
        final View view = ScreenshotEditor.canvasView.get();
        if (view == null) { return; }
        // invalidate must run on the main thread; from any other thread it is posted there
        // instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.invalidate();
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.invalidate();
                }
            });
        }
    }

    // A new picture ends the kept place.
    static void newPicture() {
        if (kept != null) {
            why("kept place ended (new picture)");
            stop();
        }
    }

    // The view's clip is put aside while keeping, so the blurred surroundings can be drawn outside it.
    private static void unclip(final View view) {
        // A new view starts with no saved clip, so the clip of a different view is never handed
        // back to this one.
        if (clippedView.get() != view) { clippedView = new WeakReference<View>(view); savedClip = null; }
        final Rect clip = view.getClipBounds();
        // Passing null lets the setClipBounds hook through unchanged, and the old clip is kept for
        // stop.
        if (clip != null) { savedClip = clip; view.setClipBounds(null); why("view clip bounds " + clip + " put aside"); }
    }

    // The kept place ended: the mapping and the cached blur go, and the view's clip returns.
    private static void stop() {
        // Clearing nodeBitmap forces a fresh blur recording if keeping starts again on the same
        // bitmap.
        kept = null;
        keptScene = new WeakReference<Object>(null);
        nodeBitmap = null;
        lastCut = null;
        final View view = clippedView.get();
        // The clip goes back only when one was put aside; otherwise clippedView is left as it is.
        if (view != null && savedClip != null) {
            final Rect saved = savedClip;
            savedClip = null;
            clippedView = new WeakReference<View>(null);
            view.setClipBounds(saved);
        }
    }

    // The area's matrix followed by the area-to-view scale and translation.
    private static Matrix mapping(final Object scene) throws Exception {
        final Object area = mArea.invoke(scene, null);
        final int w = (Integer) mAreaW.invoke(area, null);
        final RectF rect = (RectF) fRect.get(scene);
        if (w <= 0 || rect == null || rect.width() <= 0f) { return null; }
        final Matrix out = new Matrix((Matrix) mAreaMatrix.invoke(area, null));
        final float ratio = rect.width() / w;
        out.postScale(ratio, ratio);
        out.postTranslate(rect.left, rect.top);
        return out;
    }

    private static boolean sameArea(final Object a, final Object b) throws Exception {
        // Two nulls count as the same area; a single null counts as different.
        if (a == null || b == null) { return a == b; }
        // Width and height come back boxed, so equals compares their values.
        return mAreaW.invoke(a, null).equals(mAreaW.invoke(b, null))
                && mAreaH.invoke(a, null).equals(mAreaH.invoke(b, null))
                && mAreaMatrix.invoke(a, null).equals(mAreaMatrix.invoke(b, null));
    }

    // Keeping paused for typing: the scene is refitted and the surroundings are no longer drawn.
    static boolean suspend() {
        final Object scene = keptScene.get();
        if (kept == null || suspended || scene == null) { return false; }
        // Set before the refit runs, so the settle hooks that fire during it find keep paused and
        // leave the refit in place.
        suspended = true;
        try {
            if (mRefit == null) {
                // Looked up once by name with a boolean parameter and cached; a failed lookup is
                // only logged, and suspending still succeeds.
                mRefit = sceneCls.getDeclaredMethod("u", boolean.class);
                mRefit.setAccessible(true);
            }
            mRefit.invoke(scene, Boolean.TRUE);
        } catch (Throwable error) {
            why("refit for typing: " + error);
        }
        final View view = ScreenshotEditor.canvasView.get();
        if (view != null) {
            view.invalidate();
        }
        return true;
    }

    static void resume() {
        if (!suspended) { return; }
        // Cleared before keep, which would otherwise return early and leave the scene at its
        // typing fit.
        suspended = false;
        final Object scene = keptScene.get();
        if (scene != null) {
            keep(scene);
        }
        final View view = ScreenshotEditor.canvasView.get();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Gives a copy of the picture rectangle, and only while suspended, so callers cannot change
     * the scene's own field.
     */
    static RectF cutRect() {
        final Object scene = keptScene.get();
        if (!suspended || scene == null) { return null; }
        try {
            return new RectF((RectF) fRect.get(scene));
        } catch (Throwable error) {
            return null;
        }
    }

    // While suspended, moves the picture so its rectangle fits centred into the given one.
    static boolean fitCut(final RectF target) {
        final Object scene = keptScene.get();
        if (!suspended || scene == null || applying || target == null || target.width() <= 0f || target.height() <= 0f) {
            return false;
        }
        applying = true;
        try {
            final RectF cut = new RectF((RectF) fRect.get(scene));
            if (cut.width() <= 0f || cut.height() <= 0f) { return false; }
            // The smaller ratio fits the whole cut inside the target with its aspect kept.
            // Example: cut 400×300 into a 200×200 target gives scale 0.5, so fitted is 200×150,
            // centred in the target.
            final float scale = Math.min(target.width() / cut.width(), target.height() / cut.height());
            final float halfW = cut.width() * scale / 2f;
            final float halfH = cut.height() * scale / 2f;
            final RectF fitted = new RectF(target.centerX() - halfW, target.centerY() - halfH,
                    target.centerX() + halfW, target.centerY() + halfH);
            // Within a pixel on left, top and width, nothing is moved and false is returned.
            if (Math.abs(cut.left - fitted.left) < 1f && Math.abs(cut.top - fitted.top) < 1f
                    && Math.abs(cut.width() - fitted.width()) < 1f) {
                return false;
            }
            // two zooms: the first around the current centre, the second around the point that lands it on the target
            final float step = fitted.width() / cut.width();
            float first = 2f;
            // The total scale step is split as first × second. The first is 2, or 3 when step lies
            // between 1.9 and 2.1, so that second stays away from 1 and rest = 1 − second is never
            // near zero in the division below.
            if (!(Math.abs(1f - step / 2f) > 0.05f)) {
                first = 3f;
            }
            final float second = step / first;
            final float cx = cut.centerX();
            final float cy = cut.centerY();
            final float tx = fitted.centerX();
            final float ty = fitted.centerY();
            mZoomBy.invoke(scene, first, newPoint.newInstance(cx, cy));
            final float rest = 1f - second;
            // Taking a zoom as x → p + f·(x − p), the centre c moves to second·c + rest·q, and q
            // is chosen to land it on t. Example: cut width 400 at centre 500, wanted width 200 at
            // centre 300: step 0.5, first 2, second 0.25, q = (300 − 125)/0.75 ≈ 233.3, and 125 +
            // 175 = 300.
            mZoomBy.invoke(scene, second, newPoint.newInstance((tx - cx * second) / rest, (ty - second * cy) / rest));
            final View view = ScreenshotEditor.canvasView.get();
            if (view != null) {
                view.invalidate();
            }
            return true;
        } catch (Throwable error) {
            why("fit the cut for typing: " + error);
            return false;
        } finally {
            // Cleared in finally so that every return path, early ones included, releases the
            // guard.
            applying = false;
        }
    }

    // Moves the scene back so the area lands where the kept mapping puts it.
    private static void keep(final Object scene) {
        // Re-entry through the settle hooks, which the zooms themselves trigger, stops here
        // because applying is set.
        if (applying || suspended || kept == null || keptScene.get() != scene) { return; }
        applying = true;
        try {
            final Object area = mArea.invoke(scene, null);
            final int w = (Integer) mAreaW.invoke(area, null);
            final int h = (Integer) mAreaH.invoke(area, null);
            final Matrix toKept = new Matrix();
            // A singular area matrix cannot be inverted, so no correction is tried.
            if (w > 0 && h > 0 && ((Matrix) mAreaMatrix.invoke(area, null)).invert(toKept)) {
                toKept.postConcat(kept);
                final RectF wanted = new RectF(0f, 0f, w, h);
                toKept.mapRect(wanted);
                final RectF cut = new RectF((RectF) fRect.get(scene));
                // A gap under half a pixel on left, top and width is left alone, which stops
                // endless tiny corrections.
                if (!(cut.width() <= 0f) && !(wanted.width() <= 0f) && (!(Math.abs(cut.left - wanted.left) < 0.5f)
                        || !(Math.abs(cut.top - wanted.top) < 0.5f) || !(Math.abs(cut.width() - wanted.width()) < 0.5f))) {
                    final float step = wanted.width() / cut.width();
                    float first = 2f;
                    if (!(Math.abs(1f - step / 2f) > 0.05f)) {
                        first = 3f;
                    }
                    final float second = step / first;
                    final float cx = cut.centerX();
                    final float cy = cut.centerY();
                    final float tx = wanted.centerX();
                    final float ty = wanted.centerY();
                    mZoomBy.invoke(scene, first, newPoint.newInstance(cx, cy));
                    final float rest = 1f - second;
                    mZoomBy.invoke(scene, second, newPoint.newInstance((tx - cx * second) / rest, (ty - second * cy) / rest));
                }
            }
        } catch (Throwable ignored) {}
        // Reset after the catch, so the guard is cleared even when a reflective call throws.
        applying = false;
    }

    // Draws the blurred, veiled picture around the cut and the crop marks on it.
    private static void around(final View view, final Canvas canvas) throws Exception {
        // On the crop tool's own page nothing is drawn around the picture.
        if ("CROP_TOOL".equals(TopBarKeep.currentPage())) { return; }
        if (kept == null || !keeping()) {
            if (DoodleOverlay.Bridge.viewScene != null) {
                why("no kept place (crop not applied by a tool)");
            }
            return;
        }
        // drawRenderNode with a RenderEffect blur needs a hardware-accelerated canvas.
        if (!canvas.isHardwareAccelerated()) {
            why("canvas not hardware accelerated");
            return;
        }
        Object scene = DoodleOverlay.Bridge.viewScene == null ? null : DoodleOverlay.Bridge.viewScene.get(view);
        if (scene == null) {
            DoodleOverlay.Bridge.resolve(view);
            scene = DoodleOverlay.Bridge.viewScene.get(view);
        }
        if (scene != keptScene.get()) {
            why("another scene than the kept one");
            return;
        }
        // Done before the checks below, so the clip is put aside even on draws that then bail out.
        unclip(view);
        final Bitmap raw = rawPicture(view);
        final Matrix matrix = mapping(scene);
        if (raw == null || raw.isRecycled() || matrix == null) {
            why(new StringBuilder("raw=")
                    .append(raw == null ? "null" : raw.isRecycled() ? "recycled" : raw.getWidth() + "x" + raw.getHeight())
                    .append(" mapping=").append(matrix != null).toString());
            return;
        }
        final RectF rect = (RectF) fRect.get(scene);
        final float density = view.getResources().getDisplayMetrics().density;
        final RectF cut = new RectF(rect);
        if (!cut.intersect(0f, 0f, view.getWidth(), view.getHeight())) {
            why("picture off the view " + rect);
            return;
        }
        final Path cutPath = new Path();
        final float corner = 16f * density;
        cutPath.addRoundRect(cut, corner, corner, Path.Direction.CW);
        // The radius is given in bitmap pixels, divided by the mapping's scale, so it shows as
        // about 14 dp on screen. Example: density 3 at scale 0.5 gives 42 / 0.5 = 84 bitmap
        // pixels, which is 42 view pixels. The 0.01 floor avoids a divide by zero.
        if (!record(raw, density * 14f / Math.max(matrix.mapRadius(1f), 0.01f))) {
            why("blur not recorded");
            return;
        }
        why("drawn: raw " + raw.getWidth() + "x" + raw.getHeight() + " cut " + cut + " view "
                + view.getWidth() + "x" + view.getHeight() + " clip " + canvas.getClipBounds());
        final int save = canvas.save();
        try {
            // Everything below draws only outside the cut's rounded rectangle.
            canvas.clipPath(cutPath, Region.Op.DIFFERENCE);
            final RectF picture = new RectF(0f, 0f, raw.getWidth(), raw.getHeight());
            matrix.mapRect(picture);
            final Path picturePath = new Path();
            picturePath.addRoundRect(picture, corner, corner, Path.Direction.CW);
            // Also kept within the picture's mapped bounds, rounded to match the cut's corners.
            canvas.clipPath(picturePath);
            canvas.concat(matrix);
            // After the concat, this clip is in bitmap pixels, so the blur cannot spread past the
            // picture's edges.
            canvas.clipRect(0, 0, raw.getWidth(), raw.getHeight());
            DRAW_NODE.invoke(canvas, node);
            canvas.drawRect(0f, 0f, raw.getWidth(), raw.getHeight(), veil);
        } finally {
            canvas.restoreToCount(save);
        }
        // The marks are drawn after the restore, so the cut-out clip does not hide them.
        CropLook.marks(canvas, cut, CropLook.lastMarkColour);
        lastCut = new RectF(cut);
    }

    /**
     * Stores the latest status, cut to 40 characters, under a lock, and replaces it only when the
     * text changes.
     */
    private static void why(String message) {
        if (message.length() > 40) {
            message = message.substring(0, 40);
        }
        synchronized (whys) {
            final String previous = last;
            if (previous == null || !previous.equals(message)) {
                last = message;
            }
        }
    }

    // The renderer's full picture: the first object field of the renderer that holds a Bitmap field.
    private static Bitmap rawPicture(final View view) throws Exception {
        final Object renderer = DoodleOverlay.Bridge.renderer(view);
        if (renderer == null) { return null; }
        Field part = rendererPart;
        if (part == null) {
            for (final Field field : renderer.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) { continue; }
                field.setAccessible(true);
                final Object value = field.get(renderer);
                if (value == null) { continue; }
                for (final Field inner : value.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(inner.getModifiers()) && inner.getType() == Bitmap.class) {
                        inner.setAccessible(true);
                        rendererPart = field;
                        partBitmap = inner;
                        break;
                    }
                }
                if (rendererPart != null) { break; }
            }
            part = rendererPart;
            if (part == null) { return null; }
        }
        final Object value = part.get(renderer);
        // The class check guards against the cached field later holding an object of another type.
        if (value != null && partBitmap.getDeclaringClass().isInstance(value)) {
            return (Bitmap) partBitmap.get(value);
        }
        return null;
    }

    // Records the bitmap blurred into a RenderNode, reused while the bitmap and radius stay the same.
    private static boolean record(final Bitmap bitmap, final float radius) throws Exception {
        if (BEGIN == null) {
            final Class<?> nodeCls = Class.forName("android.graphics.RenderNode");
            final Class<?> effectCls = Class.forName("android.graphics.RenderEffect");
            BEGIN = nodeCls.getMethod("beginRecording", int.class, int.class);
            END = nodeCls.getMethod("endRecording", (Class<?>[]) null);
            POSITION = nodeCls.getMethod("setPosition", int.class, int.class, int.class, int.class);
            SET_EFFECT = nodeCls.getMethod("setRenderEffect", effectCls);
            CREATE_BLUR = effectCls.getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class);
            DRAW_NODE = Canvas.class.getMethod("drawRenderNode", nodeCls);
            node = nodeCls.getConstructor(String.class).newInstance("ZenleZaCropKeep");
        }
        boolean recorded = true;
        try {
            // If hasDisplayList cannot be called, the node is taken as recorded.
            recorded = (Boolean) node.getClass().getMethod("hasDisplayList", (Class<?>[]) null).invoke(node, (Object[]) null);
        } catch (Throwable ignored) {}
        // Reuse requires the very same bitmap object and a radius within half a pixel.
        if (recorded && nodeBitmap == bitmap && Math.abs(nodeRadius - radius) < 0.5f) {
            return true;
        }
        SET_EFFECT.invoke(node, CREATE_BLUR.invoke(null, radius, radius, Shader.TileMode.CLAMP));
        POSITION.invoke(node, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Canvas canvas = (Canvas) BEGIN.invoke(node, bitmap.getWidth(), bitmap.getHeight());
        try {
            canvas.drawBitmap(bitmap, 0f, 0f, null);
        } finally {
            // endRecording runs in finally, so the node is not left in recording state when the
            // draw throws.
            END.invoke(node, (Object[]) null);
        }
        nodeBitmap = bitmap;
        nodeRadius = radius;
        return true;
    }
}
