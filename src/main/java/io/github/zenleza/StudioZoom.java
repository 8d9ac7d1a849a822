/*
 * Adds pinch zoom and one-finger pan to the screenshot editor's canvas view. It sets the view's
 * scale and translation with the pivot at the top-left corner. touch() runs a static mode state
 * machine over each motion event. It decides whether the editor still sees the event, and
 * sometimes puts a cancel event or a copy mapped back to unzoomed coordinates through toOne into
 * p.args[0]. Every transform change goes through changed(), which mirrors the zoom onto render
 * nodes collected by cropLayer, refreshes the ink and doodle layers and invalidates ancestors. All
 * gesture state is static, so only one canvas gesture is tracked at a time.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class StudioZoom {

    /**
     * Gesture modes held in mode. DONE keeps consuming the remaining pointers after a pinch ends,
     * until the last finger lifts.
     */
    private static final int NONE = 0, ZOOM = 1, PAN = 2, DONE = 3, ITEM = 4, GRAB = 5, CROP = 6, PEN = 7;

    private static int mode = NONE;
    /**
     * Snapshot taken by begin(): scale, finger spacing, midpoint and translation at the start of a
     * pinch. move() measures every later frame against it.
     */
    private static float zStart, zSpan, zMidX, zMidY, zTx, zTy;
    private static float lastX, lastY;
    private static boolean itemText;
    /**
     * Window position the untranslated canvas had when the crop drag started. cropStep subtracts
     * it to turn window coordinates into canvas-local ones.
     */
    private static float cropOx, cropOy;
    private static float[] cropLast;
    /**
     * Render nodes drawn outside the canvas view, each with its own scale X, scale Y, translation
     * X and translation Y as first seen. Weak keys let discarded nodes drop out without explicit
     * removal.
     */
    private static final Map<Object, float[]> cropNodes = new WeakHashMap<>();
    private static final Set<Object> loggedNodes = Collections.newSetFromMap(new WeakHashMap<>());
    private static Field recordingNode;
    private static Field viewNode;
    private static Method mSetScaleX, mSetScaleY, mSetTx, mSetTy;
    private static Method mGetPivotX, mGetPivotY, mGetScaleX, mGetScaleY, mGetTx, mGetTy;

    /**
     * Upper zoom bound. move() also holds the lower bound at 0.85, and settle() snaps anything up
     * to 1.02 back to 1.
     */
    static final float MAX = 5f;

    /**
     * Maps window coordinates of the zoomed canvas back to where they fall at scale 1. cropCorner
     * and oneFor refill it before each gesture that uses it.
     */
    private static final Matrix toOne = new Matrix();

    private StudioZoom() {}

    static View canvas() {
        // Returns null once the view is detached, so callers never transform a canvas that is off
        // screen.
        View c = ScreenshotEditor.canvasView.get();
        return (c != null && c.isAttachedToWindow()) ? c : null;
    }

    static boolean zoomed(View c) {
        // Only scaleX is checked because every path here sets scaleX and scaleY to the same value.
        return c != null && (c.getScaleX() != 1f || c.getTranslationX() != 0f || c.getTranslationY() != 0f);
    }

    static void begin(View c, float midX, float midY, float span) {
        // Cancels any running settle or reset animation so it cannot overwrite the new gesture.
        // The pivot goes to 0,0 because move() assumes scaling around the top-left corner.
        c.animate().cancel();
        c.setPivotX(0);
        c.setPivotY(0);
        zStart = c.getScaleX();
        // Spacing is floored at 1 so move() never divides by zero when two fingers start on the
        // same spot.
        zSpan = Math.max(1f, span);
        zTx = c.getTranslationX();
        zTy = c.getTranslationY();
        zMidX = midX;
        zMidY = midY;
    }

    static void move(View c, float midX, float midY, float span) {
        // New scale is the start scale times the spacing ratio, e.g. zStart 2, zSpan 100, span 150
        // gives 3, then clamped to 0.85..MAX.
        float k = Math.max(0.85f, Math.min(MAX, zStart * span / zSpan));
        int[] l = new int[2];
        c.getLocationOnScreen(l);
        // getLocationOnScreen includes the translation. With the pivot at 0 it is unaffected by
        // scale, so subtracting the translation gives the untransformed left/top.
        float cx = l[0] - c.getTranslationX(), cy = l[1] - c.getTranslationY();
        // fx, fy is the unscaled canvas point that lay under the starting midpoint. nx, ny place
        // that same point under the current midpoint at scale k. E.g. cx 0, zTx -100, zMidX 300,
        // zStart 2 gives fx 200. With midX 300 and k 3, nx = 300 - 600 = -300.
        float fx = (zMidX - cx - zTx) / zStart, fy = (zMidY - cy - zTy) / zStart;
        float nx = midX - cx - fx * k;
        float ny = midY - cy - fy * k;
        apply(c, k, nx, ny);
    }

    static void panStart(float x, float y) {
        lastX = x;
        lastY = y;
    }

    static void pan(View c, float x, float y) {
        float z = c.getScaleX();
        float w = c.getWidth(), h = c.getHeight();
        // Keeps the scaled picture covering the view: with width 1000 and scale 2, translation
        // stays within -1000..0.
        float nx = clamp(c.getTranslationX() + (x - lastX), w - w * z, 0);
        float ny = clamp(c.getTranslationY() + (y - lastY), h - h * z, 0);
        lastX = x;
        lastY = y;
        apply(c, z, nx, ny);
    }

    static void settle(View c) {
        if (c == null) return;
        float s = c.getScaleX();
        // Near-1 scales snap back fully instead of leaving a tiny residual zoom.
        if (s <= 1.02f) {
            reset(c, true);
            return;
        }
        float w = c.getWidth(), h = c.getHeight();
        float tx = clamp(c.getTranslationX(), w - w * s, 0);
        float ty = clamp(c.getTranslationY(), h - h * s, 0);
        // Only translation is animated to pull edges back inside the view. The scale stays, and
        // changed() on each frame keeps dependent layers in step.
        c.animate().translationX(tx).translationY(ty).setDuration(200)
            .setInterpolator(new DecelerateInterpolator())
            .setUpdateListener(a -> changed(c))
            .withEndAction(() -> changed(c)).start();
    }

    static void reset(View c, boolean animate) {
        // Does nothing when already at identity, which also covers a null view.
        if (!zoomed(c)) return;
        c.setPivotX(0);
        c.setPivotY(0);
        if (!animate) {
            c.setScaleX(1f);
            c.setScaleY(1f);
            c.setTranslationX(0);
            c.setTranslationY(0);
            changed(c);
            return;
        }
        // The overshoot makes the return to scale 1 bounce slightly. As in settle, each frame and
        // the end call changed().
        c.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0)
            .setDuration(260).setInterpolator(new OvershootInterpolator(0.8f))
            .setUpdateListener(a -> changed(c))
            .withEndAction(() -> changed(c)).start();
    }

    private static void apply(View c, float k, float tx, float ty) {
        c.setScaleX(k);
        c.setScaleY(k);
        c.setTranslationX(tx);
        c.setTranslationY(ty);
        changed(c);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Central hook after every transform change. It copies the zoom to the collected render nodes,
     * then the ink and doodle layers. It then invalidates every ancestor, because the canvas's own
     * transform change does not redraw parents that host those separate nodes.
     */
    static void changed(View c) {
        applyNodes(c);
        InkZoom.update(c);
        DoodleOverlay.redraw();
        ViewParent p = c.getParent();
        while (p instanceof View) {
            ((View) p).invalidate();
            p = p.getParent();
        }
    }

    // Remembers render nodes recorded outside the canvas view so they can follow its zoom.
    static void cropLayer(Canvas dc) {
        try {
            // Reflection handles are resolved once on the first call and reused. Any failure here
            // or below is swallowed and leaves the layer unzoomed.
            if (recordingNode == null) {
                recordingNode = Class.forName("android.graphics.RecordingCanvas").getDeclaredField("mNode");
                recordingNode.setAccessible(true);
                viewNode = View.class.getDeclaredField("mRenderNode");
                viewNode.setAccessible(true);
                Class<?> rn = Class.forName("android.graphics.RenderNode");
                mSetScaleX = rn.getMethod("setScaleX", float.class);
                mSetScaleY = rn.getMethod("setScaleY", float.class);
                mSetTx = rn.getMethod("setTranslationX", float.class);
                mSetTy = rn.getMethod("setTranslationY", float.class);
                mGetPivotX = rn.getMethod("getPivotX");
                mGetPivotY = rn.getMethod("getPivotY");
                mGetScaleX = rn.getMethod("getScaleX");
                mGetScaleY = rn.getMethod("getScaleY");
                mGetTx = rn.getMethod("getTranslationX");
                mGetTy = rn.getMethod("getTranslationY");
            }
            // The node the canvas is currently recording into.
            Object node = recordingNode.get(dc);
            View c = canvas();
            if (node == null || c == null) return;
            boolean ourDirect = ownedByView(c, node);
            synchronized (cropNodes) {
                if (!cropNodes.containsKey(node) && !loggedNodes.contains(node)) loggedNodes.add(node);
            }
            // Nodes of the canvas view or its ancestors are skipped: the canvas node already
            // carries the view's own scale, and an ancestor contains the canvas, so scaling it as
            // well would apply the zoom twice.
            if (ourDirect) return;
            synchronized (cropNodes) {
                // The base transform is captured only on first sight, so later zoomed values never
                // overwrite what applyNodes restores.
                if (!cropNodes.containsKey(node))
                    cropNodes.put(node, new float[]{
                        (float) mGetScaleX.invoke(node), (float) mGetScaleY.invoke(node),
                        (float) mGetTx.invoke(node), (float) mGetTy.invoke(node)});
            }
            // A node first recorded while already zoomed is brought in line immediately instead of
            // waiting for the next change.
            if (zoomed(c)) applyNodes(c);
        } catch (Throwable ignored) {
        }
    }

    private static boolean ownedByView(View c, Object node) throws Exception {
        // Walks from the canvas itself up through each View ancestor, comparing render node
        // identity.
        if (viewNode.get(c) == node) return true;
        for (ViewParent p = c.getParent(); p instanceof View; p = p.getParent())
            if (viewNode.get(p) == node) return true;
        return false;
    }

    private static void applyNodes(View c) {
        float k = c.getScaleX();
        float tx = c.getTranslationX(), ty = c.getTranslationY();
        boolean zoom = zoomed(c);
        synchronized (cropNodes) {
            for (Map.Entry<Object, float[]> e : cropNodes.entrySet()) {
                Object node = e.getKey();
                float[] base = e.getValue();
                try {
                    // At identity zoom, each node gets its stored base transform back.
                    if (!zoom) {
                        mSetScaleX.invoke(node, base[0]);
                        mSetScaleY.invoke(node, base[1]);
                        mSetTx.invoke(node, base[2]);
                        mSetTy.invoke(node, base[3]);
                        continue;
                    }
                    // A RenderNode scales around its pivot, while the canvas scales around 0,0.
                    // Mapping x to px + (x - px)k + t equals x·k + tx when t = tx - px(1 - k).
                    // E.g. px 500, k 2, tx -200 gives t 300.
                    float px = (float) mGetPivotX.invoke(node), py = (float) mGetPivotY.invoke(node);
                    mSetScaleX.invoke(node, k);
                    mSetScaleY.invoke(node, k);
                    mSetTx.invoke(node, tx - px * (1f - k));
                    mSetTy.invoke(node, ty - py * (1f - k));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    static boolean touch(Activity a, MotionEvent ev, Xp.Param p) {
        // Events flagged by StudioItems.injecting are left alone here; injectedCrop handles their
        // crop mapping.
        if (StudioItems.injecting) return false;
        // While the doodle overlay is active, only crop-corner drags on a zoomed canvas are
        // handled. Every other event passes through with the mode cleared.
        if (DoodleOverlay.active()) {
            View c = canvas();
            int act = ev.getActionMasked();
            if (c == null || ScreenshotEditor.activity() != a) {
                mode = NONE;
                return false;
            }
            if (act == MotionEvent.ACTION_DOWN) {
                mode = NONE;
                // The overlay must also want the touch before a corner drag starts.
                if (zoomed(c) && DoodleOverlay.editorWants(ev.getRawX(), ev.getRawY()) && cropCorner(a, c, ev)) {
                    mode = CROP;
                    cropLast = null;
                    ScreenshotEditor.sCropDragging = false;
                }
            }
            if (mode == CROP) {
                // The editor receives the unzoomed copy from cropStep in place of the raw event.
                p.args[0] = cropStep(c, ev, act);
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) mode = NONE;
                return false;
            }
            mode = NONE;
            return false;
        }
        View c = canvas();
        if (c == null || ScreenshotEditor.activity() != a) return false;
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // While text is being typed, the whole gesture is left to the item as ITEM.
            if (StudioItems.typing(a)) {
                mode = ITEM;
            } else if (StudioItems.grabStart(a, c, ev)) {
                mode = GRAB;
                return true;
            } else if (StudioItems.onItem(c, ev)) {
                mode = ITEM;
                itemText = TextTool.textAt(c, ev);
                try {
                    CropRemember.itemTapped();
                } catch (Throwable ignored) {
                }
                return false;
            }
        }
        // A second finger on a text item turns into a canvas pinch. The item gets a cancel copy so
        // it drops its own gesture.
        if (mode == ITEM && itemText && act == MotionEvent.ACTION_POINTER_DOWN
                && ev.getPointerCount() == 2 && !StudioItems.typing(a)) {
            MotionEvent xc = MotionEvent.obtain(ev);
            xc.setAction(MotionEvent.ACTION_CANCEL);
            p.args[0] = xc;
            // Raw minus local coordinates of the primary pointer gives the offset that turns each
            // pointer's local position into screen space.
            float sx = ev.getRawX() - ev.getX(), sy = ev.getRawY() - ev.getY();
            mode = ZOOM;
            begin(c, (ev.getX(0) + ev.getX(1)) / 2f + sx, (ev.getY(0) + ev.getY(1)) / 2f + sy, spacing(ev));
            return false;
        }
        if (mode == ITEM) {
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) mode = NONE;
            return false;
        }
        if (act == MotionEvent.ACTION_DOWN && zoomed(c) && cropCorner(a, c, ev)) {
            mode = CROP;
            cropLast = null;
            ScreenshotEditor.sCropDragging = false;
        }
        if (mode == CROP) {
            p.args[0] = cropStep(c, ev, act);
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) mode = NONE;
            return false;
        }
        if (act == MotionEvent.ACTION_DOWN && "STROKE_TOOL".equals(TopBarKeep.currentPage()))
            InkZoom.update(c);
        // A stroke on a zoomed canvas inside the visible picture enters PEN. oneFor also refreshes
        // toOne for this zoom.
        if (act == MotionEvent.ACTION_DOWN && zoomed(c) && "STROKE_TOOL".equals(TopBarKeep.currentPage())
                && onShown(c, ev.getRawX(), ev.getRawY()) && oneFor(c)) {
            mode = PEN;
            penRaw = true;
        }
        if (mode == PEN) {
            // As with text items, a second finger cancels the stroke and starts a pinch.
            if (act == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2) {
                MotionEvent xc = MotionEvent.obtain(ev);
                if (!penRaw) xc.transform(toOne);
                xc.setAction(MotionEvent.ACTION_CANCEL);
                p.args[0] = xc;
                float sx = ev.getRawX() - ev.getX(), sy = ev.getRawY() - ev.getY();
                mode = ZOOM;
                begin(c, (ev.getX(0) + ev.getX(1)) / 2f + sx, (ev.getY(0) + ev.getY(1)) / 2f + sy, spacing(ev));
                return false;
            }
            if (!penRaw) {
                MotionEvent xc = MotionEvent.obtain(ev);
                xc.transform(toOne);
                p.args[0] = xc;
            }
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) mode = NONE;
            return false;
        }
        if (mode == GRAB) {
            if (act == MotionEvent.ACTION_MOVE) {
                StudioItems.grabMove(a, ev);
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                StudioItems.grabEnd(a, ev, act == MotionEvent.ACTION_CANCEL);
                mode = NONE;
            }
            return true;
        }
        // Same local-to-screen offset, used below for pinch midpoints.
        float sx = ev.getRawX() - ev.getX(), sy = ev.getRawY() - ev.getY();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                // One finger on the picture of a zoomed canvas pans, and this DOWN is consumed. On
                // an unzoomed canvas the editor receives it.
                if (zoomed(c) && onPicture(c, ev.getRawX(), ev.getRawY())) {
                    mode = PAN;
                    panStart(ev.getRawX(), ev.getRawY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger outside the canvas parent's bounds is ignored when no gesture is
                // running.
                if (ev.getPointerCount() == 2 && mode != ZOOM) {
                    float mx = (ev.getX(0) + ev.getX(1)) / 2f + sx, my = (ev.getY(0) + ev.getY(1)) / 2f + sy;
                    if (mode == NONE && !inside(c, mx, my)) return false;
                    // From NONE the editor already saw the DOWN, so it gets a cancel before the
                    // pinch takes over. From PAN or DONE the pinch starts directly and the event
                    // is consumed.
                    if (mode == NONE) {
                        MotionEvent xc = MotionEvent.obtain(ev);
                        xc.setAction(MotionEvent.ACTION_CANCEL);
                        p.args[0] = xc;
                        mode = ZOOM;
                        begin(c, mx, my, spacing(ev));
                        return false;
                    }
                    mode = ZOOM;
                    begin(c, mx, my, spacing(ev));
                }
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM && ev.getPointerCount() >= 2)
                    move(c, (ev.getX(0) + ev.getX(1)) / 2f + sx, (ev.getY(0) + ev.getY(1)) / 2f + sy, spacing(ev));
                else if (mode == PAN)
                    pan(c, ev.getRawX(), ev.getRawY());
                return mode != NONE;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of the fingers ends the pinch. DONE swallows the remaining finger so
                // it does not start a pan.
                if (mode == ZOOM) {
                    mode = DONE;
                    settle(c);
                }
                return mode != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == NONE) return false;
                // settle is called again on a full lift in ZOOM in case no POINTER_UP arrived,
                // e.g. on cancel.
                if (mode == ZOOM) settle(c);
                mode = NONE;
                return true;
        }
        return mode != NONE;
    }

    private static MotionEvent cropStep(View c, MotionEvent ev, int act) {
        MotionEvent dc = MotionEvent.obtain(ev);
        // The copy is moved into unzoomed canvas coordinates through toOne, which cropCorner
        // filled when the drag began.
        dc.transform(toOne);
        // While a drag is under way, MOVE sets the corner from the previous event's point, and UP
        // uses its own point. Both pass a slop of 8 dp.
        if (ScreenshotEditor.sCropDragging && (act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP)) {
            float slop = 8f * c.getResources().getDisplayMetrics().density;
            if (act == MotionEvent.ACTION_UP)
                ScreenshotEditor.setCropCorner(ScreenshotEditor.sForcedPick,
                        dc.getX() - cropOx, dc.getY() - cropOy, slop);
            else if (cropLast != null)
                ScreenshotEditor.setCropCorner(ScreenshotEditor.sForcedPick,
                        cropLast[0] - cropOx, cropLast[1] - cropOy, slop);
        }
        if (cropLast == null) cropLast = new float[2];
        cropLast[0] = dc.getX();
        cropLast[1] = dc.getY();
        // Ending the gesture clears the forced corner and drag flag so the next touch picks again.
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            ScreenshotEditor.sForcedPick = -1;
            ScreenshotEditor.sCropDragging = false;
            cropLast = null;
        }
        return dc;
    }

    /**
     * Tracks crop drags for injected events separately from mode, since touch() skips them.
     */
    private static boolean injCrop;

    static MotionEvent injectedCrop(Activity a, MotionEvent ev) {
        View c = canvas();
        if (c == null) return ev;
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // Decided once on DOWN. Non-crop injected events are returned unchanged.
            injCrop = zoomed(c) && cropCorner(a, c, ev);
            if (injCrop) {
                cropLast = null;
                ScreenshotEditor.sCropDragging = false;
            }
        }
        if (!injCrop) return ev;
        MotionEvent dc = cropStep(c, ev, act);
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) injCrop = false;
        return dc;
    }

    // Picks the crop corner nearest the touch and prepares toOne to map touches back to unzoomed space.
    private static boolean cropCorner(Activity a, View c, MotionEvent ev) {
        // Corner dragging only applies on these pages, or when the page is unknown.
        try {
            String pg = TopBarKeep.currentPage();
            if (pg != null && !"READY".equals(pg) && !"CROP_TOOL".equals(pg) && !"INITIAL".equals(pg)) return false;
            RectF b = ScreenshotEditor.currentCropRect();
            if (b == null || b.isEmpty()) return false;
            float s = c.getScaleX(), tx = c.getTranslationX(), ty = c.getTranslationY();
            if (s <= 0) return false;
            int[] sl = new int[2];
            c.getLocationInWindow(sl);
            float cx = sl[0] - tx, cy = sl[1] - ty;
            // bx, by is the touch in unzoomed canvas coordinates, comparable with the crop
            // rectangle.
            float bx = (ev.getX() - cx - tx) / s, by = (ev.getY() - cy - ty) / s;
            float den = c.getResources().getDisplayMetrics().density;
            // Reach is the larger of 36 dp on screen or 20 dp scaled, converted to unzoomed units.
            // E.g. density 3 and scale 2 give max(108, 120) / 2 = 60.
            float reach = Math.max(36f * den, 20f * den * s) / s;
            float edgeDistances[] = {Math.abs(bx - b.left), Math.abs(bx - b.right),
                Math.abs(by - b.top), Math.abs(by - b.bottom)};
            // Both a vertical and a horizontal edge must be within reach, so only corners qualify,
            // not plain edges.
            if (Math.min(edgeDistances[0], edgeDistances[1]) > reach || Math.min(edgeDistances[2], edgeDistances[3]) > reach) return false;
            boolean nearLeft = edgeDistances[0] <= edgeDistances[1], nearTop = edgeDistances[2] <= edgeDistances[3];
            // Ties go to left and top. Top-left gives 4, top-right 5, bottom-left 6 and
            // bottom-right 7.
            ScreenshotEditor.sForcedPick = nearTop ? (nearLeft ? 4 : 5) : (nearLeft ? 6 : 7);
            cropOx = cx;
            cropOy = cy;
            toOne.setScale(1f / s, 1f / s);
            // For a window point X this yields cx + (X - cx - tx) / s. E.g. s 2, cx 0, tx -100, X
            // 300 maps to 200.
            toOne.postTranslate(cx - (tx + cx) / s, cy - (ty + cy) / s);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean penRaw;

    /**
     * Fills toOne the same way cropCorner does. It returns false only for a non-positive scale.
     */
    private static boolean oneFor(View c) {
        float s = c.getScaleX(), tx = c.getTranslationX(), ty = c.getTranslationY();
        if (s <= 0) return false;
        int[] sl = new int[2];
        c.getLocationInWindow(sl);
        float cx = sl[0] - tx, cy = sl[1] - ty;
        toOne.setScale(1f / s, 1f / s);
        toOne.postTranslate(cx - (tx + cx) / s, cy - (ty + cy) / s);
        return true;
    }

    private static boolean onShown(View c, float x, float y) {
        RectF sc = DoodleOverlay.Bridge.sceneRect(c);
        if (sc == null || sc.isEmpty()) return false;
        // The visible area is the scene rectangle on screen, widened by the last cut while
        // CropKeep is keeping it.
        RectF b = CropGrab.onScreen(c, sc);
        if (CropKeep.keeping() && CropKeep.lastCut != null)
            b.union(CropGrab.onScreen(c, CropKeep.lastCut));
        if (!b.contains(x, y)) return false;
        // Touches in the top 12% of the display height, or at or below the toolbar anchor, do not
        // count as on the picture. Failure to read the toolbar position skips the toolbar check.
        if (y < c.getResources().getDisplayMetrics().heightPixels * 0.12f) return false;
        try {
            Activity act = ScreenshotEditor.activity();
            int[] wo = new int[2];
            act.getWindow().getDecorView().getLocationOnScreen(wo);
            float ybar = StudioToolbar.anchorTop(act) + wo[1];
            if (y >= ybar) return false;
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static boolean onPicture(View c, float x, float y) {
        RectF sc = DoodleOverlay.Bridge.sceneRect(c);
        if (sc == null || sc.isEmpty()) return inside(c, x, y);
        int[] sl = new int[2];
        if (c.getParent() instanceof View) ((View) c.getParent()).getLocationOnScreen(sl);
        // The scene rectangle is treated as relative to the canvas's untransformed position inside
        // its parent, so the parent's screen origin and the canvas offset are removed.
        return sc.contains(x - sl[0] - c.getLeft(), y - sl[1] - c.getTop());
    }

    private static boolean inside(View c, float x, float y) {
        // Uses the parent's bounds when there is one, so the unzoomed frame is tested instead of
        // the scaled canvas.
        View v = c.getParent() instanceof View ? (View) c.getParent() : c;
        int[] sl = new int[2];
        v.getLocationOnScreen(sl);
        return x >= sl[0] && y >= sl[1] && x < sl[0] + v.getWidth() && y < sl[1] + v.getHeight();
    }

    private static float spacing(MotionEvent ev) {
        // Distance between the first two pointers, in local coordinates. Only ratios of it are
        // used.
        float dx = ev.getX(0) - ev.getX(1), dy = ev.getY(0) - ev.getY(1);
        return (float) Math.hypot(dx, dy);
    }
}
